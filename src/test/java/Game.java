import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test support: starts the packaged MIDlet (the JAD that the build writes) in MicroEmulator's headless
 * mode, so that its classes are loaded and instrumented by MicroEmulator's MIDlet class loader and read
 * the real resource packs. The game's own thread is then paused and each frame is painted here, one
 * paint per step, with keys fed through the canvas as a phone does. One game per test JVM.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Game game;

    final MIDlet midlet;
    final Canvas canvas;
    final Image screen = Image.createImage(320, 240);
    private final Graphics graphics = screen.getGraphics();
    private final ClassLoader loader;
    private Method paint;

    private Game(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        loader = midlet.getClass().getClassLoader();
        Object current = null;
        for (int i = 0; i < 400 && (current = get("GloftASC2", "canvas")) == null; i++) {
            Thread.sleep(50);
        }
        canvas = (Canvas) current;
        // Showing the canvas resumes it (showNotify), so it is paused once it is shown.
        for (int i = 0; i < 200 && !canvas.isShown(); i++) {
            Thread.sleep(50);
        }
        pause();
    }

    /** Stops the game's own thread from painting, and lets a paint under way end. */
    private void pause() throws Exception {
        set("GameCanvas", "paused", Boolean.TRUE);
        Thread.sleep(300);
    }

    /** The running game, started on first use with an empty in-memory record store. */
    static synchronized Game start() throws Exception {
        return start("memory");
    }

    /** The running game; rms "file" keeps the record store on disk, under user.home, across starts. */
    static synchronized Game start(final String rms) throws Exception {
        if (game == null) {
            final String jad = System.getProperty("jad", "target/gloftasc2-1.0.0.jad");
            Thread host = new Thread() {
                public void run() {
                    Headless.main(new String[] {"--rms", rms, "--resizableDevice", "320", "240", jad});
                }
            };
            host.setDaemon(true);
            host.start();
            Object midlet = null;
            for (int i = 0; i < 400 && !((midlet = MIDletBridge.getCurrentMIDlet()) != null
                    && midlet.getClass().getName().equals("GloftASC2")); i++) {
                Thread.sleep(50);
            }
            if (midlet == null || !midlet.getClass().getName().equals("GloftASC2")) {
                throw new IllegalStateException("the MIDlet did not start from " + jad);
            }
            // From here on only the test paints.
            Field paused = midlet.getClass().getClassLoader().loadClass("GameCanvas").getDeclaredField("paused");
            paused.setAccessible(true);
            paused.set(null, Boolean.TRUE);
            game = new Game((MIDlet) midlet);
        }
        return game;
    }

    /** Forgets the game, whose MIDlet has ended, so that start() runs the MIDlet anew. */
    static synchronized void ended() {
        game = null;
    }

    /** Starts the game and steps it to the main menu (state 2), answering the first-run questions. */
    static Game atMainMenu() throws Exception {
        Game g = start();
        for (int i = 0; i < 1000 && g.state() != 2; i++) {
            int s = g.state();
            if (s == 50 || s == 23 || s == 18) {
                g.press(FIRE);  // the first language, sound on, "press 5"
            } else {
                g.frame();
            }
        }
        g.until(2, 1);
        return g;
    }

    /** Moves the cursor of the menu on screen to the option and selects it. */
    void choose(int option) throws Exception {
        int menu = state() == 14 ? 1 : getInt("GameCanvas", "currentMenu");   // 14: the pause menu
        int[] options = ((int[][]) get("GameCanvas", "menuOptions"))[menu];
        int index = 0;
        while (options[index] != option) {
            index++;
        }
        for (int i = 0; i < options.length && getInt("GameCanvas", "menuSelection") != index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the loading screen (state 9): waits for "press 5", presses it and is in play (state 8). */
    void startPlay() throws Exception {
        until(9, 5);
        for (int i = 0; i < 200 && state() == 9; i++) {
            press(FIRE);
        }
        until(8, 1);
    }

    /** From the main menu, a new game (difficulty 0) at level n, as if levels before it were done. */
    void newGameAt(int level) throws Exception {
        ((byte[]) get("GameCanvas", "saveBuffer"))[14] = (byte) level;
        set("GameCanvas", "noSave", Boolean.FALSE);
        choose(4);
        for (int i = 0; i < level; i++) {
            press(DOWN);
        }
        press(FIRE);
        startPlay();
    }

    /** The map actor with this record id. */
    Object actor(int id) throws Exception {
        return call("GameCanvas", "findEntityById", new Class[] {int.class}, id);
    }

    /** Moves an actor to (x, y): its feet, in world pixels. */
    void place(Object actor, int x, int y) throws Exception {
        set(actor, "posX", x);
        set(actor, "posY", y);
    }

    /** From play: the pause menu's "main menu" option, confirmed. */
    void quitToMenu() throws Exception {
        press(SOFT_LEFT);
        until(14, 5);
        choose(0);
        press(UP);
        press(FIRE);
        until(2, 5);
    }

    /** Paints one frame. */
    void frame() throws Exception {
        if (!(Boolean) get("GameCanvas", "paused")) {
            pause();
        }
        if (paint == null) {
            paint = canvas.getClass().getMethod("paint", Graphics.class);
            paint.setAccessible(true);
        }
        paint.invoke(canvas, graphics);
    }

    /** One frame, or, while a dialog is open (a hint or a pickup's message), closing it. */
    void step() throws Exception {
        if (state() == 21) {
            press(SOFT_RIGHT);
        } else {
            frame();
        }
    }

    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Steps until the game is in the state, failing after max frames. */
    void until(int state, int max) throws Exception {
        for (int i = 0; i < max && state() != state; i++) {
            frame();
        }
        if (state() != state) {
            throw new AssertionError("state " + state() + " after " + max + " frames, wanted " + state);
        }
    }

    /** A key pressed for one frame and released. */
    void press(int key) throws Exception {
        key("keyPressed", key);
        frame();
        key("keyReleased", key);
        frame();
    }

    /** Holds a key down until released with release(key). */
    void down(int key) throws Exception {
        key("keyPressed", key);
    }

    void release(int key) throws Exception {
        key("keyReleased", key);
    }

    /** A key held down for n frames. */
    void hold(int key, int n) throws Exception {
        key("keyPressed", key);
        frames(n);
        key("keyReleased", key);
        frame();
    }

    private void key(String method, int key) throws Exception {
        Method m = canvas.getClass().getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas, key);
    }

    int state() throws Exception {
        return getInt("GameCanvas", "state");
    }

    String text(int index) throws Exception {
        return (String) call("GameCanvas", "getText", new Class[] {int.class, int.class},
                getInt("GameCanvas", "langOffset"), index);
    }

    /** The colour of a pixel of the last painted frame. */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    Object get(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    int getInt(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /** Calls an instance method of a game object (a Cursor, an Actor). */
    Object invoke(Object target, String name, Class[] types, Object... args) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    Object call(String cls, String name, Class[] types, Object... args) throws Exception {
        Method m = loader.loadClass(cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
