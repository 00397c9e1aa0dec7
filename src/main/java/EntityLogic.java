/** Per-frame state handling for the player and the level's interactive entities. */
final class EntityLogic implements GameConstants {

    /**
     * Runs one tick of the player's state machine. It starts with early exits and per-tick clamps,
     * then a switch on player.state routed through labeled blocks, then shared handling for
     * hazards, weapon keys, jumps, tiles and exits. Request flags such as wantsMove, wantsAction
     * and wantsSpecial are cleared each tick and raised by the switch, so the shared handling acts
     * only on requests made this tick. Most state changes made in the switch are handled by the
     * switch on the next call, but the shared handling below reads the new state at once.
     */
    public static void updatePlayerState(Actor player) {
        // With both onGround and climbing set, physics is bypassed. Speeds are zeroed and at most
        // one of keys 4112, 8256, 16388 and 33024, checked in that order, pressed or held, moves
        // the position 20 px, one tile, per tick. Nothing else in the update runs, so state,
        // timers and the shared handling stay untouched.
        if (Actor.onGround && Actor.climbing) {
            player.velY = 0;
            player.velX = 0;
            if (GameScreen.isKeyPressed(4112) || GameScreen.isKeyDown(4112)) player.posX -= 20;
            else if (GameScreen.isKeyPressed(8256) || GameScreen.isKeyDown(8256)) player.posX += 20;
            else if (GameScreen.isKeyPressed(16388) || GameScreen.isKeyDown(16388)) player.posY -= 20;
            else if (GameScreen.isKeyPressed(33024) || GameScreen.isKeyDown(33024)) player.posY += 20;
            return;
        }
        // A press of key 65568 under lockedInput skips the whole tick, before stateTimer has even
        // counted down.
        if (Actor.lockedInput && GameScreen.isKeyPressed(65568)) return;
        // With skipRequested set, a press of any of these five keys also skips the tick. Without a
        // press the update runs, and several branches below read skipRequested themselves.
        if (Actor.skipRequested && (GameScreen.isKeyPressed(65568) || GameScreen.isKeyPressed(16388) || GameScreen.isKeyPressed(2) || GameScreen.isKeyPressed(8) || GameScreen.isKeyPressed(33024))) return;
        // stateTimer counts down one per processed tick and stops at 0; skipped ticks do not
        // count.
        if (Actor.stateTimer > 0) Actor.stateTimer--;
        // With stats[1] at 0 or below the player is forced into state 54 every tick. State 54
        // itself pins stats[1] to 0, so the forcing continues for the rest of the death.
        if (Actor.stats[1] <= 0) player.setState(54);
        // Bit 0x10 of mode freezes the player except while dying in state 54, so the death
        // animation still runs. Bit 0x80 freezes unconditionally. A frozen tick clears `standing`
        // and only refreshes the box.
        if ((player.mode & 0x10) != 0 && player.state != 54 || (player.mode & 0x80) != 0) {
            Actor.standing = false;
            player.updateBox();
            return;
        }
        // Velocities are in 1/256 px per tick (posX pairs with fixedX = posX << 8), so 5120 caps
        // falling at 20 px, one tile, per tick. idleTicks counts consecutive ticks on which velY
        // arrived above the cap and is reset by any tick that did not.
        if (player.velY > 5120) {
            player.velY = 5120;
            Actor.idleTicks++;
        } else {
            Actor.idleTicks = 0;
        }
        // mode follows bonusTimer. While it runs, any mode above 1 becomes exactly 1, which also
        // drops high bits such as 0x10 and 0x80. Once it ends, mode 0 or 1 rises to 2. The entity
        // handlers test mode == 2 and the crouch handling tests mode < 2, so this choice decides
        // which of them act.
        if (GameCanvas.bonusTimer > 0) {
            if (player.mode > 1) player.mode = 1;
        } else if (player.mode <= 1) {
            player.mode = 2;
        }
        // Solidity follows the state number: states up to 47 are solid and higher ones are not. It
        // is recomputed each tick before the switch can change the state.
        player.setSolid(player.state <= 47);
        // All nine request flags start each tick false, so a request lasts only for the tick in
        // which a case raises it.
        Actor.wantsMove = Actor.wantsAction = Actor.wantsLeft = Actor.wantsRight = Actor.wantsCrouch = Actor.canSnapPlayer = Actor.wantsFocus = Actor.wantsSpecial = Actor.wantsGun = false;
        // The nested labels route each state. break airborne runs the jump and fall block; a plain
        // break out of the switch runs the ground-action block; break ledgeCheck runs the
        // head-tile test and then the tryMove step; break idle runs only the tryMove step; break
        // done skips straight to the shared handling. The airborne and ground-action blocks end in
        // break done themselves.
        done:
        {
            idle:
            {
                ledgeCheck:
                {
                    airborne:
                    {
                        switch (player.state) {
                            case 0:
                                break ledgeCheck;
                            // These states skip the head-tile test and only run the tryMove step.
                            case 1:
                            case 4:
                            case 10:
                            case 14:
                            case 28:
                            case 87:
                            case 141:
                                break idle;
                            case 6:
                            case 7:
                                // States 6 and 7 keep the camera following the player on every
                                // tick of the animation. Nothing else happens until the animation
                                // ends.
                                GameCanvas.updateCamera(GameCanvas.FLAG_FOLLOW);
                                if (player.isAnimDone()) {
                                    // Flag 0x40 is raised on every tick once the animation has
                                    // ended, including ticks still waiting on the letterbox below.
                                    player.flags |= 0x40;
                                    if (player.state == 6) {
                                        if (player.attached != null) {
                                            // With count 1 the move waits until letterboxHeight has
                                            // reached letterboxTarget, and the player stays in state
                                            // 6 until then. Other counts move as soon as the
                                            // animation ends.
                                            if (player.attached.count != 1 || GameCanvas.letterboxTarget == GameCanvas.letterboxHeight) {
                                                // Facing comes from bit 0 of the partner's setting.
                                                // The player is centred under its box: + binds
                                                // tighter than >>, so bounds 100..140 give posX 120,
                                                // and posY goes to the box bottom.
                                                player.facingLeft = (player.attached.setting & 1) != 0;
                                                player.posX = player.attached.bounds[0] + player.attached.bounds[2] >> 1;
                                                player.posY = player.attached.bounds[3];
                                                player.updateBox();
                                                // For count 1 the camera is snapped and letterboxTarget
                                                // reset to 0 before the player detaches.
                                                if (player.attached.count == 1) {
                                                    GameCanvas.updateCamera(GameCanvas.FLAG_SNAP);
                                                    GameCanvas.letterboxTarget = 0;
                                                }
                                                player.setState(7);
                                                player.attach(null);
                                            }
                                        } else {
                                            // State 6 without a partner goes to 149 instead of
                                            // moving.
                                            player.setState(149);
                                        }
                                    } else {
                                        player.setState(0);
                                    }
                                    // The horizontal speed is cleared whichever way the state
                                    // ended.
                                    player.velX = 0;
                                }
                                break done;
                            case 8:
                                // State 8 is entered by the platform handler, which also copies
                                // the platform's speeds onto the player. Here the speeds, accelY and any
                                // message are cleared.
                                player.message = null;
                                player.velX = player.velY = player.accelY = 0;
                                // A fresh jump press switches to 24 and drops `overlay`: key 16388,
                                // or key 2 or 8 for the facing side. The checks below still run
                                // this tick.
                                if (GameScreen.isKeyPressed(16388)
                                        || (player.facingLeft && GameScreen.isKeyPressed(2))
                                        || (!player.facingLeft && GameScreen.isKeyPressed(8))) {
                                    player.setState(24);
                                    player.overlay = null;
                                }
                                // Holding key 94324 leaves the ride through tryMove at once, ahead
                                // of the animation and tile checks.
                                if (GameScreen.isKeyDown(94324)) {
                                    player.overlay = null;
                                    player.tryMove();
                                    break done;
                                }
                                if (player.isAnimDone()) {
                                    player.overlay = null;
                                    // Body tiles above 12 end the ride in state 87, the others in state
                                    // 0.
                                    player.setState(Actor.tileBody > 12 ? 87 : 0);
                                    break done;
                                }
                                // Facing right, tiles 14 and 15 settle the player; facing left,
                                // tiles 16 and 17 do. Otherwise the ride continues with speeds
                                // held at 0.
                                if ((!player.facingLeft && (Actor.tileHere == 14 || Actor.tileHere == 15))
                                        || (player.facingLeft && (Actor.tileHere == 17 || Actor.tileHere == 16))) {
                                    player.settle(false);
                                }
                                break done;
                            case 9:
                                player.accelY = player.velY = player.velX = 0;
                                // Releasing key 16388 ends the hold at once and clears flag 0x40.
                                // Holding it until the animation ends sets 0x40 and removes
                                // the overlay instead.
                                if (!GameScreen.isKeyDown(16388)) {
                                    player.tryMove();
                                    player.flags &= ~0x40;
                                }
                                if (player.isAnimDone()) {
                                    player.flags |= 0x40;
                                    player.removeOverlay();
                                }
                                break done;
                            case 11:
                                // The music cue fires only on the first tick of frame 1, when
                                // subFrame is 0.
                                if (player.frame == 1 && player.subFrame == 0) GameCanvas.playMusic(-1);
                                player.accelY = player.velY = player.velX = 0;
                                // The speed points away from the facing: facing left gives +768, 3
                                // px per tick to the right. The 0 written on the line before is
                                // replaced here.
                                player.velX = player.facingLeft ? 768 : -768;
                                if (player.isAnimDone()) {
                                    player.flags |= 0x40;
                                    // When the animation ends, a failed tryMove drops the player
                                    // to the ground instead.
                                    if (!player.tryMove()) player.dropToGround();
                                }
                                break done;
                            case 12:
                            case 13: {
                                // Halving each tick bleeds off horizontal speed: 2048 becomes
                                // 1024, 512, 256 and so on toward 0.
                                player.velX /= 2;
                                player.velY = player.accelY = 0;
                                // An overlay of kind 12 is removed. Any other overlay is kept on the
                                // player's position and facing.
                                if (player.overlay != null && player.overlay.kind == 12) player.removeOverlay();
                                else if (player.overlay != null) {
                                    player.overlay.facingLeft = player.facingLeft;
                                    player.overlay.posX = player.posX;
                                    player.overlay.posY = player.posY;
                                }
                                // With neither `standing` nor a grabbed platform, the player falls
                                // from here.
                                if (!Actor.standing && Actor.grabbed == null) player.fall(0);
                                // A wall tile (19 or more) on the side away from the facing stops
                                // the horizontal drift.
                                if ((player.facingLeft ? Actor.tileRight : Actor.tileLeft) >= 19) player.velX = 0;
                                // At the end the overlay reference is dropped without
                                // removeOverlay, and the player picks a new state through tryMove.
                                if (player.isAnimDone()) {
                                    player.overlay = null;
                                    player.tryMove();
                                }
                                break done;
                            }
                            case 15: {
                                // walkTicks rises on every tick spent here and in state 16. State
                                // 17 is the only state in this method that zeroes it.
                                Actor.walkTicks++;
                                // The climb and jump checks run only while the player is moving
                                // horizontally.
                                if (player.velX != 0) {
                                    // wallHeight and sideTile come from the facing side. A tile of 19
                                    // or more with wallHeight 1, 2 or 3 and no grabbed platform starts
                                    // climb state 163, 164 or 165.
                                    int wallHeight = player.facingLeft ? Actor.blockLeft : Actor.blockRight;
                                    int sideTile = player.facingLeft ? Actor.tileLeft : Actor.tileRight;
                                    if (sideTile >= 19) {
                                        if (wallHeight == 1 && Actor.grabbed == null) {
                                            player.velX = player.velY = 0;
                                            player.setState(163);
                                            break done;
                                        }
                                        if (wallHeight == 2 && Actor.grabbed == null) {
                                            player.velX = player.velY = 0;
                                            player.setState(164);
                                            break done;
                                        }
                                        if (wallHeight == 3 && Actor.grabbed == null) {
                                            player.velX = player.velY = 0;
                                            player.setState(165);
                                            break done;
                                        }
                                        // Once walkTicks has passed 2 and there is floor, the
                                        // player either stops in place when facesTallWall() holds or
                                        // jumps straight up in 37. That jump is -3072, 12 px per
                                        // tick.
                                        if (Actor.walkTicks > 2 && player.hasFloor()) {
                                            if (player.facesTallWall()) {
                                                player.accelY = player.velY = player.velX = 0;
                                                break done;
                                            }
                                            player.setState(37);
                                            player.velX = 0;
                                            player.velY = -3072;
                                            break done;
                                        }
                                    }
                                }
                                // Without a climb or a jump, the walk continues through the
                                // head-tile test and tryMove, like state 0.
                                break ledgeCheck;
                            }
                            case 16: {
                                // Same climb checks as state 15, but only while standing or on a
                                // grabbed platform. Otherwise the player falls.
                                if (!Actor.standing && Actor.grabbed == null) {
                                    Actor.wantsAction = false;
                                    player.fall(0);
                                    break done;
                                }
                                Actor.walkTicks++;
                                if (player.velX != 0) {
                                    int wallHeight = player.facingLeft ? Actor.blockLeft : Actor.blockRight;
                                    int sideTile = player.facingLeft ? Actor.tileLeft : Actor.tileRight;
                                    if (sideTile >= 19) {
                                        if (wallHeight == 1 && Actor.grabbed == null) {
                                            player.velX = player.velY = 0;
                                            player.setState(163);
                                            break done;
                                        }
                                        if (wallHeight == 2 && Actor.grabbed == null) {
                                            player.velX = player.velY = 0;
                                            player.setState(164);
                                            break done;
                                        }
                                        if (wallHeight == 3 && Actor.grabbed == null) {
                                            player.velX = player.velY = 0;
                                            player.setState(165);
                                            break done;
                                        }
                                        if (Actor.walkTicks > 2 && player.hasFloor()) {
                                            if (player.facesTallWall()) {
                                                player.accelY = player.velY = player.velX = 0;
                                                break done;
                                            }
                                            player.setState(37);
                                            player.velX = 0;
                                            player.velY = -3072;
                                            break done;
                                        }
                                    }
                                }
                                // Reaching this point means the player is supported and started no
                                // climb or jump, so the action keys are allowed.
                                Actor.wantsAction = true;
                                // pendingAction 1 or 7 holds the player until fadeDone. Any other
                                // value lets the player keep running at 3328, 13 px per tick,
                                // while the facing key is held.
                                if (GameCanvas.pendingAction != 1 && GameCanvas.pendingAction != 7) {
                                    if (player.facingLeft ? GameScreen.isKeyDown(4112) : GameScreen.isKeyDown(8256)) {
                                        player.velX = player.facingLeft ? -3328 : 3328;
                                        break done;
                                    }
                                    // Once the key is released, the player either picks a new
                                    // state through tryMove, when canGrab holds, or slows down in
                                    // state 17.
                                    if (player.canGrab()) player.tryMove();
                                    else player.setState(17);
                                    break done;
                                }
                                // When fadeDone arrives, the player leaves in state 18, and
                                // fadeDone and pendingAction are reset so this runs once.
                                if (GameCanvas.fadeDone) {
                                    player.setState(18);
                                    GameScreen.clearInput();
                                    GameCanvas.fadeDone = false;
                                    GameCanvas.pendingAction = -1;
                                }
                                break done;
                            }
                            case 17:
                                if (!Actor.standing && Actor.grabbed == null) {
                                    Actor.wantsAction = false;
                                    player.fall(0);
                                    break done;
                                }
                                // Entering 17 restarts the walkTicks that states 15 and 16 test.
                                Actor.walkTicks = 0;
                                Actor.wantsAction = true;
                                if (GameCanvas.pendingAction != 1 && GameCanvas.pendingAction != 7) {
                                    // accelX points against the facing direction: -208 when facing
                                    // right.
                                    player.accelX = player.facingLeft ? 208 : -208;
                                } else if (GameCanvas.fadeDone) {
                                    player.setState(18);
                                    GameScreen.clearInput();
                                    GameCanvas.fadeDone = false;
                                    GameCanvas.pendingAction = -1;
                                }
                                // The slowdown ends early on a press of key 12368 or when canGrab
                                // holds; otherwise it lasts until the animation ends.
                                if (!(player.isAnimDone() || GameScreen.isKeyPressed(12368) || player.canGrab())) break done;
                                player.tryMove();
                                break done;
                            case 18:
                            case 21:
                            case 22:
                            case 24:
                            case 25:
                            case 40:
                                // These jump states may fire the wall trigger, so wantsSpecial is
                                // raised before the shared jump and fall block.
                                Actor.wantsSpecial = true;
                                break airborne;
                            case 19:
                            case 39:
                            case 47:
                                // Landing states raise all the requests that let the shared
                                // handling snap, shoot and grab on the same tick.
                                Actor.wantsSpecial = true;
                                Actor.wantsMove = true;
                                Actor.canSnapPlayer = true;
                                Actor.wantsGun = true;
                                if ((Actor.weaponFlags & 2) != 0) Actor.wantsCrouch = true;
                                // In effect the player settles whenever tileHere or tileBelow is
                                // 12 or more, or there is a tile 7 or 3 here or a tile 3 below.
                                // settle gets true only in the cases with tile 7 or 3.
                                if (player.prevState != 144 && Actor.tileHere >= 12 && Actor.tileAbove >= 12 && Actor.tileAbove != 23
                                        || Actor.tileHere >= 12 || Actor.tileBelow >= 12
                                        || Actor.tileHere == 7 || Actor.tileHere == 3 || Actor.tileBelow == 3) {
                                    player.settle(Actor.tileHere == 7 || Actor.tileHere == 3 || Actor.tileBelow == 3);
                                } else {
                                    // Otherwise gravity is 1536, 6 px per tick gained each tick.
                                    player.accelY = 1536;
                                    // While still in the air, the player queues 33 with 32 and
                                    // sinks at a fixed 1536 with no acceleration. velX is 1 only
                                    // during the setSolid call.
                                    if (player.isAirborne()) {
                                        player.queueState(33, 32);
                                        player.velX = 1;
                                        player.setSolid(true);
                                        player.velX = 0;
                                        player.velY = 1536;
                                        player.accelY = 0;
                                    } else if (player.canGrab() && player.hasFloor()) {
                                        // Wall trigger. It needs linkId armed, which the
                                        // special-key check in the shared handling sets to 1. It
                                        // also needs a tile of exactly 20 on the facing side, no
                                        // noBonus, and a prevState other than 144. It disarms
                                        // linkId, snaps to the wall, adds the spawned sprite and
                                        // enters state 148.
                                        if (Actor.wantsSpecial && player.prevState != 144
                                                && player.linkId != 0 && !Actor.noBonus
                                                && (!player.facingLeft ? Actor.tileRight == Actor.TILE_SOLID : Actor.tileLeft == Actor.TILE_SOLID)) {
                                            player.linkId = 0;
                                            player.accelY = player.accelX = player.velY = player.velX = 0;
                                            // Facing left, posX snaps 1 px past the start of the
                                            // column holding bounds[0]. Facing right, it snaps 1
                                            // px before the end of the column holding bounds[2]. A
                                            // value of 47 gives 41 and 59 respectively.
                                            if (player.facingLeft) player.posX = player.bounds[0] / 20 * 20 + 1;
                                            else player.posX = player.bounds[2] / 20 * 20 + 20 - 1;
                                            player.spawnChild(7, 6, 23, 201);
                                            // spawnChild leaves the new child in Actor.spawned. It
                                            // is placed on the player and stopped before addEntity
                                            // puts it into the level.
                                            Actor.spawned.facingLeft = player.facingLeft;
                                            // The child's fixed-point position is the pixel
                                            // position shifted by 8, so 41 becomes 10496 and both
                                            // forms agree.
                                            Actor.spawned.fixedX = player.posX << 8;
                                            Actor.spawned.fixedY = player.posY << 8;
                                            Actor.spawned.posX = player.posX;
                                            Actor.spawned.posY = player.posY;
                                            Actor.spawned.accelY = Actor.spawned.accelX = Actor.spawned.velY = Actor.spawned.velX = 0;
                                            Actor.spawned.updateBox();
                                            GameCanvas.addEntity(Actor.spawned);
                                            player.setState(148);
                                            break done;
                                        }
                                        // Against a grabbable wall with floor, any horizontal
                                        // speed is cut to 512, 2 px per tick, keeping its sign.
                                        if (player.velX != 0) player.velX = player.velX > 0 ? 512 : -512;
                                    }
                                    // States 19 and 47 move on to 39 when their animation ends; 39
                                    // stays until another branch changes it.
                                    if (player.state != 39 && player.isAnimDone()) player.setState(39);
                                }
                                // wantsGunFlag, raised at the end of state 117, turns a landing
                                // into state 34. It is cleared when 34, 36 or 177 finishes its
                                // animation.
                                if (Actor.wantsGunFlag) player.setState(34);
                                break done;
                            case 20:
                                player.velY = player.velX = 0;
                                if (player.isAnimDone()) {
                                    // The wind-up holds the player still. When it ends, the jump
                                    // leaves at 2304 forward and 5120 up, 9 and 20 px per tick.
                                    player.setState(21);
                                    player.velX = player.facingLeft ? -2304 : 2304;
                                    player.velY = -5120;
                                }
                                break done;
                            case 23:
                                player.velY = player.velX = 0;
                                if (player.isAnimDone()) {
                                    // Same launch as state 20, but into 24.
                                    player.setState(24);
                                    player.velX = player.facingLeft ? -2304 : 2304;
                                    player.velY = -5120;
                                }
                                break done;
                            case 26:
                            // These states enter the jump and fall block without wantsSpecial, so
                            // the wall trigger there stays off for them.
                            case 27:
                            case 131:
                            case 132:
                                break airborne;
                            case 29:
                                Actor.wantsAction = true;
                                // The tiles that keep the player in 29 are 12, 13, 14 to 17 and 24
                                // to 27. Any other tile sends it to 47.
                                if (Actor.tileHere != 13 && Actor.tileHere != 12 && Actor.tileHere != 24 && Actor.tileHere != 25
                                        && Actor.tileHere != 26 && Actor.tileHere != 27 && Actor.tileHere != 14
                                        && Actor.tileHere != 15 && Actor.tileHere != 16 && Actor.tileHere != 17) {
                                    player.setState(47);
                                }
                                break done;
                            case 31:
                                // State 31 lasts only while a partner is attached.
                                if (player.attached == null) player.fall(0);
                                break done;
                            case 32:
                                // A press of key 33024 starts a fall that keeps the current
                                // vertical speed.
                                if (GameScreen.isKeyPressed(33024)) player.fall(player.velY);
                                break done;
                            case 33:
                                // Once the player is no longer airborne, 33 becomes 32 with
                                // vertical speed cleared.
                                if (!player.isAirborne()) {
                                    player.setState(32);
                                    player.velY = 0;
                                }
                                if (player.isAnimDone()) player.flags |= 0x40;
                                break done;
                            case 34:
                            case 36:
                            case 177:
                                // These states need support. Without standing or a grabbed
                                // platform, the player falls and the action request is withdrawn.
                                if (!Actor.standing && Actor.grabbed == null) {
                                    Actor.wantsAction = false;
                                    player.fall(0);
                                    break done;
                                }
                                // State 34 drives forward at 4608, 18 px per tick, on every tick.
                                if (player.state == 34) player.velX = player.facingLeft ? -4608 : 4608;
                                // Reaching a grabbable wall while moving stops the player and
                                // queues the same state again with 4.
                                if (player.canGrab() && player.velX != 0) {
                                    player.velX = 0;
                                    player.queueState(player.state, 4);
                                }
                                if (player.isAnimDone()) {
                                    player.velX = 0;
                                    player.clearState();
                                    // Ends in 87 when prevState is 87, else in 0. A result of 0
                                    // becomes 87 on body tiles above 12.
                                    player.setState(player.prevState == 87 ? 87 : 0);
                                    if (player.state == 0) {
                                        player.clearState();
                                        if (Actor.tileBody > 12) player.setState(87);
                                    }
                                    if (Actor.wantsGunFlag) Actor.wantsGunFlag = false;
                                }
                                break done;
                            case 35:
                            case 83:
                            case 84:
                                // These attached states fall back to tryMove once the partner is
                                // gone; the action keys stay allowed either way.
                                if (player.attached == null) player.tryMove();
                                Actor.wantsAction = true;
                                break done;
                            case 37: {
                                Actor.wantsMove = true;
                                // Gravity in this upward jump is only 512, against 1536 in the
                                // other jump states.
                                player.accelY = 512;
                                // Holding the facing key while still rising keeps the climb going.
                                // Anything else ends the jump through the lines below.
                                if ((player.facingLeft ? GameScreen.isKeyDown(4112) : GameScreen.isKeyDown(8256)) && player.velY < 0) {
                                    Actor.canSnapPlayer = true;
                                    if (player.isAnimDone()) {
                                        boolean ledgeFound = false;
                                        // tileY is the row 10 px below the box top. tileX is the
                                        // column 5 px beyond the facing edge, and testX is the
                                        // column next to it toward the player. Facing right with
                                        // bounds[2] at 95, tileX is 100 / 20 = 5 and testX is 4.
                                        int tileY = (player.bounds[1] + 10) / 20;
                                        int tileX;
                                        int testX;
                                        if (player.facingLeft) {
                                            tileX = (player.bounds[0] - 5) / 20;
                                            testX = tileX + 1;
                                        } else {
                                            tileX = (player.bounds[2] + 5) / 20;
                                            testX = tileX - 1;
                                        }
                                        // Look for a ledge edge on this row or the one above it.
                                        for (int row = 0; row < 2; row++) {
                                            // tileY -= row subtracts 0 on the first pass and 1 on
                                            // the second, so rows tileY and tileY - 1 are tested.
                                            tileY -= row;
                                            int tileValue = GameCanvas.getTile(tileX, tileY);
                                            // A ledge is a wall tile of 19 or more with an empty
                                            // cell (0 or less) above it, and with empty cells
                                            // beside it and above that in the testX column.
                                            if (tileValue >= 19 && GameCanvas.getTile(tileX, tileY - 1) <= 0 && GameCanvas.getTile(testX, tileY) <= 0 && GameCanvas.getTile(testX, tileY - 1) <= 0) {
                                                ledgeFound = true;
                                                break;
                                            }
                                        }
                                        // A found ledge stops motion only when facesTallWall() also
                                        // agrees.
                                        if (ledgeFound && player.facesTallWall()) {
                                            player.accelY = player.velY = player.velX = 0;
                                        }
                                    }
                                    break done;
                                }
                                // Releasing the key, or starting to fall, ends the jump. Snapping
                                // is off, horizontal speed is 0, the player descends at a fixed
                                // 1536, and 38 is queued with 36.
                                Actor.canSnapPlayer = false;
                                player.velX = 0;
                                player.velY = 1536;
                                player.queueState(38, 36);
                                break done;
                            }
                            case 38:
                                // Any of these keys leaves the wall in state 120 and adds the
                                // spawned sprite at the player's spot.
                                if (GameScreen.isKeyDown(16388) || (player.facingLeft && GameScreen.isKeyDown(8264)) || (!player.facingLeft && GameScreen.isKeyDown(4114))) {
                                    player.setState(120);
                                    // The sprite left behind copies the player's facing and
                                    // position, as in the wall trigger.
                                    player.spawnChild(7, 6, 23, 201);
                                    Actor.spawned.facingLeft = player.facingLeft;
                                    Actor.spawned.fixedX = player.posX << 8;
                                    Actor.spawned.fixedY = player.posY << 8;
                                    Actor.spawned.posX = player.posX;
                                    Actor.spawned.posY = player.posY;
                                    Actor.spawned.accelY = Actor.spawned.accelX = Actor.spawned.velY = Actor.spawned.velX = 0;
                                    Actor.spawned.updateBox();
                                    GameCanvas.addEntity(Actor.spawned);
                                }
                                // The player falls as soon as the facing side is no longer a solid
                                // tile, and tryMove runs when the tile here is 19 or more.
                                if ((player.facingLeft ? Actor.tileLeft : Actor.tileRight) != Actor.TILE_SOLID) player.fall(0);
                                if (Actor.tileHere >= 19) player.tryMove();
                                break done;
                            case 41:
                                // Unless tileBody is 5, this state ends at once: posY goes to the box
                                // bottom and the state to 47.
                                if (Actor.tileBody != 5) {
                                    player.posY = player.bounds[3];
                                    player.setState(47);
                                    break done;
                                }
                                // The player is pinned to the middle of its top row: bounds[1] of
                                // 67 gives 60 + 10 = 70.
                                player.posY = player.bounds[1] / 20 * 20 + 10;
                                player.velX = 0;
                                // With weaponType 1, key 65568 turns through state 45. Other weapon
                                // types use state 43.
                                if (Actor.weaponType == 1 && GameScreen.isKeyPressed(65568)) {
                                    // After the turn, the tick continues into the movement checks
                                    // below.
                                    player.setState(45);
                                    player.updateBox();
                                    player.turn();
                                } else if (GameScreen.isKeyPressed(65568)) {
                                    player.setState(43);
                                    break done;
                                }
                                // Holding the facing key moves at 1536, 6 px per tick, and
                                // restarts state 41.
                                if (player.facingLeft ? GameScreen.isKeyDown(4112) : GameScreen.isKeyDown(8256)) {
                                    player.setState(41);
                                    player.velX = player.facingLeft ? -1536 : 1536;
                                    break done;
                                }
                                // Facing left, a fresh press of key 8256 turns the player; facing
                                // right, holding key 4112 does.
                                if (player.facingLeft ? GameScreen.isKeyPressed(8256) : GameScreen.isKeyDown(4112)) {
                                    player.facingLeft = !player.facingLeft;
                                    break done;
                                }
                                // Left idle for a whole animation, the player settles into 42.
                                if (player.isAnimDone()) player.setState(42);
                                break done;
                            case 42:
                            case 45:
                                // weaponType 1 keeps state 45. Other weapon types hop(0) and stay in
                                // 42.
                                if (Actor.weaponType == 1) {
                                    player.setState(45);
                                } else {
                                    player.hop(0);
                                    player.setState(42);
                                }
                                // While held by a kind-17 entity in state 28, keys choose between
                                // 43, 47, 25 or a turn, and the tileBody-5 checks below are skipped.
                                if (player.attached != null && player.attached.kind == 17 && player.attached.state == 28) {
                                    if (player.state == 45) player.turn();
                                    if (player.state != 45 && player.state != 46 && GameScreen.isKeyPressed(65568)) {
                                        player.setState(43);
                                        break done;
                                    }
                                    if (GameScreen.isKeyDown(33024)) {
                                        player.setState(47);
                                        break done;
                                    }
                                    // With neither key 16388 nor the facing-side key 2 or 8 held,
                                    // the player stays and can turn on the same keys as in state
                                    // 41. With one of them held, it leaves in 25.
                                    if (!GameScreen.isKeyDown(16388) && (player.facingLeft ? !GameScreen.isKeyDown(2) : !GameScreen.isKeyDown(8))) {
                                        if (player.facingLeft ? GameScreen.isKeyPressed(8256) : GameScreen.isKeyDown(4112)) {
                                            player.facingLeft = !player.facingLeft;
                                        }
                                        break done;
                                    }
                                    player.setState(25);
                                    break done;
                                }
                                // Otherwise only tileBody 5 keeps this state, with the player snapped
                                // to its row as in state 41.
                                if (Actor.tileBody != 5) {
                                    player.posY = player.bounds[3];
                                    player.setState(47);
                                    break done;
                                }
                                player.posY = player.bounds[1] / 20 * 20 + 10;
                                player.velX = 0;
                                if (player.state == 45) player.turn();
                                if (player.state != 45 && player.state != 46 && GameScreen.isKeyPressed(65568)) {
                                    player.setState(43);
                                    break done;
                                }
                                // Key 33024 drops the player to its box bottom and leaves in 47.
                                if (GameScreen.isKeyDown(33024)) {
                                    player.posY = player.bounds[3];
                                    player.setState(47);
                                    break done;
                                }
                                // Holding the facing key goes back to 41, which sets the movement
                                // speed on its next tick.
                                if (player.facingLeft ? GameScreen.isKeyDown(4112) : GameScreen.isKeyDown(8256)) {
                                    player.setState(41);
                                    break done;
                                }
                                if (player.facingLeft ? GameScreen.isKeyPressed(8256) : GameScreen.isKeyDown(4112)) {
                                    player.facingLeft = !player.facingLeft;
                                }
                                break done;
                            case 43:
                            case 44:
                                player.velX = 0;
                                if (player.isAnimDone()) player.setState(42);
                                break done;
                            case 46:
                                if (player.isAnimDone()) player.setState(45);
                                break done;
                            case 48:
                            case 49:
                            case 51:
                            case 52:
                            case 79:
                            case 80: {
                                // For 48, 49, 51, 79 and 80, a finished animation leaves the
                                // switch with a plain break, so the ground-action block picks the
                                // next state on the same tick. State 48 flips the facing and
                                // clears input first. Unfinished animations wait.
                                if (player.isAnimDone()) {
                                    if (player.state == 48) {
                                        player.facingLeft = !player.facingLeft;
                                        GameScreen.clearInput();
                                        break;
                                    }
                                    if (player.state != 52) break;
                                    // turnFlags is 2048 when the player faced left before the turn
                                    // and 4096 when it faced right. It is passed with the queued
                                    // state.
                                    int turnFlags = player.facingLeft ? 2048 : 4096;
                                    player.facingLeft = !player.facingLeft;
                                    // After the flip, the player moves to the box edge on its new
                                    // facing side and leaves at 2048 forward and 512 up.
                                    player.posX = player.facingLeft ? player.bounds[0] : player.bounds[2];
                                    player.velX = player.facingLeft ? -2048 : 2048;
                                    player.velY = -512;
                                    // Without key 10 pressed or held, the turn ends in 47; with
                                    // it, the player jumps in 24.
                                    if (!GameScreen.isKeyDown(10) && !GameScreen.isKeyDown(10) && !GameScreen.isKeyPressed(10) && !GameScreen.isKeyPressed(10)) {
                                        player.queueState(47, turnFlags);
                                    } else {
                                        player.queueState(24, turnFlags);
                                    }
                                }
                                break done;
                            }
                            case 50:
                            // States 50 and 78 go straight to the ground-action block on every
                            // tick.
                            case 78:
                                break;
                            case 54:
                                // On the tick at frame 1, subFrame 0, life (stats[1]) is set to 0,
                                // the overlay is dropped, the music cue plays and deathPending is
                                // raised.
                                if (player.frame == 1 && player.subFrame == 0) {
                                    Actor.stats[1] = 0;
                                    player.overlay = null;
                                    GameCanvas.playMusic(-1);
                                    GameCanvas.deathPending = true;
                                }
                                // Shifting right by 2 quarters the horizontal speed each tick:
                                // 4096, 1024, 256, 64.
                                player.velX >>= 2;
                                player.velY = 0;
                                player.accelY = 0;
                                // When the death animation ends, the game switches to its state 12
                                // with the menu selection reset.
                                if (player.isAnimDone()) {
                                    GameCanvas.setState(12);
                                    GameCanvas.menuSelection = 0;
                                }
                                // Returning here skips the shared handling, including the area
                                // test below.
                                return;
                            case 55:
                            case 56:
                            case 57:
                            case 58:
                            case 81:
                            case 102:
                            case 103:
                            case 104:
                            case 105:
                            case 106:
                            case 137:
                            case 155:
                                // These states do nothing of their own; only the shared handling
                                // runs for them.
                                break done;
                            case 60:
                                if (player.isAnimDone()) player.setState(64);
                                break done;
                            case 144:
                                // State 144 has no break, so it runs the state-61 block below on
                                // the same tick.
                                player.velY = player.velX = 0;
                                if (player.isAnimDone()) {
                                    // At the end of 144, posY goes to the box bottom and the
                                    // player takes 47.
                                    player.posY = player.bounds[3];
                                    player.setState(47);
                                }
                            case 61:
                                player.velY = player.velX = 0;
                                if (player.isAnimDone()) {
                                    // At the end of the animation, holding key 127999 leads to 71;
                                    // otherwise the player goes to 64.
                                    if (GameScreen.isKeyDown(127999)) player.setState(71);
                                    else player.setState(64);
                                }
                                break done;
                            case 62:
                                player.velY = player.velX = 0;
                                if (player.isAnimDone()) {
                                    if (GameScreen.isKeyDown(127999)) player.setState(71);
                                    else player.setState(64);
                                }
                                break done;
                            case 64:
                                // Presses of 4112 and 8256 set the facing. Either of them, or key
                                // 65568, leaves for 62.
                                if (GameScreen.isKeyPressed(4112)) player.facingLeft = true;
                                if (GameScreen.isKeyPressed(8256)) player.facingLeft = false;
                                if (GameScreen.isKeyPressed(65568) || GameScreen.isKeyDown(65568) || GameScreen.isKeyPressed(4112) || GameScreen.isKeyPressed(8256)) player.setState(62);
                                break done;
                            case 65:
                                // Leaves for 67 when prevState is not 68 or on the listed keys.
                                // wantsFocus is raised either way.
                                if (player.prevState != 68 || GameScreen.isKeyDown(16388)
                                        || (player.facingLeft && GameScreen.isKeyDown(4114))
                                        || (!player.facingLeft && GameScreen.isKeyDown(8264))) player.setState(67);
                                Actor.wantsFocus = true;
                                break done;
                            case 66:
                                // counter drops every tick. The state ends when it reaches 0, or
                                // when the tile 10 px ahead on the row of posY + 10 is below 12.
                                // The overlay is then removed, and the player moved down by its box
                                // height and dropped.
                                if (--player.counter == 0 || GameCanvas.getTile((player.posX + (player.facingLeft ? -10 : 10)) / 20, (player.posY + 10) / 20) < 12) {
                                    player.removeOverlay();
                                    player.posY += player.bounds[3] - player.bounds[1];
                                    player.fall(0);
                                }
                                if (GameScreen.isKeyDown(16388) || (player.facingLeft && GameScreen.isKeyDown(4114)) || (!player.facingLeft && GameScreen.isKeyDown(8264))) {
                                    player.removeOverlay();
                                    player.setState(67);
                                }
                                break done;
                            case 67:
                                if (player.isAnimDone()) {
                                    // At the end the player steps 10 px forward and queues 0 with
                                    // 9, or 87 on body tiles above 12.
                                    player.posX += player.facingLeft ? -10 : 10;
                                    player.clearState();
                                    player.queueState(Actor.tileBody > 12 ? 87 : 0, 9);
                                }
                                break done;
                            case 68:
                                if (player.isAnimDone()) player.setState(65);
                                break done;
                            case 71:
                                // In state 71 the player waits for isKeyAlt on key 127999. It then
                                // leaps 30 px forward at once and leaves in 22 at 3328 forward and
                                // 3840 up, 13 and 15 px per tick.
                                if (GameScreen.isKeyAlt(127999)) {
                                    player.posX += player.facingLeft ? -30 : 30;
                                    player.velX = player.facingLeft ? -3328 : 3328;
                                    player.velY = -3840;
                                    player.setState(22);
                                    GameScreen.clearInput();
                                }
                                break done;
                            case 73:
                                if (player.isAnimDone()) player.queueState(47, 32);
                                break done;
                            case 74:
                            case 75:
                            case 76:
                                // These states keep wantsCrouch off and call updateAnim on each
                                // tick.
                                Actor.wantsCrouch = false;
                                player.updateAnim();
                                // With no bonus left, any pending nextState is replaced by 0.
                                if (GameCanvas.bonusTimer == 0) player.nextState = 0;
                                if (player.isAnimDone()) {
                                    // nextState -1 means none is pending, and tryMove picks the
                                    // state. A used nextState is reset to -1.
                                    if (player.nextState != -1) {
                                        player.setState(player.nextState);
                                        player.nextState = -1;
                                    } else player.tryMove();
                                }
                                break done;
                            case 85:
                                Actor.wantsAction = true;
                                break done;
                            case 86:
                            case 88:
                                // 86 leads to 87 and 88 leads to 1 when their animations end.
                                if (player.isAnimDone()) {
                                    if (player.state == 86) player.setState(87);
                                    else player.setState(1);
                                }
                                break done;
                            case 94:
                            case 96:
                            case 97:
                                // The player stays in these states only while a partner is
                                // attached and its box overlaps GameCanvas.player's box.
                                if (player.attached != null && (player.attached == null
                                        || Actor.overlaps(GameCanvas.player.bounds, player.attached.bounds))) {
                                    // On a kind-4 partner in state 114 the player hangs still.
                                    // Keys 2 and 8 set the facing, and 16388 also sets bonusReady
                                    // for the launch in the jump block. Any of those three keys
                                    // jumps in 24, and 33024 falls.
                                    if (player.state == 94 && player.attached.kind == 4 && player.attached.state == 114) {
                                        player.velY = player.velX = 0;
                                        if (GameScreen.isKeyPressed(2)) player.facingLeft = true;
                                        if (GameScreen.isKeyPressed(8)) player.facingLeft = false;
                                        if (GameScreen.isKeyPressed(16388)) Actor.bonusReady = true;
                                        if (GameScreen.isKeyPressed(16388) || GameScreen.isKeyPressed(2) || GameScreen.isKeyPressed(8)) player.setState(24);
                                        if (GameScreen.isKeyPressed(33024)) player.fall(0);
                                    }
                                    break done;
                                }
                                // Without the partner or the overlap, the link is dropped and the
                                // player falls.
                                player.attached = null;
                                player.fall(0);
                                break done;
                            case 95:
                                player.accelY = player.accelX = player.velY = player.velX = 0;
                                if (player.attached == null) player.fall(0);
                                // When the animation ends, the player turns and jumps off along
                                // its new facing at 3328, queues 40 with 36, sends the partner to
                                // 21 and detaches.
                                if (player.isAnimDone()) {
                                    player.facingLeft = !player.facingLeft;
                                    player.velX = player.facingLeft ? -3328 : 3328;
                                    // A solid body tile gives no upward speed.
                                    player.velY = Actor.tileBody == Actor.TILE_SOLID ? 0 : -4352;
                                    player.queueState(40, 36);
                                    player.attached.setState(21);
                                    player.attach(null);
                                }
                                break done;
                            case 107:
                                if (player.isAnimDone()) player.setState(102);
                                break done;
                            case 108:
                                if (player.isAnimDone()) {
                                    // At the end the player steps 30 px forward and goes to 47.
                                    player.posX += player.facingLeft ? -30 : 30;
                                    player.setState(47);
                                }
                                break done;
                            case 109:
                                player.velY = 0;
                                // 109 and 110 alternate: a press of 65568 plays 110, which returns
                                // to 109. Vertical speed stays 0 in both.
                                if (GameScreen.isKeyPressed(65568)) player.setState(110);
                                break done;
                            case 110:
                                player.velY = 0;
                                if (player.isAnimDone()) player.setState(109);
                                break done;
                            case 111:
                                player.accelY = player.accelX = player.velY = player.velX = 0;
                                if (player.isAnimDone()) player.setState(112);
                                break done;
                            case 112:
                                // The player moves at 1280, 5 px per tick. At the end it is moved
                                // 45 px forward and 72 px down into 47.
                                player.velX = player.facingLeft ? -1280 : 1280;
                                player.velY = player.accelY = player.accelX = 0;
                                if (player.isAnimDone()) {
                                    player.posX += player.facingLeft ? -45 : 45;
                                    player.posY += 72;
                                    player.setState(47);
                                }
                                break done;
                            case 114:
                                // Waits for bit 0x80 on the hook. weaponType 1 with shotsLeft
                                // 0 or below hops; the rest return to 0 and drop queued input.
                                if ((GameCanvas.hookActor.flags & 0x80) != 0) {
                                    if (Actor.weaponType == 1 && Actor.shotsLeft <= 0) {
                                        player.hop(0);
                                        player.tryMove();
                                    } else {
                                        player.setState(0);
                                        player.tryMove();
                                        GameScreen.clearInput();
                                    }
                                }
                                break done;
                            case 115:
                                // State 115 turns the player on every tick until key 12368 is
                                // held, then returns to 0 through tryMove.
                                if (GameScreen.isKeyDown(12368)) {
                                    player.setState(0);
                                    player.tryMove();
                                } else player.turn();
                                break done;
                            case 116:
                                // Frame 0 counts as even, so 116 can switch to 114 on its first
                                // frame.
                                if (player.frame % 2 == 0) player.setState(114);
                                break done;
                            case 117:
                                // moveCounter runs up to 51. At or below 37, each finished
                                // animation spawns actor 8 40 px above the box top. At exactly 37
                                // the overlay is removed. Above 50 the player is unhidden, saving
                                // and wantsGunFlag are raised, and the counter restarts.
                                if (++Actor.moveCounter > 50) {
                                    Actor.hidden = false;
                                    player.removeOverlay();
                                    Actor.flagSave = true;
                                    Actor.moveCounter = 0;
                                    Actor.wantsGunFlag = true;
                                    player.fall(0);
                                    // The player moves one tile toward a side that has two
                                    // non-solid cells on the row above posY, 2 and 3 columns out,
                                    // trying the left first. posX 100 and posY 200 test columns 3
                                    // and 2 on row 9. The player then faces back the way it moved.
                                    if (GameCanvas.getTile(player.posX / 20 - 2, player.posY / 20 - 1) != Actor.TILE_SOLID
                                            && GameCanvas.getTile(player.posX / 20 - 3, player.posY / 20 - 1) != Actor.TILE_SOLID) {
                                        player.posX -= 20;
                                        player.facingLeft = false;
                                    } else if (GameCanvas.getTile(player.posX / 20 + 2, player.posY / 20 - 1) != Actor.TILE_SOLID
                                            && GameCanvas.getTile(player.posX / 20 + 3, player.posY / 20 - 1) != Actor.TILE_SOLID) {
                                        player.posX += 20;
                                        player.facingLeft = true;
                                    }
                                } else if (Actor.moveCounter == 37) player.removeOverlay();
                                else if (Actor.moveCounter <= 37 && player.isAnimDone()) player.spawnActor(8, player.posX, player.bounds[1] - 40);
                                // The player holds still on every tick of 117, and 0x40 is raised
                                // once the animation has ended.
                                player.velY = player.velX = 0;
                                if (player.isAnimDone()) player.flags |= 0x40;
                                break done;
                            case 118:
                                player.velY = 0;
                                // When the animation ends, the player is shown again and input is
                                // cleared. hasNextStep chooses a jump in 25 and is consumed;
                                // otherwise the player falls.
                                if (player.isAnimDone()) {
                                    Actor.hidden = false;
                                    GameScreen.clearInput();
                                    if (Actor.hasNextStep) {
                                        player.setState(25);
                                        Actor.hasNextStep = false;
                                    } else player.fall(0);
                                }
                                break done;
                            case 120:
                            case 148:
                                player.accelY = player.accelX = player.velY = player.velX = 0;
                                if (player.isAnimDone()) {
                                    player.facingLeft = !player.facingLeft;
                                    player.velX = player.facingLeft ? -3328 : 3328;
                                    // On a solid body tile there is no upward speed, so the player falls
                                    // instead of queueing 40.
                                    player.velY = Actor.tileBody == Actor.TILE_SOLID ? 0 : -4352;
                                    if (player.velY == 0) player.fall(0);
                                    else player.queueState(40, 36);
                                }
                                break done;
                            case 124:
                                player.accelY = 1536;
                            // Case 124 reaches here after setting accelY. It is not 156, so it
                            // always takes the state-124 branch below and launches on every tick.
                            case 122:
                            case 123:
                            case 156:
                                // State 156 without a partner only waits, stopping vertical motion
                                // on a solid tile here.
                                if (player.state == 156 && player.attached == null) {
                                    if (Actor.tileHere == Actor.TILE_SOLID) player.accelY = player.velY = 0;
                                    break done;
                                }
                                if (player.state == 124) {
                                    player.launch();
                                    break done;
                                }
                                // 122, 123, and 156 with a partner, launch when their animation
                                // ends.
                                if (player.isAnimDone()) {
                                    player.flags |= 0x40;
                                    player.launch();
                                }
                                break done;
                            case 125:
                            case 126:
                                // States 125 and 126 forget touchedActor and hand over to
                                // finishRelease on each tick.
                                Actor.touchedActor = null;
                                player.finishRelease();
                                break done;
                            case 130:
                                if (player.frame == 1 && player.subFrame == 0) {
                                    if (player.attached.overlay != null) player.attached.removeOverlay();
                                    // On the first tick of frame 1, the speed aims at the
                                    // partner's position nine ticks ahead, covered in eight ticks.
                                    // A partner at fixedX 25600 moving 256 and a player at fixedX
                                    // 20480 give (25600 + 2304 - 20480) / 8 = 928, about 3.6 px
                                    // per tick.
                                    player.velX = (player.attached.fixedX + player.attached.velX * 9 - player.fixedX) / 8;
                                    player.velY = (player.attached.fixedY + player.attached.velY * 9 - player.fixedY) / 8;
                                }
                                if (player.isAnimDone()) {
                                    Actor.touchedActor = null;
                                    player.attach(null);
                                    // At the end the player detaches and flies off in 131 at 4608
                                    // forward and 5120 up.
                                    player.setState(131);
                                    player.velX = player.facingLeft ? -4608 : 4608;
                                    player.velY = -5120;
                                }
                                break done;
                            case 134:
                            case 135:
                                player.velY = player.velX = 0;
                                if (player.isAnimDone()) player.flags |= 0x40;
                                break done;
                            case 136:
                                if (player.isAnimDone()) player.flags |= 0x40;
                                break done;
                            case 143:
                                player.velY = player.velX = 0;
                                if (player.isAnimDone()) {
                                    // The partner's depth is set to one below the player's.
                                    if (player.attached != null) player.attached.depth = player.depth - 1;
                                    // After 143 comes 144, whose end drops the player into 47.
                                    player.setState(144);
                                }
                                break done;
                            case 149:
                                // depth is pinned at 99 on every tick of state 149.
                                player.depth = 99;
                                // Holding key 33024 leaves 149 for 150, which returns to 0 after
                                // its animation.
                                if (GameScreen.isKeyDown(33024)) player.setState(150);
                                break done;
                            case 150:
                                if (player.isAnimDone()) player.setState(0);
                                break done;
                            case 151:
                                // `standing` leaves at once. Otherwise counter drops on every
                                // tick, and the state holds only while it was above 0 and the tile
                                // here is 3. State 152 sets counter to 18, so that is 18 ticks.
                                if (Actor.standing) player.tryMove();
                                else if (player.counter-- > 0 && Actor.tileHere == 3) {
                                    if (GameScreen.isKeyDown(4112)) {
                                        player.facingLeft = true;
                                        player.setState(152);
                                    } else if (GameScreen.isKeyDown(8256)) {
                                        player.facingLeft = false;
                                        player.setState(152);
                                    } else if (GameScreen.isKeyPressed(16388) || (player.facingLeft && GameScreen.isKeyPressed(2)) || (!player.facingLeft && GameScreen.isKeyPressed(8))) {
                                        player.setState(20);
                                    }
                                } else {
                                    player.fall(0);
                                    // Falling out also moves the player 21 px down, just over one
                                    // 20 px tile.
                                    player.posY += 21;
                                }
                                break done;
                            case 152:
                                // The move runs at 2560, 10 px per tick, but is stopped by a tile
                                // of 12 or more on the side it heads to.
                                player.velX = player.facingLeft ? -2560 : 2560;
                                if (Actor.tileLeft >= 12 && player.velX < 0) player.velX = 0;
                                if (Actor.tileRight >= 12 && player.velX > 0) player.velX = 0;
                                // Standing ends the move through tryMove, and leaving tile 3 drops
                                // the player. A jump press leads to 20.
                                if (Actor.standing) player.tryMove();
                                else if (Actor.tileHere != 3) player.fall(0);
                                else if (!(GameScreen.isKeyPressed(16388) || (player.facingLeft && GameScreen.isKeyPressed(2)) || (!player.facingLeft && GameScreen.isKeyPressed(8)))) {
                                    // Holding a direction restarts 152 toward it. When the
                                    // animation is done, the player stops and returns to 151 with
                                    // counter 18.
                                    if (GameScreen.isKeyDown(4112)) {
                                        player.facingLeft = true;
                                        player.setState(152);
                                    } else if (GameScreen.isKeyDown(8256)) {
                                        player.facingLeft = false;
                                        player.setState(152);
                                    }
                                    if (player.isAnimDone()) {
                                        player.accelY = player.accelX = player.velY = player.velX = 0;
                                        player.counter = 18;
                                        player.setState(151);
                                    }
                                } else player.setState(20);
                                break done;
                            case 157:
                                // State 157 zeroes all motion, then shares the end check of 158
                                // and 159.
                                player.accelY = player.accelX = player.velY = player.velX = 0;
                            case 158:
                            case 159:
                                if (player.isAnimDone()) player.tryMove();
                                break done;
                            case 163:
                            case 164:
                            case 165:
                                if (player.isAnimDone()) {
                                    // Without a platform, the lift grows by one tile per climb
                                    // state: 163 rises 20 px, 164 rises 40 and 165 rises 60. With
                                    // a grabbed platform, the player goes 1 px below its top edge.
                                    if (Actor.grabbed == null) player.posY -= (player.state - 163 + 1) * 20;
                                    else player.posY = Actor.grabbed.bounds[1] + 1;
                                    // The player also moves half its box width forward: a box 24
                                    // px wide gives 12.
                                    player.posX += !player.facingLeft ? (player.bounds[2] - player.bounds[0]) / 2 : -(player.bounds[2] - player.bounds[0]) / 2;
                                    player.queueState(0, 9);
                                }
                                break done;
                            case 185:
                                if (player.isAnimDone()) player.setState(186);
                                break done;
                            case 186:
                                // These values are rewritten on every tick of 186: 682 up with an
                                // upward acceleration of 512, plus a sideways drift that goes left
                                // (-682, -1365) when flags is 0 and right otherwise.
                                player.velY = -682;
                                player.accelY = -512;
                                player.accelX = player.flags == 0 ? -1365 : 1365;
                                player.velX = player.flags == 0 ? -682 : 682;
                                if (player.isAnimDone()) player.setState(47);
                                break done;
                            case 187:
                                if (player.isAnimDone()) player.setState(188);
                                break done;
                            case 188:
                                player.velX = 0;
                                player.accelX = 0;
                                if (player.isAnimDone()) player.setState(0);
                                break done;
                            case 193:
                                // The overlay is removed on every tick of state 193.
                                player.removeOverlay();
                                if (player.isAnimDone()) {
                                    // 193 moves on to 209 with motion cleared when its animation
                                    // ends.
                                    player.velX = player.velY = 0;
                                    player.setState(209);
                                }
                                break done;
                            case 208:
                                // State 208 needs tile 7 in the next column on the facing side, on
                                // the posY row; without it the player stops in 209. Otherwise
                                // 16388 leads to 59, 33024 drops the player by its box height,
                                // direction keys move it at 512 (2 px per tick), and an idle end
                                // of animation settles in 209.
                                if (player.facingLeft && GameCanvas.getTile(player.posX / 20 - 1, player.posY / 20) != 7
                                        || !player.facingLeft && GameCanvas.getTile(player.posX / 20 + 1, player.posY / 20) != 7) {
                                    player.velX = 0;
                                    player.setState(209);
                                } else if (GameScreen.isKeyPressed(16388)) player.setState(59);
                                else if (GameScreen.isKeyPressed(33024)) {
                                    player.posY += player.bounds[3] - player.bounds[1];
                                    player.fall(0);
                                } else if (GameScreen.isKeyDown(4112)) {
                                    player.facingLeft = true;
                                    player.velX = -512;
                                } else if (GameScreen.isKeyDown(8256)) {
                                    player.facingLeft = false;
                                    player.velX = 512;
                                } else if (player.isAnimDone()) {
                                    player.setState(209);
                                    player.velX = 0;
                                }
                                break done;
                            case 209:
                                // 209 reads its keys only once the animation has ended. Direction
                                // keys start 208 toward that side, and the check below undoes that
                                // when no tile 7 lies ahead.
                                if (player.isAnimDone()) {
                                    player.flags |= 0x40;
                                    if (GameScreen.isKeyPressed(16388)) player.setState(59);
                                    else if (GameScreen.isKeyPressed(33024)) {
                                        player.posY += player.bounds[3] - player.bounds[1];
                                        player.fall(0);
                                    } else if (GameScreen.isKeyDown(4112)) {
                                        player.facingLeft = true;
                                        player.setState(208);
                                        player.velX = -512;
                                    } else if (GameScreen.isKeyDown(8256)) {
                                        player.facingLeft = false;
                                        player.setState(208);
                                        player.velX = 512;
                                    }
                                    if ((GameScreen.isKeyDown(4112) || GameScreen.isKeyDown(8256)) && ((player.facingLeft && GameCanvas.getTile(player.posX / 20 - 1, player.posY / 20) != 7)
                                            || (!player.facingLeft && GameCanvas.getTile(player.posX / 20 + 1, player.posY / 20) != 7))) {
                                        player.velX = 0;
                                        player.setState(209);
                                    }
                                }
                                break done;
                            case 230: {
                                int localTargetX = Actor.targetPos[0];
                                int localTargetY = Actor.targetPos[1];
                                // Within 8 px the player snaps to the target on that axis, one
                                // axis per tick. When both are within 8 the move ends in 47,
                                // targetPos is reset to 0,0 and hoverActor is released.
                                if (Math.abs(player.posX - localTargetX) <= 8 && Math.abs(player.posY - localTargetY) <= 8) {
                                    player.posX = localTargetX;
                                    player.posY = localTargetY;
                                    player.velX = 0;
                                    // After the snap, the player sinks at 512 in 47.
                                    player.velY = 512;
                                    player.setState(47);
                                    Actor.targetPos[0] = 0;
                                    Actor.targetPos[1] = 0;
                                    if (Actor.hoverActor != null && Actor.hoverActor.overlay != null) Actor.hoverActor.removeOverlay();
                                    Actor.hoverActor = null;
                                } else if (Math.abs(player.posX - localTargetX) <= 8) {
                                    player.posX = localTargetX;
                                    player.velX = 0;
                                } else if (Math.abs(player.posY - localTargetY) <= 8) {
                                    player.posY = localTargetY;
                                    player.velY = 0;
                                }
                                break done;
                            }
                            default:
                                // State 133 turns around at the end of its animation and moves 20
                                // px against its new facing.
                                if (player.state == 133 && player.isAnimDone()) {
                                    player.facingLeft = !player.facingLeft;
                                    player.posX += player.facingLeft ? 20 : -20;
                                }
                                if (player.isAnimDone()) {
                                    // State 174 leaves in 25 on a jump key. Other states use
                                    // tryMove and fall if it fails, while 174 simply stays when
                                    // tryMove fails.
                                    if (player.state == 174 && (GameScreen.isKeyPressed(16388) || GameScreen.isKeyPressed(8) || GameScreen.isKeyPressed(2))) player.setState(25);
                                    else if (!player.tryMove() && player.state != 174) player.fall(0);
                                }
                                break done;
                        }
                        // Standing states that left the switch pick their next ground action here.
                        if (GameScreen.isKeyDown(12378)) {
                            player.velY = 0;
                            // Key 12378 leads to 52 when key 4114 (facing right) or 8264 (facing
                            // left) is also held, and to 48 otherwise.
                            if ((!player.facingLeft && GameScreen.isKeyDown(4114)) || (player.facingLeft && GameScreen.isKeyDown(8264))) player.setState(52);
                            else player.setState(48);
                        } else if (GameScreen.isKeyDown(33024)) {
                            // While standing, key 33024 queues 0 with 8193 and turns the player
                            // around instead of falling.
                            if (Actor.standing) {
                                player.queueState(0, 8193);
                                player.facingLeft = !player.facingLeft;
                                player.velY = 0;
                                GameScreen.clearInput();
                            } else player.fall(2560);
                        } else if (GameScreen.isKeyPressed(65568)) {
                            // A press of 65568 leads to 79. With no key, the player returns to 50,
                            // which brings it back to this block on the next tick.
                            player.setState(79);
                            player.velY = 0;
                        } else {
                            player.setState(50);
                            player.velY = 0;
                        }
                        break done;
                    }
                    // Jump and fall states.
                    if (Actor.skipRequested) {
                        player.setState(0);
                        break done;
                    }
                    // The jump and fall states request snapping, movement and shooting, weaponType
                    // 2 adds the crouch request, and gravity is 1536.
                    Actor.wantsMove = true;
                    Actor.canSnapPlayer = true;
                    Actor.wantsGun = true;
                    if (Actor.weaponType == 2) Actor.wantsCrouch = true;
                    player.accelY = 1536;
                    // Launch speeds are set once, on the first tick of frame 1, and state 22,
                    // entered from 71 with its own speeds, is skipped. Horizontal: 27 goes 1152
                    // backward, 18 goes 4864 forward, 40 goes 3328, 26 has none, and the rest go
                    // 2304. Vertical: 132 gets 5888 up, 40 gets 4352, 18 gets 7680 and the rest
                    // get 5120.
                    if (player.frame == 1 && player.subFrame == 0 && player.state != 22) {
                        if (player.state == 27) player.velX = player.facingLeft ? 1152 : -1152;
                        else if (player.state == 18) player.velX = player.facingLeft ? -4864 : 4864;
                        else if (player.state == 40) player.velX = player.facingLeft ? -3328 : 3328;
                        else if (player.state == 26) player.velX = 0;
                        else player.velX = player.facingLeft ? -2304 : 2304;
                        if (player.state == 132) player.velY = -5888;
                        else if (player.state == 40) player.velY = -4352;
                        else if (player.state == 18) player.velY = -7680;
                        else player.velY = -5120;
                        // Jumping in 24 off a kind-4 partner in state 114 goes faster, 3072
                        // forward and 5888 up, and detaches. bonusReady, set while hanging in 94,
                        // turns this into a straight rise of 6656, 26 px per tick, and is
                        // consumed.
                        if (player.attached != null && player.state == 24 && player.attached.kind == 4 && player.attached.state == 114) {
                            player.velX = player.facingLeft ? -3072 : 3072;
                            player.velY = -5888;
                            player.attached = null;
                            if (Actor.bonusReady) {
                                player.velX = 0;
                                player.velY = -6656;
                                Actor.bonusReady = false;
                            }
                        }
                    }
                    // Against a grabbable wall, the wall trigger of states 19, 39 and 47 applies
                    // here too. It can fire only for the states that raised wantsSpecial.
                    if (player.canGrab()) {
                        if (Actor.wantsSpecial && player.prevState != 144 && player.linkId != 0 && !Actor.noBonus
                                && (!player.facingLeft ? Actor.tileRight == Actor.TILE_SOLID : Actor.tileLeft == Actor.TILE_SOLID)) {
                            player.linkId = 0;
                            player.accelY = player.accelX = player.velY = player.velX = 0;
                            if (player.facingLeft) player.posX = player.bounds[0] / 20 * 20 + 1;
                            else player.posX = player.bounds[2] / 20 * 20 + 20 - 1;
                            player.spawnChild(7, 6, 23, 201);
                            Actor.spawned.facingLeft = player.facingLeft;
                            Actor.spawned.fixedX = player.posX << 8;
                            Actor.spawned.fixedY = player.posY << 8;
                            Actor.spawned.posX = player.posX;
                            Actor.spawned.posY = player.posY;
                            Actor.spawned.accelY = Actor.spawned.accelX = Actor.spawned.velY = Actor.spawned.velX = 0;
                            Actor.spawned.updateBox();
                            GameCanvas.addEntity(Actor.spawned);
                            player.setState(148);
                            break done;
                        }
                        // These jumps keep only 512 of horizontal speed once they reach the wall
                        // without the trigger.
                        if (player.state == 24 || player.state == 27 || player.state == 18 || player.state == 22) {
                            player.velX = player.velX > 0 ? 512 : -512;
                        }
                    }
                    // With tileBody 20 or above any upward motion is cancelled by a fall.
                    if (Actor.tileBody >= 20 && player.velY < 0) player.fall(0);
                    // State 131 clears input and turns off snapping on every tick.
                    if (player.state == 131) GameScreen.clearInput();
                    if (player.state == 131) Actor.canSnapPlayer = false;
                    // While falling, tiles of 12 or more settle the player.
                    if (player.velY > 0 && (Actor.tileHere >= 12 && Actor.tileAbove >= 12 && Actor.tileAbove != 23 || Actor.tileHere >= 12 || Actor.tileBelow >= 12)) {
                        player.settle(false);
                    }
                    // The end of the animation queues the landing, both with 36: 19 after the long
                    // jump of 18, and 47 after the others.
                    if (player.isAnimDone()) {
                        if (player.state == 18) player.queueState(19, 36);
                        else player.queueState(47, 36);
                        player.setSolid(true);
                    }
                    break done;
                }
                // The head-tile test: a solid tile at head height (posY minus box height) in the
                // posX column, with a non-solid tile in the row just above posY's, starts state
                // 86. posY 100 with a 40 px box tests rows 3 and 4.
                if (GameCanvas.getTile(player.posX / 20, (player.posY - (player.bounds[3] - player.bounds[1])) / 20) == Actor.TILE_SOLID
                        && GameCanvas.getTile(player.posX / 20, player.posY / 20 - 1) != Actor.TILE_SOLID) {
                    player.setState(86);
                    break done;
                }
            }
            if (player.state == 87 && Actor.skipRequested) player.setState(0);
            if (player.state == 87) player.velX = 0;
            // Key 33024 while touching keeps position but drops the overlay. Otherwise a failed
            // tryMove drops the overlay and the action request, and the player falls unless
            // skipRequested is set.
            if (GameScreen.isKeyDown(33024) && player.isTouching()) {
                player.overlay = null;
            } else if (!player.tryMove()) {
                player.overlay = null;
                Actor.wantsAction = false;
                if (!Actor.skipRequested) player.fall(0);
            }
        }
        // An overlay in state 20 is dropped, except in states 117 and 12.
        if (player.state != 117 && player.state != 12 && player.overlay != null && player.overlay.state == 20) player.overlay = null;
        // && binds tighter than ||, so this reads as (tileHere != 2 and tileBody != 2 and not
        // inside) or state 134 or state 135. States 134 and 135 always get the shared handling.
        // Every other state that fails the first part goes to state 54 instead.
        if (Actor.tileHere != 2 && Actor.tileBody != 2 && !player.isInside() || player.state == 134 || player.state == 135) {
            // tileBody 6 or tileHere 6 sends message 18 on every tick spent there.
            if (Actor.tileBody == 6 || Actor.tileHere == 6) player.applyEffect(18, 0, 0, player);
            // Flag 8 of mode cancels the crouch request for one tick and is consumed; mode 0
            // becomes 1.
            if ((player.mode & 8) != 0) {
                Actor.wantsCrouch = false;
                player.mode &= ~8;
            } else if (player.mode == 0) player.mode = 1;
            // Flag 4 of mode is also consumed in one tick, and while set it skips the crouch
            // handling entirely.
            if ((player.mode & 4) != 0) player.mode &= ~4;
            else if (Actor.wantsCrouch) {
                // Flag 2 of weaponFlags makes the crouch request handle hoverActor.
                if ((Actor.weaponFlags & 2) != 0) {
                    // A hoverActor whose animation has ended is released first.
                    if (Actor.hoverActor != null && Actor.hoverActor.isAnimDone()) {
                        Actor.hoverActor.removeOverlay();
                        Actor.hoverActor = null;
                    }
                    // In mode 0 or 1 the request only hops. In higher modes, moveTo gets the box
                    // centre in fixed point: (bounds[0] + bounds[2]) << 7 is the midpoint shifted
                    // by 8, so bounds 100 and 120 give 28160, which is 110 << 8.
                    if (player.mode < 2) player.hop(0);
                    else {
                        player.moveTo((player.bounds[0] + player.bounds[2]) << 7, (player.bounds[1] + player.bounds[3]) << 7);
                        if (Actor.hoverActor != null) {
                            // The marker overlay on hoverActor is spawned once and kept at the
                            // centre of its box.
                            if (Actor.hoverActor.overlay == null) {
                                Actor.hoverActor.spawnActorAt(13, 12, 8, Actor.hoverActor.depth + 1);
                                Actor.hoverActor.overlay.facingLeft = false;
                            }
                            Actor.hoverActor.overlay.posX = (Actor.hoverActor.bounds[0] + Actor.hoverActor.bounds[2]) / 2;
                            Actor.hoverActor.overlay.posY = (Actor.hoverActor.bounds[1] + Actor.hoverActor.bounds[3]) / 2;
                            // hoverActor is released when it lies on the side the player faces and
                            // its linkId (when it is on the left) or stepLeft (when it is on the
                            // right) is negative.
                            if ((Actor.hoverActor.posX < player.posX && Actor.hoverActor.linkId < 0 && player.facingLeft)
                                    || (Actor.hoverActor.posX > player.posX && Actor.hoverActor.stepLeft < 0 && !player.facingLeft)) {
                                Actor.hoverActor.removeOverlay();
                                Actor.hoverActor = null;
                            }
                        }
                    }
                }
                // Key 1, or 65568 while standing, unless attached to a kind-8 entity in state 3.
                // Key 1 hops with 2 and key 65568 with 0.
                if ((GameScreen.isKeyPressed(1) || (GameScreen.isKeyPressed(65568) && Actor.standing))
                        && (player.attached == null || player.attached.kind != 8 || player.attached.state != 3)) {
                    // These hops act on GameCanvas.player.
                    if (GameScreen.isKeyPressed(1)) GameCanvas.player.hop(2);
                    if (GameScreen.isKeyPressed(65568)) GameCanvas.player.hop(0);
                    if (Actor.weaponType == 0 && GameScreen.isKeyPressed(65568)) {
                        player.velX = player.velY = player.accelY = 0;
                        // With weaponType 0, states 87, 34 and 93 go to 93 and the rest to 74. Body
                        // tiles above 12 always end in 93.
                        player.setState(player.state != 87 && player.state != 34 && player.state != 93 ? 74 : 93);
                        player.clearState();
                        if (Actor.tileBody > 12) player.setState(93);
                    } else if (Actor.weaponType != 8 && !(Actor.weaponType == 1 && Actor.shotsLeft > 0) || player.state == 115 || !GameScreen.isKeyPressed(65568)) {
                        // With weaponType 2 and key 1, a movable hoverActor starts 122 when
                        // standing or 124 in the air. An immovable one is released.
                        if (Actor.weaponType == 2 && GameScreen.isKeyPressed(1)) {
                            if (Actor.hoverActor != null) {
                                if (Actor.hoverActor.isMoveableState()) {
                                    if (Actor.standing) {
                                        player.velX = player.velY = player.accelY = 0;
                                        player.setState(122);
                                    } else player.setState(124);
                                } else {
                                    Actor.hoverActor.removeOverlay();
                                    Actor.hoverActor = null;
                                }
                            }
                            // bonusCounter is set to 8 on every key-1 press with weaponType 2, with
                            // or without a focus.
                            Actor.bonusCounter = 8;
                        }
                    } else {
                        // Aiming in 115 starts with the player stopped and input cleared, then
                        // turns the player once.
                        player.velX = player.velY = player.accelY = 0;
                        player.setState(115);
                        GameScreen.clearInput();
                        Actor.aimAngle = 90;
                        // aimAngle 90 starts the frame at (90 - 30 + 10) / 20 = 3.
                        player.frame = (Actor.aimAngle - 30 + 10) / 20;
                        player.updateBox();
                        player.turn();
                    }
                }
            }
            // Body tiles 7 and 9 never allow the action keys.
            if (Actor.tileBody == 7 || Actor.tileBody == 9) Actor.wantsAction = false;
            if (Actor.wantsAction) {
                // A press of key 16398 opens the jump checks. A touched kind-16 actor with key
                // 16388 and support gives 26. Otherwise a jump needs the tile above the box top,
                // in its middle column, to be 12 or less. Input is cleared afterwards whether or
                // not a jump starts.
                if (GameScreen.isKeyPressed(16398)) {
                    if (Actor.touchedActor != null && Actor.touchedActor.kind == 16 && GameScreen.isKeyPressed(16388) && (Actor.standing || Actor.grabbed != null)) {
                        player.setState(26);
                        player.velY = 0;
                    } else if (GameCanvas.getTile((player.bounds[0] + player.bounds[2]) / 2 / 20, player.bounds[1] / 20 - 1) <= 12
                            && (GameScreen.isKeyPressed(16388) || (player.facingLeft && GameScreen.isKeyPressed(2))
                            || (!player.facingLeft && GameScreen.isKeyPressed(8)))) {
                        player.velY = 0;
                        // A running bonus uses state 4, and states 16 and 17 use 18. States 87, 36
                        // and 34 use 23 only after repeating the head check. The rest use 23 when
                        // standing or on a platform, else 24.
                        if (GameCanvas.bonusTimer > 0) player.setState(4);
                        else if (player.state != 16 && player.state != 17) {
                            if (player.state != 87 && player.state != 36 && player.state != 34) {
                                if (Actor.standing || Actor.grabbed != null) player.setState(23);
                                else player.setState(24);
                            } else if (GameCanvas.getTile((player.bounds[0] + player.bounds[2]) / 2 / 20, player.bounds[1] / 20 - 1) <= 12) player.setState(23);
                        } else {
                            // States 16 and 17 jump in 18 and clear input at once.
                            player.setState(18);
                            GameScreen.clearInput();
                        }
                    }
                    GameScreen.clearInput();
                } else if (((player.facingLeft && GameScreen.isKeyRepeat(8256)) || (!player.facingLeft && GameScreen.isKeyRepeat(4112))) && GameCanvas.bonusTimer > 0) {
                    // With a bonus running, a repeating key 8256 while facing left, or 4112 while
                    // facing right, starts 27, whose launch goes backward.
                    player.setState(27);
                    player.velX = player.velY = 0;
                }
            }
            // Key 33024 on tile 7 in state 86 or 87 leads to 193.
            if (Actor.tileHere == 7 && (player.state == 87 || player.state == 86) && GameScreen.isKeyPressed(33024)) player.setState(193);
            if (Actor.wantsMove) {
                // Tile 10 queues 57 with 137 and stops the player.
                if (Actor.tileHere == 10) {
                    player.queueState(57, 137);
                    player.velX = player.velY = player.accelY = 0;
                } else if (Actor.tileBody != 9 && Actor.tileBodyAbove != 9 || Actor.tileAbove != 9) {
                    // The snap check covers every case except tileAbove 9 together with a 9 in
                    // tileBody or tileBodyAbove. There, instead, the player queues 57 with 40 on a
                    // press of 16388 or in state 47. A snap request stops all motion at a tall
                    // wall or an edge.
                    if (Actor.canSnapPlayer && (player.facesTallWall() || player.isOnEdge())) player.velX = player.velY = player.accelY = 0;
                } else if (GameScreen.isKeyPressed(16388) || player.state == 47) {
                    player.queueState(57, 40);
                    player.velX = player.velY = player.accelY = 0;
                }
            }
            // Key 33024 drops the player with 2560, and a kind-12 overlay is removed.
            if (Actor.wantsFocus && GameScreen.isKeyPressed(33024)) {
                player.fall(2560);
                if (player.overlay != null && player.overlay.kind == 12) player.removeOverlay();
            }
            // A left or right request with its key held hops the player one tile forward: 20 px at
            // once, then 1536 forward and 512 up, with 47 queued.
            if ((Actor.wantsLeft && GameScreen.isKeyDown(4112)) || (Actor.wantsRight && GameScreen.isKeyDown(8256))) {
                player.queueState(47, 32);
                player.posX += player.facingLeft ? -20 : 20;
                player.velX = player.facingLeft ? -1536 : 1536;
                player.velY = -512;
            }
            // A special key arms linkId for the wall trigger and is consumed from input.
            if (Actor.wantsSpecial && (GameScreen.isKeyDown(16388) || GameScreen.isKeyPressed(16388) || (player.facingLeft && (GameScreen.isKeyDown(8264) || GameScreen.isKeyPressed(8264))) || (!player.facingLeft && (GameScreen.isKeyDown(4114) || GameScreen.isKeyPressed(4114))))) {
                player.linkId = 1;
                GameScreen.clearInput();
            }
            // On body tile 5, wantsGun pins the player in 42 at the middle of its top row.
            if (Actor.wantsGun && Actor.tileBody == 5) {
                player.setState(42);
                player.accelY = player.accelX = player.velY = player.velX = 0;
                player.posY = player.bounds[1] / 20 * 20 + 10;
            }
            // Tiles 12, 13 and 24 to 27 settle the player at once; tiles 14 to 17 do so only with
            // a press of 33024. States 29, 23 and 24 are exempt.
            if ((Actor.tileHere == 13
                    || Actor.tileHere == 12
                    || Actor.tileHere == 24
                    || Actor.tileHere == 25
                    || Actor.tileHere == 26
                    || Actor.tileHere == 27
                    || (Actor.tileHere >= 14 && Actor.tileHere <= 17 && GameScreen.isKeyPressed(33024)))
                    && (player.state != 29 && player.state != 23 && player.state != 24)) player.settle(false);
            // Key 65568 at exitId 0 or above starts an exit move. Exit 0 rises in 185 and returns;
            // other exits slide in 187 at 2218 with 1365 acceleration, to the right when flags is
            // 0.
            if (Actor.exitId >= 0 && GameScreen.isKeyPressed(65568)) {
                if (Actor.exitId == 0) {
                    player.setState(185);
                    player.accelX = player.velX = 0;
                    player.velY = -682;
                    player.accelY = -512;
                    return;
                }
                player.setState(187);
                player.accelY = player.velY = 0;
                player.velX = player.flags == 0 ? 2218 : -2218;
                player.accelX = player.flags == 0 ? 1365 : -1365;
            }
            return;
        }
        // Reached only when the area test of the shared handling fails. That happens on tile 2, on
        // body tile 2, or when isInside() is true, with the state not 134 or 135. The player then dies
        // in state 54 with vertical speed and accelY cleared.
        player.velY = player.accelY = 0;
        player.setState(54);
    }

    /**
     * Runs one tick of a level entity's interaction state machine. It tests the entity's box
     * against GameCanvas.player and the static support flags, or against other entities in
     * GameCanvas.sortedEntities, and moves the entity and its partner through chains of states.
     * Partners are found lazily by linkId or partnerId through findEntityById. States not listed
     * do nothing.
     */
    public static void applyTouchInteraction(Actor entity) {
        switch (entity.state) {
            case 0:
            case 4:
                // Needs `standing` or a grabbed platform, overlap with the player, and player mode
                // exactly 2.
                if ((Actor.standing || Actor.grabbed != null) && Actor.overlaps(GameCanvas.player.bounds, entity.bounds) && GameCanvas.player.mode == 2) {
                    // Key 16388 held while not dying starts the use. With linkId -1 the key is
                    // only consumed.
                    if (GameScreen.isKeyDown(16388) && GameCanvas.player.state != 54) {
                        if (entity.linkId != -1) {
                            // count 0 attaches the linked entity at once. Any other count sets
                            // letterboxTarget to 120; count 1 then attaches through the check below,
                            // retried every tick of state 6.
                            if (entity.count == 0) {
                                Actor linked;
                                // count 0 attaches only when the id resolves; either way the
                                // player enters 6 below.
                                if ((linked = GameCanvas.findEntityById(entity.linkId)) != null) GameCanvas.player.attach(linked);
                            } else GameCanvas.letterboxTarget = 120;
                            // The player is stopped, moved to the entity's x and put into state 6
                            // only once; later ticks of the held key skip this.
                            if (GameCanvas.player.state != 6) {
                                GameCanvas.player.accelY = GameCanvas.player.accelX = GameCanvas.player.velY = GameCanvas.player.velX = 0;
                                GameCanvas.player.posX = entity.posX;
                                GameCanvas.player.setState(6);
                            }
                        }
                        GameScreen.clearInput();
                    }
                    if (entity.linkId != -1 && entity.count == 1 && GameCanvas.player.state == 6) {
                        if (GameCanvas.player.isAnimDone()) GameCanvas.player.flags |= 0x40;
                        Actor linked;
                        if ((linked = GameCanvas.findEntityById(entity.linkId)) != null) GameCanvas.player.attach(linked);
                    }
                }
                // A partner of kind 4 in state 39 sends this entity to 18. From 18 it returns to
                // 3, then goes to 5 once the partner reaches 42, and from 5 back to 4.
                if (entity.partnerId != -1 && entity.attached != null && entity.attached.kind == 4 && entity.attached.state == 39) {
                    entity.setState(18);
                    return;
                }
                return;
            case 1:
            case 3:
                // A press of key 16388 over a linked entity is consumed, so later checks this tick
                // do not see it.
                if (entity.linkId != -1 && GameScreen.isKeyPressed(16388) && Actor.overlaps(GameCanvas.player.bounds, entity.bounds)) GameScreen.clearInput();
                // The partner (partnerId) is looked up lazily, once per tick while none is attached.
                if (entity.attached == null && entity.partnerId != -1) entity.attach(GameCanvas.findEntityById(entity.partnerId));
                if (entity.attached != null && entity.attached.kind == 4 && entity.attached.state == 42) {
                    entity.setState(5);
                    return;
                }
                return;
            case 5:
                if (entity.isAnimDone()) {
                    entity.setState(4);
                    return;
                }
                return;
            case 6:
                // Key 16388 held over the entity, with the entity's posY less than the player's
                // plus 5, sets focusSprite and sends effect 19 carrying this state, 6.
                if (GameScreen.isKeyDown(16388) && Actor.overlaps(GameCanvas.player.bounds, entity.bounds) && entity.posY - GameCanvas.player.posY < 5) {
                    GameCanvas.focusSprite = entity;
                    GameCanvas.player.applyEffect(19, entity.state, 0, entity);
                    GameScreen.clearInput();
                }
                return;
            case 9:
            case 11:
                if (entity.isAnimDone()) {
                    // 9 and 11 only raise flag 0x40 once their animation has ended.
                    entity.flags |= 0x40;
                    return;
                }
                return;
            case 15:
                // On frame 0, subFrame 0, the box is refreshed and its area stops blocking; state
                // 17 makes it block again before removal.
                if (entity.frame == 0 && entity.subFrame == 0) {
                    entity.updateBox();
                    entity.setBlocking(entity.bounds, false);
                }
                // On each tick that the tile at the box top is above 12, the box top is raised one
                // tile.
                if (GameCanvas.getTile(entity.posX / 20, entity.bounds[1] / 20) > 12) entity.bounds[1] -= 20;
                if (Actor.overlaps(GameCanvas.player.bounds, entity.bounds)) {
                    entity.setState(16);
                    // Touching the player starts the countdown from count.
                    entity.counter = entity.count;
                    return;
                }
                return;
            case 16:
                // The counter must go below 0: count 3 gives 3, 2, 1, 0, -1, so state 17 begins
                // after at least 4 ticks, once the animation has also ended.
                entity.counter--;
                if (entity.counter < 0 && entity.isAnimDone()) {
                    entity.setState(17);
                    return;
                }
                return;
            case 17:
                // The area blocks again on frame 1, and the entity is removed when its animation
                // ends.
                if (entity.frame == 1 && entity.subFrame == 0) entity.setBlocking(entity.bounds, true);
                if (entity.isAnimDone()) GameCanvas.removeEntity(entity);
                return;
            case 18:
                if (entity.isAnimDone()) {
                    entity.setState(3);
                    return;
                }
                return;
            case 19:
                entity.updateBox();
                // Overlap needs `standing` or a grabbed platform.
                if ((Actor.standing || Actor.grabbed != null)
                        && Actor.overlaps(GameCanvas.player.bounds, entity.bounds)) {
                    // Key 65568 removes the marker, starts 20 and pins the player, stopped, in 136
                    // at the entity's x.
                    if (GameScreen.isKeyDown(65568)) {
                        if (entity.overlay != null) entity.removeOverlay();
                        entity.setState(20);
                        GameCanvas.player.setState(136);
                        GameCanvas.player.accelY = GameCanvas.player.velY = GameCanvas.player.accelX = GameCanvas.player.velX = 0;
                        GameCanvas.player.posX = entity.posX;
                    } else {
                        // Marker overlay spawned once and shown 22 px above the box top. It is
                        // hidden again with 0x80 when the player leaves.
                        if (entity.overlay == null) entity.spawnActorAt(12, 11, 4, 302);
                        entity.overlay.flags &= ~0x80;
                        entity.overlay.posY = entity.bounds[1] - 22;
                        entity.overlay.posX = entity.posX;
                        entity.overlay.facingLeft = false;
                    }
                } else if (entity.overlay != null) entity.overlay.flags |= 0x80;
                return;
            case 20:
                if (entity.isAnimDone()) {
                    // When 20 ends, bonusCounter starts at 8 and the player moves to 137 with
                    // animation 17, 45.
                    Actor.bonusCounter = 8;
                    entity.setState(21);
                    GameCanvas.player.setState(137);
                    GameCanvas.player.setAnim(17, 45);
                }
                return;
            case 21:
                // In 21, key 65568 moves on to 22 with the player in 138. Otherwise, a
                // bonusCounter at 0 or below returns the player through tryMove and sends the
                // entity to 23 and then 19.
                if (GameScreen.isKeyDown(65568)) {
                    GameCanvas.player.removeOverlay();
                    GameCanvas.player.setState(138);
                    entity.setState(22);
                } else if (Actor.bonusCounter <= 0) {
                    GameCanvas.player.removeOverlay();
                    GameCanvas.player.tryMove();
                    entity.setState(23);
                }
                return;
            case 22:
                if (entity.isAnimDone()) {
                    Actor linked;
                    if (entity.linkId != -1 && (linked = GameCanvas.findEntityById(entity.linkId)) != null) {
                        // The music cue and addLatch(1) run only when isLatchUnset(1) reports true.
                        if (GameCanvas.isLatchUnset(1)) {
                            GameCanvas.addLatch(1);
                            GameCanvas.playMusic(-1);
                        }
                        linked.setState(5);
                        linked.flags |= 0x10;
                    }
                    // The countdown of 24 starts from count, and this entity also takes flag 0x10.
                    entity.counter = entity.count;
                    entity.setState(24);
                    entity.flags |= 0x10;
                }
                return;
            case 23:
                if (entity.isAnimDone()) entity.setState(19);
                return;
            case 24:
                // The countdown ends at 0 or below, or at once when the player is in state 7.
                entity.counter--;
                if (GameCanvas.player.state == 7) entity.counter = 0;
                if (entity.counter <= 0) {
                    entity.setState(25);
                }
                return;
            case 25:
                if (entity.isAnimDone()) {
                    Actor linked;
                    // At the end of 25, the linked entity goes to 18 and this one returns to 19
                    // with counter cleared.
                    if (entity.linkId != -1 && (linked = GameCanvas.findEntityById(entity.linkId)) != null) linked.setState(18);
                    entity.setState(19);
                    entity.counter = 0;
                }
                return;
            case 26:
                // A standing player crossing it, outside states 16 and 17, keeps 60 percent of its
                // horizontal speed per tick: 3328 becomes 1996, then 1197.
                if (Actor.standing && GameCanvas.player.state != 16 && GameCanvas.player.state != 17 && Actor.overlaps(GameCanvas.player.bounds, entity.bounds)) GameCanvas.player.velX = GameCanvas.player.velX * 60 / 100;
                return;
            case 28:
                if (entity.isAnimDone()) {
                    // prepare runs once as 28 hands over to 29, which removes the entity.
                    entity.prepare();
                    entity.setState(29);
                }
                return;
            case 29:
                if (entity.isAnimDone()) GameCanvas.removeEntity(entity);
                return;
            case 30:
                if (entity.frame == 0 && entity.subFrame == 0) {
                    entity.updateBox();
                    entity.setBlocking(entity.bounds, false);
                }
                // Tested against the player's hitBox, not its bounds.
                if ((Actor.standing || Actor.grabbed != null) && Actor.overlaps(GameCanvas.player.hitBox, entity.bounds)) GameCanvas.player.setState(11);
                return;
            case 31:
                if (entity.frame == 1 && entity.subFrame == 0) {
                    entity.updateBox();
                    entity.setBlocking(entity.bounds, true);
                }
                // Like 35, state 31 blocks its area on frame 1 and is removed when its animation
                // ends.
                if (entity.isAnimDone()) GameCanvas.removeEntity(entity);
                return;
            case 32:
            case 33:
            case 34:
                // A player that touches it while in the air or in 37, 65 or 66 falls at 2560,
                // unless it is already in 47.
                if (GameCanvas.player.state != 47) {
                    if ((Actor.isAirState(GameCanvas.player.state) || GameCanvas.player.state == 37 || GameCanvas.player.state == 65 || GameCanvas.player.state == 66) && Actor.overlaps(GameCanvas.player.bounds, entity.bounds)) GameCanvas.player.fall(2560);
                }
                if (Actor.overlaps(GameCanvas.player.bounds, entity.bounds)) {
                    // States 33 and 34 send effect 4 on contact; 32 does not.
                    if (entity.state != 32) GameCanvas.player.applyEffect(4, 0, 0, entity);
                }
                return;
            case 35:
                if (entity.frame == 1 && entity.subFrame == 0) {
                    entity.updateBox();
                    entity.setBlocking(entity.bounds, true);
                }
                if (entity.isAnimDone()) GameCanvas.removeEntity(entity);
                return;
            case 38:
                if (entity.isAnimDone()) entity.setState(36);
                return;
            case 39:
                if (entity.attached == null && entity.linkId != -1) entity.attach(GameCanvas.findEntityById(entity.linkId));
                // An active attack on its box hits it. The attack timer goes to 2, bonusCounter
                // ends at 15, and this entity and its partner move to 40 and 37.
                if (Actor.playerAttackActive() && Actor.overlaps(entity.bounds, GameCanvas.player.hitBox)) {
                    GameCanvas.player.setAttackTimer(2);
                    Actor.bonusCounter = 0;
                    Actor.bonusCounter += 15;
                    GameCanvas.playMusic(-1);
                    entity.setState(40);
                    if (entity.attached != null) entity.attached.setState(37);
                }
                return;
            case 40:
                // When isDone reports true, the latch-4 cue plays once, bonusCounter is cleared,
                // and the pair moves to 41 and 38. If bonusCounter runs out first, the pair
                // returns to 39 and 36.
                if (entity.isDone()) {
                    if (GameCanvas.isLatchUnset(4)) {
                        GameCanvas.addLatch(4);
                        GameCanvas.playMusic(-1);
                    }
                    Actor.bonusCounter = 0;
                    entity.setState(41);
                    if (entity.attached != null) entity.attached.setState(38);
                } else if (Actor.bonusCounter <= 0) {
                    entity.setState(39);
                    if (entity.attached != null) entity.attached.setState(36);
                }
                return;
            case 41:
                // A kind-4 entity in state 55 over it switches it to 53, but if the animation also
                // ends this tick, the later setState(42) wins.
                for (int i = 0; i < GameCanvas.sortedCount; i++) {
                    if (GameCanvas.sortedEntities[i].kind == 4 && GameCanvas.sortedEntities[i].state == 55 && Actor.overlaps(entity.bounds, GameCanvas.sortedEntities[i].bounds)) {
                        entity.setState(53);
                        break;
                    }
                }
                if (entity.isAnimDone()) {
                    entity.savedCount = entity.count;
                    entity.setState(42);
                }
                return;
            case 42:
                // The post-decrement waits count + 1 ticks: count 2 is seen as 2, 1 and then 0. On
                // that third tick count is restored from savedCount and 43 begins.
                if (entity.count-- <= 0) {
                    entity.count = entity.savedCount;
                    entity.setState(43);
                }
                return;
            case 43:
                // A kind-3 entity in state 0 over it leads to 44. As in 41, an animation ending on
                // the same tick overrides this with 39.
                for (int i = 0; i < GameCanvas.sortedCount; i++) {
                    if (GameCanvas.sortedEntities[i].kind == 3 && GameCanvas.sortedEntities[i].state == 0 && Actor.overlaps(entity.bounds, GameCanvas.sortedEntities[i].bounds)) {
                        entity.setState(44);
                        break;
                    }
                }
                if (entity.isAnimDone()) {
                    entity.setState(39);
                }
                return;
            case 44:
                // Any kind-3 entity in state 0 that does not overlap it moves it to 45.
                for (int i = 0; i < GameCanvas.sortedCount; i++) {
                    if (GameCanvas.sortedEntities[i].kind == 3 && GameCanvas.sortedEntities[i].state == 0 && !Actor.overlaps(entity.bounds, GameCanvas.sortedEntities[i].bounds)) {
                        entity.setState(45);
                    }
                }
                return;
            case 45:
                if (entity.isAnimDone()) {
                    entity.setState(39);
                }
                return;
            case 47:
                // State 47 links lazily, and only while its own flag 0x10 is set.
                if (entity.attached == null && entity.linkId != -1 && (entity.flags & 0x10) != 0) entity.attach(GameCanvas.findEntityById(entity.linkId));
                // Variant 1 waits for the partner's state 39 and other variants wait for 42,
                // before moving to 48.
                if (entity.variant == 1) {
                    if (entity.attached != null && entity.attached.kind == 4 && entity.attached.state == 39) entity.setState(48);
                } else if (entity.attached != null && entity.attached.kind == 4 && entity.attached.state == 42) {
                    entity.setState(48);
                }
                // hitBox contact kills the player.
                if (Actor.overlaps(GameCanvas.player.bounds, entity.hitBox)) {
                    entity.accelY = entity.velY = 0;
                    GameCanvas.player.setState(54);
                }
                return;
            case 48:
                if (entity.isAnimDone()) {
                    entity.setState(49);
                }
                return;
            case 49:
                if (entity.variant == 1 && entity.attached == null && entity.linkId != -1 && (entity.flags & 0x10) != 0 && entity.variant == 1 && entity.attached == null && entity.linkId != -1) entity.attach(GameCanvas.findEntityById(entity.linkId));
                // In 49 the roles swap: variant 1 waits for 42 and goes straight to 51, while
                // other variants wait for 39 and pass through 50.
                if (entity.variant == 1) {
                    if (entity.attached != null && entity.attached.kind == 4 && entity.attached.state == 42) entity.setState(51);
                } else if (entity.attached != null && entity.attached.kind == 4 && entity.attached.state == 39) {
                    entity.setState(50);
                }
                if (Actor.overlaps(GameCanvas.player.bounds, entity.hitBox)) {
                    // Like 47, state 49 kills the player on hitBox contact.
                    entity.accelY = entity.velY = 0;
                    GameCanvas.player.setState(54);
                }
                return;
            case 50:
                if (entity.isAnimDone()) {
                    entity.setState(51);
                }
                return;
            case 51:
                // A kind-6 entity not in state 6 under it is sent to 5 with music cue 8. Only the
                // first match in the list is handled per tick.
                if (entity.isAnimDone()) entity.setState(47);
                for (int i = 0; i < GameCanvas.sortedCount; i++) {
                    if (GameCanvas.sortedEntities[i].kind == 6 && GameCanvas.sortedEntities[i].state != 6 && Actor.overlaps(entity.bounds, GameCanvas.sortedEntities[i].bounds)) {
                        GameCanvas.sortedEntities[i].setState(5);
                        GameCanvas.playMusic(8);
                        return;
                    }
                }
                return;
            case 53:
                for (int i = 0; i < GameCanvas.sortedCount; i++) {
                    // A kind-4 entity in state 56 over it leads to 54, which returns to the
                    // waiting state 42.
                    if (GameCanvas.sortedEntities[i].kind == 4 && GameCanvas.sortedEntities[i].state == 56 && Actor.overlaps(entity.bounds, GameCanvas.sortedEntities[i].bounds)) {
                        entity.setState(54);
                    }
                }
                return;
            case 54:
                if (entity.isAnimDone()) {
                    entity.savedCount = entity.count;
                    entity.setState(42);
                }
                return;
            case 55:
                return;
            case 56:
                if (entity.isAnimDone()) GameCanvas.removeEntity(entity);
                return;
            case 57:
                entity.velY = 0;
            case 58: {
                Actor linked;
                // The track is linked once: linkId is cleared, the platform moves to the track's x
                // and stops. A moving platform (58) then gets count << 8 times variant: count 2
                // with variant -1 gives -512, 2 px per tick upward. A result of 0 makes it
                // stationary in 57.
                if (entity.attached == null && entity.linkId != -1 && (linked = GameCanvas.findEntityById(entity.linkId)) != null) {
                    entity.attach(linked);
                    entity.linkId = -1;
                    entity.posX = entity.attached.posX;
                    entity.accelY = entity.accelX = entity.velY = entity.velX = 0;
                    if (entity.state == 58) {
                        entity.velY = entity.count << 8;
                        entity.velY *= entity.variant;
                        if (entity.velY == 0) entity.setState(57);
                    }
                }
                // A moving platform turns around at the ends of the track it is attached to.
                boolean reverse = false;
                if (entity.state == 58 && entity.attached != null) {
                    // The turn comes one tick early. At posY 198, moving 1024 (4 px per tick)
                    // would pass a track bottom of 200, so velY flips before the move.
                    if ((entity.posY + (entity.velY >> 8) > entity.attached.bounds[3] && entity.velY > 0)
                            || (entity.posY + (entity.velY >> 8) < entity.attached.bounds[1] && entity.velY < 0)) reverse = true;
                }
                if (reverse) entity.velY = -entity.velY;
                entity.updateBox();
                if (Actor.grabbed == null) {
                    // When no platform is grabbed, a player that is not rising, with posX strictly
                    // inside the box and touching it, grabs this one.
                    if (GameCanvas.player.velY >= 0
                            && GameCanvas.player.posX > entity.bounds[0]
                            && GameCanvas.player.posX < entity.bounds[2]
                            && Actor.overlaps(GameCanvas.player.bounds, entity.bounds)) {
                        Actor.grabbed = entity;
                        // Grabbing a stationary platform with a nonzero count times variant sets
                        // it moving.
                        if (entity.count * entity.variant != 0 && entity.state == 57) {
                            entity.velY = entity.count << 8;
                            entity.velY *= entity.variant;
                            entity.setState(58);
                        }
                        // The player rides in state 8, 1 px below the top, with the platform's
                        // speeds. A jump key held or pressed turns that into 24 at once.
                        GameCanvas.player.setState(8);
                        GameCanvas.player.posY = entity.bounds[1] + 1;
                        GameCanvas.player.velX = entity.velX;
                        GameCanvas.player.velY = entity.velY;
                        GameCanvas.player.accelX = entity.accelX;
                        GameCanvas.player.accelY = entity.accelY;
                        if (GameScreen.isKeyDown(16388) || GameScreen.isKeyPressed(16388)
                                || (GameCanvas.player.facingLeft && (GameScreen.isKeyDown(2) || GameScreen.isKeyPressed(2)))
                                || (!GameCanvas.player.facingLeft && (GameScreen.isKeyDown(8) || GameScreen.isKeyPressed(8)))) {
                            GameCanvas.player.setState(24);
                        }
                    }
                } else if (Actor.grabbed == entity) {
                    // The ride ends as soon as the boxes stop overlapping. While they overlap, the
                    // player follows the platform's top and vertical motion.
                    if (!Actor.overlaps(GameCanvas.player.bounds, entity.bounds)) {
                        Actor.grabbed = null;
                    } else {
                        GameCanvas.player.posY = entity.bounds[1] + 1;
                        GameCanvas.player.velY = entity.velY;
                        GameCanvas.player.accelY = entity.accelY;
                    }
                }
                return;
            }
            case 61:
                // depth is pinned to 102 on every tick.
                entity.depth = 102;
                // A partner of kind 3 in state 24, or no partner once the animation ends, moves 61
                // on to 62.
                if (entity.attached != null && entity.attached.kind == 3 && entity.attached.state == 24) {
                    entity.setState(62);
                }
                if (entity.attached == null && entity.isAnimDone()) entity.setState(62);
                return;
            case 62:
                entity.updateBox();
                // Touching the hitBox kills the player. A kind-3 entity in state 0 or 23 over its
                // box, whether attached to the player or anywhere in the list, leads to 63.
                // Otherwise the end of the animation leads to 65.
                if (Actor.overlaps(GameCanvas.player.bounds, entity.hitBox)) {
                    entity.accelY = entity.velY = 0;
                    GameCanvas.player.setState(54);
                    return;
                }
                if (GameCanvas.player.attached != null
                        && GameCanvas.player.attached.kind == 3
                        && (GameCanvas.player.attached.state == 0 || GameCanvas.player.attached.state == 23)
                        && Actor.overlaps(entity.bounds, GameCanvas.player.attached.bounds)) {
                    entity.setState(63);
                    return;
                }
                for (int i = 0; i < GameCanvas.sortedCount; i++) {
                    if (GameCanvas.sortedEntities[i].kind == 3
                            && (GameCanvas.sortedEntities[i].state == 0 || GameCanvas.sortedEntities[i].state == 23)
                            && Actor.overlaps(entity.bounds, GameCanvas.sortedEntities[i].bounds)) {
                        entity.setState(63);
                        return;
                    }
                }
                if (entity.isAnimDone()) entity.setState(65);
                return;
            case 63: {
                // dismount stays true unless some kind-3 entity in state 0 or 23 still overlaps;
                // in that case the entity moves to 64.
                boolean dismount = true;
                // Here the plain box, not the hitBox, kills the player, and the checks still
                // continue.
                if (Actor.overlaps(entity.bounds, GameCanvas.player.bounds)) {
                    GameCanvas.player.setState(54);
                }
                if (GameCanvas.player.attached != null
                        && GameCanvas.player.attached.kind == 3
                        && (GameCanvas.player.attached.state == 23 || GameCanvas.player.attached.state == 0)
                        && Actor.overlaps(entity.bounds, GameCanvas.player.attached.bounds)) {
                    // While the player's partner block is under it and the player is in 35 or 84,
                    // the player's overlay follows the block; other states remove it.
                    if (GameCanvas.player.state == 35 || GameCanvas.player.state == 84) {
                        // Spawns the overlay once with depth one below this entity's.
                        if (GameCanvas.player.overlay == null) GameCanvas.player.spawnActorAt(7, 6, 22, entity.depth - 1);
                        GameCanvas.player.overlay.posX = GameCanvas.player.attached.posX;
                        GameCanvas.player.overlay.posY = GameCanvas.player.attached.posY;
                    } else {
                        GameCanvas.player.removeOverlay();
                    }
                    dismount = false;
                } else {
                    GameCanvas.player.removeOverlay();
                }
                // While it overlaps, each kind-3 entity in state 23 or 0 gets flag 0x10. In state
                // 23 it also gets an overlay at its position; in state 0 its overlay reference is
                // dropped. Entities that stop overlapping lose both the flag and the overlay.
                for (int i = 0; i < GameCanvas.sortedCount; i++) {
                    if (GameCanvas.sortedEntities[i].kind == 3 && (GameCanvas.sortedEntities[i].state == 23 || GameCanvas.sortedEntities[i].state == 0)) {
                        if (Actor.overlaps(entity.bounds, GameCanvas.sortedEntities[i].bounds)) {
                            GameCanvas.sortedEntities[i].flags |= 0x10;
                            if (GameCanvas.sortedEntities[i].state == 23) {
                                if (GameCanvas.sortedEntities[i].overlay == null) GameCanvas.sortedEntities[i].spawnActorAt(7, 6, 22, entity.depth - 1);
                                GameCanvas.sortedEntities[i].overlay.posX = GameCanvas.sortedEntities[i].posX;
                                GameCanvas.sortedEntities[i].overlay.posY = GameCanvas.sortedEntities[i].posY;
                            } else GameCanvas.sortedEntities[i].overlay = null;
                            dismount = false;
                        } else {
                            GameCanvas.sortedEntities[i].flags &= ~0x10;
                            GameCanvas.sortedEntities[i].overlay = null;
                        }
                    }
                }
                if (dismount) entity.setState(64);
                return;
            }
            case 64:
                entity.updateBox();
                // State 64 repeats the checks of 62, but an ended animation leads to 66.
                if (Actor.overlaps(GameCanvas.player.bounds, entity.hitBox)) {
                    entity.accelY = entity.velY = 0;
                    GameCanvas.player.setState(54);
                    return;
                }
                if (GameCanvas.player.attached != null && GameCanvas.player.attached.kind == 3 && (GameCanvas.player.attached.state == 0 || GameCanvas.player.attached.state == 23) && Actor.overlaps(entity.bounds, GameCanvas.player.attached.bounds)) {
                    entity.setState(63);
                    return;
                }
                for (int i = 0; i < GameCanvas.sortedCount; i++) {
                    if (GameCanvas.sortedEntities[i].kind == 3 && (GameCanvas.sortedEntities[i].state == 0 || GameCanvas.sortedEntities[i].state == 23) && Actor.overlaps(entity.bounds, GameCanvas.sortedEntities[i].bounds)) {
                        entity.setState(63);
                        return;
                    }
                }
                if (entity.isAnimDone()) entity.setState(66);
                return;
            case 65:
                entity.updateBox();
                // The partner is looked up lazily; a partner of kind 3 in state 25 moves this
                // entity to 66.
                if (entity.partnerId != -1 && entity.attached == null) entity.attach(GameCanvas.findEntityById(entity.partnerId));
                if (entity.attached != null && entity.attached.kind == 3 && entity.attached.state == 25) entity.setState(66);
                if (Actor.overlaps(GameCanvas.player.bounds, entity.hitBox)) {
                    entity.accelY = entity.velY = 0;
                    GameCanvas.player.setState(54);
                    return;
                }
                for (int i = 0; i < GameCanvas.sortedCount; i++) {
                    // An overlapping kind-3 block is stopped, as is the player, and pushed just
                    // outside the box on its own side. With an entity box of 100..140, a block
                    // right edge of 105 and block posX at or left of the entity's, the block moves
                    // by 100 - 105 - 1 = -6.
                    if (GameCanvas.sortedEntities[i].kind == 3 && (GameCanvas.sortedEntities[i].state == 0 || GameCanvas.sortedEntities[i].state == 23) && Actor.overlaps(entity.bounds, GameCanvas.sortedEntities[i].bounds)) {
                        GameCanvas.sortedEntities[i].setState(0);
                        GameCanvas.player.velX = GameCanvas.sortedEntities[i].velX = 0;
                        if (GameCanvas.sortedEntities[i].posX <= entity.posX) GameCanvas.sortedEntities[i].posX += entity.bounds[0] - GameCanvas.sortedEntities[i].bounds[2] - 1;
                        else if (GameCanvas.sortedEntities[i].posX > entity.posX) GameCanvas.sortedEntities[i].posX += entity.bounds[2] - GameCanvas.sortedEntities[i].bounds[0] + 1;
                        return;
                    }
                }
                // Without a partner, the end of the animation moves on to 66; with one, it waits
                // for the partner's state.
                if (entity.attached == null && entity.isAnimDone()) entity.setState(66);
                return;
            case 66:
                entity.updateBox();
                if (Actor.overlaps(GameCanvas.player.bounds, entity.hitBox)) {
                    entity.accelY = entity.velY = 0;
                    GameCanvas.player.setState(54);
                    return;
                }
                if (GameCanvas.player.attached != null && GameCanvas.player.attached.kind == 3 && (GameCanvas.player.attached.state == 0 || GameCanvas.player.attached.state == 23) && Actor.overlaps(entity.bounds, GameCanvas.player.attached.bounds)) {
                    entity.setState(63);
                    return;
                }
                for (int i = 0; i < GameCanvas.sortedCount; i++) {
                    if (GameCanvas.sortedEntities[i].kind == 3 && (GameCanvas.sortedEntities[i].state == 0 || GameCanvas.sortedEntities[i].state == 23) && Actor.overlaps(entity.bounds, GameCanvas.sortedEntities[i].bounds)) {
                        entity.setState(63);
                        return;
                    }
                }
                // 66 returns to 61 when its animation ends, closing the cycle 61, 62, 65, 66.
                if (entity.isAnimDone()) entity.setState(61);
                return;
            case 68:
                return;
            case 69:
                entity.updateBox();
                // State 69 blocks its area on every tick until it is removed.
                entity.setBlocking(entity.bounds, true);
                if (entity.isAnimDone()) GameCanvas.removeEntity(entity);
                return;
            case 94:
            case 95:
            case 98:
                if (Actor.overlaps(entity.bounds, GameCanvas.player.hitBox) && (GameCanvas.player.state == 74 || GameCanvas.player.state == 93)) {
                    // A player in state 74 or 93 whose hitBox touches it clears the linked entity's
                    // flags and ends this one.
                    Actor linked;
                    if (entity.linkId >= 0 && (linked = GameCanvas.findEntityById(entity.linkId)) != null) linked.flags = 0;
                    entity.setState(99);
                }
                return;
            case 99:
                if (entity.isAnimDone()) GameCanvas.removeEntity(entity);
                return;
            case 114:
                entity.updateBox();
                // A player touching it, outside states 94, 24, 47, 54 and 117, is caught with 6 px
                // added to both coordinates, stopped and attached in state 94.
                if (GameCanvas.player.state != 94 && GameCanvas.player.state != 24 && GameCanvas.player.state != 47 && GameCanvas.player.state != 54 && GameCanvas.player.state != 117) {
                    if (Actor.overlaps(GameCanvas.player.bounds, entity.bounds)) {
                        GameCanvas.player.posX = entity.posX + 6;
                        GameCanvas.player.posY = entity.posY + 6;
                        GameCanvas.player.velY = GameCanvas.player.velX = 0;
                        GameCanvas.player.attached = entity;
                        GameCanvas.player.setState(94);
                    }
                }
                return;
            default:
        }
    }

    /**
     * Runs one tick of a nearby entity's state machine. It checks the player's position, keys and
     * attachment against the entity, and attaches or releases the player through attach and
     * releaseRider. Partners are looked up by linkId through findEntityById. States not listed
     * return with no change.
     */
    public static void applyNearbyInteraction(Actor entity) {
        switch (entity.state) {
            case 0:
            case 23:
                return;
            case 2:
                entity.updateBox();
                // The catch needs no current partner and mode 2. posX must be strictly inside the
                // box, with a horizontal gap of at most 19 px and a vertical gap of at most 39 px,
                // since the divisions truncate toward 0. The facing must match and the state must
                // be a move state.
                if (GameCanvas.player.attached == null && GameCanvas.player.mode == 2 && entity.bounds[0] < GameCanvas.player.posX && entity.bounds[2] > GameCanvas.player.posX && Math.abs((entity.posX - GameCanvas.player.posX) / 20) < 1 && Math.abs((entity.posY - GameCanvas.player.posY) / 20) < 2 && entity.facingLeft == GameCanvas.player.facingLeft && Actor.isMoveState(GameCanvas.player.state)) {
                    // As the player attaches in 97, the entity's vertical speed and the player's
                    // horizontal speed are cleared.
                    entity.velY = 0;
                    GameCanvas.player.velX = 0;
                    GameCanvas.player.attach(entity);
                    GameCanvas.player.setState(97);
                }
                // releaseRider runs on every tick the player is attached here and not dying,
                // including the tick of the catch.
                if (GameCanvas.player.attached == entity && GameCanvas.player.state != 54) GameCanvas.player.releaseRider();
                return;
            case 3:
            case 21:
                entity.updateBox();
                // States 3 and 21 keep releasing the rider and return to 2 when their animation
                // ends.
                if (GameCanvas.player.attached == entity && GameCanvas.player.state != 54) GameCanvas.player.releaseRider();
                if (entity.isAnimDone()) entity.setState(2);
                return;
            case 4:
                // Only a player that is not rising and whose box centre is above the entity's top
                // bounces; bounds 60..100 give a centre of 80. The player hops with 2, faces
                // opposite the entity and gets effect 11 with setting and limit.
                if (Actor.overlaps(GameCanvas.player.bounds, entity.bounds) && GameCanvas.player.velY >= 0) {
                    int centerY = (GameCanvas.player.bounds[1] + GameCanvas.player.bounds[3]) >> 1;
                    if (centerY < entity.bounds[1]) {
                        GameCanvas.player.hop(2);
                        GameCanvas.player.facingLeft = !entity.facingLeft;
                        GameCanvas.player.applyEffect(11, entity.setting, entity.limit, entity);
                        // 5 returns to 4 when its animation ends, rearming the bounce.
                        entity.setState(5);
                    }
                }
                return;
            case 5:
                if (entity.isAnimDone()) entity.setState(4);
                return;
            case 6:
                // counter rises every tick. With a nonzero setting, ready becomes 1 once counter
                // reaches limit. A touch with matching facing, or readiness, resets counter and
                // starts 7, and only a touch sends effect 24.
                entity.counter++;
                entity.ready = entity.setting != 0 && entity.counter >= entity.limit ? 1 : 0;
                if ((Actor.overlaps(GameCanvas.player.bounds, entity.hitBox) && GameCanvas.player.facingLeft == entity.facingLeft) || entity.ready != 0) {
                    entity.counter = 0;
                    if (entity.ready == 0) GameCanvas.player.applyEffect(24, 81, 0, entity);
                    entity.setState(7);
                }
                return;
            case 7:
                entity.updateBox();
                // When 7 ends, the entity rearms in 6 and the player is released into 47, pushed
                // at 1280 along the entity's facing and moved 40 px down.
                if (entity.isAnimDone()) {
                    entity.setState(6);
                    GameCanvas.player.setState(47);
                    GameCanvas.player.velX = entity.facingLeft ? -1280 : 1280;
                    GameCanvas.player.posY += 40;
                } else if (entity.ready == 0) {
                    if (entity.bounds[0] != entity.bounds[2]) GameCanvas.player.applyEffect(24, 81, 0, entity);
                    else if (entity.bounds[0] != entity.posX) GameCanvas.player.applyEffect(25, 81, 0, entity);
                }
                return;
            case 10:
                return;
            case 14:
                // A dying player stops the block and lets go.
                if (GameCanvas.player.state == 54) {
                    entity.velX = 0;
                    GameCanvas.player.attach(null);
                    return;
                }
                entity.updateBox();
                // Grabbing needs no partner and no running bonus.
                if (GameCanvas.player.attached == null && GameCanvas.bonusTimer <= 0) {
                    if (Actor.overlaps(GameCanvas.player.bounds, entity.bounds)) {
                        // Touching it in the air, or in a move state with key 16388, grabs it in
                        // 57 at its x. If its top is below the player's top, posY becomes its top
                        // plus the player's box height.
                        if (Actor.isAirState(GameCanvas.player.state) || (GameScreen.isKeyDown(16388) && Actor.isMoveState(GameCanvas.player.state))) {
                            GameCanvas.player.attach(entity);
                            GameCanvas.player.setState(57);
                            GameCanvas.player.posX = entity.posX;
                            if (entity.bounds[1] > GameCanvas.player.bounds[1]) GameCanvas.player.posY = entity.bounds[1] + GameCanvas.player.bounds[3] - GameCanvas.player.bounds[1];
                            // A grab clears both speeds of the block.
                            entity.velX = entity.velY = 0;
                        }
                    } else if (entity.posX > GameCanvas.player.bounds[0]
                            && entity.posX < GameCanvas.player.bounds[2]
                            && entity.bounds[1] - GameCanvas.player.bounds[3] > 0
                            && entity.bounds[1] - GameCanvas.player.bounds[3] < 20
                            && GameScreen.isKeyDown(33024)) {
                        // From above, the player grabs it the same way when the entity's x is
                        // inside the player's box, its top is 1 to 19 px below the player's box
                        // bottom, and key 33024 is held.
                        GameCanvas.player.attach(entity);
                        GameCanvas.player.setState(57);
                        GameCanvas.player.updateBox();
                        GameCanvas.player.posX = entity.posX;
                        GameCanvas.player.posY = entity.bounds[1] + GameCanvas.player.bounds[3] - GameCanvas.player.bounds[1];
                        entity.velX = entity.velY = 0;
                    }
                    return;
                }
                if (GameCanvas.player.attached == entity) {
                    if (GameCanvas.player.state == 54) {
                        GameCanvas.player.attach(null);
                        return;
                    }
                    if (Actor.overlaps(GameCanvas.player.bounds, entity.bounds)) {
                        // Outside the air states, the player stays at the entity's x.
                        if (!Actor.isAirState(GameCanvas.player.state)) GameCanvas.player.posX = entity.posX;
                        // Body tile 22 disables leaving upward. Body tiles 12 and above queue 59 instead of
                        // jumping.
                        if (GameScreen.isKeyDown(16388) && Actor.tileBody != 22) {
                            GameCanvas.player.velX = 0;
                            if (Actor.tileBody >= 12) {
                                GameCanvas.player.attach(null);
                                GameCanvas.player.queueState(59, 257);
                                GameScreen.clearInput();
                                return;
                            }
                            // Otherwise the player rises in 55 at 2048, 8 px per tick. If the
                            // entity's top is below the player's, posY is set to that top plus the
                            // box height and vertical speed is cleared.
                            GameCanvas.player.setState(55);
                            GameCanvas.player.velY = -2048;
                            if (entity.bounds[1] > GameCanvas.player.bounds[1]) {
                                GameCanvas.player.posY = entity.bounds[1] + GameCanvas.player.bounds[3] - GameCanvas.player.bounds[1];
                                GameCanvas.player.velY = 0;
                            }
                            return;
                        }
                        // Key 33024 while standing lets go and queues 0 with 8201; in the air, the
                        // player descends in 56 at 2048.
                        if (GameScreen.isKeyDown(33024)) {
                            GameCanvas.player.velX = 0;
                            if (Actor.standing) {
                                GameCanvas.player.attach(null);
                                GameCanvas.player.queueState(0, 8201);
                                GameScreen.clearInput();
                                return;
                            }
                            GameCanvas.player.setState(56);
                            GameCanvas.player.velY = 2048;
                            return;
                        }
                        // A held direction key pushes the block when canPush allows. Both move at
                        // 1280, 5 px per tick, with the block in 22 and the player in 58.
                        if (GameScreen.isKeyDown(4112) && entity.canPush(true)) {
                            entity.velX = -1280;
                            GameCanvas.player.velX = entity.velX;
                            entity.facingLeft = true;
                            GameCanvas.player.facingLeft = true;
                            entity.setState(22);
                            GameCanvas.player.setState(58);
                            return;
                        }
                        if (GameScreen.isKeyDown(8256) && entity.canPush(false)) {
                            entity.velX = 1280;
                            GameCanvas.player.velX = entity.velX;
                            entity.facingLeft = false;
                            GameCanvas.player.facingLeft = false;
                            entity.setState(22);
                            GameCanvas.player.setState(58);
                            return;
                        }
                        // Keys 2 and 8 jump off in 24 toward that side, except on body tile 22 or
                        // while in the air.
                        if (GameScreen.isKeyDown(2) && Actor.tileBody != 22 && !Actor.isAirState(GameCanvas.player.state)) {
                            GameCanvas.player.facingLeft = true;
                            GameCanvas.player.setState(24);
                            return;
                        }
                        if (GameScreen.isKeyDown(8) && Actor.tileBody != 22 && !Actor.isAirState(GameCanvas.player.state)) {
                            GameCanvas.player.facingLeft = false;
                            GameCanvas.player.setState(24);
                            return;
                        }
                        // Unless in an air state, the player is pinned on the entity.
                        if (!Actor.isAirState(GameCanvas.player.state)) {
                            GameCanvas.player.setState(57);
                            GameCanvas.player.velX = 0;
                            GameCanvas.player.velY = 0;
                            GameCanvas.player.posX = entity.posX;
                        }
                    } else {
                        // Losing the overlap drops the link.
                        GameCanvas.player.attach(null);
                    }
                }
                return;
            case 15:
                entity.updateBox();
                return;
            case 16:
                entity.updateBox();
                // A player touching it outside 111 and 112 is moved to its position, stopped and
                // put into 111.
                if (GameCanvas.player.state != 111 && GameCanvas.player.state != 112 && Actor.overlaps(GameCanvas.player.bounds, entity.bounds)) {
                    GameCanvas.player.posX = entity.posX;
                    GameCanvas.player.posY = entity.posY;
                    GameCanvas.player.velY = GameCanvas.player.velX = 0;
                    GameCanvas.player.setState(111);
                }
                return;
            case 18:
                // An active attack on it releases the player's hold, sets the attack timer to 2,
                // plays the cue and starts 19.
                if (Actor.playerAttackActive() && Actor.overlaps(GameCanvas.player.hitBox, entity.bounds)) {
                    GameCanvas.player.release();
                    GameCanvas.player.setAttackTimer(2);
                    GameCanvas.playMusic(-1);
                    entity.setState(19);
                }
                return;
            case 19:
                // During frame 2 the linked entity loses flag 0x80. When the animation ends it
                // loses 0x20, the link is cleared and this entity is removed.
                if (entity.frame == 2 && entity.linkId != -1) {
                    Actor linked;
                    if ((linked = GameCanvas.findEntityById(entity.linkId)) != null) linked.flags &= ~0x80;
                }
                if (entity.isAnimDone()) {
                    if (entity.linkId != -1) {
                        Actor linked;
                        if ((linked = GameCanvas.findEntityById(entity.linkId)) != null) linked.flags &= ~0x20;
                        entity.linkId = -1;
                    }
                    GameCanvas.removeEntity(entity);
                    return;
                }
                return;
            case 20:
                if (entity.isAnimDone()) {
                    GameCanvas.removeEntity(entity);
                    return;
                }
                return;
            case 22:
                // A dying player ends the push: the block stops in 14 and lets go.
                if (GameCanvas.player.state == 54) {
                    entity.velX = 0;
                    entity.setState(14);
                    GameCanvas.player.attach(null);
                    return;
                }
                // At the end of the push, the block stops in 14 and the player goes back to 57.
                if (entity.isAnimDone()) {
                    entity.velX = 0;
                    entity.setState(14);
                    GameCanvas.player.setState(57);
                }
                // On every tick of the push, the player follows the block's x and horizontal speed
                // with no vertical speed.
                GameCanvas.player.velY = 0;
                GameCanvas.player.velX = entity.velX;
                GameCanvas.player.posX = entity.posX;
                return;
            case 24:
            case 25: {
                // Contact means the player's box or a kind-3 entity in state 0, 23, 37 or 38. The
                // first such block plays the latch-2 cue once and gets flag 0x10.
                boolean contact = Actor.overlaps(entity.bounds, GameCanvas.player.bounds);
                if (!contact) {
                    for (int i = 0; i < GameCanvas.sortedCount; i++) {
                        if (GameCanvas.sortedEntities[i] != null
                                && GameCanvas.sortedEntities[i].kind == 3
                                && (GameCanvas.sortedEntities[i].state == 0
                                || GameCanvas.sortedEntities[i].state == 23
                                || GameCanvas.sortedEntities[i].state == 37
                                || GameCanvas.sortedEntities[i].state == 38)
                                && Actor.overlaps(entity.bounds, GameCanvas.sortedEntities[i].bounds)) {
                            if (GameCanvas.isLatchUnset(2)) {
                                GameCanvas.addLatch(2);
                                GameCanvas.playMusic(-1);
                            }
                            GameCanvas.sortedEntities[i].flags |= 0x10;
                            contact = true;
                            break;
                        }
                    }
                }
                if (entity.state == 24) {
                    // 24 only waits for contact; 25 handles the link.
                    if (contact) entity.setState(25);
                    return;
                }
                // Flag 0x40 makes the linked entity switch to 5 only once while the flag stays
                // set.
                if (entity.isAnimDone() && (entity.flags & 0x40) == 0) {
                    entity.flags |= 0x40;
                    Actor linked;
                    if (entity.linkId != -1 && (linked = GameCanvas.findEntityById(entity.linkId)) != null) linked.setState(5);
                }
                // Losing contact returns to 24 and sends the linked entity to 18.
                if (!contact) {
                    entity.setState(24);
                    Actor linked;
                    if (entity.linkId != -1 && (linked = GameCanvas.findEntityById(entity.linkId)) != null) linked.setState(18);
                }
                return;
            }
            case 26:
                if (Actor.overlaps(GameCanvas.player.bounds, entity.bounds)) {
                    // Grab needs key 33024, `standing` and no existing attachment to this entity.
                    if (GameScreen.isKeyDown(33024) && GameCanvas.player.attached != entity && Actor.standing) {
                        if (entity.overlay != null) entity.removeOverlay();
                        // The grab removes the marker, puts the player in 143 at the entity's x
                        // and sets the entity's depth to 1. State 143 later sets it to one below
                        // the player's depth.
                        GameCanvas.player.setState(143);
                        GameCanvas.player.attach(entity);
                        GameCanvas.player.posX = entity.posX;
                        entity.depth = 1;
                    } else {
                        // Otherwise a marker overlay is spawned once and shown 20 px below the box
                        // bottom. When the player leaves, the marker is hidden with 0x80 and any
                        // link to this entity is dropped.
                        if (entity.overlay == null) entity.spawnActorAt(12, 11, 6, 302);
                        entity.overlay.flags &= ~0x80;
                        entity.overlay.posY = entity.bounds[3] + 20;
                        entity.overlay.posX = entity.posX;
                        entity.overlay.facingLeft = false;
                    }
                } else {
                    if (GameCanvas.player.attached == entity) GameCanvas.player.attach(null);
                    if (entity.overlay != null) entity.overlay.flags |= 0x80;
                }
                return;
            case 27:
                entity.updateBox();
                // A kind-3 block held by the player, in state 0 or 23, is stopped when it moves
                // toward this entity and overlaps it. For example, velX 1280 with the entity to
                // its right gives a positive product. The block goes to 0, the player runs
                // tryMove, both stop and the player lets go.
                if (GameCanvas.player.attached != null
                        && GameCanvas.player.attached.kind == 3
                        && (GameCanvas.player.attached.state == 0 || GameCanvas.player.attached.state == 23)
                        && GameCanvas.player.attached.velX * (entity.posX - GameCanvas.player.attached.posX) > 0
                        && Actor.overlaps(GameCanvas.player.attached.bounds, entity.bounds)) {
                    GameCanvas.player.attached.setState(0);
                    GameCanvas.player.tryMove();
                    GameCanvas.player.attached.velX = 0;
                    GameCanvas.player.velX = 0;
                    GameCanvas.player.attach(null);
                } else {
                    // Otherwise, any kind-3 block doing the same is stopped.
                    for (int i = 0; i < GameCanvas.sortedCount; i++) {
                        if (GameCanvas.sortedEntities[i].kind == 3
                                && (GameCanvas.sortedEntities[i].state == 0 || GameCanvas.sortedEntities[i].state == 23)
                                && Actor.overlaps(GameCanvas.sortedEntities[i].bounds, entity.bounds)
                                && GameCanvas.sortedEntities[i].velX * (entity.posX - GameCanvas.sortedEntities[i].posX) > 0) {
                            GameCanvas.sortedEntities[i].setState(0);
                            GameCanvas.sortedEntities[i].velX = 0;
                        }
                    }
                }
                return;
            case 31:
                if (entity.isAnimDone()) {
                    GameCanvas.removeEntity(entity);
                    return;
                }
                return;
            case 33: {
                // The linked entity is checked once: a kind-3 entity in state 35 moves to 8, and
                // linkId is cleared either way.
                if (entity.linkId != -1) {
                    Actor linked;
                    if ((linked = GameCanvas.findEntityById(entity.linkId)) != null && linked.kind == 3 && linked.state == 35) linked.setState(8);
                    entity.linkId = -1;
                }
                // The fall is capped at 20 px per tick.
                if (entity.velY > 5120) entity.velY = 5120;
                int tile;
                // Landing on a tile of 20 or more, or on tile 2, stops it at the start of its row:
                // posY 47 becomes 40.
                if ((tile = GameCanvas.getTile(entity.posX / 20, entity.posY / 20)) >= 20 || tile == 2) {
                    entity.velY = 0;
                    entity.posY = entity.posY / 20 * 20;
                    entity.setState(34);
                }
                return;
            }
            case 34:
                if (entity.isAnimDone()) entity.flags |= 0x40;
                return;
            case 36:
                if (entity.isAnimDone()) {
                    GameCanvas.removeEntity(entity);
                    return;
                }
                return;
            case 37:
                // depth is pinned to 101 in both states.
                entity.depth = 101;
                // 37 only watches isReady; losing it starts the fall of 38.
                if (!entity.isReady()) entity.setState(38);
                return;
            case 38:
                entity.depth = 101;
                // When ready, it sits in 37, stops blocking, and rests 1 px past the row boundary
                // at its box bottom: bounds[3] of 95 gives 81. While not ready, it falls with
                // gravity 512 in 38.
                if (entity.isReady()) {
                    entity.setState(37);
                    entity.updateBox();
                    entity.setBlocking(entity.bounds, false);
                    entity.posY = entity.bounds[3] / 20 * 20 + 1;
                    entity.velY = 0;
                    entity.accelY = 0;
                } else entity.accelY = 512;
                return;
            case 43:
                // The result of updateBox is the box tested here. A flags value of exactly 128
                // blocks the pickup. Otherwise the linked entity's flags are cleared, the item is
                // collected with music cue 6, and 44 removes the entity.
                if (Actor.overlaps(GameCanvas.player.bounds, entity.updateBox()) && entity.flags != 128) {
                    Actor linked;
                    if (entity.linkId >= 0 && (linked = GameCanvas.findEntityById(entity.linkId)) != null) linked.flags = 0;
                    GameCanvas.collectItem();
                    GameCanvas.playMusic(6);
                    entity.setState(44);
                }
                return;
            case 44:
                if (entity.isAnimDone()) {
                    GameCanvas.removeEntity(entity);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Runs one tick of an entity's movement states. Only the states that leave the switch with
     * break (4, 5 and 18) reach the move() call at the end; every other state returns first. The
     * 20 to 25 group calls move itself, but only in state 20.
     */
    public static void updateEntityMovement(Actor entity) {
        switch (entity.state) {
            case 0:
                // A player in an air state touching it is snapped onto it and put into state 61.
                if (Actor.isAirState(GameCanvas.player.state) && Actor.overlaps(GameCanvas.player.bounds, entity.bounds) && (entity.state != 22 || entity.frame > 4)) {
                    GameCanvas.player.posX = entity.posX;
                    GameCanvas.player.posY = entity.posY;
                    GameCanvas.player.velY = GameCanvas.player.velX = 0;
                    GameCanvas.player.setState(61);
                }
                return;
            case 1:
                // A catch here also starts counter at 60, and a player in 22 clears it.
                if (Actor.isAirState(GameCanvas.player.state) && Actor.overlaps(GameCanvas.player.bounds, entity.bounds) && (entity.state != 22 || entity.frame > 4)) {
                    GameCanvas.player.posX = entity.posX;
                    GameCanvas.player.posY = entity.posY;
                    GameCanvas.player.velY = GameCanvas.player.velX = 0;
                    GameCanvas.player.setState(61);
                    entity.counter = 60;
                }
                if (GameCanvas.player.state == 22) entity.counter = 0;
                // A running counter counts down to 1 and holds there. At 1, a player in 64, in 62,
                // or in 71 with its animation done is thrown off: the cue plays, the entity goes
                // to 2, and the player goes to 47 and 50 px down.
                if (entity.counter > 1) entity.counter--;
                if (entity.counter == 1) {
                    if (GameCanvas.player.state == 64
                            || GameCanvas.player.state == 62
                            || (GameCanvas.player.state == 71 && GameCanvas.player.isAnimDone())) {
                        GameCanvas.playMusic(-1);
                        entity.setState(2);
                        GameCanvas.player.setState(47);
                        GameCanvas.player.posY += 50;
                        entity.counter = 0;
                    }
                }
                return;
            case 2:
                if (entity.isAnimDone()) entity.setState(3);
                return;
            case 4:
            case 5:
                // A supported player touching it with its hitBox goes to 11; both states then
                // reach move().
                if ((Actor.standing || Actor.grabbed != null) && Actor.overlaps(GameCanvas.player.hitBox, entity.bounds)) {
                    GameCanvas.player.setState(11);
                    break;
                }
                break;
            case 7:
                // It falls at 4096, 16 px per tick, until the cell below its position is tile 2 or
                // a tile of 12 or more, then stops in 8.
                entity.velY = 4096;
                if (GameCanvas.getTile(entity.posX / 20, entity.posY / 20 + 1) == 2 || GameCanvas.getTile(entity.posX / 20, entity.posY / 20 + 1) >= 12) {
                    entity.velY = 0;
                    entity.setState(8);
                }
                // While falling, it sends effect 4 to a player it overlaps when its posY is above
                // the player's box top.
                if (Actor.overlaps(entity.bounds, GameCanvas.player.bounds) && entity.posY < GameCanvas.player.bounds[1]) GameCanvas.player.applyEffect(4, 0, 0, entity);
                return;
            case 8:
            case 12:
                entity.velY = 0;
                if (entity.isAnimDone()) GameCanvas.removeEntity(entity);
                return;
            case 9:
                // 9 and 10 lead into the falls of 11 and 7.
                if (entity.isAnimDone()) entity.setState(11);
                return;
            case 10:
                if (entity.isAnimDone()) entity.setState(7);
                return;
            case 11:
                // The same fall as 7, with the effect checked before the landing test, ending in
                // 12.
                entity.velY = 4096;
                if (Actor.overlaps(entity.bounds, GameCanvas.player.bounds) && entity.posY < GameCanvas.player.bounds[1]) GameCanvas.player.applyEffect(4, 0, 0, entity);
                if (GameCanvas.getTile(entity.posX / 20, entity.posY / 20 + 1) == 2 || GameCanvas.getTile(entity.posX / 20, entity.posY / 20 + 1) >= 12) {
                    entity.velY = 0;
                    entity.setState(12);
                }
                return;
            case 13:
                if (entity.isAnimDone()) entity.setState(15);
                return;
            case 14:
                if (entity.isAnimDone()) entity.setState(16);
                return;
            case 18:
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                // The entity keeps to the middle of its row; leaving tile 5 stops it in 26.
                entity.posY = entity.posY / 20 * 20 + 10;
                entity.velY = 0;
                if (GameCanvas.getTile(entity.posX / 20, entity.posY / 20) != 5) {
                    entity.velX = 0;
                    entity.setState(26);
                }
                if (entity.state == 20) entity.move();
                // Its hitBox touching the player sends effect 4 and stops it; outside state 20 it
                // also ends in 26.
                if (Actor.overlaps(GameCanvas.player.bounds, entity.hitBox)) {
                    entity.velX = 0;
                    GameCanvas.player.applyEffect(4, 0, 0, entity);
                    if (entity.state != 20) entity.setState(26);
                    return;
                }
                // velX times (posX - player.posX) is 0 or less when it stands still or heads
                // toward the player. At 100 moving right with the player at 120, the product is
                // negative. Then holding key 65568 with weaponType 0 puts the player in 43.
                if (Actor.overlaps(GameCanvas.player.bounds, entity.bounds)
                        && entity.velX * (entity.posX - GameCanvas.player.posX) <= 0
                        && Actor.weaponType == 0
                        && GameScreen.isKeyDown(65568)) {
                    GameCanvas.player.setState(43);
                }
                // An attack from that side hits it. State 20 starts rolling at 1536 in the
                // player's facing; later states speed up by a quarter and reverse, so 1536 becomes
                // -1920. Each hit advances the state by one, so a hit in 25 ends in 26, and the
                // player attaches with attack timer 2.
                if (Actor.playerAttackActive() && Actor.overlaps(GameCanvas.player.hitBox, entity.bounds) && entity.velX * (entity.posX - GameCanvas.player.posX) <= 0) {
                    if (entity.state == 20) entity.velX = GameCanvas.player.facingLeft ? -1536 : 1536;
                    else {
                        entity.velX += entity.velX >> 2;
                        entity.velX = -entity.velX;
                    }
                    entity.setState(entity.state + 1);
                    GameCanvas.player.attach(entity);
                    GameCanvas.player.setAttackTimer(2);
                }
                return;
            case 26:
                if (entity.isAnimDone()) {
                    GameCanvas.player.attach(null);
                    GameCanvas.removeEntity(entity);
                }
                return;
            case 27:
                return;
            case 28:
                // A dying player lets go at once.
                if (GameCanvas.player.state == 54) GameCanvas.player.attach(null);
                // The centre is linked lazily. On a successful link, limit becomes the radius in
                // pixels, measured in fixed point by approxDistance and shifted back by 8.
                if (entity.attached == null) {
                    entity.attach(GameCanvas.findEntityById(entity.linkId));
                    if (entity.attached != null) {
                        entity.limit = GameCanvas.approxDistance(Math.abs(entity.posX - entity.attached.posX) << 8, Math.abs(entity.posY - entity.attached.posY) << 8);
                        entity.limit >>= 8;
                    }
                }
                // Circles around the attached entity at a fixed radius.
                entity.posX = entity.attached.posX
                        + (GameCanvas.sin(entity.setting) * entity.limit >> 8);
                entity.posY = entity.attached.posY
                        + (GameCanvas.cos(entity.setting) * entity.limit >> 8);
                // setting is the angle, advanced by count each tick; the sine and cosine products
                // are scaled down by 8 bits.
                entity.setting += entity.count;
                // A player in the air that touches it grabs on in 42, unless already attached to
                // it or flag 0x100 is set. Leaving it while in the air lets go.
                if (Actor.isAirState(GameCanvas.player.state)) {
                    if (Actor.overlaps(GameCanvas.player.bounds, entity.bounds)) {
                        if (GameCanvas.player.attached != entity && (entity.flags & 0x100) == 0) {
                            GameCanvas.player.attach(entity);
                            GameCanvas.player.setState(42);
                            GameScreen.clearInput();
                        }
                    } else if (GameCanvas.player.attached == entity) {
                        GameCanvas.player.attach(null);
                    }
                }
                // While attached in 42, 43, 45 or 46, the player rides at its position with all
                // motion cleared.
                if (GameCanvas.player.attached == entity
                        && (GameCanvas.player.state == 45
                        || GameCanvas.player.state == 46
                        || GameCanvas.player.state == 42
                        || GameCanvas.player.state == 43)) {
                    GameCanvas.player.accelY = GameCanvas.player.accelX = GameCanvas.player.velY = GameCanvas.player.velX = 0;
                    GameCanvas.player.posX = entity.posX;
                    GameCanvas.player.posY = entity.posY;
                }
                return;
            default:
                return;
        }
        entity.move();
    }
}
