/**
 * ActorBehavior — per-actor update and state-machine logic.
 *
 * <p>Each public method drives one kind of Actor for a single frame.</p>
 */
final class ActorBehavior implements GameConstants {

    // ================================================================
    //  Per-kind update methods
    // ================================================================

    /**
     * Enemy that walks toward its goal, hops aside and can grab and
     * throw the player.
     */
    public static void updateMovement(Actor a) {
        // Binding happens on the first frame with no attached actor. zoneId -1 means there is
        // nothing to bind, so the whole update is skipped. goalX takes the attached actor's x only
        // at binding time, so states 1, 2, 14 and 21 later walk toward that stored x even if the
        // attached actor has moved. States 8, 10 and 11 read attached.posX afresh each frame.
        if (a.attached == null) {
            if (a.zoneId == -1) {
                return;
            }
            a.attach(GameCanvas.findEntityById(a.zoneId));
            a.goalX = a.attached.posX;
        }

        // Bounds must be fresh before any faces or overlaps test below.
        a.updateBox();
        // Publishes this actor in the static Actor.current slot for the rest of the frame. State
        // 17 clears it again once it runs its one-time death spawn.
        Actor.current = a;

        // Each case either stays put with break or calls setState and returns at once, so at most
        // one transition happens per frame. The usual loop is 1 or 14 or 21, then 4 to walk to
        // goalX, then 5, then alternating 6/7 and 9 for count rounds, then the leap in 8, then
        // 10/11 on landing, then 14 and back to 4.
        switch (a.state) {

            case 1: {
                if (!a.faces(GameCanvas.player)) {
                    a.facingLeft = !a.facingLeft;
                }
                a.moveHorizontal();
                // Post-decrement compares the old value. timer 25 from case 3 gives 26 frames in
                // this state. hitPoints 900 keeps it here indefinitely.
                if (a.timer-- <= 0 && a.hitPoints != 900) {
                    // States 4, 14 and 21 all choose direction this same way, because state 4
                    // moves only by facingLeft and never checks which side of goalX it is on.
                    a.facingLeft = a.goalX < a.posX;
                    a.setState(4);
                    return;
                }
                break;
            }

            case 2: {
                // lastAge is overwritten with hitPoints on every frame spent in state 2, so it
                // holds the value from the last such frame, not the value on entry.
                a.lastAge = a.hitPoints;
                if (a.isAnimDone()) {
                    // A grab needs hitPoints below 90. The player is turned to face this actor before
                    // state 18.
                    if (a.hitPoints < 90) {
                        if (!a.faces(GameCanvas.player)) {
                            a.facingLeft = !a.facingLeft;
                        }
                        GameCanvas.player.facingLeft = !a.facingLeft;
                        a.setState(18);
                        return;
                    }
                    // With hitPoints 90 or more the grab is skipped and the actor walks back
                    // toward goalX instead.
                    a.facingLeft = a.goalX < a.posX;
                    a.setState(4);
                    return;
                }
                break;
            }

            case 3: {
                if (a.isAnimDone()) {
                    // timer 25 feeds the post-decrement countdown in state 1, which gives the 26
                    // frames noted there.
                    a.timer = 25;
                    a.setState(1);
                    return;
                }
                break;
            }

            case 4: {
                // 2048 in 1/256-pixel units is 8 px per frame. The test predicts next frame's x as
                // posX plus velX >> 8 and compares its distance to goalX with the current
                // distance. Example: posX 100, goalX 105 gives predicted 108, distance 3 against
                // 5, so it keeps walking. At posX 108 the prediction is 116, distance 11 against
                // 3, so the actor is snapped to 105.
                a.velX = a.facingLeft ? -2048 : 2048;
                if (Math.abs(a.posX + (a.velX >> 8) - a.goalX)
                                > Math.abs(a.posX - a.goalX)) {
                    a.posX = a.goalX;
                    // On arrival the actor is lifted 120 px and enters state 5, which freezes all
                    // motion so it stays at that height.
                    a.posY -= 120;
                    a.setState(5);
                    return;
                }
                break;
            }

            case 5: {
                // All four motion terms are cleared every frame so the actor hangs still while the
                // state-5 animation plays.
                a.accelY = 0;
                a.accelX = 0;
                a.velY = 0;
                a.velX = 0;
                if (a.isAnimDone()) {
                    // The 90 px shift in the facing direction is undone in states 6 and 7 when
                    // their timer runs out. count, from randomRange(1, 3), sets how many 6/7
                    // rounds run before the leap.
                    a.posX += a.facingLeft ? -90 : 90;
                    a.timer = 15;
                    a.count = GameCanvas.randomRange(1, 3);
                    // hitPoints below 450 chooses 7 over 6. In that case setStateAt is also called
                    // with state 8 at the current position and facing. States 8 and 9 use the same
                    // 450 split and call pattern.
                    a.setState(a.hitPoints < 450 ? 7 : 6);
                    if (a.state == 7) {
                        a.setStateAt(8, a.facingLeft, a.posX, a.posY);
                        return;
                    }
                }
                break;
            }

            case 6:
            case 7: {
                // Motion is cleared, then the actor creeps 10 px per frame by hand. It moves only
                // while the tile at its leading edge on its own row is below 12, so tiles 12 and
                // up stop the creep. Left edge bounds[0] is used when facing left and right edge
                // bounds[2] otherwise. Example: bounds[0] 95 checks column 4.
                a.accelY = 0;
                a.accelX = 0;
                a.velY = 0;
                a.velX = 0;
                if (a.facingLeft) {
                    if (GameCanvas.getTile(
                            a.bounds[0] / 20, a.posY / 20) < 12) {
                        a.posX -= 10;
                    }
                } else if (GameCanvas.getTile(
                        a.bounds[2] / 20, a.posY / 20) < 12) {
                    a.posX += 10;
                }
                // timer 15 with post-decrement gives 16 frames per round. Each expiry clears the
                // overlay and uses up one count. The last round flips facing and leaps in state 8.
                // Other rounds go to state 9, which flips facing and returns to 6 or 7.
                if (a.timer-- <= 0) {
                    a.overlay = null;
                    if (--a.count == 0) {
                        a.facingLeft = !a.facingLeft;
                        a.setState(8);
                        return;
                    }
                    // Undoes the 90 px offset that state 5 or state 9 added in the facing
                    // direction on entry.
                    a.posX += a.facingLeft ? 90 : -90;
                    a.timer = 15;
                    a.setState(9);
                    return;
                }
                break;
            }

            case 8: {
                // accelY is reapplied every frame of the leap, while velocity is set only on the
                // launch tick described below.
                a.accelY = 1536;
                // Launch velocity is applied only on the tick where frame is 1 and subFrame is
                // 0: 13 px per frame forward and 17 px per frame up, with gravity 6.
                if (a.frame == 1 && a.subFrame == 0) {
                    a.velX = a.facingLeft ? -3328 : 3328;
                    a.velY = -4352;
                }
                // Coming from state 7 the leap aims at target.posX, otherwise at the player. velX is
                // zeroed on overshoot so the actor drops onto the mark.
                int leapTargetX = (a.prevState == 7)
                        ? a.attached.posX : GameCanvas.player.posX;
                if (Math.abs(a.posX + (a.velX >> 8) - leapTargetX)
                                > Math.abs(a.posX - leapTargetX)) {
                    a.velX = 0;
                }
                if (a.isAnimDone()) {
                    // Landing logic lives in 10 and 11. Below 450 hitPoints the leap ends in 11,
                    // which aims at the attached actor and spawns shock children on landing.
                    a.setState(a.hitPoints < 450 ? 11 : 10);
                    if (a.state == 11) {
                        a.setStateAt(9, a.facingLeft, a.posX, a.posY);
                        return;
                    }
                }
                break;
            }

            case 9: {
                // Like state 5, state 9 holds the actor still. When the animation ends it turns
                // round, steps 90 px the new way and goes back to 6 or 7. count is not reset, so
                // the rounds carry on until state 6/7 brings it to 0.
                a.accelY = 0;
                a.accelX = 0;
                a.velY = 0;
                a.velX = 0;
                if (a.isAnimDone()) {
                    a.facingLeft = !a.facingLeft;
                    a.posX += a.facingLeft ? -90 : 90;
                    a.setState(a.hitPoints < 450 ? 7 : 6);
                    if (a.state == 7) {
                        a.setStateAt(8, a.facingLeft, a.posX, a.posY);
                        return;
                    }
                }
                break;
            }

            case 11:
                // setStateAt is called with 9 on every frame spent in state 11, before the shared
                // landing code of state 10 runs.
                a.setStateAt(9, a.facingLeft, a.posX, a.posY);
                // fall through
            case 10: {
                a.accelY = 1536;
                // a.state is still 11 here after the fall-through, so this picks the attached
                // actor's x, as state 8 does when coming from 7.
                int leapTargetX = (a.state == 11)
                        ? a.attached.posX : GameCanvas.player.posX;
                if (Math.abs(a.posX + (a.velX >> 8) - leapTargetX)
                                > Math.abs(a.posX - leapTargetX)) {
                    a.velX = 0;
                }
                // The player takes effect 4 on every frame of overlap while this actor is airborne
                // in 10 or 11.
                if (Actor.overlaps(GameCanvas.player.bounds, a.bounds)) {
                    GameCanvas.player.applyEffect(4, 0, 0, a);
                }
                // Actor.spawned is the static slot that spawnChild fills. Whatever it currently
                // refers to is pinned to this actor's position while it falls.
                if (Actor.spawned != null) {
                    Actor.spawned.posX = a.posX;
                    Actor.spawned.posY = a.posY;
                }
                // Ground counts as any tile of 18 or above in the actor's row or the two rows
                // below. Looking 40 px ahead catches a landing that one frame of fall would
                // otherwise pass.
                if (GameCanvas.getTile(a.posX / 20, a.posY / 20) >= 18
                        || GameCanvas.getTile(a.posX / 20, a.posY / 20 + 1) >= 18
                        || GameCanvas.getTile(a.posX / 20, a.posY / 20 + 2) >= 18) {
                    // When the ground tile is one or two rows down, posY is moved down by 20 or 40
                    // first. Rounding then puts it 1 px into the tile row. Example: posY 137, row
                    // 6 open and row 7 solid gives 157, then 7 * 20 + 1 = 141.
                    if (GameCanvas.getTile(a.posX / 20, a.posY / 20) < 18) {
                        if (GameCanvas.getTile(a.posX / 20, a.posY / 20 + 1) >= 18) {
                            a.posY += 20;
                        } else if (GameCanvas.getTile(
                                a.posX / 20, a.posY / 20 + 2) >= 18) {
                            a.posY += 40;
                        }
                    }
                    a.posY = a.posY / 20 * 20 + 1;
                    a.accelY = 0;
                    a.accelX = 0;
                    a.velY = 0;
                    a.velX = 0;
                    if (a.state == 11) {
                        a.overlay = null;
                        // A state-11 landing spawns two identical children, one facing each way,
                        // at the landing point. fixedX and fixedY are set to the pixel position
                        // shifted by 8 so both coordinate forms agree.
                        a.spawnChild(7, 6, 10, 201);
                        Actor.spawned.facingLeft = false;
                        Actor.spawned.fixedX = a.posX << 8;
                        Actor.spawned.fixedY = a.posY << 8;
                        Actor.spawned.posX = a.posX;
                        Actor.spawned.posY = a.posY;
                        Actor.spawned.velY = Actor.spawned.velX
                                = Actor.spawned.accelY
                                = Actor.spawned.accelX = 0;
                        Actor.spawned.updateBox();
                        GameCanvas.addEntity(Actor.spawned);
                        a.spawnChild(7, 6, 10, 201);
                        Actor.spawned.facingLeft = true;
                        Actor.spawned.fixedX = a.posX << 8;
                        Actor.spawned.fixedY = a.posY << 8;
                        Actor.spawned.posX = a.posX;
                        Actor.spawned.posY = a.posY;
                        Actor.spawned.velY = Actor.spawned.velX
                                = Actor.spawned.accelY
                                = Actor.spawned.accelX = 0;
                        Actor.spawned.updateBox();
                        GameCanvas.addEntity(Actor.spawned);
                    }
                    a.setState(14);
                    return;
                }
                break;
            }

            case 14: {
                a.moveHorizontal();
                if (a.isAnimDone()) {
                    a.facingLeft = a.goalX < a.posX;
                    a.setState(4);
                    return;
                }
                break;
            }

            case 16: {
                // hitPoints is forced to 0 on every frame here, so the state-1 timer check and the
                // 90 and 450 thresholds all read it as dead if it is ever reused.
                a.hitPoints = 0;
                if (a.isAnimDone()) {
                    a.setState(17);
                    return;
                }
                break;
            }

            case 17: {
                // Flag 0x20 makes the death spawn run once. After that, state 17 does nothing more
                // in this method. Flag 0x40 is also set, and Actor.current is dropped.
                if ((a.flags & 0x20) == 0) {
                    Actor.current = null;
                    a.flags |= 0x40;
                    a.flags |= 0x20;
                    a.spawnChild(13, 12, 11, 201);
                    Actor.spawned.facingLeft = false;
                    // The child is mirrored past this actor, away from the player, 40 px up.
                    // Example: actor at 200, player at 170 gives x 230.
                    Actor.spawned.posX = a.posX
                            + (a.posX - GameCanvas.player.posX);
                    Actor.spawned.posY = a.posY - 40;
                    Actor.spawned.velY = Actor.spawned.velX
                            = Actor.spawned.accelY
                            = Actor.spawned.accelX = 0;
                    Actor.spawned.updateBox();
                    GameCanvas.addEntity(Actor.spawned);
                    return;
                }
                break;
            }

            case 18: {
                if (a.isAnimDone()) {
                    // The grab starts when the state-18 animation ends. The player is turned to
                    // face this actor, put in state 156 and stopped on velX, velY and accelX.
                    // accelY is left as is. Actor.bonusCounter starts at 20.
                    a.setState(19);
                    if (!GameCanvas.player.faces(a)) {
                        GameCanvas.player.facingLeft = !GameCanvas.player.facingLeft;
                    }
                    GameCanvas.player.setState(156);
                    GameCanvas.player.velX = GameCanvas.player.velY
                            = GameCanvas.player.accelX = 0;
                    a.setAnim(17, 35);
                    Actor.bonusCounter = 20;
                    return;
                }
                break;
            }

            case 19: {
                // This method never decrements Actor.bonusCounter. State 19 only waits for it to
                // read 0. Until then, holding key code 65568 moves to state 20.
                if (Actor.bonusCounter == 0) {
                    if (a.overlay != null) {
                        a.removeOverlay();
                    }
                    // The player is driven at 16 px per frame (4096 >> 8) toward this actor. On
                    // contact the actor moves to 21, the player takes effect 4 and is stopped.
                    GameCanvas.player.velX
                            = (a.posX > GameCanvas.player.posX)
                            ? 4096 : -4096;
                    if (Actor.overlaps(a.bounds, GameCanvas.player.bounds)) {
                        a.setState(21);
                        GameCanvas.player.applyEffect(4, 0, 0, a);
                        GameCanvas.player.velX = GameCanvas.player.velY
                                = GameCanvas.player.accelX = 0;
                        return;
                    }
                    break;
                }
                if (GameScreen.isKeyDown(65568)) {
                    a.setState(20);
                    return;
                }
                break;
            }

            case 20: {
                if (a.overlay != null) {
                    a.removeOverlay();
                }
                // The actor itself now rushes 16 px per frame toward the player. Touching the
                // player ends it through state 16, which zeroes hitPoints and then goes to 17,
                // while the player goes to state 53.
                a.velX = (a.posX > GameCanvas.player.posX)
                        ? -4096 : 4096;
                if (Actor.overlaps(a.bounds, GameCanvas.player.bounds)) {
                    a.velX = 0;
                    a.setState(16);
                    GameCanvas.player.setState(53);
                    return;
                }
                break;
            }

            case 21: {
                if (a.isAnimDone()) {
                    a.facingLeft = a.goalX < a.posX;
                    a.setState(4);
                    return;
                }
                break;
            }

            case 23: {
                // Unlike the other cases this transition is followed by break rather than return,
                // which has the same effect because nothing follows the switch.
                if (a.isAnimDone()) {
                    a.setState(1);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Enemy that patrols, swoops and stomps, dropping projectiles.
     */
    public static void updateJumping(Actor a) {
        // Flag 0x10 is set whenever the actor stands on ground. State 27 clears it when the actor
        // finishes.
        if (a.onGround()) {
            a.flags |= 0x10;
        }

        a.updateBox();
        Actor.current = a;
        // An overlay whose animation has finished is dropped here, so states 29, 31 and 34 spawn a
        // fresh one the next time they find overlay null.
        if (a.overlay != null && a.overlay.isAnimDone()) {
            a.removeOverlay();
        }

        // Fall speed is capped at 5120, which is 20 px per frame, one tile row.
        if (a.velY > 5120) {
            a.velY = 5120;
        }
        // swingAngle stores a y coordinate for this kind. It latches the player's y once while
        // standing, and case 37 later restores a.posY from it.
        if (a.swingAngle == 0 && Actor.standing) {
            a.swingAngle = GameCanvas.player.posY;
        }

        boolean obstacleHit = false;
        for (int i = 0; i < GameCanvas.sortedCount; i++) {
            // Only kind-4 actors count. One in state 38 knocks this actor into the falling state
            // 37, once, since state 37 is excluded. Any other overlapping kind-4 actor sets
            // obstacleHit when its right edge (facing left) or left edge (facing right) lies beyond
            // this actor's.
            if (GameCanvas.sortedEntities[i].kind == 4
                    && Actor.overlaps(
                            GameCanvas.sortedEntities[i].bounds, a.bounds)) {
                if (GameCanvas.sortedEntities[i].state == 38
                        && a.state != 37) {
                    // savedX stores a y coordinate here. Case 25 puts it back into a.posY when the
                    // actor leaves the ground with goalX 1.
                    a.savedX = a.posY;
                    a.setState(37);
                    // The knock-down starts with a downward velY of 10 px per frame and gravity
                    // 1536. Horizontal motion is cleared so the drop is straight down.
                    a.velY = 2560;
                    a.accelY = 1536;
                    a.accelX = 0;
                    a.velX = 0;
                } else if (GameCanvas.sortedEntities[i].state != 38
                        && (a.facingLeft
                                && a.bounds[2] < GameCanvas.sortedEntities[i].bounds[2]
                            || !a.facingLeft
                                && a.bounds[0] > GameCanvas.sortedEntities[i].bounds[0])) {
                    obstacleHit = true;
                }
            }
        }

        switch (a.state) {

            case 24:
                // In this kind goalX is a mode switch, not a position. 0 sends the actor to the
                // patrol state 33, and 1 is set by state 37 on recovery.
                if (a.goalX == 0) {
                    a.setState(33);
                    return;
                }
                if (!a.faces(GameCanvas.player)) {
                    a.facingLeft = !a.facingLeft;
                }
                a.moveHorizontal();
                // timer counts up from a multiple of 10. On each tenth frame an odd tens digit
                // picks 29 and an even one picks 31, and 5 is added. Example: 9 becomes 10, 10 /
                // 10 is 1, so state 29 with timer 15. State 29 counts 15 down to 10, then timer
                // climbs 11 to 20 and state 31 follows. The two alternate.
                a.timer += 1;
                if ((a.timer % 10) == 0) {
                    if ((a.timer / 10) % 2 == 1) {
                        a.setState(29);
                    } else {
                        a.setState(31);
                    }
                    a.timer += 5;
                    return;
                }
                break;

            case 25:
                // velX 2304 is 9 px per frame. While goalX is 1 the first airborne frame ends the
                // recovery. The actor turns toward the point 160 px right of cameraX, and goalX
                // drops back to 0.
                a.velX = a.facingLeft ? -2304 : 2304;
                if (a.goalX == 1 && !a.onGround()) {
                    a.posY = a.savedX;
                    if (a.posX <= GameCanvas.cameraX + 160) {
                        a.facingLeft = false;
                    } else {
                        a.facingLeft = true;
                    }
                    a.goalX = 0;
                    a.lastAge = a.hitPoints;
                    if (a.count == 1) {
                        a.spin = 0;
                        return;
                    }
                    break;
                }
                // A wall turn only happens in ground patrol with count 0. With count 1 the two
                // checks below take over.
                if (a.goalX == 0 && obstacleHit && a.onGround()
                        && a.count == 0) {
                    a.facingLeft = !a.facingLeft;
                    a.velX = 0;
                    a.setState(36);
                    return;
                }
                // With count 1 and no hops done, the actor stops within 8 px either side of
                // cameraX + 160 and starts hopping in 34. Example: cameraX 400 triggers at posX
                // 552 through 568.
                if (a.goalX == 0 && a.count == 1
                        && a.hopCount == 0
                        && a.posX >= GameCanvas.cameraX + 160 - 8
                        && a.posX <= GameCanvas.cameraX + 160 + 8) {
                    a.velX = 0;
                    a.setState(34);
                    return;
                }
                // After hops, count 1 turns at a solid tile at the leading edge one row above the
                // bottom. It resets hopCount so the next pass through the centre hops again.
                if (a.goalX == 0 && a.count == 1
                        && a.hopCount != 0
                        && (a.facingLeft
                                && GameCanvas.getTile(
                                        a.bounds[0] / 20,
                                        a.bounds[3] / 20 - 1) == Actor.TILE_SOLID
                            || !a.facingLeft
                                && GameCanvas.getTile(
                                        a.bounds[2] / 20,
                                        a.bounds[3] / 20 - 1) == Actor.TILE_SOLID)) {
                    a.setState(36);
                    a.velX = 0;
                    a.hopCount = 0;
                    return;
                }
                break;

            case 26: {
                if (a.isAnimDone()) {
                    a.setState(24);
                    // Rounding timer down to a multiple of 10 makes state 24's next tenth frame
                    // fall exactly 10 frames later.
                    a.timer -= (a.timer % 10);
                    return;
                }
                break;
            }

            case 27: {
                // The entity named by zoneId, if found, is reset to state 0 at depth 200 and
                // parked 27 px above this actor. A child is also spawned 80 px above the player.
                // This runs on every tick where frame is 1, with no subFrame check.
                if (a.frame == 1) {
                    Actor fx;
                    if (a.zoneId != -1 && (fx = GameCanvas.findEntityById(a.zoneId)) != null) {
                        fx.setState(0);
                        fx.depth = 200;
                        fx.facingLeft = false;
                        fx.posX = a.posX;
                        fx.posY = a.posY - 27;
                        fx.accelY = fx.velY = fx.accelX = fx.velX = 0;
                    }
                    a.spawnChild(12, 11, 28, 201);
                    Actor.spawned.facingLeft = true;
                    Actor.spawned.fixedX = GameCanvas.player.posX << 8;
                    // Shift binds more loosely than minus, so this is (player.posY - 80) << 8, which
                    // matches the y written two lines below.
                    Actor.spawned.fixedY = GameCanvas.player.posY - 80 << 8;
                    Actor.spawned.posX = GameCanvas.player.posX;
                    Actor.spawned.posY = GameCanvas.player.posY - 80;
                    Actor.spawned.accelY = Actor.spawned.velY = Actor.spawned.accelX = Actor.spawned.velX = 0;
                    GameCanvas.addEntity(Actor.spawned);
                }
                if (a.isAnimDone()) {
                    // When the animation ends the actor leaves Actor.current, sets flag 0x40 and
                    // clears the on-ground flag 0x10.
                    Actor.current = null;
                    a.flags |= 0x40;
                    a.flags &= ~0x10;
                }
                break;
            }

            case 29:
            case 31: {
                a.moveHorizontal();
                // Each of the two attack states shows its own overlay animation, 18 or 19. It is
                // created lazily and then kept on the actor's position and facing every frame.
                if (a.overlay == null) {
                    a.spawnActorAt(7, 6, (a.state == 29) ? 18 : 19,
                            a.depth - 1);
                }
                a.overlay.facingLeft = a.facingLeft;
                a.overlay.posX = a.posX;
                a.overlay.posY = a.posY;
                // Pre-decrement from the timer set by state 24 (a multiple of 10 plus 5) reaches
                // the next multiple of 10 after 5 frames. Then state 29 becomes 30 and 31 becomes
                // 32.
                if (--a.timer % 10 == 0
                        && (a.state == 29 || a.state == 31)) {
                    a.setState(a.state + 1);
                    return;
                }
                break;
            }

            case 30:
            case 32:
                if (a.isAnimDone()) {
                    // The shot leaves from the hitBox's first corner at 12 px per frame
                    // horizontally (3072 >> 8). It has no vertical motion.
                    a.setState(24);
                    a.timer -= (a.timer % 10);
                    a.spawnChild(13, 12, 23, 201);
                    Actor.spawned.facingLeft = a.facingLeft;
                    Actor.spawned.fixedX = a.hitBox[0] << 8;
                    Actor.spawned.fixedY = a.hitBox[1] << 8;
                    Actor.spawned.posX = a.hitBox[0];
                    Actor.spawned.posY = a.hitBox[1];
                    Actor.spawned.velY = Actor.spawned.accelY = Actor.spawned.accelX = 0;
                    Actor.spawned.velX = Actor.spawned.facingLeft ? -3072 : 3072;
                    Actor.spawned.updateBox();
                    GameCanvas.addEntity(Actor.spawned);
                    return;
                }
                break;

            case 33:
                // Patrol state 33 walks at 9 px per frame and turns through 36 at a solid tile
                // ahead, one row above its bottom edge.
                a.velX = a.facingLeft ? -2304 : 2304;
                if (a.facingLeft
                        && GameCanvas.getTile(
                                a.bounds[0] / 20, a.bounds[3] / 20 - 1) == Actor.TILE_SOLID
                        || !a.facingLeft
                        && GameCanvas.getTile(
                                a.bounds[2] / 20, a.bounds[3] / 20 - 1) == Actor.TILE_SOLID) {
                    a.setState(36);
                    a.velX = 0;
                }
                // On every frame where frameCounter is a multiple of 6 it drops a child from the
                // hitBox corner, falling at 14 px per frame (3584 >> 8).
                if ((GameCanvas.frameCounter % 6) == 0) {
                    a.spawnChild(13, 12, 22, 201);
                    Actor.spawned.facingLeft = false;
                    Actor.spawned.fixedX = a.hitBox[0] << 8;
                    Actor.spawned.fixedY = a.hitBox[1] << 8;
                    Actor.spawned.posX = a.hitBox[0];
                    Actor.spawned.posY = a.hitBox[1];
                    Actor.spawned.accelY = Actor.spawned.accelX = 0;
                    Actor.spawned.velX = 0;
                    Actor.spawned.velY = 3584;
                    Actor.spawned.updateBox();
                    GameCanvas.addEntity(Actor.spawned);
                    return;
                }
                break;

            case 34:
                if (a.overlay == null) {
                    a.spawnActorAt(7, 6, 17, a.depth - 1);
                }
                a.overlay.facingLeft = a.facingLeft;
                a.overlay.posX = a.posX;
                a.overlay.posY = a.posY;
                if (a.isAnimDone()) {
                    a.setState(35);
                    return;
                }
                break;

            case 35:
                if (a.isAnimDone()) {
                    // Each hop ends by dropping a falling child like the one in state 33, then
                    // counting the hop.
                    a.spawnChild(13, 12, 24, 201);
                    Actor.spawned.facingLeft = false;
                    Actor.spawned.fixedX = a.hitBox[0] << 8;
                    Actor.spawned.fixedY = a.hitBox[1] << 8;
                    Actor.spawned.posX = a.hitBox[0];
                    Actor.spawned.posY = a.hitBox[1];
                    Actor.spawned.accelY = Actor.spawned.accelX = 0;
                    Actor.spawned.velX = 0;
                    Actor.spawned.velY = 3584;
                    Actor.spawned.updateBox();
                    GameCanvas.addEntity(Actor.spawned);
                    a.hopCount += 1;
                    // Two hops per sequence, three while hitPoints is below 300. hopCount is cleared
                    // again only on the wall turn in case 25.
                    if (a.hopCount < 2 + ((a.hitPoints < 300) ? 1 : 0)) {
                        a.setState(34);
                        return;
                    }
                    // After the last hop the actor has an even chance of turning round before
                    // going back to state 25.
                    if (GameCanvas.randomRange(0, 100) < 50) {
                        a.facingLeft = !a.facingLeft;
                    }
                    a.setState(25);
                    return;
                }
                break;

            case 36:
                if (a.isAnimDone()) {
                    // With count 1 and spin below 2, a finished animation only increments spin and
                    // stays in state 36. spin is reset to 0 once the state is left.
                    if (a.spin < 2 && a.count == 1) {
                        a.spin += 1;
                        return;
                    }
                    // Above 600 hitPoints the actor returns to patrol in 33. At 600 or less it
                    // enters 25 with count 1, which enables the centre hop and the wall turn
                    // there.
                    if (a.hitPoints > 600) {
                        a.setState(33);
                    } else {
                        a.setState(25);
                        a.count = 1;
                    }
                    a.facingLeft = !a.facingLeft;
                    a.spin = 0;
                    return;
                }
                break;

            case 37:
                if (GameCanvas.getTile(
                        a.bounds[2] / 20, a.bounds[3] / 20) == Actor.TILE_SOLID
                        && a.bounds[3] > GameCanvas.player.bounds[1]
                        && a.bounds[3] > GameCanvas.cameraY + 180) {
                    // Recovery sets goalX 1, so state 25's first airborne frame restores posY from
                    // savedX.
                    a.setState(38);
                    a.velY = 0;
                    a.accelY = 0;
                    a.posY = a.swingAngle;
                    a.goalX = 1;
                    return;
                }
                break;

            case 38:
                if (a.isAnimDone()) {
                    // timer 9 makes state 24's first increment reach 10, which picks state 29 at
                    // once.
                    a.timer = 9;
                    a.setState(24);
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Enemy that wanders, teleports beside the player, attacks and
     * can be hit by the player; also advances the boss phase counter.
     */
    public static void updateChasing(Actor a) {
        if (a.onGround()) {
            a.flags |= 0x10;
        }

        // vulnerable starts true outside states 22 and 14, but most cases reassign it. walking
        // keeps this first value for the whole frame.
        boolean vulnerable = false;
        boolean walking = false;
        if (a.state != 22 && a.state != 14) {
            vulnerable = true;
            walking = true;
        }

        a.updateBox();

        Actor.current = a;

        // surfaceType is sampled once per frame here. State 1, the walking block and the push-out
        // after the hit checks read this copy. Other checks call surfaceAt() again.
        a.surfaceType = a.surfaceAt();

        // The labels decide which shared tail runs. break done skips to the hit checks. break
        // approach runs the walking block. break strike runs the attack block. A plain break, used
        // by states 5 and 6, runs the random attack pick and then the attack block.
        done: {
            approach: {
                strike: {
                    switch (a.state) {
                        case 1:
                            vulnerable = true;
                            if (!a.faces(GameCanvas.player)) {
                                a.facingLeft = !a.facingLeft;
                            }
                            // Any nonzero surface under the actor ends the idle state 1 and starts
                            // state 4.
                            if (a.surfaceType != 0) {
                                a.setState(4);
                            }
                            break done;
                        case 2:
                            break approach;
                        case 3:
                            // State 3 walks 8 px per frame until it passes goalX in its facing
                            // direction. It then stops and switches to the state stored in savedX.
                            a.velX = a.facingLeft ? -2048 : 2048;
                            if (a.facingLeft ? a.posX < a.goalX : a.posX > a.goalX) {
                                a.accelY = 0;
                                a.velY = 0;
                                a.accelX = 0;
                                a.velX = 0;
                                a.setState(a.savedX);
                            }
                            break done;
                        case 4:
                            vulnerable = true;
                            if (a.isAnimDone()) {
                                if (walking) {
                                    a.setState(2);
                                } else {
                                    a.accelY = 0;
                                    a.accelX = 0;
                                    a.velY = 0;
                                    a.velX = 0;
                                    if (GameCanvas.randomRange(0, 2) == 1) {
                                        a.posX = GameCanvas.player.attached.bounds[0];
                                    } else {
                                        a.posX = GameCanvas.player.attached.bounds[2];
                                    }
                                    if (Actor.isMounted(GameCanvas.player.state)) {
                                        a.posY = GameCanvas.player.posY;
                                    }
                                    a.setState(20);
                                }
                            }
                            break done;
                        case 5:
                            vulnerable = true;
                            // A finished state-5 animation moves to 6 and skips the attack code.
                            // Otherwise the plain break below runs the attack pick, which does
                            // nothing while the animation runs, and then the attack block.
                            if (a.isAnimDone()) {
                                a.setState(6);
                                break done;
                            }
                            break;
                        case 6:
                            break;
                        case 7:
                        case 8:
                            break strike;
                        case 9:
                            if (a.isAnimDone()) {
                                a.setState(2);
                            }
                            break done;
                        case 10:
                            // zoneId holds the hitPoints value recorded at the last retreat. Once more than
                            // 360 hit points have been lost since then, the actor walks to
                            // player.attached.attached's x through state 3. savedX=11 is the state
                            // case 3 switches to on arrival.
                            if ((a.zoneId - a.hitPoints) > 360) {
                                a.zoneId = a.hitPoints;
                                if (GameCanvas.player.attached != null
                                        && GameCanvas.player
                                                .attached.attached != null) {
                                    a.goalX = GameCanvas.player.attached.attached.posX;
                                    a.savedX = 11;
                                    a.setState(3);
                                    break done;
                                }
                            }
                            if (a.isAnimDone()) {
                                a.setState(2);
                            }
                            break done;
                        case 11:
                            vulnerable = false;
                            if (a.isAnimDone()) {
                                a.setState(17);
                            }
                            break done;
                        case 12:
                            if (Actor.overlaps(a.hitBox, GameCanvas.player.bounds)) {
                                // attackTimer is armed to 3 only when it has run down to 0, so
                                // continued overlap does not restart it.
                                if (a.attackTimer == 0) {
                                    a.setAttackTimer(3);
                                }
                                if (Actor.isAirState(GameCanvas.player.state)) {
                                    GameCanvas.player.applyEffect(20, 0, 0, a);
                                } else {
                                    GameCanvas.player.applyEffect(4, 0, 0, a);
                                }
                            }
                            if (a.isAnimDone()) {
                                a.setState(22);
                            }
                            break done;
                        case 13:
                            // Inside the band from x 100 to (mapStride - 5) * 20 the backing-off
                            // state 13 keeps using the walking block. Outside it the actor moves 4
                            // px per frame and goes to state 5. Example: mapStride 60 gives an
                            // upper limit of 1100.
                            if (a.posX >= 100 && a.posX <= (GameCanvas.mapStride - 5) * 20) {
                                break approach;
                            }
                            a.velX = a.facingLeft ? -1024 : 1024;
                            a.setState(5);
                            break done;
                        case 14:
                            if (a.isAnimDone()) {
                                // The end state finishes the actor with flag 0x40, switches the
                                // game to state 15 and releases Actor.current.
                                a.flags |= 0x40;
                                GameCanvas.setState(15);
                                Actor.current = null;
                            }
                            break done;
                        case 17:
                            vulnerable = false;
                            // States 17, 18 and 19 are never hittable. 17 and 18 move 4 px per
                            // frame. 17 leads to 18, 18 stops and leads to 19, and 19 returns to
                            // 17. The post-switch counter cuts the loop after 100 frames.
                            a.velX = a.facingLeft ? -1024 : 1024;
                            if (a.isAnimDone()) {
                                a.setState(18);
                            }
                            break done;
                        case 18:
                            a.velX = a.facingLeft ? -1024 : 1024;
                            // fall through
                        case 19:
                            vulnerable = false;
                            if (Actor.overlaps(a.hitBox, GameCanvas.player.bounds)) {
                                GameCanvas.player.applyEffect(4, 0, 0, a);
                            }
                            if (!a.isAnimDone()) {
                                break done;
                            }
                            if (a.state == 18) {
                                a.velX = 0;
                                a.setState(19);
                                break done;
                            }
                            a.setState(17);
                            break done;
                        case 20:
                            if (a.isAnimDone()) {
                                a.setState(2);
                            }
                            break done;
                        case 21:
                            if (a.isAnimDone()) {
                                // State 22 then waits up to 90 frames.
                                a.timer = 90;
                                a.setState(22);
                            }
                            break done;
                        case 22:
                            // State 22 leaves early on a frame where the player is not in state 94
                            // and surfaceAt() reports 1.
                            a.timer--;
                            if (a.timer > 0
                                    && (GameCanvas.player.state == 94 || a.surfaceAt() != 1)) {
                                break done;
                            }
                            a.setState(20);
                            break done;
                        default:
                            break done;
                    }
                    // States 5 and 6: pick the next attack at random.
                    vulnerable = true;
                    if (a.isAnimDone()) {
                        int roll;
                        // roll below 2 picks state 7, roll 2 or 3 picks 8, and any higher roll
                        // backs off in 13. States 7 and 8 go straight into the attack block below
                        // with a fresh box.
                        if ((roll = GameCanvas.randomRange(0, 10)) < 2) {
                            a.setState(7);
                            a.updateBox();
                        } else {
                            if (roll >= 4) {
                                a.setState(13);
                                break done;
                            }
                            a.setState(8);
                            a.updateBox();
                        }
                    }
                }
                // Attack in progress.
                vulnerable = true;
                if (a.state == 7 || a.state == 8) {
                    a.velX = 0;
                }
                if (Actor.overlaps(a.hitBox, GameCanvas.player.bounds)) {
                    if (a.attackTimer == 0) {
                        a.setAttackTimer(3);
                    }
                    // Effect 34 applies only when in 5 or 6, when player.faces(this) holds, and
                    // with key 49412 held. Otherwise an airborne player gets 20 and a grounded one
                    // gets 4.
                    if (a.state != 5 && a.state != 6
                            || !GameCanvas.player.faces(a)
                            || !GameScreen.isKeyDown(49412)) {
                        if (Actor.isAirState(GameCanvas.player.state)) {
                            GameCanvas.player.applyEffect(20, 0, 0, a);
                        } else {
                            GameCanvas.player.applyEffect(4, 0, 0, a);
                        }
                    } else {
                        GameCanvas.player.applyEffect(34, 0, 0, a);
                    }
                }
                // A finished attack chases again at 4 px per frame when the player is 160 px or
                // more away. Closer than that, it backs off at 2 px per frame opposite to its
                // facing in state 13.
                if (a.isAnimDone()) {
                    if (Math.abs(a.posX - GameCanvas.player.posX) >= 160) {
                        a.velX = a.facingLeft ? -1024 : 1024;
                        a.setState(2);
                    } else {
                        a.velX = a.facingLeft ? 512 : -512;
                        a.setState(13);
                    }
                }
                break done;
            }
            // Walking toward or backing away from the player.
            vulnerable = true;
            // On a frame where surfaceAt() reports 0 the actor falls back to 2. Otherwise it turns
            // to face the player. Turning while in 13 ends the retreat and stops the actor.
            if (a.surfaceAt() == 0) {
                a.setState(2);
            } else {
                if (!a.faces(GameCanvas.player)) {
                    if (a.state == 13) {
                        a.setState(2);
                        a.velX = 0;
                    }
                    a.facingLeft = !a.facingLeft;
                }
                // On surface 6, or a surface above 3 while in state 2, the actor stops and picks
                // state 5 or 13 at even odds. Otherwise it keeps walking: 2 px per frame away in
                // 13, 4 px per frame toward the player in other states.
                if (a.surfaceType != 6 && (a.surfaceType <= 3 || a.state != 2)) {
                    if (walking) {
                        if (a.state == 13) {
                            a.velX = a.facingLeft ? 512 : -512;
                        } else {
                            a.velX = a.facingLeft ? -1024 : 1024;
                        }
                    } else if (a.state == 13) {
                        if (GameCanvas.randomRange(0, 2) == 1) {
                            a.setState(21);
                            a.velX = 0;
                        } else {
                            a.setState(2);
                            a.velX = a.facingLeft ? -1024 : 1024;
                        }
                    } else {
                        a.accelY = 0;
                        a.accelX = 0;
                        a.velY = 0;
                        a.velX = 0;
                        if (Math.abs(GameCanvas.player.attached.bounds[0] - a.posX)
                                < Math.abs(GameCanvas.player.attached.bounds[2] - a.posX)) {
                            a.posX = GameCanvas.player.attached.bounds[0];
                        } else {
                            a.posX = GameCanvas.player.attached.bounds[2];
                        }
                        if (Actor.isMounted(GameCanvas.player.state)) {
                            a.posY = GameCanvas.player.posY;
                        }
                        a.setState(20);
                    }
                } else {
                    a.velX = 0;
                    if (GameCanvas.randomRange(0, 2) == 0) {
                        a.setState(5);
                    } else {
                        a.setState(13);
                    }
                }
                // Integer division makes this trigger at 120 px or more. Example: a gap of 119
                // gives 5 and keeps the retreat, while 120 gives 6 and returns to 2.
                if (a.state == 13 && Math.abs(GameCanvas.player.posX - a.posX) / 20 > 5) {
                    a.setState(2);
                }
            }
        }

        // The first roll starts at hitPoints, so the lower this actor's hitPoints, the more often it repels
        // the hit (player to 11, self to 9). Otherwise hitPoints drops by hitDamage, and at 0 or
        // below the actor goes to its end state 14.
        if (vulnerable && Actor.overlaps(a.bounds, GameCanvas.player.hitBox)) {
            if (GameCanvas.randomRange(a.hitPoints, 900) < GameCanvas.randomRange(0, 900)) {
                GameCanvas.player.setState(11);
                a.setState(9);
            } else {
                // Damage per hit comes from hitDamage, indexed by difficulty. A surviving actor
                // goes to 10, and the state-10 check may then send it to a retreat.
                a.hitPoints -= Actor.hitDamage[GameCanvas.difficulty];
                if (a.hitPoints <= 0) {
                    a.setState(14);
                    GameCanvas.playMusic(8);
                } else {
                    a.setState(10);
                }
            }
        }

        // While on screen, within 80 px vertically and in a listed state, the player gets effect
        // 32 and bonusTimer is 60. Any other frame resets bonusTimer to 0.
        if (a.posX < GameCanvas.cameraX + 320 && a.posX > GameCanvas.cameraX
                && a.state < 17 && a.state != 11
                && a.state != 0
                && a.state != 22
                && a.state != 12
                && a.state != 14
                && Math.abs(a.posY - GameCanvas.player.posY) < 80) {
            GameCanvas.player.applyEffect(32, 0, 0, a);
            GameCanvas.bonusTimer = 60;
            // When the player is not facing this actor, the player is turned round, this actor's
            // motion is cleared and the player's motion is reset.
            if (!GameCanvas.player.faces(a)) {
                GameCanvas.player.facingLeft = !GameCanvas.player.facingLeft;
                a.accelX = a.velX = a.accelY = a.velY = 0;
                GameCanvas.player.resetMotion();
            }
        } else {
            GameCanvas.bonusTimer = 0;
        }

        if (a.surfaceType == 6
                && a.state != 14
                && Actor.overlaps(
                        a.bounds, GameCanvas.player.bounds)) {
            // Standing on surface 6, the actor shoves an overlapping player one box width to the
            // side it faces. Example: posX 300 and width 30, facing left, puts the player at 270.
            GameCanvas.player.posX = a.facingLeft
                    ? a.posX + (a.bounds[0] - a.bounds[2])
                    : a.posX + (a.bounds[2] - a.bounds[0]);
        }

        // Bounds check keeps the TIMES_LIMITS index in range. Because bossPhase increments, each
        // threshold fires once, and at most one phase advances per frame even if hitPoints falls past
        // several.
        if (GameCanvas.bossPhase < GameConstants.TIMES_LIMITS.length
                && a.hitPoints
                        - GameConstants.TIMES_LIMITS[
                                GameCanvas.bossPhase]
                    <= 0) {
            GameCanvas.bossPhase += 1;
            // Each phase change sends the actor into the unhittable state 11, which leads into the
            // 17 to 19 loop. Text block 5 of langExtra may switch the game to state 21 while
            // action 32 is unset. This path does not mark action 32.
            a.setState(11);
            a.velX = 0;
            if (GameCanvas.isActionUnset(32)
                    && GameScreen.parseTextLines(
                            2, Actor.langExtra, 5, 5)) {
                GameCanvas.setState(21);
            }
        }

        // bossStateFrames is static. States 17 to 19 last at most 100 frames before state 13.
        if (a.state >= 17 && a.state <= 19
                && ++GameCanvas.bossStateFrames >= 100) {
            GameCanvas.bossStateFrames = 0;
            a.setState(13);
            // This path marks action 32 after showing text block 7. Later calls of
            // isActionUnset(32) in either path then fail.
            if (GameCanvas.isActionUnset(32)
                    && GameScreen.parseTextLines(
                            2, Actor.langExtra, 7, 7)) {
                GameCanvas.setState(21);
                GameCanvas.addAction(32);
            }
        }

        // On a frame where surfaceAt() reports 0 the actor drifts 4 px per frame forward, except
        // in state 11.
        if (a.surfaceAt() == 0 && a.state != 11) {
            a.posX += a.facingLeft ? -4 : 4;
        }
        // The actor turns at the same map margins used by state 13, x 100 on the left and
        // (mapStride - 5) * 20 on the right.
        if ((a.posX <= 100 && a.facingLeft)
                || (a.posX >= (GameCanvas.mapStride - 5) * 20
                        && !a.facingLeft)) {
            a.facingLeft = !a.facingLeft;
        }
    }

    // ================================================================
    //  Interactable handlers
    // ================================================================

    /**
     * Trigger zones: camera limits, camera shifts and active-zone
     * selection while the zone is in view.
     */
    public static void handleTouch(Actor a) {
        // Limit zones 10 to 13 release their camera limit to 0 whenever it still equals their own
        // edge. This runs before the in-view test, so the switch below sets it again on the same
        // frame only while the zone is in view.
        if (a.zoneId == 10 && a.bounds[0] == GameCanvas.minX) {
            GameCanvas.minX = 0;
        }
        if (a.zoneId == 11 && a.bounds[2] == GameCanvas.maxX) {
            GameCanvas.maxX = 0;
        }
        if (a.zoneId == 12 && a.bounds[1] == GameCanvas.minY) {
            GameCanvas.minY = 0;
        }
        if (a.zoneId == 13 && a.bounds[3] == GameCanvas.maxY) {
            GameCanvas.maxY = 0;
        }
        if (!Actor.overlaps(a.bounds, GameCanvas.viewBounds)) {
            return;
        }
        Actor player = GameCanvas.player;
        // Mode bit 0x20 on the player hides the player from every zone this frame.
        if ((GameCanvas.player.mode & 0x20) != 0) {
            player = null;
        }
        // Without a player box no zone below sees the player.
        int[] playerBox = player == null ? null : player.bounds;
        // Zone 1 reacts only when the player touches its hitBox. Its body below also uses hitBox.
        if (a.zoneId == 1
                && !Actor.overlaps(playerBox, a.hitBox)) {
            return;
        }

        switch (a.zoneId) {
            case 0:
            case 2:
                // Zones 0 and 2 become active while the player is inside, unless the player is in
                // state 81. Leaving clears the active zone unless the player is still inside that
                // zone's own bounds.
                if (Actor.overlaps(playerBox, a.bounds)
                        && player.state != 81) {
                    GameCanvas.setActiveZone(a);
                } else if (GameCanvas.activeZone != null
                           && !Actor.overlaps(playerBox,
                                   GameCanvas.activeZone.bounds)) {
                    GameCanvas.clearActiveZone();
                }
                // activeZone.lastAge holds an entity id. The zone is consumed once that entity
                // is gone or finished.
                if (Actor.overlaps(playerBox, a.bounds)
                        && GameCanvas.activeZone != null
                        && GameCanvas.findEntityById(GameCanvas.activeZone.lastAge) != null
                        && Actor.isGoneOrFinished(
                                GameCanvas.findEntityById(GameCanvas.activeZone.lastAge))) {
                    GameCanvas.clearActiveZone();
                    GameCanvas.removeEntity(a);
                    return;
                }
                break;

            case 1:
                // Zone 1 claims activation only when no zone is active, so it never replaces one.
                if (GameCanvas.activeZone == null
                        && Actor.overlaps(playerBox, a.hitBox)) {
                    GameCanvas.setActiveZone(a);
                }
                if (GameCanvas.activeZone != null
                        && Actor.isGoneOrFinished(
                                GameCanvas.findEntityById(GameCanvas.activeZone.lastAge))) {
                    GameCanvas.clearActiveZone();
                    GameCanvas.removeEntity(a);
                    return;
                }
                break;

            case 3:
                if (Actor.overlaps(playerBox, a.bounds)) {
                    // The camera target is offset from focusSprite by the hitBox corner's distance
                    // from the zone's position, each axis only when that distance is nonzero.
                    // Example: hitBox[2] 340 and posX 300 gives focus x minus 40. The zone is
                    // removed after one use.
                    if (a.hitBox[2] - a.posX != 0) {
                        GameCanvas.cameraTargetX
                                = GameCanvas.focusSprite.posX
                                - (a.hitBox[2] - a.posX);
                    }
                    if (a.hitBox[3] - a.posY != 0) {
                        GameCanvas.cameraTargetY
                                = GameCanvas.focusSprite.posY
                                - (a.hitBox[3] - a.posY);
                    }
                    GameCanvas.removeEntity(a);
                    return;
                }
                break;

            case 10:
                if (Actor.overlaps(a.bounds, GameCanvas.viewBounds)) {
                    // While in view, each limit zone writes its own edge as the camera limit: left
                    // edge for 10, right for 11, top for 12, bottom for 13.
                    GameCanvas.minX = a.bounds[0];
                    return;
                }
                break;

            case 11:
                if (Actor.overlaps(a.bounds, GameCanvas.viewBounds)) {
                    GameCanvas.maxX = a.bounds[2];
                    return;
                }
                break;

            case 12:
                if (Actor.overlaps(a.bounds, GameCanvas.viewBounds)) {
                    GameCanvas.minY = a.bounds[1];
                    return;
                }
                break;

            case 13:
                if (Actor.overlaps(a.bounds, GameCanvas.viewBounds)) {
                    GameCanvas.maxY = a.bounds[3];
                }
                break;

            default:
                break;
        }
    }

    // ================================================================
    //  Per-kind update methods
    // ================================================================

    /**
     * Rideable platform: slopes push it, the player can land on it and
     * ride it, and it breaks when it hits something.
     */
    public static void updateVehicle(Actor a) {
        // Flag 0x10 marks a vehicle whose health has run out. It is cleared again in the terminal
        // states 6 and 12.
        if (a.health <= 0) {
            a.flags |= 0x10;
        }

        a.surfaceType = a.surfaceAt();
        int floorT;
        // The tile just below the bottom edge, under posX, turns horizontal speed into vertical
        // speed. Tiles 14 and 15 give velX >> 1, tiles 16 and 17 give (-velX) >> 1, and the clamp
        // keeps only downward values. Example: velX 1024 on tile 14 gives 512. The same velX on
        // tile 16 gives -512, clamped to 0.
        if ((floorT = GameCanvas.getTile(
                a.posX / 20, (a.bounds[3] + 1) / 20)) != 14 && floorT != 15) {
            if (floorT == 17 || floorT == 16) {
                a.velY = -a.velX >> 1;
            }
        } else {
            a.velY = a.velX >> 1;
        }

        if (a.velY < 0) {
            a.velY = 0;
        }

        // In state 2 on surface 6 the vehicle pushes the player one box width out to whichever
        // side the player is on. Player states 117 and 118 are exempt.
        if (a.surfaceType == 6
                && a.state == 2
                && GameCanvas.player.state != 118
                && GameCanvas.player.state != 117) {
            GameCanvas.player.posX = a.posX
                    + ((GameCanvas.player.posX > a.posX)
                            ? a.bounds[2] - a.bounds[0]
                            : a.bounds[0] - a.bounds[2]);
        }

        switch (a.state) {
            case 0:
            case 2:
                // States 0 and 2 swap each time the animation ends. That idle loop is also where a
                // pending return request is consumed: both flags are cleared, menu selection 0,
                // game state 12.
                if (a.isAnimDone()) {
                    if (a.state == 2) {
                        a.setState(0);
                    } else {
                        a.setState(2);
                    }
                }
                if (Actor.pendingReturn) {
                    Actor.pendingReturnFlag = false;
                    Actor.pendingReturn = false;
                    GameCanvas.menuSelection = 0;
                    GameCanvas.setState(12);
                }
                break;
            case 5:
            case 10:
                a.velX = 0;
                // States 5 and 10 are the crash. The vehicle stops, and when the animation ends it
                // moves to 6, clears mainTarget, raises Actor.exitFlag and alerts enemies. On
                // level index 6 it also spawns a child 40 px up. The return skips boarding and
                // collision.
                if (a.isAnimDone()) {
                    if (GameCanvas.levelIndex == 6) {
                        a.spawnChild(15, 14, 18, 201);
                        Actor.spawned.facingLeft = false;
                        Actor.spawned.posX = a.posX;
                        Actor.spawned.posY = a.posY - 40;
                        Actor.spawned.velY = Actor.spawned.accelY
                                    = Actor.spawned.velX = Actor.spawned.accelX = 0;
                        Actor.spawned.updateBox();
                        GameCanvas.addEntity(Actor.spawned);
                    }
                    a.setState(6);
                    GameCanvas.mainTarget = null;
                    Actor.exitFlag = true;
                    GameCanvas.alertEnemies(a);
                }
                return;
            case 6:
            case 12:
                a.flags &= ~0x10;
                // A player still in state 117 is released with resetState(0) once the vehicle
                // reaches a terminal state.
                if (GameCanvas.player.state == 117) {
                    GameCanvas.player.resetState(0);
                }
                return;
            case 7:
                // States 7 and 9 carry the player, 25 px and 45 px above the vehicle's position.
                GameCanvas.player.posX = a.posX;
                GameCanvas.player.posY = a.posY - 25;
                break;
            case 9:
                GameCanvas.player.posX = a.posX;
                GameCanvas.player.posY = a.posY - 45;
                break;
            case 11:
                if (a.isAnimDone()) {
                    a.setState(12);
                }
                return;
            default:
                break;
        }
        // Shift binds more loosely than plus and more tightly than less-than, so the last test
        // compares the player's bottom with the vehicle's vertical midpoint. Example: top 100 and
        // bottom 140 give 120.
        if (a.state != 5 && a.state != 9
                && a.surfaceType == 6
                && (GameCanvas.player.state == 26 || GameCanvas.player.state == 24
                    || GameCanvas.player.state == 47
                    || GameCanvas.player.state == 39)
                && GameCanvas.player.bounds[3]
                    < a.bounds[1] + a.bounds[3] >> 1) {
            GameCanvas.player.setState(117);
            Actor.moveCounter = 0;
            a.velY = a.velX = 0;
            GameCanvas.player.posY = a.bounds[1];
            // The same precedence centres the player horizontally on the box. fixedX and fixedY
            // are rewritten so the player's fixed-point position matches the snapped pixels.
            GameCanvas.player.posX = a.bounds[0] + a.bounds[2] >> 1;
            GameCanvas.player.fixedY = GameCanvas.player.posY << 8;
            GameCanvas.player.fixedX = GameCanvas.player.posX << 8;
            // Landing on a vehicle in state 8 or above goes to 9. Below that, state 7 follows only
            // when key code 65568 is pressed.
            if (a.state >= 8) {
                a.setState(9);
            } else if (GameScreen.isKeyPressed(65568)) {
                a.setState(7);
            }
        }
        // moveHorizontal() runs every frame as the first operand. isOutside() and the kind-17
        // overlap are checked only when it returns false. Any true result crashes the vehicle:
        // state 10 from state 8 or above, otherwise 5 with music 8.
        if (a.moveHorizontal()
                || a.isOutside()
                || GameCanvas.player.attached != null
                        && GameCanvas.player.attached.kind == 17
                        && Actor.overlaps(
                                GameCanvas.player.attached.bounds, a.bounds)) {
            if (a.state >= 8) {
                a.setState(10);
                return;
            }
            a.setState(5);
            GameCanvas.playMusic(8);
        }
    }

    /**
     * Moving platform that starts when the player stands on it and
     * carries the player along.
     */
    public static void updateMovingPlatform(Actor a) {
        a.inView = true;
        // An overlapping kind-8 entity in state 3 overrides this frame. The platform only sets its
        // depth one above the player's and skips state logic, drag and carrying.
        for (int i = 0; i < GameCanvas.sortedCount; i++) {
            if (GameCanvas.sortedEntities[i] != null
                    && GameCanvas.sortedEntities[i].kind == 8
                    && GameCanvas.sortedEntities[i].state == 3
                    && Actor.overlaps(
                            a.bounds,
                            GameCanvas.sortedEntities[i]
                                    .bounds)) {
                a.depth = GameCanvas.player.depth + 1;
                return;
            }
        }
        switch (a.state) {
            case 0:
                a.velX = 0;
                // Actor.playerOnPlatform is static and is refreshed only in states 0, 1 and 2. In
                // other states it keeps whatever value it last had.
                Actor.playerOnPlatform = Actor.overlaps(
                        GameCanvas.player.bounds, a.bounds);
                if (a.isAnimDone()) {
                    a.flags |= 0x40;
                }
                break;
            case 1:
                Actor.playerOnPlatform = Actor.overlaps(
                        GameCanvas.player.bounds, a.bounds);
                // velX 768 is 3 px per frame. At that speed or below, accelX pushes against the
                // motion: +5 when moving left, -5 when moving right. Because state 2 launches at
                // exactly 768, braking starts at once.
                if (Math.abs(a.velX) <= 768) {
                    a.accelX = a.facingLeft ? 5 : -5;
                }
                // Below 192, under 1 px per frame, the platform halts in state 2 with timer 20.
                if (Math.abs(a.velX) <= 192) {
                    a.setState(2);
                    a.timer = 20;
                }
                // While carrying the player the depths become 98 for the player and 99 for the
                // platform. Otherwise only the player's depth is set, to 101.
                if (Actor.overlaps(GameCanvas.player.bounds, a.bounds)) {
                    GameCanvas.player.depth = 98;
                    a.depth = 99;
                } else {
                    GameCanvas.player.depth = 101;
                }
                // goalX is the left stop and savedX the right stop, checked against the direction
                // of travel. Hitting a wall also stops it in state 0.
                if ((a.facingLeft && a.posX <= a.goalX)
                        || (!a.facingLeft && a.posX >= a.savedX)
                        || a.atWall()) {
                    a.setState(0);
                }
                break;
            case 2:
                a.velX = 0;
                Actor.playerOnPlatform = Actor.overlaps(
                        GameCanvas.player.bounds, a.bounds);
                if (Actor.overlaps(GameCanvas.player.bounds, a.bounds)) {
                    // timer drops every frame in state 2 whether or not the player is on board.
                    // After 20 frames a player stepping on launches it at once, at 768 in the
                    // facing direction.
                    if (a.timer <= 0) {
                        a.velX = a.facingLeft ? -768
                                : 768;
                        a.setState(1);
                    }
                }
                a.timer--;
                break;
            default:
                break;
        }
        // Without the player aboard the platform gets drag. With the player aboard the player gets
        // effect 31 with no source actor.
        if (!Actor.playerOnPlatform) {
            a.applyDrag();
            return;
        }
        GameCanvas.player.applyEffect(31, 0, 0, null);
    }

    /**
     * Doors and exits the player can enter.
     */
    public static void handleInteraction(Actor a) {
        switch (a.state) {
            case 4: {
                if (!Actor.overlaps(
                        GameCanvas.player.bounds, a.bounds)) break;
                // count -1 marks an exit that needs stats[1]. Any other count is a zone id,
                // fired once before removal.
                if (a.count == -1) {
                    // The exit ends the level with game state 15 only when stats[1] is above 0 and
                    // the player is not in state 54. Otherwise the exit stays in place.
                    if (GameCanvas.player.state != 54
                            && Actor.stats[1] > 0) {
                        GameCanvas.setState(15);
                        return;
                    }
                    break;
                }
                GameCanvas.triggerZone(
                        GameCanvas.findZoneIndex(a.count));
                GameCanvas.removeEntity(a);
                break;
            }
            case 8: {
                // A door fires only on overlap, with the player standing, grabbed, or in state 33
                // or 61.
                if (!Actor.overlaps(GameCanvas.player.bounds, a.bounds)
                        || !Actor.standing
                                && Actor.grabbed == null
                                && GameCanvas.player.state != 33
                                && GameCanvas.player.state != 61) {
                    break;
                }
                // The player takes the door's facing, and flag bit 1 is set or cleared to match.
                // The door then fires its zone and removes itself.
                GameCanvas.player.facingLeft = a.facingLeft;
                if (a.facingLeft) {
                    GameCanvas.player.flags |= 1;
                } else {
                    GameCanvas.player.flags &= ~1;
                }
                GameCanvas.triggerZone(
                        GameCanvas.findZoneIndex(a.count));
                GameCanvas.removeEntity(a);
                return;
            }
            case 10:
                // State 10 switches the game to state 12 on its first update, with no overlap
                // test.
                GameCanvas.setState(12);
                return;
            default:
                break;
        }
    }

    /**
     * Hanging or falling objects: can be shot down and hurt the player.
     */
    public static void updateFallingObject(Actor a) {
        a.updateBox();
        switch (a.state) {
            case 0: {
                // Hook hit test: the segment from the hook's current pixel position to its next
                // one against this actor's hitBox. The hook's frame gets the row
                // (aimAngle - 20) / 20. Example: aimAngle 110 gives row 4.
                if (GameCanvas.hookActor != null
                        && (GameCanvas.hookActor.flags & 0x80) == 0
                        && Actor.lineIntersects(
                                GameCanvas.hookActor.fixedX
                                        + GameCanvas.hookActor.velX
                                        >> 8,
                                GameCanvas.hookActor.fixedY
                                        + GameCanvas.hookActor.velY
                                        >> 8,
                                GameCanvas.hookActor.posX,
                                GameCanvas.hookActor.posY,
                                a.hitBox[0],
                                a.hitBox[1],
                                a.hitBox[2],
                                a.hitBox[3])) {
                    GameCanvas.hookActor.setState(12);
                    GameCanvas.hookActor.frame = (Actor.aimAngle - 30 + 10) / 20;
                }
                // The hook test, tryFall and the fall-through then run advanceFrame for state 0 as
                // for 2 and 3.
                a.tryFall();
            }
            // fall through
            case 2:
            case 3:
                a.advanceFrame();
                // Only state 3 hurts. It releases itself and gives effect 4 to a player who is not
                // in state 54.
                if (a.state == 3
                        && GameCanvas.player.state != 54
                        && Actor.overlaps(
                                a.hitBox, GameCanvas.player.bounds)) {
                    a.release();
                    GameCanvas.player.applyEffect(4, 0, 0, a);
                }
                // Meeting the player's attached kind-17 entity in its state 7 sends this object
                // into 8. That state ends in the inert state 9.
                if (a.state == 3
                        && GameCanvas.player.attached != null
                        && GameCanvas.player.attached.kind == 17
                        && GameCanvas.player.attached.state == 7
                        && Actor.overlaps(
                                a.hitBox,
                                GameCanvas.player.attached.bounds)) {
                    a.setState(8);
                    return;
                }
                break;
            case 1:
                return;
            case 4:
                // When the player's attack hits, the object drops at 10 px per frame with gravity
                // 512. A positive zoneId also fires that zone and puts the player in state 0.
                if (Actor.playerAttackActive()
                        && Actor.overlaps(
                                GameCanvas.player.hitBox, a.bounds)) {
                    a.velY = 2560;
                    a.accelY = 512;
                    a.flags |= 0x10;
                    a.setState(5);
                    if (a.zoneId > 0) {
                        GameCanvas.triggerZone(
                                GameCanvas.findZoneIndex(a.zoneId));
                        GameCanvas.player.setState(0);
                        return;
                    }
                }
                break;
            case 5:
                // A falling object is removed when tryFall returns true, or when it reaches a tile
                // of 20 or above. In that case it is first snapped to the top of its row.
                if (a.tryFall()) {
                    GameCanvas.removeEntity(a);
                    return;
                }
                if (GameCanvas.getTile(
                        a.posX / 20, a.posY / 20) >= 20) {
                    a.velY = 0;
                    a.posY = (a.posY / 20) * 20;
                    GameCanvas.removeEntity(a);
                }
                break;
            case 8:
                if (a.isAnimDone()) {
                    a.setState(9);
                    return;
                }
                break;
            case 9:
                return;
            default:
                break;
        }
    }

    /**
     * Swinging object the player can grab; swings with a cosine arc.
     */
    public static void updateSwing(Actor a) {
        // The pendulum steps only while moving or displaced. swingAngle gains twice spin, and spin
        // loses twice the cosine of swingAngle >> 8.
        if (a.spin != 0 || a.swingAngle != 0) {
            int prevSpin = a.spin;
            a.swingAngle += a.spin << 1;
            a.spin -= GameCanvas.cos(
                    a.swingAngle >> 8) << 1;
            // A sign change between prevSpin and spin marks the end of one arc. With the player
            // riding and count 1, the swing faces the side it is on and the player is bounced off.
            if (a.mode == 1
                    && a.carrier == GameCanvas.player
                    && a.count == 1
                    && prevSpin * a.spin < 0) {
                a.facingLeft = (a.swingAngle < 0);
                GameCanvas.player.bounceOff();
            }
            // surfaceType is reused as the side of centre, +1 or -1. Each crossing takes one
            // eighth off spin. Example: spin 800 becomes 700.
            int prevSide = a.surfaceType;
            a.surfaceType
                    = (a.swingAngle > 0) ? 1 : -1;
            if (prevSide != a.surfaceType) {
                a.spin -= a.spin >> 3;
            }
        }
        if (a.mode == 1) {
            if (a.carrier == GameCanvas.player) {
                GameCanvas.player.updateHeld();
            }
            // mode is tested again after updateHeld, so the carry below is skipped if that call
            // leaves mode other than 1.
            if (a.mode == 1) {
                a.carry(a.carrier);
                if (a.count == 2) {
                    // With count 2 the player gets an overlay at the vertical centre of the
                    // player's box, spawned on first need.
                    if (GameCanvas.player.overlay == null) {
                        GameCanvas.player.spawnActorAt(12, 11,
                                11, 302);
                    }
                    GameCanvas.player.overlay.posY
                            = (GameCanvas.player.bounds[1]
                                    + GameCanvas.player.bounds[3])
                            / 2;
                    GameCanvas.player.overlay.posX
                            = GameCanvas.player.posX;
                    GameCanvas.player.overlay.facingLeft
                            = false;
                }
            }
        }
        int slot;
        // A grab needs an airborne player who is not already on this swing and has mode bit 0x40
        // clear. The swing must be idle in mode 0, and carryOffsetFor must return a slot of 0 or
        // more.
        if (Actor.isAirState(GameCanvas.player.state)
                && GameCanvas.player.carrier != a
                && (GameCanvas.player.mode
                                & 0x40)
                            == 0
                && a.mode == 0
                && (slot = a.carryOffsetFor(
                        GameCanvas.player))
                        >= 0) {
            a.setMode(0);
            GameScreen.clearInput();
            a.carryOffset = slot;
            a.mode = 1;
            a.carrier = GameCanvas.player;
            GameCanvas.player.carrier = a;
            GameCanvas.player.depth = 101;
            // The grab kicks the swing 256 in angle and 512 in spin toward the player's facing.
            // count 1 multiplies both by 4.
            if (GameCanvas.player.facingLeft) {
                a.swingAngle -= 256;
                a.spin -= 512;
            } else {
                a.swingAngle += 256;
                a.spin += 512;
            }
            if (a.count == 1) {
                a.swingAngle <<= 2;
                a.spin <<= 2;
            }
            a.carry(GameCanvas.player);
            // Mode bit 0x40 marks the player as carried, which blocks a second grab until it is
            // cleared.
            GameCanvas.player.mode |= 0x40;
            GameCanvas.player.setState(102);
        }
        // swingAngle is held within plus or minus 20480. Reaching either end kills spin.
        if (a.swingAngle < -20480) {
            a.swingAngle = -20480;
            a.spin = 0;
        }
        if (a.swingAngle > 20480) {
            a.swingAngle = 20480;
            a.spin = 0;
        }
        // Masking off the low 7 bits settles values from 0 to 127 only. Example: swingAngle 100
        // with spin 50 snaps to rest, while -5 keeps its high bits set and does not settle here.
        if ((a.swingAngle & 0xFFFFFF80) == 0
                && (a.spin & 0xFFFFFF80) == 0) {
            a.spin = 0;
            a.swingAngle = 0;
        }
    }

    /**
     * Save point: writes progress into the save buffer when touched.
     */
    public static void saveProgress(Actor a) {
        if (!Actor.overlaps(a.bounds, GameCanvas.player.bounds)) {
            return;
        }
        // Touching the save point first copies itemsLocal into itemsBase.
        GameCanvas.itemsBase = GameCanvas.itemsLocal;
        // Byte 14 keeps the highest level index reached, so saving on an earlier level does not
        // lower it.
        if (GameCanvas.getByte(
                GameCanvas.saveBuffer, 14) < GameCanvas.levelIndex) {
            GameCanvas.saveByte(
                    GameCanvas.saveBuffer, 14, GameCanvas.levelIndex);
        }
        // The slot is one byte at 15. The values from 16 on are cast to short, so only the low 16
        // bits are kept and anything above 32767 wraps. levelStats[2] is divided by 1000 first.
        GameCanvas.saveBuffer[15] = (byte) a.slot;
        GameCanvas.putShort(GameCanvas.saveBuffer, 16, (short) a.posX);
        GameCanvas.putShort(GameCanvas.saveBuffer, 18, (short) a.posY);
        GameCanvas.putShort(GameCanvas.saveBuffer, 20,
                (short) (GameCanvas.player.facingLeft ? 1 : 0));
        GameCanvas.putShort(GameCanvas.saveBuffer, 22, (short) Actor.weaponFlags);
        GameCanvas.putShort(GameCanvas.saveBuffer, 24, (short) Actor.ammo);
        GameCanvas.putShort(
                GameCanvas.saveBuffer, 32, (short) GameCanvas.levelStats[0]);
        GameCanvas.putShort(
                GameCanvas.saveBuffer, 34, (short) GameCanvas.levelStats[3]);
        GameCanvas.putShort(
                GameCanvas.saveBuffer, 36,
                (short) (GameCanvas.levelStats[2] / 1000));
        GameCanvas.putShort(
                GameCanvas.saveBuffer, 38, (short) GameCanvas.levelStats[4]);
        // Offsets 26 to 30 are written after 32 to 38. The fields do not overlap, so the order
        // does not matter.
        GameCanvas.putShort(GameCanvas.saveBuffer, 26, GameCanvas.maxLife);
        GameCanvas.putShort(GameCanvas.saveBuffer, 28, GameCanvas.lifeBarWidth);
        GameCanvas.putShort(GameCanvas.saveBuffer, 30, (short) GameCanvas.items);
        // The save point is removed before the entity records are written.
        GameCanvas.removeEntity(a);
        for (int i = 0; i < GameCanvas.entityCount; i++) {
            // saveIndex -98 entries are skipped.
            if (GameCanvas.entitySlots[i] != null
                    && GameCanvas.entitySlots[i].saveIndex != -98) {
                // Each remaining entity slot is saved under its own saveIndex.
                GameCanvas.saveEntity(
                        GameCanvas.entitySlots[i],
                        GameCanvas.entitySlots[i].saveIndex);
            }
        }
        for (int i = 0; i < GameCanvas.maxEntities; i++) {
            // Slots whose entityStateFlags is -99 get -99 in the first byte of their 14-byte
            // record in entitySaveBuf, at offset i * 14.
            if (GameCanvas.entityStateFlags[i] == -99) {
                GameCanvas.entitySaveBuf[i * 14] = -99;
            }
        }
    }

    /**
     * Pickups and projectiles; in states 1, 7 and 12 the actor follows
     * the pointer drag and hits whatever it is aimed at.
     */
    public static void updateDragging(Actor a) {
        // Outside the drag states 1, 7 and 12, or once flag 0x80 has ended a drag, the actor acts
        // as a pickup or projectile.
        if (a.state != 1 && a.state != 7
                && a.state != 12
                || (a.flags & 0x80) != 0) {
            // The five pickup states share one pattern: show a langBase text, refill or grant a
            // weapon, play music 6, put the player in state 119, clear input and stop the player.
            // States 28 and 27 only refill shots. States 13, 0 and 11 also grant the weapon and
            // set the player's mode. State 11 sets no shot count.
            if (a.state == 28
                    && Actor.overlaps(
                            a.bounds, GameCanvas.player.bounds)) {
                if (GameScreen.parseTextLines(
                        0, Actor.langBase, 29, -1)) {
                    GameCanvas.setState(21);
                }
                Actor.weapon4Shots
                        = Actor.weapon4ShotsByDifficulty[
                                    GameCanvas.difficulty];
                GameCanvas.hudDirty = true;
                GameCanvas.playMusic(6);
                GameCanvas.player.setState(119);
                GameScreen.clearInput();
                GameCanvas.player.velY
                            = GameCanvas.player.velX
                            = GameCanvas.player.accelY
                            = GameCanvas.player.accelX
                                    = 0;
                GameCanvas.removeEntity(a);
                return;
            }
            if (a.state == 27
                    && Actor.overlaps(
                            a.bounds, GameCanvas.player.bounds)) {
                if (GameScreen.parseTextLines(
                        0, Actor.langBase, 30, -1)) {
                    GameCanvas.setState(21);
                }
                Actor.weapon1Shots
                        = Actor.weapon1ShotsByDifficulty[
                                    GameCanvas.difficulty];
                GameCanvas.playMusic(6);
                GameCanvas.player.setState(119);
                GameScreen.clearInput();
                GameCanvas.player.velY
                            = GameCanvas.player.velX
                            = GameCanvas.player.accelY
                            = GameCanvas.player.accelX
                                    = 0;
                GameCanvas.removeEntity(a);
                return;
            }
            if (a.state == 13
                    && Actor.overlaps(
                            a.bounds, GameCanvas.player.bounds)) {
                if (GameScreen.parseTextLines(
                        0, Actor.langBase, 29, -1)) {
                    GameCanvas.setState(21);
                }
                Actor.grantWeapon(4);
                Actor.weapon4Shots
                        = Actor.weapon4ShotsByDifficulty[
                                    GameCanvas.difficulty];
                GameCanvas.hudDirty = true;
                GameCanvas.player.setMode(4);
                GameCanvas.playMusic(6);
                GameCanvas.player.setState(119);
                GameScreen.clearInput();
                GameCanvas.player.velY
                            = GameCanvas.player.velX
                            = GameCanvas.player.accelY
                            = GameCanvas.player.accelX
                                    = 0;
                GameCanvas.removeEntity(a);
                return;
            }
            if (a.state == 0
                    && Actor.overlaps(
                            a.bounds, GameCanvas.player.bounds)) {
                if (GameScreen.parseTextLines(
                        0, Actor.langBase, 30, -1)) {
                    GameCanvas.setState(21);
                }
                Actor.grantWeapon(1);
                Actor.weapon1Shots
                        = Actor.weapon1ShotsByDifficulty[
                                    GameCanvas.difficulty];
                GameCanvas.player.setMode(1);
                GameCanvas.playMusic(6);
                GameCanvas.player.setState(119);
                GameScreen.clearInput();
                GameCanvas.player.velY
                            = GameCanvas.player.velX
                            = GameCanvas.player.accelY
                            = GameCanvas.player.accelX
                                    = 0;
                GameCanvas.removeEntity(a);
                return;
            }
            if (a.state == 11
                    && Actor.overlaps(
                            a.bounds, GameCanvas.player.bounds)) {
                if (GameScreen.parseTextLines(
                        0, Actor.langBase, 31, -1)) {
                    GameCanvas.setState(21);
                }
                Actor.grantWeapon(2);
                GameCanvas.player.setMode(2);
                GameCanvas.playMusic(6);
                GameCanvas.player.setState(119);
                GameScreen.clearInput();
                GameCanvas.player.velY
                            = GameCanvas.player.velX
                            = GameCanvas.player.accelY
                            = GameCanvas.player.accelX
                                    = 0;
                GameCanvas.removeEntity(a);
                return;
            }
            switch (a.state) {
                case 14:
                    // State 14 waits for its animation, then advances and becomes the blast state
                    // 15.
                    if (a.isAnimDone()) {
                        a.updateBox();
                        a.advance();
                        a.setState(15);
                        return;
                    }
                    break;
                case 15: {
                    // Music -1 is played on the tick where frame is 1 and subFrame is 0.
                    if (a.frame == 1
                            && a.subFrame == 0) {
                        GameCanvas.playMusic(-1);
                    }
                    a.updateBox();
                    a.advance();
                    // State 15 hurts the player on hitBox overlap every frame until its animation
                    // ends, then removes itself.
                    if (Actor.overlaps(a.hitBox, GameCanvas.player.bounds)) {
                        GameCanvas.player.applyEffect(4, 0, 0, a);
                    }
                    if (a.isAnimDone()) {
                        GameCanvas.removeEntity(a);
                        return;
                    }
                    break;
                }
                case 16:
                    // accelX 85 opposes the facing and acts as drag. The clamp below stops velX at
                    // zero rather than letting it reverse.
                    a.accelX = a.facingLeft ? 85 : -85;
                    a.accelY = 512;
                    if (a.advance()) {
                        a.accelY = a.accelX = a.velY = a.velX = 0;
                        a.setState(15);
                    }
                    if (a.facingLeft) {
                        if (a.velX > 0) {
                            a.velX = 0;
                        }
                    } else if (a.velX < 0) {
                        a.velX = 0;
                    }
                    // A wall hit snaps x to the tile edge and flips facing. velX is halved and
                    // reversed.
                    if (a.velX != 0 && a.isBlockedSide()) {
                        if (a.facingLeft) {
                            a.posX = a.posX / 20 * 20;
                        } else {
                            a.posX = (a.posX / 20 + 1) * 20;
                        }
                        a.facingLeft = !a.facingLeft;
                        a.velX = -a.velX / 2;
                    }
                    // On a tile of 12 or above while falling, a drop faster than 2048 bounces back
                    // up at half speed. Example: velY 3000 becomes -1500. Otherwise total speed
                    // below 1024 settles into state 15, and anything faster slides with velY 0.
                    if (a.velY >= 0 && GameCanvas.getTile(
                            a.posX / 20, a.posY / 20)
                            >= 12) {
                        if (a.velY > 2048) {
                            a.velY = -a.velY / 2;
                            return;
                        }
                        if (GameCanvas.approxDistance(a.velX, a.velY)
                                < 1024) {
                            a.accelY = a.accelX = a.velY = a.velX = 0;
                            a.setState(15);
                            return;
                        }
                        a.velY = 0;
                        return;
                    }
                    break;
                case 17:
                    if (a.advance()) {
                        GameCanvas.removeEntity(a);
                        return;
                    }
                    // Holding key code 65568 while facing an overlapping projectile, standing or
                    // grabbed, puts the player in the deflect state 160.
                    if (Actor.overlaps(a.bounds, GameCanvas.player.bounds)
                            && GameCanvas.player.faces(a)
                            && (Actor.standing || Actor.grabbed != null)
                            && GameScreen.isKeyDown(65568)) {
                        GameCanvas.player.setState(160);
                    }
                    if (Actor.overlaps(a.hitBox, GameCanvas.player.hitBox)) {
                        if (GameCanvas.player.state == 160) {
                            // Deflects only when the projectile is still or moving toward the
                            // player: velX*(a.posX - player.posX) <= 0. Example: a.posX=200, player at 180,
                            // velX -512 gives -10240, so it deflects. It then relaunches from the
                            // player's hitBox centre at 15 px per frame, slightly upward.
                            if (a.velX * (a.posX - GameCanvas.player.posX) <= 0) {
                                a.spawnChild(7, 6, 21, 201);
                                Actor.spawned.facingLeft
                                            = GameCanvas.player.facingLeft;
                                Actor.spawned.fixedX = GameCanvas.player.posX << 8;
                                Actor.spawned.fixedY = GameCanvas.player.posY << 8;
                                Actor.spawned.posX = GameCanvas.player.posX;
                                Actor.spawned.posY = GameCanvas.player.posY;
                                Actor.spawned.velY
                                            = Actor.spawned.velX
                                            = Actor.spawned.accelY
                                            = Actor.spawned.accelX = 0;
                                Actor.spawned.updateBox();
                                GameCanvas.addEntity(Actor.spawned);
                                a.posX = (GameCanvas.player.hitBox[0]
                                           + GameCanvas.player.hitBox[2])
                                      / 2;
                                a.posY = (GameCanvas.player.hitBox[1]
                                           + GameCanvas.player.hitBox[3])
                                      / 2;
                                a.velX = GameCanvas.player.facingLeft ? -3840 : 3840;
                                a.velY = -1280;
                            }
                        } else {
                            // A hit outside state 160 stops the projectile and plays state 18.
                            a.velX = 0;
                            a.setState(18);
                        }
                    } else if (Actor.overlaps(a.hitBox, GameCanvas.player.bounds)) {
                        GameCanvas.player.applyEffect(4, 0, 0, a);
                    }
                    // Gravity of 1 px per frame squared is added by hand. A tile of 20 or above
                    // stops it at the top of its row in state 19.
                    a.velY += 256;
                    if (GameCanvas.getTile(
                            a.posX / 20, a.posY / 20)
                            >= 20) {
                        a.velX = a.velY = 0;
                        a.posY = a.posY / 20 * 20;
                        a.setState(19);
                        return;
                    }
                    break;
                case 18:
                    // State 18 falls faster, gaining 5 px per frame each frame, until its
                    // animation ends.
                    a.velY += 1280;
                    a.velX = 0;
                    if (a.isAnimDone()) {
                        GameCanvas.removeEntity(a);
                        return;
                    }
                    break;
                case 19:
                    if (a.isAnimDone()) {
                        GameCanvas.removeEntity(a);
                        return;
                    }
                    break;
                case 22:
                case 23: {
                    if (a.bounds == null) {
                        GameCanvas.removeEntity(a);
                    }
                    if (Actor.overlaps(
                            GameCanvas.player.bounds, a.bounds)) {
                        GameCanvas.player.applyEffect(4, 0, 0, a);
                        GameCanvas.removeEntity(a);
                        return;
                    }
                    // State 22 stops in 25 on a solid tile at its bottom-right corner once its
                    // bottom is below the player's top. State 23 is removed as soon as it leaves
                    // the ground.
                    if (a.state == 22
                            && GameCanvas.getTile(
                                    a.bounds[2] / 20,
                                    a.bounds[3] / 20)
                                    == Actor.TILE_SOLID
                            && a.bounds[3] > GameCanvas
                                    .player.bounds[1]) {
                        a.setState(25);
                        a.accelY = a.accelX = a.velY = a.velX = 0;
                        return;
                    }
                    if (a.state == 23 && !a.onGround()) {
                        GameCanvas.removeEntity(a);
                        return;
                    }
                    break;
                }
                case 24:
                    if (Actor.overlaps(GameCanvas.player.bounds, a.bounds)) {
                        GameCanvas.player.applyEffect(4, 0, 0, a);
                    }
                    // On the same landing test, state 24 bursts into two children facing opposite
                    // ways and removes itself.
                    if (GameCanvas.getTile(
                            a.bounds[2] / 20,
                            a.bounds[3] / 20) == Actor.TILE_SOLID
                            && a.bounds[3] > GameCanvas.player.bounds[1]) {
                        a.spawnChild(7, 6, 10, 201);
                        Actor.spawned.facingLeft = false;
                        Actor.spawned.fixedX = a.posX << 8;
                        Actor.spawned.fixedY = a.posY << 8;
                        Actor.spawned.posX = a.posX;
                        Actor.spawned.posY = a.posY;
                        Actor.spawned.velY = Actor.spawned.velX
                                = Actor.spawned.accelY
                                = Actor.spawned.accelX = 0;
                        Actor.spawned.updateBox();
                        GameCanvas.addEntity(Actor.spawned);
                        a.spawnChild(7, 6, 10, 201);
                        Actor.spawned.facingLeft = true;
                        Actor.spawned.fixedX = a.posX << 8;
                        Actor.spawned.fixedY = a.posY << 8;
                        Actor.spawned.posX = a.posX;
                        Actor.spawned.posY = a.posY;
                        Actor.spawned.velY = Actor.spawned.velX
                                = Actor.spawned.accelY
                                = Actor.spawned.accelX = 0;
                        Actor.spawned.updateBox();
                        GameCanvas.addEntity(Actor.spawned);
                        GameCanvas.removeEntity(a);
                    }
                    break;
                case 25:
                    if (a.isAnimDone()) {
                        GameCanvas.removeEntity(a);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // A solid tile under the dragged actor, or hitting the player while facing them, sets flag
        // 0x80. The next update then takes the pickup path.
        if (GameCanvas.getTile(a.posX / 20, a.posY / 20) == Actor.TILE_SOLID) {
            a.flags |= 0x80;
        }
        if (a.faces(GameCanvas.player)
                && Actor.overlaps(
                        a.bounds, GameCanvas.player.bounds)) {
            GameCanvas.player.applyEffect(4, 0, 0, a);
            a.flags |= 0x80;
        }
        // frame holds the angle bucket of the drag vector.
        a.frame = GameCanvas.getDirection(
                Actor.pointerX - Actor.pointerOriginX,
                Actor.pointerY - Actor.pointerOriginY);
        int dragLength;
        // A zero-length drag vector cancels the drag. Returning before the division below also
        // keeps dragLength from being 0 there.
        if ((dragLength = GameCanvas.approxDistance(
                Actor.pointerX - Actor.pointerOriginX,
                Actor.pointerY - Actor.pointerOriginY)) == 0) {
            GameCanvas.player.setMode(0);
            if (GameCanvas.player.state != 42
                    && GameCanvas.player.state != 45
                    && GameCanvas.player.state != 46
                    && GameCanvas.player.state != 44) {
                GameCanvas.player.resetMotion();
            } else {
                GameCanvas.player.setState(43);
            }
            GameCanvas.hookActor.setState(1);
            GameCanvas.hookActor.flags |= 0x80;
            return;
        }
        // Unit step of 5120 (20 px in 1/256 units) along the pointer vector. Example: with vector
        // (30, 40) and dragLength of 50, the step is (3072, 4096). pointerX and pointerY share fixedX's
        // 1/256-pixel units, since they are stored into targetX and shifted right by 8 below.
        int targetX = (Actor.pointerX
                   - Actor.pointerOriginX) * 5120 / dragLength + a.fixedX;
        int targetY = (Actor.pointerY
                   - Actor.pointerOriginY) * 5120 / dragLength + a.fixedY;
        // Both lengths are Manhattan distances: stepLength is the planned move and pointerDistance
        // is the distance left to the pointer. Example: step (3072, 4096) gives 7168. If the
        // pointer is only 5000 away the step would overshoot, so the drag ends this frame.
        int stepLength = Math.abs(targetX - a.fixedX)
                + Math.abs(targetY - a.fixedY);
        int pointerDistance = Math.abs(Actor.pointerX - a.fixedX)
                + Math.abs(Actor.pointerY - a.fixedY);
        if (stepLength > pointerDistance) {
            // Only states 1 and 12 resolve a hovered target. State 7 just ends the hook at the
            // computed step.
            if (a.state == 1
                    || a.state == 12) {
                if (Actor.hoverActor != null) {
                    if (Actor.hoverActor.kind == 9
                            && Actor.hoverActor.state != 0
                            && Actor.hoverActor.state != 53
                            && Actor.hoverActor.state != 66
                            && Actor.hoverActor.state != 67
                            && Actor.hoverActor.state != 35
                            && Actor.hoverActor.state != 71) {
                        Actor.hoverActor.updateBox();
                        // (left + right) << 7 is the box centre in 1/256 units. Example: bounds
                        // 100 and 140 give 240 << 7 = 30720, which is 120 << 8.
                        targetX = Actor.hoverActor.bounds[0]
                                + Actor.hoverActor.bounds[2]
                                    << 7;
                        targetY = Actor.hoverActor.bounds[1]
                                + Actor.hoverActor.bounds[3]
                                    << 7;
                        Actor.current = null;
                        if (GameCanvas.player.mode <= 1) {
                            GameCanvas.bonusTimer = 0;
                        }
                        // Hover actors in states 38, 39 or 40 take no damage. They are sent to
                        // state 30 and detached.
                        if (Actor.hoverActor.state != 39
                                && Actor.hoverActor.state != 38
                                && Actor.hoverActor.state != 40) {
                            if (Actor.hoverActor.faces(GameCanvas.player)) {
                                Actor.hoverActor.setState(8);
                                // Only a hover actor that passes faces(player) takes
                                // hitDamage. Any other is set to hitPoints 0 and so goes straight to 25.
                                Actor.hoverActor.hitPoints -= Actor.hitDamage[GameCanvas.difficulty];
                            } else {
                                Actor.hoverActor.hitPoints = 0;
                            }
                            if (Actor.hoverActor.hitPoints <= 0) {
                                Actor.hoverActor.setState(25);
                            }
                        } else {
                            Actor.hoverActor.setState(30);
                            Actor.hoverActor.attach(null);
                        }
                    } else if ((Actor.hoverActor.kind == 6
                                       && Actor.hoverActor.state != 6
                                       && Actor.hoverActor.state != 12)
                               || (Actor.hoverActor.kind == 21 && Actor.hoverActor.state != 14)
                               || (Actor.hoverActor.kind == 19 && Actor.hoverActor.state != 5)) {
                        Actor.hoverActor.updateBox();
                        targetX = Actor.hoverActor.bounds[0]
                                + Actor.hoverActor.bounds[2]
                                    << 7;
                        targetY = Actor.hoverActor.bounds[1]
                                + Actor.hoverActor.bounds[3]
                                    << 7;
                        if (Actor.hoverActor.kind == 6) {
                            Actor.hoverActor.setState(5);
                        } else if (Actor.hoverActor.kind == 21) {
                            Actor.hoverActor.hitPoints -= Actor.hitDamage[GameCanvas.difficulty];
                            if (Actor.hoverActor.hitPoints <= 0) {
                                Actor.hoverActor.setState(14);
                            } else {
                                Actor.hoverActor.setState(10);
                            }
                        } else if (Actor.hoverActor.kind == 19) {
                            // Kind 19 takes turretHitDamage. It goes to 17 when hit in states 6 to
                            // 12 and to 3 otherwise. No hitPoints check is made here.
                            Actor.hoverActor.hitPoints -= Actor.turretHitDamage[GameCanvas.difficulty];
                            if (Actor.hoverActor.state >= 6
                            && Actor.hoverActor.state <= 12) {
                                Actor.hoverActor.setState(17);
                            } else {
                                Actor.hoverActor.setState(3);
                            }
                        }
                    } else if (Actor.hoverActor.kind == 4
                               && Actor.hoverActor.state == 55) {
                        Actor.hoverActor.updateBox();
                        targetX = Actor.hoverActor.bounds[0]
                                + Actor.hoverActor.bounds[2]
                                    << 7;
                        targetY = Actor.hoverActor.bounds[1]
                                + Actor.hoverActor.bounds[3]
                                    << 7;
                        Actor.hoverActor.setState(56);
                    } else if (Actor.hoverActor.kind == 4
                               && (Actor.hoverActor.state == 39
                                       || Actor.hoverActor.state == 40)) {
                        Actor.hoverActor.updateBox();
                        targetX = Actor.hoverActor.bounds[0]
                                + Actor.hoverActor.bounds[2]
                                    << 7;
                        targetY = Actor.hoverActor.bounds[1]
                                + Actor.hoverActor.bounds[3]
                                    << 7;
                        // Only state 39 reacts: music -1, state 41, and state 38 for whatever it
                        // has attached. State 40 is only targeted.
                        if (Actor.hoverActor.state == 39) {
                            GameCanvas.playMusic(-1);
                            Actor.hoverActor.setState(41);
                            if (Actor.hoverActor.attached != null) {
                                Actor.hoverActor.attached.setState(38);
                            }
                        }
                    } else if (Actor.hoverActor.kind == 4
                               && Actor.hoverActor.state == 10) {
                        Actor.hoverActor.updateBox();
                        targetX = Actor.hoverActor.bounds[0]
                                + Actor.hoverActor.bounds[2]
                                    << 7;
                        targetY = Actor.hoverActor.bounds[1]
                                + Actor.hoverActor.bounds[3]
                                    << 7;
                        // The hit runs along a zoneId chain: a kind-3 parent goes to 10, its
                        // referent of kind 4 to 9, and that one's kind-4 referent to 5.
                        // parent.zoneId is set to -1, so a later hit cannot follow the chain
                        // again.
                        Actor.hoverActor.setState(11);
                        Actor parent;
                        if ((parent = GameCanvas.findEntityById(
                                     Actor.hoverActor.zoneId)) != null
                                && parent.kind == 3) {
                            parent.setState(10);
                            Actor ref = GameCanvas.findEntityById(parent.zoneId);
                            parent.zoneId = -1;
                            if (ref != null && ref.kind == 4) {
                                ref.setState(9);
                                Actor grandref;
                                if ((grandref = GameCanvas.findEntityById(ref.zoneId)) != null
                                        && grandref.kind == 4) {
                                    GameCanvas.playMusic(-1);
                                    grandref.setState(5);
                                }
                            }
                        }
                    } else if (Actor.hoverActor.kind == 10
                               && Actor.hoverActor.state == 4) {
                        Actor.hoverActor.updateBox();
                        targetX = Actor.hoverActor.bounds[0]
                                + Actor.hoverActor.bounds[2]
                                    << 7;
                        targetY = Actor.hoverActor.bounds[1]
                                + Actor.hoverActor.bounds[3]
                                    << 7;
                        // The kind-10 target drops at 10 px per frame with gravity 512.
                        Actor.hoverActor.setState(5);
                        Actor.hoverActor.velY = 2560;
                        Actor.hoverActor.accelY = 512;
                    } else if (Actor.hoverActor.kind == 15
                               && Actor.hoverActor.state == 2) {
                        Actor.hoverActor.updateBox();
                        targetX = Actor.hoverActor.bounds[0]
                                + Actor.hoverActor.bounds[2]
                                    << 7;
                        targetY = Actor.hoverActor.bounds[1]
                                + Actor.hoverActor.bounds[3]
                                    << 7;
                        Actor.hoverActor.setState(3);
                    } else if (Actor.hoverActor.kind == 3
                               && Actor.hoverActor.state == 18) {
                        Actor.hoverActor.updateBox();
                        targetX = Actor.hoverActor.bounds[0]
                                + Actor.hoverActor.bounds[2]
                                    << 7;
                        targetY = Actor.hoverActor.bounds[1]
                                + Actor.hoverActor.bounds[3]
                                    << 7;
                        Actor.hoverActor.setState(19);
                    } else if (Actor.hoverActor.kind == 3
                               && Actor.hoverActor.state == 32) {
                        Actor.hoverActor.updateBox();
                        targetX = Actor.hoverActor.bounds[0]
                                + Actor.hoverActor.bounds[2]
                                    << 7;
                        targetY = Actor.hoverActor.bounds[1]
                                + Actor.hoverActor.bounds[3]
                                    << 7;
                        Actor.hoverActor.setState(33);
                        Actor.hoverActor.velY = 2560;
                        Actor.hoverActor.accelY = 512;
                    } else if (Actor.hoverActor.kind == 3
                               && Actor.hoverActor.state == 30) {
                        Actor.hoverActor.updateBox();
                        targetX = Actor.hoverActor.bounds[0]
                                + Actor.hoverActor.bounds[2]
                                    << 7;
                        targetY = Actor.hoverActor.bounds[1]
                                + Actor.hoverActor.bounds[3]
                                    << 7;
                        // A kind-3 target in state 30 is only changed from drag state 12. It
                        // becomes blocking over its bounds and enters 36.
                        if (a.state == 12) {
                            Actor.hoverActor.setBlocking(Actor.hoverActor.bounds, true);
                            Actor.hoverActor.setState(36);
                        }
                    }
                    // hoverActor is cleared after any resolution, including when no branch
                    // matched.
                    Actor.hoverActor = null;
                } else {
                    // With nothing hovered, the drag lands exactly on the pointer.
                    targetX = Actor.pointerX;
                    targetY = Actor.pointerY;
                }
            }
            // Every ending, hovered or not, puts the hook in state 1 with flag 0x80. The hook test
            // in updateFallingObject then skips it.
            GameCanvas.hookActor.setState(1);
            GameCanvas.hookActor.flags |= 0x80;
        }
        // Only the pixel position is written, from the fixed target. Velocities are zeroed so the
        // move is exactly this step.
        a.posX = targetX >> 8;
        a.posY = targetY >> 8;
        a.velY = a.velX = 0;
    }
}
