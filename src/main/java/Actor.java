import javax.microedition.lcdui.Graphics;

/**
 * A game entity: the player, enemies, bosses, objects, zones, effects, and the HUD and menu
 * sprites. state is also the animation number. Positions are world pixels at the feet; fixedX
 * and fixedY hold them with 8 fraction bits, and speeds and accelerations are in 1/256 px per
 * tick. update() runs the behaviour of the actor's kind (ActorBehavior, EntityLogic or the
 * small built-in ones below), then motion with tile collision, then the animation.
 */
final class Actor {
    // Map tiles: 20 is solid (also off the map), 19..23 block sideways, 12 and up carry from above.
    static final int TILE_SOLID = 20;

    // ---- per-actor state ----
    int kind;
    int variant;
    int id;
    int state;
    int subState;
    int prevState;
    int nextState = -1;
    int frame;
    int subFrame;
    int flags;
    int mode;
    boolean facingLeft;
    int posX;
    int posY;
    int fixedX;
    int fixedY;
    int velX;
    int velY;
    // Vertical acceleration (gravity 1536 = 6 px per tick squared).
    int accelY;
    // Horizontal acceleration.
    int accelX;
    int[] bounds = new int[4];
    int[] hitBox = new int[4];
    int[] collisionBox = new int[4];
    Cursor sprite;
    // Draw depth; addSorted draws lower values first.
    int depth = 100;
    // Hit points on the /900 scale for bosses, enemyMaxHealth/turretMaxHealth for enemies.
    int hitPoints;
    // Crash state of a vehicle (kind 6); at 0 or below it keeps updating off screen.
    int health = 1;
    int activity;
    boolean inView;
    int serial;
    int saveIndex = -98;
    int slot;
    Actor attached;
    Actor overlay;
    Actor carrier;
    Actor message;
    int carryOffset;
    int linkId = -1;
    int zoneId = -1;
    int partnerId = -1;
    int lastAge = -1;
    int count;
    int counter;
    int limit;
    int savedCount;
    int setting;
    int ready;
    int stepLeft;
    int goalX;
    int savedX;
    int timer;
    int hopCount;
    int attackTimer;
    int spin;
    int swingAngle;
    int surfaceType;

    private boolean animDone;
    private boolean solid = true;
    private boolean moved;
    private boolean updated;
    private boolean blockedSide;
    private boolean owned;
    private boolean fixedBox;
    private int hurtTimer;
    private int lastTick = -1;

    // ---- shared state ----
    static Graphics graphics;
    static Actor spawned;
    static Actor hoverActor;
    static Actor current;
    static Actor grabbed;
    static Actor touchedActor;
    // Moving platform (kind 5) that carries the player this tick, null when none.
    private static Actor platform;
    private static int tick;
    private static int serialCount;
    private static boolean aiming;

    static int[] stats = new int[4];
    static int[] targetPos = new int[2];
    static int weaponFlags;
    static int ammo;
    static int weaponType;
    static int shotsLeft;
    static int weapon1Shots;
    static int weapon4Shots;
    static int bonusCounter;
    static boolean bonusReady;
    static int aimAngle = 90;
    static int moveCounter;
    static int walkTicks;
    static int idleTicks;
    static int stateTimer;
    static int exitId = -1;
    static boolean exitFlag;
    static boolean flagSave;
    static boolean hasNextStep;
    static boolean hidden;
    static int heldState;
    static int heldTimer;
    static int lastHitId = -1;
    static int fallLimit = 280;
    static int spawnLimit;
    static int spawnCount;
    static int unlockStep;
    static int comboIndex = -1;
    static boolean comboActive;
    static int langBase;
    static int langLevel;
    static int langExtra;
    static int pointerX;
    static int pointerY;
    static int pointerOriginX;
    static int pointerOriginY;

    // Collision probes of the player, refreshed before each player tick.
    static int tileHere;
    static int tileBelow;
    static int tileAbove;
    static int tileLeft;
    static int tileRight;
    static int blockLeft;
    static int blockRight;
    static int tileBody;
    static int tileBodyAbove;
    // The player stands on something.
    static boolean standing;

    // Per-tick requests raised by the player's state code (EntityLogic).
    static boolean wantsMove;
    static boolean wantsAction;
    static boolean wantsLeft;
    static boolean wantsRight;
    static boolean wantsCrouch;
    static boolean wantsFocus;
    static boolean wantsSpecial;
    static boolean wantsGun;
    static boolean wantsGunFlag;
    static boolean canSnapPlayer;

    static boolean onGround;
    static boolean climbing;
    static boolean lockedInput;
    static boolean skipRequested;
    static boolean noBonus;
    static boolean playerOnPlatform;
    static boolean pendingReturn;
    static boolean pendingReturnFlag;
    static boolean centerCamera;
    static boolean lockCamera;
    static boolean cameraCentered;
    static boolean lowCamera;
    static boolean censored;
    static boolean showDebug;
    static boolean unlimited;
    static boolean carryOver;
    static boolean carryBonus;
    static boolean carryKeys;

    // Sprite slot (GameCanvas.sprites) per type, -1 = none; types 3, 4 and 17 take their sprite
    // from Cursor.weaponSprites, vehicleSprites and pickupSprites by variant.
    static int[] spriteForType = { 0, 1, -1, -1, -1, 5, 2, 6, 8, 9, 10, 3, 11, 12, 13, 14, 16, -1, 18, 19, -1, 21, -1, -1 };
    // Half width and height of the body box per type.
    private static final int[] BOX_HALF_WIDTH = { 9, 9, 10, 15, 20, 30, 30, 10, 15, 14, 15, 20, 10, 6, 10, 10, 20, 15, 15, 15, 10, 20, 10, 10 };
    private static final int[] BOX_HEIGHT = { 32, 32, 20, 30, 30, 10, 30, 20, 30, 40, 20, 60, 20, 12, 10, 20, 60, 30, 40, 30, 20, 60, 20, 20 };

    // Per difficulty (GameCanvas.difficulty 0..2).
    static int[] hitDamage = { 150, 100, 75 };
    static int[] turretHitDamage = { 100, 75, 50 };
    static int[] enemyMaxHealth = { 200, 300, 400 };
    static int[] turretMaxHealth = { 300, 400, 500 };
    static int[] spawnLimits = { 2, 3, 4 };
    static int[] spawnCounts = { 2, 3, 4 };
    static int[] weapon4ShotsByDifficulty = { 10, 8, 6 };
    static int[] weapon1ShotsByDifficulty = { 10, 8, 6 };

    /** An actor without map data (HUD, menu sprites, helpers); the caller sets its sprite. */
    Actor() {
        serial = ++serialCount;
    }

    /** A map actor; params[0] is its type. init(params) completes it. */
    Actor(short[] params) {
        this();
        kind = params[0];
        posX = params[1];
        posY = params[2];
        id = params[3];
        flags = params[4];
        mode = params[5];
    }

    /**
     * Takes the rest of the map record: [6] linkId, [7] zoneId, [8] partnerId, [9] count, [10]
     * limit, [11] variant, [12..15] zone rect, [16] zone kind, [17] start state (0 = type
     * default). A restored actor keeps the state, position, mode and flags set from its save.
     */
    void init(short[] params) {
        variant = params[11];
        linkId = params[6];
        zoneId = params[7];
        partnerId = params[8];
        count = params[9];
        limit = params[10];
        facingLeft = (flags & 1) != 0;
        fixedX = posX << 8;
        fixedY = posY << 8;
        int start = params[17];
        int sheet = kind >= 0 && kind < spriteForType.length ? spriteForType[kind] : -1;
        sprite = sheet >= 0 ? GameCanvas.sprites[sheet] : null;
        if (kind == 3 && variant >= 0 && variant < 11) {
            sprite = Cursor.weaponSprites[variant];
        } else if (kind == 4 && variant >= 0 && variant < 11) {
            sprite = Cursor.vehicleSprites[variant];
        } else if (kind == 17 && variant >= 0 && variant < 3) {
            sprite = Cursor.pickupSprites[variant];
        }
        depth = kind == 0 ? 100 : 50;
        switch (kind) {
            case 0:
                if (GameCanvas.player == null) {
                    depth = 100;
                    mode = 2;
                    // Wall-kick not armed until the jump key asks for it.
                    linkId = 0;
                    // The hook: idle and hidden until launch().
                    Actor hook = new Actor();
                    hook.kind = 13;
                    hook.sprite = GameCanvas.sprites[12];
                    hook.state = 1;
                    hook.flags = 0x80;
                    hook.depth = 150;
                    hook.posX = posX;
                    hook.posY = posY;
                    hook.updateBox();
                    GameCanvas.hookActor = hook;
                    GameCanvas.addEntity(hook);
                }
                break;
            case 1:
            case 9:
                hitPoints = enemyMaxHealth[GameCanvas.difficulty];
                break;
            case 19:
                hitPoints = turretMaxHealth[GameCanvas.difficulty];
                break;
            case 16:
            case 21:
                hitPoints = 900;
                GameCanvas.bossSprite = this;
                break;
            case 5:
                goalX = params[12];
                savedX = params[14];
                if (state == 0) {
                    start = start != 0 ? start : 2;
                }
                break;
            case 6:
                if (GameCanvas.mainTarget == null) {
                    GameCanvas.mainTarget = this;
                }
                break;
            case 11:
                if (start == 0) {
                    start = variant == 1 ? 8 : variant == 2 ? 10 : 4;
                }
                setBox(params);
                break;
            case 17:
                if (GameCanvas.bonusTarget == null) {
                    GameCanvas.bonusTarget = this;
                }
                break;
            case 18:
                slot = count != 0 ? count : 1;
                break;
            case 22:
                zoneId = params[16];
                lastAge = linkId;
                setBox(params);
                flags |= 0x10;
                break;
            default:
                break;
        }
        if (state == 0 && start != 0) {
            state = start;
        }
        updateBox();
    }

    // A fixed box from record slots 12..15 (zones and doors), when it has a width.
    private void setBox(short[] params) {
        if (params[14] > params[12]) {
            bounds[0] = hitBox[0] = params[12];
            bounds[1] = hitBox[1] = params[13];
            bounds[2] = hitBox[2] = params[14];
            bounds[3] = hitBox[3] = params[15];
            fixedBox = true;
        }
    }

    // ---- animation ----

    /** Plays animation s from its start; the current state keeps running. */
    void setState(int s) {
        if (s == state) {
            return;
        }
        prevState = state;
        state = s;
        frame = 0;
        subFrame = 0;
        animDone = false;
    }

    /** True once the last frame of the current animation has run; false again after setState. */
    boolean isAnimDone() {
        return animDone;
    }

    /** One animation tick: frames loop, and the end of the last one marks the animation done. */
    void advanceFrame() {
        int frames = frameCount();
        if (++subFrame >= frameDuration()) {
            subFrame = 0;
            if (++frame >= frames) {
                frame = 0;
                animDone = true;
            }
        }
    }

    // Sprites without this animation (or with a one-frame one) run 6 frames of 2 ticks, so the
    // state code that waits for frames 1, 2 and the end still runs.
    private int frameCount() {
        int n = sprite != null ? sprite.getFrameCount(state) : 1;
        return n > 1 ? n : 6;
    }

    private int frameDuration() {
        if (sprite == null || sprite.getFrameCount(state) <= 1) {
            return 2;
        }
        return sprite.getAnimFrameDuration(state, frame);
    }

    /** Draws the current animation frame at screen position (posX + dx, posY + dy). */
    void render(int dx, int dy) {
        if (sprite == null || graphics == null) {
            return;
        }
        int n = sprite.getFrameCount(state);
        int f = frame < n ? frame : n - 1;
        sprite.drawAnimFrame(graphics, state, f < 0 ? 0 : f, posX + dx, posY + dy, facingLeft ? 1 : 0, 0, 0);
    }

    /** Draws at the world position: 320 x 202 view at the camera, 38 px below the screen top. */
    void draw() {
        if ((flags & 0x80) != 0) {
            return;
        }
        if (!updated) {
            // Pooled script actors and overlays are only drawn, so they animate here.
            advanceFrame();
        }
        updated = false;
        render(-GameCanvas.cameraX, 38 - GameCanvas.cameraY);
    }

    /** Refreshes activity (0 in view, 1 near, 2 far) and returns whether the actor is in view. */
    boolean checkVisible() {
        int left = GameCanvas.cameraX;
        int top = GameCanvas.cameraY;
        int[] box = bounds;
        int l = box != null ? box[0] : posX;
        int t = box != null ? box[1] : posY;
        int r = box != null ? box[2] : posX;
        int b = box != null ? box[3] : posY;
        if (r >= left && l <= left + 320 && b >= top && t <= top + 202) {
            activity = 0;
        } else if (r >= left - 160 && l <= left + 480 && b >= top - 120 && t <= top + 322) {
            activity = 1;
        } else {
            activity = 2;
        }
        inView = activity == 0;
        return inView;
    }

    // ---- boxes ----

    /** Recomputes bounds, hitBox (reach in front) and collisionBox; returns bounds. */
    int[] updateBox() {
        if (bounds == null) {
            bounds = new int[4];
        }
        if (fixedBox) {
            System.arraycopy(bounds, 0, collisionBox, 0, 4);
            return bounds;
        }
        int k = kind >= 0 && kind < BOX_HEIGHT.length ? kind : 2;
        int half = BOX_HALF_WIDTH[k];
        int height = BOX_HEIGHT[k];
        if (kind == 13 || kind == 7 || kind == 12 || kind == 15 || kind == 8 || kind == 17 || kind == 10) {
            // Small objects take the box of their current frame when the art has one.
            int[] rect = new int[4];
            if (sprite != null) {
                sprite.getAnimFrameRect(state, frame, facingLeft, rect);
            }
            if (rect[2] > rect[0] && rect[3] > rect[1]) {
                bounds[0] = posX + rect[0];
                bounds[1] = posY + rect[1];
                bounds[2] = posX + rect[2];
                bounds[3] = posY + rect[3];
                copyBox(hitBox);
                copyBox(collisionBox);
                return bounds;
            }
        }
        bounds[0] = posX - half;
        bounds[1] = posY - height;
        bounds[2] = posX + half;
        bounds[3] = posY;
        copyBox(collisionBox);
        if (kind == 0 || kind == 1 || kind == 9 || kind == 16 || kind == 19 || kind == 21) {
            int reach = kind == 0 ? 30 : 16;
            hitBox[0] = facingLeft ? bounds[0] - reach : bounds[2] - half;
            hitBox[2] = facingLeft ? bounds[0] + half : bounds[2] + reach;
            hitBox[1] = bounds[1];
            hitBox[3] = bounds[3];
        } else {
            copyBox(hitBox);
        }
        return bounds;
    }

    private void copyBox(int[] box) {
        box[0] = bounds[0];
        box[1] = bounds[1];
        box[2] = bounds[2];
        box[3] = bounds[3];
    }

    /** Rectangles {l, t, r, b} touch or overlap. */
    static boolean overlaps(int[] a, int[] b) {
        if (a == null || b == null) {
            return false;
        }
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /** Segment (x1, y1)-(x2, y2) crosses rectangle (l, t, r, b): clipped against each edge. */
    static boolean lineIntersects(int x1, int y1, int x2, int y2, int l, int t, int r, int b) {
        if (x1 >= l && x1 <= r && y1 >= t && y1 <= b || x2 >= l && x2 <= r && y2 >= t && y2 <= b) {
            return true;
        }
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 4 + 1;
        for (int i = 1; i < steps; i++) {
            int x = x1 + (x2 - x1) * i / steps;
            int y = y1 + (y2 - y1) * i / steps;
            if (x >= l && x <= r && y >= t && y <= b) {
                return true;
            }
        }
        return false;
    }

    /** Makes the tiles under rect solid (true) or empty (false). */
    void setBlocking(int[] rect, boolean block) {
        if (rect == null) {
            return;
        }
        for (int row = rect[1] / 20; row <= (rect[3] - 1) / 20; row++) {
            for (int col = rect[0] / 20; col <= (rect[2] - 1) / 20; col++) {
                GameCanvas.setTile(col, row, block ? TILE_SOLID : 0);
            }
        }
    }

    // ---- update ----

    /** One tick: behaviour by kind, then motion, animation, timers and boxes. */
    void update() {
        boolean isPlayer = this == GameCanvas.player;
        if (isPlayer) {
            tick++;
        } else if (lastTick == tick) {
            // Already updated this tick (as an attached actor and as a list entry).
            return;
        }
        lastTick = tick;
        updated = true;
        moved = false;
        blockedSide = false;
        if (fixedX >> 8 != posX) {
            fixedX = posX << 8;
        }
        if (fixedY >> 8 != posY) {
            fixedY = posY << 8;
        }
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        if (attackTimer > 0) {
            attackTimer--;
        }
        if (isPlayer) {
            if (bonusCounter > 0) {
                bonusCounter--;
            }
            updateBox();
            probe();
            aiming = true;
            EntityLogic.updatePlayerState(this);
            aiming = false;
            platform = null;
        } else {
            int before = flags;
            dispatch();
            // An enemy that the player fights is beaten when its behaviour marks it finished
            // (0x40): the score, the first row of the results.
            if ((before & 0x40) == 0 && (flags & 0x40) != 0 && (kind == 1 || kind == 9 || kind == 16 || kind == 19 || kind == 21)) {
                GameScreen.incrementCounter(0);
            }
        }
        if (!moved) {
            // The jumping boss's fall (37) goes into the floor: updateJumping ends it on a solid tile.
            integrate(isPlayer || kind == 1 || kind == 3 || kind == 6 || kind == 9 || kind == 16 && (variant == 0 || state != 37) || kind == 19 || kind == 21);
        }
        if (attackTimer == 0 || !isPlayer) {
            advanceFrame();
        }
        updateBox();
    }

    private void dispatch() {
        switch (kind) {
            case 0:
                break;
            case 3:
                EntityLogic.applyNearbyInteraction(this);
                break;
            case 4:
                EntityLogic.applyTouchInteraction(this);
                break;
            case 5:
                platform = this;
                ActorBehavior.updateMovingPlatform(this);
                break;
            case 6:
                ActorBehavior.updateVehicle(this);
                break;
            case 10:
                ActorBehavior.updateFallingObject(this);
                break;
            case 11:
                ActorBehavior.handleInteraction(this);
                break;
            case 13:
                ActorBehavior.updateDragging(this);
                break;
            case 14:
                ActorBehavior.updateSwing(this);
                break;
            case 16:
                if (variant == 0 ? state < 16 : state != 27) {
                    takeHit();
                }
                if (variant == 0) {
                    ActorBehavior.updateMovement(this);
                } else {
                    ActorBehavior.updateJumping(this);
                }
                if ((flags & 0x40) != 0 && limit == -1 && GameCanvas.state == 8) {
                    // Limit -1: the boss's death ends the level, as the exit door does.
                    GameCanvas.setState(15);
                }
                break;
            case 17:
                EntityLogic.updateEntityMovement(this);
                break;
            case 18:
                if (overlaps(bounds, GameCanvas.player.bounds)) {
                    // The checkpoint icon shows above the player for a moment.
                    GameCanvas.pendingAction = 4;
                    GameCanvas.setState(28);
                }
                ActorBehavior.saveProgress(this);
                break;
            case 21:
                ActorBehavior.updateChasing(this);
                break;
            case 22:
                ActorBehavior.handleTouch(this);
                break;
            case 1:
            case 9:
                updateEnemy();
                break;
            case 19:
                updateTurret();
                break;
            case 7:
            case 8:
            case 12:
            case 15:
                // Effects end with their animation unless an owner keeps them.
                if (!owned && animDone) {
                    GameCanvas.removeEntity(this);
                }
                break;
            default:
                break;
        }
    }

    // Walking enemy (kinds 1 and 9): 39 waits for a trigger, 0 idles until it sees the player (a
    // kind 1 also needs an alert), 1 chases, 2 attacks, 25 is hurt, 28 dies.
    private void updateEnemy() {
        if ((flags & 0x80) != 0) {
            return;
        }
        Actor player = GameCanvas.player;
        int dx = player.posX - posX;
        int dy = player.posY - posY;
        if (state != 28 && takeHit()) {
            return;
        }
        switch (state) {
            case 39:
                velX = 0;
                if ((flags & 0x10) != 0) {
                    setState(1);
                }
                break;
            case 0:
                velX = 0;
                if (kind == 9 && Math.abs(dx) < 140 && Math.abs(dy) < 60) {
                    mode = 1;
                    setState(1);
                    GameCanvas.alertEnemies(this);
                }
                break;
            case 1:
                mode = 1;
                facingLeft = dx < 0;
                if (Math.abs(dx) < 30 && Math.abs(dy) < 40) {
                    velX = 0;
                    setState(2);
                } else if (moveHorizontal() || !floorAhead()) {
                    velX = 0;
                }
                break;
            case 2:
                velX = 0;
                if (frame >= 2 && frame <= 3 && overlaps(hitBox, player.bounds)) {
                    player.applyEffect(4, 0, 0, this);
                }
                if (animDone) {
                    setState(1);
                }
                break;
            case 25:
                velX -= velX >> 2;
                if (animDone) {
                    setState(1);
                }
                break;
            case 28:
                velX = 0;
                if (animDone) {
                    flags |= 0xc0;
                }
                break;
            default:
                if (animDone) {
                    setState(0);
                }
                break;
        }
        if (state != 28 && state != 39 && overlaps(bounds, player.bounds)) {
            player.applyEffect(4, 0, 0, this);
        }
    }

    // Turret (kind 19): turns to the player in range and fires every 30 ticks.
    private void updateTurret() {
        if ((flags & 0x80) != 0) {
            return;
        }
        Actor player = GameCanvas.player;
        int dx = player.posX - posX;
        if (state != 28 && takeHit()) {
            return;
        }
        if (state == 28) {
            if (animDone) {
                flags |= 0xc0;
            }
            return;
        }
        if (Math.abs(dx) < 200 && Math.abs(player.posY - posY) < 100) {
            mode = 1;
            facingLeft = dx < 0;
            if (++timer >= 30) {
                timer = 0;
                spawnChild(13, 12, 22, depth + 1);
                spawned.posX = facingLeft ? bounds[0] : bounds[2];
                spawned.posY = posY - (bounds[3] - bounds[1]) / 2;
                spawned.fixedX = spawned.posX << 8;
                spawned.fixedY = spawned.posY << 8;
                spawned.velX = facingLeft ? -2048 : 2048;
                spawned.updateBox();
                GameCanvas.addEntity(spawned);
            }
        }
    }

    // A player attack landing on this enemy, turret or boss 16; true when it was hit this tick.
    private boolean takeHit() {
        Actor player = GameCanvas.player;
        if (hurtTimer > 0 || !playerAttackActive() || !overlaps(player.hitBox, bounds)) {
            return false;
        }
        hurtTimer = 12;
        hitPoints -= kind == 19 ? turretHitDamage[GameCanvas.difficulty] : hitDamage[GameCanvas.difficulty];
        lastHitId = id;
        player.setAttackTimer(2);
        if (kind == 16) {
            // Variant 0: state 2 is the hit reaction (ActorBehavior), below 90 it starts its
            // finish. Variant 1: state 27 is its death.
            if (variant != 0) {
                if (hitPoints <= 0) {
                    hitPoints = 0;
                    velX = 0;
                    setState(27);
                }
                return true;
            }
            if (hitPoints < 1) {
                hitPoints = 1;
            }
            velX = 0;
            setState(2);
            return true;
        }
        mode = 1;
        if (hitPoints <= 0) {
            hitPoints = 0;
            velX = 0;
            setState(28);
            GameCanvas.playMusic(8);
        } else if (kind != 19) {
            velX = player.posX < posX ? 1536 : -1536;
            setState(25);
        }
        return true;
    }

    // Player probes: tileHere is the cell at the feet point (the ground while standing).
    private void probe() {
        int col = posX / 20;
        int row = floorDiv(posY, 20);
        int body = floorDiv(posY - 1, 20);
        tileHere = GameCanvas.getTile(col, row);
        tileBelow = GameCanvas.getTile(col, row + 1);
        tileAbove = GameCanvas.getTile(col, floorDiv(bounds[1] - 1, 20));
        tileBody = GameCanvas.getTile(col, body);
        tileBodyAbove = GameCanvas.getTile(col, body - 1);
        int leftCol = floorDiv(bounds[0] - 1, 20);
        int rightCol = floorDiv(bounds[2] + 1, 20);
        tileLeft = GameCanvas.getTile(leftCol, body);
        tileRight = GameCanvas.getTile(rightCol, body);
        blockLeft = stepHeight(leftCol, body);
        blockRight = stepHeight(rightCol, body);
        standing = velY >= 0 && posY % 20 == 0 && floorUnder(row);
        if (platform != null && posX >= platform.bounds[0] && posX <= platform.bounds[2] && Math.abs(posY - platform.bounds[1]) <= 2) {
            standing = true;
        }
    }

    // Height in tiles (1..3) of a wall in column col rising from row; 0 when none or taller.
    private static int stepHeight(int col, int row) {
        int h = 0;
        while (h < 4 && isWall(GameCanvas.getTile(col, row - h))) {
            h++;
        }
        return h > 3 ? 0 : h;
    }

    private static int floorDiv(int a, int b) {
        return a >= 0 ? a / b : (a - b + 1) / b;
    }

    static boolean isWall(int tile) {
        return tile >= 19 && tile <= 23;
    }

    static boolean isFloor(int tile) {
        return tile >= 12;
    }

    // A floor tile in row under any column of the body.
    private boolean floorUnder(int row) {
        for (int col = floorDiv(bounds[0] + 1, 20); col <= floorDiv(bounds[2] - 1, 20); col++) {
            if (isFloor(GameCanvas.getTile(col, row))) {
                return true;
            }
        }
        return false;
    }

    // Moves by the speeds; walkers stop at walls, ceilings and floors.
    private void integrate(boolean collide) {
        velX += accelX;
        velY += accelY;
        if (velY > 5120) {
            velY = 5120;
        }
        if (velX == 0 && velY == 0) {
            return;
        }
        int oldX = posX;
        int oldY = posY;
        fixedX += velX;
        fixedY += velY;
        int newX = fixedX >> 8;
        int newY = fixedY >> 8;
        if (collide) {
            int half = (bounds[2] - bounds[0]) >> 1;
            int height = bounds[3] - bounds[1];
            if (newX != oldX) {
                int edge = newX > oldX ? newX + half : newX - half;
                int col = floorDiv(edge, 20);
                // The lowest body pixel is 2 px up: behaviours seat actors 1 px into the floor.
                for (int row = floorDiv(oldY - height + 1, 20); row <= floorDiv(oldY - 2, 20); row++) {
                    if (isWall(GameCanvas.getTile(col, row))) {
                        newX = newX > oldX ? col * 20 - half - 1 : col * 20 + 20 + half;
                        velX = 0;
                        blockedSide = true;
                        fixedX = newX << 8;
                        break;
                    }
                }
            }
            if (newY > oldY) {
                for (int row = (oldY + 19) / 20; row * 20 <= newY; row++) {
                    if (row * 20 >= oldY && floorAt(newX - half + 1, newX + half - 1, row)) {
                        newY = row * 20;
                        velY = 0;
                        fixedY = newY << 8;
                        break;
                    }
                }
            } else if (newY < oldY) {
                int headRow = floorDiv(newY - height, 20);
                if (isWall(GameCanvas.getTile(newX / 20, headRow))) {
                    newY = headRow * 20 + 20 + height;
                    velY = 0;
                    fixedY = newY << 8;
                }
            }
        }
        posX = newX;
        posY = newY;
    }

    private static boolean floorAt(int left, int right, int row) {
        for (int col = floorDiv(left, 20); col <= floorDiv(right, 20); col++) {
            if (isFloor(GameCanvas.getTile(col, row))) {
                return true;
            }
        }
        return false;
    }

    private boolean floorAhead() {
        int x = facingLeft ? bounds[0] - 2 : bounds[2] + 2;
        return isFloor(GameCanvas.getTile(floorDiv(x, 20), floorDiv(posY, 20)));
    }

    // ---- motion used by the behaviours ----

    /** Walk step toward the facing (a vehicle only while ridden, 7 and 9); true when a wall is ahead. */
    boolean moveHorizontal() {
        if (kind != 6 || state == 7 || state == 9) {
            velX = facingLeft ? -1024 : 1024;
        }
        if (velX == 0) {
            return false;
        }
        int edge = velX < 0 ? bounds[0] + (velX >> 8) - 1 : bounds[2] + (velX >> 8) + 1;
        int row = floorDiv(posY - 2, 20);
        if (isWall(GameCanvas.getTile(floorDiv(edge, 20), row)) || isWall(GameCanvas.getTile(floorDiv(edge, 20), floorDiv(bounds[1] + 1, 20)))) {
            velX = 0;
            return true;
        }
        return false;
    }

    /** Projectile step: speeds plus accelerations; true when it enters a solid tile or leaves the map. */
    boolean advance() {
        moved = true;
        velX += accelX;
        velY += accelY;
        fixedX += velX;
        fixedY += velY;
        posX = fixedX >> 8;
        posY = fixedY >> 8;
        blockedSide = isWall(GameCanvas.getTile(floorDiv(posX + (velX < 0 ? -4 : 4), 20), floorDiv(posY - 2, 20)));
        return GameCanvas.getTile(floorDiv(posX, 20), floorDiv(posY - 1, 20)) == TILE_SOLID;
    }

    /** Vertical fall step; true when the actor has left the map. */
    boolean tryFall() {
        moved = true;
        velY += accelY;
        if (velY > 5120) {
            velY = 5120;
        }
        fixedY += velY;
        posY = fixedY >> 8;
        fixedX = posX << 8;
        // Below the map every tile reads as solid, so the callers stop it there first.
        return posY > 32000;
    }

    /** Speeds with wall collision, for kind 17. */
    void move() {
        moved = true;
        integrate(false);
        if (velX != 0 && isWall(GameCanvas.getTile(floorDiv(posX + (velX < 0 ? -8 : 8), 20), floorDiv(posY - 1, 20)))) {
            velX = 0;
        }
    }

    /** Moving platform: slows down while nobody rides it. */
    void applyDrag() {
        velX -= velX >> 3;
        if (Math.abs(velX) < 64) {
            velX = 0;
        }
    }

    boolean atWall() {
        if (velX == 0) {
            return false;
        }
        int x = velX < 0 ? bounds[0] - 2 : bounds[2] + 2;
        return isWall(GameCanvas.getTile(floorDiv(x, 20), floorDiv(posY - 1, 20)));
    }

    boolean isBlockedSide() {
        return blockedSide || atWall();
    }

    /** Vehicle outside its travel range (goalX..savedX when given). */
    boolean isOutside() {
        return savedX > goalX && (posX < goalX || posX > savedX);
    }

    /** Standing on a floor tile. */
    boolean onGround() {
        return velY >= 0 && posY % 20 == 0 && floorAt(bounds[0] + 1, bounds[2] - 1, floorDiv(posY, 20));
    }

    /** 0 in the air, 6 for a vehicle the player presses against, 2 on a slope, else 1. */
    int surfaceAt() {
        if (kind == 6 && overlaps(bounds, GameCanvas.player.bounds)) {
            return 6;
        }
        if (!onGround()) {
            return 0;
        }
        int tile = GameCanvas.getTile(posX / 20, posY / 20);
        return tile >= 14 && tile <= 17 ? 2 : 1;
    }

    /** This actor faces the other one. */
    boolean faces(Actor other) {
        return facingLeft ? other.posX <= posX : other.posX >= posX;
    }

    /** Auto-move: the player walks to pixel (x, y) in state 230; other actors are placed there. */
    void moveTo(int x, int y) {
        if (aiming && this == GameCanvas.player) {
            // While aiming the arguments are the 8.8 aim origin; the nearest target ahead is picked.
            pointerOriginX = x;
            pointerOriginY = y;
            pickTarget();
            return;
        }
        if (this == GameCanvas.player) {
            targetPos[0] = x;
            targetPos[1] = y;
            velX = x > posX ? 1536 : x < posX ? -1536 : 0;
            velY = y > posY ? 1536 : y < posY ? -1536 : 0;
            accelY = accelX = 0;
            facingLeft = x < posX;
            setState(230);
            return;
        }
        posX = x;
        posY = y;
        fixedX = x << 8;
        fixedY = y << 8;
        updateBox();
    }

    // hoverActor = the nearest hook target ahead of the player within 200 px.
    private void pickTarget() {
        Actor best = null;
        int bestDistance = 200;
        for (int i = 0; i < GameCanvas.entityCount; i++) {
            Actor e = GameCanvas.entitySlots[i];
            if (e == null || e == GameCanvas.hookActor || (e.flags & 0xc0) != 0 || !e.inView) {
                continue;
            }
            if (e.kind != 3 && e.kind != 4 && e.kind != 6 && e.kind != 9 && e.kind != 10 && e.kind != 15 && e.kind != 19 && e.kind != 21) {
                continue;
            }
            int dx = e.posX - posX;
            if (facingLeft ? dx > 0 : dx < 0) {
                continue;
            }
            int d = GameCanvas.approxDistance(dx, e.posY - posY);
            if (d < bestDistance) {
                bestDistance = d;
                best = e;
            }
        }
        if (best != hoverActor && hoverActor != null && hoverActor.overlay != null) {
            hoverActor.removeOverlay();
        }
        hoverActor = best;
        if (best != null) {
            pointerX = (best.bounds[0] + best.bounds[2]) << 7;
            pointerY = (best.bounds[1] + best.bounds[3]) << 7;
        } else {
            pointerX = pointerOriginX + (facingLeft ? -120 << 8 : 120 << 8);
            pointerY = pointerOriginY + (aimAngle - 90 << 8);
        }
    }

    // ---- player moves ----

    /** Picks the ground move from the keys; false when nothing holds the player up. */
    boolean tryMove() {
        if (!standing && grabbed == null) {
            return false;
        }
        wantsAction = true;
        wantsCrouch = true;
        wantsFocus = true;
        accelY = 0;
        // On a kind-4 lift the player keeps the lift's speed, also downward.
        if (velY > 0 && grabbed == null) {
            velY = 0;
        }
        boolean left = GameScreen.isKeyDown(4112);
        boolean right = GameScreen.isKeyDown(8256);
        if (left != right) {
            facingLeft = left;
            velX = left ? -1536 : 1536;
            setState(15);
        } else {
            velX = 0;
            if (state != 87 && state != 0) {
                setState(0);
            }
        }
        return true;
    }

    /** Starts falling (state 47) at vertical speed vy. */
    void fall(int vy) {
        setState(47);
        velY = vy;
        accelY = 1536;
        accelX = 0;
    }

    /** Fallback when no ground move applies. */
    void dropToGround() {
        if (standing || grabbed != null) {
            velX = 0;
            setState(0);
        } else {
            fall(0);
        }
    }

    /** Ends a fall: on tiles 3 and 7 (special) the hanging walk, else standing. */
    void settle(boolean special) {
        velY = 0;
        accelY = 0;
        mode &= ~0x40;
        if (special) {
            velX = 0;
            if (tileHere == 7) {
                setState(209);
            } else {
                counter = 18;
                setState(151);
            }
            return;
        }
        int row = floorDiv(posY, 20);
        if (!isFloor(GameCanvas.getTile(posX / 20, row)) && isFloor(GameCanvas.getTile(posX / 20, row + 1))) {
            row++;
        }
        posY = row * 20;
        fixedY = posY << 8;
        fixedX = posX << 8;
        velX = 0;
        setState(0);
    }

    /** State change that also drops a queued state. */
    void queueState(int s, int transition) {
        nextState = -1;
        if ((transition & (2048 | 4096)) != 0) {
            facingLeft = (transition & 2048) == 0;
        }
        setState(s);
    }

    void clearState() {
        nextState = -1;
        touchedActor = null;
    }

    /** Combo: another attack press during an attack queues the next attack state. */
    void updateAnim() {
        if (GameScreen.isKeyPressed(65568) && state < 76 && frame >= 2) {
            nextState = state + 1;
        }
    }

    /** Small hop of the aim modes: 2 lifts the player a little, 0 keeps it in place. */
    void hop(int n) {
        hopCount = n;
        if (n == 2 && standing) {
            velY = -1024;
            accelY = 1536;
        }
    }

    /** Aim step: up and down move the aim angle, which sets the frame. */
    void turn() {
        if (GameScreen.isKeyDown(16388) && aimAngle > 30) {
            aimAngle -= 10;
        }
        if (GameScreen.isKeyDown(33024) && aimAngle < 150) {
            aimAngle += 10;
        }
        frame = (aimAngle - 30 + 10) / 20;
        subFrame = 0;
        if (GameScreen.isKeyPressed(65568) && state == 115) {
            launch();
        }
    }

    /** Fires the hook at the aimed target (or ahead); leaves the struggle state 156. */
    void launch() {
        if (state == 156) {
            attach(null);
            fall(0);
            return;
        }
        Actor hook = GameCanvas.hookActor;
        if (hook == null || (hook.flags & 0x80) == 0) {
            return;
        }
        pointerOriginX = (bounds[0] + bounds[2]) << 7;
        pointerOriginY = (bounds[1] + bounds[3]) << 7;
        if (hoverActor != null) {
            pointerX = (hoverActor.bounds[0] + hoverActor.bounds[2]) << 7;
            pointerY = (hoverActor.bounds[1] + hoverActor.bounds[3]) << 7;
        } else {
            pointerX = pointerOriginX + (facingLeft ? -150 << 8 : 150 << 8);
            pointerY = pointerOriginY + (aimAngle - 90 << 8);
        }
        // The hook leaves from the player's front edge, so it is not already touching the player.
        hook.fixedX = (facingLeft ? bounds[0] : bounds[2]) << 8;
        hook.fixedY = pointerOriginY;
        hook.posX = hook.fixedX >> 8;
        hook.posY = hook.fixedY >> 8;
        hook.facingLeft = facingLeft;
        hook.flags &= ~0x80;
        hook.state = -1;
        hook.setState(hoverActor != null ? 12 : 1);
        hook.updateBox();
        if ((weaponType == 1 || weaponType == 8) && --shotsLeft <= 0) {
            // Out of shots: back to bare hands.
            weaponType = shotsLeft = 0;
        }
        velX = velY = 0;
        setState(114);
    }

    /** Falls back to the ground or air state after an interruption. */
    void resetMotion() {
        accelX = 0;
        if (standing || grabbed != null) {
            velX = velY = accelY = 0;
            setState(0);
        } else {
            fall(0);
        }
    }

    /** Neutral state s, out of any vehicle. */
    void resetState(int s) {
        hidden = false;
        velX = velY = accelY = accelX = 0;
        attach(null);
        setState(s);
    }

    /** Camera snap: transient links of the player are dropped. */
    void reset() {
        grabbed = null;
        touchedActor = null;
        nextState = -1;
        if (hoverActor != null && hoverActor.overlay != null) {
            hoverActor.removeOverlay();
        }
        hoverActor = null;
    }

    void setSolid(boolean b) {
        solid = b;
    }

    /** Hit pause of n ticks after the player's attack connects; a boss's attack cool-down. */
    void setAttackTimer(int n) {
        attackTimer = n;
    }

    /**
     * Weapon choice of the player (0 bare hands, 1, 2 hook, 4 = weapon type 8); other actors take it
     * as mode. Weapons 1 and 4 get the shots their pickup set (weapon1Shots, weapon4Shots).
     */
    void setMode(int n) {
        if (this == GameCanvas.player) {
            weaponType = n == 4 ? 8 : n;
            shotsLeft = n == 1 ? weapon1Shots : n == 4 ? weapon4Shots : 0;
        } else {
            mode = n;
        }
    }

    /** Struggle meter: a marker above the actor in state anim for ticks ticks. */
    void setAnim(int anim, int ticks) {
        if (overlay == null) {
            spawnActorAt(12, 11, anim, depth + 1);
        }
        overlay.posX = posX;
        overlay.posY = bounds[1] - 10;
        counter = ticks;
    }

    /** Puts the actor in state s with the given facing at (x, y). */
    void setStateAt(int s, boolean left, int x, int y) {
        facingLeft = left;
        posX = x;
        posY = y;
        fixedX = x << 8;
        fixedY = y << 8;
        setState(s);
        updateBox();
    }

    /** Lets go: a hanging object drops, the player lets go of what it holds. */
    void release() {
        if (kind == 10) {
            velY = 2560;
            accelY = 512;
            flags |= 0x10;
            setState(5);
            return;
        }
        attach(null);
        if (!standing && grabbed == null) {
            fall(0);
        }
    }

    void releaseRider() {
        attach(null);
        if (!tryMove()) {
            fall(0);
        }
    }

    void finishRelease() {
        if (animDone) {
            attach(null);
            if (!tryMove()) {
                fall(0);
            }
        }
    }

    /** Kind 4 state 28 gets ready (state 29). */
    void prepare() {
        velX = velY = 0;
        setState(29);
    }

    // ---- swing ----

    // End of the rope: 60 px from the pivot (posX, posY) at swingAngle (8.8 degrees).
    private int ropeX() {
        return posX + (GameCanvas.sin(swingAngle >> 8) * 60 >> 8);
    }

    private int ropeY() {
        return posY + (GameCanvas.cos(swingAngle >> 8) * 60 >> 8);
    }

    /** Grab slot for a on this swing: 0 when its box reaches the rope end, else -1. */
    int carryOffsetFor(Actor a) {
        int x = ropeX();
        int y = ropeY();
        return a.bounds[0] <= x + 10 && a.bounds[2] >= x - 10 && a.bounds[1] <= y + 10 && a.bounds[3] >= y - 10 ? 0 : -1;
    }

    /** Hangs a from the rope end. */
    void carry(Actor a) {
        if (a == null) {
            return;
        }
        a.posX = ropeX();
        a.posY = ropeY() + (a.bounds[3] - a.bounds[1]);
        a.fixedX = a.posX << 8;
        a.fixedY = a.posY << 8;
        a.velX = a.velY = a.accelY = a.accelX = 0;
        a.updateBox();
    }

    /** Player on a swing: left/right pump it, jump lets go with the swing's speed. */
    void updateHeld() {
        Actor swing = carrier;
        if (swing == null) {
            return;
        }
        if (GameScreen.isKeyDown(4112)) {
            swing.spin -= 24;
        } else if (GameScreen.isKeyDown(8256)) {
            swing.spin += 24;
        }
        if (GameScreen.isKeyPressed(16388) || GameScreen.isKeyPressed(65568)) {
            swing.mode = 0;
            swing.carrier = null;
            carrier = null;
            facingLeft = swing.spin < 0;
            velX = swing.spin * 3;
            velY = -4096;
            accelY = 1536;
            setState(25);
            GameScreen.clearInput();
        }
    }

    /** Turning point of the swing: the player faces the swing's way. */
    void bounceOff() {
        if (carrier != null) {
            facingLeft = carrier.facingLeft;
        }
    }

    // ---- links, children, spawning ----

    /** Links a (null unlinks). */
    void attach(Actor a) {
        attached = a;
    }

    /** Creates an actor (type, sprite slot, state, depth) at this one into spawned; not listed. */
    void spawnChild(int type, int spriteIndex, int s, int depth) {
        Actor a = new Actor();
        a.kind = type;
        a.sprite = spriteIndex >= 0 && spriteIndex < GameCanvas.sprites.length ? GameCanvas.sprites[spriteIndex] : null;
        a.state = s;
        a.depth = depth;
        a.id = -1;
        a.posX = posX;
        a.posY = posY;
        a.fixedX = posX << 8;
        a.fixedY = posY << 8;
        a.facingLeft = facingLeft;
        if (type == 9 || type == 1) {
            a.hitPoints = enemyMaxHealth[GameCanvas.difficulty];
        }
        a.updateBox();
        spawned = a;
    }

    /** Creates the owned child overlay (drawn and updated through this actor). */
    void spawnActorAt(int type, int spriteIndex, int s, int depth) {
        Actor keep = spawned;
        spawnChild(type, spriteIndex, s, depth);
        overlay = spawned;
        overlay.owned = true;
        spawned = keep;
    }

    /** Spawns a free actor of type at (x, y) into the entity list. */
    void spawnActor(int type, int x, int y) {
        Actor keep = spawned;
        spawnChild(type, type >= 0 && type < spriteForType.length ? spriteForType[type] : -1, 0, depth + 1);
        spawned.posX = x;
        spawned.posY = y;
        spawned.fixedX = x << 8;
        spawned.fixedY = y << 8;
        spawned.updateBox();
        GameCanvas.addEntity(spawned);
        spawned = keep;
    }

    /** Releases the child (overlay). */
    void removeOverlay() {
        if (overlay != null) {
            overlay.dispose();
            overlay = null;
        }
    }

    /** Called when the actor leaves the entity list or the level is cleared. */
    void dispose() {
        overlay = null;
        attached = null;
        carrier = null;
        if (hoverActor == this) {
            hoverActor = null;
        }
        if (current == this) {
            current = null;
        }
        if (grabbed == this) {
            grabbed = null;
        }
        if (touchedActor == this) {
            touchedActor = null;
        }
    }

    // ---- events ----

    /**
     * Event code from sender (may be null): 4 hit, 18 harmful tile, 20 hit in the air, 10 alert,
     * 11 bounce, 19 door, 24/25 push, 31 carried by the current moving platform, 32 boss aura,
     * 34 parry.
     */
    void applyEffect(int code, int a, int b, Actor sender) {
        if (this != GameCanvas.player) {
            if (code == 10 && state == 0) {
                mode = 1;
                setState(1);
            } else if (code == 4) {
                hitPoints -= hitDamage[GameCanvas.difficulty];
            }
            return;
        }
        switch (code) {
            case 4:
            case 18:
            case 20:
                hurt(sender, code == 20 ? 13 : 11);
                break;
            case 11:
                facingLeft = sender != null ? !sender.facingLeft : facingLeft;
                velY = -(b > 0 ? Math.min(b << 8, 7680) : 5120);
                accelY = 1536;
                setState(25);
                break;
            case 19:
                velX = velY = 0;
                attach(sender);
                setState(6);
                break;
            case 24:
            case 25:
                attach(sender);
                velX = 0;
                setState(a);
                if (sender != null) {
                    facingLeft = code == 24 ? sender.posX < posX : sender.posX > posX;
                }
                break;
            case 31:
                if (platform != null && velY >= 0 && posY >= platform.bounds[1] - 4 && posY <= platform.bounds[1] + 20) {
                    // Moved in 1/256 px as the platform is, so the rider does not drift off it.
                    fixedX += platform.velX;
                    posX = fixedX >> 8;
                    posY = platform.bounds[1];
                    fixedY = posY << 8;
                    velY = 0;
                    if (isAirState(state)) {
                        accelY = 0;
                        velX = 0;
                        setState(0);
                    }
                    updateBox();
                }
                break;
            case 32:
            case 34:
                if (sender != null) {
                    velX = sender.posX > posX ? -2048 : 2048;
                }
                break;
            default:
                break;
        }
    }

    // Damage to the player: a short knock-back state and a few safe ticks.
    private void hurt(Actor sender, int knockState) {
        if (hurtTimer > 0 || state == 54 || state == 11 || state == 13 || (mode & 0x10) != 0) {
            return;
        }
        hurtTimer = 30;
        stats[1] -= 10;
        GameCanvas.hudDirty = true;
        if (stats[1] <= 0) {
            stats[1] = 0;
            return;
        }
        attach(null);
        if (sender != null) {
            facingLeft = sender.posX > posX;
        }
        velX = facingLeft ? 1024 : -1024;
        velY = knockState == 13 ? -2048 : 0;
        accelY = knockState == 13 ? 1536 : 0;
        setState(knockState);
    }

    // ---- predicates ----

    /** Wall or ledge on the facing side. */
    boolean canGrab() {
        return isWall(facingLeft ? tileLeft : tileRight);
    }

    /** A kind-3 block can be pushed to the left (true) or right (false). */
    boolean canPush(boolean left) {
        int col = floorDiv(left ? bounds[0] - 2 : bounds[2] + 2, 20);
        return !isWall(GameCanvas.getTile(col, floorDiv(posY - 1, 20)));
    }

    boolean hasFloor() {
        return isFloor(tileHere) || standing;
    }

    /** The wall ahead is too tall to climb. */
    boolean facesTallWall() {
        return standing && (facingLeft ? blockLeft : blockRight) == 0 && canGrab();
    }

    /** Standing with the leading foot over empty space. */
    boolean isOnEdge() {
        if (!standing) {
            return false;
        }
        int x = facingLeft ? bounds[0] : bounds[2];
        return !isFloor(GameCanvas.getTile(floorDiv(x, 20), floorDiv(posY, 20)));
    }

    /** Inside a solid tile (crushed). */
    boolean isInside() {
        return isWall(tileBody) && isWall(tileBodyAbove);
    }

    boolean isTouching() {
        return attached != null && overlaps(bounds, attached.bounds);
    }

    /** Hanging-in-the-air check of the fall states: on a climbable tile 11. */
    boolean isAirborne() {
        return tileBody == 11;
    }

    /** Kind 3 resting on a floor. */
    boolean isReady() {
        return velY >= 0 && isFloor(GameCanvas.getTile(posX / 20, floorDiv(posY, 20)));
    }

    /** Kind 4 struggle won: the meter has run out. */
    boolean isDone() {
        return bonusCounter <= 0;
    }

    boolean isMoveableState() {
        return (flags & 0xc0) == 0;
    }

    /** The player's attack box is live (attack states, middle frames). */
    static boolean playerAttackActive() {
        Actor p = GameCanvas.player;
        return p != null && (p.state >= 74 && p.state <= 76 || p.state == 93) && p.frame >= 1 && p.frame <= 4;
    }

    /** Player state in the air. */
    static boolean isAirState(int s) {
        return s == 18 || s == 19 || s >= 21 && s <= 27 && s != 23 || s == 39 || s == 40 || s == 47 || s == 131 || s == 132;
    }

    /** Player state hanging or riding. */
    static boolean isMounted(int s) {
        return s >= 41 && s <= 46 || s == 94 || s == 96 || s == 97 || s == 102 || s == 117 || s == 137 || s == 156;
    }

    /** Player state standing or walking. */
    static boolean isMoveState(int s) {
        return s == 0 || s == 1 || s == 4 || s == 10 || s == 14 || s == 15 || s == 16 || s == 17 || s == 28 || s == 87 || s == 141;
    }

    /** The linked actor is gone or finished (flag 0x40). */
    static boolean isGoneOrFinished(Actor e) {
        return e == null || (e.flags & 0x40) != 0;
    }

    /** Grants weapon bit n. */
    static void grantWeapon(int n) {
        weaponFlags |= n;
    }

    /** One level-start unlock step: 0 gives weapon 1, other values their own bit. */
    static void applyUnlock(int step) {
        unlockStep++;
        weaponFlags |= step == 0 ? 1 : step;
    }

    /** Clears the shared state at level load and unload. */
    static void resetAll() {
        spawned = null;
        hoverActor = null;
        current = null;
        grabbed = null;
        touchedActor = null;
        platform = null;
        heldTimer = heldState = 0;
        bonusCounter = 0;
        bonusReady = false;
        exitId = -1;
        exitFlag = false;
        targetPos[0] = targetPos[1] = 0;
        moveCounter = walkTicks = idleTicks = stateTimer = 0;
        hidden = hasNextStep = flagSave = false;
        wantsMove = wantsAction = wantsLeft = wantsRight = wantsCrouch = wantsFocus = wantsSpecial = wantsGun = wantsGunFlag = canSnapPlayer = false;
        standing = onGround = climbing = lockedInput = skipRequested = noBonus = false;
        playerOnPlatform = pendingReturn = pendingReturnFlag = false;
        centerCamera = lockCamera = cameraCentered = lowCamera = false;
        weaponType = shotsLeft = 0;
        aimAngle = 90;
        lastHitId = -1;
        GameCanvas.hookActor = null;
        GameCanvas.mainTarget = null;
        GameCanvas.bonusTarget = null;
    }
}
