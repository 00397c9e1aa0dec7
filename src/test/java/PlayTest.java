import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        assertNotNull(g.get("GameCanvas", "player"));
        g.quitToMenu();
    }

    @Test
    public void newGameChoosesDifficultyShowsStoryAndPlays() throws Exception {
        Game g = Game.atMainMenu();
        g.choose(2);
        assertEquals("difficulty menu", 4, g.getInt("GameCanvas", "selectedSlot"));
        while (g.getInt("GameCanvas", "menuSelection") != 1) {
            g.press(Game.DOWN);
        }
        g.press(Game.FIRE);
        g.until(20, 5);
        g.frames(10);
        g.press(Game.SOFT_LEFT);
        g.startPlay();
        assertEquals(1, g.getInt("GameCanvas", "selectedLevel"));
        assertEquals("difficulty saved in byte 8", 1, ((byte[]) g.get("GameCanvas", "saveBuffer"))[8]);
        g.quitToMenu();
    }

    @Test
    public void pauseMenuResumesAndItsHelpReturnsToIt() throws Exception {
        Game g = Game.atMainMenu();
        g.choose(1);
        g.startPlay();
        g.press(Game.SOFT_LEFT);
        g.until(14, 5);
        g.choose(7);
        g.until(5, 5);
        g.press(Game.SOFT_RIGHT);
        g.until(14, 5);
        g.choose(12);
        g.until(8, 5);
        g.quitToMenu();
    }
}
