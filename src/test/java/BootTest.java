/*
 * Runs the first-start screens under a phone locale that matches none of the five languages, so
 * the game asks for one. It records which states appear until the language question (state 50),
 * then picks the third language, answers yes to sound and leaves the title screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootShowsLogoSplashLanguagesSoundAndTitle() throws Exception {
        // A phone locale that is none of the five languages: the first run asks for one.
        Locale.setDefault(new Locale("pt", "BR"));
        Game g = Game.start();
        // One counter per state number; every state reached here is below 64.
        int[] seen = new int[64];
        for (int i = 0; i < 400 && g.state() != 50; i++) {
            g.frame();
            seen[g.state()]++;
        }
        assertTrue("logo and loading bar", seen[1] > 0);
        assertTrue("splash", seen[26] > 0);
        g.until(50, 1);
        assertEquals("five languages", 5, ((int[][]) g.get("GameCanvas", "menuOptions"))[8].length);
        // Two DOWNs move from the first language to the third.
        g.press(Game.DOWN);
        g.press(Game.DOWN);
        g.press(Game.FIRE);     // German
        g.until(23, 5);
        // langOffset is the value Game.text passes to getText for the chosen language.
        assertEquals(18, g.getInt("GameCanvas", "langOffset"));
        g.press(Game.UP);
        g.press(Game.FIRE);     // sound: yes
        g.until(18, 5);
        assertTrue((Boolean) g.get("GameCanvas", "musicOn"));
        g.press(Game.FIRE);     // title: press 5
        g.until(2, 5);
    }
}
