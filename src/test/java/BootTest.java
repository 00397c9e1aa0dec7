import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootReachesTheMainMenu() throws Exception {
        Game g = Game.start();
        int[] seen = new int[64];
        for (int i = 0; i < 400 && g.state() != 23; i++) {
            g.frame();
            seen[g.state()]++;
        }
        assertTrue("logo and loading bar", seen[1] > 0);
        assertTrue("splash", seen[26] > 0);
        System.out.println("state " + g.state() + " lang " + g.getInt("GameCanvas", "langIndex") + " text 24 " + g.text(24));
        Game.atMainMenu();
        assertEquals(2, g.state());
    }
}
