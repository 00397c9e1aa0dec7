/*
 * Checks actor movement on level 0's map and animation timing, in the one game that every test
 * shares. inLevel brings that game into play (state 8) from wherever an earlier test left it. The
 * first test lifts the player, lets gravity bring it back to the same floor, then walks it into
 * the left wall. The second test builds a bare Actor, gives it a sprite and steps its animation
 * tick by tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.Test;

/** Actor motion on the map of level 0, and animation timing, in one running game. */
public class ActorTest {
    private static final Class[] NONE = {};

    /**
     * Skips the menu when an earlier test already left the game in play, since Game.start returns
     * the same running game each time.
     */
    private Game inLevel() throws Exception {
        Game g = Game.start();
        if (g.state() != 8) {
            Game.atMainMenu().choose(1);
            g.startPlay();
        }
        return g;
    }

    @Test
    public void gravityLandsOnTheFloorAndTheWallStopsWalking() throws Exception {
        Game g = inLevel();
        Object player = g.get("GameCanvas", "player");
        g.frames(5);
        int floor = g.getInt(player, "posY");
        // Tiles are 20 pixels square and posY is the feet, so floor / 20 is the tile row under
        // them: posY 200 gives row 10.
        assertEquals("the floor tile is under the feet", 20, g.call("GameCanvas", "getTile",
                new Class[] {int.class, int.class}, g.getInt(player, "posX") / 20, floor / 20));
        // Sixty pixels is three tiles above the floor.
        g.set(player, "posY", floor - 60);
        g.frames(3);
        assertTrue("in the air", g.getInt(player, "posY") < floor);
        g.frames(40);
        assertEquals("back on the floor", floor, g.getInt(player, "posY"));

        g.hold(Game.LEFT, 60);
        int x = g.getInt(player, "posX");
        // The wall tile spans x 0..19, so stopping against it leaves the feet in 20..39.
        assertTrue("stopped by the wall at x 0..19: " + x, x >= 20 && x < 40);
        g.frames(10);
        assertEquals("and stays there", x, g.getInt(player, "posX"));
    }

    @Test
    public void animationsRunTheirFramesAndTheSameStateDoesNotRestart() throws Exception {
        Game g = inLevel();
        // The class comes from the MIDlet's loader, because the game's classes are loaded there,
        // not by the test's classpath.
        Class<?> type = g.midlet.getClass().getClassLoader().loadClass("Actor");
        Constructor<?> make = type.getDeclaredConstructor();
        make.setAccessible(true);
        Object actor = make.newInstance();
        Object effects = ((Object[]) g.get("GameCanvas", "sprites"))[6];
        g.set(actor, "sprite", effects);
        g.invoke(actor, "setState", new Class[] {int.class}, 10);
        int frames = (Integer) g.invoke(effects, "getFrameCount", new Class[] {int.class}, 10);
        // The total is the sum of each frame's duration: three frames of 2, 2 and 3 ticks give 7.
        int ticks = 0;
        for (int f = 0; f < frames; f++) {
            ticks += (Integer) g.invoke(effects, "getAnimFrameDuration", new Class[] {int.class, int.class}, 10, f);
        }
        assertTrue("several frames", frames > 1);
        // Stops one tick short of the end; setting the same state again at tick 3 must not rewind,
        // or frame would not reach the last one.
        for (int i = 1; i < ticks; i++) {
            g.invoke(actor, "advanceFrame", NONE);
            if (i == 3) {
                g.invoke(actor, "setState", new Class[] {int.class}, 10);
            }
        }
        assertEquals(frames - 1, g.getInt(actor, "frame"));
        assertFalse((Boolean) g.invoke(actor, "isAnimDone", NONE));
        g.invoke(actor, "advanceFrame", NONE);
        assertTrue((Boolean) g.invoke(actor, "isAnimDone", NONE));
        // A different state resets the frame to 0 and clears the done flag.
        g.invoke(actor, "setState", new Class[] {int.class}, 11);
        assertFalse("a new state starts again", (Boolean) g.invoke(actor, "isAnimDone", NONE));
        assertEquals(0, g.getInt(actor, "frame"));
    }
}
