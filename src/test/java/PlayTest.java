/*
 * JUnit tests that drive the game through the Game helper, which presses and holds keys, steps
 * frames, waits for numbered states and reads or writes fields of GameCanvas and of the player
 * object by name. Every test starts at the main menu, enters play through a menu choice, checks
 * fields, states or screen pixels, and ends with quitToMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The play jobs that start from the main menu, in one running game. */
public class PlayTest {
    @Test
    public void quickPlayLoadsLevelZeroAndSavesNothing() throws Exception {
        Game g = Game.atMainMenu();
        g.choose(1);
        g.until(9, 5);
        g.startPlay();
        assertEquals(0, g.getInt("GameCanvas", "levelIndex"));
        assertTrue("quick play saves nothing", (Boolean) g.get("GameCanvas", "noSave"));
        g.quitToMenu();
    }

    @Test
    public void newGameChoosesDifficultyShowsStoryAndPlays() throws Exception {
        Game g = Game.atMainMenu();
        g.choose(2);
        assertEquals("difficulty menu", 4, g.getInt("GameCanvas", "currentMenu"));
        // Presses DOWN until the highlighted entry is 1, so the chosen difficulty is 1 whatever
        // entry the menu opens on.
        while (g.getInt("GameCanvas", "menuSelection") != 1) {
            g.press(Game.DOWN);
        }
        g.press(Game.FIRE);
        g.until(20, 5);
        g.frames(10);
        g.press(Game.SOFT_LEFT);
        g.startPlay();
        assertEquals(1, g.getInt("GameCanvas", "difficulty"));
        assertEquals("difficulty saved in byte 8", 1, ((byte[]) g.get("GameCanvas", "saveBuffer"))[8]);
        g.quitToMenu();
    }

    @Test
    public void thePlayerWalksJumpsAttacksAndTheCameraAndHudFollow() throws Exception {
        Game g = Game.atMainMenu();
        g.choose(1);
        g.startPlay();
        Object player = g.get("GameCanvas", "player");
        // Key '3' and UP are tried while facing right and key '1' after turning left; the LEFT
        // entry only turns the player and is not checked as a jump.
        for (int key : new int[] {'3', Game.LEFT, '1', Game.UP}) {
            if (key == Game.LEFT) {
                g.hold(Game.LEFT, 1);   // key 1 jumps to the left side, so face it first
                g.frames(10);
                continue;
            }
            // posY shrinks upward, so the smallest value seen is the peak and the start value is
            // the floor the player must return to.
            int floor = g.getInt(player, "posY");
            int top = floor;
            g.hold(key, 2);
            // Always runs at least 5 frames, so a state still 0 just after the key is not taken as
            // landing, then stops once state is 0 again or after 60 frames.
            for (int i = 0; i < 60 && (i < 5 || g.getInt(player, "state") != 0); i++) {
                g.frame();
                top = Math.min(top, g.getInt(player, "posY"));
            }
            // For example, a floor of 200 needs a peak below 180.
            assertTrue("jumps with key " + key, top < floor - 20);
            assertEquals("and lands", floor, g.getInt(player, "posY"));
        }
        int x = g.getInt(player, "posX");
        int camera = g.getInt("GameCanvas", "cameraX");
        // The walk must raise posX by more than 60, and cameraX must move right with it.
        g.hold(Game.RIGHT, 25);
        assertTrue("walks", g.getInt(player, "posX") > x + 60);
        assertTrue("the camera follows", g.getInt("GameCanvas", "cameraX") > camera);
        // Steps up to 100 frames while isZoneActive reports true, so the attack press comes after
        // the zone has ended.
        for (int i = 0; i < 100 && (Boolean) g.call("GameCanvas", "isZoneActive", new Class[0]); i++) {
            g.frame();          // the cut-scene of the door passed on the way
        }
        g.frames(10);
        g.press(Game.FIRE);
        assertEquals("attacks", 74, g.getInt(player, "state"));
        g.frames(20);
        // HUD: three life segments for a maximum life of 60, 18 px wide and 19 px apart, at y 18.
        int bar = 0x24B1D9;
        // x 50 and 88 are 38 apart, twice the 19 px spacing, so they hit the same spot in the
        // first and third segments; 106 lies 18 px further on, past that spot in the third.
        assertEquals(bar, g.pixel(50, 20));
        assertEquals(bar, g.pixel(88, 20));
        assertTrue("no fourth segment", g.pixel(106, 20) != bar);
        g.quitToMenu();
    }

    @Test
    public void pauseMenuRestartsTheLevelOnlyAfterYes() throws Exception {
        Game g = Game.atMainMenu();
        g.choose(1);
        g.startPlay();
        Object player = g.get("GameCanvas", "player");
        // Records the spawn x and the x after a short walk right, so a declined restart can be
        // told from an accepted one.
        int start = g.getInt(player, "posX");
        g.hold(Game.RIGHT, 10);
        g.frames(10);
        int walked = g.getInt(player, "posX");
        g.press(Game.SOFT_LEFT);
        g.until(14, 5);
        // Pause menu item 13 opens the restart question; after declining, the position must still
        // equal the walked value.
        g.choose(13);
        g.press(Game.FIRE);     // No, where the question opens
        g.press(Game.SOFT_RIGHT);
        g.until(8, 5);
        assertEquals(walked, g.getInt(player, "posX"));
        g.press(Game.SOFT_LEFT);
        g.until(14, 5);
        g.choose(13);
        g.press(Game.UP);
        g.press(Game.FIRE);     // Yes
        g.until(8, 5);
        g.frames(5);
        // Reads the player field afresh, so the check holds whether the restart reuses or replaces
        // the player object.
        assertEquals("back at the start", start, g.getInt(g.get("GameCanvas", "player"), "posX"));
        g.quitToMenu();
    }

    @Test
    public void pauseMenuResumesAndItsHelpReturnsToIt() throws Exception {
        Game g = Game.atMainMenu();
        g.choose(1);
        g.startPlay();
        g.press(Game.SOFT_LEFT);
        g.until(14, 5);
        // Item 7 opens help (state 5), SOFT_RIGHT returns to the pause menu (state 14), and item
        // 12 resumes play (state 8).
        g.choose(7);
        g.until(5, 5);
        g.press(Game.SOFT_RIGHT);
        g.until(14, 5);
        g.choose(12);
        g.until(8, 5);
        g.quitToMenu();
    }

    @Test
    public void aDoubleTapOfTheKeyBehindStepsBackWhileAnOpponentHoldsTheFacing() throws Exception {
        Game g = Game.atMainMenu();
        g.choose(1);
        g.startPlay();
        Object player = g.get("GameCanvas", "player");
        g.frames(10);
        // Each tap is a press and release within one frame; forcing facingLeft back to false after
        // each keeps LEFT the key behind the player for both taps.
        for (int tap = 0; tap < 2; tap++) {
            // What the last opponent does while near (ActorBehavior.updateChasing): bonusTimer
            // above 0, and the player turned back to face it after each turn.
            g.set("GameCanvas", "bonusTimer", 60);
            g.down(Game.LEFT);
            g.release(Game.LEFT);
            g.frame();
            g.set(player, "facingLeft", false);
            g.frame();
        }
        assertEquals("the back-step", 27, g.getInt(player, "state"));
        // Clears the timer that the loop forced before leaving play.
        g.set("GameCanvas", "bonusTimer", 0);
        g.quitToMenu();
    }
}
