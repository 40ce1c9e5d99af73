/*
 * Runs the game on one canvas and one worker thread: run() loops on the static mode flags inGame,
 * inMainMenu, menuOpen, transitioning and showingHelp, and keyPressed and keyReleased route keys
 * by the same flags. In play, updateFrame moves the player via handleInput, other actors via
 * updateAI, shots via updateEffects and speech bubbles via updateDialog, steers the camera, then
 * fills drawOrder for paint. resetLevel builds tileIds, collisionMap and the actors table from
 * resource bytes, and doors stash each level's actors and collision map in savedStates and
 * savedCollisionMaps. Saves and options go through MenuUi buffer helpers and are read back in
 * reverse of write order.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Canvas subclass that is also the Runnable behind gameThread; start() shows it and starts the
 * thread. The mode flags are plain static fields, so the key callbacks on the platform's event
 * thread and the loop in run() both read and write them without any locking.
 */
public final class GameScreen extends GameBaseCanvas
implements Runnable {
    // Animation frame lists; a value of -1 ends a looping animation, 0 a one-shot one.
    short[][] ANI = new short[][]{{4, 4, -1}, {0, 1, 2, 3, 0}, {11, 11, 12, -1}, {19, 19, 0}, {20, 20, 21, 21, 22, 22, 23, 23, -1}, {5, 6, 7, 8, 5, -1}, {15, 16, 17, 18, -1}, {18, 17, 16, 15, -1}, {9, 9, 10, -1}, {10, 9, 0}, {14, 14, 0}, {13, 13, -1}, {28, 28, -1}, {24, 25, 26, 27, 0}, {33, 33, 34, -1}, {37, 37, 0}, {20, 20, 21, 21, 22, 22, 23, 23, -1}, {29, 29, 30, 30, 0}, {15, 16, 17, 18, -1}, {18, 17, 16, 15, -1}, {31, 31, 32, -1}, {32, 31, 0}, {36, 36, 0}, {35, 35, -1}, {42, 42, -1}, {39, 40, 41, 42, 0}, {47, 47, 48, -1}, {51, 51, 0}, {20, 20, 21, 21, 22, 22, 23, 23, -1}, {43, 43, 44, 44, 0}, {15, 16, 17, 18, -1}, {18, 17, 16, 15, -1}, {45, 45, 46, -1}, {46, 45, 0}, {50, 50, 0}, {49, 49, -1}, {56, 56, -1}, {52, 53, 54, 55, 0}, {61, 61, 62, -1}, {65, 65, 0}, {20, 20, 21, 21, 22, 22, 23, 23, -1}, {57, 57, 58, 58, 0}, {15, 16, 17, 18, -1}, {18, 17, 16, 15, -1}, {59, 59, 60, -1}, {60, 59, 0}, {64, 64, 0}, {63, 63, -1}, {70, 70, -1}, {66, 67, 68, 69, 0}, {77, 77, 78, -1}, {81, 81, 0}, {20, 20, 21, 21, 22, 22, 23, 23, -1}, {71, 72, 73, 74, 0}, {15, 16, 17, 18, -1}, {18, 17, 16, 15, -1}, {75, 75, 76, -1}, {76, 75, 0}, {80, 80, 0}, {79, 79, -1}, {86, 86, -1}, {82, 83, 84, 85, 0}, new short[0], {89, 89, 0}, {90, 91, 92, 93, -1}, {87, 87, 88, 88, 0}, new short[0], new short[0], new short[0], new short[0], new short[0], {86, 86, -1}, {98, 98, -1}, {94, 95, 96, 97, 0}, new short[0], {103, 103, 0}, {104, 105, 106, 107, -1}, {99, 100, 100, 101, 101, 102, 102, 0}, new short[0], new short[0], new short[0], new short[0], new short[0], {98, 98, -1}, {112, 112, -1}, {108, 109, 110, 111, 0}, new short[0], {115, 115, 0}, {116, 117, 118, 119, -1}, {113, 113, 114, 114, 0}, new short[0], new short[0], new short[0], new short[0], new short[0], {112, 112, -1}, {124, 124, -1}, {120, 121, 122, 123, 0}, new short[0], {127, 127, 0}, {128, 129, 130, 131, -1}, {125, 125, 126, 126, 0}, new short[0], new short[0], new short[0], new short[0], new short[0], {124, 124, -1}, {136, 136, -1}, {132, 133, 134, 135, 0}, new short[0], {141, 141, 0}, {142, 143, 144, 145, -1}, {137, 138, 138, 139, 139, 140, 140, 0}, new short[0], new short[0], new short[0], new short[0], new short[0], {136, 136, -1}, {150, 150, -1}, {146, 147, 148, 149, 0}, new short[0], new short[0], {155, 155, 155, 156, 156, 156, -1}, {151, 151, 152, 152, 0}, new short[0], new short[0], new short[0], new short[0], new short[0], {150, 150, -1}, {162, 162, -1}, {163, 164, 165, 166, 0}, new short[0], {169, 169, 0}, {170, 171, 171, 172, 172, 173, 173, 174, 174, 175, 175, 176, 176, 177, 177, 178, 178, 179, -1}, {167, 167, 168, 168, 0}, new short[0], new short[0], new short[0], new short[0], new short[0], {162, 162, -1}, {180, 180, -1}, {181, 182, 183, 184, 0}, new short[0], {187, 187, 0}, {188, 189, 190, 191, -1}, {185, 185, 186, 186, 0}, new short[0], new short[0], new short[0], new short[0], new short[0], {180, 180, -1}, {192, 192, -1}, {193, 194, 195, 196, 0}, new short[0], {199, 199, 0}, {200, 201, 202, 203, -1}, {197, 197, 198, 198, 0}, new short[0], new short[0], new short[0], new short[0], new short[0], {192, 192, -1}, {204, 204, -1}, {205, 206, 207, 208, 0}, new short[0], {211, 211, 0}, {212, 213, 214, 215, -1}, {209, 209, 210, 210, 0}, new short[0], new short[0], new short[0], new short[0], new short[0], {204, 204, -1}, {216, 216, -1}, {217, 218, 219, 220, 0}, new short[0], {223, 223, 0}, {224, 225, 226, 227, -1}, {221, 221, 222, 222, 0}, new short[0], new short[0], new short[0], new short[0], new short[0], {216, 216, -1}, {228, 228, -1}, {229, 229, 228, 228, 229, 229, 228, 228, 229, 229, 0}, new short[0], new short[0], new short[0], {230, 230, 230, 230, 230, 230, 230, 230, 230, 230, 0}, new short[0], new short[0], new short[0], new short[0], new short[0], {228, 228, -1}, {231, 231, -1}, {233, 233, 234, 234, 233, 233, 234, 234, 233, 233, 234, 234, 0}, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], {231, 231, -1}, {227, 227, -1}, {212, 227, 212, 227, 0}, new short[0], new short[0], {240, 240, 240, 241, -1}, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], {235, 235, -1}, new short[0], new short[0], {236, 235, 0}, {237, 238, 239, 240, -1}, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], {241, 241, 242, 242, 243, 243, -1}, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], {244, 244, 244, -1}, {245, 245, -1}, {246, 247, 247, 246, 10, -1}, {248, 248, 32, -1}, {249, 250, 250, 46, -1}, {251, 251, 60, -1}, {252, 253, 254, 255, 76, -1}};
    int screenHeight;
    boolean canMoveLeft;
    boolean canMoveRight;
    /**
     * Layer record count; loadLevelGraphics cuts it to the number of layers before the first zero
     * id in levelData, and resetLevel sets it back to 74 before each load.
     */
    int layerCount;
    /**
     * Per-level actor tables indexed by levelIndex, created with 15 slots when a door is first
     * opened; restoreLevel reuses a stored table instead of rebuilding from levelData, so a
     * revisited level keeps its dead enemies and taken items.
     */
    int[][][] savedStates;
    /**
     * Actor table, one row of 22 ints per actor with row 0 the player. By use: [0] type (-1
     * removed), [1]/[2] pixel x/y, [3] horizontal step, [5] charge, [6]/[7] tile column/row, [8]
     * vertical speed (positive moves up), [9]/[10] size in tiles, [11] animation state, [12]
     * weapon mode, [13] phase (0 start, 1 playing, 2 done), [14] facing -1/1, [15] -1 when
     * crouching, [16] damage, [17] health, [18]/[19] ANI row and frame, [21] chase flag for
     * enemies, key bits for the player, target code for doors.
     */
    int[][] actors;
    int screenWidth;
    /**
     * Frames per part row in spriteFrames; loadTiles fills 24 rows of this many bytes.
     */
    int tableLength;
    /**
     * Sprite parts per composite frame; spriteFrames holds three rows (x offset, y offset, UI
     * frame) for each part.
     */
    int partCount;
    /**
     * Fixed size of effects; spawnEffect refuses new shots once effectCount reaches it.
     */
    byte effectCapacity;
    int screenTilesX;
    /**
     * Number of effects slots handed out since the table was last empty; slots are only appended,
     * and reused after updateEffects finds none active and sets this back to 0.
     */
    int effectCount;
    /**
     * Composite sprite layout indexed [3 * part + k][frame]: k 0 and 1 are signed x and y offsets,
     * k 2 the unsigned UI frame drawn for that part.
     */
    byte[][] spriteFrames;
    /**
     * Per tile type, rows 0-3 give source x, y, width and height and row 5 the number of the
     * /l<n>.png sheet to cut from; buildSpriteImages clears it after use.
     */
    byte[][] glyphData;
    /**
     * run() keeps looping while this is true; the quit choices of both menus clear it.
     */
    static boolean running;
    /**
     * Options menu item to reselect when the menu is shown again after a toggle.
     */
    int menuIndex;
    /**
     * Options menu mode; set by the menu key and cleared when the menu closes.
     */
    static boolean menuOpen = false;
    static boolean musicEnabled;
    static boolean showingCredits;
    /**
     * Three rows for 21 speaker groups: first line index in dialogLines, number of lines, and
     * chance in percent per attempt.
     */
    byte[][] tlkMetrics;
    /**
     * Per UI frame, rows 0-3 give source x, y, width and height, rows 4-5 draw offsets, and row 6
     * the index into uiImages of the sheet holding it.
     */
    byte[][] uiData;
    /**
     * Graphics detail 0-2, cycled from the options menu: 1 or more draws actor shadows, 2 adds the
     * water ripple and lets spawnEnemy and spawnPickup run.
     */
    byte detailLevel = 2;
    boolean tipsEnabled;
    boolean levelCleared;
    /**
     * Shot table, effectCapacity rows of 11 ints: [0] UI frame (0 invisible), [1] direction,
     * [2]/[3] pixel x/y, [4]/[5] tile column/row, [6] travel ticks left, [7] damage, [8] impact
     * frames left, [10] shooter type.
     */
    int[][] effects;
    static boolean inGame;
    static boolean bonusUnlocked;
    static boolean hardModeUnlocked;
    static boolean helpMode;
    /**
     * Set by the jump keys in handleInput and cleared by walkActor once the player stands with no
     * vertical speed; while set, walkActor carries the player sideways and most key actions are
     * ignored.
     */
    boolean onLadder;
    /**
     * Key code still being acted on, 0 when none; handleInput reads it every frame, so a held key
     * repeats its action.
     */
    int lastKey;
    /**
     * True once handleInput has run since the last press; keyReleased then clears lastKey at once.
     */
    boolean keyIdle;
    /**
     * Set by keyReleased when the key came up before handleInput saw it, so the press still acts
     * for one frame before updatePlayer clears it.
     */
    boolean keyUpPending;
    /**
     * UI frames per set; the frame ranges in drawSprite cover 0-242, matching the 243 that
     * resetLevel sets.
     */
    int uiFrameCount;
    int tileSetCount;
    int tileTypeCount;
    static int menuMusic;
    int tileWidth;
    int tileHeight;
    /**
     * Pixel offset from an actor's top to its drawn baseline: two and a half tiles.
     */
    byte bodyHeight;
    int halfTileHeight;
    /**
     * Current level, 0-14; it picks the levelData block, the savedStates slot and the level title
     * number.
     */
    byte levelIndex;
    /**
     * Furthest level saved, -1 for none; stored in the options record and used by runMainMenu to
     * size level select.
     */
    byte highestLevel;
    /**
     * Health just lost by the player, drawn as a trail behind the health bar and drained by three
     * per frame.
     */
    int damageTrail;
    /**
     * Health bar width in pixels, half of what is left after a 70-pixel margin; the charge bar
     * uses the same width.
     */
    int healthBarWidth;
    /**
     * Horizontal pixel shifts cycled through for the water ripple strips.
     */
    byte[] shakeOffsets;
    /**
     * The current level's 351-byte block from /ll0.png: 117 records of three bytes, header records
     * 0-2, actor records from record 3, layer records after them.
     */
    byte[] levelData;
    /**
     * Position in shakeOffsets; kept across frames so the ripple moves.
     */
    byte shakeIndex;
    boolean titleVisible;
    static boolean transitioning;
    /**
     * Height of the band paint clips to while transitioning; grown by 16 per frame to reveal a
     * level.
     */
    int forward;
    Image backgroundImage;
    int logoX;
    int logoY;
    Image logoImage;
    static boolean inMainMenu = false;
    /**
     * Collision code per tile, fixed at 66 columns by 40 rows: 0 free, 1 solid, 2 blocked by a
     * type 15 actor until it is destroyed.
     */
    byte[][] collisionMap;
    /**
     * Collision maps saved per level alongside savedStates, so tiles cleared by destroyed type 15
     * actors stay clear on return.
     */
    byte[][][] savedCollisionMaps;
    /**
     * Tile id per cell, sized two larger than the map in each direction; 0 draws nothing.
     */
    short[][] tileIds;
    /**
     * Row 0 holds map width and height in tiles; rows 1-3 copy further header bytes.
     */
    byte[][] mapBounds;
    String[] labels;
    String subtitle;
    Image[] tileImages;
    /**
     * Layer tile blocks from /obg0.png: spriteFrameSize bytes per layer id, laid out four tiles
     * wide.
     */
    byte[] spriteBytes;
    int spriteSheetHeight;
    /**
     * Layer id per layer record, 1-based into spriteBytes.
     */
    byte[] layerIds;
    /**
     * Player stats carried across doors and restarts and copied into row 0 by restoreLevel:
     * savedCharge, savedAttack, savedFlags (key bits), savedLevel (level left), savedHealth and
     * savedMode (weapon).
     */
    int savedCharge;
    int savedAttack;
    byte savedFlags;
    byte savedLevel;
    int savedHealth;
    int savedMode;
    String introText;
    Random random;
    static boolean showingHelp;
    long frameTime;
    /**
     * Index in dialogLines of the line last chosen by maybeShowDialog.
     */
    int talkIndex;
    /**
     * Pixels kept ahead of the player in the facing direction by clampCamera; a fifth of the
     * screen width.
     */
    int cameraLead;
    /**
     * Blink counter for the intro prompt, cycling 0-7.
     */
    byte introFrame;
    static boolean soundOn;
    boolean dialogOpen;
    /**
     * Animation state of the bubble's actor when the line was queued; updateDialog closes the
     * bubble early if the actor starts or stops attacking.
     */
    int dialogSpeaker;
    /**
     * Whether speech bubbles exist at all, set by runStartup from the size of /tlk.png; every
     * dialog method returns at once when false.
     */
    boolean dialogEnabled;
    boolean dialogFollows;
    int dialogHeight;
    String pendingDialog;
    /**
     * One flag per dialog line, true while the line is still available; maybeShowDialog clears a
     * line when it uses it and refills a whole group when it runs out.
     */
    boolean[] dialogUsed;
    /**
     * Ticks the bubble stays open, counted down by updateDialog; above 0 with no open bubble, it
     * makes updateDialog build pendingDialog.
     */
    int dialogTimer;
    /**
     * Actor the bubble follows and whose state updateDialog watches.
     */
    int dialogActor;
    int dialogWidth;
    int dialogX;
    int dialogY;
    String[] dialogLines;
    /**
     * Pixels the camera moves per step, both when free scrolling and in clampCamera's vertical
     * follow.
     */
    int scrollStepX;
    int scrollStepY;
    /**
     * Bytes per layer block in spriteBytes: 32 tiles, four wide and eight tall.
     */
    int spriteFrameSize;
    /**
     * Whole tiles that fit on screen; drawWorld and the spawn scans add margins to these.
     */
    int viewTilesY;
    int viewTilesX;
    /**
     * Tile types used by the level's layers; only these get images in buildSpriteImages.
     */
    boolean[] tileSeen;
    /**
     * Camera look-around mode entered with KEY_STAR; the number keys pan the camera and the world
     * stops updating.
     */
    boolean freeScrolling;
    /**
     * Milliseconds the last frame spent updating; updateFrame waits out the rest of 100 ms.
     */
    long frameDelta;
    Thread gameThread;
    /**
     * First tile column and row drawn, derived by centerCamera from the player's screen position.
     */
    int viewStartX;
    int viewStartY;
    /**
     * Actor count found while building a level or read from a save; resetLevel copies it into
     * actorCount.
     */
    int savedActorCount;
    /**
     * Actor indices in draw order, ended by -1; sized 42 for 41 actors plus the end marker.
     */
    byte[] drawOrder;
    boolean[] tileVisible;
    int actorCount;
    /**
     * UI sprite sheets /u0.png to /u10.png, indexed by uiData row 6.
     */
    Image[] uiImages;
    /**
     * Tile where the player appears after a door, -1 when the level's own start position is used.
     */
    int spawnX;
    int spawnY;
    static boolean sfxEnabled;
    /**
     * Camera offset added to world positions to get screen positions; moveCamera and the
     * recentring code keep it between the map's far edge and 0.
     */
    int cameraX;
    int screenCenterX;
    /**
     * Pixels the camera still has to slide horizontally to reach clampCamera's lead position.
     */
    int cameraPan;
    int cameraY;
    int screenCenterY;

    static {
        inGame = false;
        transitioning = false;
        running = true;
        showingHelp = false;
        showingCredits = false;
        helpMode = false;
        soundOn = false;
        // Controls the extra hurt sound in damageActor and the effects switch in the main menu;
        // stored in the options record.
        sfxEnabled = true;
        musicEnabled = false;
        bonusUnlocked = false;
        hardModeUnlocked = false;
        // Sound index for the menu music; playSoundEffect substitutes it whenever its music flag
        // is set.
        menuMusic = 13;
    }

    /**
     * Sets screen-derived sizes and defaults; nothing is loaded until runStartup and resetLevel.
     * For a 176x208 screen: centre 88x104, cameraLead 35, screenTilesX and viewTilesX 7,
     * viewTilesY 8.
     */
    public GameScreen() {
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.frameDelta = 0L;
        this.tileWidth = 24;
        this.tileHeight = 24;
        this.screenCenterX = this.screenWidth / 2;
        this.screenCenterY = this.screenHeight / 2;
        this.cameraLead = this.screenWidth / 5;
        this.screenTilesX = this.screenWidth / this.tileWidth;
        this.viewStartX = 0;
        this.viewStartY = 0;
        this.cameraPan = 0;
        this.actorCount = 40;
        this.damageTrail = 0;
        // Half a tile here; resetLevel later sets a whole tile.
        this.scrollStepX = this.tileWidth / 2;
        this.scrollStepY = this.tileHeight / 2;
        this.effectCount = 0;
        this.keyIdle = true;
        this.keyUpPending = true;
        this.tileSetCount = 1;
        // resetLevel raises this to 243 before loadUiSheet reads the frame table.
        this.uiFrameCount = 202;
        this.levelIndex = 0;
        this.highestLevel = -1;
        this.viewTilesX = this.screenWidth / this.tileWidth;
        this.viewTilesY = this.screenHeight / this.tileHeight;
        this.halfTileHeight = this.tileHeight / 2;
        this.tileTypeCount = 233;
        this.spriteFrameSize = 32;
        this.layerCount = 64;
        this.spriteSheetHeight = 107;
        this.spriteFrames = null;
        this.tableLength = 256;
        this.partCount = 8;
        this.savedCollisionMaps = null;
        this.savedStates = null;
        this.savedActorCount = 0;
        this.effectCapacity = 40;
        this.drawOrder = null;
        this.subtitle = null;
        this.dialogOpen = false;
        this.dialogFollows = false;
        this.pendingDialog = null;
        this.dialogX = 200;
        this.dialogY = 300;
        this.dialogTimer = 0;
        this.dialogActor = -1;
        this.dialogWidth = 0;
        this.dialogHeight = 0;
        this.dialogSpeaker = 0;
        this.dialogLines = null;
        this.dialogUsed = null;
        this.talkIndex = 0;
        this.levelCleared = false;
        this.menuIndex = 0;
        this.tipsEnabled = true;
        this.forward = 0;
        this.backgroundImage = null;
        this.logoImage = null;
        this.introText = null;
        this.titleVisible = true;
        this.introFrame = 0;
        this.logoX = 0;
        this.logoY = 0;
        this.labels = null;
        this.dialogEnabled = false;
        this.onLadder = false;
        this.canMoveLeft = false;
        this.canMoveRight = false;
        this.savedFlags = 0;
        this.savedLevel = 0;
        // -1 marks no door spawn, so restoreLevel uses the start position from levelData.
        this.spawnX = -1;
        this.spawnY = -1;
        this.savedMode = 0;
        this.savedAttack = 2;
        this.savedCharge = 0;
        this.savedHealth = 100;
        this.freeScrolling = false;
        this.frameTime = 0L;
        this.bodyHeight = (byte)((this.tileHeight << 1) + (this.tileHeight >> 1));
        this.uiImages = null;
        this.shakeOffsets = new byte[]{0, 0, 1, 1, 1, 1, 0, 0, 0};
        this.shakeIndex = 0;
        // For a 176-pixel screen: (176 - 70) >> 1 = 53.
        this.healthBarWidth = this.screenWidth - 70 >> 1;
        this.lastKey = 0;
        this.random = new Random();
        // Created here but only started in start(), which must run once since a Thread cannot be
        // started twice.
        this.gameThread = new Thread(this);
    }

    /**
     * Loads the saved game from record "alc" and enters it with the reveal animation; returns
     * false when the record cannot be loaded. The record is 4447 bytes: actor count (2), 41 actor
     * rows of 22 shorts (1804), 66 collision rows of 40 (2640) and the level byte (1).
     */
    private final boolean startGame() {
        String string = "alc";
        // Collision rows go into a local first because resetLevel below builds a fresh
        // collisionMap from levelData; the saved map replaces it afterwards, keeping tiles cleared
        // in play.
        byte[][] arrby = new byte[66][40];
        if (MenuUi.loadFromStore(string, 4447)) {
            this.actors = new int[41][22];
            // Reads run in the reverse of saveGame's write order: level first, then collision rows
            // from 65 down, actor rows from 40 down and the count last. Keep both methods in step
            // when the layout changes.
            this.levelIndex = MenuUi.readByte((byte)0);
            for (int i = 65; i >= 0; --i) {
                arrby[i] = MenuUi.readBytes(40);
            }
            for (int i = 40; i >= 0; --i) {
                this.actors[i] = MenuUi.readInts(22);
                // Refreshes each row's animation fields right after reading it.
                this.updateActor(i);
            }
            this.savedActorCount = MenuUi.readShort(0);
            MenuUi.clearBuffer();
            // Makes keyPressed and keyReleased ignore keys while the level loads and is revealed.
            transitioning = true;
            Image image = null;
            try {
                image = Image.createImage("/za.png");
            } catch (Exception exception) {
                // missing image is tolerated
            }
            boolean[] arrbl = new boolean[]{false, false};
            // Prepares the loading screen, which paint draws while transitioning is set and inGame
            // is not.
            MenuUi.layoutTransition(210L, 16711680, 0, 5, this.screenHeight - 20, this.screenWidth - 10, 10, image, null, null, null, arrbl);
            // reload false keeps the actors just read; resetLevel then takes the camera from row 0
            // instead of calling restoreLevel.
            this.resetLevel(false, false);
            this.collisionMap = arrby;
            inGame = true;
            this.forward = 0;
            // centerCamera sets the first drawn tile and clampCamera eases the view toward the
            // lead position before anything is shown.
            this.centerCamera();
            this.clampCamera();
            // Lets non-player actors settle under gravity before the first visible frame.
            this.updateSprites();
            // Reveal: the band grows 16 pixels per 100 ms frame, e.g. 13 frames for a 208-pixel
            // screen.
            while (this.forward < this.screenHeight) {
                this.forward += 16;
                this.waitFrame(100L);
            }
            // Leaves both flags false; the caller sets inGame to resume play.
            inGame = false;
            transitioning = false;
            return true;
        }
        MenuUi.clearBuffer();
        return false;
    }

    private final void handleDeath() {
        playSfx(2);
        this.lastKey = 0;
        // The x offset depends on facing: +26 when facing right, 26 - 64 = -38 when facing left.
        this.showDialog(this.dialogLines[194], this.actors[0][1] + 26 + (this.actors[0][14] - 1) * 32, this.actors[0][2] + 26, 1000, true, 0);
        byte by = 10;
        // Waits for a key; queuing the line again each frame resets its timer to 1000, so the
        // bubble never closes here.
        while (this.lastKey == 0) {
            this.showDialog(this.dialogLines[194], this.actors[0][1] + 26 + (this.actors[0][14] - 1) * 32, this.actors[0][2] + 26, 1000, true, 0);
            this.updateDialog();
            int n = 0;
            while (n < 3) {
                if (this.damageTrail > 0) {
                    --this.damageTrail;
                }
                ++n;
            }
            this.updateActor(0);
            this.updateEffects();
            this.waitFrame(100L);
            // For the first ten frames, about a second, any key press is discarded, so a key held
            // from play cannot skip the message.
            if (by <= 0) continue;
            --by;
            this.lastKey = 0;
        }
        this.dialogTimer = 0;
        this.dialogOpen = false;
        // restart true drops saved stats and stored levels and rebuilds the actors from levelData.
        this.resetLevel(false, true);
        this.updateSprites();
    }

    /**
     * Writes record "alc" in the order actor count, actor rows 0-40, collision rows 0-65, level
     * byte; startGame reads it back in reverse. Then raises highestLevel if needed and saves the
     * options record too.
     */
    private final void saveGame() {
        MenuUi.allocBuffer(4447);
        // This actorCount comes back as savedActorCount in startGame.
        MenuUi.appendBytes(MenuUi.encodeShort(this.actorCount));
        int n = 0;
        while (n < 41) {
            // Each row is encoded as shorts; with 4447 bytes in all this comes to 44 bytes per
            // row.
            MenuUi.appendBytes(MenuUi.encodeShorts(this.actors[n]));
            ++n;
        }
        n = 0;
        while (n < 66) {
            MenuUi.appendBytes(this.collisionMap[n]);
            ++n;
        }
        MenuUi.appendByte(this.levelIndex);
        MenuUi.saveRecord("alc");
        MenuUi.clearBuffer();
        // Set whenever a game is saved; saveSettings below writes it to the options record.
        musicEnabled = true;
        this.highestLevel = this.levelIndex > this.highestLevel ? this.levelIndex : this.highestLevel;
        this.saveSettings();
    }

    /**
     * Advances one actor's animation: maps its state [11] to an ANI row, steps frame [19] through
     * phases 0 (start), 1 (playing) and 2 (done), and applies state changes tied to finished
     * animations. Actors with types above 100 have no ANI animation and are skipped.
     */
    private final void updateActor(int n) {
        if (this.actors[n][0] > 100) {
            return;
        }
        // State-to-row table for this actor's 13 states; the player uses state + 12 * weapon, e.g.
        // weapon 2 in state 3 gives row 27.
        int[] arrn2 = new int[13];
        switch (this.actors[n][0]) {
            case 0: {
                int n3 = 0;
                while (n3 < 12) {
                    arrn2[n3] = n3 + 12 * this.actors[n][12];
                    ++n3;
                }
                // State 12 for the player maps to the rows from 252, one per weapon mode.
                arrn2[12] = 252 + this.actors[n][12];
                break;
            }
            default: {
                int n4 = 0;
                while (n4 < 12) {
                    // Other actors use state + 12 * (type + 4), e.g. type 1 in state 5 gives row
                    // 65.
                    arrn2[n4] = n4 + 12 * (this.actors[n][0] + 4);
                    ++n4;
                }
            }
        }
        try {
            // Row length includes the end marker, so the last real frame sits at n2 - 2.
            int n2 = this.ANI[this.actors[n][18]].length;
            // An empty row drops the actor back to idle state 0.
            if (n2 == 0) {
                this.actors[n][11] = 0;
                this.actors[n][18] = arrn2[this.actors[n][11]];
                this.actors[n][19] = 0;
            }
            // Type 15 finishing its state 4 animation turns into a pickup: 10% vanish, 10% type
            // 222, 10% 223, 20% 224, 5% 225, 15% 226, 30% 242; each pickup gets health 10 so
            // collectItems accepts it.
            if (this.actors[n][0] == 15 && this.actors[n][11] == 4 && this.actors[n][13] == 2) {
                // a destroyed mine leaves a random pickup behind
                int n6 = this.randomInt(100);
                if (n6 < 10) {
                    this.actors[n][11] = -1;
                    this.actors[n][0] = -1;
                } else if (n6 < 20) {
                    this.actors[n][17] = 10;
                    this.actors[n][0] = 222;
                } else if (n6 < 30) {
                    this.actors[n][17] = 10;
                    this.actors[n][0] = 223;
                } else if (n6 < 50) {
                    this.actors[n][17] = 10;
                    this.actors[n][0] = 224;
                } else if (n6 < 55) {
                    this.actors[n][17] = 10;
                    this.actors[n][0] = 225;
                } else if (n6 < 70) {
                    this.actors[n][17] = 10;
                    this.actors[n][0] = 226;
                } else if (n6 < 100) {
                    this.actors[n][17] = 10;
                    this.actors[n][0] = 242;
                }
            }
            // Type 16 is removed once it reaches state 10.
            if (this.actors[n][0] == 16 && this.actors[n][11] == 10) {
                this.actors[n][0] = -1;
                this.actors[n][11] = -1;
            }
            int n7 = this.actors[n][18];
            int n8 = n2 - 1;
            // A finished row ending in 0 returns to idle; rows ending in -1 keep their last frame
            // until other code sets a new state with phase 0.
            if (this.actors[n][13] == 2 && this.ANI[n7][n8] == 0) {
                this.actors[n][11] = 0;
                this.actors[n][18] = arrn2[this.actors[n][11]];
                this.actors[n][19] = 0;
            }
            // Phase 1 steps one frame per call up to the last real frame, then the next check
            // marks the row done.
            if (this.actors[n][13] == 1 && this.actors[n][19] < n2 - 2) {
                int[] arrn3 = this.actors[n];
                arrn3[19] = arrn3[19] + 1;
            }
            if (this.actors[n][13] == 1 && this.actors[n][19] == n2 - 2) {
                this.actors[n][13] = 2;
            }
            // State 8 while [15] is -1 is held: the phase goes back to 1 and is marked done again
            // on the next call, so the last frame stays.
            if (this.actors[n][11] == 8 && this.actors[n][15] == -1 && this.actors[n][13] == 2) {
                this.actors[n][13] = 1;
            }
            // Once [15] is no longer -1, a finished state 8 or 12 switches to state 9.
            if ((this.actors[n][11] == 8 || this.actors[n][11] == 12) && this.actors[n][15] != -1 && this.actors[n][13] == 2) {
                this.actors[n][11] = 9;
                this.actors[n][13] = 0;
            }
            // A finished state 2 or 11 becomes state 10 once the actor stands on ground.
            if ((this.actors[n][11] == 2 || this.actors[n][11] == 11) && this.onGround(n) && this.actors[n][13] == 2) {
                this.actors[n][11] = 10;
                this.actors[n][13] = 0;
            }
            // Any downward speed forces state 11 and restarts it each call, so a falling actor
            // shows that row's first frame.
            if (this.actors[n][8] < 0) {
                this.actors[n][11] = 11;
                this.actors[n][13] = 0;
            }
            // Type 6 at zero health becomes type 4 with 20 health, and the state table is rebuilt
            // for the new type before the idle row is chosen.
            if (this.actors[n][0] == 6 && this.actors[n][17] <= 0 && this.actors[n][13] == 2) {
                this.actors[n][0] = 4;
                this.actors[n][13] = 0;
                this.actors[n][11] = 0;
                int n9 = 0;
                while (n9 < 12) {
                    arrn2[n9] = n9 + 12 * (this.actors[n][0] + 4);
                    ++n9;
                }
                this.actors[n][19] = 0;
                this.actors[n][17] = 20;
            }
            // Phase 0 starts the row chosen for the current state at its first frame.
            if (this.actors[n][13] == 0) {
                this.actors[n][18] = arrn2[this.actors[n][11]];
                this.actors[n][19] = 0;
                this.actors[n][13] = 1;
            }
            int n10 = this.actors[n][18];
            int n11 = this.ANI[n10].length;
            if (n11 == 0) {
                this.actors[n][11] = 0;
                this.actors[n][18] = arrn2[this.actors[n][11]];
                this.actors[n][19] = 0;
            }
        } catch (Exception exception) {
            // Any bad index, such as state -1 or a frame past the row end, resets to idle with
            // phase 2.
            this.actors[n][11] = 0;
            this.actors[n][18] = arrn2[this.actors[n][11]];
            this.actors[n][19] = 0;
            this.actors[n][13] = 2;
        }
    }

    /**
     * One tick of behaviour for a non-player actor: chasing turns it toward the player, item types
     * only bob, creatures attack when lined up, and otherwise steerActor walks it.
     */
    private final void updateAI(int n) {
        if (this.actors[n][0] < 0) {
            return;
        }
        // A chasing actor faces the player once more than 20 pixels off, and stops chasing when
        // over a screen plus a tile away sideways or more than two tiles apart vertically.
        if (this.actors[n][21] == 1 && this.actors[n][0] != 14) {
            if (this.actors[0][1] + 20 < this.actors[n][1]) {
                this.actors[n][14] = -1;
            } else if (this.actors[0][1] - 20 > this.actors[n][1]) {
                this.actors[n][14] = 1;
            }
            if (Math.abs(this.actors[0][1] - this.actors[n][1]) > this.screenWidth + this.tileWidth || Math.abs(this.actors[n][2] - this.actors[0][2]) > this.tileHeight << 1) {
                this.actors[n][21] = 0;
            }
        }
        // Types 12 and 13 start state 1 or 5 at random on 10% of the ticks when their animation is
        // done.
        if ((this.actors[n][0] == 12 || this.actors[n][0] == 13) && this.randomInt(100) < 10 && this.actors[n][13] == 2) {
            this.actors[n][13] = 0;
            this.actors[n][11] = 1 + this.randomInt(2) * 4;
        }
        // Types 12 and above, except 14, never walk or attack; they return here.
        if (this.actors[n][0] >= 12 && this.actors[n][0] != 14) {
            // The counter runs 0-12, moving y up at ticks 1 and 4 and down at 7 and 10, so the
            // item is back where it started after each 13-tick cycle.
            if (this.actors[n][0] >= 209 && this.actors[n][0] <= 211 || this.actors[n][0] >= 228 && this.actors[n][0] <= 230) {
                // items bob up and down
                ++this.actors[n][19];
                if (this.actors[n][19] == 1) {
                    --this.actors[n][2];
                }
                if (this.actors[n][19] == 4) {
                    --this.actors[n][2];
                }
                if (this.actors[n][19] == 7) {
                    ++this.actors[n][2];
                }
                if (this.actors[n][19] == 10) {
                    ++this.actors[n][2];
                }
                if (this.actors[n][19] > 12) {
                    this.actors[n][19] = 0;
                }
            }
            return;
        }
        // Actors with weapon mode 3 or less start chasing when facing the player within two tiles
        // vertically.
        if (this.actors[n][12] <= 3 && this.actors[n][21] == 0 && Math.abs(this.actors[0][2] - this.actors[n][2]) < this.tileHeight << 1 && (this.actors[0][1] - this.actors[n][1] > 0 && this.actors[n][14] > 0 || this.actors[0][1] - this.actors[n][1] < 0 && this.actors[n][14] < 0)) {
            this.actors[n][21] = 1;
        }
        // Attack window: the actor faces the player, its y minus the player's lies strictly
        // between -5 and 36 (24-pixel tiles), the player is within a screen width, and it either
        // has a melee mode (3 or less) and stands 22-28 pixels away or a ranged mode at any
        // distance.
        if (this.actors[n][0] != 14 && this.actors[n][2] - this.actors[0][2] < this.tileHeight + this.halfTileHeight && this.actors[n][2] - this.actors[0][2] > -5 && Math.abs(this.actors[0][1] - this.actors[n][1]) < this.screenWidth && (this.actors[0][1] - this.actors[n][1] > 0 && this.actors[n][14] > 0 || this.actors[0][1] - this.actors[n][1] < 0 && this.actors[n][14] < 0) && (this.actors[n][12] <= 3 && Math.abs(this.actors[n][1] - this.actors[0][1]) <= 28 && Math.abs(this.actors[n][1] - this.actors[0][1]) >= 22 || this.actors[n][12] > 3)) {
            // Types 2 and 5 attack only on 11 of 100 rolls; the others always do, and a failed
            // roll ends the tick without walking.
            if (this.actors[n][0] != 2 && this.actors[n][0] != 5 || this.randomInt(100) <= 10) {
                this.actors[n][21] = 1;
                if (this.actors[n][13] == 2) {
                    this.actors[n][13] = 0;
                    // State 5 is the attack; spawnEffect creates the matching shot or melee hit.
                    this.actors[n][11] = 5;
                    this.spawnEffect(n);
                }
                return;
            }
            return;
        }
        // Walking continues only when the current animation has finished or the actor is already
        // walking.
        if (this.actors[n][13] != 2 && this.actors[n][11] != 1) {
            return;
        }
        this.steerActor(n);
        if (this.actors[n][13] == 2) {
            this.actors[n][11] = 1;
            this.actors[n][13] = 0;
        }
    }

    /**
     * Tests the tile under the feet, row [7] + [10], in the column under the actor's centre (x
     * plus half a tile); anything below the map counts as ground. Tile 21 is solid only from 7
     * pixels into its column: x 100 gives column 112 / 24 = 4 and 16 pixels in, so solid.
     */
    private final boolean onGround(int actor) {
        int column = (this.actors[actor][1] + this.halfTileHeight) / this.tileWidth;
        if (this.actors[actor][7] + this.actors[actor][10] > this.mapBounds[0][1]) {
            return true;
        }
        if (this.collisionMap[column][this.actors[actor][7] + this.actors[actor][10]] == 1 && (this.tileIds[column][this.actors[actor][7] + this.actors[actor][10]] != 21 || this.actors[actor][1] + this.halfTileHeight - column * this.tileWidth >= 7)) {
            return true;
        }
        return false;
    }

    /**
     * e.g. x 100 in column 4 with step 8: 100 - 96 - 6 = -2 is below 8, so column 3 is checked at
     * both body rows.
     */
    private final boolean canWalkLeft(int actor) {
        if (this.actors[actor][6] - 1 < 0) {
            return false;
        }
        // True when the actor may move left: false at the map edge or when a wall is within the
        // step size.
        if (this.actors[actor][1] - this.actors[actor][6] * this.tileWidth - 6 < this.actors[actor][3] && (this.collisionMap[this.actors[actor][6] - 1][this.actors[actor][7]] != 0 || this.collisionMap[this.actors[actor][6] - 1][this.actors[actor][7] + 1] != 0)) {
            return false;
        }
        return true;
    }

    /**
     * Same test to the right with an 8-pixel margin, checking column [6] + 2: x 106 in column 4
     * gives 120 - 106 - 8 = 6, under a step of 8, so column 6 at both body rows decides.
     */
    private final boolean canWalkRight(int actor) {
        if (this.actors[actor][6] + 1 >= this.mapBounds[0][0]) {
            return false;
        }
        if ((this.actors[actor][6] + 1) * this.tileWidth - this.actors[actor][1] - 8 < this.actors[actor][3] && (this.collisionMap[this.actors[actor][6] + 2][this.actors[actor][7]] != 0 || this.collisionMap[this.actors[actor][6] + 2][this.actors[actor][7] + 1] != 0)) {
            return false;
        }
        return true;
    }

    /**
     * Applies damage: may start the hurt animation, lowers health [17], and on reaching 0 starts
     * death state 4. Actors already at 0 health lose nothing more; type 16 is immune.
     */
    private final void damageActor(int actor, int damage) {
        if (this.actors[actor][0] == 16) {
            return;
        }
        // Idle or walking actors always flinch into state 3; busier ones flinch one time in ten.
        if (this.actors[actor][11] <= 1 || this.randomInt(10) == 0) {
            this.actors[actor][13] = 0;
            this.actors[actor][11] = 3;
        }
        // bonusUnlocked keeps the player's health unchanged, though the flinch above still plays.
        if (bonusUnlocked && actor == 0) {
            return;
        }
        if (this.actors[actor][17] > 0) {
            if (actor == 0) {
                // For the player the lost health is added to damageTrail, which the health bar
                // shows as a shrinking trail.
                this.damageTrail += damage;
                // Sound 1 for a fatal hit, 0 otherwise, decided before health is reduced.
                if (this.actors[actor][17] - damage <= 0) {
                    playSfx(1);
                } else {
                    playSfx(0);
                }
                if (sfxEnabled) {
                    SoundPlayer.playHurt();
                }
            }
            this.actors[actor][17] -= damage;
            if (this.actors[actor][17] <= 0) {
                this.actors[actor][11] = 4;
                this.actors[actor][13] = 0;
                // A destroyed type 15 frees its row and the rows above and below in collisionMap
                // so actors can pass.
                if (this.actors[actor][0] == 15) {
                    this.collisionMap[this.actors[actor][6]][this.actors[actor][7]] = 0;
                    this.collisionMap[this.actors[actor][6]][this.actors[actor][7] + 1] = 0;
                    this.collisionMap[this.actors[actor][6]][this.actors[actor][7] - 1] = 0;
                    if (actor != 0) {
                        playSfx(10);
                    }
                    return;
                }
                if (actor != 0) {
                    playSfx(8);
                }
            }
        }
    }

    /**
     * Now and then places a type 16 actor one row above a random visible tile with id 103, 104 or
     * 135-140 other than 138. It runs once per updated actor per frame at detail 2, so its 1 in 75
     * chance adds up over the actors near the player.
     */
    private final void spawnPickup() {
        int n;
        // Trailing removed rows are dropped first so their slots can be reused.
        while (this.actors[this.actorCount - 1][0] == -1) {
            --this.actorCount;
        }
        // No spawns once 30 rows are in use, leaving room in the 41-row table.
        if (this.actorCount >= 30) {
            return;
        }
        if (this.randomInt(75) != 0) {
            return;
        }
        int n2 = -1;
        int n3 = -1;
        for (n = this.viewStartX; n < this.viewStartX + this.viewTilesX; ++n) {
            for (int i = this.viewStartY; i < this.viewStartY + this.viewTilesY; ++i) {
                short val2 = this.tileIds[n][i];
                // Each candidate tile passes on 1 roll in 100; the break leaves only the row loop,
                // so a later column can still replace the pick.
                if (this.randomInt(100) != 0 || val2 != 103 && val2 != 104 && (val2 < 135 || val2 > 140 || val2 == 138)) continue;
                n2 = n;
                n3 = i - 1;
                break;
            }
        }
        if (n2 >= 0 && n3 >= 0) {
            n = this.actorCount;
            ++this.actorCount;
            this.actors[n][0] = 16;
            this.actors[n][6] = n2;
            this.actors[n][7] = n3;
            this.actors[n][1] = this.actors[n][6] * this.tileWidth;
            // Nine pixels above the top of the row over the chosen tile.
            this.actors[n][2] = this.actors[n][7] * this.tileHeight - 9;
            this.actors[n][8] = 0;
            this.actors[n][5] = 0;
            this.actors[n][21] = 0;
            this.actors[n][20] = 0;
            this.actors[n][17] = 1;
            this.actors[n][14] = -1;
            this.actors[n][15] = 0;
            this.actors[n][9] = 1;
            this.actors[n][10] = 2;
            this.actors[n][11] = 0;
            this.actors[n][13] = 0;
            this.actors[n][18] = 0;
            this.actors[n][19] = 0;
            this.actors[n][3] = 0;
            this.actors[n][4] = 0;
            this.actors[n][12] = 0;
            this.actors[n][16] = 0;
            this.actors[n][5] = 0;
        }
    }

    /**
     * Occasionally adds a type 14 actor just out of sight, searching from 6 tiles left and above
     * the view to 9 right and 8 below, clamped to the map.
     */
    private final void spawnEnemy() {
        // On 1 call in 1000 the last row is given back if it holds a removed actor or a type 14.
        if (this.randomInt(1000) == 0 && (this.actors[this.actorCount - 1][0] == 14 || this.actors[this.actorCount - 1][0] == -1)) {
            --this.actorCount;
        }
        if (this.actorCount >= 30) {
            return;
        }
        if (this.randomInt(150) != 0) {
            return;
        }
        int n4 = -1;
        int n5 = -1;
        int n3 = this.viewStartX - 6 >= 0 ? this.viewStartX - 6 : 0;
        int n8 = this.viewStartX + this.viewTilesX + 9 < this.mapBounds[0][0] ? this.viewStartX + this.viewTilesX + 9 : this.mapBounds[0][0];
        int n9 = this.viewStartY - 6 >= 0 ? this.viewStartY - 6 : 0;
        int n10 = this.viewStartY + this.viewTilesY + 8 <= this.mapBounds[0][1] ? this.viewStartY + this.viewTilesY + 8 : this.mapBounds[0][1];
        for (int n2 = n3; n2 < n8; ++n2) {
            for (int n6 = n9; n6 < n10; ++n6) {
                // spawn off screen, on two free tiles above solid ground
                if ((n2 < this.viewStartX || n2 > this.viewStartX + this.viewTilesX + 3) && (n6 < this.viewStartY || n6 > this.viewStartY + this.viewTilesY + 2) && this.collisionMap[n2][n6] == 0 && this.collisionMap[n2][n6 + 1] == 0 && this.collisionMap[n2][n6 + 2] > 0 && this.randomInt(100) == 0) {
                    n4 = n2;
                    n5 = n6;
                    break;
                }
            }
        }
        if (n4 == -1 || n5 == -1) {
            return;
        }
        int n11 = this.actorCount;
        // A dead type 14 in either of the last two rows is reused instead of growing the table.
        if (this.actors[this.actorCount - 2][0] == 14 && this.actors[this.actorCount - 2][17] <= 0) {
            n11 = this.actorCount - 2;
        } else if (this.actors[this.actorCount - 1][0] == 14 && this.actors[this.actorCount - 1][17] <= 0) {
            n11 = this.actorCount - 1;
        } else {
            ++this.actorCount;
        }
        this.actors[n11][0] = 14;
        this.actors[n11][6] = n4;
        this.actors[n11][7] = n5;
        this.actors[n11][1] = this.actors[n11][6] * this.tileWidth;
        this.actors[n11][2] = this.actors[n11][7] * this.tileHeight;
        this.actors[n11][8] = 0;
        this.actors[n11][5] = 0;
        this.actors[n11][21] = 0;
        this.actors[n11][20] = 0;
        this.actors[n11][17] = 1;
        this.actors[n11][14] = 1;
        this.actors[n11][15] = 0;
        this.actors[n11][9] = 1;
        this.actors[n11][10] = 2;
        this.actors[n11][11] = 0;
        this.actors[n11][13] = 0;
        this.actors[n11][18] = 0;
        this.actors[n11][19] = 0;
        // Walking step of 2 to 5 pixels.
        this.actors[n11][3] = this.randomInt(4) + 2;
        this.actors[n11][4] = 0;
        this.actors[n11][12] = 0;
        this.actors[n11][16] = 0;
        this.actors[n11][5] = 0;
    }

    /**
     * Runs gravity and tile sync 20 times for every actor but the player, so actors placed at
     * level load drop onto the ground before the first frame is drawn.
     */
    private final void updateSprites() {
        int n = 0;
        while (n < 20) {
            int n2 = 1;
            while (n2 < this.actorCount) {
                this.updateFallState(n2);
                this.syncTileCoords(n2);
                ++n2;
            }
            ++n;
        }
    }

    /**
     * Carries the player sideways while a jump is in progress (onLadder set): each frame it moves
     * [3] pixels in the facing direction and shifts the camera the other way by the same amount.
     */
    private final void walkActor(int n) {
        if (n != 0) {
            return;
        }
        // Landing ends the jump: on ground with no vertical speed.
        if (this.onGround(n) && this.actors[n][8] == 0 && this.onLadder) {
            this.onLadder = false;
        }
        if (this.onLadder) {
            int n2;
            if (this.actors[n][14] == -1) {
                this.canMoveLeft = this.canWalkLeft(n);
                if (!this.canMoveLeft) {
                    // Blocked on the left: x snaps to the middle of its column, e.g. x 100 in
                    // column 4 moves by 100 - 96 - 12 = -8, to 108.
                    n2 = this.actors[n][1] - this.actors[n][6] * this.tileWidth - (this.tileWidth >> 1);
                    this.moveCamera(n2, 0);
                    this.actors[n][1] = this.actors[n][1] - n2;
                    return;
                }
                this.moveCamera(this.actors[n][3], 0);
                this.actors[n][1] = this.actors[n][1] - this.actors[n][3];
            } else if (this.actors[n][14] == 1) {
                this.canMoveRight = this.canWalkRight(n);
                if (this.canMoveRight) {
                    this.moveCamera(-this.actors[n][3], 0);
                    this.actors[n][1] = this.actors[n][1] + this.actors[n][3];
                    return;
                }
                // Blocked on the right: x also snaps to the column middle, (column + 1) * 24 - 12.
                n2 = (this.actors[n][6] + 1) * this.tileWidth - this.actors[n][1] - (this.tileWidth >> 1);
                this.moveCamera(-n2, 0);
                this.actors[n][1] = this.actors[n][1] + n2;
            }
        }
    }

    /**
     * Returns up to max indices of live actors other than actor whose x and y each differ by less
     * than range, in table order with unused slots -1, or null when none is found.
     */
    private final int[] findNearbyActors(int actor, int max, int range) {
        int[] found = new int[max];
        int i = 0;
        while (i < max) {
            found[i] = -1;
            ++i;
        }
        int count = 0;
        int other = 0;
        // Removed actors (type below 0) are skipped.
        while (other < this.actorCount && count < max) {
            if (other != actor && this.actors[other][0] >= 0 && Math.abs(this.actors[actor][1] - this.actors[other][1]) < range && Math.abs(this.actors[actor][2] - this.actors[other][2]) < range) {
                found[count] = other;
                ++count;
            }
            ++other;
        }
        if (count > 0) {
            return found;
        }
        return null;
    }

    /**
     * Moves a walking actor one step and turns it at walls and ledges; when it is not chasing
     * ([21] 0) it also idles and turns at random.
     */
    private final void steerActor(int n) {
        if (this.actors[n][21] == 0) {
            // Idle: each call restarts the idle animation, with a 10% chance to turn and 5% to
            // mark it done, which lets updateAI switch to walking.
            if (this.actors[n][11] == 0) {
                this.actors[n][13] = 0;
                if (this.randomInt(100) < 10) {
                    this.actors[n][14] = -1 * this.actors[n][14];
                }
                if (this.randomInt(100) < 5) {
                    this.actors[n][13] = 2;
                }
                return;
            }
            // Walking: 1% chance to stop, and 1% to turn and stop.
            if (this.randomInt(100) == 0) {
                this.actors[n][11] = 0;
                this.actors[n][13] = 0;
                return;
            }
            if (this.randomInt(100) == 0) {
                this.actors[n][14] = -this.actors[n][14];
                this.actors[n][11] = 0;
                this.actors[n][13] = 0;
                return;
            }
        }
        if (this.actors[n][6] > 0 && this.actors[n][14] < 0) {
            // Steps left only if the way is open and the tile at foot level under its current
            // column is not free; otherwise it turns right and stops chasing.
            if (this.canWalkLeft(n) && this.collisionMap[this.actors[n][6]][this.actors[n][7] + this.actors[n][10]] != 0) {
                this.actors[n][1] = this.actors[n][1] - this.actors[n][3];
            } else {
                this.actors[n][21] = 0;
                this.actors[n][14] = 1;
            }
        } else {
            this.actors[n][14] = 1;
        }
        // This check runs in the same call and sees any turn made just above.
        if (this.actors[n][6] < this.mapBounds[0][0] - 1 && this.actors[n][14] > 0) {
            // To the right, ground is tested one body width ahead, at column [6] + [9].
            if (this.canWalkRight(n) && this.collisionMap[this.actors[n][6] + this.actors[n][9]][this.actors[n][7] + this.actors[n][10]] != 0) {
                this.actors[n][1] = this.actors[n][1] + this.actors[n][3];
            } else {
                this.actors[n][21] = 0;
                this.actors[n][14] = -1;
            }
        } else {
            this.actors[n][14] = -1;
        }
    }

    /**
     * Reads a signed byte as 0-255, e.g. (byte) -56 gives 200.
     */
    private static int toUnsigned(byte value) {
        return value & 0xFF;
    }

    /**
     * Counts down impact frames; drawEffects adds [8] to the base frame. The first tick comes in
     * the same update that sets 3, so an impact shows base + 2, then base + 1, then disappears.
     */
    private final void tickEffect(int effect) {
        --this.effects[effect][8];
    }

    /**
     * Keeps the single speech bubble: while open it follows its actor, is clamped onto the screen
     * and counts down; when a line is pending it builds the bubble through MenuUi and places it in
     * the same call.
     */
    private final void updateDialog() {
        if (!this.dialogEnabled) {
            return;
        }
        if (this.dialogOpen) {
            if (this.dialogFollows) {
                // Centred over the actor, 10 pixels right of centre, and raised by its height plus
                // 12.
                this.dialogX = this.actors[this.dialogActor][1] - ((this.dialogWidth >> 1) - 10);
                this.dialogY = this.actors[this.dialogActor][2] - (this.dialogHeight + 12);
                // Lowered by 18 for types 12 and 13 and for a crouching actor; type 12 also shifts
                // 18 left.
                if (this.actors[this.dialogActor][0] == 12 || this.actors[this.dialogActor][0] == 13 || this.actors[this.dialogActor][15] == -1) {
                    this.dialogY += 18;
                }
                if (this.actors[this.dialogActor][0] == 12) {
                    this.dialogX -= 18;
                }
                // A dying speaker other than the player closes the bubble at once.
                if (this.actors[this.dialogActor][17] <= 0 && this.dialogActor != 0) {
                    this.dialogTimer = 0;
                    this.dialogOpen = false;
                    MenuUi.releaseMenuData();
                    return;
                }
            }
            MenuUi.menuX = this.cameraX + this.dialogX;
            MenuUi.menuY = this.cameraY + this.dialogY;
            if (MenuUi.menuX <= 0) {
                MenuUi.menuX = 1;
            }
            if (MenuUi.menuY <= 0) {
                MenuUi.menuY = 1;
            }
            // Keeps the box inside the screen, then moves it right of the 25x20 corner where the
            // HUD icon sits.
            if (MenuUi.menuX + this.dialogWidth > this.screenWidth) {
                MenuUi.menuX = this.screenWidth - this.dialogWidth;
            }
            if (MenuUi.menuY + this.dialogHeight > this.screenHeight) {
                MenuUi.menuY = this.screenHeight - this.dialogHeight;
            }
            if (MenuUi.menuX < 25 && MenuUi.menuY < 20) {
                MenuUi.menuX = 25;
            }
            MenuUi.layoutMenu(this.dialogWidth, this.dialogHeight);
            // Closes when tips are off, or, once fewer than 30 ticks remain, when the actor has
            // started or stopped attacking (state 5 or 12) since the line was queued.
            if (!this.tipsEnabled || this.dialogTimer < 30 && ((this.actors[this.dialogActor][11] == 5 || this.actors[this.dialogActor][11] == 12) && this.dialogSpeaker != 5 && this.dialogSpeaker != 12 || this.actors[this.dialogActor][11] != 5 && this.actors[this.dialogActor][11] != 12 && (this.dialogSpeaker == 5 || this.dialogSpeaker == 12))) {
                this.dialogOpen = false;
                MenuUi.releaseMenuData();
            }
            // Zeroing the timer closes the bubble when its actor nears a screen edge.
            if (this.actors[this.dialogActor][1] + this.cameraX <= this.tileWidth || this.actors[this.dialogActor][1] + this.cameraX >= this.screenWidth - this.tileWidth || this.actors[this.dialogActor][2] + this.cameraY <= this.tileHeight || this.actors[this.dialogActor][2] + this.cameraY >= this.screenHeight - (this.tileHeight << 1)) {
                this.dialogTimer = 0;
            }
            if (this.dialogTimer <= 0) {
                this.dialogOpen = false;
                MenuUi.releaseMenuData();
                return;
            }
            --this.dialogTimer;
        } else if (this.dialogTimer > 0 && this.tipsEnabled) {
            int n = this.screenCenterX;
            // Starting width is half the screen plus 40, 20 more on screens under 170 pixels; 176
            // wide gives 128.
            if (this.screenWidth < 170) {
                n += 20;
            }
            if (this.pendingDialog == null) {
                this.dialogTimer = 0;
                return;
            }
            MenuUi.releaseMenuData();
            this.dialogOpen = true;
            this.dialogWidth = n + 40;
            this.dialogHeight = this.screenHeight;
            // Centres the box on the anchor and puts it above, before MenuUi lays out the text.
            this.dialogX -= this.dialogWidth >> 1;
            this.dialogY -= this.dialogHeight + 5;
            MenuUi.setupTextMenu(this.pendingDialog, 100, this.cameraX + this.dialogX, this.cameraY + this.dialogY, this.dialogWidth, this.dialogHeight, false, true, true, null, 16777215, 16777215, 16777215);
            // Shrinks the box to the size MenuUi measured for the wrapped text.
            this.dialogWidth = MenuUi.maxRowEnd + MenuUi.contentPadLeft + MenuUi.contentPadRight;
            this.dialogHeight = MenuUi.menuHeight;
            this.pendingDialog = null;
            // dialogOpen is now true, so this call takes the open branch and clamps the new bubble
            // in the same tick.
            this.updateDialog();
        }
    }

    /**
     * Cuts a width x height piece of image with its top-left at (-x, -y). When colour's top byte
     * is not 0xFF the piece is drawn into a new mutable image and mirror has no effect; otherwise
     * createImage's region form is used, mirrored when mirror is 1. Returns null on any failure.
     */
    private static Image cropImage(int width, int height, int x, int y, int colour, int mirror, Image image) {
        Image cropped = null;
        try {
            int transform = Sprite.TRANS_NONE;
            if (mirror == 1) {
                transform = Sprite.TRANS_MIRROR;
            }
            if ((colour & 0xFF000000) != 0xFF000000) {
                cropped = Image.createImage(width, height);
                Graphics graphics = cropped.getGraphics();
                graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                cropped = Image.createImage(image, -x, -y, width, height, transform);
            }
        } catch (Exception exception) {
            return null;
        }
        return cropped;
    }

    /**
     * Fills actors for levelIndex and places the camera: a level left through a door resumes its
     * stored table with the player moved to the door's spawn tile; any other level is built from
     * its actor records in levelData.
     */
    private final void restoreLevel() {
        if (this.savedStates != null && this.savedStates[this.levelIndex] != null) {
            this.actors = this.savedStates[this.levelIndex];
            this.actors[0][21] = this.savedFlags;
            this.actors[0][6] = this.spawnX;
            this.actors[0][7] = this.spawnY;
            // Pixel position from the spawn tile, e.g. tile (10, 5) gives (240, 120).
            this.actors[0][1] = this.actors[0][6] * this.tileWidth;
            this.actors[0][2] = this.actors[0][7] * this.tileHeight;
            this.actors[0][12] = this.savedMode;
            this.actors[0][5] = this.savedCharge;
            this.actors[0][17] = this.savedHealth;
            this.actors[0][16] = this.savedAttack;
            this.actors[0][11] = 0;
            this.actors[0][13] = 0;
            this.actors[0][15] = 0;
            this.cameraPan = 0;
            // Puts the player one tile in from the left and at half-screen height, then clamps so
            // the map's right and bottom edges are not passed and the offset is not positive;
            // player x 240 gives -216.
            this.cameraX = - this.actors[0][1] + this.tileWidth;
            this.cameraY = - this.actors[0][2] + this.screenHeight - this.screenCenterY;
            if (this.mapBounds[0][0] * this.tileWidth + this.cameraX < this.screenWidth) {
                this.cameraX = this.screenWidth - this.mapBounds[0][0] * this.tileWidth;
            }
            if (this.mapBounds[0][1] * this.tileHeight + this.cameraY < this.screenHeight) {
                this.cameraY = this.screenHeight - this.mapBounds[0][1] * this.tileHeight;
            }
            if (this.cameraX > 0) {
                this.cameraX = 0;
            }
            if (this.cameraY > 0) {
                this.cameraY = 0;
            }
            this.centerCamera();
            this.updateActor(0);
            MenuUi.tickTransition(1L);
            // savedActorCount takes actorCount, which resetLevel has just set to 40.
            this.savedActorCount = this.actorCount;
            return;
        }
        this.actors = null;
        // One row more than actorCount, the 41-row table that saveGame and startGame expect.
        this.actors = new int[this.actorCount + 1][22];
        int n4 = 0;
        int n5 = -1;
        int n6 = 3;
        // level data holds three bytes per actor: x, y and type
        while (n6 < this.actorCount + 3 + 1) {
            // A zero type byte ends the list, as does reaching actorCount; savedActorCount counts
            // the rows built, records minus the second records of doors (n4).
            if (this.levelData[n6 * 3 + 2] == 0 || n6 - 3 == this.actorCount) {
                this.savedActorCount = n6 - 3 - n4;
                break;
            }
            ++n5;
            // Type bytes are stored one higher than the type; negative bytes are read as 256 plus
            // the value without that shift, e.g. -30 gives type 226.
            if (this.levelData[n6 * 3 + 2] > 0) {
                this.actors[n5][0] = this.levelData[n6 * 3 + 2] - 1;
            } else {
                this.actors[n5][0] = 256 + this.levelData[n6 * 3 + 2];
            }
            this.actors[n5][6] = this.levelData[n6 * 3];
            // The record's row is two below the actor's top row.
            this.actors[n5][7] = this.levelData[n6 * 3 + 1] - 2;
            this.actors[n5][1] = this.actors[n5][6] * this.tileWidth;
            this.actors[n5][2] = this.actors[n5][7] * this.tileHeight;
            this.actors[n5][8] = 0;
            this.actors[n5][5] = 0;
            this.actors[n5][21] = 0;
            this.actors[n5][20] = 0;
            this.actors[n5][14] = -1;
            this.actors[n5][15] = 0;
            this.actors[n5][9] = 1;
            this.actors[n5][10] = 2;
            // State 11 with phase 0, so every actor starts in its falling row until it lands.
            this.actors[n5][11] = 11;
            this.actors[n5][13] = 0;
            this.actors[n5][18] = 0;
            this.actors[n5][19] = 0;
            switch (this.actors[n5][0]) {
                case 0: {
                    if (this.spawnX >= 0 && this.spawnY >= 0) {
                        this.actors[n5][6] = this.spawnX;
                        this.actors[n5][7] = this.spawnY;
                    } else {
                        this.actors[n5][6] = this.levelData[n6 * 3];
                        this.actors[n5][7] = this.levelData[n6 * 3 + 1] - 2;
                    }
                    this.actors[n5][1] = this.actors[n5][6] * this.tileWidth;
                    this.actors[n5][2] = this.actors[n5][7] * this.tileHeight;
                    this.actors[n5][3] = 8;
                    this.actors[n5][4] = 8;
                    this.actors[0][12] = this.savedMode;
                    this.actors[0][5] = this.savedCharge;
                    this.actors[n5][16] = this.savedAttack;
                    this.actors[n5][17] = this.savedHealth;
                    this.actors[n5][21] = this.savedFlags;
                    // Entering a later level than the one last left: on levels 2, 5, 7, 9 and 11
                    // the stored levels and the key bits are discarded.
                    if (this.savedLevel >= this.levelIndex) break;
                    switch (this.levelIndex) {
                        case 2: 
                        case 5: 
                        case 7: 
                        case 9: 
                        case 11: {
                            this.savedStates = null;
                            this.savedFlags = 0;
                            this.actors[n5][21] = 0;
                        }
                    }
                    break;
                }
                case 1: {
                    this.actors[n5][3] = 6;
                    this.actors[n5][4] = 6;
                    this.actors[n5][12] = 0;
                    this.actors[n5][16] = 2;
                    this.actors[n5][17] = 10;
                    break;
                }
                case 2: {
                    this.actors[n5][3] = 6;
                    this.actors[n5][4] = 6;
                    this.actors[n5][12] = 4;
                    this.actors[n5][16] = 9;
                    this.actors[n5][17] = 10;
                    break;
                }
                case 3: {
                    this.actors[n5][3] = 6;
                    this.actors[n5][4] = 6;
                    this.actors[n5][12] = 0;
                    this.actors[n5][16] = 8;
                    this.actors[n5][17] = 15;
                    break;
                }
                case 4: {
                    this.actors[n5][3] = 6;
                    this.actors[n5][4] = 6;
                    this.actors[n5][12] = 0;
                    this.actors[n5][16] = 5;
                    this.actors[n5][17] = 25;
                    break;
                }
                case 5: {
                    this.actors[n5][3] = 6;
                    this.actors[n5][4] = 6;
                    this.actors[n5][12] = 4;
                    this.actors[n5][16] = 7;
                    this.actors[n5][17] = 20;
                    break;
                }
                case 6: {
                    this.actors[n5][3] = 6;
                    this.actors[n5][4] = 6;
                    this.actors[n5][12] = 0;
                    this.actors[n5][16] = 5;
                    this.actors[n5][17] = 50;
                    break;
                }
                case 7: {
                    this.actors[n5][3] = 6;
                    this.actors[n5][4] = 6;
                    this.actors[n5][12] = 5;
                    this.actors[n5][16] = 10;
                    this.actors[n5][17] = 70;
                    break;
                }
                case 8: {
                    this.actors[n5][3] = 3;
                    this.actors[n5][4] = 3;
                    this.actors[n5][12] = 0;
                    this.actors[n5][16] = 12;
                    this.actors[n5][17] = 14;
                    break;
                }
                case 9: {
                    this.actors[n5][3] = 6;
                    this.actors[n5][4] = 6;
                    this.actors[n5][12] = 0;
                    this.actors[n5][16] = 3;
                    this.actors[n5][17] = 10;
                    break;
                }
                case 10: {
                    this.actors[n5][3] = 6;
                    this.actors[n5][4] = 6;
                    this.actors[n5][12] = 0;
                    this.actors[n5][16] = 5;
                    this.actors[n5][17] = 10;
                    break;
                }
                case 11: {
                    this.actors[n5][3] = 3;
                    this.actors[n5][4] = 3;
                    this.actors[n5][12] = 0;
                    this.actors[n5][16] = 9;
                    this.actors[n5][17] = 50;
                    break;
                }
                case 12: {
                    // Types 12 and 13 sit lower, move into the next row and have 1 health.
                    this.actors[n5][2] = this.actors[n5][7] * this.tileHeight + 10;
                    this.actors[n5][1] -= 2;
                    ++this.actors[n5][7];
                    this.actors[n5][17] = 1;
                    break;
                }
                case 13: {
                    this.actors[n5][2] = this.actors[n5][7] * this.tileHeight + 13;
                    ++this.actors[n5][7];
                    this.actors[n5][17] = 1;
                    break;
                }
                case 15: {
                    this.actors[n5][3] = 0;
                    this.actors[n5][4] = 0;
                    this.actors[n5][12] = 0;
                    this.actors[n5][14] = -1;
                    this.actors[n5][16] = 0;
                    this.actors[n5][17] = 14;
                    // Type 15 blocks its two tiles with code 2 until damageActor clears them.
                    this.collisionMap[this.actors[n5][6]][this.actors[n5][7]] = 2;
                    this.collisionMap[this.actors[n5][6]][this.actors[n5][7] + 1] = 2;
                    break;
                }
                case 100: 
                case 101: 
                case 102: {
                    // doors take a second record holding the target level and spawn point
                    this.actors[n5][17] = 1;
                    // Door types 100-102 become 101-103, the values handleInput matches against
                    // key bits 1, 2 and 4.
                    ++this.actors[n5][0];
                    this.actors[n5][3] = 0;
                    this.actors[n5][4] = 0;
                    this.actors[n5][12] = 0;
                    this.actors[n5][16] = 0;
                    this.actors[n5][6] = this.levelData[n6 * 3];
                    this.actors[n5][7] = this.levelData[n6 * 3 + 1];
                    this.actors[n5][1] = this.actors[n5][6] * this.tileWidth;
                    this.actors[n5][2] = this.actors[n5][7] * this.tileHeight;
                    // The next record is the door's second record: its type byte is the target
                    // code (level + 110, so 113 means level 3) and its x and y the spawn tile
                    // there; n6 moves past it.
                    this.actors[n5][21] = this.levelData[++n6 * 3 + 2];
                    this.actors[n5][3] = this.levelData[n6 * 3];
                    this.actors[n5][4] = this.levelData[n6 * 3 + 1];
                    ++n4;
                    break;
                }
                default: {
                    this.actors[n5][17] = 1;
                    this.actors[n5][3] = 0;
                    this.actors[n5][4] = 0;
                    this.actors[n5][12] = 0;
                    this.actors[n5][16] = 0;
                    this.actors[n5][14] = -1;
                }
            }
            // Sets the first animation row for the new actor.
            this.updateActor(n5);
            ++n6;
        }
        this.cameraPan = 0;
        this.cameraX = - this.actors[0][1] + this.tileWidth;
        this.cameraY = - this.actors[0][2] + this.screenHeight - this.screenCenterY;
        if (this.mapBounds[0][0] * this.tileWidth + this.cameraX < this.screenWidth) {
            this.cameraX = this.screenWidth - this.mapBounds[0][0] * this.tileWidth;
        }
        if (this.mapBounds[0][1] * this.tileHeight + this.cameraY < this.screenHeight) {
            this.cameraY = this.screenHeight - this.mapBounds[0][1] * this.tileHeight;
        }
        if (this.cameraX > 0) {
            this.cameraX = 0;
        }
        if (this.cameraY > 0) {
            this.cameraY = 0;
        }
        this.centerCamera();
        MenuUi.tickTransition(1L);
    }

    /**
     * Reads 6144 bytes from /ca.png once into spriteFrames: for each of 256 frames, 24 bytes,
     * three per part for 8 parts.
     */
    private void loadTiles() {
        int n;
        // Kept across levels; releaseResources clears it.
        if (this.spriteFrames != null) {
            return;
        }
        byte[] arrby = MenuUi.readResource("/ca.png", 0, 6144);
        this.spriteFrames = new byte[this.partCount * 3][this.tableLength];
        int n2 = n = 0;
        while (n2 < 6144) {
            int n3 = 0;
            while (n3 < this.partCount * 3) {
                this.spriteFrames[n3][n] = arrby[n2];
                ++n2;
                ++n3;
            }
            ++n;
        }
    }

    /**
     * Reads 1398 bytes, 233 tile types by 6, from /cc.png into glyphData, six consecutive bytes
     * per type.
     */
    private void loadGlyphSheet() {
        if (this.glyphData != null) {
            return;
        }
        byte[] arrby = MenuUi.readResource("/cc.png", 0, 1398);
        int n2 = this.tileTypeCount;
        this.glyphData = new byte[6][n2];
        int n3 = 0;
        int n4 = 0;
        while (n4 < n2) {
            int n5 = 0;
            while (n5 < 6) {
                this.glyphData[n5][n4] = 0;
                this.glyphData[n5][n4] += GameScreen.toUnsigned(arrby[n3]);
                ++n3;
                ++n5;
            }
            ++n4;
        }
        MenuUi.tickTransition(1L);
    }

    /**
     * Loads the UI frame table once: 7 bytes per frame from /cu.png, 1701 bytes for the 243 frames
     * resetLevel sets. loadTiles runs first so composite frames are ready too.
     */
    private void loadUiSheet() {
        this.loadTiles();
        if (this.uiData != null) {
            return;
        }
        int n2 = this.tileSetCount * this.uiFrameCount;
        this.uiData = new byte[7][n2];
        byte[] arrby = MenuUi.readResource("/cu.png", 0, n2 * 7);
        int n3 = 0;
        int n4 = 0;
        while (n4 < n2) {
            int n5 = 0;
            while (n5 < 7) {
                this.uiData[n5][n4] = arrby[n3];
                ++n3;
                ++n5;
            }
            ++n4;
        }
        MenuUi.tickTransition(1L);
    }

    /**
     * Reads this level's block from /ll0.png, loads the layer blocks from /obg0.png, finds the
     * layer records and marks in tileSeen every tile type they use.
     */
    private final void loadLevelGraphics() {
        this.layerIds = null;
        this.spriteBytes = null;
        this.tileSeen = null;
        this.levelData = null;
        this.spriteBytes = new byte[this.spriteSheetHeight * this.spriteFrameSize];
        this.layerIds = new byte[this.layerCount];
        this.tileSeen = new boolean[this.tileTypeCount + 2];
        // The block starts at levelIndex * 351, e.g. byte 702 for level 2.
        this.levelData = MenuUi.readResource("/ll0.png", this.levelIndex * 351, 351);
        this.spriteBytes = MenuUi.readResource("/obg0.png", 0, this.spriteSheetHeight * this.spriteFrameSize);
        // Records 0-2 are the header and 40 actor records follow, so layers start at record 43; 43
        // + 74 layers = 117 records = 351 bytes.
        int n = this.actorCount + 3;
        this.tileVisible = new boolean[243];
        this.tileVisible[198] = true;
        this.tileVisible[199] = true;
        this.tileVisible[200] = true;
        int n3;
        for (int n2 = 3; n2 < n && (n3 = GameScreen.toUnsigned(this.levelData[n2 * 3 + 2]) - 1) >= 0; ++n2) {
            switch (n3) {
                case 0: {
                    for (int i = 0; i <= 61; ++i) {
                        this.tileVisible[i] = true;
                    }
                    for (int i = 201; i <= 242; ++i) {
                        this.tileVisible[i] = true;
                    }
                    break;
                }
                case 1: {
                    for (int i = 69; i <= 72; ++i) {
                        this.tileVisible[i] = true;
                    }
                    for (int i = 82; i <= 87; ++i) {
                        this.tileVisible[i] = true;
                    }
                    break;
                }
                case 2: {
                    this.tileVisible[62] = true;
                    this.tileVisible[73] = true;
                    this.tileVisible[74] = true;
                    for (int i = 76; i <= 80; ++i) {
                        this.tileVisible[i] = true;
                    }
                    break;
                }
                case 3: {
                    for (int i = 64; i <= 68; ++i) {
                        this.tileVisible[i] = true;
                    }
                    this.tileVisible[73] = true;
                    this.tileVisible[74] = true;
                    this.tileVisible[76] = true;
                    this.tileVisible[91] = true;
                    break;
                }
                case 6: {
                    this.tileVisible[92] = true;
                    this.tileVisible[93] = true;
                    this.tileVisible[94] = true;
                }
                case 4: {
                    for (int i = 81; i <= 90; ++i) {
                        this.tileVisible[i] = true;
                    }
                    break;
                }
                case 5: {
                    this.tileVisible[75] = true;
                    this.tileVisible[77] = true;
                    this.tileVisible[78] = true;
                    this.tileVisible[79] = true;
                    this.tileVisible[80] = true;
                    this.tileVisible[81] = true;
                    this.tileVisible[88] = true;
                    this.tileVisible[90] = true;
                    break;
                }
                case 7: {
                    for (int i = 95; i <= 123; ++i) {
                        this.tileVisible[i] = true;
                    }
                    break;
                }
                case 8: {
                    for (int i = 124; i <= 138; ++i) {
                        this.tileVisible[i] = true;
                    }
                    break;
                }
                case 9: {
                    for (int i = 139; i <= 156; ++i) {
                        this.tileVisible[i] = true;
                    }
                    this.tileVisible[168] = true;
                    this.tileVisible[169] = true;
                    break;
                }
                case 10: {
                    this.tileVisible[140] = true;
                    this.tileVisible[141] = true;
                    this.tileVisible[142] = true;
                    this.tileVisible[150] = true;
                    this.tileVisible[151] = true;
                    this.tileVisible[152] = true;
                    this.tileVisible[153] = true;
                    this.tileVisible[156] = true;
                    for (int i = 157; i <= 167; ++i) {
                        this.tileVisible[i] = true;
                    }
                    break;
                }
                case 11: {
                    for (int i = 170; i <= 188; ++i) {
                        this.tileVisible[i] = true;
                    }
                    break;
                }
                case 12: {
                    for (int i = 193; i <= 197; ++i) {
                        this.tileVisible[i] = true;
                    }
                    break;
                }
                case 13: {
                    for (int i = 189; i <= 192; ++i) {
                        this.tileVisible[i] = true;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        for (int n2 = 0; n2 < 243; ++n2) {
            this.tileVisible[n2] = true;
        }
        // The layer list ends at the first zero id, whose position becomes layerCount.
        for (int n2 = n; n2 < this.layerCount + n; ++n2) {
            this.layerIds[n2 - n] = this.levelData[n2 * 3 + 2];
            if (this.layerIds[n2 - n] == 0) {
                this.layerCount = n2 - n;
                break;
            }
        }
        for (int n2 = 0; n2 < this.tileTypeCount; ++n2) {
            this.tileSeen[n2] = false;
        }
        for (int n2 = n; n2 < this.layerCount + n; ++n2) {
            for (int n4 = 0; n4 < this.spriteFrameSize; ++n4) {
                // Each layer's 32 tile bytes start at (id - 1) * 32 in spriteBytes.
                int n5 = GameScreen.toUnsigned(this.spriteBytes[this.spriteFrameSize * (GameScreen.toUnsigned(this.layerIds[n2 - n]) - 1) + n4]);
                if (n5 > 0) {
                    this.tileSeen[n5] = true;
                    // Some tiles also mark the ids replaceTiles writes when a door opens, so those
                    // images exist before they are needed.
                    if (n5 == 74) {
                        this.tileSeen[36] = true;
                        this.tileSeen[37] = true;
                        this.tileSeen[38] = true;
                        this.tileSeen[39] = true;
                        this.tileSeen[40] = true;
                        this.tileSeen[89] = true;
                    } else if (n5 == 113) {
                        this.tileSeen[107] = true;
                        this.tileSeen[108] = true;
                        this.tileSeen[109] = true;
                        this.tileSeen[110] = true;
                        this.tileSeen[111] = true;
                        this.tileSeen[112] = true;
                    } else if (n5 == 168) {
                        this.tileSeen[202] = true;
                        this.tileSeen[203] = true;
                        this.tileSeen[204] = true;
                        this.tileSeen[205] = true;
                        this.tileSeen[206] = true;
                        this.tileSeen[207] = true;
                    } else if (n5 == 174) {
                        this.tileSeen[196] = true;
                        this.tileSeen[197] = true;
                        this.tileSeen[198] = true;
                        this.tileSeen[199] = true;
                        this.tileSeen[200] = true;
                        this.tileSeen[201] = true;
                    }
                }
            }
        }
        MenuUi.tickTransition(1L);
    }

    /**
     * Builds tileIds and collisionMap from the header and layer records: each layer stamps its 32
     * tiles, four per row, at the record's tile position, later layers over earlier ones, skipping
     * zero tiles and cells outside the map.
     */
    private final void buildCollisionMap() {
        this.collisionMap = null;
        this.tileIds = null;
        this.mapBounds = null;
        int n = this.actorCount + 3;
        this.mapBounds = new byte[4][2];
        // Header: bytes 0 and 1 are map width and height in tiles; bytes 3-8 fill rows 1-3.
        this.mapBounds[0][0] = this.levelData[0];
        this.mapBounds[0][1] = this.levelData[1];
        this.mapBounds[1][0] = this.levelData[3];
        this.mapBounds[1][1] = this.levelData[6];
        this.mapBounds[2][0] = this.levelData[4];
        this.mapBounds[2][1] = this.levelData[7];
        this.mapBounds[3][0] = this.levelData[5];
        this.mapBounds[3][1] = this.levelData[8];
        this.collisionMap = new byte[66][40];
        // Two extra cells each way keep lookups just past the right and bottom edges in range.
        this.tileIds = new short[this.mapBounds[0][0] + 2][this.mapBounds[0][1] + 2];
        int n2 = n;
        while (n2 < this.layerCount + n) {
            int n6 = 0;
            int n7 = 0;
            int n8 = 0;
            // each layer block is a 4-wide grid of tiles
            while (n8 < this.spriteFrameSize) {
                int n9 = this.spriteFrameSize * (GameScreen.toUnsigned(this.layerIds[n2 - n]) - 1) + n8;
                int n10 = this.levelData[3 * n2] + n6;
                int n11 = this.levelData[3 * n2 + 1] + n7;
                if (GameScreen.toUnsigned(this.spriteBytes[n9]) > 0 && n10 >= 0 && n10 <= this.mapBounds[0][0] && n11 >= 0 && n11 <= this.mapBounds[0][1]) {
                    if (GameScreen.toUnsigned(this.spriteBytes[n9]) >= 0) {
                        this.tileIds[n10][n11] = (short)GameScreen.toUnsigned(this.spriteBytes[n9]);
                        short s = this.tileIds[n10][n11];
                        // Solid ids: 1-36, 87, 184, 186, 190, 191, 194 and 209; every other id is
                        // free.
                        if (s > 0 && s <= 36 || s == 87 || s == 184 || s == 186 || s == 190 || s == 191 || s == 194 || s == 209) {
                            this.collisionMap[n10][n11] = 1;
                        } else {
                            this.collisionMap[n10][n11] = 0;
                        }
                    } else {
                        this.collisionMap[n10][n11] = 0;
                    }
                }
                // Moves across four columns, then down a row: tile 5 of a block lands one column
                // and one row from the record's position.
                if (n6 == 3) {
                    ++n7;
                    n6 = 0;
                } else {
                    ++n6;
                }
                ++n8;
            }
            ++n2;
        }
        // A level left through a door gets back its own collision map, with tiles cleared earlier
        // still free.
        if (this.savedCollisionMaps != null && this.savedCollisionMaps[this.levelIndex] != null) {
            this.collisionMap = this.savedCollisionMaps[this.levelIndex];
        }
        MenuUi.tickTransition(1L);
    }

    /**
     * Creates an image per tile type the level uses, cropping it from the sheet /l<n>.png named in
     * glyphData row 5; a sheet is loaded again only when n differs from the previous tile's.
     * Images from an earlier level are kept, unused types set to null, and glyphData is dropped at
     * the end, so loadGlyphSheet must run before the next call.
     */
    private void buildSpriteImages() {
        try {
            if (this.tileImages == null) {
                this.tileImages = new Image[2 * this.tileTypeCount];
            }
            Image image = null;
            byte by = 0;
            int n = 0;
            while (n < this.tileTypeCount) {
                if (this.tileSeen[n] && this.glyphData[2][n] > 0 && this.glyphData[3][n] > 0) {
                    if (this.tileImages[n] == null) {
                        if (n > 0 && this.glyphData[5][n] != by || image == null) {
                            by = this.glyphData[5][n];
                            image = MenuUi.loadImage(new StringBuffer().append("/l").append(this.glyphData[5][n]).append(".png").toString());
                        }
                        int n1 = GameScreen.toUnsigned(this.glyphData[0][n]);
                        int n2 = GameScreen.toUnsigned(this.glyphData[1][n]);
                        byte by2 = this.glyphData[2][n];
                        byte by3 = this.glyphData[3][n];
                        if (this.tileImages[n] == null) {
                            this.tileImages[n] = GameScreen.cropImage(by2, by3, -n1, -n2, 0, 0, image);
                        }
                    }
                } else {
                    this.tileImages[n] = null;
                }
                // Advances the loading screen once per tile type.
                MenuUi.tickTransition(1L);
                ++n;
            }
            this.glyphData = null;
        } catch (Exception exception) {
            // images that fail to load stay null
        }
    }

    /**
     * Loads each UI sheet /u<n>.png at most once, for the frames marked in tileVisible; a sheet
     * that fails to load stays null and drawSprite then fails for its frames.
     */
    private final void loadUiImages() {
        this.loadUiSheet();
        int n = this.tileSetCount * this.uiFrameCount;
        this.uiImages = new Image[11];
        int n2 = 0;
        while (n2 < n) {
            if (this.tileVisible[n2] && this.uiImages[this.uiData[6][n2]] == null) {
                try {
                    this.uiImages[this.uiData[6][n2]] = MenuUi.loadImage(new StringBuffer().append("/u").append(this.uiData[6][n2]).append(".png").toString());
                } catch (Exception exception) {
                    // missing sheet is skipped
                }
            }
            ++n2;
        }
    }

    /**
     * Draws shots and impacts at frame [0] + [8]. A fresh ranged shot, counter 16, stays hidden
     * until its counter drops below 15, and melee hits with frame 0 are never drawn.
     */
    private final void drawEffects(Graphics graphics) {
        int effect = 0;
        while (effect < this.effectCount) {
            if (this.effects[effect][0] > 0 && (this.effects[effect][6] > 1 || this.effects[effect][8] > 0) && this.effects[effect][6] < 15) {
                // Shots going right are mirrored and anchored on their right edge, so x moves
                // right by the frame width.
                int mirrored = this.effects[effect][1] > 0 ? 1 : 0;
                int anchor = this.effects[effect][1] > 0 ? Graphics.RIGHT | Graphics.BOTTOM : Graphics.LEFT | Graphics.BOTTOM;
                this.drawSprite(graphics, 0, this.effects[effect][0] + this.effects[effect][8], this.cameraX + this.effects[effect][2] + mirrored * this.uiData[2][this.effects[effect][0] + this.effects[effect][8]], this.cameraY + this.effects[effect][3], anchor, mirrored);
            }
            ++effect;
        }
    }

    /**
     * Draws one game frame: background fill, visible tiles, actors, shots, then the HUD with
     * health bar, weapon icon, charge bar and key icons, and last the speech bubble.
     */
    private final void drawWorld(Graphics graphics) {
        // Two extra rows and three extra columns past the view, cut to the map size near its far
        // edges.
        int lastRow = this.viewStartY + this.viewTilesY + 2;
        int lastColumn = this.viewStartX + this.viewTilesX + 3;
        if (this.mapBounds[0][1] < this.viewStartY + this.viewTilesY + 4) {
            lastRow = this.mapBounds[0][1];
        }
        if (this.mapBounds[0][0] < this.viewStartX + this.viewTilesX + 5) {
            lastColumn = this.mapBounds[0][0];
        }
        graphics.setColor(9210745);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // Starts one tile early because each loop adds a tile before drawing.
        int tileY = this.cameraY + this.viewStartY * this.tileHeight - this.tileHeight;
        for (int row = this.viewStartY; row <= lastRow; ++row) {
            tileY += this.tileHeight;
            int tileX = this.cameraX + this.viewStartX * this.tileWidth - this.tileWidth;
            for (int column = this.viewStartX; column <= lastColumn; ++column) {
                tileX += this.tileWidth;
                short tile = this.tileIds[column][row];
                if (tile > 0) {
                    try {
                        if (this.detailLevel >= 2 && (tile == 31 || tile == 32)) {
                            // water tiles get a rippling shift row by row
                            graphics.drawImage(this.tileImages[tile], tileX, tileY, Graphics.TOP | Graphics.LEFT);
                            int clipX = graphics.getClipX();
                            int clipY = graphics.getClipY();
                            int clipWidth = graphics.getClipWidth();
                            int clipHeight = graphics.getClipHeight();
                            // Redraws 17 two-pixel strips, rows 3-19 of the tile, each shifted by
                            // the next ripple offset.
                            for (int strip = 3; strip < 20; ++strip) {
                                graphics.setClip(tileX, tileY + strip, this.tileWidth, 2);
                                graphics.drawImage(this.tileImages[tile], tileX + this.shakeOffsets[this.shakeIndex], tileY, Graphics.TOP | Graphics.LEFT);
                                if (this.shakeIndex < this.shakeOffsets.length - 1) {
                                    ++this.shakeIndex;
                                } else {
                                    this.shakeIndex = 0;
                                }
                            }
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        } else {
                            graphics.drawImage(this.tileImages[tile], tileX, tileY, Graphics.TOP | Graphics.LEFT);
                        }
                        // Tile 93 gets one of frames 198-200 drawn over it on about half the
                        // frames.
                        if (tile == 93 && this.randomInt(2) == 0) {
                            int flickerFrame = 198 + this.randomInt(3);
                            int flickerX = flickerFrame == 200 ? tileX - 6 + this.uiData[4][flickerFrame] : tileX - 9 + this.uiData[4][flickerFrame];
                            this.drawSprite(graphics, 0, flickerFrame, flickerX, tileY - 8 + this.uiData[5][flickerFrame], Graphics.TOP | Graphics.LEFT, 0);
                        }
                    } catch (Exception exception) {
                        // tiles without an image are skipped
                    }
                }
            }
        }
        this.drawActors(graphics);
        this.drawEffects(graphics);
        graphics.setColor(0);
        graphics.fillRect(34, 5, this.healthBarWidth, 10);
        graphics.setColor(16763904);
        // Trail first, then health over it: bar width 53 leaves 51 inner pixels, so health 60 with
        // trail 10 draws 35 pixels of trail and 30 of health.
        int pendingWidth = (this.healthBarWidth - 2) * (this.actors[0][17] + this.damageTrail) / 100;
        // A trail that rounds to 0 pixels is drawn 1 wide while the player still has health.
        graphics.fillRect(35, 6, pendingWidth == 0 ? (this.actors[0][17] > 0 ? 1 : 0) : pendingWidth, 8);
        graphics.setColor(16711680);
        graphics.fillRect(35, 6, (this.healthBarWidth - 2) * this.actors[0][17] / 100, 8);
        int icon = 214;
        // The icon switches to 213 while damage is still draining.
        if (this.damageTrail > 0) {
            icon = 213;
        }
        this.drawSprite(graphics, 0, icon, 2, 2, Graphics.TOP | Graphics.LEFT, 0);
        int keyIconY = 2;
        // Weapon icon in the top-right corner; the key icons start just below it.
        if (this.actors[0][12] > 0) {
            switch (this.actors[0][12]) {
                case 1: {
                    icon = 218;
                    break;
                }
                case 2: {
                    icon = 217;
                    break;
                }
                case 3: {
                    icon = 216;
                    break;
                }
                case 4: {
                    icon = 215;
                    graphics.setColor(0);
                    graphics.fillRect(36 + this.healthBarWidth + 2, 5, this.healthBarWidth, 10);
                    graphics.setColor(16746496);
                    // Charge bar right of the health bar, filled from its right end: charge 5 with
                    // 51 inner pixels gives 25 pixels.
                    graphics.fillRect(37 + this.healthBarWidth + (this.healthBarWidth - (this.healthBarWidth - 2) * this.actors[0][5] / 10), 6, (this.healthBarWidth - 2) * this.actors[0][5] / 10, 8);
                    break;
                }
                default: {
                    break;
                }
            }
            this.drawSprite(graphics, 0, icon, this.screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT, 0);
            keyIconY = 2 + this.uiData[3][icon];
        }
        int keyOffset = 0;
        // Key bits 1, 2 and 4 in [21] are set by collectItems.
        byte key1 = (byte)(this.actors[0][21] & 1);
        byte key2 = (byte)(this.actors[0][21] & 2);
        byte key3 = (byte)(this.actors[0][21] & 4);
        // collected key icons stacked below the weapon icon
        if (key1 != 0) {
            // Draws frame 209 without its left 13 pixels by clipping to the rest and offsetting
            // sheet 10 under the clip.
            int srcX = GameScreen.toUnsigned(this.uiData[0][209]) + 13;
            int srcY = GameScreen.toUnsigned(this.uiData[1][209]);
            int iconWidth = this.uiData[2][209] - 13;
            byte iconHeight = this.uiData[3][209];
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(this.screenWidth - 23, keyIconY + 0, iconWidth, iconHeight);
            graphics.drawImage(this.uiImages[10], this.screenWidth - 23 - srcX, keyIconY + 0 - srcY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // Each further key icon overlaps the one above by 4 pixels.
            keyOffset = 0 + (iconHeight - 4);
        }
        if (key2 != 0) {
            int srcX = GameScreen.toUnsigned(this.uiData[0][210]) + 13;
            int srcY = GameScreen.toUnsigned(this.uiData[1][210]);
            int iconWidth = this.uiData[2][210] - 13;
            byte iconHeight = this.uiData[3][210];
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(this.screenWidth - 23, keyIconY + keyOffset, iconWidth, iconHeight);
            graphics.drawImage(this.uiImages[10], this.screenWidth - 23 - srcX, keyIconY + keyOffset - srcY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            keyOffset += iconHeight - 4;
        }
        if (key3 != 0) {
            int srcX = GameScreen.toUnsigned(this.uiData[0][211]) + 13;
            int srcY = GameScreen.toUnsigned(this.uiData[1][211]);
            int iconWidth = this.uiData[2][211] - 13;
            byte iconHeight = this.uiData[3][211];
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(this.screenWidth - 23, keyIconY + keyOffset, iconWidth, iconHeight);
            graphics.drawImage(this.uiImages[10], this.screenWidth - 23 - srcX, keyIconY + keyOffset - srcY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        this.drawOverlay(graphics);
    }

    /**
     * Draws the bubble tail as three dots growing from the speaker's head toward the bubble's
     * lower corner, then has MenuUi paint the bubble; skipped while free scrolling.
     */
    private final void drawOverlay(Graphics graphics) {
        if (this.dialogEnabled && this.tipsEnabled) {
            if (this.dialogOpen && !this.freeScrolling) {
                int n = this.cameraX + this.actors[this.dialogActor][1] + 8;
                int n2 = this.cameraY + this.actors[this.dialogActor][2] - 6;
                if (this.actors[this.dialogActor][0] == 12 || this.actors[this.dialogActor][0] == 13) {
                    n2 += 22;
                }
                if (this.actors[this.dialogActor][15] == -1) {
                    n2 += 16;
                }
                graphics.setColor(0);
                graphics.fillRoundRect(n, n2, 6, 5, 10, 10);
                graphics.setColor(16777215);
                graphics.fillRoundRect(n + 1, n2 + 1, 4, 3, 10, 10);
                int n3 = (this.dialogWidth >> 1) + 5;
                // The middle dot sits halfway between the first dot and the bubble corner.
                int n4 = MenuUi.menuX + MenuUi.menuWidth - n3 + n >> 1;
                int n5 = n2 + MenuUi.menuY + MenuUi.menuHeight - 2 >> 1;
                graphics.setColor(0);
                graphics.fillRoundRect(n4, n5, 8, 7, 10, 10);
                graphics.setColor(16777215);
                graphics.fillRoundRect(n4 + 1, n5 + 1, 6, 5, 10, 10);
                graphics.setColor(0);
                graphics.fillRoundRect(MenuUi.menuX + MenuUi.menuWidth - n3, MenuUi.menuY + MenuUi.menuHeight - 2, 10, 9, 10, 10);
                graphics.setColor(16777215);
                graphics.fillRoundRect(MenuUi.menuX + MenuUi.menuWidth - n3 + 1, MenuUi.menuY + MenuUi.menuHeight - 2 + 1, 8, 7, 10, 10);
                // Font variant 1 for the bubble text and back to 0 after, then the clip goes back
                // to the full screen.
                MenuUi.fontVariant = 1;
                try {
                    MenuUi.paintMenu(graphics);
                } catch (Exception exception) {
                    // bubble text is best effort
                }
                MenuUi.fontVariant = 0;
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
            return;
        }
    }

    /**
     * Draws UI frame frame from its sheet at x, y with the anchor, mirrored when mirrored is
     * nonzero; returns false for a layer other than 0, a frame past 242 or any drawing failure,
     * which drawActors uses to stop drawing parts.
     */
    private final boolean drawSprite(Graphics graphics, int layer, int frame, int x, int y, int anchor, int mirrored) {
        try {
            if (layer != 0) {
                return false;
            }
            int srcX = GameScreen.toUnsigned(this.uiData[0][frame]);
            int srcY = GameScreen.toUnsigned(this.uiData[1][frame]);
            int width = GameScreen.toUnsigned(this.uiData[2][frame]);
            int height = GameScreen.toUnsigned(this.uiData[3][frame]);
            // Frame ranges per sheet: 0-8 sheet 0, 9-61 sheet 1, 62-94 sheet 2, and so on up to
            // 201-242 sheet 10; anything else gives -1 and fails.
            int sheet = frame < 9 ? 0 : (frame < 62 ? 1 : (frame < 95 ? 2 : (frame < 124 ? 3 : (frame < 139 ? 4 : (frame < 170 ? 5 : (frame < 189 ? 6 : (frame < 193 ? 7 : (frame < 198 ? 8 : (frame < 201 ? 9 : (frame < 243 ? 10 : -1))))))))));
            if (mirrored == 0) {
                graphics.drawRegion(this.uiImages[sheet], srcX, srcY, width, height, Sprite.TRANS_NONE, x, y, anchor);
            } else {
                graphics.drawRegion(this.uiImages[sheet], srcX, srcY, width, height, Sprite.TRANS_MIRROR, x, y, anchor);
            }
        } catch (Exception exception) {
            return false;
        }
        return true;
    }

    /**
     * Draws shadows first, then actors in drawOrder up to its -1 marker. Types 0-16 except 14 are
     * built from partCount parts, other types below 100 show one ANI frame, and types above 150
     * with health are drawn as their own UI frame.
     */
    private final void drawActors(Graphics graphics) {
        if (this.detailLevel >= 1) {
            // shadows on the ground below each creature
            int actor = 0;
            while (actor < this.actorCount) {
                // Shadows for living types 0-11 within a screen of the player, or any while free
                // scrolling, on the first solid row two or three rows below the actor's top.
                if (this.actors[actor][0] >= 0 && this.actors[actor][0] < 12 && this.actors[actor][17] > 0 && (Math.abs(this.actors[0][1] - this.actors[actor][1]) < this.screenWidth && Math.abs(this.actors[0][2] - this.actors[actor][2]) < this.screenHeight || this.freeScrolling)) {
                    int shadowX = this.cameraX + this.actors[actor][1] + (this.actors[actor][9] << 3);
                    if (this.collisionMap[this.actors[actor][6]][this.actors[actor][7] + 2] == 1) {
                        this.drawSprite(graphics, 0, 219, shadowX, this.cameraY + (this.actors[actor][7] + 2) * this.tileHeight + this.halfTileHeight + 1, Graphics.HCENTER | Graphics.VCENTER, 0);
                    } else if (this.collisionMap[this.actors[actor][6]][this.actors[actor][7] + 3] == 1) {
                        this.drawSprite(graphics, 0, 219, shadowX, this.cameraY + (this.actors[actor][7] + 3) * this.tileHeight + this.halfTileHeight + 1, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                }
                ++actor;
            }
        }
        byte actor = this.drawOrder[0];
        for (int order = 0; order < this.actorCount && actor >= 0; ++order, actor = this.drawOrder[order]) {
            int anchor;
            int partDirection;
            int mirrored;
            if (this.actors[actor][14] > 0) {
                mirrored = 1;
                partDirection = -1;
                anchor = Graphics.RIGHT | Graphics.BOTTOM;
            } else {
                partDirection = 1;
                mirrored = 0;
                anchor = Graphics.LEFT | Graphics.BOTTOM;
            }
            // Facing right mirrors the part offsets (partDirection = -1) and anchors at the right
            // instead of the left, so the flipped parts line up.
            int x = this.cameraX + this.actors[actor][1] + this.actors[actor][9] * 12;
            int y = this.cameraY + this.actors[actor][2] + this.bodyHeight + 2;
            try {
                if (this.actors[actor][0] <= 16 && this.actors[actor][0] != 14) {
                    // creatures are assembled from several sprite parts
                    short frame = this.ANI[this.actors[actor][18]][this.actors[actor][19]];
                    for (int part = 0; part < this.partCount; ++part) {
                        try {
                            // The first part that fails to draw ends this actor's parts.
                            if (!this.drawSprite(graphics, 0, GameScreen.toUnsigned(this.spriteFrames[3 * part + 2][frame]), x + partDirection * this.spriteFrames[3 * part][frame], y + this.spriteFrames[3 * part + 1][frame], anchor, mirrored)) break;
                        } catch (Exception exception) {
                            break;
                        }
                    }
                    continue;
                }
                if (this.actors[actor][0] < 100) {
                    try {
                        this.drawSprite(graphics, 0, this.ANI[this.actors[actor][18]][this.actors[actor][19]], x, y - 2, Graphics.HCENTER | Graphics.VCENTER, mirrored);
                    } catch (Exception exception) {
                        // missing frame is skipped
                    }
                } else if (this.actors[actor][17] > 0 && this.actors[actor][0] > 150) {
                    this.drawSprite(graphics, 0, this.actors[actor][0], x + this.uiData[4][this.actors[actor][0]], y + this.uiData[5][this.actors[actor][0]], Graphics.HCENTER | Graphics.BOTTOM, 0);
                }
            } catch (Exception exception) {
                // actor is skipped this frame
            }
        }
    }

    /**
     * Shows the credits text with the /lo.png logo until MenuUi's select loop ends, then returns
     * to the main menu; reached from updateFrame when the last level is cleared.
     */
    private final void showCredits() {
        inGame = false;
        inMainMenu = false;
        transitioning = false;
        showingHelp = true;
        showingCredits = true;
        Image image = null;
        try {
            image = MenuUi.loadImage("/lo.png");
        } catch (Exception exception) {
            // shown without a logo
        }
        MenuUi.setupTextMenu("/credits.png", 400, 0, 0, this.screenWidth, this.screenHeight, true, false, false, image, 12830555, 1516805, 1516805);
        MenuUi.runSelectLoop(true);
        MenuUi.releaseMenuData();
        showingHelp = false;
        helpMode = false;
        showingCredits = false;
        inMainMenu = true;
    }

    /**
     * Drops level data, images and tables, resets the carried player stats, stops sounds and
     * clears MenuUi state; runs on entering the main menu and on exit.
     */
    private final void releaseResources() {
        this.uiImages = null;
        this.actors = null;
        this.tileImages = null;
        this.uiData = null;
        this.glyphData = null;
        this.spriteFrames = null;
        this.levelData = null;
        SoundPlayer.stopAll();
        this.collisionMap = null;
        this.tileIds = null;
        this.savedStates = null;
        this.savedFlags = 0;
        this.savedLevel = 0;
        this.spawnX = -1;
        this.spawnY = -1;
        this.savedMode = 0;
        this.savedAttack = 2;
        this.savedCharge = 0;
        this.savedHealth = 100;
        this.effects = null;
        this.mapBounds = null;
        MenuUi.hideMenu();
        MenuUi.releaseMenuData();
        MenuUi.resetTransition();
        MenuUi.clearBuffer();
        MenuUi.resetDialog();
    }

    /**
     * Startup: a first splash, the menu labels, the logo splash that waits for a key, then the
     * sound prompt answered through isIntroDone. Without the labels no menu can be shown, so a
     * failure in that first block exits.
     */
    private final void runStartup() {
        MenuUi.attachHost(this, this.screenWidth, this.screenHeight);
        this.tileImages = new Image[this.tileTypeCount];
        try {
            // /lz.png passes through MenuUi.decodeBytes before becoming an image; paint shows
            // backgroundImage for a second while no mode flag is set.
            byte[] arrby = MenuUi.decodeBytes(MenuUi.readResource("/lz.png", 0, 4000));
            this.backgroundImage = Image.createImage(arrby, 0, arrby.length);
            this.waitFrame(1000L);
            this.labels = MenuUi.readLines("/men.png");
            this.backgroundImage = null;
        } catch (Exception exception) {
            GameMidlet.exit();
            return;
        }
        try {
            // Speech bubbles are on only when /tlk.png has content.
            int n4 = MenuUi.resourceSize("/tlk.png");
            if (n4 > 0) {
                this.dialogEnabled = true;
            } else {
                this.dialogEnabled = false;
            }
        } catch (Exception exception) {
            this.dialogEnabled = false;
        }
        try {
            this.backgroundImage = MenuUi.loadImage("/or1.png");
            this.logoImage = MenuUi.loadImage("/or_f.png");
            // The logo starts just off the right edge and slides 16 pixels per 100 ms frame to the
            // centre: 176 wide with a 60-pixel logo starts at 236 and arrives after 10 frames.
            this.logoX = this.screenWidth + this.logoImage.getWidth();
            this.logoY = this.screenHeight - (this.logoImage.getHeight() + 2);
            this.lastKey = 0;
            // slide the logo in and wait for a key press
            while (this.logoX > this.screenCenterX || this.lastKey == 0) {
                this.waitFrame(100L);
                this.logoX -= 16;
                if (this.logoX >= this.screenCenterX) continue;
                this.logoX = this.screenCenterX;
            }
            this.backgroundImage = null;
            this.logoImage = null;
            this.lastKey = 0;
        } catch (Exception exception) {
            // splash is optional
        }
        // Loaded after the splash so the sound choice below overrides the stored one before it is
        // saved.
        this.loadSettings();
        this.introText = this.labels[3];
        try {
            this.backgroundImage = MenuUi.loadImage("/or.png");
        } catch (Exception exception) {
            // background is optional
        }
        this.lastKey = 0;
        // Waits for the prompt's answer while paint shows introText and the two soft-key labels.
        while (!this.isIntroDone()) {
            this.waitFrame(100L);
        }
        this.lastKey = 0;
        this.backgroundImage = null;
        this.introText = null;
        this.saveSettings();
        inMainMenu = true;
    }

    /**
     * One game tick at about 10 per second: updates actors, shots and bubbles (or only the camera
     * while free scrolling), handles death and the end of the last level, fills drawOrder, then
     * draws and waits out the rest of 100 ms.
     */
    private final void updateFrame() {
        long l = System.currentTimeMillis();
        int n = 0;
        // The trail shrinks by 3 per frame, so a 30-point hit drains in 10 frames.
        while (n < 3) {
            if (this.damageTrail > 0) {
                --this.damageTrail;
            }
            ++n;
        }
        try {
            // Free scrolling freezes the world; only the camera moves.
            if (!this.freeScrolling) {
                this.walkActor(0);
                this.updateEffects();
                this.updateActors();
                this.updateDialog();
            }
            if (this.freeScrolling) {
                this.updatePlayer();
            }
            this.centerCamera();
            if (!this.freeScrolling) {
                this.clampCamera();
            }
            // Death runs handleDeath, which holds this thread until a key is pressed.
            if (this.actors[0][17] <= 0) {
                this.handleDeath();
            }
            // Level 14 counts as cleared when no type 7 actor has health left; after a second and
            // a key press the credits follow.
            if (this.levelIndex == 14) {
                // the last level is cleared once no boss is left alive
                this.levelCleared = true;
                n = 1;
                while (n < this.actorCount) {
                    if (this.actors[n][0] == 7 && this.actors[n][17] > 0) {
                        this.levelCleared = false;
                        break;
                    }
                    ++n;
                }
                if (this.levelCleared) {
                    this.lastKey = 0;
                    this.waitFrame(1000L);
                    this.lastKey = 0;
                    while (this.lastKey == 0) {
                        this.waitFrame(100L);
                    }
                    inGame = false;
                    this.showCredits();
                }
            } else {
                this.levelCleared = false;
            }
            long l2 = System.currentTimeMillis();
            byte by2 = 0;
            // dead or background actors are drawn first, live ones on top
            for (byte pass = 0; pass < 2; ++pass) {
                // Pass 0 takes dead actors, types 12 and 13 and states 6 and 7, pass 1 the other
                // living ones; each pass runs from the last actor to the first and keeps only
                // those within a screen of the player, or all while free scrolling.
                for (byte by = (byte)(this.actorCount - 1); by >= 0; --by) {
                    if (this.actors[by][0] >= 0 && (this.actors[by][17] > 0 && pass == 1 && this.actors[by][0] != 12 && this.actors[by][0] != 13 && this.actors[by][11] != 6 && this.actors[by][11] != 7 || (this.actors[by][17] <= 0 || this.actors[by][0] == 12 || this.actors[by][0] == 13 || this.actors[by][11] == 6 || this.actors[by][11] == 7) && pass == 0) && (Math.abs(this.actors[0][1] - this.actors[by][1]) < this.screenWidth && Math.abs(this.actors[0][2] - this.actors[by][2]) < this.screenHeight || this.freeScrolling)) {
                        this.drawOrder[by2] = by;
                        ++by2;
                    }
                }
            }
            this.drawOrder[by2] = -1;
            // Covers only the update work; painting happens inside waitFrame.
            this.frameDelta = l2 - l;
        } catch (Exception exception) {
            // frame is dropped
        }
        // e.g. 30 ms of updates leaves waitFrame(70); 99 ms or more gets just 1 ms.
        if (99L - this.frameDelta > 0L) {
            this.waitFrame(100L - this.frameDelta);
            return;
        }
        this.waitFrame(1L);
    }

    /**
     * Shows this canvas on the MIDlet's display and starts the game thread; call once.
     */
    public final void start() {
        Display display = Display.getDisplay(GameMidlet.midlet);
        display.setCurrent(this);
        this.gameThread.start();
    }

    /**
     * Moves an actor vertically by its speed [8], one pixel at a time, positive up. After each
     * pixel it tests the tile at the feet as onGround does; on solid ground it stops, deals fall
     * damage and snaps to the row top.
     */
    private final void fallActor(int n) {
        int n4 = 0;
        int n5 = this.actors[n][8];
        if (this.actors[n][8] > 0) {
            n4 = 1;
        } else if (this.actors[n][8] < 0) {
            n4 = -1;
        }
        int n2 = 0;
        while (n2 < Math.abs(n5)) {
            this.actors[n][2] -= n4;
            if (n == 0) {
                // The camera follows the player pixel by pixel.
                this.moveCamera(0, n4);
            }
            this.syncTileCoords(n);
            int n3 = (this.actors[n][1] + this.halfTileHeight) / this.tileWidth;
            if (this.collisionMap[n3][this.actors[n][7] + this.actors[n][10]] != 1 || this.tileIds[n3][this.actors[n][7] + this.actors[n][10]] == 21 && this.actors[n][1] + this.halfTileHeight - n3 * this.tileWidth < 7) {
                ++n2;
                continue;
            }
            // Speeds beyond -8 hurt on landing: -12 deals 4 damage.
            if (this.actors[n][8] < -8) {
                this.damageActor(n, -this.actors[n][8] - 8);
            }
            this.actors[n][8] = 0;
            // Snap distance, also applied to the camera for the player.
            int n6 = this.actors[n][2] - this.actors[n][7] * this.tileHeight;
            this.actors[n][2] = this.actors[n][7] * this.tileHeight;
            if (n == 0) {
                this.moveCamera(0, n6);
                return;
            }
            break;
        }
    }

    /**
     * Applies gravity each tick: speed [8] drops by 1 while airborne or moving, then fallActor
     * moves. A jump at 6 rises 5 + 4 + 3 + 2 + 1 = 15 pixels before falling.
     */
    private final void updateFallState(int n) {
        // Exempt: items 228-230, states 6 and 7, types 12 and 13, and a type 16 at rest that has
        // not finished its animation.
        if (this.actors[n][0] >= 228 && this.actors[n][0] <= 230) {
            return;
        }
        if (this.actors[n][11] == 6 || this.actors[n][11] == 7) {
            return;
        }
        if (this.actors[n][0] > 11 && this.actors[n][0] < 14) {
            return;
        }
        if (this.actors[n][0] == 16 && this.actors[n][13] != 2 && this.actors[n][8] == 0) {
            return;
        }
        int n3 = 0;
        if (this.onGround(n)) {
            n3 = 1;
        }
        // Standing but above the row top while falling faster than 1: snap down onto the row.
        if (n3 != 0 && this.actors[n][2] - this.actors[n][7] * this.tileHeight < 0 && this.actors[n][8] < -1) {
            this.actors[n][8] = 0;
            int n2 = this.actors[n][2] - this.actors[n][7] * this.tileHeight;
            this.actors[n][2] = this.actors[n][7] * this.tileHeight;
            if (n == 0) {
                this.moveCamera(0, n2);
            }
        }
        if (n3 == 0 || this.actors[n][8] != 0) {
            --this.actors[n][8];
            this.fallActor(n);
        }
    }

    /**
     * Updates every actor within two screens of the player: gravity, input and pickups for the
     * player or AI for others, tile sync, spawns at detail 2, animation, and a chance to speak.
     */
    private final void updateActors() {
        this.syncTileCoords(0);
        for (int n = 0; n < this.actorCount; ++n) {
            // A removed last actor shrinks actorCount and ends the pass, as it was the last row
            // anyway.
            if (n == this.actorCount - 1 && this.actors[n][0] == -1) {
                --this.actorCount;
                return;
            }
            if (Math.abs(this.actors[0][1] - this.actors[n][1]) < 2 * this.screenWidth && Math.abs(this.actors[0][2] - this.actors[n][2]) < 2 * this.screenHeight) {
                this.updateFallState(n);
                if (this.actors[n][17] > 0) {
                    if (this.actors[n][0] == 0) {
                        this.updatePlayer();
                        this.collectItems();
                    } else {
                        this.updateAI(n);
                    }
                }
                this.syncTileCoords(n);
                // Spawns run once per updated actor, so their chances rise with the number of
                // actors near the player.
                if (this.detailLevel == 2) {
                    this.spawnEnemy();
                    this.spawnPickup();
                }
                this.updateActor(n);
                // Each updated actor gets a 1 in 50 chance per frame to try speaking, only with
                // tips on.
                if (this.tipsEnabled && this.randomInt(50) == 0) {
                    this.maybeShowDialog(n, this.actors[n][11]);
                }
            }
        }
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Acts on the current key, then clears it if it was released before this frame saw it, so
     * every press acts at least once and a held key repeats.
     */
    private final void updatePlayer() {
        this.handleInput();
        if (this.keyUpPending) {
            this.lastKey = 0;
            this.keyUpPending = false;
        }
    }

    /**
     * Answers the sound prompt: KEY_POUND, KEY_NUM6 and two other codes turn sound off; KEY_STAR,
     * KEY_NUM4, KEY_NUM5 and three other codes turn it on. Any other key leaves the prompt
     * waiting.
     */
    private final boolean isIntroDone() {
        switch (this.lastKey) {
            case -62: 
            case -4: 
            case 35: 
            case 54: {
                soundOn = false;
                return true;
            }
            case -61: 
            case -26: 
            case -1: 
            case 42: 
            case 52: 
            case 53: {
                soundOn = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Routes a press by mode: ignored during transitions, passed to MenuUi in the options menu,
     * main menu or help screens, otherwise stored in lastKey for handleInput. The order matters
     * because several flags can be set together.
     */
    protected final void keyPressed(int keyCode) {
        if (transitioning) {
            return;
        }
        if (menuOpen) {
            MenuUi.queueKey(keyCode);
            return;
        }
        if (inMainMenu) {
            MenuUi.queueDialogKey(keyCode);
            return;
        }
        if (showingHelp) {
            MenuUi.handleKey(keyCode);
            return;
        }
        this.lastKey = keyCode;
        this.keyIdle = false;
        this.keyUpPending = false;
    }

    /**
     * Turns lastKey into player actions: KEY_NUM4 and 6 walk, 2 jumps or climbs, 8 crouches,
     * climbs down or opens a door, 5 attacks, 0 only tries doors, 1 and 3 jump sideways, 7 and 9
     * crouch facing a side, KEY_POUND opens the options menu and KEY_STAR starts free scrolling,
     * where the number keys pan the camera instead.
     */
    private final void handleInput() {
        this.canMoveRight = false;
        this.canMoveLeft = false;
        this.keyIdle = true;
        if (this.lastKey != 0 && this.subtitle != null) {
            this.subtitle = "y";
        }
        if (!this.freeScrolling) {
            switch (this.lastKey) {
                // Right: the first press only turns to face right; later frames move [3] pixels,
                // or up to 8 pixels short of the next column when blocked, shifting the camera the
                // other way by the same amount.
                case -62: 
                case 54: {
                    if (this.actors[0][15] == -1) {
                        this.actors[0][15] = 0;
                    }
                    // Needs no jump in progress, no falling state 11, and a finished animation or
                    // walking already.
                    if (!this.onLadder && this.actors[0][11] != 11 && (this.actors[0][13] == 2 || this.actors[0][11] == 1) && this.actors[0][11] != 11) {
                        // On a climbable tile in state 6 or 7 the player lets go and falls
                        // instead.
                        if (this.actors[0][11] != 6 && this.actors[0][11] != 7 || !this.isSpecialTile(this.actors[0][6], this.actors[0][7])) {
                            this.canMoveRight = this.canWalkRight(0);
                            if (this.actors[0][14] == 1) {
                                if (this.canMoveRight) {
                                    this.moveCamera(-this.actors[0][3], 0);
                                    this.actors[0][1] = this.actors[0][1] + this.actors[0][3];
                                } else {
                                    // e.g. x 110 in column 4 blocked: 120 - 110 - 8 = 2, so x
                                    // becomes 112.
                                    int n9 = (this.actors[0][6] + 1) * this.tileWidth - this.actors[0][1] - 8;
                                    this.moveCamera(-n9, 0);
                                    this.actors[0][1] = this.actors[0][1] + n9;
                                }
                                if (this.actors[0][13] == 2) {
                                    this.actors[0][11] = 1;
                                    this.actors[0][13] = 0;
                                }
                            }
                            this.actors[0][14] = 1;
                            break;
                        }
                        this.actors[0][14] = 1;
                        this.actors[0][11] = 11;
                        this.actors[0][13] = 0;
                    }
                    break;
                }
                case -61: 
                case 52: {
                    if (this.actors[0][15] == -1) {
                        this.actors[0][15] = 0;
                    }
                    if (!this.onLadder && this.actors[0][11] != 11 && (this.actors[0][13] == 2 || this.actors[0][11] == 1) && this.actors[0][11] != 11) {
                        if (this.actors[0][11] != 6 && this.actors[0][11] != 7 || !this.isSpecialTile(this.actors[0][6], this.actors[0][7])) {
                            this.canMoveLeft = this.canWalkLeft(0);
                            if (this.actors[0][14] == -1) {
                                if (this.canMoveLeft) {
                                    this.moveCamera(this.actors[0][3], 0);
                                    this.actors[0][1] = this.actors[0][1] - this.actors[0][3];
                                } else {
                                    // Blocked left: x moves to 6 pixels into its column.
                                    int n9 = this.actors[0][1] - this.actors[0][6] * this.tileWidth - 6;
                                    this.moveCamera(n9, 0);
                                    this.actors[0][1] = this.actors[0][1] - n9;
                                }
                                if (this.actors[0][13] == 2) {
                                    this.actors[0][11] = 1;
                                    this.actors[0][13] = 0;
                                }
                            }
                            this.actors[0][14] = -1;
                            break;
                        }
                        this.actors[0][14] = -1;
                        this.actors[0][11] = 11;
                        this.actors[0][13] = 0;
                    }
                    break;
                }
                case -60: 
                case 56: {
                    // Down also uses doors: standing on a door's tile with the matching key bit
                    // (101 needs 1, 102 needs 2, 103 needs 4) opens it.
                    byte by = (byte)(this.actors[0][21] & 1);
                    byte by2 = (byte)(this.actors[0][21] & 2);
                    byte by3 = (byte)(this.actors[0][21] & 4);
                    int n3 = 1;
                    while (n3 < this.actorCount) {
                        if (this.actors[0][6] == this.actors[n3][6] && this.actors[0][7] == this.actors[n3][7]) {
                            if (this.actors[n3][0] == 101 && by != 0 || this.actors[n3][0] == 102 && by2 != 0 || this.actors[n3][0] == 103 && by3 != 0) {
                                // open the door and remember this level's state
                                this.replaceTiles(this.actors[n3][6], this.actors[n3][7]);
                                if (this.savedStates == null) {
                                    this.savedStates = new int[15][][];
                                }
                                if (this.savedCollisionMaps == null) {
                                    this.savedCollisionMaps = new byte[15][][];
                                }
                                // Stores this level's table and map so restoreLevel resumes them;
                                // transitioning with inGame false makes run() call playIntro for
                                // the target level.
                                this.savedStates[this.levelIndex] = this.actors;
                                this.savedCollisionMaps[this.levelIndex] = this.collisionMap;
                                transitioning = true;
                                inGame = false;
                                this.savedLevel = this.levelIndex;
                                this.savedMode = this.actors[0][12];
                                this.savedCharge = this.actors[0][5];
                                this.savedHealth = this.actors[0][17];
                                this.savedAttack = this.actors[0][16];
                                this.savedFlags = (byte)this.actors[0][21];
                                // Target level is the door's code minus 110.
                                this.levelIndex = (byte)(this.actors[n3][21] - 110);
                                this.spawnX = this.actors[n3][3];
                                this.spawnY = this.actors[n3][4];
                                break;
                            }
                            if (this.actors[n3][0] == 101 || this.actors[n3][0] == 102 || this.actors[n3][0] == 103) {
                                this.showDialog(this.dialogLines[193], this.actors[0][1], this.actors[0][2], 20, true, 0);
                                break;
                            }
                        }
                        ++n3;
                    }
                    if (!this.onLadder && this.actors[0][11] != 11) {
                        // Without a climbable tile under the feet the player crouches ([15] -1,
                        // state 8) and the view may drop 4 pixels; otherwise it climbs down.
                        if (!this.isSpecialTile(this.actors[0][6], this.actors[0][7] + 2) && !this.isSpecialTile(this.actors[0][6] + 1, this.actors[0][7] + 2)) {
                            if (this.cameraY >= - this.actors[0][2] + this.tileHeight) {
                                this.moveCamera(0, -4);
                            }
                            this.actors[0][15] = -1;
                            if (this.actors[0][13] == 2) {
                                this.actors[0][11] = 8;
                                this.actors[0][13] = 0;
                            }
                            break;
                        }
                        if (this.actors[0][13] != 2 && this.actors[0][11] != 7) break;
                        // Climbing aligns x to the climbable column, this one or the next, and
                        // moves down [3] pixels in state 7.
                        this.actors[0][1] = this.isSpecialTile(this.actors[0][6], this.actors[0][7] + 1) ? this.actors[0][6] * this.tileWidth : (this.actors[0][6] + 1) * this.tileWidth;
                        if (this.actors[0][13] == 2) {
                            this.actors[0][11] = 7;
                            this.actors[0][13] = 0;
                        }
                        this.moveCamera(0, -this.actors[0][3]);
                        this.actors[0][2] = this.actors[0][2] + this.actors[0][3];
                    }
                    break;
                }
                case -59: 
                case 50: {
                    // Up while crouched only stands up.
                    if (this.actors[0][15] == -1) {
                        this.actors[0][15] = 0;
                        break;
                    }
                    // Jumps need no jump in progress, no falling, and a finished animation or
                    // climbing state 6.
                    if (!this.onLadder && this.actors[0][11] != 11 && (this.actors[0][13] == 2 || this.actors[0][11] == 6) && this.collisionMap[this.actors[0][6]][this.actors[0][7] - 1] >= 0 && this.collisionMap[this.actors[0][6] + 1][this.actors[0][7] - 1] >= 0 && (this.actors[0][6] <= 0 || this.collisionMap[this.actors[0][6] - 1][this.actors[0][7] - 1] >= 0)) {
                        // At the top of a climbable column: a small hop of 16 pixels with speed 2.
                        if (!this.isSpecialTile(this.actors[0][6], this.actors[0][7]) && this.isSpecialTile(this.actors[0][6], this.actors[0][7] + 1)) {
                            this.moveCamera(0, 16);
                            this.actors[0][2] = this.actors[0][2] - 16;
                            this.actors[0][8] = 2;
                            this.actors[0][11] = 2;
                            this.actors[0][13] = 0;
                            this.onLadder = true;
                            this.actors[0][15] = 1;
                            break;
                        }
                        if (!this.isSpecialTile(this.actors[0][6], this.actors[0][7]) && !this.isSpecialTile(this.actors[0][6] + 1, this.actors[0][7])) {
                            // From the ground: vertical speed 6, which updateFallState turns into
                            // a 15-pixel rise.
                            this.onLadder = this.onGround(0);
                            if (this.onLadder) {
                                this.actors[0][8] = 6;
                                if (this.actors[0][13] == 2) {
                                    this.actors[0][11] = 2;
                                    this.actors[0][13] = 0;
                                }
                            }
                            this.actors[0][15] = 1;
                            break;
                        }
                        // Otherwise climbs up [3] pixels in state 6, aligned as when climbing
                        // down.
                        this.actors[0][1] = this.isSpecialTile(this.actors[0][6], this.actors[0][7] + 1) ? this.actors[0][6] * this.tileWidth : (this.actors[0][6] + 1) * this.tileWidth;
                        if (this.actors[0][13] == 2) {
                            this.actors[0][11] = 6;
                            this.actors[0][13] = 0;
                        }
                        this.moveCamera(0, this.actors[0][3]);
                        this.actors[0][2] = this.actors[0][2] - this.actors[0][3];
                    }
                    break;
                }
                case -26: 
                case -1: 
                case 53: {
                    // Attacks need no jump and no falling, and either a finished animation or
                    // crouching in state 8; a crouching attack uses state 12.
                    if (this.onLadder || this.actors[0][11] == 11 || this.actors[0][13] != 2 && (this.actors[0][11] != 8 || this.actors[0][15] != -1)) break;
                    if (this.actors[0][15] != -1) {
                        this.actors[0][11] = 5;
                        this.actors[0][13] = 0;
                    } else {
                        this.actors[0][11] = 12;
                        this.actors[0][13] = 0;
                    }
                    this.spawnEffect(0);
                    break;
                }
                case -4: 
                case 35: {
                    // Hands control to runOptionsMenu through run().
                    inGame = false;
                    menuOpen = true;
                    this.lastKey = 0;
                    break;
                }
                case 42: {
                    this.freeScrolling = true;
                    this.lastKey = 0;
                    break;
                }
                case 48: {
                    if (this.actors[0][15] == -1) {
                        this.actors[0][15] = 0;
                    }
                    byte by = (byte)(this.actors[0][21] & 1);
                    byte by4 = (byte)(this.actors[0][21] & 2);
                    byte by5 = (byte)(this.actors[0][21] & 4);
                    int n6 = 1;
                    while (n6 < this.actorCount) {
                        if (this.actors[0][6] == this.actors[n6][6] && this.actors[0][7] == this.actors[n6][7]) {
                            if (this.actors[n6][0] == 101 && by != 0 || this.actors[n6][0] == 102 && by4 != 0 || this.actors[n6][0] == 103 && by5 != 0) {
                                this.replaceTiles(this.actors[n6][6], this.actors[n6][7]);
                                if (this.savedStates == null) {
                                    this.savedStates = new int[15][][];
                                }
                                if (this.savedCollisionMaps == null) {
                                    this.savedCollisionMaps = new byte[15][][];
                                }
                                this.savedStates[this.levelIndex] = this.actors;
                                this.savedCollisionMaps[this.levelIndex] = this.collisionMap;
                                transitioning = true;
                                inGame = false;
                                this.savedLevel = this.levelIndex;
                                this.savedMode = this.actors[0][12];
                                this.savedCharge = this.actors[0][5];
                                this.savedHealth = this.actors[0][17];
                                this.savedAttack = this.actors[0][16];
                                this.savedFlags = (byte)this.actors[0][21];
                                this.levelIndex = (byte)(this.actors[n6][21] - 110);
                                this.spawnX = this.actors[n6][3];
                                this.spawnY = this.actors[n6][4];
                                break;
                            }
                            if (this.actors[n6][0] == 101 || this.actors[n6][0] == 102 || this.actors[n6][0] == 103) {
                                this.showDialog(this.dialogLines[196], this.actors[0][1], this.actors[0][2], 20, true, 0);
                                break;
                            }
                        }
                        ++n6;
                    }
                    this.lastKey = 0;
                    break;
                }
                // KEY_NUM1 jumps facing left; walkActor then carries the player left during the
                // jump.
                case 49: {
                    if (this.actors[0][15] == -1) {
                        this.actors[0][15] = 0;
                        break;
                    }
                    if (!this.onLadder && this.actors[0][11] != 11 && (this.actors[0][13] == 2 || this.actors[0][11] == 6) && this.collisionMap[this.actors[0][6]][this.actors[0][7] - 1] >= 0 && this.collisionMap[this.actors[0][6] + 1][this.actors[0][7] - 1] >= 0 && (this.actors[0][6] <= 0 || this.collisionMap[this.actors[0][6] - 1][this.actors[0][7] - 1] >= 0)) {
                        if (!this.isSpecialTile(this.actors[0][6], this.actors[0][7]) && this.isSpecialTile(this.actors[0][6], this.actors[0][7] + 1)) {
                            this.moveCamera(0, 16);
                            this.actors[0][2] = this.actors[0][2] - 16;
                            this.actors[0][8] = 2;
                            this.actors[0][11] = 2;
                            this.actors[0][13] = 0;
                            this.onLadder = true;
                            this.actors[0][15] = 1;
                            break;
                        }
                        this.onLadder = this.onGround(0);
                        if (this.onLadder) {
                            this.actors[0][8] = 6;
                            if (this.actors[0][13] == 2) {
                                this.actors[0][11] = 2;
                                this.actors[0][13] = 0;
                            }
                        }
                        this.actors[0][14] = -1;
                        this.actors[0][15] = 1;
                    }
                    break;
                }
                case 51: {
                    if (this.actors[0][15] == -1) {
                        this.actors[0][15] = 0;
                        break;
                    }
                    if (!this.onLadder && this.actors[0][11] != 11 && (this.actors[0][13] == 2 || this.actors[0][11] == 6) && this.collisionMap[this.actors[0][6]][this.actors[0][7] - 1] >= 0 && this.collisionMap[this.actors[0][6] + 1][this.actors[0][7] - 1] >= 0 && (this.actors[0][6] <= 0 || this.collisionMap[this.actors[0][6] - 1][this.actors[0][7] - 1] >= 0)) {
                        if (!this.isSpecialTile(this.actors[0][6], this.actors[0][7]) && this.isSpecialTile(this.actors[0][6], this.actors[0][7] + 1)) {
                            this.moveCamera(0, 16);
                            this.actors[0][2] = this.actors[0][2] - 16;
                            this.actors[0][8] = 2;
                            this.actors[0][11] = 2;
                            this.actors[0][13] = 0;
                            this.onLadder = true;
                            this.actors[0][15] = 1;
                            break;
                        }
                        this.onLadder = this.onGround(0);
                        if (this.onLadder) {
                            this.actors[0][8] = 6;
                            if (this.actors[0][13] == 2) {
                                this.actors[0][11] = 2;
                                this.actors[0][13] = 0;
                            }
                        }
                        this.actors[0][14] = 1;
                        this.actors[0][15] = 1;
                    }
                    break;
                }
                // KEY_NUM7 and KEY_NUM9 crouch facing left or right, unless a climbable tile is
                // under the feet.
                case 55: {
                    if (this.onLadder || this.actors[0][11] == 11 || this.isSpecialTile(this.actors[0][6], this.actors[0][7] + 2) || this.isSpecialTile(this.actors[0][6] + 1, this.actors[0][7] + 2)) break;
                    this.actors[0][14] = -1;
                    if (this.cameraY >= - this.actors[0][2] + this.tileHeight) {
                        this.moveCamera(0, -4);
                    }
                    this.actors[0][15] = -1;
                    if (this.actors[0][13] != 2) break;
                    this.actors[0][11] = 8;
                    this.actors[0][13] = 0;
                    break;
                }
                case 57: {
                    if (this.onLadder || this.actors[0][11] == 11 || this.isSpecialTile(this.actors[0][6], this.actors[0][7] + 2) || this.isSpecialTile(this.actors[0][6] + 1, this.actors[0][7] + 2)) break;
                    this.actors[0][14] = 1;
                    if (this.cameraY >= - this.actors[0][2] + this.tileHeight) {
                        this.moveCamera(0, -4);
                    }
                    this.actors[0][15] = -1;
                    if (this.actors[0][13] != 2) break;
                    this.actors[0][11] = 8;
                    this.actors[0][13] = 0;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Panning returns without clearing lastKey, so a held key keeps scrolling until release.
        if (this.freeScrolling) {
            switch (this.lastKey) {
                case -62: 
                case 54: {
                    this.moveCamera(-this.scrollStepX, 0);
                    return;
                }
                case -61: 
                case 52: {
                    this.moveCamera(this.scrollStepX, 0);
                    return;
                }
                case -60: 
                case 56: {
                    this.moveCamera(0, -this.scrollStepY);
                    return;
                }
                case -59: 
                case 50: {
                    this.moveCamera(0, this.scrollStepY);
                    return;
                }
                case -26: 
                case -1: 
                case 42: 
                case 53: {
                    // Leaving free scrolling recentres the camera on the player with the same
                    // clamps as restoreLevel.
                    this.freeScrolling = false;
                    this.cameraX = - this.actors[0][1] + this.tileWidth;
                    this.cameraY = - this.actors[0][2] + this.screenHeight - this.screenCenterY;
                    if (this.mapBounds[0][0] * this.tileWidth + this.cameraX < this.screenWidth) {
                        this.cameraX = this.screenWidth - this.mapBounds[0][0] * this.tileWidth;
                    }
                    if (this.mapBounds[0][1] * this.tileHeight + this.cameraY < this.screenHeight) {
                        this.cameraY = this.screenHeight - this.mapBounds[0][1] * this.tileHeight;
                    }
                    if (this.cameraX > 0) {
                        this.cameraX = 0;
                    }
                    if (this.cameraY > 0) {
                        this.cameraY = 0;
                    }
                    this.lastKey = 0;
                    break;
                }
                case 35: {
                    menuOpen = true;
                    this.freeScrolling = false;
                    inGame = false;
                    return;
                }
                case 48: {
                    return;
                }
                case 49: {
                    this.moveCamera(this.scrollStepX, this.scrollStepY);
                    return;
                }
                case 51: {
                    this.moveCamera(-this.scrollStepX, this.scrollStepY);
                    return;
                }
                case 55: {
                    this.moveCamera(this.scrollStepX, -this.scrollStepY);
                    return;
                }
                case 57: {
                    this.moveCamera(-this.scrollStepX, -this.scrollStepY);
                    return;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Routes a release by the same mode order as keyPressed; in play it clears lastKey at once if
     * handleInput has already seen the press, or else leaves that to updatePlayer after one frame.
     */
    protected final void keyReleased(int keyCode) {
        if (transitioning) {
            return;
        }
        if (menuOpen) {
            MenuUi.clearKey();
            return;
        }
        if (inMainMenu) {
            MenuUi.holdKey();
            return;
        }
        if (showingHelp) {
            MenuUi.unpauseKey();
            return;
        }
        if (this.keyIdle) {
            this.lastKey = 0;
            return;
        }
        this.keyUpPending = true;
    }

    /**
     * Loads or restarts levelIndex. Both flags false keeps the current actors (startGame's path);
     * reload true rebuilds images and restores or builds actors; restart true keeps tiles, images
     * and the collision map but rebuilds actors with default stats. Ends with the camera on the
     * player and only row 0 of type 0.
     */
    private final void resetLevel(boolean reload, boolean restart) {
        this.resetDialog();
        // On a restart, carried stats return to defaults and saved levels are dropped,
        // but tile graphics are reused.
        if (restart) {
            this.spawnX = -1;
            this.spawnY = -1;
            this.savedMode = 0;
            this.savedAttack = 2;
            this.savedCharge = 2;
            this.savedHealth = 100;
            this.savedStates = null;
            this.savedCollisionMaps = null;
        }
        if (!restart) {
            this.mapBounds = null;
            this.collisionMap = null;
            this.tileIds = null;
            this.effects = null;
            this.uiData = null;
            this.glyphData = null;
        }
        MenuUi.tickTransition(1L);
        this.frameDelta = 0L;
        this.tileWidth = 24;
        this.tileHeight = 24;
        this.cameraX = 0;
        this.cameraY = 0;
        this.screenCenterX = this.screenWidth / 2;
        this.screenCenterY = this.screenHeight / 2;
        this.screenTilesX = this.screenWidth / this.tileWidth;
        this.viewStartX = 0;
        this.viewStartY = 0;
        this.cameraPan = 0;
        this.damageTrail = 0;
        this.tileSetCount = 1;
        // Sizes for the level data format; the loaders below depend on these values.
        this.uiFrameCount = 243;
        this.actorCount = 40;
        this.scrollStepX = this.tileWidth;
        this.scrollStepY = this.tileHeight;
        this.effectCount = 0;
        this.keyIdle = true;
        this.keyUpPending = true;
        this.freeScrolling = false;
        this.viewTilesX = this.screenWidth / this.tileWidth;
        this.viewTilesY = this.screenHeight / this.tileHeight;
        this.halfTileHeight = this.tileHeight / 2;
        this.tileTypeCount = 233;
        this.spriteFrameSize = 32;
        this.layerCount = 74;
        this.spriteSheetHeight = 110;
        if (!restart) {
            if (reload) {
                this.actors = null;
                this.uiImages = null;
                this.tileImages = null;
                this.tileImages = new Image[2 * this.tileTypeCount];
            }
            // glyphData must be present for buildSpriteImages, which frees it.
            this.loadGlyphSheet();
        }
        // Runs on restart too, since restoreLevel needs levelData.
        this.loadLevelGraphics();
        MenuUi.tickTransition(1L);
        if (!restart) {
            this.buildSpriteImages();
            this.loadUiImages();
            this.buildCollisionMap();
        }
        // Only startGame's path keeps the actors it already loaded.
        if (!reload && !restart) {
            this.cameraPan = 0;
            this.cameraX = - this.actors[0][1] + 20;
            this.cameraY = - this.actors[0][2] + this.screenHeight - 3 * this.tileHeight;
        } else {
            this.restoreLevel();
        }
        // restoreLevel or startGame left the real count in savedActorCount.
        this.actorCount = this.savedActorCount;
        if (!restart) {
            // On restart the old effects table is kept; effectCount was set back to 0 above.
            this.effects = new int[this.effectCapacity][11];
        }
        this.levelData = null;
        this.tileSeen = null;
        this.tileVisible = null;
        this.lastKey = 0;
        this.drawOrder = new byte[42];
        // Read again for each level; maybeShowDialog also loads them when dialogUsed is missing.
        this.dialogLines = MenuUi.readLines("/tlk.png");
        this.cameraX = - this.actors[0][1] + this.tileWidth;
        this.cameraY = - this.actors[0][2] + this.screenHeight - this.screenCenterY;
        if (this.mapBounds[0][0] * this.tileWidth + this.cameraX < this.screenWidth) {
            this.cameraX = this.screenWidth - this.mapBounds[0][0] * this.tileWidth;
        }
        if (this.mapBounds[0][1] * this.tileHeight + this.cameraY < this.screenHeight) {
            this.cameraY = this.screenHeight - this.mapBounds[0][1] * this.tileHeight;
        }
        if (this.cameraX > 0) {
            this.cameraX = 0;
        }
        if (this.cameraY > 0) {
            this.cameraY = 0;
        }
        this.centerCamera();
        // Any extra type 0 rows beyond row 0 are removed, so the player is only ever row 0.
        int actor = 1;
        while (actor < this.actorCount) {
            if (this.actors[actor][0] == 0) {
                this.actors[actor][0] = -1;
            }
            ++actor;
        }
    }

    /**
     * Reads highestLevel from the 6-byte options record: each value takes one byte and reads run
     * in reverse of saveSettings, so five boolean reads pass tips, detail, music, effects and
     * sound. Returns -1 when there is no record.
     */
    private static byte readSavedLevel() {
        if (MenuUi.loadFromStore("options", 6)) {
            MenuUi.readBoolean();
            MenuUi.readBoolean();
            MenuUi.readBoolean();
            MenuUi.readBoolean();
            MenuUi.readBoolean();
            byte by = MenuUi.readByte((byte)0);
            MenuUi.clearBuffer();
            return by;
        }
        MenuUi.clearBuffer();
        return -1;
    }

    /**
     * Shows the in-game options menu once and acts on the choice: 0 resume, 1 restart, 2 tips, 3
     * sound, 4 detail, 5 save, 6 load, 7 save and go to the main menu, 8 save and exit. Toggles
     * return with menuOpen still set, so run() shows the menu again with menuIndex selected.
     */
    private final void runOptionsMenu() {
        String[] arrstring = new String[]{this.labels[7], this.labels[8], this.labels[42], this.labels[9], this.labels[10], this.labels[11], this.labels[12], this.labels[13], this.labels[14]};
        // Item labels reflect the current settings; the shown text is compared later to decide
        // which way a toggle goes.
        if (this.tipsEnabled) {
            arrstring[2] = this.labels[41];
        }
        if (this.detailLevel == 0) {
            arrstring[4] = this.labels[6];
        } else if (this.detailLevel == 1) {
            arrstring[4] = this.labels[5];
        }
        if (!soundOn) {
            arrstring[3] = new String(this.labels[4]);
        }
        // Only a newly created menu plays the opening box; otherwise the previous cursor is
        // restored.
        boolean bl = MenuUi.items == null;
        MenuUi.showMenu(this.screenCenterX - 9 * MenuUi.charAdvance('M'), this.screenCenterY - 8 * MenuUi.getLineHeight(), 18 * MenuUi.charAdvance('M'), 16 * MenuUi.getLineHeight() + 3, arrstring, null, 0, 0, 0, 0);
        if (bl) {
            MenuUi.openBoxAt(4, 4, 15, 15);
        } else {
            MenuUi.selectedIndex = this.menuIndex;
        }
        switch (MenuUi.runMenuLoop()) {
            case -1: 
            case 0: {
                inGame = false;
                MenuUi.openBox(4, 4, 15, 15);
                MenuUi.runMenuLoop();
                MenuUi.hideMenu();
                menuOpen = false;
                inGame = true;
                return;
            }
            case 1: {
                inGame = false;
                MenuUi.openBox(4, 4, 15, 15);
                MenuUi.runMenuLoop();
                MenuUi.hideMenu();
                menuOpen = false;
                this.resetLevel(false, true);
                inGame = true;
                this.updateSprites();
                return;
            }
            case 2: {
                if (arrstring[2].equals(this.labels[42])) {
                    this.tipsEnabled = true;
                } else {
                    this.tipsEnabled = false;
                }
                this.menuIndex = 2;
                return;
            }
            case 3: {
                if (arrstring[3].equals(this.labels[4])) {
                    soundOn = true;
                } else {
                    soundOn = false;
                    SoundPlayer.stopAll();
                }
                this.menuIndex = 3;
                return;
            }
            case 4: {
                // Cycles 2, 0, 1, 2.
                if (this.detailLevel == 2) {
                    this.detailLevel = 0;
                } else {
                    ++this.detailLevel;
                }
                this.menuIndex = 4;
                return;
            }
            case 5: {
                inGame = false;
                this.saveGame();
                MenuUi.openBox(4, 4, 15, 15);
                MenuUi.runMenuLoop();
                MenuUi.hideMenu();
                menuOpen = false;
                inGame = true;
                return;
            }
            case 6: {
                MenuUi.openBox(4, 4, 15, 15);
                MenuUi.runMenuLoop();
                MenuUi.hideMenu();
                menuOpen = false;
                this.startGame();
                inGame = true;
                return;
            }
            case 7: {
                this.saveGame();
                MenuUi.openBox(4, 4, 15, 15);
                MenuUi.runMenuLoop();
                MenuUi.hideMenu();
                menuOpen = false;
                inGame = true;
                // One in-game frame is painted before switching to the main menu.
                this.waitFrame(1L);
                inGame = false;
                inMainMenu = true;
                return;
            }
            case 8: {
                // run() ends after this returns, saving settings and exiting.
                running = false;
                this.saveGame();
                MenuUi.openBox(4, 4, 15, 15);
                MenuUi.runMenuLoop();
                MenuUi.hideMenu();
                menuOpen = false;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Loads levelIndex behind the transition screen and reveals it 16 pixels per frame.
     * titleVisible is set true in the constructor and again here, so run() always passes reload
     * true.
     */
    private final void playIntro(boolean reload) {
        Image image = null;
        try {
            image = MenuUi.loadImage("/za.png");
        } catch (Exception exception) {
            // shown without an image
        }
        boolean[] flags = new boolean[]{false, false};
        MenuUi.layoutTransition(240L, 16711680, 0, 5, this.screenHeight - 20, this.screenWidth - 10, 10, image, null, null, null, flags);
        this.resetLevel(reload, false);
        MenuUi.resetTransition();
        inGame = true;
        this.forward = 0;
        this.updateSprites();
        // reveal the level by growing the clip area
        while (this.forward < this.screenHeight) {
            this.forward += 16;
            this.waitFrame(100L);
        }
        transitioning = false;
        this.titleVisible = true;
    }

    /**
     * Builds and runs the main menu from byte node arrays handed to MenuUi.setupDialog. Results:
     * -1 and 7 quit, 2 loads the save, 5 help, 6 credits, 8 a new game from level 0, 15-29 levels
     * 0-14, 30 resumes play, and the extra last node opens the SiteURL property through the
     * platform.
     */
    private final void runMainMenu() {
        this.releaseResources();
        byte[][] arrarrby = new byte[][]{{0, -1, 7, 0, 1, 2, 3, 4, 5, 6, 7}, {3, 21, 10, 1}, {1, 22, 1}, {3, 2, 14, 1}, {3, 3, 11, 1}, {1, 4, 1}, {1, 5, 1}, {1, 1, 1}, {1, 7, 1}, {3, 8, 0, 1}, {0, -1, 2, 0, 8, 9}, {0, -1, 3, 0, 12, 13, 9}, {2, 2, 0, 1, 9, 10}, {2, 2, 0, 1, 11, 12}, {0, -1, 1, 0, 9}, {1, 13, 1}, {1, 14, 1}, {1, 15, 1}, {1, 16, 1}, {1, 17, 1}, {1, 18, 1}, {1, 19, 1}, {1, 20, 1}, {1, 23, 1}, {1, 24, 1}, {1, 25, 1}, {1, 26, 1}, {1, 27, 1}, {1, 28, 1}, {1, 29, 1}, {1, 31, 1}};
        // Highest level saved, or -1; level select lists levels 0 up to it.
        byte by = GameScreen.readSavedLevel();
        if (hardModeUnlocked) {
            by = 14;
        }
        if (by >= 0) {
            // level select lists every level reached so far
            arrarrby[14] = new byte[5 + (by + 1)];
            arrarrby[14][0] = 0;
            arrarrby[14][1] = -1;
            arrarrby[14][2] = (byte)(by + 2);
            arrarrby[14][3] = 0;
            arrarrby[14][by + 5] = 9;
            for (int i = 0; i < by + 1; ++i) {
                arrarrby[14][4 + i] = (byte)(15 + i);
            }
        }
        // Nodes 12 and 13 hold the sound and effects switches, 0 for on.
        if (soundOn) {
            arrarrby[12][2] = 0;
        } else {
            arrarrby[12][2] = 1;
        }
        if (sfxEnabled) {
            arrarrby[13][2] = 0;
        } else {
            arrarrby[13][2] = 1;
        }
        // The root lists entry 2 only when a saved level exists and hard mode is off.
        if (!hardModeUnlocked && by >= 0) {
            arrarrby[0] = new byte[]{0, -1, 7, 0, 1, 2, 3, 4, 5, 6, 7};
        } else {
            arrarrby[0] = new byte[]{0, -1, 6, 0, 1, 3, 4, 5, 6, 7};
        }
        String appProperty = GameMidlet.midlet.getAppProperty("SiteURL");
        if (MenuUi.resourceSize("/ll0.png") < 1500) {
            for (byte by2 = 0; by2 < arrarrby[0].length; ++by2) {
                if (arrarrby[0][by2] == 3) {
                    arrarrby[0][by2] = 30;
                    break;
                }
            }
        }
        // The tree is built and the menu music started only when MenuUi holds no tree.
        if (MenuUi.dialogTree == null) {
            GameScreen.playSoundEffect(menuMusic, true);
            // With SiteURL set, the root gets one more entry pointing at a new last node.
            if (appProperty != null) {
                byte[][] arrarrby3 = new byte[arrarrby.length + 1][];
                for (int i = 0; i < arrarrby.length; ++i) {
                    arrarrby3[i] = arrarrby[i];
                }
                arrarrby3[0] = new byte[]{0, -1, 8, 0, 1, 30, (byte)arrarrby.length, 3, 4, 5, 6, 7};
                arrarrby3[arrarrby.length] = new byte[]{1, 30, 1};
                arrarrby = arrarrby3;
            }
            String[] arrstring = new String[]{this.labels[15], this.labels[14], this.labels[16], this.labels[17], this.labels[18], this.labels[19], null, this.labels[20], this.labels[21], this.labels[9], this.labels[4], this.labels[22], this.labels[23], this.labels[24], this.labels[25], this.labels[26], this.labels[27], this.labels[28], this.labels[29], this.labels[30], this.labels[31], this.labels[32], this.labels[7], this.labels[33], this.labels[34], this.labels[35], this.labels[36], this.labels[37], this.labels[38], this.labels[39], this.labels[44], this.labels[43]};
            Image image = null;
            try {
                image = MenuUi.loadImage("/or.png");
            } catch (Exception exception) {
                // shown without a background
            }
            MenuUi.setupDialog(arrarrby, arrstring, this.screenCenterX - 8 * MenuUi.charAdvance('w'), 5, 16 * MenuUi.charAdvance('w'), this.screenHeight - 20, MenuUi.getLineHeight() + 8, 3, 0, 0, 0, image, null, null, null, false);
        }
        while (true) {
            if (!inMainMenu) {
                this.saveSettings();
                return;
            }
            // With hardModeUnlocked, level select lists all 15 levels: 16 entries ending in 9.
            if (hardModeUnlocked) {
                MenuUi.dialogTree[14] = new byte[20];
                MenuUi.dialogTree[14][0] = 0;
                MenuUi.dialogTree[14][1] = -1;
                MenuUi.dialogTree[14][2] = 16;
                MenuUi.dialogTree[14][3] = 0;
                MenuUi.dialogTree[14][19] = 9;
                for (int i = 0; i < 15; ++i) {
                    MenuUi.dialogTree[14][4 + i] = (byte)(15 + i);
                }
            }
            byte by17 = MenuUi.runDialog();
            if (arrarrby[13][2] == 0) {
                sfxEnabled = true;
            } else if (arrarrby[13][2] == 1) {
                sfxEnabled = false;
            }
            // The switches are read back after every run of the menu.
            soundOn = MenuUi.getNodeValue((byte)12) == 0;
            if (by17 == arrarrby.length - 1 && appProperty != null) {
                // If platformRequest fails, a text screen shows labels[45] with the URL instead.
                try {
                    GameMidlet.midlet.platformRequest(appProperty);
                    inMainMenu = false;
                    running = false;
                } catch (Exception exception) {
                    inMainMenu = false;
                    showingHelp = true;
                    MenuUi.setupTextMenu(new StringBuffer().append(this.labels[45]).append(appProperty).append("}").toString(), 400, 0, 0, this.screenWidth, this.screenHeight, false, false, false, null, 14042500, 0, 0);
                    MenuUi.runSelectLoop(false);
                    MenuUi.releaseMenuData();
                    inMainMenu = true;
                    showingHelp = false;
                }
            }
            this.saveSettings();
            switch (by17) {
                case -1: 
                case 7: {
                    inMainMenu = false;
                    running = false;
                    continue;
                }
                case 2: {
                    inMainMenu = false;
                    // A failed load returns to the main menu.
                    if (this.startGame()) {
                        inGame = true;
                        MenuUi.resetDialog();
                        continue;
                    }
                    inMainMenu = true;
                    continue;
                }
                case 5: {
                    showingHelp = true;
                    helpMode = true;
                    inMainMenu = false;
                    this.showHelpScreen();
                    continue;
                }
                case 6: {
                    showingHelp = true;
                    showingCredits = true;
                    inMainMenu = false;
                    this.showHelpScreen();
                    continue;
                }
                case 8: {
                    // A new game starts at level 0; run() then calls playIntro.
                    transitioning = true;
                    this.levelIndex = 0;
                    inMainMenu = false;
                    MenuUi.resetDialog();
                    continue;
                }
                case 15: 
                case 16: 
                case 17: 
                case 18: 
                case 19: 
                case 20: 
                case 21: 
                case 22: 
                case 23: 
                case 24: 
                case 25: 
                case 26: 
                case 27: 
                case 28: 
                case 29: {
                    this.levelIndex = (byte)(by17 - 15);
                    transitioning = true;
                    inMainMenu = false;
                    MenuUi.resetDialog();
                    continue;
                }
                case 30: {
                    transitioning = false;
                    menuOpen = false;
                    inMainMenu = false;
                    showingHelp = false;
                    inGame = true;
                    return;
                }
                default: {
                    continue;
                }
            }
        }
    }

    /**
     * Shows the help text (helpMode) or the credits (showingCredits) and returns to the main menu.
     * On the credits screen MenuUi's cheat triggers 0 and 2 set hardModeUnlocked and
     * bonusUnlocked.
     */
    private final void showHelpScreen() {
        Image image = null;
        try {
            image = MenuUi.loadImage("/lo.png");
        } catch (Exception exception) {
            // shown without a logo
        }
        if (showingCredits) {
            MenuUi.setupTextMenu("/credits.png", 400, 0, 0, this.screenWidth, this.screenHeight, true, false, false, image, 12830555, 1516805, 1516805);
        }
        if (helpMode) {
            MenuUi.setupTextMenu("/help.png", 1100, 0, 0, this.screenWidth, this.screenHeight, true, false, false, image, 12830555, 1516805, 1516805);
        }
        MenuUi.runSelectLoop(false);
        if (showingCredits) {
            if (MenuUi.cheatTriggers[0]) {
                hardModeUnlocked = true;
            }
            if (MenuUi.cheatTriggers[2]) {
                bonusUnlocked = true;
            }
        }
        MenuUi.releaseMenuData();
        showingHelp = false;
        helpMode = false;
        showingCredits = false;
        inMainMenu = true;
    }

    /**
     * Swaps the 2x3 tiles of a door, from one row above the given tile, for the open door's tiles,
     * then pauses a second so the change is seen; other tile ids leave the map as it is.
     */
    private final void replaceTiles(int column, int row) {
        // swaps a closed door for its open tiles
        switch (this.tileIds[column][row]) {
            case 77: {
                this.tileIds[column][row - 1] = 89;
                this.tileIds[column][row] = 37;
                this.tileIds[column][row + 1] = 39;
                this.tileIds[column + 1][row - 1] = 36;
                this.tileIds[column + 1][row] = 38;
                this.tileIds[column + 1][row + 1] = 40;
                break;
            }
            case 115: {
                this.tileIds[column][row - 1] = 107;
                this.tileIds[column][row] = 109;
                this.tileIds[column][row + 1] = 111;
                this.tileIds[column + 1][row - 1] = 108;
                this.tileIds[column + 1][row] = 110;
                this.tileIds[column + 1][row + 1] = 112;
                break;
            }
            case 177: {
                this.tileIds[column][row - 1] = 196;
                this.tileIds[column][row] = 198;
                this.tileIds[column][row + 1] = 200;
                this.tileIds[column + 1][row - 1] = 197;
                this.tileIds[column + 1][row] = 199;
                this.tileIds[column + 1][row + 1] = 201;
                break;
            }
            case 171: {
                this.tileIds[column][row - 1] = 202;
                this.tileIds[column][row] = 204;
                this.tileIds[column][row + 1] = 206;
                this.tileIds[column + 1][row - 1] = 203;
                this.tileIds[column + 1][row] = 205;
                this.tileIds[column + 1][row + 1] = 207;
                break;
            }
        }
        this.waitFrame(1000L);
    }

    /**
     * Advances every shot: moves it, updates its tile, stops it on walls, and checks for one actor
     * hit, which takes damage. When no shot is moving or showing an impact, effectCount resets so
     * the slots are reused.
     */
    private final void updateEffects() {
        int n4 = 0;
        int n6 = 0;
        while (n6 < this.effectCount) {
            if (this.effects[n6][6] > 0) {
                // Shots move 24 pixels per tick only once their counter is below twice
                // screenTilesX: with 7, a ranged shot at 16 waits three ticks, then moves 13 times
                // for 312 pixels; a melee hit at 2 moves twice, reaching 48 pixels out.
                if (this.effects[n6][6] < 2 * this.screenTilesX) {
                    this.effects[n6][2] += this.effects[n6][1] * this.tileHeight;
                }
                ++n4;
                --this.effects[n6][6];
                // Brings the tile column and row in line with the pixel position, however far it
                // moved.
                while (this.effects[n6][4] * this.tileWidth + this.tileWidth <= this.effects[n6][2]) {
                    int[] arrn2 = this.effects[n6];
                    arrn2[4] = arrn2[4] + 1;
                }
                while (this.effects[n6][4] * this.tileWidth > this.effects[n6][2]) {
                    int[] arrn3 = this.effects[n6];
                    arrn3[4] = arrn3[4] - 1;
                }
                while (this.effects[n6][5] * this.tileHeight + this.tileHeight <= this.effects[n6][3]) {
                    int[] arrn4 = this.effects[n6];
                    arrn4[5] = arrn4[5] + 1;
                }
                while (this.effects[n6][5] * this.tileHeight > this.effects[n6][3]) {
                    int[] arrn5 = this.effects[n6];
                    arrn5[5] = arrn5[5] - 1;
                }
                // A solid tile at the shot or one column right stops it at the tile edge; visible
                // shots switch to impact frame 203 for 3 ticks.
                if (this.effects[n6][4] >= 0 && this.effects[n6][5] >= 0 && this.effects[n6][4] <= this.mapBounds[0][0] && this.effects[n6][5] <= this.mapBounds[0][1] && (this.collisionMap[this.effects[n6][4]][this.effects[n6][5]] == 1 || this.collisionMap[this.effects[n6][4] + 1][this.effects[n6][5]] == 1)) {
                    // hit a wall
                    this.effects[n6][2] = (this.effects[n6][4] - (this.effects[n6][1] > 0 ? 0 : -1)) * this.tileWidth;
                    this.effects[n6][6] = 0;
                    if (this.effects[n6][0] != 0) {
                        int[] arrn6 = this.effects[n6];
                        arrn6[3] = arrn6[3] + 2;
                        this.effects[n6][0] = 203;
                        this.effects[n6][8] = 3;
                    }
                }
                int n3 = 0;
                while (n3 < this.actorCount) {
                    // Hit rules: live types below 12 and type 15 whose box holds the shot point;
                    // the player is hit by others' shots when not crouching, or on 10% of ticks
                    // while crouching unless the shooter is type 7; other actors are hit only by
                    // the player's shots (shooter type 0).
                    if (this.actors[n3][0] >= 0 && this.actors[n3][17] > 0 && (this.actors[n3][0] < 12 || this.actors[n3][0] == 15) && this.actors[n3][1] <= this.effects[n6][2] && this.actors[n3][1] + this.actors[n3][9] * this.tileWidth > this.effects[n6][2] && this.actors[n3][2] <= this.effects[n6][3] && this.actors[n3][2] + this.actors[n3][10] * this.tileHeight > this.effects[n6][3] && (this.actors[n3][0] == 0 && this.effects[n6][10] != 0 && (this.actors[n3][15] >= 0 || this.effects[n6][10] != 7 && this.randomInt(100) < 10) || this.actors[n3][0] != 0 && this.effects[n6][10] == 0)) {
                        this.effects[n6][6] = 0;
                        if (this.effects[n6][0] != 0) {
                            if (this.effects[n6][1] > 0) {
                                this.effects[n6][2] = this.actors[n3][1] - this.tileWidth;
                            } else {
                                this.effects[n6][2] = this.actors[n3][1] + this.tileWidth - 8;
                            }
                            int[] arrn7 = this.effects[n6];
                            arrn7[3] = arrn7[3] + 5;
                            if (this.actors[n3][0] != 15) {
                                this.effects[n6][0] = 206;
                                this.effects[n6][8] = 3;
                            } else {
                                this.effects[n6][0] = 203;
                                this.effects[n6][8] = 3;
                            }
                        }
                        // A hit enemy starts chasing.
                        if (this.actors[n3][0] > 0 && this.actors[n3][0] < 12) {
                            this.actors[n3][21] = 1;
                        }
                        this.damageActor(n3, this.effects[n6][7]);
                        // Only the first actor hit counts.
                        break;
                    }
                    ++n3;
                }
            }
            if (this.effects[n6][8] > 0) {
                ++n4;
                this.tickEffect(n6);
            }
            ++n6;
        }
        if (n4 == 0) {
            this.effectCount = 0;
        }
    }

    /**
     * Reads the options record: six one-byte values in reverse of saveSettings' order. Returns
     * false when the record is missing or unreadable, leaving the defaults.
     */
    private final boolean loadSettings() {
        try {
            MenuUi.allocBuffer(6);
            if (MenuUi.loadFromStore("options", 6)) {
                this.tipsEnabled = MenuUi.readBoolean();
                this.detailLevel = MenuUi.readByte((byte)0);
                musicEnabled = MenuUi.readBoolean();
                sfxEnabled = MenuUi.readBoolean();
                soundOn = MenuUi.readBoolean();
                this.highestLevel = MenuUi.readByte((byte)0);
                MenuUi.clearBuffer();
                return true;
            }
            MenuUi.clearBuffer();
            return false;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Writes highestLevel, soundOn, sfxEnabled, musicEnabled, detailLevel and tipsEnabled to the
     * 6-byte options record; returns false on any failure.
     */
    private final boolean saveSettings() {
        try {
            MenuUi.allocBuffer(6);
            MenuUi.appendBytes(MenuUi.encodeByte(this.highestLevel));
            MenuUi.appendBytes(MenuUi.encodeBool(soundOn));
            MenuUi.appendBytes(MenuUi.encodeBool(sfxEnabled));
            MenuUi.appendBytes(MenuUi.encodeBool(musicEnabled));
            MenuUi.appendBytes(MenuUi.encodeByte(this.detailLevel));
            MenuUi.appendBytes(MenuUi.encodeBool(this.tipsEnabled));
            MenuUi.saveRecord("options");
            MenuUi.clearBuffer();
            return true;
        }
        catch (Exception exception) {
            MenuUi.clearBuffer();
            return false;
        }
    }

    /**
     * Draws the active mode, checking inGame, menuOpen, showingHelp, inMainMenu, transitioning,
     * intro text and splash images in that order; any exception drops the frame.
     */
    public final void paint(Graphics content) {
        try {
            if (inGame) {
                if (transitioning) {
                    // Reveal band centred vertically, forward pixels tall.
                    content.setClip(0, this.screenCenterY - (this.forward >> 1), this.screenWidth, this.forward);
                }
                this.drawWorld(content);
                if (this.subtitle != null) {
                    content.setColor(5592405);
                    content.fillRect(8, this.screenCenterY - MenuUi.getLineHeight() - 2, this.screenWidth - 20 + 4, 5 * MenuUi.getLineHeight() + 4);
                    content.setColor(0);
                    content.fillRect(10, this.screenCenterY - MenuUi.getLineHeight(), this.screenWidth - 20, 5 * MenuUi.getLineHeight());
                    String firstLine = this.subtitle.substring(0, 6);
                    String secondLine = this.subtitle.substring(8, this.subtitle.length());
                    MenuUi.drawText(content, firstLine, this.screenCenterX, this.screenCenterY + 0 * MenuUi.getLineHeight(), Graphics.HCENTER | Graphics.TOP);
                    MenuUi.drawText(content, secondLine, this.screenCenterX, this.screenCenterY + 1 * MenuUi.getLineHeight() + 4, Graphics.HCENTER | Graphics.TOP);
                }
                // Shows labels[40] once the last level is cleared.
                if (this.levelCleared) {
                    MenuUi.drawPanel(content, this.screenCenterX - 9 * MenuUi.charAdvance('w'), this.screenCenterY - 20, 18 * MenuUi.getLineHeight(), 20);
                    MenuUi.drawText(content, this.labels[40], this.screenCenterX, this.screenCenterY - 10, Graphics.HCENTER | Graphics.VCENTER);
                }
                return;
            }
            if (menuOpen) {
                // The world stays visible behind the options box while MenuUi animates it.
                if (MenuUi.animating) {
                    this.drawWorld(content);
                }
                MenuUi.paintBox(content);
                return;
            }
            if (showingHelp) {
                MenuUi.paintMenu(content);
                return;
            }
            if (inMainMenu) {
                MenuUi.paintDialog(content);
                return;
            }
            if (transitioning) {
                MenuUi.paintTransition(content);
                MenuUi.drawPanel(content, this.screenCenterX - 9 * MenuUi.charAdvance('w'), this.screenCenterY - 20, 18 * MenuUi.getLineHeight(), 20);
                // Level title: labels[0] followed by the 1-based level number.
                MenuUi.drawText(content, new StringBuffer().append(this.labels[0]).append(this.levelIndex + 1).toString(), this.screenCenterX, this.screenCenterY - 10, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            if (this.introText != null) {
                content.setColor(0);
                content.fillRect(0, 0, this.screenWidth, this.screenHeight);
                content.drawImage(this.backgroundImage, this.screenCenterX, this.screenCenterY, Graphics.HCENTER | Graphics.VCENTER);
                MenuUi.drawPanel(content, 2, this.screenCenterY - MenuUi.getLineHeight() - 1, this.screenWidth - 4, 2 + (MenuUi.getLineHeight() << 1));
                // blinking prompt
                if (this.introFrame < 4) {
                    MenuUi.drawText(content, this.introText, this.screenCenterX, this.screenCenterY, Graphics.HCENTER | Graphics.VCENTER);
                }
                // Text shows on frames 0-3 of each 8, so at 100 ms per frame it is on for 0.4 s
                // and off for 0.4 s.
                ++this.introFrame;
                if (this.introFrame >= 8) {
                    this.introFrame = 0;
                }
                // Soft-key labels in the bottom corners.
                MenuUi.drawPanel(content, 2, this.screenHeight - MenuUi.getLineHeight() - 7, MenuUi.measureText(this.labels[1]) + 6, MenuUi.getLineHeight() + 7);
                MenuUi.drawPanel(content, this.screenWidth - MenuUi.measureText(this.labels[2]) - 8, this.screenHeight - MenuUi.getLineHeight() - 7, MenuUi.measureText(this.labels[2]) + 6, MenuUi.getLineHeight() + 7);
                MenuUi.drawText(content, this.labels[1], 5, this.screenHeight - MenuUi.getLineHeight(), Graphics.LEFT | Graphics.VCENTER);
                MenuUi.drawText(content, this.labels[2], this.screenWidth - 5, this.screenHeight - MenuUi.getLineHeight(), Graphics.RIGHT | Graphics.VCENTER);
                return;
            }
            if (this.backgroundImage != null) {
                content.drawImage(this.backgroundImage, this.screenCenterX, this.screenCenterY, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (this.logoImage != null) {
                content.drawImage(this.logoImage, this.logoX, this.logoY, Graphics.HCENTER | Graphics.TOP);
            }
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Moves the tile column and row at most one step toward the pixel position per call; callers
     * run it each pixel or each frame. e.g. x 50 belongs to column 2, since 48 <= 50 < 72.
     */
    private final void syncTileCoords(int actor) {
        if (this.actors[actor][6] * this.tileWidth + this.tileWidth <= this.actors[actor][1]) {
            ++this.actors[actor][6];
        }
        if (this.actors[actor][6] * this.tileWidth > this.actors[actor][1]) {
            --this.actors[actor][6];
        }
        if (this.actors[actor][7] * this.tileHeight + this.tileHeight <= this.actors[actor][2]) {
            ++this.actors[actor][7];
        }
        if (this.actors[actor][7] * this.tileHeight > this.actors[actor][2]) {
            --this.actors[actor][7];
        }
    }

    private final int randomInt(int bound) {
        try {
            // Math.abs of the remainder keeps the result in 0..bound-1; a zero bound throws and
            // returns 0.
            return Math.abs(this.random.nextInt() % bound);
        }
        catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Thread body: startup, then dispatch by mode until running is cleared; each routine returns
     * after one step or when it changes mode. Ends by saving options, releasing resources and
     * exiting the MIDlet.
     */
    public final void run() {
        this.runStartup();
        while (running) {
            if (inGame) {
                this.updateFrame();
                continue;
            }
            if (inMainMenu) {
                this.runMainMenu();
                continue;
            }
            if (menuOpen) {
                this.runOptionsMenu();
                continue;
            }
            if (transitioning) {
                this.playIntro(this.titleVisible);
                continue;
            }
            if (showingHelp) {
                this.showHelpScreen();
            }
        }
        this.saveSettings();
        this.releaseResources();
        GameMidlet.exit();
    }

    /**
     * Paints at once (repaint then serviceRepaints), then sleeps for what is left of minMillis: a
     * 20 ms paint with minMillis 100 sleeps 80 ms.
     */
    public final void waitFrame(long minMillis) {
        long start = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        this.frameTime = System.currentTimeMillis() - start;
        if (this.frameTime < minMillis) {
            try {
                Thread.sleep(minMillis - this.frameTime);
                return;
            }
            catch (Exception exception) {
                return;
            }
        }
    }

    /**
     * Sets the first drawn tile from the player's tile and screen position, with a margin of two
     * columns and one row: column 10, x 250, cameraX -200 gives screen x 50 and 10 - 2 - 2 = 6.
     */
    private final void centerCamera() {
        this.viewStartX = this.actors[0][6] - (this.cameraX + this.actors[0][1]) / this.tileWidth - 2;
        this.viewStartY = this.actors[0][7] - (this.cameraY + this.actors[0][2]) / this.tileHeight - 1;
        if (this.viewStartX < 0) {
            this.viewStartX = 0;
        }
        if (this.viewStartY < 0) {
            this.viewStartY = 0;
        }
    }

    /**
     * Creates a shot or melee hit for actor n in its facing direction with the actor's damage;
     * returns false when the table is full. Weapon modes 3 and below give an invisible hit
     * travelling 2 ticks, higher modes a visible shot of 16 ticks.
     */
    private final boolean spawnEffect(int n) {
        if (this.effectCount < this.effectCapacity) {
            if (this.actors[n][14] < 0) {
                this.effects[this.effectCount][1] = -1;
            } else {
                this.effects[this.effectCount][1] = 1;
            }
            this.effects[this.effectCount][7] = this.actors[n][16];
            // The player's mode 4 spends one charge per shot and falls back to mode 0 with damage
            // 2 when empty.
            if (n == 0 && this.actors[n][12] == 4 && this.actors[n][5] > 0) {
                --this.actors[n][5];
                if (this.actors[n][5] <= 0) {
                    this.actors[n][12] = 0;
                    this.actors[n][16] = 2;
                    this.updateActor(0);
                }
            }
            if (this.actors[n][12] <= 3) {
                this.effects[this.effectCount][6] = 2;
                this.effects[this.effectCount][0] = 0;
                if (n == 0 && this.actors[n][12] > 0 && this.randomInt(25) == 0) {
                    // the weapon breaks
                    this.actors[n][12] = 0;
                    this.showDialog(this.dialogLines[195], this.actors[0][1], this.actors[0][2], 20, true, 0);
                    this.actors[n][12] = 0;
                    this.actors[n][16] = 2;
                    this.updateActor(0);
                }
            } else {
                this.effects[this.effectCount][6] = 16;
                if (this.actors[n][0] != 7) {
                    this.effects[this.effectCount][0] = 206;
                } else {
                    // Type 7 fires impact frame 203 and plays sound 3 or 4.
                    this.effects[this.effectCount][0] = 203;
                    playSfx(3 + this.randomInt(2));
                }
            }
            if (n == 0) {
                switch (this.actors[0][12]) {
                    case 2: {
                        playSfx(6);
                        break;
                    }
                    case 3: {
                        playSfx(5);
                        break;
                    }
                    case 4: {
                        playSfx(7);
                    }
                }
            } else if (this.actors[n][0] == 8) {
                playSfx(9);
            }
            // Visible shots start 8 pixels ahead of the actor's centre; invisible hits start at
            // the centre.
            int by = 1;
            if (this.actors[n][14] < 0) {
                by = -1;
            }
            if (this.effects[this.effectCount][0] == 0) {
                by = 0;
            }
            int n2 = (this.actors[n][1] + this.halfTileHeight) / this.tileWidth;
            this.effects[this.effectCount][2] = this.actors[n][1] + this.halfTileHeight + by * 8;
            this.effects[this.effectCount][4] = n2;
            if (this.actors[n][0] != 7) {
                int n3 = 0;
                if (this.actors[n][15] == -1) {
                    n3 = 1;
                }
                // Starts at y + 48 - 15, plus 11 when crouching; type 7 fires from y + 23 at its
                // column's left edge.
                this.effects[this.effectCount][3] = this.actors[n][2] + (this.tileHeight << 1) - 15 + n3 * 11;
            } else {
                this.effects[this.effectCount][3] = this.actors[n][2] + (this.tileHeight << 1) - 25;
                this.effects[this.effectCount][2] = n2 * this.tileWidth;
            }
            this.effects[this.effectCount][5] = this.actors[n][7];
            this.effects[this.effectCount][10] = this.actors[n][0];
            ++this.effectCount;
            return true;
        }
        return false;
    }

    public final void showNotify() {
        super.showNotify();
    }

    private static void playSfx(int sound) {
        // Sound numbers at or above menuMusic are reserved for the menu music.
        if (sound >= menuMusic) {
            return;
        }
        GameScreen.playSoundEffect(sound, false);
    }

    public static void stopAudio() {
        SoundPlayer.stopMusic();
    }

    /**
     * Plays only when soundOn; the sound set loads on first use, and music true replaces the index
     * with menuMusic.
     */
    public static final void playSoundEffect(int sound, boolean music) {
        if (soundOn) {
            if (SoundPlayer.sounds == null) {
                SoundPlayer.load(GameMidlet.resources);
            }
            if (music) {
                sound = menuMusic;
            }
            SoundPlayer.play(sound);
        }
    }

    /**
     * May queue a speech line for actor n in state n2: only for actors well inside the screen,
     * when no bubble is running, and by a per-group chance from tlkMetrics. Attack states 5 and 12
     * use the attack rows and need a nearby listener.
     */
    private final void maybeShowDialog(int n, int n2) {
        int n3;
        int n4;
        if (!this.dialogEnabled) {
            return;
        }
        if (this.actors[n][1] + this.cameraX > this.tileWidth && this.actors[n][1] + this.cameraX < this.screenWidth - this.tileWidth && this.actors[n][2] + this.cameraY > this.tileHeight && this.actors[n][2] + this.cameraY < this.screenHeight - (this.tileHeight << 1)) {
            // Lines, flags and metrics load on first use; /tlkm.png holds 21 groups of 3 bytes.
            if (this.dialogLines == null || this.dialogUsed == null) {
                this.dialogLines = MenuUi.readLines("/tlk.png");
                this.dialogUsed = new boolean[this.dialogLines.length];
                this.tlkMetrics = new byte[3][21];
                byte[] arrby2 = MenuUi.readResource("/tlkm.png", 0, 63);
                n4 = 0;
                while (n4 < 21) {
                    this.tlkMetrics[0][n4] = arrby2[n4 * 3];
                    this.tlkMetrics[1][n4] = arrby2[n4 * 3 + 1];
                    this.tlkMetrics[2][n4] = arrby2[n4 * 3 + 2];
                    ++n4;
                }
            }
            if (n2 != 5 && n2 != 12) {
                n4 = 0;
            } else {
                int[] arrn = this.findNearbyActors(n, 5, this.tileWidth + this.tileWidth);
                if (arrn == null) {
                    return;
                }
                n3 = 0;
                if (n == 0) {
                    // Counts found slots that are empty or hold an index above 11; with 5 slots
                    // the player speaks only if at most 3 of them do.
                    for (int i = 0; i < arrn.length; ++i) {
                        if (arrn[i] > 11 || arrn[i] < 0) {
                            ++n3;
                        }
                    }
                    if (n3 >= arrn.length - 1) {
                        return;
                    }
                } else if (arrn[0] != 0) {
                    return;
                }
                n4 = 1;
            }
            // Speaker group: player 1, types 1-6 share 2, other types use type - 4, so type 8 is
            // 4.
            int n5 = this.actors[n][0];
            switch (n5) {
                case 0: {
                    n5 = 1;
                    break;
                }
                case 1: 
                case 2: 
                case 3: 
                case 4: 
                case 5: 
                case 6: {
                    n5 = 2;
                    break;
                }
                default: {
                    n5 -= 4;
                }
            }
            // metrics row: first line, line count and chance for this speaker group
            n3 = n5 + n4 * 10;
            if (this.dialogTimer <= 0 && this.actors[n][0] <= 13 && this.randomInt(100) < this.tlkMetrics[2][n3] && this.actors[n][0] >= 0 && this.actors[n][17] > 0) {
                int n6 = 0;
                this.talkIndex = GameScreen.toUnsigned(this.tlkMetrics[0][n3]) + this.randomInt(this.tlkMetrics[1][n3]);
                // Tries up to 20 random lines in the group for one still flagged available.
                while (!this.dialogUsed[this.talkIndex] && n6 < 20) {
                    this.talkIndex = GameScreen.toUnsigned(this.tlkMetrics[0][n3]) + this.randomInt(this.tlkMetrics[1][n3]);
                    ++n6;
                }
                // After 20 misses the whole group is flagged available again.
                if (n6 == 20) {
                    for (int i = GameScreen.toUnsigned(this.tlkMetrics[0][n3]); i < GameScreen.toUnsigned(this.tlkMetrics[0][n3]) + GameScreen.toUnsigned(this.tlkMetrics[1][n3]); ++i) {
                        this.dialogUsed[i] = true;
                    }
                }
                this.dialogUsed[this.talkIndex] = false;
                // A line starting with '_' loses its first and last characters and is attached to
                // the player; other lines are attached to the speaker.
                if (this.dialogLines[this.talkIndex].charAt(0) == '_') {
                    this.showDialog(this.dialogLines[this.talkIndex].substring(1, this.dialogLines[this.talkIndex].length() - 1), this.actors[n][1], this.actors[n][2], 50, true, 0);
                    return;
                }
                this.showDialog(this.dialogLines[this.talkIndex], this.actors[0][1], this.actors[0][2], 50, true, n);
            }
            return;
        }
    }

    /**
     * Closes any bubble and drops the pending line; dialogTimer -1 keeps updateDialog from
     * building a new one.
     */
    private final void resetDialog() {
        if (!this.dialogEnabled) {
            return;
        }
        this.dialogOpen = false;
        this.dialogX = -1;
        this.dialogY = -1;
        this.pendingDialog = null;
        this.dialogTimer = -1;
        this.dialogFollows = false;
        this.dialogActor = -1;
        MenuUi.releaseMenuData();
    }

    /**
     * Queues text for the next updateDialog, which builds the bubble; x and y are the anchor
     * before centring and duration the timer in ticks. actor must index a valid row, since its
     * state is read here.
     */
    private final void showDialog(String text, int x, int y, int duration, boolean follows, int actor) {
        if (!this.dialogEnabled) {
            return;
        }
        this.dialogOpen = false;
        MenuUi.releaseMenuData();
        this.dialogX = x;
        this.dialogY = y;
        this.pendingDialog = text;
        this.dialogTimer = duration;
        this.dialogFollows = follows;
        this.dialogActor = actor;
        this.dialogSpeaker = this.actors[actor][11];
    }

    /**
     * True for tile ids 81, 192 and 193, which handleInput treats as climbable: the player aligns
     * to them and climbs in states 6 and 7.
     */
    private final boolean isSpecialTile(int column, int row) {
        short tile = this.tileIds[column][row];
        if (tile != 81 && tile != 192 && tile != 193) {
            return false;
        }
        return true;
    }

    /**
     * Takes at most one item per call from actors on the player's tile: types 100 and above or
     * type 14, with health above 0.
     */
    private final void collectItems() {
        int n = 1;
        while (n < this.actorCount) {
            if ((this.actors[n][0] >= 100 || this.actors[n][0] == 14) && this.actors[n][17] > 0 && this.actors[n][6] == this.actors[0][6] && this.actors[n][7] == this.actors[0][7]) {
                if (this.actors[n][0] >= 209 && this.actors[n][0] <= 211) {
                    // keys are stored as bit flags
                    this.actors[n][17] = 0;
                    // Types 209, 210 and 211 set key bits 1, 2 and 4.
                    this.actors[0][21] |= (this.actors[n][0] - 208 == 3 ? 4 : this.actors[n][0] - 208);
                    playSfx(11);
                    return;
                }
                if (this.actors[n][0] == 242 && this.actors[0][17] < 100) {
                    // The health item adds 25 up to 100, so 90 becomes 100; at full health it
                    // stays on the ground.
                    this.actors[0][17] = this.actors[0][17] + 25 <= 100 ? this.actors[0][17] + 25 : 100;
                    this.actors[n][0] = -1;
                    this.actors[n][17] = 0;
                    playSfx(11);
                    return;
                }
                // Type 14 is killed (health 0, state 4) when the player is walking or landing,
                // state 1 or 10, on its tile.
                if (this.actors[n][0] == 14 && this.actors[n][17] > 0 && (this.actors[0][11] == 10 || this.actors[0][11] == 1)) {
                    this.actors[n][17] = 0;
                    this.actors[n][11] = 4;
                    this.actors[n][13] = 0;
                    return;
                }
                // 224 or 225 refill charge to 10 while the player has mode 4 and less than 10.
                if ((this.actors[n][0] == 225 || this.actors[n][0] == 224) && this.actors[0][5] < 10 && this.actors[0][12] == 4) {
                    this.actors[0][5] = 10;
                    this.actors[n][0] = -1;
                    this.actors[n][17] = 0;
                    playSfx(12);
                    return;
                }
                // Weapon upgrades: 226 gives mode 2 (damage 4) from mode 0, 222 mode 1 (damage 6)
                // from 0 or 2, 223 mode 3 (damage 8) from below 3, and 225 mode 4 with 10 charge
                // (damage 15).
                if (this.actors[n][0] == 226 && this.actors[0][12] == 0) {
                    this.actors[0][12] = 2;
                    this.actors[n][0] = -1;
                    this.actors[n][17] = 0;
                    this.actors[0][16] = 4;
                    playSfx(12);
                    return;
                }
                if (this.actors[n][0] == 222 && (this.actors[0][12] == 0 || this.actors[0][12] == 2)) {
                    this.actors[0][12] = 1;
                    this.actors[n][0] = -1;
                    this.actors[n][17] = 0;
                    this.actors[0][16] = 6;
                    playSfx(12);
                    return;
                }
                if (this.actors[n][0] == 223 && this.actors[0][12] < 3) {
                    this.actors[0][12] = 3;
                    this.actors[n][0] = -1;
                    this.actors[n][17] = 0;
                    this.actors[0][16] = 8;
                    playSfx(12);
                    return;
                }
                if (this.actors[n][0] == 225 && this.actors[0][12] != 4) {
                    this.actors[0][5] = 10;
                    this.actors[n][0] = -1;
                    this.actors[n][17] = 0;
                    this.actors[0][12] = 4;
                    this.actors[0][16] = 15;
                    playSfx(12);
                    return;
                }
            }
            ++n;
        }
    }

    /**
     * Shifts the camera by dx, dy within 0 and the far limit, minus map size times tile size plus
     * screen size minus one tile; a step that would cross a limit stops at it. Map height 20 on a
     * 208 screen gives a lowest cameraY of -480 + 208 - 24 = -296.
     */
    private final void moveCamera(int dx, int dy) {
        if (dy > 0) {
            if (this.cameraY + dy <= 0) {
                this.cameraY += dy;
            } else if (this.cameraY < 0) {
                this.cameraY = 0;
            }
        } else if (this.cameraY + dy >= - this.mapBounds[0][1] * this.tileHeight + this.screenHeight - this.tileHeight) {
            this.cameraY += dy;
        } else if (this.cameraY > - this.mapBounds[0][1] * this.tileHeight + this.screenHeight - this.tileHeight) {
            this.cameraY = - this.mapBounds[0][1] * this.tileHeight + this.screenHeight - this.tileHeight;
        }
        if (dx > 0) {
            if (this.cameraX + dx > 0) {
                if (this.cameraX < 0) {
                    this.cameraX = 0;
                }
                return;
            }
            this.cameraX += dx;
        } else {
            if (this.cameraX + dx >= - this.mapBounds[0][0] * this.tileWidth + this.screenWidth - this.tileWidth) {
                this.cameraX += dx;
                return;
            }
            if (this.cameraX > - this.mapBounds[0][0] * this.tileWidth + this.screenWidth - this.tileWidth) {
                this.cameraX = - this.mapBounds[0][0] * this.tileWidth + this.screenWidth - this.tileWidth;
            }
        }
    }

    /**
     * Eases the camera horizontally toward a lead position and vertically into a band around the
     * player.
     */
    private final void clampCamera() {
        // keep some room ahead of the player in the walking direction
        if (this.actors[0][14] > 0) {
            // Facing right pulls the player's screen x toward cameraLead; facing left pulls its
            // right side toward screenWidth - cameraLead.
            this.cameraPan = this.cameraX + this.actors[0][1] - this.cameraLead;
        }
        if (this.actors[0][14] < 0) {
            this.cameraPan = - (this.cameraX + this.actors[0][1] - this.screenWidth + this.cameraLead + this.actors[0][9] * this.tileWidth);
        }
        int n = 0;
        // One pixel per step, up to twice the player's step per frame: 16 pixels for step 8.
        while (n < 2 * this.actors[0][3]) {
            if (this.cameraPan > 0) {
                this.moveCamera(- this.actors[0][14], 0);
                --this.cameraPan;
            } else if (this.cameraPan < 0) {
                this.moveCamera(this.actors[0][14], 0);
                ++this.cameraPan;
            }
            ++n;
        }
        // Dead band of scrollStepY around a player screen y of screenCenterY - tileHeight; outside
        // it the camera moves one scrollStepY per frame. A 208 screen gives a target of 80 and a
        // band of 56-104.
        if (this.cameraY < - this.actors[0][2] + this.screenCenterY - this.tileHeight - this.scrollStepY || this.cameraY > - this.actors[0][2] + this.screenCenterY - this.tileHeight + this.scrollStepY) {
            if (this.cameraY >= - this.actors[0][2] + this.screenCenterY - this.tileHeight) {
                this.moveCamera(0, - this.scrollStepY);
                return;
            }
            // While standing and holding KEY_NUM8, the upward recentring is skipped, so the
            // lowered crouch view stays.
            if ((!this.onGround(0) || this.lastKey != -60 && this.lastKey != 56) && this.cameraY < - this.actors[0][2] + this.screenCenterY - this.tileHeight) {
                this.moveCamera(0, this.scrollStepY);
            }
        }
    }
}
