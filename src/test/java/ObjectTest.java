/*
 * Puts the player beside one level object at a time and checks, through actor states and fields
 * read by reflection, that the object reacts in play. playerAt starts a new game at a level,
 * places the player and the camera, and steps until play (state 8) has settled. quit steps until
 * state 8 before calling quitToMenu. Objects are looked up by id with g.actor, which returns null
 * once an actor has been removed. The state numbers are the game's own and are named only by the
 * assertion messages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level objects act in play: crate, hanging object, turret, ammo, platform, swing and ring. */
public class ObjectTest {
    /** A new game at the level with the player at (x, y) and the camera over it. */
    private static Object playerAt(Game g, int level, int x, int y) throws Exception {
        g.newGameAt(level);
        Object player = g.get("GameCanvas", "player");
        g.place(player, x, y);
        // The camera sits 140 pixels left of the player, never below 0: x = 170 gives 30 and x =
        // 100 gives 0.
        g.set("GameCanvas", "cameraX", Math.max(0, x - 140));
        // Steps at least three times and then until state 8, for at most 20 steps.
        for (int i = 0; i < 20 && (i < 3 || g.state() != 8); i++) {
            g.step();
        }
        return player;
    }

    private static void quit(Game g) throws Exception {
        // Steps until play (state 8), at most 20 times, so that quitToMenu begins from play.
        for (int i = 0; i < 20 && g.state() != 8; i++) {
            g.step();
        }
        g.quitToMenu();
    }

    @Test
    public void theCrateIsGrabbedWithUpAndPushed() throws Exception {
        Game g = Game.atMainMenu();
        Object player = playerAt(g, 1, 170, 200);
        Object crate = g.actor(20);
        assertEquals("pushable", 14, g.getInt(crate, "state"));
        // Each round walks one frame right and then presses UP, for up to 10 rounds, until the
        // player's attached field is the crate.
        for (int i = 0; i < 10 && g.get(player, "attached") != crate; i++) {
            g.hold(Game.RIGHT, 1);
            g.press(Game.UP);
        }
        assertSame("grabbed", crate, g.get(player, "attached"));
        int x = g.getInt(crate, "posX");
        // Holding RIGHT for ten frames pushes the crate: its state goes from 14 to 22, the
        // player's becomes 58, and the crate must move more than 20 pixels.
        g.hold(Game.RIGHT, 10);
        assertEquals("pushed", 22, g.getInt(crate, "state"));
        assertEquals("pushing", 58, g.getInt(player, "state"));
        assertTrue("the crate moves right", g.getInt(crate, "posX") > x + 20);
        quit(g);
    }

    @Test
    public void theHangingObjectFallsWhenHitAndBreaksOnTheFloor() throws Exception {
        Game g = Game.atMainMenu();
        playerAt(g, 1, 250, 200);
        Object hanging = g.actor(21);
        // Ten frames let it settle in state 4 before the attack. The loop then allows up to 5
        // frames for the fall (state 5), and 20 more frames let it reach the floor and be removed.
        g.frames(10);
        assertEquals("it hangs", 4, g.getInt(hanging, "state"));
        g.press(Game.FIRE);
        for (int i = 0; i < 5 && g.getInt(hanging, "state") == 4; i++) {
            g.frame();
        }
        assertEquals("falls", 5, g.getInt(hanging, "state"));
        g.frames(20);
        assertNull("gone at the floor", g.actor(21));
        quit(g);
    }

    @Test
    public void theTurretFiresAtThePlayerNearItsLedge() throws Exception {
        Game g = Game.atMainMenu();
        playerAt(g, 1, 690, 120);
        int[] stats = (int[]) g.get("Actor", "stats");
        int life = stats[1];
        boolean shot = false;
        // Each of the 60 steps scans the first entityCount slots for a kind-13 entity in state 22,
        // taken as a shot in flight. The or keeps the flag true once a shot has been seen.
        for (int i = 0; i < 60; i++) {
            g.step();
            Object[] slots = (Object[]) g.get("GameCanvas", "entitySlots");
            for (int k = 0; k < g.getInt("GameCanvas", "entityCount"); k++) {
                shot |= slots[k] != null && g.getInt(slots[k], "kind") == 13 && g.getInt(slots[k], "state") == 22;
            }
        }
        assertTrue("a shot flies", shot);
        // stats is the live array, so a lower stats[1] means a shot hit.
        assertTrue("and hits", stats[1] < life);
        quit(g);
    }

    @Test
    public void theAmmoPickupGivesWeaponOneWhichThrowsTheHook() throws Exception {
        Game g = Game.atMainMenu();
        Object player = playerAt(g, 0, 470, 200);
        // Steps and walks right until actor 10 is gone, after which the static weaponType is 1
        // with 10 shots.
        for (int i = 0; i < 20 && g.actor(10) != null; i++) {
            g.step();
            g.hold(Game.RIGHT, 1);
        }
        assertNull("picked up", g.actor(10));
        assertEquals("weapon 1", 1, g.getInt("Actor", "weaponType"));
        assertEquals("with its shots", 10, g.getInt("Actor", "shotsLeft"));
        // Waits for player state 0 so that the first FIRE starts aiming (state 115) and the second
        // throws.
        for (int i = 0; i < 20 && g.getInt(player, "state") != 0; i++) {
            g.step();
        }
        g.press(Game.FIRE);
        assertEquals("aims", 115, g.getInt(player, "state"));
        g.press(Game.FIRE);
        Object hook = g.get("GameCanvas", "hookActor");
        // Flag 0x80 clear on hookActor means the hook is out. The loop waits up to 40 frames for
        // the flag to be set again.
        assertEquals("the hook flies", 0, g.getInt(hook, "flags") & 0x80);
        assertEquals("one shot used", 9, g.getInt("Actor", "shotsLeft"));
        for (int i = 0; i < 40 && (g.getInt(hook, "flags") & 0x80) == 0; i++) {
            g.frame();
        }
        assertTrue("and comes back", (g.getInt(hook, "flags") & 0x80) != 0);
        g.frames(5);
        quit(g);
    }

    @Test
    public void thePlatformCarriesThePlayerOverTheWater() throws Exception {
        Game g = Game.atMainMenu();
        Object player = playerAt(g, 2, 120, 200);
        Object platform = g.actor(10);
        // The platform waits in state 2 until the player walks onto it, near x 165. It then moves
        // in state 1 and stops in state 0 at x 370 or beyond, with the player on top at y 190.
        assertEquals("waits", 2, g.getInt(platform, "state"));
        g.down(Game.RIGHT);
        for (int i = 0; i < 20 && g.getInt(player, "posX") < 165; i++) {
            g.frame();
        }
        g.release(Game.RIGHT);
        assertEquals("moves", 1, g.getInt(platform, "state"));
        g.frames(120);
        assertEquals("stops at its right end", 0, g.getInt(platform, "state"));
        assertTrue(g.getInt(platform, "posX") >= 370);
        assertTrue("the player rode across", g.getInt(player, "posX") > 330);
        assertEquals("standing on it", 190, g.getInt(player, "posY"));
        quit(g);
    }

    @Test
    public void theSwingCatchesAJumpSwingsAndLetsGo() throws Exception {
        Game g = Game.atMainMenu();
        Object player = playerAt(g, 3, 270, 200);
        Object swing = g.actor(10);
        // Key '3' held for two frames jumps toward the swing. Once caught, its mode is 1 and the
        // player is in state 102.
        g.hold('3', 2);
        for (int i = 0; i < 30 && g.getInt(swing, "mode") == 0; i++) {
            g.frame();
        }
        assertEquals("caught", 1, g.getInt(swing, "mode"));
        assertEquals("hanging", 102, g.getInt(player, "state"));
        int x = g.getInt(player, "posX");
        g.frames(3);
        // Within three frames the player must move more than 20 pixels right and be above y 160.
        // FIRE then sets mode back to 0 and clears carrier.
        assertTrue("swings out", g.getInt(player, "posX") > x + 20);
        assertTrue("at the rope's end", g.getInt(player, "posY") < 160);
        g.press(Game.FIRE);
        assertEquals("let go", 0, g.getInt(swing, "mode"));
        assertNull(g.get(player, "carrier"));
        quit(g);
    }

    @Test
    public void theRingCatchesAJumpAndCarriesThePlayerRoundItsPost() throws Exception {
        Game g = Game.atMainMenu();
        Object player = playerAt(g, 4, 160, 200);
        Object ring = g.actor(13);
        // Each round holds UP for two frames, then waits up to 20 frames (past the first three)
        // for the catch or for the player to be back in state 0. There are at most 30 rounds.
        for (int i = 0; i < 30 && g.get(player, "attached") != ring; i++) {
            g.hold(Game.UP, 2);
            for (int j = 0; j < 20 && g.get(player, "attached") != ring && (j < 3 || g.getInt(player, "state") != 0); j++) {
                g.frame();
            }
        }
        assertSame("caught", ring, g.get(player, "attached"));
        assertEquals(42, g.getInt(player, "state"));
        int y = g.getInt(player, "posY");
        g.frames(5);
        // While held, the player's y equals the ring's, and it changes as the ring circles its
        // post.
        assertEquals("held at the ring", g.getInt(ring, "posY"), g.getInt(player, "posY"));
        assertTrue("which circles", g.getInt(player, "posY") != y);
        // DOWN drops the player out of state 42. Twenty frames later the player is neither in 42
        // nor at the ring's height.
        g.hold(Game.DOWN, 2);
        assertTrue("drops", g.getInt(player, "state") != 42);
        g.frames(20);
        assertTrue("let go", g.getInt(player, "state") != 42 && g.getInt(player, "posY") != g.getInt(ring, "posY"));
        quit(g);
    }

    /** Level 3 with its guard out of the way. */
    private static Object playerOnLevel3(Game g, int x, int y) throws Exception {
        Object player = playerAt(g, 3, x, y);
        // Replaces all flags of actor 32 with 0x80 alone.
        g.set(g.actor(32), "flags", 0x80);
        return player;
    }

    @Test
    public void theLeverOpensTheGateForAWhileAndTheDoorsMoveThePlayer() throws Exception {
        Game g = Game.atMainMenu();
        Object player = playerOnLevel3(g, 480, 200);
        Object lever = g.actor(34);
        Object gate = g.actor(30);
        // UP at x 480 shows the closed gate: the player stays at 480.
        g.press(Game.UP);
        g.frames(5);
        assertEquals("the closed gate keeps the player", 480, g.getInt(player, "posX"));
        g.place(player, 420, 200);
        g.frames(3);
        // From x 420, FIRE is held until the gate opens (state 4), and the lever then counts down
        // in state 24.
        g.down(Game.FIRE);
        for (int i = 0; i < 60 && g.getInt(gate, "state") != 4; i++) {
            g.frame();
        }
        g.release(Game.FIRE);
        assertEquals("the lever counts down", 24, g.getInt(lever, "state"));
        assertEquals("the gate is open", 4, g.getInt(gate, "state"));
        g.frames(3);
        g.place(player, 480, 200);
        // UP at 480 passes through the open gate to the high door at (720, 140). Thirty frames
        // later the gate is closed again (state 3) and the lever is ready (state 19).
        g.press(Game.UP);
        for (int i = 0; i < 30 && g.getInt(player, "state") != 0; i++) {
            g.frame();
        }
        assertEquals("through the gate to the high door", 720, g.getInt(player, "posX"));
        assertEquals(140, g.getInt(player, "posY"));
        g.frames(30);
        assertEquals("the gate closes", 3, g.getInt(gate, "state"));
        assertEquals("the lever is ready again", 19, g.getInt(lever, "state"));
        quit(g);
    }

    @Test
    public void theLiftCarriesThePlayerUpToThePlatform() throws Exception {
        Game g = Game.atMainMenu();
        Object player = playerOnLevel3(g, 640, 200);
        Object lift = g.actor(38);
        // The lift is parked in state 57. Walking right until the static Actor.grabbed is the lift
        // means the player stands on it.
        assertEquals("parked", 57, g.getInt(lift, "state"));
        g.down(Game.RIGHT);
        for (int i = 0; i < 20 && g.get("Actor", "grabbed") != lift; i++) {
            g.frame();
        }
        g.release(Game.RIGHT);
        assertSame("stood on", lift, g.get("Actor", "grabbed"));
        // Frames run until the lift rises to y 168 or less, in state 58, with the player at y 141
        // or above. Eight frames later the player is lower but still on it, so the lift has turned
        // back down.
        for (int i = 0; i < 40 && g.getInt(lift, "posY") > 168; i++) {
            g.frame();
        }
        assertEquals("moves up", 58, g.getInt(lift, "state"));
        assertTrue("the player rides on top", g.getInt(player, "posY") <= 141);
        g.frames(8);
        assertTrue("and rides down with it", g.getInt(player, "posY") > 145 && g.get("Actor", "grabbed") == lift);
        // Waits up to 60 frames for the lift to be near the top and rising (y at most 174, velY
        // below 0), so that walking right steps off onto the platform at y 140.
        for (int i = 0; i < 60 && !(g.getInt(lift, "posY") <= 174 && g.getInt(lift, "velY") < 0); i++) {
            g.frame();
        }
        g.hold(Game.RIGHT, 8);
        g.frames(5);
        assertTrue("off onto the platform", g.getInt(player, "posX") > 680);
        assertEquals(140, g.getInt(player, "posY"));
        quit(g);
    }

    @Test
    public void theHookPickupArmsTheHookWhichBreaksItsTarget() throws Exception {
        Game g = Game.atMainMenu();
        Object player = playerOnLevel3(g, 830, 200);
        // Steps until pickup 36 is gone. weaponType 2 and bit 2 of weaponFlags then show the hook.
        for (int i = 0; i < 20 && g.actor(36) != null; i++) {
            g.step();
        }
        assertEquals("the hook", 2, g.getInt("Actor", "weaponType"));
        assertTrue((g.getInt("Actor", "weaponFlags") & 2) != 0);
        for (int i = 0; i < 30; i++) {
            g.step();
        }
        g.place(player, 860, 200);
        g.set(player, "facingLeft", false);
        for (int i = 0; i < 5; i++) {
            g.step();
        }
        Object target = g.actor(37);
        // hoverActor is the actor being aimed at. Key '0' fires at it: the target goes from state
        // 55 to 56 and is removed within 15 frames, and the player stays in state 0.
        assertSame("aimed at the target", target, g.get("Actor", "hoverActor"));
        g.press('0');
        for (int i = 0; i < 30 && g.getInt(target, "state") == 55; i++) {
            g.frame();
        }
        assertEquals("hit", 56, g.getInt(target, "state"));
        g.frames(15);
        assertNull("broken", g.actor(37));
        assertEquals("the player is unhurt", 0, g.getInt(player, "state"));
        quit(g);
    }

    @Test
    public void theVehicleTakesThePlayerWhoLandsOnItWithFireDrivesAndCrashes() throws Exception {
        Game g = Game.atMainMenu();
        Object player = playerOnLevel3(g, 100, 200);
        Object vehicle = g.actor(31);
        // Key '3' jumps, and each round presses FIRE only while the player is falling (velY above
        // 0). The landing puts the player in state 117 and the vehicle in state 7.
        g.press('3');
        for (int i = 0; i < 30 && g.getInt(player, "state") != 117; i++) {
            if (g.getInt(player, "velY") > 0) {
                g.press(Game.FIRE);
            } else {
                g.frame();
            }
        }
        assertEquals("landed on it", 117, g.getInt(player, "state"));
        assertEquals("taken", 7, g.getInt(vehicle, "state"));
        int start = g.getInt(vehicle, "posX");
        g.frames(5);
        assertTrue("drives toward its facing, left", g.getInt(vehicle, "posX") < start);
        // While driving, the player is held at the vehicle's x + 4 and y − 25.
        assertEquals("held in it", g.getInt(vehicle, "posX") + 4, g.getInt(player, "posX"));
        assertEquals(g.getInt(vehicle, "posY") - 25, g.getInt(player, "posY"));
        // Allows up to 300 steps for the crash (state 6). Twenty frames later, RIGHT must move the
        // player more than 20 pixels.
        for (int i = 0; i < 300 && g.getInt(vehicle, "state") != 6; i++) {
            g.step();
        }
        assertEquals("crashed into the wall", 6, g.getInt(vehicle, "state"));
        g.frames(20);
        int x = g.getInt(player, "posX");
        g.hold(Game.RIGHT, 10);
        assertTrue("let go: the player walks", g.getInt(player, "posX") > x + 20);
        quit(g);
    }

    @Test
    public void anObjectInState63KeepsOneMarkerOnTheWeaponOverIt() throws Exception {
        Game g = Game.atMainMenu();
        playerOnLevel3(g, 300, 200);
        Object object = g.actor(30);
        Object weapon = g.actor(21);
        // The weapon is put at the object's position and set to state 23 before the object is set
        // to 63. After two frames the weapon has an overlay, and three more frames must leave that
        // same overlay in place.
        g.place(weapon, g.getInt(object, "posX"), g.getInt(object, "posY"));
        g.invoke(weapon, "setState", new Class[] {int.class}, 23);
        g.invoke(object, "setState", new Class[] {int.class}, 63);
        g.frames(2);
        Object marker = g.get(weapon, "overlay");
        assertTrue("a marker", marker != null);
        g.frames(3);
        assertSame("the same one", marker, g.get(weapon, "overlay"));
        assertEquals(63, g.getInt(object, "state"));
        quit(g);
    }

    @Test
    public void aPunchEndsAnObjectWhoseLinkIsGone() throws Exception {
        Game g = Game.atMainMenu();
        Object player = playerOnLevel3(g, 940, 200);
        Object lookout = g.actor(35);
        // removeEntity takes actor 37 away, and the lookout's linkId is then pointed at it. In
        // state 94, a punch facing right must move the lookout to 99 within 10 frames.
        g.call("GameCanvas", "removeEntity", new Class[] {lookout.getClass()}, g.actor(37));
        g.set(lookout, "linkId", 37);
        g.invoke(lookout, "setState", new Class[] {int.class}, 94);
        g.set(player, "facingLeft", false);
        g.press(Game.FIRE);
        for (int i = 0; i < 10 && g.getInt(lookout, "state") == 94; i++) {
            g.frame();
        }
        assertEquals(99, g.getInt(lookout, "state"));
        quit(g);
    }

    @Test
    public void theLookoutHoldsTheCamera() throws Exception {
        Game g = Game.atMainMenu();
        Object player = playerOnLevel3(g, 960, 200);
        Object lookout = g.actor(35);
        // UP at x 960, then the player settles back in state 0. Ten frames later the camera focus
        // is the lookout and cameraX is 800.
        g.press(Game.UP);
        for (int i = 0; i < 40 && g.getInt(player, "state") != 0; i++) {
            g.frame();
        }
        g.frames(10);
        assertSame("the camera's focus", lookout, g.get("GameCanvas", "focusSprite"));
        assertEquals("centred on it", 800, g.getInt("GameCanvas", "cameraX"));
        assertEquals(0, g.getInt(player, "state"));
        quit(g);
    }
}
