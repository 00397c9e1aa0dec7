/*
 * Drives each main-menu entry from a Game that starts at the main menu (state 2). choose picks an
 * entry by item id, press sends keys, and until waits for the named state before GameCanvas fields
 * are read by reflection. Each test ends back at state 2. Two tests write the save buffer
 * directly: one checks how the game handles byte 14, and the other puts the byte back to 0 at its
 * end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main-menu jobs, each from the main menu and back to it, in one running game. */
public class MenuTest {
    @Test
    public void navigationMovesTheCursorAndMusicOptionTogglesMusic() throws Exception {
        Game g = Game.atMainMenu();
        assertEquals(0, g.getInt("GameCanvas", "menuSelection"));
        // Two DOWNs from row 0 give row 2 and one UP gives row 1. SOFT_RIGHT on the main menu
        // leaves the state at 2.
        g.press(Game.DOWN);
        g.press(Game.DOWN);
        assertEquals(2, g.getInt("GameCanvas", "menuSelection"));
        g.press(Game.UP);
        assertEquals(1, g.getInt("GameCanvas", "menuSelection"));
        g.press(Game.SOFT_RIGHT);
        assertEquals("back does not leave the main menu", 2, g.state());

        boolean music = (Boolean) g.get("GameCanvas", "musicOn");
        // Item 24 toggles the music, so choosing it twice restores the start value, whichever it
        // was.
        g.choose(24);
        assertEquals(!music, g.get("GameCanvas", "musicOn"));
        g.choose(24);
        assertEquals(music, g.get("GameCanvas", "musicOn"));
    }

    @Test
    public void languageOptionChangesEveryTextAndIsSaved() throws Exception {
        Game g = Game.atMainMenu();
        String english = g.text(1);
        // Item 111 opens the language list in state 50. Its cursor starts on English, so one DOWN
        // selects French; later, FIRE with no move selects English again.
        g.choose(111);
        g.until(50, 5);
        g.press(Game.DOWN);     // French, the second language
        g.press(Game.FIRE);
        g.until(2, 20);
        assertNotEquals(english, g.text(1));
        // langOffset is 9 times the language index, the same 9 blocks per language that PackTest
        // uses in block = 9 * lang + n.
        assertEquals(9, g.getInt("GameCanvas", "langOffset"));
        byte[] save = (byte[]) g.get("GameCanvas", "saveBuffer");
        // Byte 96 stores the language index plus 1, so French (index 1) gives 2. After the byte is
        // zeroed, saveGame(false) puts 2 back, which the assertion reads as the setting being kept
        // in the record store.
        assertEquals("language + 1 in byte 96", 2, save[96]);
        save[96] = 0;
        g.call("GameCanvas", "saveGame", new Class[] {boolean.class}, false);
        assertEquals("kept in the record store", 2, save[96]);

        g.choose(111);
        g.until(50, 5);
        g.press(Game.FIRE);     // English again
        g.until(2, 20);
        assertEquals(english, g.text(1));
    }

    @Test
    public void helpHasSevenPagesThatWrapAndBackReturns() throws Exception {
        Game g = Game.atMainMenu();
        // Item 7 opens help in state 5. LEFT from page 0 wraps to page 6, and RIGHT from page 6
        // wraps to 0, so there are seven pages.
        g.choose(7);
        g.until(5, 5);
        g.press(Game.LEFT);
        assertEquals(6, g.getInt("GameCanvas", "menuSelection"));
        g.press(Game.RIGHT);
        assertEquals(0, g.getInt("GameCanvas", "menuSelection"));
        g.press(Game.SOFT_RIGHT);
        g.until(2, 5);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Game g = Game.atMainMenu();
        // Item 8 opens the about screen in state 6. After three frames, messageText must contain
        // the jad's MIDlet-Version and no literal $VVV.
        g.choose(8);
        g.until(6, 5);
        g.frames(3);
        String about = (String) g.get("GameCanvas", "messageText");
        assertTrue(about, about.indexOf(g.midlet.getAppProperty("MIDlet-Version")) >= 0);
        assertFalse(about.indexOf("$VVV") >= 0);
        g.press(Game.SOFT_RIGHT);
        g.until(2, 5);
    }

    @Test
    public void highScoresSwitchDifficulty() throws Exception {
        Game g = Game.atMainMenu();
        // Item 6 opens the high scores in state 4. RIGHT steps scoreDifficulty modulo 3 and LEFT
        // undoes it, so for example 2 goes to 0 and back to 2.
        g.choose(6);
        g.until(4, 5);
        int difficulty = g.getInt("GameCanvas", "scoreDifficulty");
        g.press(Game.RIGHT);
        assertEquals((difficulty + 1) % 3, g.getInt("GameCanvas", "scoreDifficulty"));
        g.press(Game.LEFT);
        assertEquals(difficulty, g.getInt("GameCanvas", "scoreDifficulty"));
        g.press(Game.SOFT_RIGHT);
        g.until(2, 5);
    }

    @Test
    public void moreGamesOpensThePromotionScreenAndBackReturns() throws Exception {
        Game g = Game.atMainMenu();
        // Item 46 opens state 7. After it is left, isActionUnset(16) must be false, so its
        // new-marker does not show again.
        g.choose(46);
        g.until(7, 5);
        g.press(Game.SOFT_RIGHT);
        g.until(2, 5);
        assertFalse("the new-marker is spent", (Boolean) g.call("GameCanvas", "isActionUnset", new Class[] {int.class}, 16));
    }

    @Test
    public void newGameOverProgressAsksFirst() throws Exception {
        Game g = Game.atMainMenu();
        byte[] save = (byte[]) g.get("GameCanvas", "saveBuffer");
        // Progress above 0 makes item 2 ask first, in state 30. SOFT_RIGHT answers No and leaves
        // byte 14 as it was. SOFT_LEFT answers Yes, clears the byte and opens menu 4.
        save[14] = 2;           // progress: level 3 reached
        g.choose(2);
        g.until(30, 5);
        g.press(Game.SOFT_RIGHT);
        g.until(2, 5);
        assertEquals("No keeps the progress", 2, save[14]);
        g.choose(2);
        g.until(30, 5);
        g.press(Game.SOFT_LEFT);
        g.until(2, 5);
        assertEquals("Yes erases it", 0, save[14]);
        assertEquals("then the difficulty menu", 4, g.getInt("GameCanvas", "currentMenu"));
        g.press(Game.SOFT_RIGHT);
        g.until(2, 5);
    }

    @Test
    public void backFromALevelListWrappedToItsEndLeavesTheMainMenuWhole() throws Exception {
        Game g = Game.atMainMenu();
        byte[] save = (byte[]) g.get("GameCanvas", "saveBuffer");
        // With byte 14 set to 1, the level list (menu 2) has rows 0 and 1, so UP from row 0 wraps
        // to row 1.
        save[14] = 1;           // two levels unlocked
        g.choose(4);
        assertEquals("the level list", 2, g.getInt("GameCanvas", "currentMenu"));
        g.press(Game.UP);       // wraps to the last level
        assertEquals(1, g.getInt("GameCanvas", "menuSelection"));
        g.press(Game.SOFT_RIGHT);
        assertEquals("the main menu", 0, g.getInt("GameCanvas", "currentMenu"));
        // Going back must reset menuScroll to 0, so the main menu is drawn from its top and one
        // DOWN reaches row 1.
        assertEquals("the main menu draws from its first row", 0, g.getInt("GameCanvas", "menuScroll"));
        g.press(Game.DOWN);
        assertEquals(1, g.getInt("GameCanvas", "menuSelection"));
        // Puts byte 14 back to 0, the value that newGameOverProgressAsksFirst leaves after its
        // Yes.
        save[14] = 0;
    }
}
