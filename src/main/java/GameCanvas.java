/*
 * Runs a full-screen MIDP game as one static state machine. The run method requests a repaint
 * about every 66 ms, and paint dispatches on state to draw and handle input for start-up, language
 * choice, menus, level loading, play, dialogs and results. setState switches music and resets the
 * per-state counters. Key events become bit masks, which paint rotates into per-frame pressed,
 * held and released sets after each handler. Levels load one step per frame through loadLevelStep,
 * reading an indexed resource format through openResource and seekResource; the map is drawn
 * through a wrapping 340 by 240 tile page and the actors are depth-sorted under an eased camera.
 * Zone scripts decoded at load time drive cutscenes through updateZones, and progress, scores and
 * settings live in a 512-byte buffer kept in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements GameConstants, Runnable
{
    /**
     * Font sprite taken from entry 0 of "/1" in state 0, where buildCache runs once for each of
     * its palettes before its raw data is released.
     */
    static Cursor mainFont;
    /**
     * Tile sprites of the two map layers, loaded from "/13" in loadLevelStep; topLayer stays unset
     * in levels whose layerMode is 5.
     */
    private static Cursor bottomLayer;
    private static Cursor topLayer;
    /**
     * Sprite table for indices 0 to 50. Indices 14, 15 and 49 are loaded at start-up and survive
     * unloadLevel; the others are loaded per level by loadLevelStep, only when the level's actors
     * need them.
     */
    public static Cursor[] sprites;
    public static Image splashImage;
    public static Image backgroundImage;
    private static Random random;
    /**
     * Graphics of the paint call in progress. paint sets it first and nulls it at the end, so the
     * drawing helpers here work only from inside paint.
     */
    public static Graphics screenGraphics;
    /**
     * State id that paint's switch dispatches on. It is changed through setState, which also
     * resets frameCounter and input and handles music; state 11 ends the loop in run.
     */
    public static int state;
    public static int previousState;
    /**
     * Frames since the last setState. paint raises it before the handler runs, so a handler sees 1
     * on its first frame, and the loading states use it as their step or progress counter.
     */
    public static int frameCounter;
    private static long frameStartTime;
    /**
     * Milliseconds since the current frame began, measured by the wait loop in run.
     */
    public static long frameTime;
    public static boolean paused;
    public static boolean resumePending;
    /**
     * Camera top-left corner in map pixels. The view is 320 px wide and 202 px tall and appears on
     * screen from y 38, below the HUD band.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Position updateCamera steers toward; cameraX and cameraY ease to it by stepCamera.
     */
    public static int cameraTargetX;
    public static int cameraTargetY;
    /**
     * Per-frame camera movement last applied by updateCamera.
     */
    private static int velocityX;
    private static int velocityY;
    /**
     * Zeroed on FLAG_SNAP only.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * Optional camera limits in map pixels. Zero means no limit, and updateCamera applies them
     * only while no zone script runs; a snap resets all four to zero.
     */
    public static int minX;
    public static int maxX;
    public static int minY;
    public static int maxY;
    /**
     * Cap on horizontal camera movement per frame: 14 normally, raised by one in a frame where the
     * focus actor's serial differs from the last frame's, up to 28.
     */
    private static int maxStepX;
    /**
     * Serial of the focus actor seen by the previous updateCamera call.
     */
    private static int lastTargetId;
    /**
     * Set while a zone script runs, so updateCamera leaves the camera position to the script and
     * applies only its clamps and shake.
     */
    private static boolean cameraLocked;
    /**
     * Visible rectangle as left, top, right and bottom in map pixels, refreshed at the end of
     * every updateCamera call.
     */
    public static int[] viewBounds = new int[4];
    public static int FLAG_NORMAL = 1;
    /**
     * Bits for updateCamera: FLAG_SNAP resets the focus to the player and jumps straight to the
     * target, FLAG_FOLLOW keeps horizontal easing running while the focus stands still.
     */
    public static int FLAG_SNAP = 2;
    public static int FLAG_FOLLOW = 4;
    private static boolean debugOn = false;
    public static Actor focusSprite;
    public static Actor activeZone;
    /**
     * Undo stack for tiles overwritten by pushTileUndo, two ints per tile (old value, then grid
     * index), so its 500 ints hold 250 tiles. tileStackTop is the index of the last int and -1
     * when empty.
     */
    private static int[] tileStack = new int[500];
    private static int tileStackTop = -1;
    /**
     * Frames of vertical shake left; updateCamera adds this count to cameraY with alternating sign
     * and counts it down.
     */
    private static int shakeFrames;
    private static boolean shakeDirection;
    /**
     * While set, the menu states pass input to GameScreen.updateConfirmDialog instead of moving
     * the cursor.
     */
    public static boolean menuLocked;
    /**
     * Text block indices of the current language: langOffset is its first block, langOffsetNext
     * the block after it, and langLevelOffset plus levelIndex the current level's block. Each
     * language owns nine consecutive blocks of the 45 in "/12".
     */
    public static int langOffset = 0;
    public static int langOffsetNext = 1;
    public static int langLevelOffset = 2;
    /**
     * 1 when the language screen was reached from a menu: back then works there, and the choice
     * returns to the main menu instead of going on to the sound prompt.
     */
    public static int langFromMenu = 0;
    /**
     * Chosen language as 0 to 4, or -1 while none is known; state 26 fills it from the save or the
     * device locale.
     */
    public static int langIndex = -1;
    public static int savedLang = -1;
    private static Image logoPicture;
    /**
     * Set by setState and by key presses; many states draw only when it is set and clear it after
     * drawing.
     */
    public static boolean redrawNeeded;
    /**
     * Marquee state of menu item 46: [0] is its row y, or -1 when the item is not drawn, [1] the
     * horizontal scroll offset in pixels, and [2] is 1 while the item is selected.
     */
    public static int[] menuCursorState = new int[3];
    public static boolean moreGamesOn = false;
    public static String moreGamesUrl = null;
    public static Cursor menuFrame;
    public static int scoreDifficulty = 0;
    /**
     * Drawing mode per levelIndex. 5 means no top tile layer and turns on the trigger areas in
     * updateEntities. 3 lets the first drawn row go negative.
     */
    static int[] layerMode = {0, 0, 0, 1, 1, 1, 1, 1, 1};
    /**
     * Level in play. The results and save logic treat 0 to 6 as the real levels; it also indexes
     * layerMode, mapPaths and the language level blocks.
     */
    public static int levelIndex;
    /**
     * Count of levels offered by the level list, compared with levelPageStarts to size each page.
     */
    public static int unlockedLevels;
    /**
     * setState turns this on only for states 12, 13, 16, 17, 21 and 28, and state 28 clears it
     * around its icon draw.
     */
    public static boolean trackTarget;
    /**
     * Up to 10 rectangles, recreated by loadEntities, each carrying its inside latch at index 4.
     */
    public static int[][] triggerAreas;
    public static int triggerCount;
    /**
     * Per-level counters: [0] is multiplied by perUnitScore on the results screen, [1] and [3] are
     * shown there, and [2] is play time in milliseconds that run adds to while in state 8 outside
     * cutscenes.
     */
    public static int[] levelStats;
    /**
     * Score tables indexed by difficulty 0 to 2, read only by updateResults.
     */
    private static int[] baseScore;
    private static int[] perUnitScore;
    private static int[] fastBonus;
    private static int[] midBonus;
    private static int[] slowBonus;
    /**
     * Countdown state: timeLeft is -1 when no countdown runs, and a checkpoint restart takes it
     * back from clockSnapshot.
     */
    public static boolean clockRunning;
    public static long clockSnapshot;
    public static long timeLeft;
    public static int bossPhase;
    public static int bossStateFrames;
    /**
     * Unlock step applied for each level already passed; applyLevelUnlocks reads it from the last
     * earlier level down to level 0.
     */
    private static int[] levelStartSteps;
    /**
     * Four menu actors on sprite 49: [0] and [1] mark the selected row, while [2] animates the
     * loading screen and [2] and [3] flank the box drawn for id 999.
     */
    public static Actor[] menuSprites;
    /**
     * Difficulty 0 to 2, stored at save byte 8; it indexes the score, spawn and health tables.
     */
    public static int difficulty;
    public static int currentMenu;
    public static int menuSelection;
    /**
     * Text ids of each menu's entries, by menu id. An entry's position also picks its icon, frame
     * 9 plus the position on sprite 49, or 19 plus it when selected. Ids 46 and 109 are hidden on
     * menus 0 and 3 when their service is off.
     */
    public static int[][] menuOptions;
    /**
     * Replaces menuOptions when neither Dialog nor the more-games option is enabled; its menus 0
     * and 3 have no id 46.
     */
    private static int[][] menuOptionsAlt;
    public static int[] historyState;
    public static int[] historyMenu;
    public static int[] historySelection;
    public static int historyTop;
    public static int lastMenuFrom;
    /**
     * When set, saveByte, addAction and saveGame do nothing, and the results screen leaves its
     * continue label empty.
     */
    public static boolean noSave;
    public static boolean hasBlood;
    /**
     * Letterbox band: states and zone commands set letterboxTarget to 0, 38 or 120, and a start
     * from the loading screen sets letterboxHeight to 120 with target 0.
     */
    public static int letterboxTarget;
    public static int letterboxHeight;
    public static Actor hud;
    /**
     * Current life values and their level-start copies. A fresh level start restores the start
     * copies, and finishing a level stores the current values as the next level's start and in
     * save shorts 40 and 42.
     */
    public static byte maxLife;
    public static byte lifeBarWidth;
    public static byte startMaxLife;
    public static byte startLifeBarWidth;
    public static int bonusTimer;
    public static boolean deathPending;
    public static String levelName;
    public static int levelNameFrames;
    public static boolean hudDirty;
    public static Actor extraSprite;
    /**
     * items is the running total, itemsSaved its value at the level start, itemsLocal the count
     * collected during the current level, and itemsBase the local count a checkpoint restart
     * resumes from.
     */
    public static int items;
    public static int itemsSaved;
    public static int itemsLocal;
    public static int itemsBase;
    public static Actor bossSprite;
    private static int gravityLevel;
    /**
     * Copied into Actor.fallLimit after the actors load; a restart with a restored boss switches
     * it between 280 and 350.
     */
    static int levelFallLimit;
    /**
     * Two entries of "/13" per level: the bottom layer sprite at 2 * levelIndex and the top layer
     * sprite at 2 * levelIndex + 1.
     */
    private static byte[] layerSpriteIds;
    /**
     * Palette for each layer sprite, indexed like layerSpriteIds.
     */
    private static byte[] palValues;
    /**
     * 340 by 240 off-screen page holding 17 by 12 tiles of 20 px; drawMap uses it as a ring that
     * wraps in both directions.
     */
    private static Image pageBuffer;
    private static Graphics pageGraphics;
    /**
     * Set to force drawMap to redraw the whole page instead of only newly exposed strips.
     */
    private static boolean pageDirty;
    /**
     * Tile range the page currently holds, compared by drawMap with the newly visible range.
     */
    private static int pageFirstCol;
    private static int pageFirstRow;
    private static int pageLastCol;
    private static int pageLastRow;
    /**
     * The first kind-0 actor loadEntities creates; it is kept out of entitySlots and updated and
     * drawn separately.
     */
    public static Actor player;
    public static Actor mainTarget;
    public static Actor bonusTarget;
    public static Actor hookActor;
    public static int maxEntities;
    /**
     * Map and spawned actors. Slots freed by removeEntity are reused before entityCount grows, so
     * entityCount is a high-water mark and any slot below it may be null.
     */
    public static Actor[] entitySlots;
    public static int entityCount;
    /**
     * Draw list rebuilt in depth order by drawEntities every frame.
     */
    public static Actor[] sortedEntities;
    public static int sortedCount;
    /**
     * Stack of freed entitySlots indices, reused newest first by addEntity.
     */
    private static int[] freeSlots;
    private static int freeCount;
    /**
     * Up to poolCap actors spawned by zone script tracks of kind 3; they are drawn only during
     * cutscenes and forgotten when their zone finishes.
     */
    private static int poolCap;
    private static Actor[] poolEntities;
    private static int poolCount;
    /**
     * 14 bytes per map actor in load order, written by saveEntity and read back by loadEntities
     * when restoring.
     */
    public static byte[] entitySaveBuf;
    /**
     * One byte per map actor, indexed by saveIndex; removeEntity writes -99 for removed map
     * actors, and a fresh load clears all of them.
     */
    public static byte[] entityStateFlags;
    /**
     * Actor records of the current level, entry 0 of its map resource: each record is a count byte
     * followed by that many little-endian shorts.
     */
    private static byte[] mapData;
    private static String[] mapPaths;
    /**
     * Flags filled in loading step 9 from the actor records, telling steps 10 to 63 which sprites,
     * weapon, vehicle and pickup sprites the level needs.
     */
    private static int[] loadedSprites;
    private static int[] loadedWeapons;
    private static int[] loadedVehicles;
    private static int[] loadedPickups;
    /**
     * mapCols and mapRows size tileGrid for getTile and setTile; mapPixelW and mapPixelH are the
     * map size in pixels (tiles times 20) and bound the camera.
     */
    private static int mapCols;
    private static int mapRows;
    private static int mapPixelW;
    private static int mapPixelH;
    /**
     * Layer data per tile: one id byte each, where 255 means no tile, plus one flag byte per four
     * tiles holding two flip bits for each. tileGrid holds one collision value per tile.
     */
    private static byte[] bottomIds;
    private static byte[] bottomFlags;
    private static byte[] tileGrid;
    private static byte[] topIds;
    private static byte[] topFlags;
    /**
     * Size in tiles of the drawn layers; mapStride is the top layer's width.
     */
    private static int mapTilesW;
    private static int mapTilesH;
    public static int mapStride;
    private static String[] tileResPaths;
    /**
     * 256 ints read from entry 0 of "/14", indexed by sin with angle * 256 / 360.
     */
    private static int[] sinTable;
    /**
     * Per text block: cached or replaced strings, the raw UTF-8 bytes, and the start offset of
     * each string inside those bytes.
     */
    private static String[][] langTexts;
    private static byte[][] langBytes;
    private static short[][] langOffsets;
    /**
     * State of the single open resource: its path, stream, bytes read so far, entry count, the
     * current part's offset table, the part count, the first entry of each part and the current
     * part. Only one resource is open at a time, and loadSprite and readBytes read from it.
     */
    private static String resourcePath;
    private static InputStream resourceStream;
    private static int resourcePos;
    private static short resourceEntries;
    private static int[] resourceOffsets;
    private static short resourceParts;
    private static short[] resourcePartStarts;
    private static int resourcePart;
    /**
     * Scratch buffer for skipBytes, created on first use.
     */
    private static byte[] skipBuffer;
    /**
     * The level list shows menuVisibleRows rows; menus 0 and 3 show menuVisibleCap entries from
     * menuScroll when drawMenuBox has set menuScrollOn.
     */
    private static int menuVisibleRows;
    public static int menuScroll;
    private static int menuVisibleCap;
    private static boolean menuScrollOn;
    /**
     * Cutscene data per zone from the level's script entry: each track's bytes, the zone ids,
     * frame timers (-1 idle, -2 finished, 0 or more running) and each track's read position.
     */
    private static byte[][][] zoneScripts;
    private static short[] zoneIds;
    private static short[] zoneTimers;
    private static int[][] zoneOffsets;
    /**
     * Set while a dialog opened by a zone script is up: isZoneActive then reports false and
     * updateZones does nothing until the dialog's end clears it.
     */
    public static boolean zoneBlocked;
    /**
     * Set by a 131072 press during a cutscene; once set, script dialog commands no longer open
     * dialogs.
     */
    public static boolean skipRequested;
    private static int[] commandArgSizes;
    /**
     * Save layout as used here: byte 8 is difficulty and byte 10 actionMask. Byte 14 is the
     * furthest level, with 0x10 set once all are done. Short 15 is the checkpoint marker, with
     * checkpoint fields from 16. Shorts 40 to 44 hold the start-of-level maxLife, lifeBarWidth and items.
     * High scores start at 46, and byte 96 holds the language index plus one.
     */
    static byte[] saveBuffer;
    /**
     * One-shot flags kept in save byte 10 (bits 4, 8 and 16 are used here), so each hint or notice
     * appears once.
     */
    public static int actionMask;
    /**
     * Latch flags with the same convention, reset to 0 at each level start.
     */
    public static int keyLatch;
    /**
     * Key bit masks from keyToMask. keyPressed gathers into keysPressedNow, keysDown and keysHeld;
     * at the end of paint keysPressed and keysReleased take the masks gathered since the previous
     * frame end, and the two Now sets are cleared.
     */
    static int keysPressed;
    static int keysPressedNow;
    static int keysDown;
    static int keysHeld;
    /**
     * Frames in which the held set stayed unchanged.
     */
    static int sameHeldFrames;
    static int keysReleased;
    static int keysReleasedNow;
    /**
     * Last nonzero pressed mask and the frames since it arrived.
     */
    static int lastPressedKeys;
    static int framesSincePress;
    /**
     * Position reached in soundSequence on the main menu.
     */
    static int midiStep;
    /**
     * Masks that, pressed in this order on the main menu, play track 6.
     */
    static final int[] soundSequence;
    /**
     * First level of each page of the level list, with a final end entry: pages cover levels 0 to
     * 6, level 7, and levels 8 to 12.
     */
    public static final int[] levelPageStarts;
    public static int menuPage;
    /**
     * Scrolling text view: the text is drawn line by line into messageBuffer, which is
     * messageHeight (218) px tall, and setState starts textScrollY at that height.
     */
    public static int textScrollY;
    public static String messageText;
    /**
     * Digit given after the first backslash in the scrolled text, or 0 when there is none; -1
     * until drawWrappedText has run.
     */
    public static int wrapLine;
    public static int scrollAreaHeight;
    public static int messageHeight;
    private static Image messageBuffer;
    private static Graphics messageGraphics;
    static boolean messageDirty;
    /**
     * Start index of each wrapped line, with lineBreaks[0] = -1, filled by drawWrappedText.
     */
    private static int[] lineBreaks;
    private static int lineCount;
    /**
     * One Player at a time. musicId is the last started track, musicResume a track to restart
     * after an interruption or -1, and musicData the 22 entries of "/15".
     */
    private static Player midiPlayer;
    public static boolean musicOn;
    public static int musicId;
    public static int musicResume;
    private static byte[][] musicData;
    /**
     * Portrait actor on sprite 15 drawn beside dialog lines.
     */
    public static Actor portraitActor;
    /**
     * Dialog shown by state 21: dialogType chooses layout and follow-up, dialogIndex is the line
     * on screen, dialogMax the last line, and dialogKinds the layout of each line.
     */
    public static int dialogType;
    public static int dialogIndex;
    public static int dialogMax;
    public static String[] dialogLines;
    public static int[] dialogKinds;
    /**
     * Zone to start when a type 2 dialog ends, or -1 for none.
     */
    public static int zoneId;
    /**
     * Animation state shown by the action icon in state 28, or -1 for none.
     */
    public static int pendingAction;
    public static boolean fadeDone;
    private static Actor actionIcon;

    static {
        int[] spriteSlots = { 0, 3, 4, 5, 6, 8, 9, 14, -1, -1, -1, -1, 21, 22, 23, 26, 27, 28, 35, 37, 38, 43, -1, -1, 55, 57, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        // Index 2 accumulates milliseconds; a checkpoint stores it in seconds.
        levelStats = new int[5];
        baseScore = new int[] { 200, 300, 500 };
        perUnitScore = new int[] { 50, 100, 150 };
        fastBonus = new int[] { 150, 200, 300 };
        midBonus = new int[] { 100, 150, 200 };
        slowBonus = new int[] { 50, 100, 150 };
        timeLeft = -1L;
        levelStartSteps = new int[] { 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
        menuSprites = new Actor[4];
        difficulty = 0;
        currentMenu = 0;
        menuOptions = new int[][] { { 1, 2, 4, 46, 24, 111, 6, 7, 8, 9 }, { 12, 13, 24, 7, 0, 9 }, { 11 },
                { 1, 2, 3, 4, 46, 24, 6, 7, 8, 9 }, { 48, 49, 50 }, { 15, 16 }, { 1, 2, 4, 46, 109, 24, 6, 7, 8, 9 },
                { 1, 2, 3, 4, 46, 109, 24, 6, 7, 8, 9 }, { 112, 113, 114, 116, 115 }, { 46, 9 } };
        menuOptionsAlt = new int[][] { { 1, 2, 4, 24, 111, 6, 7, 8, 9 }, { 12, 13, 24, 7, 0, 9 }, { 11 },
                { 1, 2, 3, 4, 24, 111, 6, 7, 8, 9 }, { 48, 49, 50 }, { 15, 16 }, { 9, 16 }, { 9, 15 },
                { 112, 113, 114, 116, 115 } };
        historyState = new int[8];
        historyMenu = new int[8];
        historySelection = new int[8];
        historyTop = -1;
        lastMenuFrom = -1;
        noSave = false;
        maxLife = 60;
        lifeBarWidth = 60;
        startMaxLife = 60;
        startLifeBarWidth = 60;
        levelFallLimit = 280;
        layerSpriteIds = new byte[] { 0, 3, 0, 3, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 2, -1, 2, -1 };
        palValues = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        // Capacity of the actor table, the draw list and the free-slot stack.
        maxEntities = 300;
        entitySlots = new Actor[maxEntities];
        sortedEntities = new Actor[maxEntities];
        freeSlots = new int[maxEntities];
        freeCount = 0;
        poolCap = 10;
        poolEntities = new Actor[poolCap];
        // One 14-byte record per possible actor, matching saveEntity's layout.
        entitySaveBuf = new byte[maxEntities * 14];
        entityStateFlags = new byte[maxEntities];
        // Map resource for each level index 0 to 6; tileResPaths below lists the same paths.
        mapPaths = new String[] { "/3", "/4", "/5", "/6", "/7", "/8", "/9" };
        loadedSprites = new int[51];
        loadedWeapons = new int[11];
        loadedVehicles = new int[11];
        loadedPickups = new int[3];
        tileResPaths = new String[] { "/3", "/4", "/5", "/6", "/7", "/8", "/9" };
        // 45 text blocks: nine for each of five languages.
        langTexts = new String[45][];
        langBytes = new byte[45][];
        langOffsets = new short[45][];
        menuVisibleRows = 4;
        menuScroll = 0;
        menuVisibleCap = 4;
        menuScrollOn = false;
        // Argument byte counts of zone commands 100 to 104, read through commandArgSize.
        commandArgSizes = new int[] { 6, 2, 2, 0, 2 };
        saveBuffer = new byte[512];
        midiStep = 0;
        soundSequence = new int[] { 2, 1, 1, 32 };
        levelPageStarts = new int[] { 0, 7, 8, 13 };
        wrapLine = -1;
        lineBreaks = new int[400];
        musicOn = true;
        musicResume = -1;
        boolean[] levelFlags = { false, false, false, false, false, false, false, false, true, false, false, true, true,
                true, false, false, true, false, false, false, false, false };
        dialogLines = new String[15];
        dialogKinds = new int[15];
        pendingAction = -1;
    }

    /**
     * Seeds the shared Random from the clock and starts in state 0, with previousState -1 meaning
     * no earlier state.
     */
    GameCanvas() {
        this.setFullScreenMode(true);
        paused = false;
        random = new Random(System.currentTimeMillis());
        state = 0;
        previousState = -1;
        frameCounter = 0;
    }

    /**
     * Pauses when the canvas is hidden. Only tracks 0 and 3 are stopped and remembered in
     * musicResume; while paused, run stops requesting repaints until resumeCanvas clears the flag.
     */
    protected final void hideNotify() {
        if (!paused) {
            if (musicId == 0 || musicId == 3) {
                musicResume = musicId;
                stopMusicPlayer();
            }
            paused = true;
        }
    }

    protected final void showNotify() {
        this.resumeCanvas();
    }

    /**
     * Runs one frame: stores the Graphics for the helpers, raises frameCounter, runs the handler
     * of the current state, handles a pending resume, then rotates the key masks for the next
     * frame. An exception is printed and ends the frame there, and the next frame runs the same
     * state again.
     */
    public final void paint(Graphics graphics) {
        try {
            screenGraphics = graphics;
            Actor.graphics = graphics;
            frameCounter++;
            switch (state) {
                // One-time start-up: builds the font, loads the music data, reads the blood and
                // censor properties, sets up Dialog for a 320 by 240 screen, then moves to the
                // loading screen.
                case 0: {
                    sprites = new Cursor[51];
                    openResource("/1");
                    if ((mainFont = loadSprite(0)) != null) {
                        for (int i = 0; i < mainFont.paletteCount; i++) {
                            mainFont.buildCache(i, 0, -1, -1);
                        }
                        mainFont.releaseData();
                    }
                    closeResource();
                    loadMusic();
                    hasBlood = GloftASC2.midlet.getAppProperty("HAS-BLOOD").equals("1");
                    Dialog.init(GloftASC2.midlet, GloftASC2.display, 320, 240);
                    String appProperty;
                    // Actor.censored changes only when the property exists, and becomes true when
                    // its trimmed, lower-cased value equals "true".
                    if ((appProperty = GloftASC2.midlet.getAppProperty("GL-Censored")) != null) {
                        Actor.censored = appProperty.trim().toLowerCase().compareTo("true") == 0;
                    }
                    setState(1);
                    break;
                }
                // Start-up loading screen over 50 frames: the set-up work is spread over frames 1,
                // 16 and 31 while drawProgressBar shows frameCounter out of 50, and state 26
                // follows at frame 50.
                case 1:
                    moreGamesOn = GloftASC2.midlet.getAppProperty("more_games_status").equals("on");
                    moreGamesUrl = GloftASC2.midlet.getAppProperty("more_games_url");
                    screenGraphics.setClip(0, 0, 320, 240);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 320, 240);
                    menuSelection = 1;
                    try {
                        if (logoPicture == null) {
                            logoPicture = Image.createImage("/logo.png");
                        }
                        if (backgroundImage == null) {
                            GameScreen.loadBackgroundImage();
                        }
                        openResource("/1");
                        // The first image of menuFrame's cache becomes splashImage and its cache
                        // slot is cleared.
                        if (menuFrame == null) {
                            (menuFrame = loadSprite(1)).buildCache(0, 0, -1, -1);
                            splashImage = menuFrame.imageCache[0][0];
                            menuFrame.imageCache[0][0] = null;
                            closeResource();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 320, 240);
                    screenGraphics.drawImage(logoPicture, 160, 120, 3);
                    GameScreen.drawProgressBar(frameCounter, 50);
                    // Reads the save into saveBuffer before difficulty and actionMask are taken
                    // from bytes 8 and 10; with no record yet the buffer keeps its zeros, giving
                    // difficulty 0 and no flags.
                    if (frameCounter == 1) {
                        new Actor();
                        saveGame(false);
                        difficulty = saveBuffer[8];
                        actionMask = saveBuffer[10];
                        // The sine table is the 256 ints of entry 0 in "/14".
                        openResource("/14");
                        seekResource(0);
                        sinTable = new int[256];
                        for (int i = 0; i < 256; i++) {
                            sinTable[i] = readInt();
                        }
                        closeResource();
                        break;
                    }
                    // Loads the default text blocks 1 and 0; the language screen reloads them once
                    // a language is chosen.
                    if (frameCounter == 16) {
                        new EntityLogic();
                        loadLangBlock(langOffsetNext);
                        loadLangBlock(langOffset);
                        break;
                    }
                    // Sprites 15, 14 and 49 are read from "/2", which must stay open until
                    // closeResource below; sprite 14 keeps its raw data and gets no cache here.
                    if (frameCounter == 31) {
                        new ActorBehavior();
                        openResource("/2");
                        sprites[15] = loadSprite(15);
                        if (sprites[15] != null) {
                            sprites[15].buildCache(0, 0, -1, -1);
                            sprites[15].releaseData();
                        }
                        sprites[14] = loadSprite(14);
                        sprites[49] = loadSprite(49);
                        sprites[49].buildCache(0, 0, -1, -1);
                        sprites[49].releaseData();
                        closeResource();
                        initMenuSprites();
                        (portraitActor = new Actor()).sprite = sprites[15];
                        portraitActor.posX = 20;
                        break;
                    }
                    // logoPicture is dropped so state 26 loads its own image into it.
                    if (frameCounter >= 50) {
                        logoPicture = null;
                        setState(26);
                    }
                    break;
                // Main menu and its submenus, chosen by currentMenu. First, a key sequence is
                // tracked: a press matching soundSequence[midiStep] advances it, any other key
                // resets it, and completing it plays track 6.
                case 2:
                    // The masks 2, 1, 1 and 32 are the bits keyToMask gives to codes 49, 48, 48
                    // and 53, the digits 1, 0, 0 and 5, each among other codes.
                    if (GameScreen.isKeyPressed(soundSequence[midiStep])) {
                        System.out.println("aaaaaaaaaaaaaaaaaaaaaa ");
                        if (++midiStep == soundSequence.length) {
                            midiStep = 0;
                            playMusic(6);
                            GameScreen.clearInput();
                        }
                    } else if (GameScreen.hasAnyKey()) {
                        midiStep = 0;
                    }
                    if (!menuLocked) {
                        // A redraw resets the marquee state of item 46; drawMenuItems sets
                        // menuCursorState[0] again when that item is drawn.
                        if (redrawNeeded) {
                            menuCursorState[0] = -1;
                            menuCursorState[1] = 0;
                            menuCursorState[2] = 0;
                            drawBackground(0);
                            mainFont.setPalette(0);
                            int menuId = currentMenu;
                            int menuY;
                            // Menus 0, 3 and 4 sit at y 130, the rest at 120.
                            if (currentMenu != 2) {
                                if (currentMenu == 4) {
                                    menuY = 130;
                                } else if (currentMenu == 0 || currentMenu == 3) {
                                    menuY = 130;
                                } else {
                                    menuY = 120;
                                }
                            } else {
                                menuY = 120;
                            }
                            drawMenuWithItems(menuId, 160, menuY);
                            mainFont.setPalette(0);
                            redrawNeeded = false;
                        }
                        // Marquee for item 46: while the item is selected and its text is wider
                        // than 156 px, menuCursorState[1] grows 2 px per frame and, once past
                        // textWidth + 156, restarts at -156 so the text re-enters from the right.
                        // Example: a 200 px text restarts after the offset passes 356.
                        if (menuCursorState[0] >= 0 && (currentMenu == 0 || currentMenu == 3) && (Dialog.isEnabled() || moreGamesOn) && !menuLocked) {
                            int palette = mainFont.getPalette();
                            String menuText = getText(langOffset, 46);
                            mainFont.measureText(menuText);
                            int textWidth = Cursor.textWidth;
                            if (menuCursorState[2] == 1 && textWidth > 156) {
                                menuCursorState[1] += 2;
                                if (menuCursorState[1] > textWidth + 182 - 14 - 12) {
                                    menuCursorState[1] = -156;
                                }
                            } else {
                                menuCursorState[1] = 0;
                            }
                            // The clip from x 130 to 257 keeps the scrolling text inside the
                            // item's row.
                            screenGraphics.setClip(130, menuCursorState[0] - 9, 127, 23);
                            screenGraphics.setColor(menuCursorState[2] == 1 ? 16777215 : 11053224);
                            screenGraphics.fillRect(130, menuCursorState[0] - 9, 126, 18);
                            mainFont.setPalette(menuCursorState[2] == 1 ? 2 : 1);
                            mainFont.drawString(screenGraphics, menuText, 130 - menuCursorState[1] - 20, menuCursorState[0], 6);
                            mainFont.setPalette(palette);
                            // Blinks a marker beside the item while action bit 16 is unset, for 5
                            // of every 10 frames.
                            if (isActionUnset(16) && frameCounter % 10 < 5) {
                                sprites[15].drawFrame(screenGraphics, 77, 220, menuCursorState[0] - Cursor.textHeight / 2 - 2, 0, 0, 0);
                            }
                        }
                        // Any of these masks asks for a redraw: 16388 and 33024 are the masks
                        // moveMenuCursor steps on, and 32, 131072, 262144 and 65536 are the bits
                        // keyToMask gives to digit 5 and codes -7, -6 and -5.
                        if (GameScreen.isKeyPressed(16388) || GameScreen.isKeyPressed(33024) || GameScreen.isKeyPressed(32) || GameScreen.isKeyPressed(131072) || GameScreen.isKeyPressed(262144) || GameScreen.isKeyPressed(65536)) {
                            redrawNeeded = true;
                        }
                    }
                    if (menuLocked) {
                        GameScreen.updateConfirmDialog();
                    } else {
                        // Level rows on this page are unlockedLevels, capped at the next page's
                        // start, minus this page's start. With unlockedLevels 5, page 0 shows 5 rows;
                        // with 10 it shows 7.
                        int lastLevel = unlockedLevels - 1 < levelPageStarts[menuPage + 1] ? unlockedLevels : levelPageStarts[menuPage + 1];
                        moveMenuCursor(currentMenu == 2 ? lastLevel - levelPageStarts[menuPage] : menuOptions[currentMenu].length);
                    }
                    // handleMenuInput runs every frame, whether or not the confirm dialog holds
                    // the cursor.
                    GameScreen.handleMenuInput(currentMenu);
                    break;
                case 4:
                    GameScreen.drawHighScores();
                    break;
                // Seven-page text viewer: page menuSelection shows text 61 plus the page, stepping
                // wraps between 0 and 6, and 131072 returns to previousState.
                case 5: {
                    if (redrawNeeded) {
                        redrawNeeded = false;
                        drawBackground(0);
                        drawMenuBox(999, 120, 0);
                        mainFont.setPalette(1);
                        mainFont.drawString(screenGraphics, getText(langOffset, 7), 160, 100, 17);
                        mainFont.setPalette(0);
                        mainFont.drawPage(screenGraphics, getText(langOffset, 61 + menuSelection), 160, 135, 17);
                        // The counter reads the page number out of 7, e.g. "3 / 7" for
                        // menuSelection 2.
                        mainFont.drawPage(screenGraphics, new StringBuffer().append(menuSelection + 1).append(" / ").append(7).toString(), 160, 238, 33);
                        drawSoftKeys(getText(langOffset, 18), null);
                    }
                    if (GameScreen.isKeyPressed(8256) || GameScreen.isKeyPressed(4112) || GameScreen.isKeyPressed(131072)) {
                        redrawNeeded = true;
                    }
                    // 8256 steps forward and 4112 back, both wrapping around the seven pages.
                    if (GameScreen.isKeyPressed(8256)) {
                        menuSelection = ++menuSelection % 7;
                    } else if (GameScreen.isKeyPressed(4112)) {
                        if (menuSelection < 1) {
                            menuSelection = 6;
                        } else {
                            --menuSelection;
                        }
                    }
                    if (GameScreen.isKeyPressed(131072)) {
                        setState(previousState);
                        menuSelection = 0;
                        menuScroll = 0;
                    }
                    break;
                }
                case 6:
                case 20:
                    GameScreen.drawTitle();
                    break;
                // Dialog screen: the first matching mask is turned into one of Dialog's own key
                // codes, and when Dialog.handleKey returns true the main menu comes back with the
                // interrupted music, or track 0 when none was remembered.
                case 7: {
                    Dialog.paint(screenGraphics);
                    int key = 0;
                    if (GameScreen.isKeyPressed(16388)) {
                        key = 21;
                    } else if (GameScreen.isKeyPressed(33024)) {
                        key = 32;
                    } else if (GameScreen.isKeyPressed(4112)) {
                        key = 23;
                    } else if (GameScreen.isKeyPressed(8256)) {
                        key = 24;
                    } else if (GameScreen.isKeyPressed(131072)) {
                        key = 26;
                    } else if (GameScreen.isKeyPressed(327712)) {
                        key = 25;
                    }
                    if (Dialog.handleKey(key)) {
                        setState(2);
                        if (musicResume >= 0) {
                            playMusic(musicResume);
                            break;
                        }
                        playMusic(0);
                    }
                    break;
                }
                case 8:
                    GameScreen.updateGame();
                    break;
                // Loading screen: each frame runs loadLevelStep step frameCounter. Once it returns
                // true, the confirm masks start the level.
                case 9:
                    drawBackground(-1);
                    screenGraphics.setClip(0, 0, 320, 240);
                    // For the first 69 frames an animated sprite and a progress bar run;
                    // afterwards text 10 blinks (5 of every 10 frames) beside a still frame.
                    if (frameCounter <= 69) {
                        menuSprites[2].posX = 160;
                        menuSprites[2].posY = 197;
                        menuSprites[2].setState(2);
                        menuSprites[2].render(0, 0);
                        menuSprites[2].advanceFrame();
                        GameScreen.drawProgressBar(frameCounter, 69);
                    } else {
                        if (frameCounter % 10 < 5) {
                            mainFont.drawString(screenGraphics, getText(langOffset, 10), 160, 210, 17);
                        }
                        sprites[49].drawFrame(screenGraphics, 29, 160, 197, 0, 0, 0);
                    }
                    // The level title, text 0 of the level block, appears once step 1 has loaded
                    // that block.
                    if (frameCounter > 1) {
                        screenGraphics.setClip(0, 0, 320, 240);
                        mainFont.drawPage(screenGraphics, getText(langLevelOffset + levelIndex, 0), 160, 110, 3);
                    }
                    if (loadLevelStep(frameCounter) && GameScreen.isKeyPressed(65568)) {
                        // A start from here clears the checkpoint marker and takes maxLife, lifeBarWidth and
                        // items from the level-start values.
                        putShort(saveBuffer, 15, (short) 0);
                        maxLife = startMaxLife;
                        lifeBarWidth = startLifeBarWidth;
                        items = itemsSaved;
                        Actor.stats[1] = maxLife;
                        // resetCamera snaps to player, which exists only after loading step 68,
                        // and that step has passed once loadLevelStep returns true.
                        resetCamera();
                        initHud();
                        letterboxHeight = 120;
                        letterboxTarget = 0;
                        keyLatch = 0;
                        // Leaving state 9 for 8 makes setState start the level music and reset the
                        // clock, boss counters and local item counts, so setState must run while
                        // state is still 9.
                        setState(8);
                        applyLevelUnlocks(levelIndex);
                        // Level 6 uses fixed spawn values of 3 and 3; other levels take them from
                        // the difficulty tables.
                        if (levelIndex == 6) {
                            Actor.spawnLimit = 3;
                            Actor.spawnCount = 3;
                            break;
                        }
                        Actor.spawnLimit = Actor.spawnLimits[difficulty];
                        Actor.spawnCount = Actor.spawnCounts[difficulty];
                    }
                    break;
                // Screens 12 and 13 both offer a restart from the checkpoint or a return to the
                // menu. State 12 uses menu 5 under title text 76: entry 0 restarts through
                // startLevel(true), the other unloads the level. State 13 shows text 72 plus
                // menuSelection and maps 131072 to the menu and 262144 to the restart.
                case 12:
                case 13: {
                    drawBackground(0);
                    mainFont.setPalette(1);
                    if (state == 12) {
                        moveMenuCursor(menuOptions[5].length);
                        drawMenuBox(5, 135, 10);
                        drawMenuItems(5, 160, 135);
                        mainFont.drawString(screenGraphics, getText(langOffset, 76), 160, 87, 3);
                    } else {
                        mainFont.drawPage(screenGraphics, getText(langOffset, 72 + menuSelection), 160, 120, 3);
                    }
                    if (state == 12) {
                        mainFont.setPalette(0);
                        mainFont.drawPage(screenGraphics, getText(langOffset, 27), 160, 111, 3);
                        if (GameScreen.isKeyPressed(327712)) {
                            if (menuSelection == 0) {
                                menuSelection = 0;
                                GameScreen.clearInput();
                                startLevel(true);
                                break;
                            }
                            GameScreen.clearInput();
                            unloadLevel();
                            menuSelection = 0;
                            setState(2);
                            menuScroll = 0;
                        }
                        break;
                    }
                    mainFont.setPalette(0);
                    mainFont.drawPage(screenGraphics, getText(langOffset, 27), 160, 180, 3);
                    drawSoftKeys(getText(langOffset, 16), getText(langOffset, 15));
                    if (GameScreen.isKeyPressed(131072)) {
                        unloadLevel();
                        setState(2);
                        break;
                    }
                    if (GameScreen.isKeyPressed(262144)) {
                        startLevel(true);
                    }
                    break;
                }
                // In-game menu 1, which a resume from play opens. redrawNeeded is set again inside
                // the draw block, so the menu is redrawn every frame; any key resets frameCounter.
                case 14:
                    if (!menuLocked) {
                        if (redrawNeeded) {
                            drawBackground(-1);
                            // drawBackground skips the background in states 12 to 14, so the image
                            // is released here.
                            if (backgroundImage != null) {
                                backgroundImage = null;
                            }
                            mainFont.setPalette(0);
                            drawMenuWithItems(1, 160, 60);
                            redrawNeeded = true;
                        }
                        if (GameScreen.isKeyPressed(16388) || GameScreen.isKeyPressed(33024) || GameScreen.isKeyPressed(32) || GameScreen.isKeyPressed(131072) || GameScreen.isKeyPressed(262144) || GameScreen.isKeyPressed(65536)) {
                            redrawNeeded = true;
                        }
                    }
                    if (menuLocked) {
                        GameScreen.updateConfirmDialog();
                    }
                    if (GameScreen.hasAnyKey()) {
                        frameCounter = 0;
                    }
                    if (!menuLocked) {
                        moveMenuCursor(menuOptions[1].length);
                    }
                    GameScreen.handleMenuInput(1);
                    break;
                case 15:
                    updateResults();
                    break;
                // Draws the HUD, then collectItem raises itemsLocal by one for every frame spent
                // in this state.
                case 17:
                    GameScreen.drawHud();
                    collectItem();
                    break;
                // Splash screen: splash image, background and blinking text 10 (frames 6 to 9 of
                // every 10). 65568, the bits of code -5 and digit 5, goes to the main menu and
                // calls GameScreen.loadBackgroundImage again.
                case 18:
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 0, 320, 240);
                    screenGraphics.setClip(0, 0, 320, 240);
                    if (backgroundImage == null) {
                        GameScreen.loadBackgroundImage();
                    }
                    try {
                        openResource("/1");
                        if (menuFrame == null) {
                            (menuFrame = loadSprite(1)).buildCache(0, 0, -1, -1);
                            splashImage = menuFrame.imageCache[0][0];
                            menuFrame.imageCache[0][0] = null;
                        }
                        closeResource();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    screenGraphics.drawImage(splashImage, 0, 0, 0);
                    screenGraphics.drawImage(backgroundImage, 160, 0, 17);
                    mainFont.setPalette(0);
                    if (frameCounter % 10 > 5) {
                        mainFont.drawString(screenGraphics, getText(langOffset, 10), 160, 215, 17);
                    }
                    if (GameScreen.isKeyPressed(65568)) {
                        if (splashImage != null) {
                            splashImage = null;
                        }
                        setState(2);
                        GameScreen.loadBackgroundImage();
                    }
                    break;
                // Level page select. Moving forward needs unlockedLevels above the next page's start.
                case 19:
                    mainFont.setPalette(1);
                    mainFont.drawString(screenGraphics, getText(langOffset, 87), 160, 94, 17);
                    mainFont.setPalette(0);
                    if (frameCounter % 10 < 5) {
                        mainFont.drawPage(screenGraphics, getText(langOffset, 88), 160, 180, 17);
                    }
                    mainFont.drawString(screenGraphics, getText(langOffset, 68 + menuSelection), 160, 78, 17);
                    drawSoftKeys(getText(langOffset, 18), getText(langOffset, 17));
                    if (GameScreen.isKeyPressed(327712)) {
                        // A page opens only when its first level is below unlockedLevels. Example:
                        // with unlockedLevels 8, page 1 (start 7) opens but page 2 (start 8) does
                        // not.
                        if (levelPageStarts[menuSelection] < unlockedLevels) {
                            menuPage = menuSelection;
                            menuSelection = 0;
                            setState(2);
                            currentMenu = 2;
                        }
                        break;
                    }
                    if (GameScreen.isKeyPressed(131072)) {
                        setState(2);
                        break;
                    }
                    if (GameScreen.isKeyPressed(4112) && menuSelection > 0) {
                        menuSelection--;
                        break;
                    }
                    if (GameScreen.isKeyPressed(8256) && menuSelection < 2 && unlockedLevels > levelPageStarts[menuSelection + 1]) {
                        menuSelection++;
                    }
                    break;
                // Dialog over the game view; all drawing and key handling below run only in frames
                // that set redrawNeeded, which setState does on entry.
                case 21:
                    // Only 131072, or 327712 in dialog types 1 to 3, asks for a redraw here.
                    if (GameScreen.isKeyPressed(131072) || GameScreen.isKeyPressed(327712) && dialogType >= 1 && dialogType <= 3) {
                        redrawNeeded = true;
                    }
                    if (redrawNeeded) {
                        redrawNeeded = false;
                        screenGraphics.setClip(0, 0, 320, 240);
                        GameScreen.drawHud();
                        switch (dialogType) {
                            case 0:
                            case 4:
                            case 5: {
                                int textHeight = mainFont.measurePageHeight(dialogLines[0]);
                                // The bar sits above the 18 px soft-key row with a 2 px gap: a 30
                                // px text gives barY 190.
                                int barY = 240 - textHeight - 18 - 2;
                                drawHudBar(0, barY, 320, textHeight);
                                mainFont.drawPage(screenGraphics, dialogLines[0], 160, barY + textHeight / 2, 3);
                                drawSoftKeys(getText(langOffset, 20), null);
                                // Type 5 goes on to the results screen; types 0 and 4 return to
                                // play.
                                if (GameScreen.isKeyPressed(131072)) {
                                    if (dialogType == 5) {
                                        setState(15);
                                        break;
                                    }
                                    setState(8);
                                }
                                break;
                            }
                            case 1:
                            case 2:
                            case 3: {
                                int textHeight = mainFont.measurePageHeight(dialogLines[dialogIndex]);
                                int barY;
                                // Kind 1 puts the bar at the bottom with the portrait on its lower
                                // edge; kind 2 puts it at the top with the portrait at y 0; kind 3
                                // and any other kind at the top with the portrait at y 42. Top
                                // bars raise a text height under 44 to 50, so they are at least 63
                                // px tall.
                                if (dialogKinds[dialogIndex] == 1) {
                                    barY = 240 - textHeight - 18 - 2 - 13;
                                    portraitActor.setState(34);
                                    portraitActor.posY = barY + textHeight;
                                } else if (dialogKinds[dialogIndex] == 2) {
                                    barY = 2;
                                    if (textHeight + 13 < 57) {
                                        textHeight = 50;
                                    }
                                    portraitActor.setState(32);
                                    portraitActor.posY = 0;
                                } else if (dialogKinds[dialogIndex] == 3) {
                                    barY = 2;
                                    if (textHeight + 13 < 57) {
                                        textHeight = 50;
                                    }
                                    portraitActor.setState(33);
                                    portraitActor.posY = 42;
                                } else {
                                    if (textHeight + 13 < 57) {
                                        textHeight = 50;
                                    }
                                    barY = 2;
                                    portraitActor.setState(33);
                                    portraitActor.posY = 42;
                                }
                                drawHudBar(0, barY, 320, textHeight + 13);
                                portraitActor.render(0, 0);
                                mainFont.drawPage(screenGraphics, dialogLines[dialogIndex], 60, barY + 4, 20);
                                drawSoftKeys(getText(langOffset, 20), getText(langOffset, 17));
                                // 327712 advances one line, stopping at dialogMax; 131072 jumps to
                                // the last line, which ends the dialog in this same frame.
                                if (GameScreen.isKeyPressed(327712)) {
                                    if (dialogIndex < dialogMax) {
                                        dialogIndex++;
                                    }
                                    redrawNeeded = true;
                                } else if (GameScreen.isKeyPressed(131072)) {
                                    dialogIndex = dialogMax;
                                }
                                // Ending: type 1 returns to play, except on level 7 where it goes
                                // to the menu with levelIndex reset to 0; type 3 goes to results;
                                // type 2 resumes a blocked script, otherwise starts zone zoneId,
                                // otherwise wakes a kind-21 actor in state 0.
                                if (dialogIndex == dialogMax) {
                                    if (dialogType == 1) {
                                        if (levelIndex == 7) {
                                            levelIndex = 0;
                                            unloadLevel();
                                            setState(2);
                                            break;
                                        }
                                        setState(8);
                                        break;
                                    }
                                    if (dialogType == 3) {
                                        setState(15);
                                        break;
                                    }
                                    if (zoneBlocked) {
                                        zoneBlocked = false;
                                    } else if (zoneId > -1) {
                                        triggerZone(zoneId);
                                    } else if (Actor.current != null && Actor.current.kind == 21 && Actor.current.state == 0) {
                                        Actor.current.setState(1);
                                    }
                                    setState(8);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        hudDirty = true;
                    }
                    break;
                // Sound prompt after the first language choice: entry 0 turns music on and starts
                // track 0, entry 1 leaves it off, and both go on to the splash in state 18.
                case 23:
                    if (GameScreen.isKeyPressed(16388) || GameScreen.isKeyPressed(33024)) {
                        redrawNeeded = true;
                    }
                    if (redrawNeeded) {
                        drawBackground(0);
                        moveMenuCursor(menuOptions[5].length);
                        drawMenuWithItems(5, 160, 140);
                        screenGraphics.setClip(0, 0, 320, 240);
                        mainFont.setPalette(1);
                        mainFont.drawString(screenGraphics, getText(langOffset, 24), 160, 102, 17);
                        mainFont.setPalette(0);
                        mainFont.drawString(screenGraphics, getText(langOffset, 21), 160, 125, 3);
                        redrawNeeded = false;
                    }
                    if (GameScreen.isKeyPressed(327712)) {
                        if (menuSelection == 0) {
                            musicOn = true;
                            playMusic(0);
                        } else {
                            musicOn = false;
                        }
                        setState(18);
                    }
                    break;
                case 24:
                    GameScreen.drawTitle();
                    break;
                // Logo and language detection: the logo with text 80 until frame 50, text 82 until
                // frame 150, then the language comes from the save or, failing that, the device
                // locale.
                case 26:
                    screenGraphics.setClip(0, 0, 320, 240);
                    try {
                        if (logoPicture == null) {
                            logoPicture = Image.createImage("/u.png");
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 320, 240);
                    if (frameCounter < 50) {
                        screenGraphics.drawImage(logoPicture, 160, 60, 3);
                        mainFont.drawPage(screenGraphics, getText(langOffset, 80), 160, 170, 3);
                        break;
                    }
                    if (frameCounter < 50) {
                        mainFont.drawPage(screenGraphics, getText(langOffset, 80), 160, 120, 3);
                        break;
                    }
                    if (frameCounter < 150) {
                        mainFont.drawPage(screenGraphics, getText(langOffset, 82), 160, 120, 3);
                        break;
                    }
                    try {
                        System.out.println(new StringBuffer().append("updatting the value of s_lang-").append(langIndex).toString());
                        // Save byte 96 stores the language index plus one, so a low nibble of 0
                        // means no language was saved.
                        if ((saveBuffer[96] & 0xf) != 0) {
                            langIndex = saveBuffer[96] & 0xf;
                            System.out.println(new StringBuffer().append("value of s_lang-").append(langIndex).toString());
                            langIndex--;
                        } else {
                            System.out.println("rms is nulll initially");
                            langIndex = -1;
                            String locale;
                            // Locale prefixes give en 0, fr 1, de 2, es 3 and it 4, which are
                            // positions in menuOptions[8]; any other locale leaves -1, so the
                            // language screen asks.
                            if ((locale = System.getProperty("microedition.locale").toLowerCase()).startsWith("en")) {
                                langIndex = 0;
                            } else if (locale.startsWith("de")) {
                                langIndex = 2;
                            } else if (locale.startsWith("fr")) {
                                langIndex = 1;
                            } else if (locale.startsWith("it")) {
                                langIndex = 4;
                            } else if (locale.startsWith("es")) {
                                langIndex = 3;
                            } else {
                                langIndex = -1;
                            }
                            System.out.println(new StringBuffer().append(" _nativelang >>>>>>>>>>").append(locale).toString());
                            System.out.println(new StringBuffer().append(" s_lang >>>>>>>>>>").append(langIndex).toString());
                        }
                    } catch (Exception e1) {
                        System.out.println(e1);
                    }
                    menuSelection = 0;
                    setState(50);
                    logoPicture = null;
                    break;
                // Notice with text 86. On confirm with Dialog enabled, action bit 16 is set and
                // saved, which stops the blinking marker on item 46, and the Dialog screen opens
                // with text 26 followed by "..."; without Dialog the menu returns.
                case 27: {
                    screenGraphics.setClip(0, 0, 320, 240);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 320, 240);
                    mainFont.drawPage(screenGraphics, getText(langOffset, 86), 160, 120, 3);
                    drawSoftKeys("", getText(langOffset, 17));
                    if (GameScreen.isKeyPressed(327712)) {
                        if (Dialog.isEnabled()) {
                            addAction(16);
                            saveByte(saveBuffer, 10, (byte) actionMask);
                            saveGame(true);
                            setState(7);
                            Dialog.showMessage(new StringBuffer().append(getText(langOffset, 26)).append("...").toString(), 0);
                            break;
                        }
                        setState(2);
                    }
                    break;
                }
                // Shows the action icon 66 px above the player for up to 30 frames while
                // pendingAction is set, with a 38 px letterbox; afterwards the action is cleared
                // and play resumes.
                case 28:
                    if (actionIcon == null) {
                        (actionIcon = new Actor()).kind = 12;
                        actionIcon.sprite = sprites[11];
                    }
                    if (pendingAction != -1 && sprites[11] != null && frameCounter < 30) {
                        letterboxTarget = 38;
                        GameScreen.drawHud();
                        actionIcon.posX = player.posX;
                        actionIcon.posY = player.posY - 66;
                        actionIcon.setState(pendingAction);
                        trackTarget = false;
                        actionIcon.draw();
                        trackTarget = true;
                        // Only actions 1 and 7 can end early, while GameScreen.isKeyDown(16388)
                        // holds; that way fadeDone is set and the letterbox target returns to 0.
                        if (pendingAction != 1 && pendingAction != 7 || !GameScreen.isKeyDown(16388)) {
                            break;
                        }
                        fadeDone = true;
                        setState(8);
                        letterboxTarget = 0;
                        break;
                    }
                    letterboxTarget = 0;
                    pendingAction = -1;
                    fadeDone = false;
                    GameScreen.clearInput();
                    setState(8);
                    break;
                // Reset confirmation: 262144 clears the furthest-level byte in the save, resets
                // the level-start life and items, and selects menu 4. currentMenu is assigned
                // after setState(2), because setState chooses a menu itself.
                case 30: {
                    screenGraphics.setClip(0, 0, 320, 240);
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 0, 320, 240);
                    mainFont.drawPage(screenGraphics, getText(langOffset, 90), 160, 120, 3);
                    drawSoftKeys(getText(langOffset, 16), getText(langOffset, 15));
                    if (GameScreen.isKeyPressed(131072)) {
                        setState(2);
                        break;
                    }
                    if (GameScreen.isKeyPressed(262144)) {
                        setState(2);
                        levelIndex = 0;
                        saveByte(saveBuffer, 14, levelIndex);
                        saveGame(true);
                        startMaxLife = 60;
                        startLifeBarWidth = 60;
                        itemsSaved = 0;
                        currentMenu = 4;
                        difficulty = saveBuffer[8];
                    }
                    break;
                }
                // Language choice. When langIndex is already known from the save or the locale,
                // the list is skipped and the choice applies in the same frame; otherwise menu 8
                // waits for a 327712 press.
                case 50:
                    if (langIndex == -1) {
                        drawBackground(0);
                        try {
                            moveMenuCursor(menuOptions[8].length);
                            drawMenuWithItems(8, 160, 120);
                            screenGraphics.setClip(0, 0, 320, 240);
                            mainFont.setPalette(1);
                            mainFont.drawString(screenGraphics, getText(langOffset, 111), 160, 72, 17);
                        } catch (Exception e1) {
                            System.out.println(e1);
                        }
                    }
                    // Back (131072) works only when the screen was reached from a menu.
                    if (GameScreen.isKeyPressed(131072) && langFromMenu == 1) {
                        menuSelection = 0;
                        setState(2);
                        frameCounter = 0;
                    }
                    if (!GameScreen.isKeyPressed(327712) && langIndex == -1) {
                        break;
                    }
                    // A known langIndex becomes the selection so the switch below applies it.
                    if (langIndex != -1) {
                        menuSelection = langIndex;
                        System.out.println(new StringBuffer().append("cGame.s_lang=ccccccccccccccccccccccccc  ").append(langIndex).toString());
                        System.out.println(new StringBuffer().append("cGame.s_lang=ccccccccccccccs_menus[cGame.MENU_ID_SELECT_LANG][cGame.s_menuPos] ").append(menuOptions[8][menuSelection]).toString());
                    }
                    // Each language id sets the nine-block group in Actor and here: 112 from block
                    // 0, 113 from 9, 114 from 18, 115 from 27 and 116 from 36. The next block, the
                    // current level's block and the base block are then loaded, with failures
                    // printed and passed over.
                    switch (menuOptions[8][menuSelection]) {
                        case 112:
                            Actor.langBase = 0;
                            Actor.langLevel = 2;
                            Actor.langExtra = 8;
                            langOffset = 0;
                            langOffsetNext = 1;
                            langLevelOffset = 2;
                            try {
                                loadLangBlock(langOffsetNext);
                                loadLangBlock(langLevelOffset + levelIndex);
                                loadLangBlock(langOffset);
                            } catch (Exception e1) {
                                System.out.println(e1);
                            }
                            System.out.println("eeeeeeEnglish");
                            break;
                        case 113:
                            Actor.langBase = 9;
                            Actor.langLevel = 11;
                            Actor.langExtra = 17;
                            langOffset = 9;
                            langOffsetNext = 10;
                            langLevelOffset = 11;
                            try {
                                loadLangBlock(langOffsetNext);
                                loadLangBlock(langLevelOffset + levelIndex);
                                loadLangBlock(langOffset);
                            } catch (Exception e1) {
                                System.out.println(e1);
                            }
                            System.out.println("ffffffffrench");
                            break;
                        case 114:
                            Actor.langBase = 18;
                            Actor.langLevel = 20;
                            Actor.langExtra = 26;
                            langOffset = 18;
                            langOffsetNext = 19;
                            langLevelOffset = 20;
                            try {
                                loadLangBlock(langOffsetNext);
                                loadLangBlock(langLevelOffset + levelIndex);
                                loadLangBlock(langOffset);
                            } catch (Exception e1) {
                                System.out.println(e1);
                            }
                            System.out.println("gggggggerman");
                            break;
                        case 115:
                            Actor.langBase = 27;
                            Actor.langLevel = 29;
                            Actor.langExtra = 35;
                            langOffset = 27;
                            langOffsetNext = 28;
                            langLevelOffset = 29;
                            try {
                                loadLangBlock(langOffsetNext);
                                loadLangBlock(langLevelOffset + levelIndex);
                                loadLangBlock(langOffset);
                            } catch (Exception e1) {
                                System.out.println(e1);
                            }
                            System.out.println("iiiiiiiitalian");
                            break;
                        case 116:
                            Actor.langBase = 36;
                            Actor.langLevel = 38;
                            Actor.langExtra = 44;
                            langOffset = 36;
                            langOffsetNext = 37;
                            langLevelOffset = 38;
                            try {
                                loadLangBlock(langOffsetNext);
                                loadLangBlock(langLevelOffset + levelIndex);
                                loadLangBlock(langOffset);
                            } catch (Exception e1) {
                                System.out.println(e1);
                            }
                            System.out.println("sssssssssspanish");
                            break;
                        default:
                            System.out.println("error in code");
                            break;
                    }
                    // Stored as index plus one so that 0 can mean unset in the save.
                    langIndex = menuSelection + 1;
                    System.out.println(new StringBuffer().append("value of cGame.s_lang").append(langIndex).toString());
                    try {
                        saveByte(saveBuffer, 96, (byte) langIndex);
                        saveGame(true);
                        System.out.println("saved succesfully");
                    } catch (Exception e1) {
                        System.out.println("saving rms fail");
                        System.out.println(e1);
                    }
                    savedLang = menuSelection;
                    System.out.println(new StringBuffer().append("language no=").append(savedLang).toString());
                    // With langFromMenu 0, the sound prompt follows with option 1 preselected.
                    if (langFromMenu == 0) {
                        System.out.println("SOUND  FALSE");
                        menuSelection = 1;
                        musicOn = false;
                        setState(23);
                        frameCounter = 0;
                        break;
                    }
                    menuSelection = 5;
                    System.out.println("SOUND  FALSEEEEEEEEEE");
                    setState(2);
                    frameCounter = 0;
                    break;
                default:
                    break;
            }
            // After a resume: frame counters restart except in states that use frameCounter as
            // progress (1, 9, 15 and 26), play states move to the in-game menu unless a cutscene
            // runs, and remembered music restarts only in states 1 and 9 and is stopped elsewhere.
            if (resumePending) {
                if (state != 1 && state != 9 && state != 15 && state != 26) {
                    frameCounter = 0;
                }
                if (state == 8 || state == 17) {
                    menuSelection = 0;
                    if (!isZoneActive()) {
                        setState(14);
                    }
                    hudDirty = true;
                }
                if (state == 14 || state == 12) {
                    menuSelection = 0;
                }
                // The confirm dialog after these menus, and the sound prompt, come back with
                // selection 1.
                if ((lastMenuFrom == 9 || lastMenuFrom == 13 || lastMenuFrom == 0) && menuLocked || state == 23) {
                    menuSelection = 1;
                }
                if (musicResume >= 0 && state != 14 && state != 7) {
                    System.out.println(new StringBuffer().append("PLAYING INTERRUPTED SOUNDDDDDDDD ").append(state).toString());
                    if (state == 1 || state == 9) {
                        playMusic(musicResume);
                    } else {
                        stopMusicPlayer();
                    }
                }
                GameScreen.clearInput();
                redrawNeeded = true;
            }
            // Helpers called outside paint now find no Graphics.
            screenGraphics = null;
            resumePending = false;
            // Key bookkeeping runs after the state handler, so the handler has already seen this
            // frame's presses. lastPressedKeys keeps the last nonzero press mask of a frame, and
            // framesSincePress counts frames since that one.
            if (keysPressed != 0) {
                lastPressedKeys = keysPressed;
                framesSincePress = 0;
            }
            framesSincePress++;
            // sameHeldFrames counts frames in which the held set stayed the same, restarting at 0
            // whenever it changes.
            if (keysHeld != keysDown) {
                sameHeldFrames = -1;
            }
            if (keysHeld != 0) {
                sameHeldFrames++;
            }
            keysHeld = keysDown;
            // Presses gathered since the last frame end become the set the handlers read next
            // frame.
            keysPressed = keysPressedNow;
            keysReleased = keysReleasedNow;
            keysPressedNow = 0;
            keysReleasedNow = 0;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Levels 0 and 1 use track 1, levels 2 to 5 track 2, and later levels track 3.
     */
    private static void playLevelMusic() {
        if (levelIndex < 2) {
            playMusic(1);
        } else if (levelIndex >= 2 && levelIndex <= 5) {
            playMusic(2);
        } else {
            playMusic(3);
        }
    }

    /**
     * Switches state: picks music for the new state, prepares per-state resources (message buffer,
     * version text, main menu choice), then records previousState, resets frameCounter and input
     * and asks for a redraw. The checks against state see the old state, because state is assigned
     * last.
     */
    public static void setState(int newState) {
        if (newState == 9) {
            musicResume = -1;
            stopMusicPlayer();
        } else if (newState == 12 || newState == 13) {
            stopMusicPlayer();
            playMusic(5);
        } else if (newState == 15) {
            stopMusicPlayer();
            playMusic(4);
        } else if ((newState == 8 || newState == 21) && state == 9) {
            playLevelMusic();
            clockRunning = false;
            timeLeft = -1L;
            bossPhase = 0;
            bossStateFrames = 0;
            itemsLocal = 0;
            itemsBase = 0;
        } else if (newState == 8 && previousState == 17) {
            newState = 17;
        }
        // Scrolling text states get a fresh 320 by 218 message buffer (a 196 px scroll area plus
        // 22), with the scroll starting at the full height.
        if (newState == 6 || newState == 20 || newState == 24) {
            scrollAreaHeight = 196;
            messageHeight = 22 + scrollAreaHeight;
            messageGraphics = (messageBuffer = Image.createImage(320, messageHeight)).getGraphics();
            messageDirty = true;
            textScrollY = messageHeight;
        }
        if (newState == 6) {
            // "X.X.X" in text 28 is replaced by a space and the MIDlet-Version property, and the
            // result is stored in langTexts, where getText looks first; the stored text no longer
            // contains the placeholder, so later calls leave it alone.
            String text = getText(langOffset, 28);
            String appProperty = GloftASC2.midlet.getAppProperty("MIDlet-Version");
            int index;
            if ((index = text.indexOf("X.X.X")) != -1) {
                langTexts[langOffset][28] = new StringBuffer().append(text.substring(0, index)).append(" ").append(appProperty).append(text.substring(index + 5)).toString();
            }
        }
        if (newState == 2) {
            // Menu 3, which adds entry id 3, is used when the low nibble of save byte 14 records a
            // level and the 0x10 all-done bit is clear; otherwise menu 0.
            if ((saveBuffer[14] & 0xf) != 0) {
                if ((saveBuffer[14] & 0xf0) <= 0) {
                    currentMenu = 3;
                } else {
                    currentMenu = 0;
                }
            } else {
                currentMenu = 0;
            }
            menuSelection = 0;
            menuScroll = 0;
            // From these states the menu music keeps playing; from any other state it restarts
            // with track 0.
            switch (state) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 18:
                case 19:
                case 20:
                case 30:
                    break;
                default:
                    stopMusicPlayer();
                    playMusic(0);
                    break;
            }
        }
        if (newState == 14 || newState == 7) {
            // Track -1, 0 or 3 is remembered for restart if it is playing (400 is Player.STARTED).
            if ((musicId == -1 || musicId == 3 || musicId == 0) && midiPlayer != null && midiPlayer.getState() == 400) {
                musicResume = musicId;
            }
            stopMusicPlayer();
        }
        if (newState == 9) {
            GameScreen.resetCounters();
            backgroundImage = null;
            splashImage = null;
        }
        if (newState == 5) {
            sprites[14].animIndex = -1;
        }
        trackTarget = false;
        if (newState == 21 || newState == 13 || newState == 12 || newState == 17 || newState == 16 || newState == 28) {
            trackTarget = true;
        }
        // Returning to play from the in-game menu restarts the remembered music.
        if (newState == 8 && musicResume >= 0 && state == 14) {
            playMusic(musicResume);
        }
        frameCounter = 0;
        previousState = state;
        state = newState;
        GameScreen.clearInput();
        redrawNeeded = true;
    }

    /**
     * Loop on its own thread until state 11: each pass requests a repaint, sleeps 50 ms and yields
     * until 66 ms have passed since the pass began, then adds the pass's duration to levelStats[2]
     * during play outside cutscenes. While paused it only spins through the wait.
     */
    public final void run() {
        this.setFullScreenMode(true);
        while (state != 11) {
            frameStartTime = System.currentTimeMillis();
            if (!paused) {
                this.repaint();
                try {
                    Thread.sleep(50L);
                } catch (Exception e1) {}
            }
            // The wait also ends at once when the clock shows no time past frameStartTime.
            while ((frameTime = System.currentTimeMillis() - frameStartTime) > 0L && frameTime < 66L) {
                Thread.yield();
            }
            if (state == 8 && !isZoneActive() && System.currentTimeMillis() > frameStartTime) {
                levelStats[2] += (int) (System.currentTimeMillis() - frameStartTime);
            }
        }
        GloftASC2.midlet.destroyApp(true);
    }

    /**
     * Clears paused and sets resumePending, which the next paint handles after its state handler.
     */
    public final void resumeCanvas() {
        if (paused) {
            resumePending = true;
            this.setFullScreenMode(true);
            paused = false;
        }
    }

    public static void stopAllSounds() {
        stopMusicPlayer();
    }

    /**
     * Zeroes the camera, its target and speeds, unlocks it and snaps through FLAG_SNAP, which also
     * makes the player the focus.
     */
    public static void resetCamera() {
        cameraY = 0;
        cameraX = 0;
        cameraTargetY = 0;
        cameraTargetX = 0;
        velocityY = 0;
        velocityX = 0;
        cameraLocked = false;
        maxStepX = 0;
        updateCamera(FLAG_SNAP);
    }

    /**
     * Moves the camera one frame toward a target built from the focus actor, the camera zone and
     * any opponent, then clamps it to the map and to the limits, adds shake and refreshes
     * viewBounds. FLAG_SNAP resets the player and focus, jumps straight to the target and clears
     * the limits. While cameraLocked, only the clamps, limits and shake apply.
     */
    public static void updateCamera(int flags) {
        if ((flags & FLAG_SNAP) != 0) {
            player.reset();
            focusSprite = player;
            Actor.current = null;
            activeZone = null;
            offsetY = 0;
            offsetX = 0;
        }
        if (!cameraLocked) {
            int follow;
            // A kind-4 focus in state 6 is centred horizontally and keeps easing on.
            if (focusSprite.kind == 4 && focusSprite.state == 6) {
                cameraTargetX = focusSprite.posX - 160;
                follow = 1;
            } else {
                int lockedX = 0;
                int lockedY = 0;
                // follow marks player states in which the camera keeps easing even while the
                // player stands still.
                follow = focusSprite == player && (Actor.centerCamera || focusSprite.state == 97 || focusSprite.state == 94 || focusSprite.state == 96 || focusSprite.state == 50 || focusSprite.state == 51
                        || focusSprite.state == 78 || focusSprite.state == 102 || focusSprite.state == 105 || focusSprite.state == 106 || focusSprite.state == 126 || focusSprite.state == 125
                        || focusSprite.state == 65 || focusSprite.state == 66 || focusSprite.state == 67 || focusSprite.state == 81 || focusSprite.state == 61 || focusSprite.state == 64
                        || (focusSprite.state == 42 || focusSprite.state == 43 || focusSprite.state == 45) && focusSprite.attached != null && focusSprite.attached.kind == 17) ? 1 : 0;
                // Zone 0 pins the focus at a fixed screen offset, given by the zone's hitBox
                // corner relative to its position. Zone 2 does this per axis: an offset of 1 only
                // freezes that axis, larger offsets pin it, and 0 or less leaves it free.
                if (activeZone != null && activeZone.hitBox != null) {
                    switch (activeZone.zoneId) {
                        case 0:
                            cameraTargetX = focusSprite.posX - (activeZone.hitBox[2] - activeZone.posX);
                            cameraTargetY = focusSprite.posY - (activeZone.hitBox[3] - activeZone.posY);
                            follow = 1;
                            lockedY = 1;
                            lockedX = 1;
                            break;
                        case 2: {
                            int anchorX = activeZone.hitBox[2] - activeZone.posX;
                            int anchorY = activeZone.hitBox[3] - activeZone.posY;
                            if (anchorX == 1) {
                                lockedX = 1;
                            } else if (anchorX > 1) {
                                cameraTargetX = focusSprite.posX - anchorX;
                                lockedX = 1;
                            }
                            if (anchorY == 1) {
                                lockedY = 1;
                                break;
                            }
                            if (anchorY > 1) {
                                cameraTargetY = focusSprite.posY - anchorY;
                                lockedY = 1;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                // With an opponent within 160 px (320 for the hover actor) the camera centres
                // their midpoint; in the listed states the focus is centred; otherwise the focus
                // sits 80 px from the left edge when facing right and 240 px when facing left,
                // leaving more view ahead. Example: facing right at posX 500 gives target 420.
                if (lockedX == 0) {
                    if (Actor.current != null && (Math.abs(Actor.current.posX - focusSprite.posX) < 160 || Actor.current == Actor.hoverActor && Math.abs(Actor.current.posX - focusSprite.posX) < 320)) {
                        cameraTargetX = (Actor.current.posX + focusSprite.posX) / 2 - 160;
                    } else if (focusSprite == player && (focusSprite.state == 50 || focusSprite.state == 51 || focusSprite.state == 78 || focusSprite.state == 126 || focusSprite.state == 125
                            || focusSprite.state == 102 || focusSprite.state == 105 || focusSprite.state == 106 || focusSprite.state == 65 || focusSprite.state == 66 || focusSprite.state == 67
                            || focusSprite.state == 35 || focusSprite.state == 81 || focusSprite.state == 94 || focusSprite.state == 61
                            || (focusSprite.state == 42 || focusSprite.state == 43 || focusSprite.state == 45) && focusSprite.attached != null && focusSprite.attached.kind == 17)) {
                        cameraTargetX = focusSprite.posX - 160;
                    } else if (focusSprite.facingLeft) {
                        cameraTargetX = focusSprite.posX - 240;
                    } else {
                        cameraTargetX = focusSprite.posX - 80;
                    }
                }
                // Outside low-camera mode and snaps, only the listed states set a new vertical
                // target, mostly posY - 101, which puts the focus at mid-playfield; other states
                // keep the previous target. Low-camera mode and snaps use posY - 112.
                if (lockedY == 0) {
                    if (!Actor.lowCamera && (flags & FLAG_SNAP) == 0) {
                        if (focusSprite.state == 209 || focusSprite.state == 208) {
                            cameraTargetY = focusSprite.posY + 101;
                        } else if (focusSprite.state == 32 || focusSprite.state == 33) {
                            cameraTargetY = focusSprite.posY - 101;
                        } else if (focusSprite.state == 56 || focusSprite.state == 102 || focusSprite.state == 105 || focusSprite.state == 106 || focusSprite.state == 48
                                || focusSprite.state == 49 || focusSprite.state == 50 || focusSprite.state == 51 || focusSprite.state == 52 || focusSprite.state == 78
                                || focusSprite.state == 79 || focusSprite.state == 94 || focusSprite.state == 61
                                || focusSprite.state == 42 && focusSprite.attached != null && focusSprite.attached.kind == 17
                                || Actor.grabbed != null && Actor.grabbed.kind == 4 && Actor.grabbed.state == 58) {
                            cameraTargetY = focusSprite.posY - 101;
                        } else if (focusSprite.state == 55) {
                            cameraTargetY = focusSprite.posY - 134;
                        }
                    } else {
                        cameraTargetY = focusSprite.posY - 112;
                    }
                    // The focus's collision box is then kept at least 40 px inside the top and
                    // bottom of the 202 px view. Example: box top 300 with target 280 moves the
                    // target to 260.
                    if (focusSprite.collisionBox[1] < cameraTargetY + 40) {
                        cameraTargetY = focusSprite.collisionBox[1] - 40;
                    } else if (focusSprite.collisionBox[3] > cameraTargetY + 202 - 40) {
                        cameraTargetY = focusSprite.collisionBox[3] + 40 - 202;
                    }
                }
                // Zone 1 keeps the whole 320 by 202 view inside the zone's bounds.
                if (activeZone != null && activeZone.bounds != null && activeZone.zoneId == 1) {
                    int left = activeZone.bounds[0];
                    int top = activeZone.bounds[1];
                    int right = activeZone.bounds[2];
                    int bottom = activeZone.bounds[3];
                    if (cameraTargetX < left) {
                        cameraTargetX = left;
                    } else if (cameraTargetX + 320 > right) {
                        cameraTargetX = right - 320;
                    }
                    if (cameraTargetY < top) {
                        cameraTargetY = top;
                    } else if (cameraTargetY + 202 > bottom) {
                        cameraTargetY = bottom - 202;
                    }
                }
                // The cap rises by one only in a frame whose focus differs from the previous
                // frame's; otherwise it is 14.
                if (lastTargetId != focusSprite.serial) {
                    if (maxStepX < 28) {
                        maxStepX++;
                    }
                } else {
                    maxStepX = 14;
                }
                lastTargetId = focusSprite.serial;
            }
            if ((flags & FLAG_SNAP) != 0) {
                cameraX = cameraTargetX;
                cameraY = cameraTargetY;
                velocityX = 0;
                velocityY = 0;
                maxY = 0;
                maxX = 0;
                minY = 0;
                minX = 0;
            } else {
                // The camera holds horizontally while the focus stands still, unless FLAG_FOLLOW, an
                // opponent or a follow state asks otherwise. Vertical easing always runs, capped
                // at 28 px per frame.
                if (focusSprite.velX == 0 && (flags & FLAG_FOLLOW) == 0 && Actor.current == null && follow == 0) {
                    velocityX = 0;
                } else {
                    velocityX = stepCamera(cameraTargetX - cameraX, maxStepX);
                }
                velocityY = stepCamera(cameraTargetY - cameraY, 28);
                cameraX += velocityX;
                cameraY += velocityY;
            }
        }
        // lockCamera with cameraCentered overrides the easing and centres the focus.
        if (Actor.lockCamera && Actor.cameraCentered) {
            cameraX = focusSprite.posX - 160;
            cameraY = focusSprite.posY - 101;
        }
        // The camera stays between 0 and the map size minus the view size.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > mapPixelW - 320) {
            cameraX = mapPixelW - 320;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > mapPixelH - 202) {
            cameraY = mapPixelH - 202;
        }
        // Limits of zero are treated as absent.
        if (!isZoneActive()) {
            if (minX > 0 && cameraX < minX) {
                cameraX = minX;
            } else if (maxX > 0 && cameraX > maxX - 320) {
                cameraX = maxX - 320;
            }
            if (minY > 0 && cameraY < minY) {
                cameraY = minY;
            } else if (maxY > 0 && cameraY > maxY - 202) {
                cameraY = maxY - 202;
            }
        }
        // Shake alternates sign as it counts down, e.g. 4, -3, 2, -1 for a 4-frame shake, and is
        // applied after the clamps.
        if (shakeFrames > 0) {
            int shake = shakeFrames;
            if ((shakeFrames & 1) != 0) {
                shake = -shake;
            }
            cameraY += shake;
            shakeFrames--;
        }
        viewBounds[0] = cameraX;
        viewBounds[1] = cameraY;
        viewBounds[2] = cameraX + 320;
        viewBounds[3] = cameraY + 202;
    }

    /**
     * Half the remaining distance, capped at maxStep in either direction. Example: distance 100
     * with cap 14 gives 14, distance 9 gives 4, and a distance of 1 or -1 gives 0, so the camera
     * can rest 1 px from its target.
     */
    private static int stepCamera(int distance, int maxStep) {
        int step;
        if ((step = distance / 2) > maxStep) {
            step = maxStep;
        } else if (step < -maxStep) {
            step = -maxStep;
        }
        return step;
    }

    /**
     * Makes zone the camera zone. A zone with zoneId 1 also writes tile 20 into tileGrid around
     * its bounds, two tiles thick on each side, saving the old values for clearActiveZone. Bounds
     * are pixels divided by 20, e.g. a right edge at 655 gives column 32.
     */
    public static void setActiveZone(Actor zone) {
        activeZone = zone;
        if (zone.zoneId == 1) {
            int left = activeZone.bounds[0] / 20;
            int top = activeZone.bounds[1] / 20;
            int right = activeZone.bounds[2] / 20;
            int bottom = activeZone.bounds[3] / 20;
            // wall off the zone with solid tiles
            if (left != 0 && right != 0) {
                for (int i = top; i < bottom; i++) {
                    pushTileUndo(left, i, 20);
                    pushTileUndo(left - 1, i, 20);
                    pushTileUndo(right, i, 20);
                    pushTileUndo(right + 1, i, 20);
                }
            }
            if (top != 0 && bottom != 0) {
                for (int i = left; i < right; i++) {
                    pushTileUndo(i, top, 20);
                    pushTileUndo(i, top - 1, 20);
                    pushTileUndo(i, bottom, 20);
                    pushTileUndo(i, bottom + 1, 20);
                }
            }
        }
    }

    /**
     * Leaving a zone-1 zone puts back every tile on the undo stack.
     */
    public static void clearActiveZone() {
        if (activeZone.zoneId == 1) {
            restoreTiles();
        }
        activeZone = null;
    }

    /**
     * Saves the tile at col and row on the undo stack and writes 20 there; indices past the end of
     * the grid are skipped.
     */
    private static void pushTileUndo(int col, int row, int tile) {
        int index;
        if ((index = col + row * mapCols) >= tileGrid.length) {
            return;
        }
        tileStack[++tileStackTop] = tileGrid[index];
        tileStack[++tileStackTop] = index;
        tileGrid[index] = 20;
    }

    /**
     * Pops an index and then its old value, newest first. A tile pushed twice, such as the corner
     * at left and top, ends with its first saved value: the later push saved 20, which is written
     * first, and the earlier original overwrites it.
     */
    private static void restoreTiles() {
        while (tileStackTop > 0) {
            int index = tileStack[tileStackTop--];
            tileGrid[index] = (byte) tileStack[tileStackTop--];
        }
    }

    /**
     * Positive and negative counts both start a shake of that many frames; the sign only sets
     * shakeDirection.
     */
    static void setShake(int frames) {
        if (frames > 0) {
            shakeFrames = frames;
            shakeDirection = true;
            return;
        }
        shakeFrames = -frames;
        shakeDirection = false;
    }

    /**
     * Draws labels in the bottom corners: right at the right edge, left at the left edge, each
     * over a strip of sprite 49 frames spaced 4 px and ending in a cap. The strip grows with the
     * character count: a 4-character label uses 7 strip frames and a cap at x 28. A null or ""
     * label skips its side.
     */
    public static void drawSoftKeys(String right, String left) {
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(16777215);
        mainFont.setPalette(0);
        if (left != null && left != "") {
            int count = (left.length() << 1) - 1;
            for (int i = 0; i < count; i++) {
                sprites[49].drawFrame(screenGraphics, 39, i << 2, 223, 0, 0, 0);
            }
            sprites[49].drawFrame(screenGraphics, 38, count << 2, 223, 0, 0, 0);
            mainFont.drawString(screenGraphics, left, 1, 239, 36);
        }
        if (right != null && right != "") {
            int count = (right.length() << 1) - 1;
            for (int i = 0; i < count; i++) {
                sprites[49].drawFrame(screenGraphics, 39, 320 - (i << 2), 223, 1, 0, 0);
            }
            sprites[49].drawFrame(screenGraphics, 38, 320 - (count << 2), 223, 1, 0, 0);
            mainFont.drawString(screenGraphics, right, 319, 239, 40);
        }
    }

    /**
     * Draws actors in ascending order of depth inside the 202-pixel playfield below the HUD band.
     */
    public static void drawEntities() {
        GameScreen.setClipRect(0, 38, 320, 202);
        sortedCount = 0;
        for (int i = 0; i < entityCount; i++) {
            if (entitySlots[i] != null) {
                Actor actor;
                // Actors failing checkVisible are drawn only if flagged 0x10 or 0x100; a hover
                // actor that leaves the view loses its overlay and hover state.
                if (!(actor = entitySlots[i]).checkVisible() && (actor.flags & 0x10) == 0 && (actor.flags & 0x100) == 0) {
                    if (actor == Actor.hoverActor) {
                        Actor.hoverActor.removeOverlay();
                        Actor.hoverActor = null;
                        Actor.heldTimer = 0;
                        Actor.heldState = 0;
                    }
                } else if (actor.kind != 22 && actor.kind != 2 && (!isZoneActive() || actor.kind != 12)) {
                    addSorted(actor);
                }
            }
        }
        // Script-spawned pool actors appear only while a cutscene runs.
        if (isZoneActive()) {
            for (int i = 0; i < poolCount; i++) {
                Actor actor;
                if (poolEntities[i] != null && (actor = poolEntities[i]).checkVisible() && (actor.flags & 0x80) == 0) {
                    addSorted(actor);
                }
            }
        }
        // The player goes in last, so it lands before actors of equal depth in the list and is
        // drawn under them.
        if ((player.flags & 0x80) == 0) {
            addSorted(player);
        }
        for (int i = 0; i < sortedCount; i++) {
            Actor actor;
            (actor = sortedEntities[i]).draw();
            if (actor.overlay != null && actor.overlay.checkVisible() && (actor.overlay.flags & 0x80) == 0) {
                actor.overlay.draw();
            }
            // Health bar for a kind-21 actor while it is active during play.
            if (actor.kind == 21 && actor.state != 14 && actor.state != 0 && !isZoneActive() && state == 8) {
                sprites[15].drawFrame(screenGraphics, 76, 130, 221, 0, 0, 0);
                if (actor.hitPoints < 90) {
                    screenGraphics.setColor(frameCounter % 2 == 0 ? 16711680 : 16777215);
                    // Bar width scales hitPoints 900 to 157 px. Below 90 it flashes red and white
                    // each frame; below 450 it is yellow.
                    screenGraphics.fillRect(53, 218, actor.hitPoints * 157 / 900, 4);
                } else if (actor.hitPoints < 450) {
                    screenGraphics.setColor(16776960);
                    screenGraphics.fillRect(53, 218, actor.hitPoints * 157 / 900, 4);
                } else {
                    screenGraphics.setColor(65280);
                    screenGraphics.fillRect(53, 218, actor.hitPoints * 157 / 900, 4);
                }
            }
            if (actor.kind == 16) {
                // The same bar for a kind-16 actor outside its states 17 (variant 0) and 27
                // (variant 1), with one more frame of sprite 15.
                if ((actor.variant == 0 && actor.state != 17 || actor.variant == 1 && actor.state != 27) && !isZoneActive()) {
                    sprites[15].drawFrame(screenGraphics, 76, 130, 221, 0, 0, 0);
                    if (actor.hitPoints < 90) {
                        screenGraphics.setColor(frameCounter % 2 == 0 ? 16711680 : 16777215);
                        screenGraphics.fillRect(53, 218, actor.hitPoints * 157 / 900, 4);
                    } else if (actor.hitPoints < 450) {
                        screenGraphics.setColor(16776960);
                        screenGraphics.fillRect(53, 218, actor.hitPoints * 157 / 900, 4);
                    } else {
                        screenGraphics.setColor(65280);
                        screenGraphics.fillRect(53, 218, actor.hitPoints * 157 / 900, 4);
                    }
                    sprites[15].drawFrame(screenGraphics, 49, 212, 292, 0, 0, 0);
                }
                if (actor.variant == 0 && actor.state == 19) {
                    int centerX = (actor.posX + player.posX) / 2 - cameraX;
                    int barX = centerX - 50;
                    int barY = actor.posY - 80 - cameraY + 38;
                    // bonusCounter 40 fills 100 px. The bar fills from the left when the player is
                    // to the actor's right, otherwise from the right.
                    int barWidth = Actor.bonusCounter * 100 / 40;
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawRect(barX, barY, 102, 5);
                    if (player.posX > actor.posX) {
                        screenGraphics.setColor(16711680);
                        screenGraphics.fillRect(barX + 1, barY + 1, barWidth, 4);
                    } else {
                        screenGraphics.setColor(16711680);
                        screenGraphics.fillRect(barX + 100 - barWidth + 1, barY + 1, barWidth, 4);
                    }
                }
            } else if (actor.kind == 0 && (actor.state == 137 || actor.state == 156 && actor.attached != null)) {
                int[] bounds = actor.bounds;
                screenGraphics.setColor(16777215);
                if (actor.state == 156) {
                    screenGraphics.drawRect(bounds[0] - cameraX, bounds[1] - cameraY + 12, 42, 5);
                    screenGraphics.setColor(16711680);
                    screenGraphics.fillRect(bounds[0] - cameraX + 1, bounds[1] - cameraY + 13, Actor.bonusCounter * 40 / 40, 4);
                } else {
                    screenGraphics.drawRect(bounds[0] - cameraX, bounds[1] - cameraY - 20, 42, 5);
                    screenGraphics.setColor(16711680);
                    screenGraphics.fillRect(bounds[0] - cameraX + 1, bounds[1] - cameraY - 19, Actor.bonusCounter * 40 / 40, 4);
                }
            } else if (actor.kind == 4 && actor.state == 24) {
                screenGraphics.setColor(8355711);
                screenGraphics.fillRect(80, 80, 80, 4);
                screenGraphics.setColor(16777215);
                screenGraphics.drawRect(79, 79, 81, 5);
                screenGraphics.setColor(55296);
                screenGraphics.fillRect(80, 80, actor.counter * 80 / actor.count, 4);
                actor.sprite.drawFrame(screenGraphics, 0, 80, 60, 0, 0, 0);
            } else if (actor.kind == 4 && actor.state == 40) {
                int[] bounds = actor.bounds;
                screenGraphics.setColor(16777215);
                screenGraphics.drawRect(bounds[0] - cameraX, bounds[1] - cameraY + 15, 42, 5);
                screenGraphics.setColor(16711680);
                screenGraphics.fillRect(bounds[0] - cameraX + 1, bounds[1] - cameraY + 16, Actor.bonusCounter * 40 / 40, 4);
            } else if (actor.kind == 9 && actor.mode == 1 && actor.state != 28 && actor.state != 25 && actor.state != 0) {
                int[] bounds = actor.bounds;
                screenGraphics.setColor(16777215);
                screenGraphics.drawRect(actor.posX - 20 - cameraX, bounds[1] - cameraY - 10 + 38, 41, 5);
                // Enemy bars scale the current difficulty's max health to 40 px and start
                // flashing at half or below.
                if (actor.hitPoints > Actor.enemyMaxHealth[difficulty] >> 1) {
                    screenGraphics.setColor(65280);
                } else {
                    screenGraphics.setColor(frameCounter % 2 == 0 ? 16711680 : 16777215);
                }
                screenGraphics.fillRect(actor.posX - 20 - cameraX + 1, bounds[1] - cameraY - 9 + 38, actor.hitPoints * 40 / Actor.enemyMaxHealth[difficulty], 4);
            } else if (actor.kind == 19 && actor.mode == 1) {
                int[] bounds = actor.bounds;
                screenGraphics.setColor(16777215);
                screenGraphics.drawRect(bounds[0] - cameraX, bounds[1] - cameraY - 10 + 38, 41, 5);
                if (actor.hitPoints > Actor.turretMaxHealth[difficulty] >> 1) {
                    screenGraphics.setColor(65280);
                } else {
                    screenGraphics.setColor(frameCounter % 2 == 0 ? 16711680 : 16777215);
                }
                screenGraphics.fillRect(bounds[0] - cameraX + 1, bounds[1] - cameraY - 9 + 38, actor.hitPoints * 40 / Actor.turretMaxHealth[difficulty], 4);
            } else if (actor.kind == 17 && actor.state == 1 && actor.counter > 0) {
                screenGraphics.setColor(8355711);
                screenGraphics.fillRect(80, 100, 80, 4);
                screenGraphics.setColor(16777215);
                screenGraphics.drawRect(79, 99, 81, 5);
                screenGraphics.setColor(55296);
                screenGraphics.fillRect(80, 100, actor.counter * 80 / 60, 4);
                sprites[15].drawFrame(screenGraphics, 22, 80, 100, 0, 0, 0);
            }
        }
    }

    /**
     * Inserts before the first actor whose depth is not lower, shifting the rest right, so among
     * equal depths the newest comes first and is drawn first.
     */
    private static void addSorted(Actor actor) {
        int i;
        for (i = 0; i < sortedCount && sortedEntities[i].depth < actor.depth; i++) {}
        for (int j = sortedCount; j > i; j--) {
            sortedEntities[j] = sortedEntities[j - 1];
        }
        sortedEntities[i] = actor;
        sortedCount++;
    }

    /**
     * Updates the player and its attached and overlay actors first, then the map actors.
     */
    public static void updateEntities() {
        player.update();
        if (player.attached != null) {
            player.attached.update();
        }
        if (player.overlay != null) {
            player.overlay.update();
        }
        // In layerMode 5 levels each rectangle in triggerAreas is a trigger area, and index 4 latches
        // whether the player is inside. Entering one wakes the listed actor kinds inside it with
        // flag 0x10. Leaving clears the flag and detaches their mounts.
        if (layerMode[levelIndex] == 5) {
            for (int i = 0; i < triggerCount; i++) {
                int[] area;
                if (Actor.overlaps(area = triggerAreas[i], player.bounds)) {
                    if (triggerAreas[i][4] == 0) {
                        triggerAreas[i][4] = 1;
                        for (int j = 0; j < entityCount; j++) {
                            if (entitySlots[j] != null && (entitySlots[j].flags & 0x100) == 0 && (entitySlots[j].kind == 17 && entitySlots[j].state == 28
                                    || entitySlots[j].kind == 9 && entitySlots[j].state == 39
                                    || entitySlots[j].kind == 4 && (entitySlots[j].state == 47 || entitySlots[j].state == 49)) && Actor.overlaps(area, entitySlots[j].bounds)
                                    && (entitySlots[j].flags & 0x10) == 0) {
                                entitySlots[j].flags |= 0x10;
                            }
                        }
                    }
                } else if (triggerAreas[i][4] != 0) {
                    triggerAreas[i][4] = 0;
                    for (int j = 0; j < entityCount; j++) {
                        if (entitySlots[j] != null && (entitySlots[j].flags & 0x100) == 0 && entitySlots[j].kind != 22 && Actor.overlaps(area, entitySlots[j].bounds)
                                && (entitySlots[j].flags & 0x10) != 0) {
                            entitySlots[j].flags &= ~0x10;
                            if (entitySlots[j].attached != null) {
                                entitySlots[j].attached.flags &= ~0x100;
                                entitySlots[j].attached = null;
                            }
                        }
                    }
                }
            }
        }
        // A map actor updates unless flagged 0x100, and only while its activity is below 2 without
        // flag 0x20, or while a trigger area has woken it with 0x10.
        for (int i = 0; i < entityCount; i++) {
            if (entitySlots[i] != null && (entitySlots[i].flags & 0x100) == 0
                    && (entitySlots[i].activity < 2 && (entitySlots[i].flags & 0x20) == 0 || (entitySlots[i].flags & 0x10) != 0)) {
                entitySlots[i].update();
                // update can remove the actor, so the slot is checked again before its attached
                // and overlay actors.
                if (entitySlots[i] != null && entitySlots[i].attached != null) {
                    entitySlots[i].attached.update();
                }
                if (entitySlots[i] != null && entitySlots[i].overlay != null) {
                    entitySlots[i].overlay.update();
                }
            }
        }
    }

    /**
     * Results screen. The score is baseScore, plus perUnitScore for each unit of levelStats[0]
     * and for each item gained, plus a time bonus, plus baseScore again on levels other than 2 and
     * 5. Example with difficulty 0, levelStats[0] 3, 2 items and 250 s on level 0: 200 + 150 +
     * 100 + 100 + 200 = 750.
     */
    private static void updateResults() {
        int total = baseScore[difficulty];
        int score = levelStats[0];
        if (GameScreen.isKeyPressed(458784)) {
            redrawNeeded = true;
        }
        // Drawing runs only in redraw frames. The first of them, at frameCounter 1 after setState,
        // also merges itemsLocal into items and unloads the level.
        if (redrawNeeded) {
            redrawNeeded = false;
            if (frameCounter == 1) {
                items += itemsLocal;
                itemsLocal = 0;
                unloadLevel();
            }
            // frameCounter is then set past every row threshold below, so all rows draw at once
            // and the unload check cannot match again.
            frameCounter = 50;
            screenGraphics.setClip(0, 0, 320, 240);
            drawBackground(-1);
            mainFont.setPalette(1);
            mainFont.drawString(screenGraphics, getText(langOffset, 77), 160, 35, 17);
            mainFont.setPalette(0);
            for (int i = 0; i < 5; i++) {
                if (frameCounter > i * 10) {
                    mainFont.drawString(screenGraphics, getText(langOffset, i + 52), 30, 70 + i * 20, 6);
                }
            }
            if (frameCounter > 0) {
                mainFont.drawString(screenGraphics, new StringBuffer().append("").append(score).toString(), 290, 70, 10);
                total += score * perUnitScore[difficulty];
            }
            if (frameCounter > 10) {
                mainFont.drawString(screenGraphics, new StringBuffer().append("").append(levelStats[1]).toString(), 290, 90, 10);
            }
            if (frameCounter > 20) {
                int gained;
                // When items fell below the level-start count, 4 is added to the difference.
                if ((gained = items - itemsSaved) < 0) {
                    gained += 4;
                }
                mainFont.drawString(screenGraphics, new StringBuffer().append("").append(gained).toString(), 290, 110, 10);
                total += gained * perUnitScore[difficulty];
            }
            if (frameCounter > 30) {
                mainFont.drawString(screenGraphics, new StringBuffer().append("").append(levelStats[3]).toString(), 290, 130, 10);
            }
            if (frameCounter > 40) {
                int seconds = levelStats[2] / 1000;
                int bonus = 0;
                // Under 180 s earns fastBonus, under 300 s midBonus, under 600 s slowBonus, and
                // longer earns nothing.
                if (seconds < 180) {
                    bonus = fastBonus[difficulty];
                } else if (seconds < 300) {
                    bonus = midBonus[difficulty];
                } else if (seconds < 600) {
                    bonus = slowBonus[difficulty];
                }
                // Time shows as minutes and two-digit seconds, e.g. 125 s as 2:05.
                String time = new StringBuffer().append(seconds / 60).append(":").toString();
                int rest;
                if ((rest = seconds % 60) < 0) {
                    rest = -rest;
                }
                if (rest < 10) {
                    time = new StringBuffer().append(time).append("0").toString();
                }
                mainFont.drawString(screenGraphics, new StringBuffer().append(time).append(rest).toString(), 291, 150, 10);
                total += bonus;
            }
            int rows = 5;
            if (levelIndex != 2 && levelIndex != 5) {
                mainFont.drawString(screenGraphics, getText(langOffset, 78), 30, 170, 6);
                mainFont.drawString(screenGraphics, "1", 290, 170, 10);
                total += baseScore[difficulty];
                rows++;
            }
            // The total goes one row below the last shown row: y 210 normally, y 190 on levels 2
            // and 5.
            mainFont.drawString(screenGraphics, getText(langOffset, 57), 30, 70 + 20 * (rows + 1), 6);
            mainFont.drawString(screenGraphics, new StringBuffer().append("").append(total).toString(), 290, 70 + 20 * (rows + 1), 10);
            drawSoftKeys(getText(langOffset, 79), noSave ? "" : getText(langOffset, 17));
        }
        // The press also set redrawNeeded above, so total holds the full sum computed in this same
        // frame. Either key commits the score and progress; 327712 then continues and 131072
        // returns to the menu.
        if (GameScreen.isKeyPressed(458784)) {
            // High scores are seven shorts per difficulty from offset 46. difficulty 1 with
            // levelIndex 3 lands at 46 + 14 + 6 = 66.
            if (total > getShort(saveBuffer, 46 + difficulty * 14 + (levelIndex << 1))) {
                putShort(saveBuffer, 46 + difficulty * 14 + (levelIndex << 1), (short) total);
            }
            // Only levels 0 to 6 exist. Finishing level 6 sets bit 0x10 in byte 14 and unlocks the
            // next difficulty, up to 2.
            if (++levelIndex < 7) {
                // The next level's start values are kept in memory and in save shorts 40 to 44,
                // and short 32, the checkpoint copy of levelStats[0], is zeroed.
                startMaxLife = maxLife;
                startLifeBarWidth = lifeBarWidth;
                itemsSaved = items;
                saveByte(saveBuffer, 8, difficulty);
                saveByte(saveBuffer, 10, actionMask);
                // Byte 14 only grows; once 0x10 is set it stays above every level index.
                if (saveBuffer[14] < levelIndex) {
                    saveByte(saveBuffer, 14, levelIndex);
                }
                putShort(saveBuffer, 40, maxLife);
                putShort(saveBuffer, 42, lifeBarWidth);
                putShort(saveBuffer, 44, (short) items);
                putShort(saveBuffer, 32, (short) 0);
            } else {
                // After level 6 this stores 0x10 | 6, which is 22.
                saveByte(saveBuffer, 14, 0x10 | levelIndex - 1);
                if (difficulty < 2) {
                    saveByte(saveBuffer, 8, difficulty + 1);
                }
            }
            saveGame(true);
            // Continuing loads the next level, or after the last level shows the scrolling text of
            // state 24 with levelIndex back at 0.
            if (GameScreen.isKeyPressed(327712) && !noSave) {
                if (levelIndex < 7) {
                    setState(9);
                    return;
                }
                levelIndex = 0;
                menuSelection = 0;
                setState(24);
                return;
            }
            if (GameScreen.isKeyPressed(131072)) {
                setState(2);
            }
        }
    }

    /**
     * Rebuilds weapons for a level start: grants weapon 1 when count is above 0, clears ammo and
     * weaponFlags, and applies levelStartSteps for each earlier level, last first. Example: count
     * 5 applies steps 2, 0, 0, 0 and 0.
     */
    public static void applyLevelUnlocks(int count) {
        Actor.unlockStep = 0;
        if (count > 0) {
            Actor.grantWeapon(1);
        }
        Actor.ammo = 0;
        Actor.weaponFlags = 0;
        while (count-- > 0) {
            Actor.applyUnlock(levelStartSteps[count]);
        }
        // Level index 8 then drops weapon bits 1, 2 and 4.
        if (levelIndex == 8) {
            Actor.weaponFlags &= ~1;
            Actor.weaponFlags &= ~2;
            Actor.weaponFlags &= ~4;
        }
    }

    /**
     * Puts the four menu actors on sprite 49, which must already be loaded, with menuSprites[1] in
     * state 1, and switches to menuOptionsAlt when neither Dialog nor more games is enabled.
     */
    private static void initMenuSprites() {
        try {
            System.out.println(new StringBuffer().append("ovi_enable   ").append(moreGamesOn).toString());
            if (!Dialog.isEnabled() && !moreGamesOn) {
                menuOptions = menuOptionsAlt;
            }
            for (int i = 0; i < 4; i++) {
                menuSprites[i] = new Actor();
                menuSprites[i].sprite = sprites[49];
                if (i == 1) {
                    menuSprites[1].setState(1);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Creates the HUD and the extra sprite and resets bonus and combo state. The HUD animation
     * depends on whether maxLife is 60, 80 or something else.
     */
    public static void initHud() {
        hud = null;
        (hud = new Actor()).sprite = sprites[15];
        if (maxLife == 60) {
            hud.setState(12);
        } else if (maxLife == 80) {
            hud.setState(13);
        } else {
            hud.setState(14);
        }
        hud.posX = 0;
        hud.posY = 0;
        bonusTimer = 0;
        Actor.comboIndex = -1;
        Actor.comboActive = false;
        (extraSprite = new Actor()).sprite = sprites[15];
    }

    /**
     * Raises itemsLocal by one per call. Whenever items + itemsLocal reaches a multiple of 10, the
     * bit 8 dialog shows once and the HUD animation changes. Otherwise the bit 4 dialog shows
     * once.
     */
    public static void collectItem() {
        itemsLocal++;
        if ((items + itemsLocal) % 10 == 0 && items + itemsLocal > 0) {
            if (isActionUnset(8)) {
                addAction(8);
                if (GameScreen.parseTextLines(0, langOffset, 60, -1)) {
                    setState(21);
                }
            }
            if (maxLife == 60) {
                hud.setState(27);
            } else if (maxLife == 80) {
                hud.setState(28);
            }
        } else if (isActionUnset(4)) {
            addAction(4);
            if (GameScreen.parseTextLines(0, langOffset, 59, -1)) {
                setState(21);
            }
        }
        hudDirty = true;
    }

    /**
     * Draws the visible 320 by 202 part of the map at screen y 38 from the page buffer. The page
     * is a 17 by 12 tile ring where tile col,row lives at col mod 17, row mod 12; only rows and
     * columns that became visible since the last call are drawn into it, and the blit splits into
     * up to four pieces where the view crosses the ring's edges.
     */
    public static void drawMap(int left, int top) {
        // For a negative top, subtracting 20 before dividing rounds the first row down: top -5
        // gives row -1 instead of 0, and lastRow uses the shifted value too.
        if (top < 0) {
            top -= 20;
        }
        int firstCol;
        int drawFirstCol = firstCol = left / 20;
        int lastCol;
        int drawLastCol = lastCol = (left + 320 - 1) / 20;
        int firstRow = top / 20;
        int lastRow = (top + 202 - 1) / 20;
        if (top < 0) {
            top += 20;
        }
        if (firstCol < 0) {
            firstCol = 0;
            drawFirstCol = 0;
        } else if (firstCol > mapTilesW - 1) {
            firstCol = mapTilesW - 1;
        }
        // Only layerMode 3 keeps a negative first row.
        if (firstRow < 0 && layerMode[levelIndex] != 3) {
            firstRow = 0;
        } else if (firstRow > mapTilesH - 1) {
            firstRow = mapTilesH - 1;
        }
        // the page buffer wraps around, so only the newly exposed strips are redrawn
        if (!pageDirty && (firstCol != pageFirstCol || lastCol != pageLastCol)) {
            // When the new column range overlaps the old one, only the strip on the side that
            // moved is drawn, and drawFirstCol or drawLastCol is narrowed to the old range so the
            // row pass below does not draw those columns again; without overlap the whole page is
            // redrawn.
            if (lastCol >= pageFirstCol && firstCol <= pageLastCol) {
                if (firstCol < pageFirstCol) {
                    drawFirstCol = pageFirstCol;
                    drawTileLayer(firstCol, firstRow, pageFirstCol - 1, lastRow);
                } else if (lastCol > pageLastCol) {
                    drawLastCol = pageLastCol;
                    drawTileLayer(pageLastCol + 1, firstRow, lastCol, lastRow);
                }
            } else {
                pageDirty = true;
            }
        }
        if (!pageDirty && (firstRow != pageFirstRow || lastRow != pageLastRow)) {
            if (lastRow >= pageFirstRow && firstRow <= pageLastRow) {
                if (firstRow < pageFirstRow) {
                    drawTileLayer(drawFirstCol, firstRow, drawLastCol, pageFirstRow - 1);
                } else if (lastRow > pageLastRow) {
                    drawTileLayer(drawFirstCol, pageLastRow + 1, drawLastCol, lastRow);
                }
            } else {
                pageDirty = true;
            }
        }
        if (pageDirty) {
            pageDirty = false;
            drawTileLayer(firstCol, firstRow, lastCol, lastRow);
        }
        pageFirstCol = firstCol;
        pageFirstRow = firstRow;
        pageLastCol = lastCol;
        pageLastRow = lastRow;
        int srcY = top;
        int srcX = left;
        // A negative top maps into the ring too: -20 gives 220.
        if (srcY < 0) {
            srcY = srcY % 240 + 240;
        }
        // x1 and y1 are the ring positions of the view's far edges, and x1 below x0 means the view
        // wraps horizontally. Example: left 330 gives x0 330 and x1 310, so one piece is 10 px
        // wide from ring x 330 and the next 310 px wide from 0, drawn at screen x 10.
        int x0 = srcX % 340;
        int y0 = srcY % 240;
        int x1 = (srcX + 320) % 340;
        int y1 = (srcY + 202) % 240;
        if (x1 > x0) {
            if (y1 > y0) {
                drawMapPiece(x0, y0, 320, 202, 0, 38);
                return;
            }
            // Vertical wrap: the upper piece is 202 - y1 rows tall, and the rest comes from ring
            // row 0 and lands at screen y 240 - y1.
            drawMapPiece(x0, y0, 320, 202 - y1, 0, 38);
            drawMapPiece(x0, 0, 320, y1, 0, 240 - y1);
            return;
        }
        if (y1 > y0) {
            drawMapPiece(x0, y0, 320 - x1, 202, 0, 38);
            drawMapPiece(0, y0, x1, 202, 320 - x1, 38);
            return;
        }
        drawMapPiece(x0, y0, 320 - x1, 202 - y1, 0, 38);
        drawMapPiece(x0, 0, 320 - x1, y1, 0, 240 - y1);
        drawMapPiece(0, y0, x1, 202 - y1, 320 - x1, 38);
        drawMapPiece(0, 0, x1, y1, 320 - x1, 240 - y1);
    }

    /**
     * Draws tiles into the page buffer at their ring positions: the topIds layer first (not in
     * layerMode 5), then the bottomIds layer over it. Id 255 means no tile.
     */
    private static void drawTileLayer(int firstCol, int firstRow, int lastCol, int lastRow) {
        for (int row = firstRow; row <= lastRow; row++) {
            int pageRow = row % 12;
            for (int col = firstCol; col <= lastCol; col++) {
                int pageCol = col % 17;
                if (layerMode[levelIndex] != 5) {
                    int index = col + row * mapTilesW;
                    if ((topIds[index] & 0xff) != 255) {
                        int flip = 0;
                        int bits;
                        // Four tiles share a flag byte, two bits each from the high end, so tile
                        // index 6 reads bits 2 and 3 of byte 1; bit 1 gives flip 1 and bit 2 adds
                        // flip 2.
                        if ((bits = (topFlags[index >> 2] & 0xff) >> ((3 - (index & 3)) << 1) & 3) != 0) {
                            if ((bits & 1) != 0) {
                                flip = 1;
                            }
                            if ((bits & 2) != 0) {
                                flip |= 2;
                            }
                        }
                        topLayer.drawModule(pageGraphics, topIds[index] & 0xff, pageCol * 20, pageRow * 20, flip);
                    }
                }
                int index = col + row * mapTilesW;
                if (index < 0 || index >= bottomIds.length) {
                    System.out.println(new StringBuffer().append("invalid bottom map index : ").append(index).toString());
                    state = 11;
                }
                if ((bottomIds[index] & 0xff) != 255) {
                    int flip = 0;
                    int bits;
                    if ((bits = (bottomFlags[index >> 2] & 0xff) >> ((3 - (index & 3)) << 1) & 3) != 0) {
                        if ((bits & 1) != 0) {
                            flip = 1;
                        }
                        if ((bits & 2) != 0) {
                            flip |= 2;
                        }
                    }
                    bottomLayer.drawModule(pageGraphics, bottomIds[index] & 0xff, pageCol * 20, pageRow * 20, flip);
                }
            }
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole page offset so that ring point
     * srcX,srcY lands at destX,destY.
     */
    private static void drawMapPiece(int srcX, int srcY, int width, int height, int destX, int destY) {
        GameScreen.setClipRect(destX, destY, width, height);
        screenGraphics.drawImage(pageBuffer, destX - srcX, destY - srcY, 0);
    }

    /**
     * Sends effect 10 with the source's position to every other kind-1 actor with activity 0 or 1;
     * the result is 0.
     */
    public static int alertEnemies(Actor source) {
        for (int i = 0; i < entityCount; i++) {
            if (entitySlots[i] != null && entitySlots[i] != source && entitySlots[i].kind == 1 && entitySlots[i].activity <= 1) {
                entitySlots[i].applyEffect(10, source.posX, source.posY, source);
            }
        }
        return 0;
    }

    /**
     * Adds an actor created during play, with saveIndex -98 marking it as not from the map. A
     * freed slot is reused first; otherwise it is appended, and once all 300 slots are used it is
     * not stored.
     */
    public static void addEntity(Actor actor) {
        actor.saveIndex = -98;
        if (freeCount > 0) {
            entitySlots[freeSlots[--freeCount]] = actor;
            return;
        }
        if (entityCount >= maxEntities) {
            return;
        }
        entitySlots[entityCount++] = actor;
    }

    /**
     * Finds the slot by identity, marks a map actor as removed with -99 in entityStateFlags,
     * disposes it and pushes the slot onto freeSlots; entityCount does not shrink. Null, or an
     * actor not in the table, changes nothing.
     */
    public static void removeEntity(Actor actor) {
        if (actor == null) {
            return;
        }
        for (int i = 0; i < entityCount; i++) {
            if (entitySlots[i] == actor) {
                if (actor.saveIndex != -98) {
                    entityStateFlags[actor.saveIndex] = -99;
                }
                entitySlots[i].dispose();
                entitySlots[i] = null;
                freeSlots[freeCount++] = i;
                return;
            }
        }
    }

    /**
     * Checks the player first, then returns the lowest slot with that id, or null.
     */
    public static Actor findEntityById(int id) {
        if (player != null && player.id == id) {
            return player;
        }
        for (int i = 0; i < entityCount; i++) {
            if (entitySlots[i] != null && entitySlots[i].id == id) {
                return entitySlots[i];
            }
        }
        return null;
    }

    /**
     * One 14-byte little-endian record: state, subState, posX and posY as shorts, then mode and
     * flags as ints; state and subState keep only their low byte.
     */
    public static void saveEntity(Actor actor, int slot) {
        entitySaveBuf[slot * 14] = (byte) actor.state;
        entitySaveBuf[slot * 14 + 1] = (byte) actor.subState;
        putShort(entitySaveBuf, slot * 14 + 2, (short) actor.posX);
        putShort(entitySaveBuf, slot * 14 + 4, (short) actor.posY);
        putInt(entitySaveBuf, slot * 14 + 6, actor.mode);
        putInt(entitySaveBuf, slot * 14 + 10, actor.flags);
    }

    /**
     * Builds the level's actors from mapData. Each record's shorts have an unsigned low byte and a
     * signed high byte, and params is reused, so fields past a record's count keep the previous
     * record's values. With restore false each actor's initial fields go to entitySaveBuf; with
     * restore true they are read back, and a record whose saved state byte is -99 is skipped.
     */
    private static void loadEntities(boolean restore) {
        short[] params = new short[20];
        int pos = 0;
        Actor.resetAll();
        triggerCount = 0;
        triggerAreas = new int[10][];
        if (!restore) {
            for (int i = 0; i < maxEntities; i++) {
                entityStateFlags[i] = 0;
            }
        }
        int saveIndex = 0;
        while (pos < mapData.length) {
            byte count = mapData[pos++];
            for (int i = 0; i < count; i++) {
                params[i] = (short) ((mapData[pos++] & 0xff) + (mapData[pos++] << 8));
            }
            Actor actor;
            // Kind-0 actors take no save index; the first becomes player, and none enter
            // entitySlots.
            if ((actor = new Actor(params)).kind != 0) {
                actor.saveIndex = saveIndex++;
                if (!restore) {
                    saveEntity(actor, saveIndex - 1);
                } else {
                    if (entitySaveBuf[(saveIndex - 1) * 14] == -99) {
                        continue;
                    }
                    int slot = saveIndex - 1;
                    actor.state = entitySaveBuf[slot * 14];
                    actor.subState = entitySaveBuf[slot * 14 + 1];
                    actor.posX = getShort(entitySaveBuf, slot * 14 + 2);
                    actor.posY = getShort(entitySaveBuf, slot * 14 + 4);
                    actor.mode = getInt(entitySaveBuf, slot * 14 + 6);
                    actor.flags = getInt(entitySaveBuf, slot * 14 + 10);
                }
            }
            actor.init(params);
            if (actor.kind == 0) {
                if (player == null) {
                    player = actor;
                }
                continue;
            }
            // Kind-23 actors are set up but not stored. clearEntities has zeroed freeCount, so
            // addEntity appends and entityCount - 1 is this actor's slot.
            if (actor.kind != 23) {
                addEntity(actor);
                entitySlots[entityCount - 1].saveIndex = saveIndex - 1;
            }
        }
        Actor.fallLimit = levelFallLimit;
    }

    /**
     * Disposes every actor in the table, empties it and the free list, forgets the player and the
     * bonus target, and puts back any tiles changed for a zone.
     */
    private static void clearEntities() {
        for (int i = 0; i < entityCount; i++) {
            if (entitySlots[i] != null) {
                entitySlots[i].dispose();
                entitySlots[i] = null;
            }
        }
        entityCount = 0;
        freeCount = 0;
        player = null;
        bonusTarget = null;
        activeZone = null;
        levelName = null;
        restoreTiles();
    }

    /**
     * Runs one step of level loading, numbered by the loading screen's frameCounter: 1 level text,
     * 2 page buffer, 3 map data, 4 to 7 tile sprites, 8 actor records and zone scripts, 9 to 66
     * actor sprites, 68 actors. Only steps above 68 return true. An exception returns false, and
     * that step's work is not repeated, as the next frame runs the next step.
     */
    public static boolean loadLevelStep(int step) {
        try {
            if (step == 1) {
                loadLangBlock(langLevelOffset + levelIndex);
                return false;
            }
            if (step == 2) {
                if (pageBuffer == null) {
                    pageBuffer = Image.createImage(340, 240);
                }
                if (pageGraphics == null) {
                    pageGraphics = pageBuffer.getGraphics();
                }
                pageDirty = true;
                return false;
            }
            if (step == 3) {
                loadTileSet(levelIndex);
                return false;
            }
            // Steps 4 and 5 rely on "/13" staying open from step 4 into step 5, because loadSprite
            // reads from whichever resource is open.
            if (step < 8) {
                int part = step - 4;
                if (part == 0) {
                    openResource("/13");
                    bottomLayer = loadSprite(layerSpriteIds[levelIndex << 1]);
                    return false;
                }
                if (part == 1) {
                    if (layerMode[levelIndex] != 5) {
                        topLayer = loadSprite(layerSpriteIds[(levelIndex << 1) + 1]);
                    }
                    pageDirty = true;
                    closeResource();
                    return false;
                }
                if (part == 2) {
                    byte palette = palValues[levelIndex << 1];
                    bottomLayer.setPalette(palette);
                    bottomLayer.buildCache(palette, 0, -1, -1);
                    bottomLayer.releaseData();
                    return false;
                }
                if (part == 3) {
                    if (layerMode[levelIndex] != 5) {
                        byte palette = palValues[(levelIndex << 1) + 1];
                        topLayer.setPalette(palette);
                        topLayer.buildCache(palette, 0, -1, -1);
                        topLayer.releaseData();
                    }
                    // The cache reserved here, and the one at step 65, are released by unloadLevel
                    // through Cursor.clearCache.
                    Cursor.reserveCache(1, 25);
                }
                return false;
            }
            // Entry 0 of the map resource holds the actor records and entry 7 the zone scripts.
            // The scripts are parsed only to find track boundaries, and each track is copied into
            // its own array so updateZones can walk it with offsets local to the track.
            if (step == 8) {
                openResource(mapPaths[levelIndex]);
                byte[] entities = readBytes(0);
                byte[] scripts = readBytes(7);
                closeResource();
                mapData = entities;
                int pos = 1;
                // Layout: a zone count byte, then per zone a 16-bit id, a track count and two
                // skipped bytes.
                short zoneCount = scripts[0];
                zoneScripts = new byte[zoneCount][][];
                zoneIds = new short[zoneCount];
                zoneOffsets = new int[zoneCount][];
                for (int zone = 0; zone < zoneCount; zone++) {
                    zoneIds[zone] = (short) ((scripts[pos] & 0xff) + ((scripts[pos + 1] & 0xff) << 8));
                    pos += 2;
                    byte trackCount = scripts[pos++];
                    pos += 2;
                    zoneScripts[zone] = new byte[trackCount][];
                    zoneOffsets[zone] = new int[trackCount];
                    for (int track = 0; track < trackCount; track++) {
                        int start = pos;
                        // Track header: kind, one skipped byte, a 16-bit id or type for kinds 2
                        // and 3, then the key count. Each key is a 16-bit time, a command count
                        // and the commands with their arguments.
                        byte kind = scripts[pos++];
                        pos++;
                        switch (kind) {
                            case 2:
                                pos += 2;
                                break;
                            case 3:
                                pos += 2;
                                break;
                            default:
                                break;
                        }
                        short keyCount = (short) ((scripts[pos] & 0xff) + ((scripts[pos + 1] & 0xff) << 8));
                        pos += 2;
                        int keysStart = pos;
                        for (int key = 0; key < keyCount; key++) {
                            pos += 2;
                            byte commandCount = scripts[pos++];
                            for (int c = 0; c < commandCount; c++) {
                                byte command;
                                // Commands 100 and up take their size from commandArgSizes: 100 takes
                                // 6 bytes, 101, 102 and 104 take 2, and 103 takes none.
                                if ((command = scripts[pos++]) >= 100) {
                                    pos += commandArgSize(command);
                                } else {
                                    switch (command) {
                                        case 11:
                                        case 12:
                                        case 21:
                                        case 31:
                                        case 41:
                                            pos += 2;
                                            pos += 2;
                                            break;
                                        case 22:
                                        case 32:
                                        case 42:
                                            pos++;
                                            break;
                                        case 23:
                                        case 24:
                                        case 43:
                                        case 44:
                                            pos += 4;
                                            break;
                                        case 34:
                                        case 35:
                                        case 36:
                                            // Commands 34 to 36 carry an id plus one to three
                                            // shorts: 34 takes 4 bytes, 35 takes 6 and 36 takes 8.
                                            pos += ((command - 34) % 3 + 1 << 1) + 2;
                                            break;
                                        case 37:
                                        case 38:
                                        case 39:
                                            // Commands 37 to 39 carry one to three shorts: 2, 4 or
                                            // 6 bytes.
                                            pos += (command - 34) % 3 + 1 << 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        // zoneOffsets records where the key list starts within the track copy.
                        int length = pos - start;
                        zoneScripts[zone][track] = new byte[length + 2];
                        zoneOffsets[zone][track] = keysStart - start;
                        System.arraycopy(scripts, start, zoneScripts[zone][track], 0, length);
                        // the key offset is appended so the track can be rewound later
                        zoneScripts[zone][track][length] = (byte) zoneOffsets[zone][track];
                        zoneScripts[zone][track][length + 1] = (byte) (zoneOffsets[zone][track] >> 8);
                    }
                }
                zoneTimers = new short[zoneCount];
                resetZones();
                return false;
            }
            // Scans the actor records to flag the sprites the level needs. "/2" stays open until
            // step 65 because steps 10 to 64 load from it.
            if (step == 9) {
                openResource("/2");
                for (int i = 0; i < 51; i++) {
                    loadedSprites[i] = 0;
                }
                for (int i = 0; i < 11; i++) {
                    loadedWeapons[i] = 0;
                }
                for (int i = 0; i < 11; i++) {
                    loadedVehicles[i] = 0;
                }
                for (int i = 0; i < 3; i++) {
                    loadedPickups[i] = 0;
                }
                short[] params = new short[20];
                int pos = 0;
                while (pos < mapData.length) {
                    byte count = mapData[pos++];
                    for (int i = 0; i < count; i++) {
                        params[i] = (short) ((mapData[pos++] & 0xff) + (mapData[pos++] << 8));
                    }
                    // params[0] is the actor type, mapped to a sprite through Actor.spriteForType;
                    // for types 3, 4 and 17, params[11] picks the weapon, vehicle or pickup
                    // sprite.
                    if (params[0] < Actor.spriteForType.length && Actor.spriteForType[params[0]] != -1) {
                        loadedSprites[Actor.spriteForType[params[0]]] = 1;
                    }
                    if (params[0] == 3) {
                        loadedWeapons[params[11]] = 1;
                    }
                    if (params[0] == 4) {
                        loadedVehicles[params[11]] = 1;
                    }
                    if (params[0] == 17) {
                        loadedPickups[params[11]] = 1;
                    }
                }
                return false;
            }
            // Steps 10 to 60 load sprite step - 10 when flagged. Most get cachePalette(0) at once;
            // 0, 3, 4, 8, 11, 17, 48 and 50 do not, and 0, 8, 11, 48 and 50 are cached in step 66.
            if (step < 61) {
                int index = step - 10;
                if (loadedSprites[index] == 1) {
                    sprites[index] = loadSprite(index);
                    if (index != 4 && index != 3 && index != 17 && index != 0 && index != 48 && index != 8 && index != 11 && index != 50) {
                        sprites[index].cachePalette(0);
                        return false;
                    }
                }
                return false;
            }
            // Weapon sprites are entries 22 to 32 of "/2", vehicles 33 to 43 and pickups 44 to 46.
            if (step == 61) {
                for (int i = 0; i < 11; i++) {
                    if (loadedWeapons[i] == 1) {
                        Cursor.weaponSprites[i] = loadSprite(i + 22);
                        Cursor.weaponSprites[i].cachePalette(0);
                    }
                }
                return false;
            }
            if (step == 62) {
                for (int i = 0; i < 11; i++) {
                    if (loadedVehicles[i] == 1) {
                        Cursor.vehicleSprites[i] = loadSprite(i + 33);
                        Cursor.vehicleSprites[i].cachePalette(0);
                    }
                }
                return false;
            }
            if (step == 63) {
                for (int i = 0; i < 3; i++) {
                    if (loadedPickups[i] == 1) {
                        Cursor.pickupSprites[i] = loadSprite(i + 44);
                        Cursor.pickupSprites[i].cachePalette(0);
                    }
                }
                return false;
            }
            // Sprites 6 and 12 are loaded for every level.
            if (step == 64) {
                sprites[6] = loadSprite(6);
                sprites[12] = loadSprite(12);
                return false;
            }
            if (step == 65) {
                sprites[6].cachePalette(0);
                sprites[12].cachePalette(0);
                Cursor.reserveCache(0, 60);
                closeResource();
                return false;
            }
            if (step == 66) {
                if (sprites[0] != null) {
                    sprites[0].buildCache(0, 0, -1, -1);
                    sprites[0].releaseData();
                }
                if (sprites[48] != null) {
                    sprites[48].buildCache(0, 0, -1, -1);
                    sprites[48].releaseData();
                }
                if (sprites[8] != null) {
                    sprites[8].buildCache(0, 0, -1, -1);
                    sprites[8].releaseData();
                }
                if (sprites[11] != null) {
                    sprites[11].buildCache(0, 0, -1, -1);
                    sprites[11].releaseData();
                }
                if (sprites[50] != null) {
                    sprites[50].buildCache(0, 0, -1, -1);
                    sprites[50].releaseData();
                }
                return false;
            }
            if (step == 67) {
                return false;
            }
            if (step == 68) {
                loadEntities(false);
                return false;
            }
            if (step <= 68) {
                return false;
            }
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    /**
     * Drops everything loadLevelStep built. Sprites 14, 15 and 49 survive because menus and the HUD
     * use them. Text blocks are cleared from the current language's level blocks up to the last
     * block.
     */
    public static void unloadLevel() {
        clearEntities();
        mapData = null;
        pageGraphics = null;
        pageBuffer = null;
        Actor.resetAll();
        zoneScripts = null;
        zoneIds = null;
        zoneTimers = null;
        zoneOffsets = null;
        releaseMap();
        bottomLayer = null;
        topLayer = null;
        if (bossSprite != null) {
            bossSprite.sprite = null;
            bossSprite = null;
        }
        if (hud != null) {
            hud.sprite = null;
            hud = null;
        }
        for (int i = 0; i < 51; i++) {
            if (sprites[i] != null && i != 15 && i != 14 && i != 49) {
                sprites[i] = null;
            }
        }
        for (int i = 0; i < maxEntities; i++) {
            if (sortedEntities[i] != null) {
                sortedEntities[i].sprite = null;
                sortedEntities[i] = null;
            }
        }
        sortedCount = 0;
        for (int i = langLevelOffset; i < 45; i++) {
            langTexts[i] = null;
        }
        if (focusSprite != null) {
            focusSprite.sprite = null;
        }
        focusSprite = null;
        extraSprite = null;
        for (int i = 0; i < 11; i++) {
            Cursor.weaponSprites[i] = null;
        }
        for (int i = 0; i < 11; i++) {
            Cursor.vehicleSprites[i] = null;
        }
        for (int i = 0; i < 3; i++) {
            Cursor.pickupSprites[i] = null;
        }
        triggerCount = 0;
        triggerAreas = null;
        Cursor.clearCache(0);
        Cursor.clearCache(1);
    }

    /**
     * Restarts the current level without the loading screen. With restore false the actors start
     * fresh, the tile data is reloaded and life, items and weapons come from the level-start
     * values. With restore true the actors come back from entitySaveBuf and, when a checkpoint
     * exists, the player and counters come from the save, while the tile data is kept. Both paths
     * reset the camera, HUD, zones and spawn counts and enter play.
     */
    public static void startLevel(boolean restore) {
        stopMusicPlayer();
        clearEntities();
        loadEntities(restore);
        if (!restore) {
            // Reloading drops tile changes made during play.
            releaseMap();
            try {
                loadTileSet(levelIndex);
            } catch (Exception e1) {}
        }
        for (int i = 0; i < Cursor.sharedCache[0].length; i++) {
            Cursor.sharedCache[0][i] = null;
        }
        if (restore) {
            GameScreen.incrementCounter(1);
            // A nonzero byte at offset 15 means a checkpoint was stored; its fields follow from
            // offset 16.
            if (getByte(saveBuffer, 15) != 0) {
                player.posX = getShort(saveBuffer, 16);
                player.posY = getShort(saveBuffer, 18);
                player.facingLeft = getShort(saveBuffer, 20) == 1;
                Actor.weaponFlags = getShort(saveBuffer, 22);
                Actor.ammo = getShort(saveBuffer, 24);
                levelStats[0] = getShort(saveBuffer, 32);
                levelStats[3] = getShort(saveBuffer, 34);
                // Play time is stored in whole seconds, so a restart rounds it down to a second.
                levelStats[2] = getShort(saveBuffer, 36) * 1000;
                maxLife = (byte) getShort(saveBuffer, 26);
                lifeBarWidth = (byte) getShort(saveBuffer, 28);
                items = (byte) getShort(saveBuffer, 30);
                // A boss kept from the last try sets gravity and fall limit by its state: 125 and
                // 350 in state 20, otherwise 100 and 280.
                if (bossSprite != null) {
                    if (bossSprite.state == 20) {
                        gravityLevel = 125;
                        Actor.fallLimit = 350;
                        levelFallLimit = 350;
                    } else {
                        gravityLevel = 100;
                        Actor.fallLimit = 280;
                        levelFallLimit = 280;
                    }
                }
            } else {
                GameScreen.resetCounters();
                applyLevelUnlocks(levelIndex);
                maxLife = startMaxLife;
                lifeBarWidth = startLifeBarWidth;
                items = itemsSaved;
                bossSprite = null;
            }
        } else {
            GameScreen.resetCounters();
            applyLevelUnlocks(levelIndex);
            // A fresh start clears the checkpoint marker.
            putShort(saveBuffer, 15, (short) 0);
            maxLife = startMaxLife;
            lifeBarWidth = startLifeBarWidth;
            items = itemsSaved;
            bossSprite = null;
        }
        Actor.stats[1] = maxLife;
        resetZones();
        resetCamera();
        initHud();
        keyLatch = 0;
        Actor.spawnLimit = Actor.spawnLimits[difficulty];
        Actor.spawnCount = Actor.spawnCounts[difficulty];
        // setState starts level music only when leaving state 9, so playLevelMusic is called here
        // as well.
        setState(8);
        hudDirty = true;
        playLevelMusic();
        // The countdown resumes from clockSnapshot only on a restore whose mainTarget is absent or
        // in state 6.
        if (restore && (mainTarget == null || mainTarget.state == 6)) {
            timeLeft = clockSnapshot;
        } else {
            clockRunning = false;
            timeLeft = -1L;
        }
        bossPhase = 0;
        bossStateFrames = 0;
        Actor.lastHitId = -1;
        if (!restore) {
            itemsLocal = 0;
            itemsBase = 0;
            return;
        }
        // On restore, the item count since level start resumes from itemsBase.
        itemsLocal = itemsBase;
    }

    /**
     * Reads an entry, then the first two shorts of the next entry, which give the grid's columns
     * and rows in mapCols and mapRows.
     */
    private static byte[] readBytesAt(int index) {
        byte[] data = readBytes(index);
        seekResource(index + 1);
        mapCols = readShort();
        mapRows = readShort();
        return data;
    }

    /**
     * Loads the tile data of a level. tileResPaths and mapPaths hold the same paths, so the second
     * openResource finds the path already recorded and returns, and seekResource reopens the
     * closed stream. mapCols and mapRows end up with the size stored after entry 4, and the pixel
     * size follows from them.
     */
    private static void loadTileSet(int level) {
        if (layerMode[level] != 5) {
            openResource(tileResPaths[level]);
            topIds = readBytesAt(8);
            topFlags = readBytes(10);
            mapTilesW = mapCols;
            mapTilesH = mapRows;
            mapStride = mapCols;
            closeResource();
        }
        openResource(mapPaths[level]);
        tileGrid = readBytesAt(1);
        if (layerMode[level] == 5) {
            mapTilesW = mapCols;
            mapTilesH = mapRows;
        }
        bottomIds = readBytesAt(4);
        bottomFlags = readBytes(6);
        mapPixelW = mapCols * 20;
        mapPixelH = mapRows * 20;
        closeResource();
        // Grid value -1 is stored as 0.
        for (int i = 0; i < tileGrid.length; i++) {
            if (tileGrid[i] == -1) {
                tileGrid[i] = 0;
            }
        }
        // The undo stack is emptied without restoring, since the grid was just reloaded.
        tileStackTop = -1;
    }

    private static void releaseMap() {
        bottomIds = null;
        bottomFlags = null;
        tileGrid = null;
        topIds = null;
        topFlags = null;
    }

    /**
     * Collision value at a tile; a position left, right or below the map, or above its top row,
     * reads as 20, the value setActiveZone uses for zone walls.
     */
    public static int getTile(int col, int row) {
        if (col >= 0 && col < mapCols && row < mapRows) {
            if (row < 0) {
                return 20;
            }
            return tileGrid[col + row * mapCols];
        }
        return 20;
    }

    /**
     * Positions outside the grid are ignored.
     */
    public static void setTile(int col, int row, int tile) {
        if (col >= 0 && row >= 0 && col < mapCols && row < mapRows) {
            tileGrid[col + row * mapCols] = (byte) tile;
        }
    }

    /**
     * Maps degrees onto the 256-entry table: a negative angle is raised by 360 until it is not
     * negative, then the index is (angle mod 360) * 256 / 360. Example: -90 becomes 270, index
     * 192.
     */
    public static int sin(int angle) {
        for (; angle < 0; angle += 360) {}
        return sinTable[(angle % 360 << 8) / 360];
    }

    /**
     * Uses cos a = sin(90 - a).
     */
    public static int cos(int angle) {
        return sin(90 - angle);
    }

    /**
     * Returns min plus the absolute random value modulo max - min, which for max above min lies
     * from min to max - 1; equal bounds return max.
     */
    public static int randomRange(int min, int max) {
        if (max != min) {
            int nextInt;
            if ((nextInt = random.nextInt()) < 0) {
                nextInt = -nextInt;
            }
            return min + nextInt % (max - min);
        }
        return max;
    }

    /**
     * Estimates the length as the larger plus the smaller minus half, minus a quarter and plus an
     * eighth of the smaller, about the larger plus 3/8 of the smaller. Example: 30 and 40 give 70
     * - 15 - 7 + 3 = 51 against an exact 50.
     */
    public static int approxDistance(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int min = dx > dy ? dy : dx;
        return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
    }

    /**
     * Maps a vector to a direction 0 to 6, ignoring the sign of dx: 3 for near-level, 2 and 1 for
     * shallower and steeper negative dy, 4 and 5 for positive dy, 0 and 6 for steepest. The slope
     * |dy| * 256 / |dx| is compared with 90, 215 and 443, close to the tangents of 19, 40 and 60
     * degrees. Example: dx 10, dy 10 gives slope 256, so 5.
     */
    public static int getDirection(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dx == 0) {
            if (dy > 0) {
                return 6;
            }
            return 0;
        }
        if (dy == 0) {
            return 3;
        }
        int slope;
        if ((slope = (dy << 8) / dx) < 0) {
            slope = -slope;
        }
        if (slope <= 90) {
            return 3;
        }
        if (slope <= 215) {
            if (dy > 0) {
                return 4;
            }
            return 2;
        }
        if (slope <= 443) {
            if (dy > 0) {
                return 5;
            }
            return 1;
        }
        if (dy > 0) {
            return 6;
        }
        return 0;
    }

    /**
     * Builds a Cursor from entry index of the resource that is currently open.
     */
    public static Cursor loadSprite(int index) {
        Cursor cursor = new Cursor();
        cursor.load(readBytes(index), 0, index);
        return cursor;
    }

    public static Cursor getSprite(int index) {
        return sprites[index];
    }

    /**
     * Reads text block index from "/12" and builds its offset table. The block starts with a
     * little-endian string count, then one 4-byte end offset per string, relative to the text area
     * that follows. Example: count 2 with ends 5 and 9 puts the text at 12 and gives offsets 12,
     * 17 and 21, so string 0 is 5 bytes and string 1 is 4. langTexts gets a fresh array of nulls,
     * dropping any stored replacement for the block.
     */
    public static void loadLangBlock(int index) {
        openResource("/12");
        langBytes[index] = readBytes(index);
        closeResource();
        byte[] data = langBytes[index];
        int count = (data[3] & 0xff) << 24 | (data[2] & 0xff) << 16 | (data[1] & 0xff) << 8 | data[0] & 0xff;
        langOffsets[index] = new short[count + 1];
        langTexts[index] = new String[count + 1];
        int pos = 4;
        int base = 4 + (count << 2);
        langOffsets[index][0] = (short) base;
        for (int i = 0; i < count; i++) {
            langOffsets[index][i + 1] = (short) (base + ((data[pos + 3] & 0xff) << 24 | (data[pos + 2] & 0xff) << 16
                    | (data[pos + 1] & 0xff) << 8 | data[pos] & 0xff));
            pos += 4;
        }
    }

    /**
     * A text put in langTexts (the about text with its version) comes first. Returns "" in three
     * cases: an index outside the table, a zero-length string, or a decoding failure. The length
     * is computed from the offsets masked to 16 bits.
     */
    static String getText(int block, int index) {
        if (index >= 0 && index < langOffsets[block].length) {
            if (langTexts[block] != null && langTexts[block][index] != null) {
                return langTexts[block][index];
            }
            int length;
            if ((length = (langOffsets[block][index + 1] & 0xffff) - (langOffsets[block][index] & 0xffff)) == 0) {
                return "";
            }
            try {
                return new String(langBytes[block], langOffsets[block][index], length, "UTF-8");
            } catch (Exception e1) {
                return "";
            }
        }
        return "";
    }

    /**
     * Writes one byte and returns the next index; with noSave set nothing is written and the index
     * comes back unchanged.
     */
    static int saveByte(byte[] buffer, int index, int value) {
        if (noSave) {
            return index;
        }
        buffer[index++] = (byte) value;
        return index;
    }

    /**
     * Little-endian 16-bit write; unlike saveByte it does not check noSave.
     */
    static int putShort(byte[] buffer, int index, short value) {
        buffer[index++] = (byte) value;
        buffer[index++] = (byte) (value >>> 8);
        return index;
    }

    /**
     * Little-endian 32-bit write returning the index after it.
     */
    private static int putInt(byte[] buffer, int index, int value) {
        buffer[index++] = (byte) value;
        buffer[index++] = (byte) (value >>> 8);
        buffer[index++] = (byte) (value >>> 16);
        buffer[index++] = (byte) (value >>> 24);
        return index;
    }

    static byte getByte(byte[] buffer, int index) {
        return buffer[index];
    }

    /**
     * Little-endian read, sign-extended by the cast: bytes FF 7F give 32767 and 00 80 give -32768.
     */
    static short getShort(byte[] buffer, int index) {
        return (short) (buffer[index++] & 0xff | (buffer[index] & 0xff) << 8);
    }

    private static int getInt(byte[] buffer, int index) {
        return buffer[index++] & 0xff | (buffer[index++] & 0xff) << 8 | (buffer[index++] & 0xff) << 16 | (buffer[index] & 0xff) << 24;
    }

    /**
     * Opens a packed resource: a header of entry count, part count and the first entry of each
     * part, all 16-bit little-endian, followed by the current part's offset table. Entries may be
     * split over the files path, path.1, path.2 and so on. Opening the path already recorded
     * returns at once, even after closeResource, and seekResource then reopens the stream.
     */
    static void openResource(String path) {
        if (resourcePath != null && path.compareTo(resourcePath) == 0) {
            return;
        }
        if (resourceStream != null) {
            closeResource();
        }
        resourcePath = path;
        resourceStream = path.getClass().getResourceAsStream(resourcePath);
        resourceEntries = (short) readShort();
        resourcePartStarts = new short[resourceParts = (short) readShort()];
        for (int i = 0; i < resourceParts; i++) {
            resourcePartStarts[i] = (short) readShort();
        }
        resourcePart = 0;
        readResourceIndex();
    }

    /**
     * Reads count + 1 absolute file offsets for the current part, where count is its number of
     * entries; entry i spans offsets i to i + 1.
     */
    private static void readResourceIndex() {
        int count;
        if (resourcePart == resourceParts - 1) {
            count = resourceEntries - resourcePartStarts[resourcePart];
        } else {
            count = resourcePartStarts[resourcePart + 1] - resourcePartStarts[resourcePart];
        }
        resourceOffsets = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            resourceOffsets[i] = readInt();
        }
    }

    /**
     * Closes the stream and resets the position but keeps resourcePath, so the same resource can
     * be reopened on demand by seekResource.
     */
    static void closeResource() {
        try {
            if (resourceStream != null) {
                resourceStream.close();
                resourceStream = null;
            }
            resourcePos = 0;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Positions the stream at entry index and returns its size. The part is the last whose first
     * entry is not above index; a change of part reopens the right file (part 0 re-reading its
     * header so positions stay aligned) and loads its table. A stream only moves forward, so
     * seeking behind the current position reopens the file and skips from its start. Each entry
     * begins with one byte that is read and dropped: offsets 100 and 150 give a 49-byte entry.
     */
    private static int seekResource(int index) {
        int part;
        for (part = resourceParts - 1; part >= 0 && resourcePartStarts[part] > index; part--) {}
        if (resourcePart != part) {
            resourcePart = part;
            closeResource();
            if (resourcePart == 0) {
                resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
                readShort();
                readShort();
                for (int i = 0; i < resourceParts; i++) {
                    readShort();
                }
            } else {
                resourceStream = resourcePath.getClass().getResourceAsStream(new StringBuffer().append(resourcePath).append(".").append(resourcePart).toString());
            }
            readResourceIndex();
        } else if (resourceStream == null) {
            if (resourcePart == 0) {
                resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
            } else {
                resourceStream = resourcePath.getClass().getResourceAsStream(new StringBuffer().append(resourcePath).append(".").append(resourcePart).toString());
            }
        }
        int indexInPart = index - resourcePartStarts[resourcePart];
        int size = resourceOffsets[indexInPart + 1] - resourceOffsets[indexInPart] - 1;
        int skip = resourceOffsets[indexInPart];
        if (resourcePos != skip) {
            if (resourcePos > skip) {
                closeResource();
                if (resourcePart == 0) {
                    resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
                } else {
                    resourceStream = resourcePath.getClass().getResourceAsStream(new StringBuffer().append(resourcePath).append(".").append(resourcePart).toString());
                }
            } else {
                skip -= resourcePos;
            }
            skipBytes(skip);
        }
        readByte();
        return size;
    }

    /**
     * Reads a whole entry; a negative size gives null.
     */
    private static byte[] readBytes(int index) {
        int size;
        if ((size = seekResource(index)) < 0) {
            return null;
        }
        byte[] data;
        readInto(data = new byte[size], 0, data.length);
        return data;
    }

    /**
     * Skips by reading into the scratch buffer: 600 bytes are read as 256, 256 and 88.
     */
    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (; count > 256; count -= 256) {
            readInto(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readInto(skipBuffer, 0, count);
        }
    }

    /**
     * Reads one byte and counts it in resourcePos, unless the stream has ended and -1 comes back.
     */
    private static int readByte() {
        try {
            int read;
            if ((read = resourceStream.read()) >= 0) {
                resourcePos++;
            }
            return read;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Little-endian, from 0 to 65535.
     */
    private static int readShort() {
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    private static int readInt() {
        return readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
    }

    /**
     * Keeps reading until length bytes have arrived, since a stream may return fewer per call,
     * then advances resourcePos by length.
     */
    private static int readInto(byte[] buffer, int offset, int length) {
        try {
            int pos = 0;
            int left = length;
            while (left > 0) {
                int read = resourceStream.read(buffer, pos, left);
                left -= read;
                pos += read;
            }
            resourcePos += length;
            return length;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Text of a menu entry, through its id in menuOptions, in the current language.
     */
    public static String getMenuText(int menuId, int item) {
        return getText(langOffset, menuOptions[menuId][item]);
    }

    /**
     * Clears to white; with y 0 and outside states 12 to 14 it also draws backgroundImage centred
     * at the top, loading it first when needed.
     */
    public static void drawBackground(int y) {
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, 320, 240);
        if (y == 0 && state != 12 && state != 13 && state != 14) {
            if (backgroundImage == null) {
                GameScreen.loadBackgroundImage();
            }
            if (y > 240) {
                screenGraphics.drawImage(splashImage, 0, 0, 0);
                y -= 240;
            }
            screenGraphics.drawImage(backgroundImage, 160, y, 17);
        }
    }

    /**
     * Draws a menu's rounded frame and title bar. The height is rows * 19 + header - 9, where
     * header is 34, or 52 + extra for menus 5, 8 and 9; menus 0 and 3 show at most menuVisibleCap
     * rows and turn scrolling on, and menu 2 shows menuVisibleRows rows. Example: menu 1 with 6
     * entries is 139 px tall. Id 999 draws a fixed box with animated side sprites, and other ids
     * draw nothing.
     */
    private static void drawMenuBox(int menuId, int y, int extra) {
        if (menuId != 0 && menuId != 1 && menuId != 2 && menuId != 3 && menuId != 4 && menuId != 5 && menuId != 9 && menuId != 8) {
            if (menuId == 999) {
                int top = y - 34;
                screenGraphics.setClip(0, 0, 320, 240);
                screenGraphics.setColor(16777215);
                screenGraphics.fillRoundRect(59, top - 6, 200, 140, 10, 10);
                screenGraphics.setColor(8421504);
                screenGraphics.drawRoundRect(59, top - 6, 201, 141, 10, 10);
                screenGraphics.setColor(8421504);
                screenGraphics.drawRect(65, top, 189, 129);
                screenGraphics.fillRect(65, top, 189, 129);
                screenGraphics.setColor(11534336);
                screenGraphics.drawRect(65, top, 189, 18);
                screenGraphics.fillRect(65, top, 189, 18);
                sprites[49].drawFrame(screenGraphics, 0, 160, top, 0, 0, 0);
                menuSprites[2].posX = 57;
                menuSprites[2].posY = 137;
                menuSprites[2].setState(3);
                menuSprites[2].render(0, 0);
                menuSprites[2].advanceFrame();
                menuSprites[3].posX = 263;
                menuSprites[3].posY = 137;
                menuSprites[3].setState(4);
                menuSprites[3].render(0, 0);
                menuSprites[3].advanceFrame();
            }
            return;
        }
        int header = 34;
        if (menuId == 5 || menuId == 8 || menuId == 9) {
            header = 34 + (extra + 18);
        }
        int top = y - header;
        int length = menuOptions[menuId].length;
        if (menuId != 0 && menuId != 3) {
            menuScrollOn = false;
        } else {
            menuScrollOn = true;
            if (length > menuVisibleCap) {
                length = menuVisibleCap;
            }
        }
        if (menuId == 2) {
            length = menuVisibleRows;
        }
        int height = length * 19 + header - 9;
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(16777215);
        screenGraphics.fillRoundRect(59, top - 6, 200, height - 1 + 11 + 3, 10, 10);
        screenGraphics.setColor(8421504);
        screenGraphics.drawRoundRect(59, top - 6, 201, height - 1 + 12 + 3, 10, 10);
        screenGraphics.setColor(8421504);
        screenGraphics.drawRect(64, top - 1, 191, height - 1 + 1 + 3);
        screenGraphics.fillRect(64, top - 1, 191, height - 1 + 1 + 3);
        screenGraphics.setColor(11534336);
        screenGraphics.drawRect(65, top, 189, 18);
        screenGraphics.fillRect(65, top, 189, 18);
        sprites[49].drawFrame(screenGraphics, 0, 160, top, 0, 0, 0);
    }

    /**
     * Draws a menu's box, then its entries, both placed from y.
     */
    public static void drawMenuWithItems(int menuId, int x, int y) {
        drawMenuBox(menuId, y, 0);
        drawMenuItems(menuId, 160, y);
    }

    /**
     * Draws a menu's title and entries. Menu 2 lists the levels of menuPage; other menus list
     * their menuOptions entries from menuScroll. The selected row gets the cursor sprites and icon
     * frame 19 plus its index, other rows frame 9 plus their index, and the soft keys are drawn
     * last.
     */
    private static void drawMenuItems(int menuId, int x, int y) {
        x -= 15;
        if (menuId == 2) {
            mainFont.setPalette(1);
            mainFont.drawString(screenGraphics, getText(langOffset, 4), 160, y - 20, 17);
            mainFont.setPalette(0);
            int lastLevel = unlockedLevels - 1 < levelPageStarts[menuPage + 1] ? unlockedLevels : levelPageStarts[menuPage + 1];
            int shown = 0;
            // Rows above the visible window shift y up by 19 px each so the selected row stays on
            // screen. Example: with 4 visible rows and selection 5, rows 0 and 1 shift y up by 38.
            for (int i = 0; i < lastLevel - levelPageStarts[menuPage]; i++) {
                if (menuSelection - i > menuVisibleRows - 1) {
                    y -= 19;
                } else {
                    shown++;
                    if (shown <= menuVisibleRows) {
                        int rowY = y + i * 19;
                        if (menuSelection == i) {
                            menuSprites[0].posX = 95;
                            menuSprites[0].posY = rowY - 4;
                            menuSprites[0].setState(0);
                            menuSprites[1].posX = 160;
                            menuSprites[1].posY = rowY - 7;
                            menuSprites[1].render(0, 0);
                            menuSprites[1].advanceFrame();
                            menuSprites[0].render(0, 0);
                            menuSprites[0].advanceFrame();
                            sprites[49].drawFrame(screenGraphics, i + 19, 120, rowY - 7 + 2, 0, 0, 0);
                        } else {
                            sprites[49].drawFrame(screenGraphics, 3, 160, rowY - 7, 0, 0, 0);
                            sprites[49].drawFrame(screenGraphics, i + 9, 120, rowY - 7 + 2, 0, 0, 0);
                        }
                        String label = new StringBuffer().append(getMenuText(2, 0)).append(" ").append(i + levelPageStarts[menuPage] + 1).toString();
                        mainFont.setPalette(menuSelection == i ? 2 : 0);
                        mainFont.drawString(screenGraphics, label, 150, rowY + 2, 6);
                        // Arrows show when rows lie above or below the visible ones.
                        if (menuSelection > menuVisibleRows - 1) {
                            sprites[15].drawAnimFrame(screenGraphics, 42, frameCounter % sprites[15].getFrameCount(42), 210, 120, 0, 0, 0);
                        }
                        if (lastLevel - levelPageStarts[menuPage] > menuVisibleRows && menuSelection < lastLevel - levelPageStarts[menuPage] - 1) {
                            sprites[15].drawAnimFrame(screenGraphics, 43, frameCounter % sprites[15].getFrameCount(43), 210, 120 + 19 * (menuVisibleRows - 1), 0, 0, 0);
                        }
                    }
                }
            }
        } else {
            int titleId = -1;
            switch (menuId) {
                case 0:
                    titleId = 0;
                    break;
                case 1:
                    titleId = 79;
                    break;
                case 3:
                    titleId = 0;
                    break;
                case 8:
                    titleId = -1;
                    break;
                default:
                    break;
            }
            if (titleId != -1) {
                mainFont.setPalette(1);
                mainFont.drawString(screenGraphics, getText(langOffset, titleId), 160, y - 20, 17);
                mainFont.setPalette(0);
            }
            int row = 0;
            int end;
            if (menuScrollOn) {
                end = menuScroll + menuVisibleCap;
            } else {
                end = menuOptions[menuId].length;
                menuScroll = 0;
            }
            for (int item = menuScroll; item < menuOptions[menuId].length && item < end; item++) {
                // On menus 0 and 3, id 46 is left out when neither Dialog nor more games is
                // enabled, and id 109 when Dialog.isSecondaryEnabled is false.
                if (menuId != 0 && menuId != 3 || (Dialog.isEnabled() || moreGamesOn || menuOptions[menuId][item] != 46) && (Dialog.isSecondaryEnabled() || menuOptions[menuId][item] != 109)) {
                    int textX = x;
                    if (menuId == 0 || menuId == 1 || menuId == 3) {
                        textX = x - 10;
                    }
                    if (menuId == 0 || menuId == 3) {
                        textX -= 10;
                    }
                    int iconOffset = 45;
                    int iconShift = 0;
                    // Menus 0, 1 and 3 put text at x 110 and icons 60 px left of centre; others
                    // put icons 45 px left of centre.
                    if (menuId == 0 || menuId == 1 || menuId == 3) {
                        textX = 110;
                        iconOffset = 0;
                        iconShift = 60;
                    }
                    int rowY = y + row * 19;
                    if (menuSelection == item) {
                        menuSprites[0].posX = 95;
                        menuSprites[0].posY = rowY - 3;
                        menuSprites[0].setState(0);
                        menuSprites[1].posX = 160;
                        menuSprites[1].posY = rowY - 7;
                        menuSprites[1].render(0, 0);
                        menuSprites[1].advanceFrame();
                        menuSprites[0].render(0, 0);
                        menuSprites[0].advanceFrame();
                        sprites[49].drawFrame(screenGraphics, item + 19, 160 - iconOffset - iconShift, rowY - 7 + 2, 0, 0, 0);
                    } else {
                        sprites[49].drawFrame(screenGraphics, 3, 160, rowY - 7, 0, 0, 0);
                        sprites[49].drawFrame(screenGraphics, item + 9, 160 - iconOffset - iconShift, rowY - 7 + 2, 0, 0, 0);
                    }
                    String label = getMenuText(menuId, item);
                    mainFont.setPalette(menuSelection == item ? 2 : 0);
                    if (menuId != 0 && menuId != 3
                            || (!Dialog.isEnabled() && !moreGamesOn && lastMenuFrom != 9 || menuOptions[menuId][item] != 46) && (!Dialog.isSecondaryEnabled() || menuOptions[menuId][item] != 109)) {
                        System.out.println(new StringBuffer().append("menuid  ").append(menuId).append(" i ").append(item).toString());
                        // Item 46 uses palette 1 when not selected if more games is on or the menu
                        // was reached from state 9.
                        if ((moreGamesOn || lastMenuFrom == 9) && menuOptions[menuId][item] == 46) {
                            mainFont.setPalette(menuSelection == item ? 2 : 1);
                        }
                    } else {
                        mainFont.setPalette(menuSelection == item ? 2 : 1);
                    }
                    if (menuOptions[menuId][item] == 24) {
                        if (menuId == 1) {
                            mainFont.drawString(screenGraphics, new StringBuffer().append(label).append(": ").append(musicOn ? getText(langOffset, 22) : getText(langOffset, 23)).toString(), textX, rowY + 2, 6);
                        } else {
                            mainFont.drawString(screenGraphics, new StringBuffer().append(label).append(": ").append(musicOn ? getText(langOffset, 22) : getText(langOffset, 23)).toString(), textX, rowY + 2, 6);
                        }
                    } else if (menuId == 4) {
                        int palette = mainFont.getPalette();
                        // Menu 4's third entry is drawn in palette 5 until difficulty 2 is
                        // reached, matching the limit in moveMenuCursor.
                        if (item == 2 && difficulty < 2 && menuId == 4) {
                            mainFont.setPalette(5);
                        }
                        mainFont.drawString(screenGraphics, label, textX, rowY + 2, 6);
                        mainFont.setPalette(palette);
                    } else {
                        mainFont.drawString(screenGraphics, label, textX, rowY + 2, 6);
                        // Records item 46's row and selection for the marquee drawn by paint.
                        if ((Dialog.isEnabled() || moreGamesOn) && menuOptions[menuId][item] == 46) {
                            menuCursorState[0] = rowY + 2;
                            if (menuSelection == item) {
                                menuCursorState[2] = 1;
                            } else {
                                menuCursorState[2] = 0;
                            }
                        }
                    }
                    // Blinks a marker beside item 46 while action bit 16 is unset.
                    if ((menuId == 0 || menuId == 3) && (Dialog.isEnabled() || moreGamesOn) && menuOptions[menuId][item] == 46 && isActionUnset(16) && frameCounter % 10 < 5) {
                        sprites[15].drawFrame(screenGraphics, 77, 220, row * 22 + y - Cursor.textHeight / 2 - 4, 0, 0, 0);
                    }
                    row++;
                    // With scrolling on, row wraps back to 0 after menuVisibleCap rows.
                    if (menuScrollOn) {
                        row %= menuVisibleCap;
                    }
                }
            }
            // Menus 0 and 3 draw a fixed scroll bar frame.
            if (menuId == 0 || menuId == 3) {
                screenGraphics.setColor(0);
                screenGraphics.drawRect(70, 124, 14, 72);
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(71, 125, 13, 71);
                screenGraphics.setColor(11053224);
                screenGraphics.fillRect(72, 132, 11, 57);
                sprites[49].drawFrame(screenGraphics, 40, 77, 131, 0, 0, 0);
                sprites[49].drawFrame(screenGraphics, 41, 77, 189, 0, 0, 0);
            }
        }
        // The right label, text 18, appears in the language screen reached from a menu, in menus
        // 1, 2 and 4, and while the confirm dialog holds the menu.
        drawSoftKeys(menuId == 8 && langFromMenu == 1 || menuId == 1 || menuId == 2 || menuId == 4 || menuLocked ? getText(langOffset, 18) : null, getText(langOffset, 93));
    }

    /**
     * Moves menuSelection over count entries for the 16388 (back) and 33024 (forward) masks with
     * wrap-around, keeping menuScroll so the selection stays within menuVisibleCap rows. On menus
     * 0 and 3 a hidden entry (46 or 109) is stepped over once. Example: with 10 entries and cap 4,
     * stepping forward to entry 4 scrolls to 1, to entry 9 scrolls to 6, and wrapping to 0 resets
     * the scroll.
     */
    public static void moveMenuCursor(int count) {
        if (count <= 0) {
            return;
        }
        if (GameScreen.isKeyPressed(16388)) {
            // Menu 4 on the main menu offers 2 choices, or 3 once difficulty is 2.
            if (currentMenu == 4 && state == 2) {
                System.out.println(new StringBuffer().append("maomao  ").append(state).toString());
                if (--menuSelection < 0) {
                    menuSelection = difficulty == 2 ? 2 : 1;
                }
                return;
            }
            if (--menuSelection < 0) {
                menuSelection = count - 1;
                // Wrapping to the last entry scrolls to the last page (at 0 in a list shorter than a page).
                menuScroll = Math.max(0, count - menuVisibleCap);
            } else {
                menuSelection %= count;
            }
            // Stepping above the first shown row scrolls up one.
            if (menuSelection < menuScroll) {
                menuScroll--;
            }
            // skip entries that are hidden on this build
            if ((currentMenu == 0 || currentMenu == 3) && (!Dialog.isEnabled() && !moreGamesOn && menuOptions[currentMenu][menuSelection] == 46 || !Dialog.isSecondaryEnabled() && menuOptions[currentMenu][menuSelection] == 109)) {
                menuSelection = (menuSelection + count - 1) % count;
            }
        } else if (GameScreen.isKeyPressed(33024)) {
            if (currentMenu == 4 && state == 2) {
                if (++menuSelection > (difficulty == 2 ? 2 : 1)) {
                    menuSelection = 0;
                }
                return;
            }
            // Stepping past the window scrolls one row, taken back if that would scroll beyond the
            // last page.
            if ((menuSelection = (menuSelection + 1) % count) >= menuVisibleCap && ++menuScroll + menuVisibleCap > count) {
                menuScroll--;
            }
            if (menuSelection == 0) {
                menuScroll = 0;
            }
            if ((currentMenu == 0 || currentMenu == 3) && (!Dialog.isEnabled() && !moreGamesOn && menuOptions[currentMenu][menuSelection] == 46 || !Dialog.isSecondaryEnabled() && menuOptions[currentMenu][menuSelection] == 109)) {
                menuSelection = (menuSelection + 1) % count;
            }
        }
    }

    /**
     * Marks every zone idle with timer -1 and rewinds each track to its key list from the offset
     * loadLevelStep appended.
     */
    private static void resetZones() {
        zoneBlocked = false;
        for (int i = 0; i < zoneTimers.length; i++) {
            zoneTimers[i] = -1;
        }
        for (int i = 0; i < zoneIds.length; i++) {
            byte[][] tracks = zoneScripts[i];
            for (int j = 0; j < tracks.length; j++) {
                byte[] script = tracks[j];
                zoneOffsets[i][j] = (script[script.length - 2] & 0xff) + (script[script.length - 1] << 8 & 0xff);
            }
        }
    }

    /**
     * Starts zone index zone at time 0, locks the camera to the script and sets the letterbox
     * target to 38.
     */
    public static void triggerZone(int zone) {
        zoneId = zone;
        cameraLocked = true;
        zoneTimers[zone] = 0;
        letterboxTarget = 38;
        GameScreen.clearInput();
    }

    /**
     * Index of the zone with that id, or -1.
     */
    public static int findZoneIndex(int id) {
        for (int i = 0; i < zoneIds.length; i++) {
            if (zoneIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * true while any zone timer is 0 or more and no script dialog is up; false before a level has
     * zones.
     */
    public static boolean isZoneActive() {
        if (zoneBlocked) {
            return false;
        }
        if (zoneTimers != null) {
            for (int i = 0; i < zoneTimers.length; i++) {
                if (zoneTimers[i] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Advances every running zone script by one frame. A zone's tracks drive the camera (kind 1),
     * an existing actor (kind 2) or an actor spawned into the pool (kind 3). Each frame reads a
     * track's current key: movement keys ease toward their point and reach it on the key's frame,
     * other commands act once the key's time comes, and then the track moves to its next key. A
     * zone ends when all its tracks are done.
     */
    public static void updateZones() {
        if (clockRunning) {
            clockRunning = false;
            timeLeft = -1L;
        }
        if (zoneBlocked) {
            return;
        }
        Actor skipTarget = null;
        if (GameScreen.isKeyPressed(131072)) {
            skipRequested = true;
        }
        for (int zone = 0; zone < zoneIds.length; zone++) {
            if (zoneTimers[zone] >= 0) {
                boolean finished = true;
                byte[][] tracks = zoneScripts[zone];
                // time is this frame's value; the timer already holds the next frame's.
                short time = zoneTimers[zone]++;
                for (int track = 0; track < tracks.length; track++) {
                    Actor target = null;
                    byte[] script = tracks[track];
                    // The last two bytes of a track are the appended offset, so reaching length -
                    // 2 means the track is done.
                    if (zoneOffsets[zone][track] < script.length - 2) {
                        byte kind;
                        switch (kind = script[0]) {
                            case 2:
                                target = findEntityById((script[2] & 0xff) + ((script[3] & 0xff) << 8));
                                break;
                            case 3: {
                                short spawnType = (short) ((script[2] & 0xff) + ((script[3] & 0xff) << 8));
                                // A spawned actor is found again by an id built from type, zone
                                // and track: type 5 in zone 1, track 2 gives 5 * 65536 + 256 + 2 =
                                // 327938.
                                int spawnId = (spawnType << 16) + (zone << 8) + track;
                                Actor pooled = null;
                                for (int i = 0; i < poolCount; i++) {
                                    if (poolEntities[i] != null && poolEntities[i].id == spawnId) {
                                        pooled = poolEntities[i];
                                        break;
                                    }
                                }
                                target = pooled;
                                if (pooled == null) {
                                    player.spawnChild(0, spawnType, 0, 200);
                                    // The new actor comes back through Actor.spawned, which is
                                    // then cleared.
                                    target = Actor.spawned;
                                    Actor.spawned = null;
                                    target.id = spawnId;
                                    target.facingLeft = false;
                                    if (poolCount < poolCap) {
                                        poolEntities[poolCount++] = target;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        int pos = zoneOffsets[zone][track];
                        int destX = 0;
                        int destY = 0;
                        short endTime = -1;
                        short keyTime = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                        pos += 2;
                        byte commandCount = script[pos++];
                        for (int c = 0; c < commandCount; c++) {
                            byte command;
                            // Commands 100 and up act only on their exact key time: 100 moves an
                            // actor, found by id, to a point, and 104 starts a shake.
                            if ((command = script[pos++]) >= 100) {
                                int argPos = pos;
                                int size = commandArgSize(command);
                                if (time == keyTime) {
                                    switch (command) {
                                        case 100: {
                                            short id = (short) ((script[argPos] & 0xff) + ((script[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            short moveX = (short) ((script[argPos] & 0xff) + ((script[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            short moveY = (short) ((script[argPos] & 0xff) + ((script[argPos + 1] & 0xff) << 8));
                                            findEntityById(id).moveTo(moveX, moveY);
                                            break;
                                        }
                                        case 104:
                                            setShake((short) ((script[argPos] & 0xff) + ((script[argPos + 1] & 0xff) << 8)));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                pos += size;
                            } else {
                                switch (command) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41: {
                                        short pointX = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        short pointY = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        // Point commands set the ease target only while their key
                                        // lies ahead or is now; 12 treats the point as the view
                                        // centre, and 11 and 12 keep the view inside the map.
                                        if (time <= keyTime) {
                                            destX = pointX;
                                            destY = pointY;
                                            if (command == 12) {
                                                destX -= 160;
                                                destY -= 101;
                                            }
                                            if (command == 11 || command == 12) {
                                                if (destX < 0) {
                                                    destX = 0;
                                                } else if (destX > mapPixelW - 320) {
                                                    destX = mapPixelW - 320;
                                                }
                                                if (destY < 0) {
                                                    destY = 0;
                                                } else if (destY > mapPixelH - 202) {
                                                    destY = mapPixelH - 202;
                                                }
                                            }
                                            endTime = keyTime;
                                        }
                                        // A spawn track places its actor at the first point when
                                        // that key is at time 0.
                                        if (kind == 3 && time == 0 && keyTime == 0) {
                                            target.posX = pointX;
                                            target.posY = pointY;
                                        }
                                        continue;
                                    }
                                    case 22:
                                    case 32:
                                    case 42:
                                        // State, flag-set and flag-clear commands apply once time
                                        // reaches the key: 23 and 43 OR the high 16 bits of their
                                        // value into flags and take facing from bit 0, and 24 and
                                        // 44 clear those bits.
                                        if (keyTime <= time) {
                                            int anim;
                                            if ((anim = script[pos]) < 0) {
                                                anim += 256;
                                            }
                                            target.setState(anim);
                                        }
                                        pos++;
                                        continue;
                                    case 23:
                                    case 43:
                                        if (keyTime <= time) {
                                            int value = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8)
                                                    + ((script[pos + 2] & 0xff) << 16) + ((script[pos + 3] & 0xff) << 24);
                                            target.flags |= value >> 16;
                                            target.facingLeft = (target.flags & 1) != 0;
                                        }
                                        pos += 4;
                                        continue;
                                    case 24:
                                    case 44:
                                        if (keyTime <= time) {
                                            int value = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8)
                                                    + ((script[pos + 2] & 0xff) << 16) + ((script[pos + 3] & 0xff) << 24);
                                            target.flags &= ~(value >> 16);
                                        }
                                        pos += 4;
                                        continue;
                                    case 34:
                                    case 35:
                                    case 36: {
                                        // Commands 34 to 36 name an actor; when it exists, this
                                        // command's action is skipped.
                                        int id = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                        skipTarget = findEntityById(id);
                                        break;
                                    }
                                    case 37:
                                    case 38:
                                    case 39:
                                        break;
                                    default:
                                        continue;
                                }
                                // The argument count comes from the command's place in its group
                                // of three: 34 and 37 take one, 35 and 38 two, 36 and 39 three.
                                int argCount = (command - 34) % 3 + 1;
                                int arg2 = -1;
                                int arg1 = -1;
                                int arg0 = -1;
                                if (argCount >= 1) {
                                    arg0 = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
                                    pos += 2;
                                }
                                if (argCount >= 2) {
                                    arg1 = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
                                    pos += 2;
                                }
                                if (argCount >= 3) {
                                    arg2 = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
                                    pos += 2;
                                }
                                if (skipTarget != null) {
                                    skipTarget = null;
                                } else if (keyTime == time) {
                                    // With two arguments, arg0 values 0 to 2 select letterboxTarget
                                    // 120, 38 or 0, and 3 ends the level into results. With three
                                    // arguments and arg0 0, dialog lines arg1 to arg2 are shown
                                    // from the level text block.
                                    if (argCount != 1) {
                                        if (argCount == 2) {
                                            switch (arg0) {
                                                case 0:
                                                    letterboxTarget = 120;
                                                    break;
                                                case 1:
                                                    letterboxTarget = 38;
                                                    break;
                                                case 2:
                                                    letterboxTarget = 0;
                                                    break;
                                                case 3:
                                                    setState(15);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else if (argCount == 3) {
                                            switch (arg0) {
                                                case 0:
                                                    if (!skipRequested && GameScreen.parseTextLines(2, langLevelOffset + levelIndex, arg1, arg2)) {
                                                        setState(21);
                                                        zoneBlocked = true;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Once time reaches the key, the track moves past it.
                        if (keyTime == time) {
                            zoneOffsets[zone][track] = pos;
                        } else if (keyTime < time) {
                            zoneOffsets[zone][track] = pos;
                        }
                        if (zoneOffsets[zone][track] < script.length - 2) {
                            finished = false;
                        } else if (kind == 3) {
                            removeEntity(target);
                        }
                        // Each frame covers 1 / (frames left + 1) of the remaining distance, so
                        // the point is reached on the key's frame. Example: from 0 to 100 with the
                        // key 4 frames ahead, positions go 20, 40, 60, 80, 100.
                        if (endTime >= 0) {
                            if (kind == 1) {
                                cameraX += (destX - cameraX) / (endTime - time + 1);
                                cameraY += (destY - cameraY) / (endTime - time + 1);
                            } else {
                                target.posX += (destX - target.posX) / (endTime - time + 1);
                                target.posY += (destY - target.posY) / (endTime - time + 1);
                                target.checkVisible();
                            }
                        }
                    }
                }
                // A finished zone unlocks the camera, opens the letterbox, empties the pool, and
                // pushes a player in state 16 at 2560 in its facing direction.
                if (finished) {
                    cameraLocked = false;
                    zoneTimers[zone] = -2;
                    letterboxTarget = 0;
                    for (int i = 0; i < poolCount; i++) {
                        poolEntities[i] = null;
                    }
                    poolCount = 0;
                    if (player.state == 16) {
                        player.velX = player.facingLeft ? -2560 : 2560;
                    }
                }
            }
        }
    }

    /**
     * Argument byte count of commands 100 to 104.
     */
    private static int commandArgSize(int command) {
        return commandArgSizes[command - 100];
    }

    /**
     * Reads saveBuffer from record 1 of the record store, or writes it there when write is set,
     * creating the record on the first write. With no record a read leaves saveBuffer as it is;
     * errors are ignored, and noSave skips everything.
     */
    public static void saveGame(boolean write) {
        if (noSave) {
            return;
        }
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("/assassin.sav", true)).getNumRecords() <= 0) {
                if (!write) {
                    store.closeRecordStore();
                    return;
                }
                store.addRecord(saveBuffer, 0, 512);
            } else if (write) {
                store.setRecord(1, saveBuffer, 0, 512);
            } else {
                store.getRecord(1, saveBuffer, 0);
            }
            store.closeRecordStore();
        } catch (Exception e1) {}
    }

    /**
     * true when none of mask's bits are set in actionMask.
     */
    public static boolean isActionUnset(int mask) {
        return (actionMask & mask) == 0;
    }

    /**
     * Sets mask's low 8 bits in memory only; making them last needs saveByte at byte 10 and
     * saveGame.
     */
    public static void addAction(int mask) {
        if (noSave) {
            return;
        }
        actionMask |= mask & 0xff;
    }

    /**
     * Same convention as isActionUnset, applied to keyLatch, which level starts reset to 0.
     */
    public static boolean isLatchUnset(int mask) {
        return (keyLatch & mask) == 0;
    }

    public static void addLatch(int mask) {
        keyLatch |= mask & 0xff;
    }

    /**
     * Turns a key code into one input bit. Codes -1 to -7 give 16384, 32768, 4096, 8192, 65536,
     * 262144 and 131072; digits 0 to 9 (codes 48 to 57) give bits 1 to 512, each shared with the
     * other codes beside it; # and * give 1024 and 2048; unknown codes give 0.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return 131072;
            case -6:
                return 262144;
            case -5:
                return 65536;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case 35:
            case 81:
            case 113:
                return 1024;
            case 42:
            case 65:
            case 97:
                return 2048;
            case 48:
            case 77:
            case 109:
            case 1055:
            case 1087:
                return 1;
            case 49:
            case 82:
            case 114:
            case 1064:
            case 1096:
                return 2;
            case 50:
            case 84:
            case 116:
            case 1065:
            case 1097:
                return 4;
            case 51:
            case 89:
            case 121:
            case 1050:
            case 1082:
                return 8;
            case 52:
            case 70:
            case 102:
            case 1054:
            case 1086:
                return 16;
            case 53:
            case 71:
            case 103:
            case 1046:
            case 1078:
                return 32;
            case 54:
            case 72:
            case 104:
            case 1043:
            case 1075:
                return 64;
            case 55:
            case 86:
            case 118:
            case 1069:
            case 1101:
                return 128;
            case 56:
            case 66:
            case 98:
            case 1060:
            case 1092:
                return 256;
            case 57:
            case 78:
            case 110:
            case 1061:
            case 1093:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Presses collect in keysPressedNow until the end of paint. During a cutscene in state 8,
     * anything other than the 131072 mask alone is not recorded, and GameScreen.clearInput runs.
     */
    protected final void keyPressed(int keyCode) {
        keysPressedNow |= keyToMask(keyCode);
        if (isZoneActive() && keysPressedNow != 131072 && state == 8) {
            GameScreen.clearInput();
            return;
        }
        keysHeld |= keysPressedNow;
        keysDown |= keysPressedNow;
    }

    /**
     * Released keys leave keysDown at once. Their masks also collect in keysReleasedNow until the end
     * of the frame.
     */
    protected final void keyReleased(int keyCode) {
        keysReleasedNow |= keyToMask(keyCode);
        keysDown &= ~keysReleasedNow;
    }

    /**
     * Drops the scrolling-text buffer; setState creates a new one for states 6, 20 and 24.
     */
    static void releaseMessage() {
        messageBuffer = null;
        messageGraphics = null;
    }

    /**
     * Draws one more line of the scrolling text into messageBuffer per call, using it as a ring of
     * pageHeight = (196 / 14 + 1) * 14 = 210 px, and draws the ring at the scroll position. Line
     * breaks are worked out once while messageDirty is set. Returns true once the scroll has
     * passed every line plus one buffer height of blank lines.
     */
    static boolean drawWrappedText(Graphics graphics, String text, int scrollY, int y, int bottom) {
        int pageHeight = (scrollAreaHeight / 14 + 1) * 14;
        if (messageDirty) {
            int lines = 0;
            int lineLength = 0;
            int length = text.length();
            int[] breaks = new int[200];
            for (int i = 0; i < lineBreaks.length; i++) {
                lineBreaks[i] = 0;
            }
            lineBreaks[0] = -1;
            lineCount = 0;
            for (int i = 0; i < length; i++) {
                // The first backslash followed by a digit sets wrapLine to that digit.
                if (wrapLine == -1 && text.charAt(i) == '\\' && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9') {
                    wrapLine = text.charAt(i + 1) - 48;
                }
                // A backslash and n (either case) ends the line at once if it has at most 25
                // characters; a longer line is broken at its last space when a space, an escape or
                // the text's end is reached.
                if (text.charAt(i) == '\\' && (text.charAt(i + 1) == 'n' || text.charAt(i + 1) == 'N') && lineLength <= 25) {
                    breaks[lines++] = i;
                    lineBreaks[lines] = i;
                    lineLength = 0;
                    i++;
                } else {
                    if ((text.charAt(i) == '\\' && (text.charAt(i + 1) == 'n' || text.charAt(i + 1) == 'N')
                            || text.charAt(i) == ' ' || i == length - 1) && lineLength > 25) {
                        // step back to the last space of the line
                        do {
                            i--;
                        } while (text.charAt(i) != ' ' && i > (lines > 0 ? breaks[lines - 1] : 0));
                        // With no space in the line, the break is forced lineLength characters
                        // after the previous break.
                        if (i == (lines > 0 ? breaks[lines - 1] : 0)) {
                            i = (lines > 0 ? breaks[lines - 1] : 0) + lineLength;
                        }
                        breaks[lines++] = i;
                        lineBreaks[lines] = i;
                        lineLength = 0;
                        if (text.charAt(i) == '\\' && (text.charAt(i + 1) == 'n' || text.charAt(i + 1) == 'N')) {
                            i++;
                        }
                        continue;
                    }
                    lineLength++;
                }
            }
            if (wrapLine == -1) {
                wrapLine = 0;
            }
            breaks[lines++] = length;
            lineBreaks[lines] = text.length();
            lineCount = lines;
            messageDirty = false;
        }
        int line;
        if ((line = (messageHeight - scrollY) / 14) >= lineCount + messageHeight / 14) {
            return true;
        }
        int lineY = line * 14 % pageHeight;
        messageGraphics.setColor(0);
        messageGraphics.fillRect(0, lineY, 320, 14);
        if (lineBreaks[line] >= 0 && lineBreaks[line] < text.length() && text.charAt(lineBreaks[line]) == '\\') {
            Cursor.setTextRange(lineBreaks[line] + (line > 0 ? 2 : 0), lineBreaks[line + 1]);
        } else {
            Cursor.setTextRange(lineBreaks[line] + (line > 0 ? 1 : 0), lineBreaks[line + 1]);
        }
        mainFont.drawString(messageGraphics, text, 160, lineY + 2, 17);
        // The ring is drawn at its scroll offset below the 22 px header, and once more a page
        // lower when the first copy ends above bottom.
        int offset = (scrollY - 22) % pageHeight;
        graphics.drawImage(messageBuffer, 0, offset + 22, 20);
        if (offset + pageHeight < bottom) {
            graphics.drawImage(messageBuffer, 0, offset + 22 + pageHeight, 20);
        }
        return false;
    }

    /**
     * Loads all 22 entries of "/15" once into musicData; an error ends the load quietly.
     */
    public static void loadMusic() {
        try {
            if (musicData == null) {
                musicData = new byte[22][];
            }
            openResource("/15");
            for (int i = 0; i < 22; i++) {
                musicData[i] = readBytes(i);
            }
            closeResource();
        } catch (Exception e1) {}
    }

    /**
     * Starts track once (loop count 1) unless music is off, track is -1 or a player is already
     * running; a stopped or finished player is closed first. Tracks 0 to 5 play as MIDI and 6 and
     * up as WAV, and failures are ignored.
     */
    public static void playMusic(int track) {
        if (track == -1 || !musicOn) {
            return;
        }
        if (midiPlayer != null && midiPlayer.getState() == 400) {
            return;
        }
        if (midiPlayer != null) {
            stopMusicPlayer();
            musicId = -1;
        }
        musicId = track;
        try {
            InputStream stream = new ByteArrayInputStream(musicData[track]);
            if (track < 6) {
                midiPlayer = Manager.createPlayer(stream, "audio/midi");
            } else {
                midiPlayer = Manager.createPlayer(stream, "audio/x-wav");
            }
            midiPlayer.realize();
            stream.close();
        } catch (Exception e1) {}
        try {
            midiPlayer.setLoopCount(1);
            midiPlayer.start();
        } catch (Exception e1) {}
    }

    /**
     * Stops a started player, closes it and clears the reference, ignoring errors; musicId is left
     * as it was.
     */
    public static void stopMusicPlayer() {
        try {
            if (midiPlayer != null) {
                if (midiPlayer.getState() == 400) {
                    midiPlayer.stop();
                }
                midiPlayer.close();
                midiPlayer = null;
            }
        } catch (Exception e1) {}
    }

    /**
     * Fills a full-width black band at y, height tall, edged above and below by two 1 px lines in
     * two colours.
     */
    public static void drawHudBar(int x, int y, int width, int height) {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, y, 320, height);
        screenGraphics.setColor(5100522);
        screenGraphics.drawLine(0, y - 2, 320, y - 2);
        screenGraphics.drawLine(0, y + height + 1, 320, y + height + 1);
        screenGraphics.setColor(3306690);
        screenGraphics.drawLine(0, y - 1, 320, y - 1);
        screenGraphics.drawLine(0, y + height, 320, y + height);
    }

    // rethrows checked stream exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
