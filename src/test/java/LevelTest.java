/*
 * Plays level 0 from a new game through the Game helper, which presses keys, steps frames and
 * reads or writes GameCanvas and actor fields by reflection. Each test stages its situation
 * directly (placing the player, setting cameraX, zeroing life or replacing the zone tables) rather
 * than playing up to it, then asserts on fields and on the state numbers that Game.state returns.
 * Every test but the death test ends with quitToMenu, and that one leaves through the No answer to
 * state 2, the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play on level 0 as a new game: its zones and dialogs, items, enemies, checkpoint, death and end. */
public class LevelTest {
    /**
     * Reads a little-endian 16-bit value. The low byte is masked to 0..255 and the high byte keeps
     * its sign, so bytes {0x10, 0x01} give 0x0110 = 272, and a high byte of 0xff makes the result
     * negative.
     */
    private static short getShort(byte[] b, int at) {
        return (short) (b[at] & 0xff | b[at + 1] << 8);
    }

    @Test
    public void theExitZoneMovesTheCameraRunsItsDialogAndEndsInResults() throws Exception {
        Game g = Game.atMainMenu();
        g.newGameAt(0);
        Object player = g.get("GameCanvas", "player");
        Object guard = g.actor(30);
        // Stands the player 20 pixels left of the guard and fires up to 60 times, stopping once
        // the guard's flag 0x40 is set, so that the results count one beaten guard.
        g.place(player, g.getInt(guard, "posX") - 20, 200);
        for (int i = 0; i < 60 && (g.getInt(guard, "flags") & 0x40) == 0; i++) {
            g.press(Game.FIRE);
        }
        // Puts the player near the exit so that holding RIGHT walks them into the zone, which
        // opens its dialog in state 21.
        g.place(player, 650, 200);
        g.set("GameCanvas", "cameraX", 480);    // where walking there would have left it
        g.down(Game.RIGHT);
        g.until(21, 120);
        g.release(Game.RIGHT);
        // The zone has shifted the camera toward the door and loaded a three-line dialog.
        assertTrue("the camera moved to the door", g.getInt("GameCanvas", "cameraX") > 400);
        assertEquals("three lines", 3, g.getInt("GameCanvas", "dialogMax"));
        // FIRE steps one line. SOFT_RIGHT then leaves the dialog, and the level ends in state 15,
        // the results, whose first row counts the beaten guard.
        g.press(Game.FIRE);
        assertEquals("confirm steps", 1, g.getInt("GameCanvas", "dialogIndex"));
        g.press(Game.SOFT_RIGHT);
        g.until(15, 60);
        assertEquals("the beaten guard on the first row", 1, ((int[]) g.get("GameCanvas", "levelStats"))[0]);

        // The buffer reference is taken here, and the checks after the next level loads read bytes
        // 14 and 46 from this same array.
        byte[] save = (byte[]) g.get("GameCanvas", "saveBuffer");
        g.frames(3);
        g.press(Game.FIRE);
        g.until(9, 5);
        assertEquals("the next level loads", 1, g.getInt("GameCanvas", "levelIndex"));
        // Byte 14 holds the highest unlocked level index, so finishing level 0 makes it 1.
        assertEquals("and is unlocked", 1, save[14]);
        assertTrue("the high score of level 1 at difficulty 0", getShort(save, 46) > 0);
        g.startPlay();
        g.quitToMenu();
    }

    @Test
    public void theCameraZoneSeesNoPlayerOfMode0x20() throws Exception {
        Game g = Game.atMainMenu();
        g.newGameAt(0);
        Object player = g.get("GameCanvas", "player");
        g.place(player, 590, 200);
        g.set("GameCanvas", "cameraX", 450);
        // Bit 0x20 in the player's mode keeps the camera zone, actor 41, from reacting, so after
        // three frames it is still there.
        g.set(player, "mode", g.getInt(player, "mode") | 0x20);
        g.frames(3);
        assertTrue("unseen", g.actor(41) != null);
        // SOFT_LEFT opens the pause menu, state 14. Choosing entry 12 brings play back to state 8
        // before the bit is cleared.
        g.press(Game.SOFT_LEFT);
        assertEquals("and play goes on: the pause key pauses", 14, g.state());
        g.choose(12);
        g.until(8, 5);
        // With the bit cleared, the zone sees the player, shifts the camera once and removes
        // itself, so actor 41 is then null.
        g.set(player, "mode", g.getInt(player, "mode") & ~0x20);
        g.frames(3);
        assertTrue("seen: the zone shifts the camera once and goes", g.actor(41) == null);
        g.quitToMenu();
    }

    @Test
    public void aZoneScriptSetsAndClearsAnActorsFlags() throws Exception {
        Game g = Game.atMainMenu();
        g.newGameAt(0);
        Object guard = g.actor(30);
        // One track on actor 30: at frame 0 set flag 0x100 (command 23), at frame 1 clear it (24).
        byte[] track = {2, 0, 30, 0, 2, 0, 0, 0, 1, 23, 0, 0, 0, 1, 1, 0, 1, 24, 0, 0, 0, 1, 6, 0};
        // Replaces the level's zone tables with a single zone, id 99, whose only track is the one
        // above, read from offset 6 with timer -1. triggerZone(0) then starts that zone at index
        // 0.
        g.set("GameCanvas", "zoneScripts", new byte[][][] {{track}});
        g.set("GameCanvas", "zoneIds", new short[] {99});
        g.set("GameCanvas", "zoneOffsets", new int[][] {{6}});
        g.set("GameCanvas", "zoneTimers", new short[] {-1});
        g.call("GameCanvas", "triggerZone", new Class[] {int.class}, 0);
        // The first frame runs the frame-0 command, which sets 0x100, and the second runs the
        // frame-1 command, which clears it.
        g.frame();
        assertEquals("set", 0x100, g.getInt(guard, "flags") & 0x100);
        g.frame();
        assertEquals("cleared", 0, g.getInt(guard, "flags") & 0x100);
        g.quitToMenu();
    }

    @Test
    public void theTenthItemRaisesTheMaximumLife() throws Exception {
        Game g = Game.atMainMenu();
        g.newGameAt(0);
        Object player = g.get("GameCanvas", "player");
        // Starting from 8 collected items means two pickups reach the tenth, which must lift
        // maxLife from 60 to 80.
        g.set("GameCanvas", "itemsLocal", 8);
        assertEquals(60, g.getInt("GameCanvas", "maxLife"));
        g.place(player, 200, 200);
        // Walks right two frames at a time, for up to 100 rounds, until maxLife changes. The
        // one-time hint dialog (state 21) is closed whenever it appears.
        for (int i = 0; i < 100 && g.getInt("GameCanvas", "maxLife") == 60; i++) {
            if (g.state() == 21) {
                g.press(Game.SOFT_RIGHT);   // a one-time hint
            }
            g.hold(Game.RIGHT, 2);
        }
        assertTrue("the tenth item collected", g.getInt("GameCanvas", "itemsLocal") >= 10);
        assertEquals(80, g.getInt("GameCanvas", "maxLife"));
        // Actor.stats is static, and index 1 holds the player's current life, which must be
        // refilled to the new 80.
        assertEquals("life filled to the new maximum", 80, ((int[]) g.get("Actor", "stats"))[1]);
        g.quitToMenu();
    }

    @Test
    public void enemiesChaseAndHitAndTheAttackBeatsThem() throws Exception {
        Game g = Game.atMainMenu();
        g.newGameAt(0);
        Object player = g.get("GameCanvas", "player");
        Object guard = g.actor(30);
        int guardX = g.getInt(guard, "posX");
        // Starts 100 pixels left of the guard so it has room to approach in 20 frames.
        g.place(player, guardX - 100, 200);
        g.frames(20);
        assertTrue("the guard comes", g.getInt(guard, "posX") < guardX);
        // The test holds the game's own array, so stats[1] shows each hit while the loop runs.
        int[] stats = (int[]) g.get("Actor", "stats");
        int life = stats[1];
        for (int i = 0; i < 60 && stats[1] == life; i++) {
            g.frame();
        }
        assertTrue("and hits", stats[1] < life);
        // Fires and then waits three frames in each round, for up to 40 rounds, until the guard
        // reaches state 28.
        for (int i = 0; i < 40 && g.getInt(guard, "state") != 28; i++) {
            g.press(Game.FIRE);
            g.frames(3);
        }
        assertEquals("beaten", 28, g.getInt(guard, "state"));
        g.quitToMenu();
    }

    @Test
    public void afterDeathYesRestartsFromTheCheckpointAndNoLeavesForTheMenu() throws Exception {
        Game g = Game.atMainMenu();
        g.newGameAt(0);
        Object player = g.get("GameCanvas", "player");
        Object checkpoint = g.actor(40);
        // Starts 30 pixels left of the checkpoint and walks right until its icon appears in state
        // 28.
        g.place(player, g.getInt(checkpoint, "posX") - 30, 200);
        g.down(Game.RIGHT);
        g.until(28, 20);         // the checkpoint icon over the player
        g.release(Game.RIGHT);
        g.frame();
        assertEquals("the icon shows for a while", 28, g.state());
        byte[] save = (byte[]) g.get("GameCanvas", "saveBuffer");
        // Once play is back in state 8, the save buffer holds the checkpoint: a nonzero short at
        // 15 and an x within 40 pixels of it at 16.
        g.until(8, 60);
        assertTrue("checkpoint marked", getShort(save, 15) != 0);
        int savedX = getShort(save, 16);
        assertTrue(Math.abs(savedX - g.getInt(checkpoint, "posX")) < 40);

        ((int[]) g.get("Actor", "stats"))[1] = 0;
        g.until(12, 200);
        g.press(Game.FIRE);      // Yes, the preselected answer
        g.until(8, 100);
        // The player is fetched again because the restart may hold a new player object, and it
        // must stand at the saved x.
        player = g.get("GameCanvas", "player");
        assertEquals("back at the checkpoint", savedX, g.getInt(player, "posX"));

        ((int[]) g.get("Actor", "stats"))[1] = 0;
        g.until(12, 200);
        // DOWN moves the cursor from Yes to No, and confirming it leads to the main menu, state 2.
        g.press(Game.DOWN);
        g.press(Game.FIRE);      // No
        g.until(2, 5);
    }
}
