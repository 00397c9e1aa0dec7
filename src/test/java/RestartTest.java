/*
 * Plays a level to its end in one game run, then starts a second run on the same stored files and
 * checks that the reached level, the high score and the Continue menu were kept.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

public class RestartTest {
    @Test
    public void progressAndScoresSurviveARestartAndContinueStartsTheSavedLevel() throws Exception {
        // A fresh temporary home directory keeps this test's stored data apart from any earlier
        // run.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Game g = Game.start("file");
        Game.atMainMenu();
        g.newGameAt(0);
        // Starts at x 650 with the camera at 480 and holds RIGHT, stepping at most 300 times until
        // state 15.
        g.place(g.get("GameCanvas", "player"), 650, 200);
        g.set("GameCanvas", "cameraX", 480);
        g.down(Game.RIGHT);
        for (int i = 0; i < 300 && g.state() != 15; i++) {
            g.step();
        }
        g.release(Game.RIGHT);
        g.until(15, 1);
        g.frames(2);
        g.press(Game.SOFT_RIGHT);    // results saved, back to the menu
        g.until(2, 5);
        byte[] save = (byte[]) g.get("GameCanvas", "saveBuffer");
        // Score is stored low byte first: & 0xff keeps byte 46 from sign-extending and the short
        // cast drops higher bits, so bytes 0x10, 0x02 give 0x0210 = 528.
        short score = (short) (save[46] & 0xff | save[47] << 8);
        g.choose(9);
        g.press(Game.UP);
        g.press(Game.FIRE);
        g.until(11, 1);
        Thread.sleep(1000);

        Game.ended();
        // The second start must read back what the first run stored.
        Game.start("file");
        g = Game.atMainMenu();
        save = (byte[]) g.get("GameCanvas", "saveBuffer");
        assertEquals("level 2 reached", 1, save[14]);
        assertEquals("the high score", score, (short) (save[46] & 0xff | save[47] << 8));
        assertEquals("the main menu with Continue", 3, g.getInt("GameCanvas", "currentMenu"));
        g.choose(3);
        g.startPlay();
        assertEquals(1, g.getInt("GameCanvas", "levelIndex"));
    }
}
