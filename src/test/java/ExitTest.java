/*
 * Opens the main menu's exit option (9), whose question sets menuLocked. Answering No returns to
 * the menu. After a marker is written into the save buffer, answering Yes leads to state 11 and
 * ends the MIDlet's thread. The test then expects saveGame(false) to bring back the marker stored
 * on the way out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksAndYesSavesAndEnds() throws Exception {
        Game g = Game.atMainMenu();
        g.choose(9);
        assertTrue("the question is up", (Boolean) g.get("GameCanvas", "menuLocked"));
        g.press(Game.FIRE);     // on No, where the question opens
        assertEquals(2, g.state());
        assertFalse((Boolean) g.get("GameCanvas", "menuLocked"));

        byte[] save = (byte[]) g.get("GameCanvas", "saveBuffer");
        // Save byte 8 gets a marker value that the exit must keep.
        save[8] = 2;
        g.choose(9);
        g.press(Game.UP);
        g.press(Game.FIRE);     // Yes
        assertEquals(11, g.state());
        Thread game = null;
        // Finds MicroEmulator's MIDlet thread by its class name prefix; if several match, the last
        // one found is kept.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith("org.microemu.app.util.MIDletThread")) {
                game = t;
            }
        }
        // Waits up to five seconds for the thread to end.
        game.join(5000);
        assertFalse("the MIDlet's thread ends", game.isAlive());
        save[8] = 0;
        g.call("GameCanvas", "saveGame", new Class[] {boolean.class}, false);
        assertEquals("saved on the way out", 2, save[8]);
    }
}
