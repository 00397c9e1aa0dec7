import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The three bosses: each fights through its phases and its death ends its level; then the ending. */
public class BossTest {
    /** Starts the level, walks to its boss (id 50) and attacks until the results; returns the boss's hit points, each new value once. */
    private static String fight(Game g, int level) throws Exception {
        g.newGameAt(level);
        Object player = g.get("GameCanvas", "player");
        Object boss = g.actor(50);
        g.place(player, g.getInt(boss, "posX") - 60, 200);
        g.set("GameCanvas", "cameraX", g.getInt(boss, "posX") - 200);
        StringBuilder hitPointsSeen = new StringBuilder();
        for (int i = 0; i < 2000 && g.state() != 15; i++) {
            if (g.state() == 21) {
                g.press(Game.SOFT_RIGHT);
                continue;
            }
            // The test checks the boss, not the player's survival.
            ((int[]) g.get("Actor", "stats"))[1] = g.getInt("GameCanvas", "maxLife");
            int bossX = g.getInt(boss, "posX");
            int x = g.getInt(player, "posX");
            if (Math.abs(bossX - x) > 40) {
                g.hold(bossX < x ? Game.LEFT : Game.RIGHT, 2);
            } else {
                g.press(Game.FIRE);
            }
            String hitPoints = " " + g.getInt(boss, "hitPoints");
            if (!hitPointsSeen.toString().endsWith(hitPoints)) {
                hitPointsSeen.append(hitPoints);
            }
        }
        assertEquals("the boss's death ends the level", 15, g.state());
        return hitPointsSeen.toString();
    }

    @Test
    public void theWalkingBossLosesHealthPhaseByPhase() throws Exception {
        Game g = Game.atMainMenu();
        String hitPointsSeen = fight(g, 2);
        assertTrue(hitPointsSeen, hitPointsSeen.startsWith(" 900 750 600 450 300 150"));
        g.press(Game.SOFT_RIGHT);
        g.until(2, 5);
    }

    @Test
    public void theJumpingBossDies() throws Exception {
        Game g = Game.atMainMenu();
        String hitPointsSeen = fight(g, 4);
        assertTrue(hitPointsSeen, hitPointsSeen.endsWith(" 0"));
        g.press(Game.SOFT_RIGHT);
        g.until(2, 5);
    }

    @Test
    public void theLastBossEndsTheGameWithTheEndingAndThePromotionPrompt() throws Exception {
        Game g = Game.atMainMenu();
        String hitPointsSeen = fight(g, 6);
        assertTrue(hitPointsSeen, hitPointsSeen.indexOf(" 450 ") > 0);
        g.frames(2);
        g.press(Game.FIRE);
        g.until(24, 5);
        byte[] save = (byte[]) g.get("GameCanvas", "saveBuffer");
        assertEquals("the game is done", 0x10 | 6, save[14]);
        assertEquals("the next difficulty is open", 1, save[8]);
        save[14] = 0;
        g.call("GameCanvas", "saveGame", new Class[] {boolean.class}, false);
        assertEquals("and saved", 0x10 | 6, save[14]);
        g.frames(20);
        g.press(Game.SOFT_LEFT);
        g.until(27, 5);
        // The promotion prompt. The promotion itself is MenuTest's: back to the menu, as the prompt
        // does when the service is off.
        g.call("GameCanvas", "setState", new Class[] {int.class}, 2);
    }

    @Test
    public void theTrapDropsTheJumpingBossIntoItsAttacks() throws Exception {
        Game g = Game.atMainMenu();
        g.newGameAt(4);
        Object player = g.get("GameCanvas", "player");
        Object boss = g.actor(50);
        Object lever = g.actor(60);
        Object trap = g.actor(61);
        g.place(player, 500, 200);
        g.set("GameCanvas", "cameraX", 360);
        String states = "";
        for (int i = 0; i < 300 && states.indexOf(" 30") < 0; i++) {
            ((int[]) g.get("Actor", "stats"))[1] = g.getInt("GameCanvas", "maxLife");
            int x = g.getInt(boss, "posX");
            // The lever is hit as the boss runs toward the trap.
            if (g.getInt(lever, "state") == 39 && g.getInt(boss, "state") == 33 && x > 620 && x < 700
                    && (Boolean) g.get(boss, "facingLeft")) {
                g.place(player, 500, 200);
                g.set(player, "facingLeft", false);
                g.press(Game.FIRE);
                for (int j = 0; j < 5 && g.getInt(lever, "state") == 39; j++) {
                    g.frame();
                }
                assertEquals("held", 40, g.getInt(lever, "state"));
                assertEquals("the trap is set", 37, g.getInt(trap, "state"));
            } else {
                g.frame();
            }
            String s = " " + g.getInt(boss, "state");
            if (!states.endsWith(s)) {
                states += s;
            }
        }
        // Knocked again while the trap is still down, then on to its attacks.
        assertTrue(states, states.startsWith(" 33 37 38") && states.endsWith(" 38 24 29 30"));
        assertEquals("back on the floor", 200, g.getInt(boss, "posY"));
        g.quitToMenu();
    }
}
