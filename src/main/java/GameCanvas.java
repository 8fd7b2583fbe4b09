import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All game and menu state lives in static fields, so only one game exists per process. mode picks
 * the screen, and handleMenuState runs that screen through its phases. Every instance shares one
 * map, camera and script engine. Each update method acts on the phase number it is given and
 * ignores the others. The static block below sets the starting values once, when the class is
 * first initialised.
 */
public final class GameCanvas extends Canvas implements Commandable, GameConstants, Drawable, Updatable, Runnable, Listener, GameConstants2, Resettable {
    private static int previousState;
    /**
     * Screen id. handleMenuState acts on 1 to 9, 11, 12, 14 to 19 and 24 to 32.
     */
    public static int mode;
    private static int pendingMode;
    public static boolean modeChangePending;
    private static boolean enterPending;
    private static int stateFrames;
    private static int stateTime;
    private static boolean hudDirty;
    private static int checkpointX;
    private static int checkpointY;
    private static boolean levelFailed;
    private static int[] introSequence;
    private static int[] loadSequence;
    private static int[] startupSequence;
    private static int[] gameSequence;
    private static int[] menuSequence;
    private static int[] resumeSequence;
    private static String[] pagePaths;
    private static String[] pageExtraPaths;
    private static byte[] pagePaletteBits;
    public static byte[] dataBlob;
    private static int dataBlobOffset;
    private static byte[] entityData;
    private static int entityDataCount;
    /**
     * Compared by reference against gameSequence and resumeSequence to tell a level load from
     * other loads.
     */
    private static int[] currentSequence;
    private static int nextState;
    private static int position;
    private static int stepCount;
    private static boolean resourcesReady;
    private static boolean loadComplete;
    private static boolean hasSubSteps;
    private static int subStep;
    private static int subStepCount;
    private static byte[] objectBytes;
    private static Sprite[] spriteSets;
    private static int mapWidth;
    public static int mapHeight;
    /**
     * Set to -1 by the play and main menus before a level is picked. Otherwise it offsets the
     * per-level texts.
     */
    public static int levelIndex;
    private static int highestLevel;
    private static int unlockedLevels;
    private static byte[] spriteFlags;
    private static short[] paletteMasks;
    private static byte[] soundFlags;
    private static int[] levelMenuItems;
    private static int[] helpTextsA;
    private static int[] helpTextsB;
    private static int[] playMenuItems;
    private static int[] mainMenuItems;
    private static int[] helpMenuItems;
    private static int[] extraMenuItems;
    private static int[] pauseMenuItemsWithLink;
    private static int[] pauseMenuItems;
    private static int[] toggleMenuItems;
    private static int[] pauseOptionItems;
    private static int[] optionItems;
    private static int[] soundMenuItems;
    private static int[] defaultItems;
    /**
     * Slots 0, 1, 2, 3, 6 and 8 are written here, so the array needs at least 9 entries.
     */
    private static int[] savedCursors;
    private static int[] listItems;
    // The top bit marks a disabled entry, bit 29 a highlighted one; the low 28 bits hold the text id.
    private static int[] entries;
    public static int cursor;
    private static int scrollOffset;
    private static int entryCount;
    private static int visibleCount;
    private static int transitionType;
    private static int[] activeEntries;
    private static boolean menuHidden;
    private static boolean dialogAnswered;
    private static int messageType;
    private static int dialogId;
    private static String dialogText;
    private static String messageSubtext;
    private static int dialogChoice;
    private static boolean messageFlag;
    private static int messageHeight;
    private static int drawColor;
    private static boolean musicOn;
    private static boolean effectsOn;
    private static boolean toggleOption;
    public static long startTime;
    static boolean ready;
    private static int lastSound;
    private static int[] activeIds;
    private static int overlayHeight;
    private static int overlayOffset;
    private static int scrollTileY;
    private static int scrollTileCount;
    private static int scrollDrawn;
    private static Graphics scriptGraphics;
    private static int shownTextId;
    private static boolean blackout;
    static int tickCount;
    private static boolean overlayShown;
    private static int overlayTextId;
    public static boolean hudHidden;
    public static int cameraX;
    public static int cameraY;
    private static int targetX;
    private static int targetY;
    private static int cameraStepX;
    private static int cameraStepY;
    public static int maxStepX;
    public static int retries;
    public static int[] viewBounds;
    public static int xIndex;
    public static int yIndex;
    public static int maxStepXIndex;
    public static int kindIndex;
    private static int extraIndex;
    private static int cameraDataSize;
    public static int scrollSpeed;
    public static int[] cameraData;
    private static int slowFrames;
    private static boolean skipCamera;
    static int shakeFrames;
    static boolean continuousShake;
    static int shakeAmplitude;
    static int shakeDuration;
    public static int screenKind;
    private static boolean screenDirty;
    private static boolean needsRefresh;
    private static boolean messageDirty;
    private static int listRows;
    private static int listStartX;
    private static int listStartY;
    private static int[] selectedFlags;
    public static boolean isVisible;
    private static int lastItemIndex;
    private static boolean interruptPending;
    public static long holdStartTime;
    public static int pressedKey;
    public static int pendingKind;
    public static int pendingKey;
    private static int touchPhase;
    public static int heldKey;
    private static int toggleButton;
    private static int actionButton;
    private static int touchArea;
    public static int highlightedRow;
    private static Sprite menuSprite;
    private static Assets assets;
    static int pendingAsset;
    private static Vector buttons;
    private static int pointerX;
    private static int pointerY;
    public static int pointerState;
    public static GameData cameraObject;
    static GameData gameData;
    static GameData cameraZone;
    public static boolean newGame;
    private static boolean hasSave;
    public static boolean isActive;
    private static boolean creditsAfterGame;
    private static boolean continued;
    private static int[] slotEnabled;
    private static int cols;
    private static int rows;
    private static int[] excludedOps;
    private static int totalPar;
    private static int totalHits;
    private static int levelRetries;
    private static boolean levelChosen;
    private static boolean inPauseMenu;
    public static String urlSupport;
    private static int[] pauseEntries;
    private static int musicDelay;
    private static int firstLine;
    private static int visibleLines;
    private static boolean gameCompleted;
    public static boolean altPlayMode;
    public static boolean running;
    public static int scrollInterval;
    public static boolean paused;
    private static int scrollAccum;
    private static int scrollLimit;
    private static String[] stepTexts;
    private static int[] stepKinds;
    private static int[] stepSubkinds;
    private static int[] stepPos;
    private static int[] stepSub;
    private static int currentStep;
    private static int stepTotal;
    private static String[] kindNames;
    public static long playTime;
    public static int hitCount;
    private static int resumeCounter;
    private static short[] textIndex;
    private static boolean resultReady;
    // per script: its tracks, each the raw track bytes followed by the body offset
    private static byte[][][] scriptTracks;
    private static short[] scriptIds;
    // per script: current frame, -1 when idle, -2 when just finished
    private static short[] scriptFrames;
    private static int[][] trackPositions;
    private static boolean scriptPending;
    private static boolean skipping;
    // script to chain after the current one, -1 for none, -2 when cancelled
    private static int nextScript;
    public static boolean suspended;
    private static boolean skippable;
    private static boolean keepState;
    private static int waitKey;
    private static boolean waitDone;
    private static int waitScript;
    private static int[] keyCodes;
    private static int maxTracked;
    private static GameData[] gameDataSlots;
    private static int[] trackedTracks;
    private static int trackedCount;
    private static int fadeSpeed;
    private static boolean showingHelpA;
    private static int languageIndex;
    private static boolean hidden;
    public static Sprite[] sprites;
    private static Sprite titleSprite;
    private static String text;
    private static int menuAnimStep;
    private static int menuAnimFrame;
    private static short[] textLines;
    public static boolean needsRedraw;
    private static int hideTimer;
    private static byte[] tileClasses;
    private static long timestamp;
    private static boolean needsInitialClear;
    // While set, keyPressed/keyReleased ignore platform key events.
    private static boolean keysBlocked;
    public static int lastHealthUnits;
    public static int lostUnits;
    private static int lastScore;
    private static int lastCounter;
    private static int lastHealth;
    private static GameData activeScene;
    public static int shakeTimer;
    public static Graphics graphics = null;
    private static Graphics bufferGraphics = null;
    private static Graphics currentGraphics = null;
    static boolean appPaused;
    private static int loopState;
    private static long lastFrameTime;
    static boolean forceRedraw;
    /**
     * Starting canvas size of 400 by 240 pixels, set before any real screen size is known.
     */
    private static int screenWidth = GameConstants.SCREEN_WIDTH;
    private static int screenHeight = GameConstants.SCREEN_HEIGHT;
    // Values of sourceType.
    private static final int STREAM_BUFFERED = 1;
    private static final int STREAM_URL = 2;
    private static final int STREAM_BYTES = 3;
    private static Display display;
    private static boolean painting;
    static MIDlet midlet;
    // milliseconds per frame
    private static int framePeriod = 62;
    private long lastFrameMark;
    /**
     * -1 except while state 4 runs, which sets it to 1.
     */
    private static int loadingMode = -1;
    private static Image image = null;
    private static Graphics offscreenGraphics = null;
    private static boolean doubleBuffered = true;
    static int frameDelta;
    private static long loopStartTime;
    private static int resultFrames;
    static GameCanvas instance;
    // Key states per logical key: 0 idle, positive while held, negative when just released.
    // keySnapshot is this frame's copy that the key queries read.
    private static byte[] keySnapshot;
    private static byte[] keyStates;
    private static int lastFontColor = -9999;
    private static Hashtable keyCodeMap;
    private static Hashtable fallbackKeyMap;
    private static int keyCount = 24;
    private static int sineScale = 256;
    private static Random random;
    private static int[] sinTable;
    private static int[] sqrtTable;
    /**
     * This must stay declared above quarterTurn and the other turn constants, because static
     * fields initialise in text order and those constants would otherwise be computed from 0.
     */
    private static int trigResolution = 1024;
    /**
     * These initialisers run in textual order, before the static block. degreesToAngle therefore
     * sees trigResolution already set to 1024, but FIXED_PI and anything else assigned in the
     * static block still hold their default of zero.
     */
    static final int quarterTurn = degreesToAngle(90);
    static final int halfTurn = degreesToAngle(180);
    static final int threeQuarterTurn = degreesToAngle(270);
    static final int fullTurn = degreesToAngle(360);
    // pi in 8-bit fixed point
    static final int FIXED_PI;
    private static String currentResource;
    private static InputStream currentStream;
    private static int sourceType;
    private static byte[] compressedData;
    private static int resourceOffset;
    private static int bytesRead;
    private static short resourceEntryCount;
    private static int[] entryPositions;
    private static short chunkCount;
    private static short[] chunkStarts;
    private static int currentChunk;
    static int currentByte;
    private static boolean seeking;
    private static byte[] skipBuffer;
    private static byte[][] recordData;
	// Used as an accumulator returning object byte count.
    private static int objectBytesRead;
    private static String encoding;
    private static int[] slotIndex;
    private static byte[][] blockData;
    private static int[] stringCounts;
    private static int[][] blockOffsets;
    private static String[][] stringCache;
    private static RecordStore recordStore;
    private static boolean recordStoreOpen;
    /**
     * debug is assigned in the static block rather than in its declaration, so it is not a
     * compile-time constant.
     */
    static final boolean debug;
    private static boolean recordStoreDirty;
    private static int recordCount;
    private static int[][] highScores;
    private static Image snapshotImage;
    private static Graphics snapshotGraphics;
    private static int snapshotX;
    private static int snapshotY;

    static {
        // FIXED_PI is a blank final, so any read before this line sees 0. 804 / 256 = 3.140625,
        // about 0.001 below pi.
        FIXED_PI = 804;
        objectBytesRead = 0;
        // Name of the character encoding used when turning stored bytes into strings.
        encoding = "UTF-8";
        recordStoreOpen = false;
        debug = false;
        recordStoreDirty = false;
        recordCount = 0;
        highScores = null;
        snapshotImage = null;
        snapshotGraphics = null;
        snapshotX = 0;
        snapshotY = 0;
        hudDirty = true;
        // -1: none set yet.
        checkpointX = -1;
        checkpointY = -1;
        levelFailed = false;
        introSequence = null;
        loadSequence = new int[]{30, 1, 31, 32, 0};
        startupSequence = new int[]{52, 333, 6, 140, 0, 334, 35, 38, 37, 33, 36, 39, 141, 34};
        gameSequence = new int[]{46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0,
                42};
        menuSequence = new int[]{24, 22, 21, 20, 23, 25, 33, 52, 6, 140, 0, 55};
        resumeSequence = new int[]{24, 22, 21, 20, 23, 25, 55, 46, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40,
                0, 55, 9, 53, 0, 42};
        // Parallel to pageExtraPaths, indexed by level. Both hold 7 entries, so valid level
        // indices are 0 to 6.
        pagePaths = new String[]{"/15", "/16", "/17", "/18", "/19", "/20", "/21"};
        pageExtraPaths = new String[]{"/10", "/11", "/14", "/11", "/12", "/13", "/13"};
        // One byte per level, read at levelIndex; each packs four 2-bit palette indices.
        pagePaletteBits = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0};
        dataBlobOffset = 191;
        entityData = null;
        // Only slot 0 is used: the level's tile sprite (buildSpriteGroup).
        spriteSets = new Sprite[4];
        highestLevel = 0;
        unlockedLevels = 1;
        levelMenuItems = new int[]{31, 32, 33};
        helpTextsA = new int[]{108, 109, 111};
        helpTextsB = new int[]{99, 100, 101, 102, 103, 104, 105, 106};
        playMenuItems = new int[]{46, 38};
        mainMenuItems = new int[]{89, 133, 52, 51, 47, 48, 56};
        helpMenuItems = new int[]{98, 53};
        extraMenuItems = new int[]{39, 40, 41, 42, 43, 44, 45};
        pauseMenuItemsWithLink = new int[]{131, 67, 68, 51, 37, 56};
        pauseMenuItems = new int[]{68, 67, 37, 56, 51};
        toggleMenuItems = new int[]{18, 19};
        pauseOptionItems = new int[]{14, 13, 52};
        optionItems = new int[]{14, 13, 54, 30, 57};
        soundMenuItems = new int[]{14, 13};
        defaultItems = new int[]{0};
        // One saved cursor per menu, indexed by setEntries' first argument.
        savedCursors = new int[14];
        // Room for up to 20 menu entries.
        entries = new int[20];
        // This is the same array object as mainMenuItems, not a copy, so a change through either
        // name shows in both.
        activeEntries = mainMenuItems;
        drawColor = 0;
        startTime = -1L;
        lastSound = 13;
        // The sound ids selectTrack plays: 0 to 22 (13 and 14 listed in swapped order).
        activeIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 13, 15, 16, 17, 18, 19, 20, 21, 22};
        overlayHeight = GameConstants.SCREEN_HEIGHT - 60;
        overlayOffset = 0;
        scrollTileY = 0;
        scrollTileCount = 0;
        scrollDrawn = 0;
        scriptGraphics = null;
        // 0xFADEBEAD marks that no overlay text has been wrapped yet
        shownTextId = -86065491;
        blackout = false;
        tickCount = 0;
        overlayShown = false;
        // Uses the same unset marker as shownTextId, so a text that has never been chosen can be
        // told apart by comparing with this exact value.
        overlayTextId = -86065491;
        hudHidden = false;
        viewBounds = new int[4];
        // Slots of cameraData (see placeCamera): x, y, the x step limit, the request kind and the
        // direction.
        xIndex = 0;
        yIndex = 1;
        maxStepXIndex = 2;
        kindIndex = 3;
        extraIndex = 4;
        cameraDataSize = 5;
        scrollSpeed = 0;
        cameraData = new int[cameraDataSize];
        skipCamera = false;
        screenKind = 0;
        screenDirty = false;
        needsRefresh = false;
        messageDirty = false;
        selectedFlags = new int[10];
        isVisible = true;
        lastItemIndex = 0;
        interruptPending = false;
        // -333 means none: no touch hold pending, and no button index in the fields below.
        holdStartTime = -333L;
        pressedKey = 0;
        pendingKind = 0;
        pendingKey = 0;
        touchPhase = 0;
        heldKey = -999;
        toggleButton = -333;
        actionButton = -333;
        touchArea = -333;
        // -1: no menu row lit yet.
        highlightedRow = -1;
        // menuSprite has not been assigned at this point in class initialisation, so null is
        // what gets passed here.
        assets = new Assets(menuSprite, 0, 0);
        pendingAsset = -1;
        buttons = new Vector<>(10);
        pointerX = -1;
        pointerY = -1;
        pointerState = -1;
        cameraObject = null;
        newGame = false;
        hasSave = false;
        isActive = false;
        creditsAfterGame = false;
        continued = false;
        // One flag per sprite slot: markUsedSlots marks the slots the level needs and initSlots
        // loads them.
        slotEnabled = new int[76];
        cols = 0;
        rows = 0;
        excludedOps = new int[]{16, 26, 71, 46, 55, 48, 22, 50, 38, 44, 37, 39, 40, 41, 43, 47, 51, 53, 52, 60, 61, 63, 66, 73,
                76, 78, 14, 20, 69, 68, 80, 65, 72, 64, 74, 79, 82, 83, 84, 75};
        levelRetries = 0;
        levelChosen = false;
        inPauseMenu = false;
        // Shares its array with pauseMenuItemsWithLink rather than copying it.
        pauseEntries = pauseMenuItemsWithLink;
        musicDelay = 0;
        firstLine = 0;
        visibleLines = 0;
        gameCompleted = false;
        altPlayMode = false;
        running = false;
        scrollInterval = 0;
        paused = false;
        scrollAccum = 0;
        // The accumulated scroll moves the camera back once it reaches two text lines
        // (LINE_SPACING << 1).
        scrollLimit = GameConstants.LINE_SPACING << 1;
        // stepTexts, stepKinds and stepSubkinds are parallel arrays of 15 entries each. stepTotal
        // must stay at or below 15.
        stepTexts = new String[15];
        stepKinds = new int[15];
        stepSubkinds = new int[15];
        // stepPos[0] is the first line of the page shown and stepSub[0] the characters typed out
        // so far; index 1 is only reset.
        stepPos = new int[2];
        stepSub = new int[2];
        kindNames = null;
        playTime = 0L;
        hitCount = 0;
        resumeCounter = 0;
        resultReady = false;
        skippable = true;
        keepState = true;
        waitKey = -1;
        waitDone = false;
        waitScript = -1;
        keyCodes = new int[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 6};
        maxTracked = 10;
        // gameDataSlots and trackedTracks are parallel: an actor a script has taken over and its
        // track, maxTracked slots each.
        gameDataSlots = new GameData[10];
        trackedTracks = new int[maxTracked];
        showingHelpA = false;
        titleSprite = null;
        hideTimer = -1;
        needsInitialClear = true;
        keysBlocked = false;
        lastHealthUnits = 0;
        lostUnits = 0;
        lastScore = 0;
        lastCounter = 0;
        lastHealth = 0;
        activeScene = null;
        shakeTimer = 0;
    }

    // phase: 0 enter, 1 update, 2 paint, 3 leave, 4 show, 5 hide
    private void handleMenuState(int phase) {
        // Any exception in a phase ends the call silently. Fields changed before the throw keep
        // their new values.
        try {
            switch (mode) {
                case 1:
                    {
                        if (phase == 0) {
                            encoding = "UTF-8";
                            // Slots 76 and 78 are used below, so the size must stay above 78.
                            // spriteFlags and paletteMasks are sized to match sprites.
                            sprites = new Sprite[81];
                            spriteFlags = new byte[81];
                            paletteMasks = new short[81];
                            soundFlags = new byte[24];
                            toggleOption = false;
                            hidden = false;
                            // defaultItems must hold at least one entry.
                            languageIndex = defaultItems[0];
                        }
                        if (phase == 1) {
                            // This state only sets up storage. Its first update moves straight on
                            // to state 2.
                            setPendingCommand(2);
                        }
                        if (phase == 4) {
                            hidden = false;
                        }
                        if (phase == 5) {
                            hidden = true;
                        }
                        break;
                    }
                case 2:
                    {
                        if (phase == 0) {
                            // Resource "/4" is open only while sprite 76 loads. The gc request
                            // that follows gives the loading buffers a chance to be reclaimed
                            // before the splash runs.
                            openResource("/4");
                            sprites[76] = loadSprite(0, 1, true, true);
                            closeResource();
                            System.gc();
                            needsRedraw = true;
                            currentSequence = loadSequence;
                            resetSequence();
                        }
                        if (phase == 1) {
                            // Loading starts only after 4000 ms and at least three frames, so the
                            // first splash frame shows alone. Once everything is loaded, the
                            // update only asks for a redraw.
                            if (stateTime > 4000 && stateFrames > 2) {
                                if (resourcesReady && loadComplete) {
                                    needsRedraw = true;
                                } else {
                                    continueLoading();
                                }
                            }
                            // The splash holds for at least 6000 ms, and also until resources and
                            // loading are both done. It then hands startupSequence to state 4.
                            if (resourcesReady && loadComplete && stateTime >= 6000) {
                                currentSequence = startupSequence;
                                setPendingCommand(4);
                            }
                        }
                        if (phase == 2 && (needsRedraw || forceRedraw)) {
                            graphics.setColor(0);
                            paintRegion(0, 0, screenWidth, screenHeight);
                            // splash frame switches after four seconds
                            if (stateTime < 4000) {
                                sprites[76].drawFrame(graphics, 0, screenWidth >> 1, screenHeight >> 1, 0);
                            } else {
                                sprites[76].drawFrame(graphics, 1, screenWidth >> 1, screenHeight >> 1, 0);
                            }
                        }
                        if (phase == 4) {
                            clearKeyStates();
                        }
                        if (phase == 5) {
                            System.gc();
                        }
                        if (phase == 3) {
                            // Sprite 76 is dropped on leave, so later states must not draw it.
                            sprites[76] = null;
                        }
                        break;
                    }
                case 3:
                    {
                        if (phase == 0) {
                            setOffsets(-1, -1, false);
                            // In dialog 11, choice 0 turns both music and effects on, and any
                            // other choice turns both off.
                            showOKDialog(11, 1, false);
                            menuHidden = true;
                            menuAnimStep = 1;
                            menuAnimFrame = 0;
                            dialogChoice = 0;
                        }
                        if (phase == 1) {
                            if (dialogAnswered) {
                                dialogAnswered = false;
                                if (dialogId == 11) {
                                    if (dialogChoice == 0) {
                                        musicOn = true;
                                        effectsOn = true;
                                    } else {
                                        musicOn = false;
                                        effectsOn = false;
                                    }
                                }
                            }
                            // State 5 is requested on every update, whether or not the dialog has
                            // been answered.
                            setPendingCommand(5);
                        }
                        if (phase == 4) {
                            needsRedraw = true;
                            dialogChoice = 0;
                        }
                        break;
                    }
                case 4:
                    {
                        if (phase == 0) {
                            sprites[78].setPalette(0);
                            setOffsets(-1, -1, false);
                            needsRedraw = true;
                            resetSequence();
                            // loadingMode is 1 only while this state is active. Leaving sets it
                            // back to -1 and also clears playTime.
                            loadingMode = 1;
                            stopSound();
                            // These checks compare array references. Only the very arrays held in
                            // gameSequence and resumeSequence count as a level load; an equal copy
                            // would not.
                            if (currentSequence == gameSequence || currentSequence == resumeSequence) {
                                // levelIndex offsets the per-level texts at 82, 39 and 124. It
                                // must be 0 or more here, not the -1 that the play and main menus
                                // set before a level is chosen.
                                text = getText(82 + levelIndex);
                                // The wrap width leaves 8 + 70 px off SCREEN_WIDTH.
                                textLines = sprites[78].wrapText(text, GameConstants.SCREEN_WIDTH - 8 - 70, 0);
                            }
                        }
                        if (phase == 3) {
                            loadingMode = -1;
                            playTime = 0L;
                        }
                        if (phase == 1) {
                            // Each update runs one continueLoading step while loading is
                            // unfinished. For loads other than a level, leaveLoadingScreen is
                            // called after every step. For a level load the screen waits after
                            // loading ends until event 5 or 11 arrives.
                            if (!loadComplete) {
                                continueLoading();
                                if (currentSequence != gameSequence && currentSequence != resumeSequence) {
                                    leaveLoadingScreen();
                                }
                            } else {
                                int key;
                                if ((key = findKeyJustReleased()) == 5 || key == 11) {
                                    leaveLoadingScreen();
                                }
                            }
                        }
                        if (phase == 2) {
                            setClipRect(0, 0, screenWidth, screenHeight);
                            if (needsRedraw) {
                                graphics.setColor(0);
                                paintRegion(0, 0, screenWidth, screenHeight);
                            }
                            graphics.setColor(13030616);
                            drawRectHome(0, 38, screenWidth, 0);
                            drawRectHome(0, 209, screenWidth, 0);
                            int barX;
                            // With sub-steps the bar also moves inside a step, between the end of
                            // step position and the end of the next one. Without them it moves
                            // only in whole steps. stepCount must be non-zero: a zero divisor
                            // throws ArithmeticException, the outer catch swallows it, and the
                            // rest of this paint does not run.
                            if (hasSubSteps && subStepCount > 0) {
                                int nextStep = position + 2 < stepCount ? position + 2 : stepCount;
                                int stepStart = Listener.BAR_WIDTH * (position + 1) / stepCount;
                                int stepEnd;
                                // Worked example with BAR_WIDTH 200, stepCount 10, position 3,
                                // subStepCount 4 and subStep 1. nextStep is 5, so the step spans
                                // 80 to 100 and each sub-step is 5 wide. barX is then 80 + 5 * 2 =
                                // 90. The clamp to stepEnd keeps the last sub-steps from running
                                // into the next step.
                                int subStepWidth = ((stepEnd = Listener.BAR_WIDTH * nextStep / stepCount) - stepStart) / subStepCount;
                                if ((barX = Listener.BAR_WIDTH * (position + 1) / stepCount + subStepWidth * (subStep + 1)) > stepEnd) {
                                    barX = stepEnd;
                                }
                            } else {
                                barX = Listener.BAR_WIDTH * (position + 1) / stepCount;
                            }
                            // Keeps the bar inside its frame once position + 1 passes stepCount.
                            if (barX > Listener.BAR_WIDTH) {
                                barX = Listener.BAR_WIDTH;
                            }
                            if (!loadComplete || currentSequence != gameSequence && currentSequence != resumeSequence) {
                                // The clip starts four pixels above BAR_Y, so this full-screen
                                // fill clears only the bar and what lies below it. The rules and
                                // level texts drawn higher up stay on screen.
                                setClipRect(0, Listener.BAR_Y - 4, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                                graphics.setColor(0);
                                paintRegion(0, 0, screenWidth, screenHeight);
                                setClipRect(0, 0, screenWidth, screenHeight);
                                graphics.setColor(0);
                                paintRegion(GameConstants.SCREEN_WIDTH / 2 - Listener.BAR_WIDTH / 2, Listener.BAR_Y, Listener.BAR_WIDTH, 5);
                                graphics.setColor(7527916);
                                drawRectHome(GameConstants.SCREEN_WIDTH / 2 - Listener.BAR_WIDTH / 2, Listener.BAR_Y, Listener.BAR_WIDTH, 5);
                                setClipRect(GameConstants.SCREEN_WIDTH / 2 - Listener.BAR_WIDTH / 2 + 1, 0, Listener.BAR_WIDTH, GameConstants.SCREEN_HEIGHT);
                                graphics.setColor(7527916);
                                // The fill is a full BAR_WIDTH block whose right edge sits barX
                                // pixels past the bar's left edge. The clip set just above starts
                                // one pixel inside that edge, so only barX - 1 pixels of the block
                                // show. With barX 90 the visible fill runs from one pixel inside
                                // the left edge up to 90 pixels past it.
                                paintRegion(GameConstants.SCREEN_WIDTH / 2 - Listener.BAR_WIDTH * 3 / 2 + barX, Listener.BAR_Y, Listener.BAR_WIDTH, 4);
                            }
                            if (loadComplete && (currentSequence == gameSequence || currentSequence == resumeSequence)) {
                                // The clip starts at y 211, just below the rule drawn at 209, so
                                // only the prompt strip is cleared each frame.
                                setClipRect(0, 211, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                                graphics.setColor(0);
                                paintRegion(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                                setClipRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                                // blinking prompt
                                if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                    // The + binds tighter than >>, so the y is the midpoint of 208
                                    // and BAR_Y, plus 5. With BAR_Y 180 that gives 194 + 5 = 199.
                                    sprites[78].drawString(graphics, getText(81), GameConstants.CENTER_X, (208 + Listener.BAR_Y >> 1) + 5, 3);
                                }
                            } else {
                                String loadingText = getText(20);
                                sprites[78].drawString(graphics, loadingText, GameConstants.CENTER_X, (208 + Listener.BAR_Y >> 1) + 3, 3);
                            }
                            // Everything after this point is drawn only on full redraws. The bar
                            // and the prompt above repaint every frame.
                            if (!needsRedraw) {
                                break;
                            }
                            needsRedraw = false;
                            if (currentSequence == gameSequence || currentSequence == resumeSequence) {
                                sprites[78].setPalette(0);
                                setClipRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                                sprites[78].drawWrappedText(graphics, text, textLines, GameConstants.CENTER_X, 123, 0, -1, 3);
                                sprites[78].drawString(graphics, getText(39 + levelIndex), GameConstants.CENTER_X, 10, 3);
                                sprites[78].drawString(graphics, getText(124 + levelIndex), GameConstants.CENTER_X, 25, 3);
                            }
                        }
                        if (phase == 4) {
                            clearKeyStates();
                        }
                        if (phase == 5) {
                            System.gc();
                        }
                        break;
                    }
                case 5:
                    {
                        if (phase == 0) {
                            setOffsets(-1, -1, false);
                            menuAnimStep = 1;
                            menuAnimFrame = 0;
                            playSound(0, 1);
                        }
                        int key;
                        // Events 5 and 11 both leave the title for the main menu.
                        if (phase == 1 && ((key = findKeyJustReleased()) == 5 || key == 11)) {
                            setPendingCommand(6);
                        }
                        if (phase == 2) {
                            titleSprite.drawFrame(graphics, 0, GameConstants.SCREEN_WIDTH / 2, GameConstants.SCREEN_HEIGHT / 2, 0);
                            // Bit 9 of the clock flips every 512 ms, so the prompt shows for 512
                            // ms out of every 1024.
                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                setClipRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                                drawSpriteText(78, 0, getText(81), screenWidth >> 1, GameConstants.PROMPT_Y - 15, 3);
                            }
                        }
                        break;
                    }
                case 6:
                    {
                        if (phase == 0) {
                            activeEntries = mainMenuItems;
                            setOffsets(0, -1, false);
                            menuAnimStep = 1;
                            menuAnimFrame = 0;
                            needsRedraw = true;
                            entityData = null;
                            dataBlob = null;
                            // The condition holds only for previousState 4. Sound 0 therefore
                            // plays only when arriving from state 4.
                            if ((previousState == 5 || previousState == 4 || previousState == 9) && previousState == 4) {
                                playSound(0, 3);
                            }
                            if (hasSave) {
                                // activeEntries is the mainMenuItems array itself. Rewriting entry
                                // 0 (66 with a save, 89 without) therefore stays in the shared
                                // array for later visits.
                                activeEntries[0] = 66;
                            } else {
                                activeEntries[0] = 89;
                            }
                            setEntries(0, activeEntries, 6);
                        }
                        if (phase == 3) {
                            // Leaving stores the cursor in slot 0 so the main menu reopens at the
                            // same entry.
                            savedCursors[0] = cursor;
                        }
                        if (phase == 1) {
                            if (dialogAnswered) {
                                dialogAnswered = false;
                                menuAnimFrame = 0;
                                menuAnimStep = 1;
                                if (dialogId == 23 && dialogChoice == 0) {
                                    loopState = -1;
                                    needsRedraw = false;
                                    return;
                                }
                                // When this dialog follows entry 89 chosen with a save, newGame
                                // was already set true. Progress is reset and a level-0 load
                                // starts, and the break skips updateTransition for this update.
                                if (dialogId == 113 && dialogChoice == 0) {
                                    resetProgress();
                                    saveSettings();
                                    if (newGame) {
                                        transitionType = 1;
                                        nextState = 18;
                                        currentSequence = gameSequence;
                                        levelIndex = 0;
                                        newGame = true;
                                        savedCursors[1] = 0;
                                        break;
                                    }
                                    // With newGame false, the level menu (7) opens instead.
                                    setPendingCommand(7);
                                    levelIndex = 0;
                                    savedCursors[1] = 0;
                                    return;
                                }
                            } else {
                                updateMenu();
                                int key;
                                if ((key = findKeyJustReleased()) == 18 || key == 5 || key == 11) {
                                    // Entry values keep the item id in the low 28 bits. The mask
                                    // drops the upper four bits, including the top bit that marks
                                    // a disabled entry, so flagged entries still match their id.
                                    if ((activeEntries[cursor] & 0xfffffff) == 89) {
                                        if (hasSave) {
                                            newGame = true;
                                            transitionType = 2;
                                            showOKDialog(113, 1, false);
                                        } else {
                                            transitionType = 1;
                                            nextState = 18;
                                            currentSequence = gameSequence;
                                            levelIndex = 0;
                                            newGame = true;
                                            savedCursors[1] = 0;
                                        }
                                        // The save flag is set and stored as soon as entry 89 is
                                        // chosen, before any dialog is answered.
                                        hasSave = true;
                                        saveSettings();
                                    } else if ((activeEntries[cursor] & 0xfffffff) == 66) {
                                        transitionType = 1;
                                        nextState = 18;
                                        currentSequence = gameSequence;
                                        // Continuing starts the level returned by loadSettings
                                        // and marks the run as continued.
                                        levelIndex = loadSettings();
                                        continued = true;
                                        savedCursors[1] = 0;
                                    } else if ((activeEntries[cursor] & 0xfffffff) != 46) {
                                        if ((activeEntries[cursor] & 0xfffffff) == 47) {
                                            transitionType = 4;
                                            nextState = 9;
                                            stopSound();
                                        } else if ((activeEntries[cursor] & 0xfffffff) == 48) {
                                            stopSound();
                                            Popup.open();
                                            Popup.paint(graphics);
                                        } else if ((activeEntries[cursor] & 0xfffffff) == 51) {
                                            transitionType = 4;
                                            nextState = 11;
                                            savedCursors[6] = 0;
                                        } else if ((activeEntries[cursor] & 0xfffffff) == 52) {
                                            transitionType = 4;
                                            nextState = 31;
                                            savedCursors[3] = 0;
                                        } else if ((activeEntries[cursor] & 0xfffffff) == 54) {
                                            transitionType = 4;
                                            nextState = 19;
                                        } else if ((activeEntries[cursor] & 0xfffffff) == 133) {
                                            transitionType = 4;
                                            nextState = 32;
                                            levelIndex = -1;
                                        } else if ((activeEntries[cursor] & 0xfffffff) == 56) {
                                            transitionType = 2;
                                            showOKDialog(23, 1, false);
                                        }
                                    }
                                    // Feedback sound 9 plays on every confirm, even when no entry
                                    // matched.
                                    playFeedback(9);
                                }
                            }
                            // updateTransition runs after every input update except on the returns
                            // and breaks above.
                            updateTransition(true);
                        }
                        if (phase == 2 && (needsRedraw || forceRedraw)) {
                            drawTitle(graphics, -1);
                            menuSprite.drawFrame(graphics, 63, GameConstants.CENTER_X, 2, 0);
                            if (!menuHidden) {
                                drawMenu();
                                setClipRect(0, 0, screenWidth, getScreenHeight());
                            }
                        }
                        if (phase == 4) {
                            needsRedraw = true;
                        }
                        break;
                    }
                case 7:
                    {
                        if (phase == 0) {
                            setEntries(4, levelMenuItems, 6);
                            setOffsets(0, 2, false);
                            menuAnimStep = 1;
                            menuAnimFrame = 0;
                            needsRedraw = true;
                            // levels past the unlocked one are greyed out
                            for (int index = 0; index < levelMenuItems.length; index++) {
                                // With unlockedLevels 2, entries 0 to 2 stay enabled and 3 onward
                                // are disabled. This loop never re-enables an entry.
                                if (index > unlockedLevels) {
                                    disableItem(levelMenuItems[index], false);
                                }
                            }
                            // The cursor reopens on the last level picked, kept in
                            // GameData.selectedIndex.
                            savedCursors[2] = cursor = GameData.selectedIndex;
                        }
                        if (phase == 3) {
                            savedCursors[2] = cursor;
                        }
                        if (phase == 1) {
                            if (dialogAnswered) {
                                dialogAnswered = false;
                                menuAnimFrame = 0;
                                menuAnimStep = 1;
                                if ((dialogId == 113 || dialogId == 114) && dialogChoice == 0) {
                                    if (dialogId == 113) {
                                        // Dialog 113 also clears highestLevel and saves. Dialog 114
                                        // starts the level the same way without that.
                                        highestLevel = 0;
                                        saveSettings();
                                    }
                                    nextState = 18;
                                    currentSequence = gameSequence;
                                    levelIndex = 0;
                                    savedCursors[1] = 0;
                                    menuHidden = false;
                                    setPendingCommand(4);
                                    GameData.selectedIndex = cursor;
                                    return;
                                }
                            } else {
                                updateMenu();
                                int key;
                                if ((key = findKeyJustReleased()) != 18 && key != 5 && key != 11) {
                                    if (key == 19) {
                                        if (previousState != 11) {
                                            transitionType = 4;
                                            nextState = previousState;
                                        } else {
                                            transitionType = 4;
                                            nextState = 11;
                                        }
                                    }
                                } else {
                                    // Reached from options (11), a confirm only records the choice
                                    // and returns there. Otherwise a level load always starts at
                                    // level 0, and the cursor is only stored in selectedIndex.
                                    if (previousState != 11) {
                                        // A confirm while transitionType is already 1 is ignored,
                                        // and updateTransition is skipped for that update.
                                        if (transitionType == 1) {
                                            break;
                                        }
                                        transitionType = 1;
                                        nextState = 18;
                                        currentSequence = gameSequence;
                                        levelIndex = 0;
                                        savedCursors[1] = 0;
                                        hasSave = true;
                                        GameData.selectedIndex = cursor;
                                    } else {
                                        transitionType = 4;
                                        nextState = 11;
                                        GameData.selectedIndex = cursor;
                                    }
                                    selectTrack(1, 9, false);
                                    saveSettings();
                                }
                            }
                            updateTransition(true);
                        }
                        if (phase == 2 && (needsRedraw || forceRedraw)) {
                            drawTitle(graphics, 30);
                            if (!menuHidden) {
                                drawMenu();
                                setClipRect(0, 0, screenWidth, screenHeight);
                            }
                        }
                        if (phase == 4) {
                            needsRedraw = true;
                        }
                        break;
                    }
                case 8:
                    {
                        if (phase == 0) {
                            scrollOffset = 0;
                            setOffsets(0, 2, false);
                            menuAnimStep = 1;
                            menuAnimFrame = 0;
                            needsRedraw = true;
                            // levelChosen stays false until a level is confirmed here.
                            levelChosen = false;
                        }
                        if (phase == 3) {
                            savedCursors[2] = cursor;
                            scrollOffset = 0;
                        }
                        if (phase == 1) {
                            if (dialogAnswered) {
                                dialogAnswered = false;
                                menuAnimFrame = 0;
                                menuAnimStep = 1;
                            } else {
                                updateMenu();
                                int key;
                                if ((key = findKeyJustReleased()) != 18 && key != 5 && key != 11) {
                                    if (key == 19) {
                                        transitionType = 4;
                                        nextState = 32;
                                    }
                                } else {
                                    playFeedback(9);
                                    nextState = 18;
                                    currentSequence = gameSequence;
                                    // The cursor becomes the level number directly, so the list
                                    // order must match the level order.
                                    levelIndex = cursor;
                                    savedCursors[1] = 0;
                                    menuHidden = false;
                                    levelChosen = true;
                                    setPendingCommand(4);
                                }
                            }
                            updateTransition(true);
                        }
                        if (phase == 2 && (needsRedraw || forceRedraw)) {
                            drawTitle(graphics, 38);
                            if (!menuHidden) {
                                drawMenu();
                                setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                            }
                        }
                        if (phase == 4) {
                            needsRedraw = true;
                        }
                        break;
                    }
                case 9:
                    {
                        if (phase == 0) {
                            setOffsets(-1, -1, false);
                            stopSound();
                            Popup.show(getString(20), 0);
                        }
                        if (phase == 1) {
                            int key = findKeyJustReleased();
                            int popupKey = 0;
                            // Each pair of input events maps to one popup key, and unlisted events
                            // send 0. When Popup.handleKey returns true, this screen returns to
                            // the main menu.
                            switch (key) {
                                case 1:
                                case 8:
                                    popupKey = 21;
                                    break;
                                case 2:
                                case 14:
                                    popupKey = 32;
                                    break;
                                case 3:
                                case 10:
                                    popupKey = 23;
                                    break;
                                case 4:
                                case 12:
                                    popupKey = 24;
                                    break;
                                case 5:
                                case 11:
                                case 18:
                                    popupKey = 25;
                                    break;
                                case 19:
                                    popupKey = 26;
                                    break;
                                default:
                                    break;
                            }
                            if (Popup.handleKey(popupKey)) {
                                setPendingCommand(6);
                            }
                        }
                        if (phase == 2) {
                            Popup.paint(graphics);
                        }
                        if (phase == 4) {
                            // Popup visibility follows the hide and show phases.
                            Popup.setShown(false);
                        }
                        if (phase == 5) {
                            Popup.setShown(true);
                        }
                        break;
                    }
                case 11:
                    {
                        if (phase == 0) {
                            setEntries(6, optionItems, 5);
                            // With no save, item 57 is disabled. With a save it is left as it is;
                            // state 16 enables it.
                            if (!hasSave) {
                                disableItem(57, hasSave);
                            }
                            setOffsets(0, 2, false);
                            menuAnimStep = 1;
                            menuAnimFrame = 0;
                            needsRedraw = true;
                        }
                        if (phase == 3) {
                            savedCursors[6] = cursor;
                        }
                        if (phase == 1) {
                            if (dialogAnswered) {
                                dialogAnswered = false;
                                menuAnimFrame = 0;
                                menuAnimStep = 1;
                                // Confirming dialog 60 resets and saves progress, hides the menu
                                // behind a message, disables item 57 and puts the cursor back on
                                // the first entry.
                                if (dialogId == 60 && dialogChoice == 0) {
                                    resetProgress();
                                    saveSettings();
                                    showText(getString(61));
                                    menuHidden = true;
                                    disableItem(57, false);
                                    cursor = 0;
                                    savedCursors[0]--;
                                }
                            } else {
                                updateMenu();
                                int key;
                                if ((key = findKeyJustReleased()) != 18 && key != 5 && key != 11) {
                                    if (key == 19) {
                                        transitionType = 4;
                                        nextState = 6;
                                    }
                                } else {
                                    if ((optionItems[cursor] & 0xfffffff) == 57) {
                                        transitionType = 2;
                                        showOKDialog(60, 1, false);
                                        playFeedback(9);
                                    }
                                    if ((optionItems[cursor] & 0xfffffff) == 14) {
                                        // The assignment toggles musicOn and tests the new value.
                                        // Turning music off stops sound; turning it on starts
                                        // sound 7.
                                        if (!(musicOn = !musicOn)) {
                                            stopSound();
                                        } else {
                                            playSound(7, 1);
                                        }
                                        needsRedraw = true;
                                    } else if ((optionItems[cursor] & 0xfffffff) == 13) {
                                        // The new effectsOn value is tested as assigned, so
                                        // stopSound runs when effects are switched on.
                                        if (effectsOn = !effectsOn) {
                                            stopSound();
                                        }
                                        needsRedraw = true;
                                        playFeedback(9);
                                    } else if ((optionItems[cursor] & 0xfffffff) == 30) {
                                        transitionType = 4;
                                        nextState = 7;
                                        playFeedback(9);
                                    } else if ((optionItems[cursor] & 0xfffffff) == 54) {
                                        transitionType = 4;
                                        nextState = 19;
                                        playFeedback(9);
                                    }
                                }
                            }
                            updateTransition(true);
                        }
                        if (phase == 2 && (needsRedraw || forceRedraw)) {
                            drawTitle(graphics, 51);
                            if (!menuHidden) {
                                drawMenu();
                                setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                            }
                        }
                        if (phase == 4) {
                            needsRedraw = true;
                        }
                        break;
                    }
                case 12:
                    {
                        if (phase == 0) {
                            setEntries(7, soundMenuItems, 6);
                            setOffsets(0, 2, false);
                            menuAnimStep = 1;
                            menuAnimFrame = 0;
                            needsRedraw = true;
                        }
                        if (phase == 3) {
                            // Leaving resets the options cursor slot to 0.
                            savedCursors[6] = 0;
                        }
                        if (phase == 1) {
                            updateMenu();
                            int key;
                            if ((key = findKeyJustReleased()) != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    transitionType = 4;
                                    nextState = 11;
                                }
                            } else if ((entries[cursor] & 0xfffffff) == 14) {
                                if (!(musicOn = !musicOn)) {
                                    stopSound();
                                } else {
                                    playSound(7, 1);
                                }
                                needsRedraw = true;
                            } else if ((entries[cursor] & 0xfffffff) == 13) {
                                if (effectsOn = !effectsOn) {
                                    stopSound();
                                }
                                needsRedraw = true;
                                // The sleep blocks the thread running this update for 200 ms
                                // before the feedback sound. The frame loop stalls for that time.
                                try {
                                    Thread.sleep(200L);
                                } catch (Exception ignored) {}
                                playFeedback(9);
                            }
                            updateTransition(true);
                        }
                        if (phase == 2 && (needsRedraw || forceRedraw)) {
                            // Opened from the pause menu, the list is drawn on the pause layout
                            // with a heading instead of the title screen.
                            if (!inPauseMenu) {
                                drawTitle(graphics, 12);
                                if (!menuHidden) {
                                    drawList(10);
                                    setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                                }
                            } else {
                                setGraphicsColor(0);
                                setClipRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                                fillRectHome(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                                graphics.setColor(2171169);
                                paintRegion(0, 24, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT - 24 - 20);
                                graphics.setColor(13030616);
                                drawRectHome(0, 24, GameConstants.SCREEN_WIDTH, 0);
                                drawRectHome(0, GameConstants.SCREEN_HEIGHT - 20, GameConstants.SCREEN_WIDTH, 0);
                                drawHeading(12);
                                drawList(10);
                                setClipRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                            }
                        }
                        if (phase == 4) {
                            needsRedraw = true;
                        }
                        break;
                    }
                case 14:
                    {
                        if (phase == 0) {
                            setEntries(-1, toggleMenuItems, 6);
                            // The cursor opens on entry 0 when toggleOption is set, else on entry
                            // 1. toggleOption is never changed here; both confirm and key 19 just
                            // return.
                            cursor = toggleOption ? 0 : 1;
                            setOffsets(0, 2, false);
                            menuAnimStep = 1;
                            menuAnimFrame = 0;
                            needsRedraw = true;
                        }
                        if (phase == 1) {
                            updateMenu();
                            int key;
                            if ((key = findKeyJustReleased()) != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    transitionType = 4;
                                    nextState = 11;
                                }
                            } else {
                                transitionType = 4;
                                nextState = 11;
                                playFeedback(9);
                            }
                            updateTransition(true);
                        }
                        if (phase == 2 && (needsRedraw || forceRedraw)) {
                            drawTitle(graphics, 12);
                            drawList(10);
                            setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                        }
                        break;
                    }
                case 15:
                    {
                        if (phase == 0) {
                            // URL-SUPPORT is read from the JAD or manifest. Any value other than
                            // "0" selects the item list with the link entry, and pauseEntries
                            // decides which item a confirm acts on.
                            if ((urlSupport = midlet.getAppProperty("URL-SUPPORT")) != null && !urlSupport.equals("0")) {
                                pauseEntries = pauseMenuItemsWithLink;
                            } else {
                                pauseEntries = pauseMenuItems;
                            }
                            // Play is marked as not running and sound stops while the pause menu
                            // is up.
                            GameData.inPlay = false;
                            setEntries(8, pauseEntries, 4);
                            setOffsets(0, -1, false);
                            menuAnimStep = 1;
                            menuAnimFrame = 0;
                            needsRedraw = true;
                            stopSound();
                            if (altPlayMode) {
                                clearKeyStates();
                            }
                            inPauseMenu = true;
                        }
                        if (phase == 3) {
                            // Leaving always reopens the pause menu on entry 1 and flags
                            // hudDirty.
                            savedCursors[8] = 1;
                            hudDirty = true;
                        }
                        if (phase == 1) {
                            if (dialogAnswered) {
                                dialogAnswered = false;
                                menuAnimFrame = 0;
                                menuAnimStep = 1;
                                // Confirming dialog 69 returns to the main menu through a
                                // menuSequence load. Every path that leaves the pause menu for
                                // good clears inPauseMenu.
                                if (dialogId == 69 && dialogChoice == 0) {
                                    currentSequence = menuSequence;
                                    nextState = 6;
                                    needsRedraw = false;
                                    setPendingCommand(4);
                                    inPauseMenu = false;
                                    return;
                                }
                                if (dialogId == 68 && dialogChoice == 0) {
                                    // Restarting also zeroes resumeCounter and playTime before
                                    // play resumes in state 18.
                                    loadLevel(false);
                                    needsRedraw = false;
                                    resumeCounter = 0;
                                    playTime = 0L;
                                    setPendingCommand(18);
                                    inPauseMenu = false;
                                    return;
                                }
                                if (dialogId == 23 && dialogChoice == 0) {
                                    exitGame();
                                    needsRedraw = false;
                                    inPauseMenu = false;
                                    return;
                                }
                            } else {
                                updateMenu();
                                int key;
                                if ((key = findKeyJustReleased()) == 18 || key == 5 || key == 11) {
                                    if ((pauseEntries[cursor] & 0xfffffff) == 67) {
                                        // Resume goes back to state 28 in altPlayMode, otherwise
                                        // to 18. Key states are cleared so a held key does not
                                        // carry into play.
                                        if (!altPlayMode) {
                                            transitionType = 4;
                                            nextState = 18;
                                        } else {
                                            transitionType = 4;
                                            nextState = 28;
                                        }
                                        inPauseMenu = false;
                                        clearKeyStates();
                                    } else if ((pauseEntries[cursor] & 0xfffffff) == 68) {
                                        transitionType = 2;
                                        showOKDialog(68, 1, false);
                                    } else if ((pauseEntries[cursor] & 0xfffffff) == 51) {
                                        transitionType = 4;
                                        nextState = 16;
                                        savedCursors[6] = 0;
                                    } else if ((pauseEntries[cursor] & 0xfffffff) == 52) {
                                        transitionType = 4;
                                        nextState = 31;
                                        savedCursors[3] = 0;
                                    } else if ((pauseEntries[cursor] & 0xfffffff) == 37) {
                                        transitionType = 2;
                                        showOKDialog(69, 1, false);
                                    } else if ((pauseEntries[cursor] & 0xfffffff) == 56) {
                                        transitionType = 2;
                                        showOKDialog(23, 1, false);
                                    } else if ((pauseEntries[cursor] & 0xfffffff) == 131) {
                                        try {
                                            // LinkOpener runs on its own thread. If it fails to
                                            // start, the exception is dropped and the menu stays.
                                            new Thread(new LinkOpener(this)).start();
                                        } catch (Exception ignored) {}
                                    }
                                    playFeedback(9);
                                }
                                updateTransition(true);
                            }
                        }
                        if (phase == 2 && (needsRedraw || forceRedraw)) {
                            // Pause layout: a black screen, a band from y 24 to 20 px above the
                            // bottom, and a rule at each edge of the band. At a height of 240 the
                            // band is 196 px tall.
                            graphics.setColor(0);
                            paintRegion(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                            graphics.setColor(2171169);
                            paintRegion(0, 24, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT - 24 - 20);
                            graphics.setColor(13030616);
                            drawRectHome(0, 24, GameConstants.SCREEN_WIDTH, 0);
                            drawRectHome(0, GameConstants.SCREEN_HEIGHT - 20, GameConstants.SCREEN_WIDTH, 0);
                            if (!menuHidden) {
                                drawHeading(64);
                                drawMenu();
                                setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                            }
                        }
                        break;
                    }
                case 16:
                    {
                        if (phase == 0) {
                            setEntries(6, pauseOptionItems, 3);
                            // Item 57 is always enabled inside the pause options.
                            disableItem(57, true);
                            setOffsets(0, 2, false);
                            menuAnimStep = 1;
                            menuAnimFrame = 0;
                            needsRedraw = true;
                        }
                        if (phase == 3) {
                            savedCursors[6] = cursor;
                        }
                        if (phase == 1) {
                            updateMenu();
                            int key;
                            if ((key = findKeyJustReleased()) != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    transitionType = 4;
                                    nextState = 15;
                                }
                            } else if ((pauseOptionItems[cursor] & 0xfffffff) == 14) {
                                if (!(musicOn = !musicOn)) {
                                    stopSound();
                                } else {
                                    playSound(7, 1);
                                }
                                needsRedraw = true;
                            } else if ((pauseOptionItems[cursor] & 0xfffffff) == 13) {
                                if (effectsOn = !effectsOn) {
                                    stopSound();
                                }
                                needsRedraw = true;
                                playFeedback(9);
                            } else if ((pauseOptionItems[cursor] & 0xfffffff) == 52) {
                                transitionType = 4;
                                nextState = 31;
                                savedCursors[3] = 0;
                                playFeedback(9);
                            }
                            updateTransition(true);
                        }
                        if (phase == 2 && (needsRedraw || forceRedraw)) {
                            graphics.setColor(0);
                            paintRegion(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                            drawHeading(51);
                            drawMenu();
                            setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                        }
                        break;
                    }
                case 17:
                    {
                        if (phase == 0) {
                            setEntries(-1, toggleMenuItems, 6);
                            cursor = toggleOption ? 0 : 1;
                            setOffsets(0, 2, false);
                            menuAnimStep = 1;
                            menuAnimFrame = 0;
                            needsRedraw = true;
                        }
                        if (phase == 1) {
                            updateMenu();
                            int key;
                            if ((key = findKeyJustReleased()) != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    transitionType = 4;
                                    nextState = 16;
                                }
                            } else {
                                transitionType = 4;
                                nextState = 16;
                                playFeedback(9);
                            }
                            updateTransition(true);
                        }
                        if (phase == 2 && (needsRedraw || forceRedraw)) {
                            graphics.setColor(0);
                            paintRegion(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                            // The list is centred at LIST_Y plus half of LIST_HEIGHT.
                            drawList(GameConstants2.LIST_Y + (GameConstants2.LIST_HEIGHT >> 1));
                            setClipRect(0, 0, getScreenWidth(), getScreenHeight());
                        }
                        break;
                    }
                case 18:
                    handlePlayState(phase);
                    break;
                case 19:
                    {
                        if (phase == 0) {
                            if (creditsAfterGame) {
                                setOffsets(4, -1, false);
                            } else {
                                setOffsets(-1, 8, false);
                            }
                            // Template 72 gets the MIDlet-Version property as its first argument.
                            // getAppProperty gives null when the property is absent.
                            String template = getString(72);
                            text = template;
                            String version = midlet.getAppProperty("MIDlet-Version");
                            text = formatString(template, new String[]{version});
                            textLines = sprites[78].wrapText(text, getScreenWidth() - 20, 0);
                            // The credits start just above the bottom edge, at 208 for a height of
                            // 240.
                            position = getScreenHeight() - 32;
                            // The two lines beyond what fits in SCROLL_HEIGHT cover the partly
                            // visible lines at the top and bottom of the clip.
                            visibleLines = GameConstants.SCROLL_HEIGHT / (sprites[78].getLineHeight() + sprites[78].getLineGap()) + 2;
                            firstLine = 0;
                        }
                        if (phase == 1) {
                            try {
                                // Scrolls 2 px per update, or 4 px while input 2 or 14 is held.
                                int scrollStep = 2;
                                if (findKeyJustReleased() == 19) {
                                    // Key 19 returns to options (11) when the credits came from a
                                    // menu. After the game's end it goes to the main menu, unless
                                    // a Popup is open, in which case it does nothing.
                                    if (!creditsAfterGame) {
                                        setPendingCommand(11);
                                    } else if (!Popup.isOpen()) {
                                        setPendingCommand(6);
                                    }
                                } else if (isKeyDown(2) || isKeyDown(14)) {
                                    scrollStep = 4;
                                } else if (findKeyJustReleased() == 18 && creditsAfterGame) {
                                    if (Popup.isOpen()) {
                                        setPendingCommand(24);
                                    } else {
                                        setPendingCommand(6);
                                    }
                                }
                                // drop lines that scrolled above the top edge
                                if (30 - position >= 40 && firstLine + visibleLines < textLines[0]) {
                                    // With a line step of 12, 40 / 12 drops 3 lines worth 36 px.
                                    // position moves down by those 36 px while firstLine grows by
                                    // 3, so the text on screen does not jump. Lines are dropped
                                    // only while more lines remain past the visible window.
                                    int droppedLines = 40 / (sprites[78].getLineHeight() + sprites[78].getLineGap());
                                    int droppedHeight = droppedLines * (sprites[78].getLineHeight() + sprites[78].getLineGap());
                                    int remainder = 30 - position - droppedHeight;
                                    firstLine += droppedLines;
                                    position = 30 - remainder;
                                }
                                // textLines[0] serves as the total line count in these tests. Once
                                // the last window of lines is in and its bottom has scrolled above
                                // y 30, the credits restart from the bottom. position goes back to
                                // getScreenHeight() - 32, which is 208 at a height of 240, and
                                // firstLine goes back to 0.
                                if (firstLine + visibleLines >= textLines[0] && position + visibleLines * (sprites[78].getLineHeight() + sprites[78].getLineGap()) < 30) {
                                    position = getScreenHeight() - 32;
                                    firstLine = 0;
                                } else {
                                    position -= scrollStep;
                                }
                                // When music 0 is silent it starts at once and the countdown is
                                // set to 10. After that, ten silent updates pass before the next
                                // start, so restarts come at most every eleventh update.
                                if (!Assets.isPlaying(0)) {
                                    if (musicDelay == 0) {
                                        musicDelay = 10;
                                        playSound(0, 1);
                                    } else {
                                        musicDelay--;
                                    }
                                }
                            } catch (Exception ignored) {}
                        }
                        if (phase == 2) {
                            graphics.setColor(0);
                            fillRectHome(0, 0, getScreenWidth(), getScreenHeight());
                            drawHeading(54);
                            setClipRect(0, 30, GameConstants.SCREEN_WIDTH, GameConstants.SCROLL_HEIGHT);
                            sprites[78].setPalette(1);
                            sprites[78].drawWrappedText(graphics, text, textLines, getScreenWidth() >> 1, position, firstLine, visibleLines, 17);
                            setClipRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                        }
                        if (phase == 3 && creditsAfterGame) {
                            creditsAfterGame = false;
                        }
                        break;
                    }
                case 24:
                    {
                        if (phase == 0) {
                            setOffsets(1, -1, false);
                            text = getString(112);
                            textLines = sprites[78].wrapText(text, GameConstants.SCREEN_WIDTH, 0);
                            needsRedraw = true;
                        }
                        int releasedKey;
                        // This state acts on the release of 18, 5 or 11, not on an event, and then
                        // moves to state 9.
                        if (phase == 1 && ((releasedKey = findKeyJustReleased()) == 18 || releasedKey == 5 || releasedKey == 11)) {
                            setPendingCommand(9);
                            playFeedback(9);
                        }
                        if (phase == 2 && (needsRedraw || forceRedraw)) {
                            setGraphicsColor(0);
                            fillRectHome(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                            sprites[78].setPalette(0);
                            sprites[78].drawWrappedText(graphics, text, textLines, GameConstants.CENTER_X, GameConstants.CENTER_Y, 0, -1, 3);
                            if ((currentTime() & 0x200L) != 0L) {
                                sprites[78].drawString(graphics, getString(81), GameConstants.CENTER_X, GameConstants.PROMPT_Y, 3);
                            }
                        }
                        break;
                    }
                case 25:
                    {
                        if (phase == 0) {
                            hudDirty = true;
                            transitionType = 2;
                            // After a level end (29), the prompt shown depends on newGame and
                            // gameCompleted, and newGame is cleared after its prompt shows once.
                            // Coming from anywhere else, dialog 71 is shown.
                            if (previousState == 29) {
                                if (newGame) {
                                    showMessage(74, -1);
                                    newGame = false;
                                } else {
                                    setGraphicsColor(0);
                                    fillRectHome(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                                    showMessage(91, gameCompleted ? 92 : -1);
                                }
                            } else {
                                showOKDialog(71, 0, false);
                            }
                            menuAnimStep = 0;
                        }
                        if (phase == 1) {
                            if (dialogAnswered) {
                                dialogAnswered = false;
                                if (dialogId == 71) {
                                    if (dialogChoice == 1 || dialogChoice == 2) {
                                        currentSequence = menuSequence;
                                        nextState = 6;
                                        setPendingCommand(4);
                                        return;
                                    }
                                    // Choice 0 restarts the level, counts a retry, sets the
                                    // checkpoint to -1, -1 and clears levelFailed.
                                    if (dialogChoice == 0) {
                                        loadLevel(true);
                                        GameData.retryCount++;
                                        checkpointY = -1;
                                        checkpointX = -1;
                                        levelFailed = false;
                                    }
                                }
                                if (dialogId == 24) {
                                    currentSequence = menuSequence;
                                    nextState = 6;
                                    setPendingCommand(4);
                                    return;
                                }
                                if (previousState == 29) {
                                    // After a level end, play returns to the main menu unless the
                                    // game was completed or levelIndex is 6. In those cases
                                    // progress is saved and the credits run with creditsAfterGame
                                    // set.
                                    if (!gameCompleted && levelIndex != 6) {
                                        currentSequence = menuSequence;
                                        nextState = 6;
                                        setPendingCommand(4);
                                        return;
                                    }
                                    saveSettings();
                                    creditsAfterGame = true;
                                    currentSequence = menuSequence;
                                    nextState = 19;
                                    setPendingCommand(4);
                                    gameCompleted = false;
                                    return;
                                }
                                // Dialog answers that match nothing above skip updateTransition for
                                // this update.
                                break;
                            }
                            updateTransition(true);
                        }
                        break;
                    }
                case 26:
                    {
                        if (phase == 1) {
                            // Play starts in state 18 only once stateFrames reaches 4.
                            if (stateFrames > 3) {
                                setPendingCommand(18);
                                skipNextCamera();
                                return;
                            }
                            break;
                        }
                        if (phase == 2) {
                            GameData.render();
                            renderFrame();
                            setGraphicsColor(-16777216);
                            // A black block grows 24 px per frame from the left edge: 24, 48 and
                            // 72 px on frames 1 to 3.
                            fillRectHome(0, 0, stateFrames * 24, GameConstants.SCREEN_HEIGHT);
                            paintRegion(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                            return;
                        }
                        // Phases other than update and paint go to handlePlayState.
                        handlePlayState(phase);
                        break;
                    }
                case 27:
                    {
                        if (phase == 0) {
                            // Entering only advances the intro; handlePlayState is not entered
                            // here.
                            refreshCamera();
                            return;
                        }
                        if (phase == 1) {
                            if (stateFrames > 3) {
                                // The switch to 18 is requested after three frames, but this
                                // update still runs the intro and play logic.
                                setPendingCommand(18);
                            }
                            GameData.update();
                            refreshCamera();
                            handlePlayState(phase);
                            return;
                        }
                        if (phase == 2) {
                            GameData.render();
                            renderFrame();
                            paintRegion(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                            return;
                        }
                        // Hide, show and leave idle GameData before handlePlayState runs.
                        GameData.idle();
                        handlePlayState(phase);
                        break;
                    }
                case 28:
                    handleAltPlayState(phase);
                    return;
                case 29:
                    handleLevelEndState(phase);
                    break;
                case 30:
                    {
                        if (phase == 0) {
                            // The cursor indexes helpTextsA or helpTextsB directly, so it must
                            // stay below the chosen table's length.
                            setEntries(5, showingHelpA ? helpTextsA : helpTextsB, 6);
                            setOffsets(-1, 2, false);
                            menuAnimStep = 1;
                            menuAnimFrame = 0;
                            needsRedraw = true;
                            text = getString(showingHelpA ? helpTextsA[cursor] : helpTextsB[cursor]);
                            textLines = sprites[78].wrapText(text, GameConstants.TEXT_WIDTH, 0);
                            sprites[78].setPalette(0);
                        }
                        if (phase == 3) {
                            savedCursors[2] = cursor;
                        }
                        if (phase == 1) {
                            int key;
                            // skip disabled entries, which have the top bit set
                            if ((key = findKeyJustReleased()) == 3 || key == 10) {
                                // Moving up wraps from 0 to the last entry. At least one entry
                                // must have the top bit clear, or this loop never ends.
                                do {
                                    if (--cursor < 0) {
                                        cursor = entryCount - 1;
                                    }
                                    if (cursor < scrollOffset) {
                                        scrollOffset--;
                                    }
                                } while ((entries[cursor] & 0x80000000) == Integer.MIN_VALUE);
                                needsRedraw = true;
                            }
                            if (key == 4 || key == 12) {
                                // Moving down wraps to 0 after entryCount - 1. It scrolls once the
                                // cursor passes the last visible row, scrollOffset + visibleCount
                                // - 1.
                                do {
                                    if (++cursor >= entryCount) {
                                        cursor = 0;
                                    }
                                    if (cursor > scrollOffset + visibleCount - 1) {
                                        scrollOffset++;
                                    }
                                } while ((entries[cursor] & 0x80000000) == Integer.MIN_VALUE);
                                needsRedraw = true;
                            }
                            // The page text is rewrapped on every update, not only when the cursor
                            // moves, so textLines always matches the current cursor.
                            text = getString(showingHelpA ? helpTextsA[cursor] : helpTextsB[cursor]);
                            textLines = sprites[78].wrapText(text, GameConstants.TEXT_WIDTH, 0);
                            if (key == 19) {
                                // A second key 19 while transitionType is already 4 is ignored,
                                // and updateTransition is skipped for that update.
                                if (transitionType == 4) {
                                    break;
                                }
                                transitionType = 4;
                                nextState = 31;
                            }
                            updateTransition(true);
                        }
                        if (phase == 2 && (needsRedraw || forceRedraw)) {
                            setGraphicsColor(0);
                            fillRectHome(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                            drawHeading(showingHelpA ? 98 : 53);
                            sprites[78].drawWrappedText(graphics, text, textLines, GameConstants.SCREEN_WIDTH / 2, (GameConstants.COUNTER_Y + 11) / 2, 0, -1, 3);
                            // The page counter is 1-based: the third of five pages shows 3/5.
                            sprites[78].drawString(graphics,
                                    new StringBuffer().append("").append(cursor + 1).append("/").append(entryCount).toString(),
                                    GameConstants.SCREEN_WIDTH / 2, GameConstants.COUNTER_Y, 3);
                            setClipRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                        }
                        break;
                    }
                case 31:
                    {
                        if (phase == 0) {
                            setEntries(3, helpMenuItems, 6);
                            setOffsets(0, 2, false);
                            menuAnimStep = 1;
                            menuAnimFrame = 0;
                            needsRedraw = true;
                        }
                        if (phase == 3) {
                            savedCursors[2] = cursor;
                            // Leaving stores the cursor and sets the options cursor slot to 1.
                            savedCursors[6] = 1;
                        }
                        if (phase == 1) {
                            updateMenu();
                            int key;
                            if ((key = findKeyJustReleased()) != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    transitionType = 4;
                                    // Key 19 returns to the pause options (16) when help was
                                    // opened from pause, else to the main menu.
                                    if (inPauseMenu) {
                                        nextState = 16;
                                    } else {
                                        nextState = 6;
                                    }
                                }
                            } else {
                                transitionType = 4;
                                nextState = 30;
                                // Entry 98 selects helpTextsA for state 30; any other entry
                                // selects helpTextsB.
                                showingHelpA = (entries[cursor] & 0xfffffff) == 98;
                                savedCursors[1] = 0;
                                playFeedback(9);
                            }
                            updateTransition(true);
                        }
                        if (phase == 2 && (needsRedraw || forceRedraw)) {
                            if (!inPauseMenu) {
                                drawTitle(graphics, 52);
                            }
                            if (!menuHidden) {
                                if (inPauseMenu) {
                                    setGraphicsColor(0);
                                    setClipRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                                    fillRectHome(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                                    graphics.setColor(2171169);
                                    paintRegion(0, 24, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT - 24 - 20);
                                    graphics.setColor(13030616);
                                    drawRectHome(0, 24, GameConstants.SCREEN_WIDTH, 0);
                                    drawRectHome(0, GameConstants.SCREEN_HEIGHT - 20, GameConstants.SCREEN_WIDTH, 0);
                                }
                                if (inPauseMenu) {
                                    drawHeading(52);
                                }
                                drawMenu();
                                setClipRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                            }
                        }
                        break;
                    }
                case 32:
                    {
                        if (phase == 0) {
                            setEntries(-1, playMenuItems, 2);
                            if (!hasSave) {
                                disableItem(38, false);
                            }
                            setOffsets(0, 2, false);
                            menuAnimStep = 1;
                            menuAnimFrame = 0;
                            needsRedraw = true;
                        }
                        if (phase == 1) {
                            if (dialogAnswered) {
                                dialogAnswered = false;
                                menuAnimFrame = 0;
                                menuAnimStep = 1;
                                if (dialogId == 23 && dialogChoice == 0) {
                                    exitGame();
                                    needsRedraw = false;
                                    return;
                                }
                                // Confirming dialog 60 resets progress. With newGame set, a
                                // level-0 load starts at once and the break skips updateTransition;
                                // otherwise the level menu opens.
                                if (dialogId == 60 && dialogChoice == 0) {
                                    resetProgress();
                                    saveSettings();
                                    if (newGame) {
                                        transitionType = 1;
                                        nextState = 18;
                                        currentSequence = gameSequence;
                                        levelIndex = 0;
                                        newGame = true;
                                        savedCursors[1] = 0;
                                        break;
                                    }
                                    setPendingCommand(7);
                                    levelIndex = 0;
                                    savedCursors[1] = 0;
                                    return;
                                }
                                // Confirming 113 or 114 reopens the level menu at level 0, with
                                // the save flag and levelRetries cleared. Dialog 113 also clears
                                // highestLevel.
                                if ((dialogId == 113 || dialogId == 114) && dialogChoice == 0) {
                                    if (dialogId == 113) {
                                        highestLevel = 0;
                                    }
                                    levelIndex = 0;
                                    menuHidden = false;
                                    newGame = false;
                                    savedCursors[1] = 0;
                                    hasSave = false;
                                    setPendingCommand(7);
                                    levelRetries = 0;
                                    saveSettings();
                                    return;
                                }
                            } else {
                                updateMenu();
                                int key;
                                if ((key = findKeyJustReleased()) != 18 && key != 5 && key != 11) {
                                    if (key == 19) {
                                        transitionType = 4;
                                        nextState = 6;
                                        playFeedback(9);
                                    }
                                } else {
                                    if ((playMenuItems[cursor] & 0xfffffff) == 38) {
                                        transitionType = 4;
                                        nextState = 8;
                                        // The level list loads before state 8 opens. levelIndex
                                        // stays -1 until a level is confirmed there.
                                        loadLevelList();
                                        levelIndex = -1;
                                    } else if ((playMenuItems[cursor] & 0xfffffff) == 46) {
                                        // A repeat confirm while transitionType is already 2 is
                                        // ignored, and updateTransition is skipped.
                                        if (transitionType == 2) {
                                            break;
                                        }
                                        // With a save, dialog 113 must be confirmed first. Without
                                        // one, the level menu opens directly.
                                        if (hasSave) {
                                            transitionType = 2;
                                            showOKDialog(113, 1, false);
                                        } else {
                                            transitionType = 4;
                                            nextState = 7;
                                            levelIndex = 0;
                                            savedCursors[1] = 0;
                                            GameData.selectedIndex = cursor;
                                            levelRetries = 0;
                                            saveSettings();
                                        }
                                    }
                                    playFeedback(9);
                                }
                            }
                            updateTransition(true);
                        }
                        if (phase == 2) {
                            drawTitle(graphics, 133);
                            drawMenu();
                            setClipRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                        }
                        break;
                    }
                // Modes with no case here, such as 10, 13 and 20 to 23, do nothing.
                default:
                    return;
            }
        } catch (Exception ignored) {}
    }

	/**
	 * Arguments arrive as (y, x). In rotated mode checkpointX gets x and checkpointY gets y;
	 * otherwise the two are swapped.
	 */
	private static void setOffsets(final int y, final int x, final boolean flag) {
		if (Commandable.ROTATED) {
			GameCanvas.checkpointX = x;
			GameCanvas.checkpointY = y;
		} else {
			GameCanvas.checkpointX = y;
			GameCanvas.checkpointY = x;
		}

		GameCanvas.levelFailed = flag;
	}

	private static void resetSequence() {
		GameCanvas.loadComplete = false;
		GameCanvas.resourcesReady = true;
		GameCanvas.position = 0;
		// stepCount is read from currentSequence only here, so replacing currentSequence later does
		// not change the length used.
		GameCanvas.stepCount = GameCanvas.currentSequence.length;
		GameCanvas.hasSubSteps = false;
	}

	/**
	 * Issues the pending command once loading has finished and resets it to -1; returns true only
	 * on that call.
	 */
	private static boolean leaveLoadingScreen() {
		if (GameCanvas.resourcesReady && GameCanvas.loadComplete) {
			GameCanvas.setPendingCommand(GameCanvas.nextState);
			GameCanvas.resourcesReady = false;
			GameCanvas.nextState = -1;
			return true;
		}

		return false;
	}

	// Runs the current step of the loading sequence; a busy step is repeated on the next call.
	private static void continueLoading() {

		// Any exception in a step is swallowed, so a failing step counts as finished and the
		// sequence still advances.
		try {
			switch (GameCanvas.currentSequence[GameCanvas.position]) {
			case 0: {
				closeResource();
				break;
			}

			case 1: {
				openResource("/2");
				break;
			}

			case 2: {
				openResource(GameCanvas.pagePaths[GameCanvas.levelIndex]);
				break;
			}

			case 6: {
				openResource("/7");
				break;
			}

			case 7: {
				openResource(GameCanvas.pageExtraPaths[GameCanvas.levelIndex]);
				break;
			}

			case 8: {
				openResource("/9");
				break;
			}

			case 9: {
				openResource("/8");
				break;
			}

			case 20: {
				// Every slot without flag bit 0x4 or 0x40 is queued for full release; slots with
				// either flag keep their sprite.
				for (int i = 0; i < 76; i++) {
					if ((GameCanvas.spriteFlags[i] & 0x44) == 0)
						GameCanvas.setSlotState(i, 65535, 1, 0);
				}

				// The search restarts at the same index, so this relies on updateSlot clearing
				// slot i's request bits. The 65535 mask set above makes each unload a full release
				// that zeroes the slot.
				for (int i = GameCanvas.findSlotFrom(0); i != -1; i = GameCanvas.findSlotFrom(i))
					GameCanvas.updateSlot(i);

				break;
			}

			case 21: {
				Assets.releaseLayer(0);
				Assets.releaseLayer(1);
				GameCanvas.spriteSets[0] = null;
				Assets.clearLayer(0, true);
				System.gc();
				break;
			}

			case 22: {
				GameData.releaseObjects();
				GameData.releaseLinks();
				GameData.releaseState();
				GameCanvas.gameData = null;
				Sprite.releaseCache(1);
				Sprite.releaseCache(1);

				for (int i = 0; i < GameData.objects.length; i++)
					GameData.objects[i] = null;

				GameData.selected = null;

				for (int i = 0; i < GameData.templates.length; i++)
					GameData.templates[i] = null;

				break;
			}

			case 23: {
				GameCanvas.newGame = false;
				GameCanvas.scriptTracks = null;
				GameCanvas.scriptIds = null;
				GameCanvas.scriptFrames = null;
				GameCanvas.trackPositions = null;
				break;
			}

			case 24: {
				System.gc();
				break;
			}

			case 140: {
				if (!GameCanvas.hasSubSteps) {
					GameCanvas.hasSubSteps = true;
					GameCanvas.subStepCount = GameCanvas.countActiveSprites();
					new StringBuffer().append("[0/").append(GameCanvas.subStepCount).append("] - EXECUTE SPRITE REQUESTS");
				}

				// The request count is taken only on the first call. The step stays busy until
				// hasPendingSprites reports nothing queued.
				GameCanvas.hasSubSteps = GameCanvas.hasPendingSprites();
				break;
			}

			case 141: {
				if (!GameCanvas.hasSubSteps) {
					GameCanvas.hasSubSteps = true;
					GameCanvas.subStepCount = GameCanvas.countActiveSounds();
					new StringBuffer().append("[0/").append(GameCanvas.subStepCount).append("] - EXECUTE SOUND REQUESTS");
				}

				GameCanvas.hasSubSteps = GameCanvas.hasPendingSounds();
				break;
			}

			case 30: {
				GameCanvas.loadStrings("/" + getLanguageCode(GameCanvas.languageIndex), 0);
				break;
			}

			case 31: {
				GameCanvas.sprites[78] = GameCanvas.loadSprite(0, 7, false, false);
				Sprite.setCacheLimit(0, 60);
				GameCanvas.sprites[78].setCacheMode(0);
				break;
			}

			case 32: {
				final short[] moduleMap = (short[]) GameCanvas.readObject(2);
				GameCanvas.sprites[78].setModuleMap(moduleMap);
				break;
			}

			case 33: {
				openResource("/5");
				GameCanvas.titleSprite = GameCanvas.loadSprite(0, 1, true, true);
				closeResource();
				saveSettings();
				break;
			}

			case 34: {
				openResource("/5");
				readBytes(1);
				closeResource();
				DeviceInfo.init(GloftMIB3.instance, GameCanvas.instance, GameCanvas.screenWidth, GameCanvas.screenHeight);
				break;
			}

			case 56: {
				Assets.setViewport(GameCanvas.screenWidth, GameCanvas.screenHeight - 35, 20, 20);
				Assets.initLayer(0, new byte[] { 1, 1, 1, 1 }, null, null, null, true, 16, 0, 0);
				break;
			}

			case 36: {
				GameCanvas.nextState = 5;
				GameCanvas.musicOn = true;
				GameCanvas.effectsOn = true;
				GameCanvas.nextState = 5;
				break;
			}

			case 37: {
				openResource("/1");
				GameCanvas.sinTable = (int[]) GameCanvas.readObject(0);
				GameCanvas.sqrtTable = (int[]) GameCanvas.readObject(1);
				closeResource();
				GameData.initAnimations();
				GameData.initTables();
				break;
			}

			case 38: {
				try {
					byte[] record = GameCanvas.readRecords("MIBC");

					// The record is used only if it has at least 16 bytes and starts with 1;
					// otherwise the current settings are saved. loadSettings runs in every case.
					if (record != null && record.length >= 16 && record[0] == 1) {
						GameCanvas.languageIndex = record[1];
						GameCanvas.hasSave = (record[13] > 0);
						GameCanvas.languageIndex = GameCanvas.defaultItems[0];
						GameCanvas.isActive = (record[15] > 0);
						GameCanvas.highestLevel = record[9];
						GameCanvas.unlockedLevels = record[12];

						try {
							Assets.setVolume(record[5]);
						} catch (final Exception ex) {
						}
					}

					else
						saveSettings();
				}

				catch (final Exception ex) {
				}

				GameCanvas.loadSettings();
				break;
			}

			case 42: {
				final int[] spawnParams = { -10, 0, 0, -1, 768, 0 };
				new GameData();
				GameData.create(501, spawnParams);
				GameCanvas.cameraObject = new GameData();
				GameCanvas.cameraObject = GameData.create(500, spawnParams);
				GameCanvas.loadObjects(GameCanvas.objectBytes);
				break;
			}

			case 39: {
				GameCanvas.loadStringTable("/0");
				Assets.initSounds(24);
				Assets.setVolume(100);

				// Sounds not loaded after initSounds are flagged 1, making them load requests for
				// the sound step.
				for (int i = 0; i < 24; i++) {
					if (!Assets.isSoundLoaded(i))
						GameCanvas.soundFlags[i] = 1;
				}

				break;
			}

			case 40: {
				final int page = GameCanvas.levelIndex;
				final byte[] scriptData = readBytes(0);
				final byte[] scriptTable = readBytes(1);
				GameCanvas.objectBytes = scriptData;
				GameCanvas.markUsedSlots();
				GameCanvas.loadScripts(scriptTable);
				// Page strings go to slot page + 1, which leaves slot 0 for the strings loaded by
				// step 30.
				GameCanvas.loadStrings("/" + getLanguageCode(GameCanvas.languageIndex), page + 1);
				break;
			}

			case 41: {
				final byte[] mapData = readBytes(2);
				Assets.initLayer(0, mapData, readBytes(3), null, GameCanvas.spriteSets[0], true, 16, 0, 0);
				// The map header holds the column and row counts as shorts at offsets 0 and 2.
				// Tiles are 20 pixels, so 30 columns give a width of 600.
				GameCanvas.cols = readShort(mapData, 0);
				GameCanvas.rows = readShort(mapData, 2);
				GameCanvas.mapWidth = GameCanvas.cols * 20;
				GameCanvas.mapHeight = GameCanvas.rows * 20;
				GameCanvas.tileClasses = readBytes(4);
				break;
			}

			case 43: {
				GameCanvas.buildSpriteGroup();
				break;
			}

			case 44: {
				GameCanvas.initSlots();
				break;
			}

			case 54: {
				GameCanvas.objectBytes = readBytes(0);
				GameCanvas.markUsedSlots();
				break;
			}

			case 46: {
				GameData.tracking = false;
				GameData.resetAll();
				GameCanvas.sprites[72] = null;
				GameCanvas.titleSprite = null;
				break;
			}

			case 333: {
				GameCanvas.setSlotState(75, 1, 0, 24);
				break;
			}

			case 334: {
				GameCanvas.menuSprite = GameCanvas.sprites[75];
				GameCanvas.sprites[75] = null;
				break;
			}

			case 51: {
				if (GameCanvas.sprites[3] != null)
					GameCanvas.sprites[3].setPaletteData(0, readBytes(1));

				break;
			}

			case 52: {
				GameCanvas.setSlotState(72, 1, 0, 24);
				break;
			}

			case 53: {
				if (GameCanvas.sprites[1] != null) {
					GameCanvas.sprites[1].setPaletteData(0, readBytes(2));
					GameCanvas.sprites[1].setPaletteData(1, readBytes(3));
					GameCanvas.sprites[1].setPaletteData(2, readBytes(4));
					GameCanvas.sprites[1].setPaletteData(3, readBytes(5));
				}

				break;
			}

			case 55: {
				System.gc();
				break;
			}

			default:
				break;
			}

		} catch (final Exception ex) {
		}

		// A step that left hasSubSteps set runs again on the next call, and subStep counts the
		// repeats. Otherwise the sequence moves on, and loadComplete is set once position reaches
		// stepCount.
		if (!GameCanvas.loadComplete) {
			if (GameCanvas.hasSubSteps) {
				++GameCanvas.subStep;
				return;
			}

			++GameCanvas.position;
			GameCanvas.subStep = 0;

			if (GameCanvas.position >= GameCanvas.stepCount)
				GameCanvas.loadComplete = true;
		}
	}

	/**
	 * Builds images for each palette whose bit is set in paletteMask, so 0b0101 builds palettes 0
	 * and 2. Raw data is dropped only when images were built.
	 */
	private static Sprite loadSprite(final int resource, final int paletteMask, final boolean buildImages, final boolean releaseData) {
		final Sprite sprite = new Sprite();
		sprite.load(readBytes(resource), 0);
		for (int i = 0; paletteMask >> i != 0; ++i) {
			if ((paletteMask >> i & 0x1) != 0x0 && buildImages)
				sprite.createImages(i, 0, -1, -1);
		}

		if (buildImages && releaseData)
			sprite.releaseData();

		return sprite;
	}

	private static void initSlots() {
		GameCanvas.assets = new Assets(GameCanvas.menuSprite, 0, 0);
		Sprite.setCacheLimit(1, 30);

		// Only slots with a nonzero slotEnabled entry are requested. Flags 8, 16 and 32 select
		// build images, drop data and cached, so 24 builds images and then drops the data.
		for (int slot = 0; slot < 76; ++slot) {
			if (GameCanvas.slotEnabled[slot] != 0) {
				switch (slot) {
				case 1: {
					GameCanvas.setSlotState(slot, 3, 0, 8);
					break;
				}

				case 10:
				case 9: {
					GameCanvas.setSlotState(slot, 1, 0, 8);
					break;
				}

				case 37: {
					GameCanvas.setSlotState(slot, 7, 0, 24);
					break;
				}

				case 2: {
					GameCanvas.setSlotState(slot, 1, 0, 16);
					break;
				}

				case 52: {
					GameCanvas.setSlotState(slot, 1, 0, 48);
					break;
				}

				case 67: {
					GameCanvas.setSlotState(slot, 1, 0, 0);
					break;
				}

				case 26:
				case 25: {
					GameCanvas.setSlotState(slot, 1, 0, 24);
					break;
				}

				case 3: {
					GameCanvas.setSlotState(slot, 1, 0, 24);
					break;
				}

				case 29:
				case 28:
				case 24:
				case 23:
				case 22:
				case 40:
				case 42:
				case 43:
				case 46:
				case 49:
				case 51: {
					GameCanvas.setSlotState(slot, 1, 0, 8);
					break;
				}

				case 5: {
					GameCanvas.setSlotState(slot, 3, 0, 24);
					break;
				}

				default: {
					GameCanvas.setSlotState(slot, 1, 0, 24);
					break;
				}
				}
			}
		}
	}

	public static void setFrameLow() {

		// Each page packs four 2-bit palette indices: bits 0-1 low, 2-3 mid, 4-5 upper, 6-7 high.
		final int bits = GameCanvas.pagePaletteBits[GameCanvas.levelIndex];
		final int palette = bits & 0x3;
		if (GameCanvas.spriteSets[0] != null) {
			GameCanvas.spriteSets[0].setPalette(palette);
		}
	}

	public static void setFrameHigh() {
		final int bits = GameCanvas.pagePaletteBits[GameCanvas.levelIndex];
		// The & 0x3 also strips the sign bits the byte gains when widened, so 0xE4 gives palette
		// 3.
		final int palette = bits >> 6 & 0x3;
		// Needs spriteSets[0] to be set; only setFrameLow checks for null.
		GameCanvas.spriteSets[0].setPalette(palette);
	}

	public static void setFrameMid() {
		final int bits = GameCanvas.pagePaletteBits[GameCanvas.levelIndex];
		final int palette = bits >> 2 & 0x3;
		GameCanvas.spriteSets[0].setPalette(palette);
	}

	/**
	 * Builds images only for the palettes the page uses. For example, bits 0x44 give low 0, mid 1,
	 * upper 0 and high 1, so the mask is 0b0011.
	 */
	private static void buildSpriteGroup() {
		final int bits = GameCanvas.pagePaletteBits[GameCanvas.levelIndex];
		final int low = bits & 0x3;
		final int mid = bits >> 2 & 0x3;
		final int upper = bits >> 4 & 0x3;
		final int high = bits >> 6 & 0x3;
		int mask = 0;
		for (int i = 0; i < 4; ++i) {
			if (i == low || i == high || i == mid || i == upper) {
				mask |= 1 << i;
			}
		}

		GameCanvas.spriteSets[0] = loadSprite(0, mask, true, true);
		GameCanvas.spriteSets[0].setPalette(low);

		System.gc();
	}

	static void clearSpriteBuffer() {
		for (int i = 0; i < GameCanvas.dataBlob.length; i++)
			GameCanvas.dataBlob[i] = 0;

		// Sprite states are written from offset 191 on; the bytes before it are left zero here.
		GameCanvas.dataBlobOffset = 191;
	}

	/**
	 * Sections are written only when their SAVE_FLAGS bit is set, in the fixed order 0x2, 0x10,
	 * 0x4, 0x40, 0x20, 0x80 rather than by bit value, so any reader must follow this order.
	 */
	public static void writeSpriteState(final GameData gameData) {
		if (gameData.hasFlag(8192) || gameData.hasFlag(2097152) || gameData == GameCanvas.cameraObject)
			return;

		final short saveFlags;
		if (((saveFlags = Resettable.SAVE_FLAGS[gameData.type]) & 0x2) != 0x0) {
			writeShort(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (short) gameData.x);
			GameCanvas.dataBlobOffset += 2;
			writeShort(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (short) gameData.y);
			GameCanvas.dataBlobOffset += 2;
		}

		if ((saveFlags & 0x10) != 0x0) {
			writeInt(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, gameData.status);
			GameCanvas.dataBlobOffset += 4;
			writeInt(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, gameData.subStatus);
			GameCanvas.dataBlobOffset += 4;
		}

		if ((saveFlags & 0x4) != 0x0) {
			// The low 8 bits are dropped, e.g. a speedX of 4864 is written as 19; larger results
			// wrap at the short range.
			writeShort(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (short) (gameData.speedX >> 8));
			GameCanvas.dataBlobOffset += 2;
			writeShort(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (short) (gameData.speedY >> 8));
			GameCanvas.dataBlobOffset += 2;
			writeShort(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (short) (gameData.accelX >> 8));
			GameCanvas.dataBlobOffset += 2;
			writeShort(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (short) (gameData.accelY >> 8));
			GameCanvas.dataBlobOffset += 2;
		}

		if ((saveFlags & 0x8) != 0x0 && gameData.vars != null) {
			for (int i = 0; i < gameData.vars.length; ++i) {
				writeInt(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, gameData.vars[i]);
				GameCanvas.dataBlobOffset += 4;
			}
		}

		if ((saveFlags & 0x40) != 0x0) {
			writeShort(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (short) gameData.getAnimation());
			GameCanvas.dataBlobOffset += 2;
			writeShort(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (short) gameData.anim.getFrame());
			GameCanvas.dataBlobOffset += 2;
			writeInt(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, gameData.actionCode);
			GameCanvas.dataBlobOffset += 4;
		}

		if ((saveFlags & 0x20) != 0x0) {
			writeShort(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (short) gameData.targetX);
			GameCanvas.dataBlobOffset += 2;
			writeShort(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (short) gameData.targetY);
			GameCanvas.dataBlobOffset += 2;
			// moveSpeedX and moveSpeedY are cut to short, then written sign-extended in 4 bytes.
			writeInt(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (short) gameData.moveSpeedX);
			GameCanvas.dataBlobOffset += 4;
			writeInt(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (short) gameData.moveSpeedY);
			GameCanvas.dataBlobOffset += 4;
		}

		if ((saveFlags & 0x80) != 0x0)
			GameCanvas.dataBlob[GameCanvas.dataBlobOffset++] = (byte) (gameData.isFlipped() ? 1 : 0);
	}

	static void clearRecordBuffer() {
		for (int i = 0; i < GameCanvas.entityData.length; i++)
			GameCanvas.entityData[i] = 0;

		GameCanvas.entityDataCount = 0;
	}

	// Appends a 6-byte entry (id and status) to the entity record buffer.
	public static void writeRecord(final GameData gameData) {
		final byte[] entry;
		writeShort(entry = new byte[6], 0, (short) gameData.id);
		// Status is cut to short before widening, so 70000 is stored as 4464.
		writeInt(entry, 2, (short) gameData.status);
		// Entry n starts at byte n * 6; clearRecordBuffer resets the count.
		System.arraycopy(entry, 0, GameCanvas.entityData, GameCanvas.entityDataCount++ * 6, 6);
	}

	/**
	 * Runs queued unloads back to back but stops after the first load, so each call builds at most
	 * one sprite. Returns true while a queued slot remains after the one that stopped the scan.
	 */
	private static boolean hasPendingSprites() {
		int i = GameCanvas.findSlotFrom(0);
		boolean done = i == -1;

		while (!done) {
			done = (!done && !GameCanvas.updateSlot(i));
			i = GameCanvas.findSlotFrom(i + 1);
			done = (done || i == -1);
		}

		return i >= 0;
	}

	/**
	 * Bit 0x1 requests a load and 0x2 an unload; for a load, 0x8 builds images, 0x10 drops raw
	 * data and 0x20 counts cached images. Returns true for an unload or bit 0x4, false after a
	 * load.
	 */
	private static boolean updateSlot(final int slot) {
		boolean handled = false;

		if ((GameCanvas.spriteFlags[slot] & 0x1) != 0x0) {
			if (GameCanvas.sprites[slot] == null) {
				boolean buildImages = (GameCanvas.spriteFlags[slot] & 0x8) != 0x0;
				boolean releaseData = (GameCanvas.spriteFlags[slot] & 0x10) != 0x0;
				boolean cached = (GameCanvas.spriteFlags[slot] & 0x20) != 0x0;

				// Slot 1 and the special slots never build images at load time; they are switched
				// to cache mode 1 after loading.
				if (slot == 1)
					cached = (buildImages = (releaseData = false));

				if (isSpecialSlot(slot))
					cached = (buildImages = (releaseData = false));

				GameCanvas.sprites[slot] = loadSprite(slot, GameCanvas.paletteMasks[slot], buildImages, releaseData);
				// Clearing the low three bits ends the request but keeps the flag bits.
				GameCanvas.spriteFlags[slot] &= -8;

				if (slot == 1) {
					Sprite.setCacheLimit(1, 130);
					GameCanvas.sprites[1].setCacheMode(1);
				}

				if (isSpecialSlot(slot))
					GameCanvas.sprites[slot].setCacheMode(1);
			}
		}

		else if ((GameCanvas.spriteFlags[slot] & 0x2) != 0x0) {
			if ((GameCanvas.paletteMasks[slot] & 0xFFFF) == 0xFFFF) {
				GameCanvas.sprites[slot].release();
				GameCanvas.sprites[slot] = null;
				GameCanvas.spriteFlags[slot] = 0;
			}

			else {
				// Only palettes that are both loaded and requested are freed, and the sprite
				// itself stays.
				final int mask = getSlotMask(slot);

				for (int i = 0; i < 16; ++i) {
					if ((mask & GameCanvas.paletteMasks[slot] & 1 << i) != 0x0) {
						GameCanvas.sprites[slot].freeImages(i, -1);
					}
				}

				GameCanvas.spriteFlags[slot] &= -3;
			}

			GameCanvas.paletteMasks[slot] = 0;
			handled = true;
		}

		else if ((GameCanvas.spriteFlags[slot] & 0x4) != 0x0) {
			handled = true;
		}

		return handled;
	}

	// Queues a load (state 0) or unload (state 1) request for a sprite slot.
	private static void setSlotState(final int slot, final int paletteMask, final int state, final int flags) {

		// A load is skipped when the sprite already exists with every requested palette and flag
		// bit.
		if (state == 0) {
			final boolean missingPalettes = (~getSlotMask(slot) & paletteMask) != 0x0;
			final boolean missingFlags = (~(GameCanvas.spriteFlags[slot] & 0xFFFFFFF8) & flags) != 0x0;
			if (GameCanvas.sprites[slot] != null && !missingPalettes && !missingFlags)
				return;
		} else if (state == 1) {
			// An unload cancels a pending load and does nothing when no sprite is loaded.
			if ((GameCanvas.spriteFlags[slot] & 0x1) != 0x0) {
				GameCanvas.spriteFlags[slot] = 0;
			}
			if (GameCanvas.sprites[slot] == null) {
				return;
			}
		}

		// Replaces any earlier request, e.g. state 0 with flags 24 gives 0x19. A paletteMask of
		// 65535 is stored as 0xFFFF, the full-release marker.
		GameCanvas.spriteFlags[slot] = (byte) ((1 << state) | flags);
		GameCanvas.paletteMasks[slot] = (short) paletteMask;
	}

	private static int findSlotFrom(final int start) {
		// Scans 81 entries, more than the 76 that initSlots and step 20 cover.
		for (int i = start; i < 81; ++i) {
			if ((GameCanvas.spriteFlags[i] & 0x3) != 0x0) {
				return i;
			}
		}

		return -1;
	}

	private static int countActiveSprites() {
		int count = 0;

		for (int i = 0; i < 81; ++i) {
			if ((GameCanvas.spriteFlags[i] & 0x1) != 0x0) {
				++count;
			}
		}

		return count;
	}

	private static int getSlotMask(final int slot) {
		if (GameCanvas.sprites[slot] == null)
			return 0;

		int mask = 0;

		for (int i = 0; i < 16; ++i) {
			// Cached images count only for slots with flag 0x20. A missing sprite gives 0, so
			// every requested palette counts as missing.
			if (GameCanvas.sprites[slot].hasImages(i) || ((GameCanvas.spriteFlags[slot] & 0x20) != 0x0 && GameCanvas.sprites[slot].hasCachedImages(i))) {
				mask |= 1 << i;
			}
		}

		return mask;
	}

	private static boolean isSpecialSlot(final int slot) {
		for (int i = GameConstants.SPECIAL_SLOTS.length - 1; i >= 0; --i) {
			if (slot == GameConstants.SPECIAL_SLOTS[i])
				return true;
		}

		return false;
	}

	private static boolean hasPendingSounds() {
		int i = findSoundFrom(0);
		boolean done = i == -1;

		while (!done) {
			done = (!done && !updateSound(i));
			i = findSoundFrom(i + 1);
			done = (done || i == -1);
		}

		return i >= 0;
	}

	/**
	 * A flag of 0 means nothing to do. Bits 0x5 request a load, skipped if the sound is already
	 * loaded; bits 0xA request an unload, skipped if it is not loaded. Returns false after a load
	 * attempt, so hasPendingSounds stops there.
	 */
	private static boolean updateSound(final int index) {
		boolean handled = false;
		if (GameCanvas.soundFlags[index] == 0)
			return true;

		if ((GameCanvas.soundFlags[index] & 0x5) != 0x0) {
			if (Assets.isSoundLoaded(index))
				return true;

			try {
				boolean streamed = false;
				for (int i = Tables.STREAMED_SOUNDS.length - 1; i >= 0; --i) {
					if (index == Tables.STREAMED_SOUNDS[i]) {
						streamed = true;
						break;
					}
				}

				if (streamed)
					Assets.loadStreamedSound("/3", index);
				else
					Assets.loadSound("/3", index, false);

				// Only bit 0x1 is cleared; after a failed load it stays set, so a later call tries
				// again.
				GameCanvas.soundFlags[index] &= -2;
			}

			catch (final Exception ex) {
			}
		} else if ((GameCanvas.soundFlags[index] & 0xA) != 0x0) {
			if (!Assets.isSoundLoaded(index))
				return true;

			try {
				Assets.unloadSound(index);
			}

			catch (final Exception ex) {
			}

			// An unload counts as handled even if unloadSound threw.
			handled = true;
		}

		return handled;
	}

	private static int findSoundFrom(final int start) {
		for (int i = start; i < 24; ++i) {
			if (GameCanvas.soundFlags[i] != 0x0)
				return i;
		}

		return -1;
	}

	private static int countActiveSounds() {
		int count = 0;

		for (int i = 0; i < 24; ++i) {
			if ((GameCanvas.soundFlags[i] & 0x1) != 0x0)
				++count;
		}

		return count;
	}

    /**
     * The entries array must hold at least items.length values. A negative cursorIndex puts the
     * cursor on row 0, and any other value is an index into savedCursors.
     */
    private static void setEntries(int cursorIndex, int[] items, int size) {
        int startCursor;
        listItems = items;
        entryCount = items.length;
        for (int i = 0; i < entryCount; i++) {
            entries[i] = items[i];
        }
        scrollOffset = 0;
        visibleCount = size;
        if (cursorIndex < 0) {
            startCursor = 0;
        } else {
            startCursor = savedCursors[cursorIndex];
        }
        cursor = startCursor;
        if (cursor > entryCount) {
            cursor = 0;
        }
        // This scrolls so the cursor sits on the last visible row. For example, visibleCount 4 and
        // cursor 6 give scrollOffset 3, which shows rows 3 to 6.
        if (cursor > visibleCount - 1) {
            scrollOffset = cursor - (visibleCount - 1);
        }
        // The next drawList rebuilds selectedFlags and the cached list size from the new entries.
        needsRefresh = true;
    }

    /**
     * Fills the level list of state 8 with the seven level names, four a page. Levels above
     * highestLevel (the highest unlocked) are greyed, and the cursor reopens on the last level
     * picked.
     */
    private static void loadLevelList() {
        setEntries(2, extraMenuItems, 4);
        for (int i = highestLevel + 1; i < entryCount; i++) {
            entries[i] |= Integer.MIN_VALUE;
        }
        if (cursor > highestLevel) {
            cursor = highestLevel;
        }
    }

    private static void disableItem(int id, boolean shift) {
        int moved = 0;
        for (int i = 0; i < entryCount; i++) {
            if (entries[i] == id) {
                // Setting the top bit disables the entry in place. Navigation skips it and the
                // list draws it greyed, even when it is not shifted out.
                entries[i] |= Integer.MIN_VALUE;
                if (shift) {
                    moved = 1;
                }
            }
            if (moved != 0) {
                // With shift on, every slot from the match onward takes its right neighbour's
                // value, so the entries array must have at least entryCount + 1 slots. The flagged
                // match itself is overwritten. The count drops by one however many slots matched.
                entries[i] = entries[i + 1];
            }
        }
        if (moved != 0) {
            entryCount--;
            if (cursor > entryCount) {
                cursor = 0;
            }
            if (cursor > visibleCount - 1) {
                scrollOffset = cursor - (visibleCount - 1);
            }
        }
    }

    private static void updateMenu() {
        int keyCode = findKeyJustReleased();
        // In mode 8 these keys flip between the page starting at label 0 and the one starting at
        // label 4. drawMenu case 8 shows four labels from scrollOffset, but only indices below 7,
        // so the second page shows three.
        if (mode == 8 && (keyCode == 4 || keyCode == 12 || keyCode == 3 || keyCode == 10)) {
            if (scrollOffset == 0) {
                scrollOffset = 4;
            } else {
                scrollOffset = 0;
            }
            // The cursor goes to the page's first level while that level is open.
            cursor = scrollOffset > highestLevel ? highestLevel : scrollOffset;
            screenDirty = true;
        }
        if (keyCode == 1 || keyCode == 8) {
            // Move up, skipping disabled entries
            do {
                cursor--;
                // Mode 6 stops at either end instead of wrapping, and it never scrolls.
                if (mode == 6) {
                    if (cursor < 0) {
                        cursor = 0;
                    }
                } else {
                    // Moving above the window scrolls it up by one row. Wrapping past the top
                    // jumps to the last entry and scrolls to the end.
                    if (cursor < scrollOffset) {
                        scrollOffset = scrollOffset - 1;
                    }
                    if (cursor < 0) {
                        cursor = entryCount - 1;
                        if (mode == 8) {
                            // In mode 8, wrapping to the bottom scrolls so the window ends at the
                            // last unlocked label. For example, highestLevel 5 and visibleCount 4
                            // give scrollOffset 2.
                            scrollOffset = 0 > highestLevel + 1 - visibleCount ? 0 : highestLevel + 1 - visibleCount;
                        } else {
                            scrollOffset = 0 > entryCount - visibleCount ? 0 : entryCount - visibleCount;
                        }
                    }
                }
            } while ((entries[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
        if (keyCode == 2 || keyCode == 14) {
            // Move down, skipping disabled entries
            do {
                cursor++;
                if (mode == 6) {
                    if (cursor >= entryCount) {
                        cursor = entryCount - 1;
                    }
                } else {
                    if (cursor > (scrollOffset + visibleCount) - 1) {
                        scrollOffset = scrollOffset + 1;
                    }
                    if (cursor >= entryCount) {
                        // Going past the last entry wraps to the top and resets the scroll.
                        scrollOffset = 0;
                        cursor = 0;
                    }
                }
            } while ((entries[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
        // The menus light the entry the cursor is on, as a tap does, so the entry lit is the one
        // a confirm acts on: on opening, after a question and after the keys or a tap moved it.
        if (highlightedRow != cursor) {
            highlightedRow = cursor;
            needsRedraw = true;
        }
    }

    /**
     * This returns true only on the frame a fade finishes. menuAnimFrame is clamped to the range 0
     * to 300, moving by frameDelta each call.
     */
    private static boolean updateTransition(boolean force) {
        // A newly queued transition always starts with a fade-out. A fade-in is only started by
        // transition types 2 and 3 once the fade-out ends.
        if (transitionType != 0 && menuAnimStep == 0) {
            menuAnimStep = -1;
        }
        if (menuAnimStep > 0) {
            menuAnimFrame += frameDelta;
            needsRedraw = true;
            if (menuAnimFrame > 300) {
                menuAnimFrame = 300;
                menuAnimStep = 0;
                return true;
            }
        } else if (menuAnimStep < 0) {
            menuAnimFrame -= frameDelta;
            needsRedraw = true;
            if (menuAnimFrame <= 0) {
                menuAnimFrame = 0;
                menuAnimStep = 0;
                // Type 4 issues the stored nextState command, and type 1 issues command 4. Types
                // 2 and 3 set or clear menuHidden and then fade back in, and type 3 also forces the
                // list metrics to be rebuilt.
                if (transitionType == 4) {
                    setPendingCommand(nextState);
                } else if (transitionType == 1) {
                    setPendingCommand(4);
                } else if (transitionType == 2) {
                    menuHidden = true;
                    menuAnimStep = 1;
                    // The question shows its answer lit; the menu behind lit its cursor until now.
                    highlightedRow = dialogChoice;
                } else if (transitionType == 3) {
                    menuHidden = false;
                    menuAnimStep = 1;
                    needsRefresh = true;
                }
                // The request is cleared whichever type it was, so an unknown type just ends the
                // fade.
                transitionType = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * The argument is a text id. It is drawn upper-cased and centred at y 11 in palette 1, and the
     * previous palette is restored afterwards.
     */
    private static void drawHeading(int textId) {
        int savedPalette = sprites[78].getPalette();
        sprites[78].setPalette(1);
        String txt = getText(textId).toUpperCase();
        sprites[78].drawString(graphics, txt, screenWidth / 2, 11, 3);
        sprites[78].setPalette(savedPalette);
    }

    private static void drawMenu() {
        int savedPalette = sprites[78].getPalette();
        switch (mode) {
            case 6:
                int count;
                int id;
                if (DeviceInfo.isExtended()) {
                    if (DeviceInfo.hasExtraSlot()) {
                        count = 6;
                    } else {
                        count = 5;
                    }
                } else {
                    count = 4;
                }
                if (DeviceInfo.isExtended()) {
                    menuSprite.drawFrame(graphics, 59, 0, 0, 0);
                }
                for (int i = 0; i < count; i++) {
                    if (activeEntries[i] == 47 || activeEntries[i] == 48) {
                        sprites[78].setPalette(3);
                        // Items 47 and 48 are plain text with no frame. The focused one is nudged
                        // 1 pixel down.
                        if (highlightedRow == i) {
                            sprites[78].drawString(graphics, getText(activeEntries[i]).toUpperCase(), (DeviceInfo.hasExtraSlot() ? mainItemX[i] : mainItemAltX[i]) + 60, mainItemY[i] + 15 + 3 + 1, 3);
                        } else {
                            sprites[78].drawString(graphics, getText(activeEntries[i]).toUpperCase(), (DeviceInfo.hasExtraSlot() ? mainItemX[i] : mainItemAltX[i]) + 60, mainItemY[i] + 15 + 3, 3);
                        }
                    } else {
                        menuSprite.drawFrame(graphics, highlightedRow == i ? 3 : 2, mainItemX[i] + 75, mainItemY[i] + 36, 3);
                        sprites[78].setPalette(1);
                        text = sprites[78].wrap(getText(activeEntries[i]).toUpperCase(), 120);
                        sprites[78].drawString(graphics, text, mainItemX[i] + 75, mainItemY[i] + 36, 3);
                    }
                }
                break;
            case 7:
                sprites[78].setPalette(1);
                for (int i = 0; i < 3; i++) {
                    if (highlightedRow == i) {
                        menuSprite.drawFrame(graphics, 61, tripleItemX[i] + 80, tripleItemY[i] + 40, 3);
                    } else if (highlightedRow != -1 || GameData.selectedIndex != i) {
                        menuSprite.drawFrame(graphics, 60, tripleItemX[i] + 80, tripleItemY[i] + 40, 3);
                    } else {
                        menuSprite.drawFrame(graphics, 62, tripleItemX[i] + 80, tripleItemY[i] + 40, 3);
                    }
                    // Only the third option is greyed, while difficulty is below 2.
                    if (i == 2) {
                        if (i > unlockedLevels) {
                            sprites[78].setPalette(2);
                        } else {
                            sprites[78].setPalette(1);
                        }
                    }
                    sprites[78].drawString(graphics, getText(levelMenuItems[i]).toUpperCase(), tripleItemX[i] + 80, tripleItemY[i] + 40, 3);
                }
                break;
            case 8:
                for (int i = 0; i < 4; i++) {
                    if (scrollOffset + i < 7) {
                        if (highlightedRow == i + scrollOffset) {
                            menuSprite.drawFrame(graphics, 61, quadItemX[i] + 75, quadItemY[i] + 40, 3);
                        } else {
                            menuSprite.drawFrame(graphics, 60, quadItemX[i] + 75, quadItemY[i] + 40, 3);
                        }
                        // Labels past highestLevel are greyed as locked.
                        if (scrollOffset + i > highestLevel) {
                            sprites[78].setPalette(2);
                        } else {
                            sprites[78].setPalette(1);
                        }
                        sprites[78].drawString(graphics, getText(extraMenuItems[scrollOffset + i]).toUpperCase(), quadItemX[i] + 75, quadItemY[i] + 40, 3);
                    }
                }
                break;
            case 11:
                sprites[78].setPalette(1);
                for (int i = 0; i < 5; i++) {
                    if (highlightedRow == i) {
                        menuSprite.drawFrame(graphics, 61, fiveItemX[i] + 50, fiveItemY[i] + 30, 3);
                    } else {
                        menuSprite.drawFrame(graphics, 60, fiveItemX[i] + 50, fiveItemY[i] + 30, 3);
                    }
                    // Texts 14 and 13 get " : " plus text 18 or 19, chosen by musicOn or
                    // effectsOn respectively.
                    if (optionItems[i] == 14) {
                        String prefix = new StringBuffer().append(getText(optionItems[i])).append(" : ").toString();
                        if (musicOn) {
                            id = 18;
                        } else {
                            id = 19;
                        }
                        text = sprites[78].wrap(new StringBuffer().append(prefix).append(getText(id)).toString().toUpperCase(), 100);
                    } else if (optionItems[i] == 13) {
                        String prefix = new StringBuffer().append(getText(optionItems[i])).append(" : ").toString();
                        if (effectsOn) {
                            id = 18;
                        } else {
                            id = 19;
                        }
                        text = sprites[78].wrap(new StringBuffer().append(prefix).append(getText(id)).toString().toUpperCase(), 100);
                    } else {
                        text = sprites[78].wrap(getText(optionItems[i]).toUpperCase(), 100);
                    }
                    if (optionItems[i] != 57) {
                        sprites[78].drawString(graphics, text, fiveItemX[i] + 50, fiveItemY[i] + 30, 3);
                    } else if (hasSave || unlockedLevels == 2) {
                        sprites[78].setPalette(1);
                        sprites[78].drawString(graphics, text, fiveItemX[i] + 50, fiveItemY[i] + 30, 3);
                    } else {
                        sprites[78].setPalette(2);
                        sprites[78].drawString(graphics, text, fiveItemX[i] + 50, fiveItemY[i] + 30, 3);
                    }
                }
                break;
            case 15:
                sprites[78].setPalette(1);
                // No URL-SUPPORT link, or "0", selects the five-item layout. Any other link selects
                // the six-item one.
                if (urlSupport == null || urlSupport.equals("0")) {
                    for (int i = 0; i < 5; i++) {
                        if (highlightedRow == i) {
                            menuSprite.drawFrame(graphics, 61, fiveItemX[i] + 50, fiveItemY[i] + 30, 3);
                        } else {
                            menuSprite.drawFrame(graphics, 60, fiveItemX[i] + 50, fiveItemY[i] + 30, 3);
                        }
                        text = sprites[78].wrap(getText(pauseMenuItems[i]).toUpperCase(), 120);
                        sprites[78].drawString(graphics, text, fiveItemX[i] + 50, fiveItemY[i] + 30, 3);
                    }
                } else {
                    for (int i = 0; i < 6; i++) {
                        if (highlightedRow == i) {
                            menuSprite.drawFrame(graphics, 61, sixItemX[i] + 80, sixItemY[i] + 30, 3);
                        } else {
                            menuSprite.drawFrame(graphics, 60, sixItemX[i] + 80, sixItemY[i] + 30, 3);
                        }
                        text = sprites[78].wrap(getText(pauseMenuItemsWithLink[i]).toUpperCase(), 120);
                        sprites[78].drawString(graphics, text, sixItemX[i] + 80, sixItemY[i] + 30, 3);
                    }
                }
                break;
            case 16:
                sprites[78].setPalette(1);
                for (int i = 0; i < 3; i++) {
                    if (highlightedRow == i) {
                        menuSprite.drawFrame(graphics, 61, tripleItemX[i] + 80, tripleItemY[i] + 40, 3);
                    } else {
                        menuSprite.drawFrame(graphics, 60, tripleItemX[i] + 80, tripleItemY[i] + 40, 3);
                    }
                    if (pauseOptionItems[i] == 14) {
                        String prefix = new StringBuffer().append(getText(pauseOptionItems[i])).append(" : ").toString();
                        if (musicOn) {
                            id = 18;
                        } else {
                            id = 19;
                        }
                        sprites[78].drawString(graphics, new StringBuffer().append(prefix).append(getText(id)).toString().toUpperCase(), tripleItemX[i] + 80, tripleItemY[i] + 40, 3);
                    } else if (pauseOptionItems[i] == 13) {
                        String prefix = new StringBuffer().append(getText(pauseOptionItems[i])).append(" : ").toString();
                        if (effectsOn) {
                            id = 18;
                        } else {
                            id = 19;
                        }
                        sprites[78].drawString(graphics, new StringBuffer().append(prefix).append(getText(id)).toString().toUpperCase(), tripleItemX[i] + 80, tripleItemY[i] + 40, 3);
                    } else {
                        sprites[78].drawString(graphics, getText(pauseOptionItems[i]).toUpperCase(), tripleItemX[i] + 80, tripleItemY[i] + 40, 3);
                    }
                }
                break;
            case 31:
                sprites[78].setPalette(1);
                for (int i = 0; i < 2; i++) {
                    if (highlightedRow == i) {
                        menuSprite.drawFrame(graphics, 61, GameConstants.pairItemX + i * 160, 120, 3);
                    } else {
                        menuSprite.drawFrame(graphics, 60, GameConstants.pairItemX + i * 160, 120, 3);
                    }
                    sprites[78].drawString(graphics, getText(helpMenuItems[i]).toUpperCase(), GameConstants.pairItemX + i * 160, 120, 3);
                }
                break;
            case 32:
                sprites[78].setPalette(1);
                for (int i = 0; i < 2; i++) {
                    if (highlightedRow == i) {
                        menuSprite.drawFrame(graphics, 61, GameConstants.pairItemX + i * 160, 120, 3);
                    } else {
                        menuSprite.drawFrame(graphics, 60, GameConstants.pairItemX + i * 160, 120, 3);
                    }
                    // Item 38 stays greyed until the bonus is unlocked.
                    if (hasSave || playMenuItems[i] != 38) {
                        sprites[78].setPalette(1);
                    } else {
                        sprites[78].setPalette(2);
                    }
                    text = sprites[78].wrap(getText(playMenuItems[i]).toUpperCase(), 120);
                    sprites[78].drawString(graphics, text, GameConstants.pairItemX + i * 160, 120, 3);
                }
                break;
            default:
                break;
        }
        // The font palette is restored so later drawing keeps its own colour.
        sprites[78].setPalette(savedPalette);
    }

    private static void drawList(int offset) {
        // Rows are 36 apart, so starting (rows - 1) * 18 above listCenterY centres the block. For
        // example, 3 rows sit at -36, 0 and +36 around the centre, before the offset.
        int y = listCenterY - ((entryCount < visibleCount ? entryCount : visibleCount) - 1) * 18 + offset;
        for (int row = 0; row < (entryCount < visibleCount ? entryCount : visibleCount); row++) {
            int index;
            // The loop only runs when entryCount is above zero, so this modulo never divides by
            // zero. Rows past the end wrap round to the first entries.
            if ((index = (scrollOffset + row) % entryCount) >= 0) {
                String label;
                if (listItems != null) {
                    label = getText(entries[index] & 0xfffffff);
                } else {
                    // With no item list, rows are labelled by text 0 followed by their 1-based
                    // position.
                    label = new StringBuffer().append(getText(0)).append(" ").append(index + 1).toString();
                }
                if ((entries[index] & 0xfffffff) == 14) {
                    String prefix = new StringBuffer().append(label).append(" : ").toString();
                    int id;
                    if (musicOn) {
                        id = 18;
                    } else {
                        id = 19;
                    }
                    label = new StringBuffer().append(prefix).append(getText(id)).toString();
                } else if ((entries[index] & 0xfffffff) == 13) {
                    String prefix = new StringBuffer().append(label).append(" : ").toString();
                    int id;
                    if (effectsOn) {
                        id = 18;
                    } else {
                        id = 19;
                    }
                    label = new StringBuffer().append(prefix).append(getText(id)).toString();
                }
                String upperLabel = label.toUpperCase();
                sprites[78].measure(upperLabel);
                int rowHeight = Sprite.getTextHeight();
                menuSprite.drawFrame(graphics, 2, GameConstants2.listCenterX + (isPlayable() ? listRowOffsetX[row] : 0), y, 3);
                if ((entries[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    sprites[78].setPalette(2);
                } else if (row + scrollOffset == cursor) {
                    sprites[78].setPalette(0);
                    // Bit 29 marks a highlighted entry. It overrides the focus colour with palette
                    // 3.
                    if ((entries[index] & 536870912) == 536870912) {
                        sprites[78].setPalette(3);
                    }
                    // The focus frame is drawn half a text line below the row's y.
                    menuSprite.drawFrame(graphics, 3, GameConstants2.listCenterX + (isPlayable() ? listRowOffsetX[row] : 0), y + (rowHeight >> 1), 3);
                } else {
                    sprites[78].setPalette(1);
                    if ((entries[index] & 536870912) == 536870912) {
                        sprites[78].setPalette(3);
                    }
                }
                sprites[78].drawString(graphics, upperLabel, GameConstants2.listCenterX + (isPlayable() ? listRowOffsetX[row] : 0), y, 3);
                // This runs once after setEntries or a type-3 transition sets needsRefresh. It
                // records -1 for each disabled entry and 0 for the rest, and caches the row count
                // and frame size. selectedFlags must hold entryCount values.
                if (needsRefresh) {
                    for (int j = 0; j < entryCount; j++) {
                        selectedFlags[j] = 0;
                        if ((entries[j] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                            selectedFlags[j] = -1;
                        }
                    }
                    listRows = entryCount < visibleCount ? entryCount : visibleCount;
                    isPlayable();
                    listStartX = menuSprite.getFrameWidth(1);
                    isPlayable();
                    listStartY = menuSprite.getFrameHeight(1);
                    needsRefresh = false;
                }
            }
            if (mode == 6) {
                y += 36;
            } else {
                y += 36 + (inPauseMenu ? -5 : 0);
            }
        }
        if (isPlayable()) {
            menuSprite.drawFrame(graphics, 0, 0, 0, 0);
        }
    }

    private static void showMessage(int id, int subtextId) {
        messageType = 0;
        dialogId = id;
        dialogText = getText(id);
        // Passing -1 means there is no second text. Otherwise it follows after a blank line.
        messageSubtext = subtextId != -1 ? getText(subtextId) : null;
        // The text wraps 12 narrower than textWidth. messageHeight then holds the wrapped height.
        text = sprites[78].wrap(subtextId == -1 ? dialogText : new StringBuffer().append(dialogText).append("\n\n").append(messageSubtext).toString(), GameConstants2.textWidth - 12);
        sprites[78].measure(text);
        messageHeight = Sprite.getTextHeight();
        needsRedraw = true;
    }

    private static void showText(String message) {
        messageType = 0;
        // A dialogId of -1 marks a message with no text id behind it.
        dialogId = -1;
        dialogText = message;
        text = sprites[78].wrap(dialogText, GameConstants2.textWidth - 12);
        sprites[78].measure(text);
        messageHeight = Sprite.getTextHeight();
        needsRedraw = true;
    }

    /**
     * Closes the text a script opened with showText (command 103): the overlay fades out as if
     * the player had confirmed it. Nothing happens when no text is shown.
     */
    private static void closeText() {
        if (menuHidden) {
            transitionType = 3;
        }
    }

    private static void showOKDialog(int id, int initialChoice, boolean flag) {
        // Type 1 is a prompt, and type 0 is a plain message.
        messageType = 1;
        messageFlag = flag;
        dialogId = id;
        dialogText = getText(id);
        // Prompt 68 is shown with a question mark added.
        if (dialogId == 68) {
            dialogText = new StringBuffer().append(dialogText).append("?").toString();
        }
        dialogChoice = initialChoice;
        // A question waits for its own answer, not one left from a text closed before it.
        dialogAnswered = false;
        text = sprites[78].wrap(dialogText, GameConstants2.textWidth - 12);
        sprites[78].measure(text);
        messageHeight = Sprite.getTextHeight();
        needsRedraw = true;
        messageDirty = true;
    }

    public static final String getString(int id) {
        return getText(id);
    }

    static long currentTime() {
        return System.currentTimeMillis();
    }

    public static void setDrawColor(int color) {
        drawColor = color;
    }

    public static void drawWithColor(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(drawColor);
        fillBlockOn(graphics, x, y, w, h);
    }

    /**
     * This covers indices 0 to 17. Any other index gives null, so callers must handle that.
     */
    private static String getLanguageCode(int index) {
        switch (index) {
            case 0:
                return "EN";
            case 1:
                return "DE";
            case 2:
                return "FR";
            case 3:
                return "IT";
            case 4:
                return "ES";
            case 5:
                return "BR";
            case 6:
                return "PT";
            case 7:
                return "JP";
            case 8:
                return "CN";
            case 9:
                return "KR";
            case 10:
                return "RU";
            case 11:
                return "TR";
            case 12:
                return "PL";
            case 13:
                return "CZ";
            case 14:
                return "NL";
            case 15:
                return "TH";
            case 16:
                return "VI";
            case 17:
                return "AR";
            default:
                return null;
        }
    }

    private static void saveSettings() {
        try {
            // Record layout: byte 0 is the format marker that loadSettings checks. Bytes 6, 7, 10
            // and 11 are left at 0. The (byte) casts keep only the low 8 bits of each value.
            byte[] dat = new byte[16];
            dat[0] = 1;
            dat[1] = (byte) languageIndex;
            dat[2] = (byte) (toggleOption ? 1 : 0);
            dat[3] = (byte) (musicOn ? 1 : 0);
            dat[4] = (byte) (effectsOn ? 1 : 0);
            dat[5] = (byte) Assets.masterVolume;
            dat[9] = (byte) highestLevel;
            // A fresh array holds 0 here, so this check only matters once byte 10 is filled in.
            if (dat[10] > 6) {
                dat[10] = 6;
            }
            // In mode 29 the counter goes up before saving. The field itself keeps counting while
            // the stored byte is capped at 6 below.
            if (mode == 29) {
                levelRetries++;
                dat[8] = (byte) levelRetries;
            } else {
                dat[8] = (byte) levelRetries;
            }
            if (dat[8] > 6) {
                dat[8] = 6;
            }
            dat[13] = hasSave ? (byte) 1 : 0;
            dat[14] = (byte) GameData.selectedIndex;
            dat[12] = (byte) unlockedLevels;
            dat[15] = isActive ? (byte) 1 : 0;
            // Any failure is swallowed, so a failed write leaves the earlier record as it was.
            writeRecords("MIBC", dat);
        } catch (Exception e) {
        }
    }

    private static int loadSettings() {
        byte[] dat = readRecords("MIBC");
        // A missing, short or wrongly marked record is replaced at once by the current settings,
        // and the call reports 0.
        if (dat == null || dat.length < 16 || dat[0] != 1) {
            saveSettings();
            return 0;
        }
        // Only the selected option and the counter are restored here. The other stored bytes are
        // not read by this method.
        GameData.selectedIndex = dat[14];
        levelRetries = dat[8];
        return dat[8];
    }

    /**
     * This restores the defaults and then writes them straight to the settings record.
     */
    private static void resetProgress() {
        hasSave = false;
        highestLevel = 0;
        unlockedLevels = 1;
        GameData.selectedIndex = 1;
        isActive = false;
        levelRetries = 0;
        saveSettings();
    }

    static void saveRecords() {
        try {
            // A failed write is ignored, and the old record stays.
            writeRecords("MIBR", GameData.saveState);
            // The in-level save goes with it: the objects' states and the area records, which
            // Continue reads back.
            if (dataBlob != null && entityData != null) {
                writeRecords("MIBA", dataBlob);
                writeRecords("MIBM", entityData);
            }
        } catch (Exception e) {
        }
    }

    private static void drawSpriteText(int shadow, int color, String s, int x, int y, int anchor) {
        sprites[78].setPalette(0);
        sprites[78].drawString(graphics, s, x, y, 3);
    }

    /**
     * The palette of sprites[78] is restored afterward so callers keep their own. A titleId of -1
     * draws only the background frame.
     */
    private static void drawTitle(Graphics g, int titleId) {
        titleSprite.drawFrame(g, 1, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 0);
        graphics.setColor(2171169);
        if (titleId != -1) {
            int saved = sprites[78].getPalette();
            sprites[78].setPalette(0);
            String s = getText(titleId).toUpperCase();
            sprites[78].drawString(g, s, SCREEN_WIDTH / 2, 20, 3);
            sprites[78].setPalette(saved);
        }
    }

    public static void playFeedback(int id) {
        selectTrack(1, id, false);
    }

    private static void playSound(int id, int priority) {
        if (musicOn) {
            Assets.playSound(0, id, 1, 100, Tables.menuPriority[id]);
        }
    }

    private static void selectTrack(int channel, int id, boolean force) {
        // check if id is in activeIds
        boolean found = false;
        for (int i = 0; i < activeIds.length; i++) {
            if (activeIds[i] == id) {
                found = true;
                break;
            }
        }
        // Ids not listed in activeIds are never played.
        if (!found) return;

        // Channel 0 is gated by the music setting, and channel 1 by the effects setting and then
        // played on channel 0.
        if (channel == 0) {
            if (!musicOn) return;
        } else if (channel == 1) {
            if (!effectsOn) return;
            channel = 0;
        }
        // Mode 11 plays without the priority check and does not update lastSound.
        if (mode == 11) {
            Assets.playSound(channel, id, 1, 100, Tables.menuPriority[id]);
        } else {
            // While channel reports Player.STARTED, a new sound is dropped unless its priority
            // value is lower than the current sound's.
            if (Assets.getPlayer(channel) != null && Assets.getState(channel) == Player.STARTED && Tables.priority[id] >= Tables.priority[lastSound]) {
                return;
            }
            lastSound = id;
            Assets.playSound(channel, id, 1, 100, Tables.priority[id]);
        }
    }

    private static void stopSound() {
        Assets.stop(0);
        Assets.stop(1);
    }

    // Lets the players act on a sound just requested, such as the click of a skipped script.
    private static void updateSounds() {
        Assets.updateAll();
    }

    // Draws the HUD and the screen overlays for one frame
    private void renderFrame() {
        needsRedraw = true;
        if (blackout) {
            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(0);
            paintRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        } else {
            // The scene is clipped below the 35-pixel status bar so it does not overwrite the HUD.
            // The first frame while running uses the whole screen, and mode 28 uses a band from
            // y=70.
            if (isScriptRunning() && forceRedraw) {
                setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            } else if (mode == 28) {
                setClipRect(0, 70, SCREEN_WIDTH, 165);
            } else {
                setClipRect(0, 35, SCREEN_WIDTH, VIEW_HEIGHT);
            }

            GameData.drawScene();

            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (forceRedraw) hudDirty = true;

            Graphics g = graphics;
            GameData pl = gameData;
            // Each bar unit stands for 50 health, and a living player shows at least one unit.
            // Example: 120 gives 2, and 30 gives 1 instead of 0.
            int healthUnits = pl.getHealth() / 50;
            if (healthUnits < 0) healthUnits = 0;
            if (pl.getHealth() > 0 && healthUnits == 0) healthUnits = 1;

            // Status bar
            if (hudDirty || GameData.hurtTimer > 0 || lastHealth != pl.getHealth()
                    || gameData.stats[10] != lastScore || gameData.stats[36] != lastCounter
                    || GameData.hudChanged) {
                GameData.hudChanged = false;
                lastHealth = pl.getHealth();
                graphics.setColor(0);
                fillRectHome(0, 0, SCREEN_WIDTH, 35);
                graphics.setColor(585976);
                drawLineAt(0, 34, SCREEN_WIDTH, 34);
                int maxUnits = pl.getMaxHealth() / 50;
                sprites[26].drawFrame(g, 0, HUD_SCORE_X - 10, 16, 0);

                // Health bar
                int maxW = maxUnits * 6;
                int healthWidth = healthUnits * 6;
                graphics.setColor(601680);
                fillRectHome(HUD_BAR_X - 1, 3, maxW + 2, 5);
                graphics.setColor(4235512);
                drawRectHome(HUD_BAR_X - 1, 3, maxW + 1, 4);
                // The clip is saved before it is narrowed to healthWidth pixels. The full-width
                // fill then shows only the units still held.
                int clipX = g.getClipY();
                int clipY = clipLeftOf(graphics);
                int clipWidth = g.getClipHeight();
                int clipHeight = g.getClipWidth();
                graphics.setColor(4249840);
                setClipRect(HUD_BAR_X, 3, healthWidth, 4);
                fillRectHome(HUD_BAR_X, 3, maxW, 3);
                // lostUnits becomes the number of units lost since the last draw. Example: 5 then 3
                // gives 2. Those cells flash at units healthUnits..healthUnits+lostUnits-1 on even
                // hurtTimer values.
                if (healthUnits < lastHealthUnits && lastHealthUnits != 0) {
                    lostUnits = lastHealthUnits - healthUnits;
                }
                if (GameData.hurtTimer > 0) {
                    int k = 0;
                    while (k < lostUnits) {
                        if ((GameData.hurtTimer & 1) == 0) {
                            graphics.setColor(16671541);
                            setClipRect(HUD_BAR_X + (healthUnits + k) * 6, 4, 6, 3);
                            fillRectHome(HUD_BAR_X + (healthUnits + k) * 6, 4, 6, 3);
                            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            graphics.setColor(65280);
                            drawRectHome(HUD_BAR_X - 1, 3, maxW + 1, 4);
                        }
                        k++;
                    }
                }
                setClipRect(clipX, clipY, clipWidth, clipHeight);
                // Stored after drawing so the next loss is measured from this frame's level.
                lastHealthUnits = healthUnits;
                sprites[78].drawNumber(g, gameData.stats[10], 0, HUD_SCORE_X, 14, 0);
                lastScore = gameData.stats[10];
                Sprite.setDrawOffset(-1, -1);
                int savedPalette = sprites[66].getPalette();
                sprites[66].setPalette(0);
                sprites[66].setPalette(savedPalette);
                if (gameData.stats[35] != 0) {
                    sprites[78].drawNumber(g, gameData.stats[36], 0, HUD_COUNTER_X + 3, 13, 0);
                }
                // Cached even when the counter is hidden, so showing it later does not trigger a
                // redraw by itself.
                lastCounter = gameData.stats[36];
                hudDirty = false;
            }

            // Active scene sequence
            GameData scene = activeScene;
            if (scene != null) {
                // The scene is cleared for later frames but still runs this frame through the
                // local copy.
                if (scene.hasFlag(32) || scene.hasFlag(4096)) {
                    activeScene = null;
                }
                switch (scene.type) {
                    case 56:
                        scene.runSequence();
                        break;
                    default:
                        break;
                }
            }
        }

        // Scroll overlay
        if (overlayShown) {
            if (isScriptRunning()) {
                Image img = Assets.getLayerImage(0);
                int h = overlayHeight;
                int w = SCREEN_WIDTH;
                if (scriptGraphics != null) {
                    // The layer image is drawn twice, one overlayHeight apart, so any
                    // overlayOffset in 0..h fills the band without a gap. Anchor 20 is TOP|LEFT.
                    setClipRect(0, 46, w, h - 16);
                    graphics.drawImage(img, 0, 30 - overlayOffset, 20);
                    graphics.drawImage(img, 0, 30 + (h - overlayOffset), 20);
                    setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                }
            }
        } else {
            overlayShown = false;
            overlayOffset = 0;
            scrollTileY = 0;
            scrollTileCount = 0;
            scrollDrawn = 0;
            blackout = false;
            shownTextId = -86065491;
        }

        // Auto-scroll / pending action queue
        if (running) {
            // Auto-scroll ends once every pending action is done. The HUD is then forced to redraw
            // because the scroll drew over it.
            if (currentStep == stepTotal) {
                running = false;
                hudDirty = true;
            } else {
                // In modes 15-17 each queued step also moves stateFrames back by one.
                if (mode == 15 || mode == 16 || mode == 17) {
                    if (stepSub[0] > 0) {
                        stateFrames--;
                        stepSub[0]--;
                    }
                }
                drawStepPanel();
            }
        }

        // Cover the screen in black
        if (hudHidden) {
            graphics.setColor(0);
            fillRectHome(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }

        // Blinking message
        if (shakeTimer > 0) {
            // Hidden on every fifth frame to make the message blink. The timer counts down by
            // frameDelta and may go below 0.
            if (stateFrames % 5 != 0) {
                sprites[78].drawString(graphics, getText(90), TEXT_CENTER_X, 60, 17);
            }
            shakeTimer -= frameDelta;
        }
    }

    /**
     * Stores a camera request only if its kind value is at least the stored one. After
     * resetCameraData sets it to 0, the highest kind requested in a frame wins, and on a tie the
     * later call wins.
     */
    public static void placeCamera(int x, int y, int stepLimit, int kind, int dir) {
        if (kind >= cameraData[kindIndex]) {
            cameraData[xIndex] = x;
            cameraData[yIndex] = y;
            cameraData[maxStepXIndex] = stepLimit;
            cameraData[kindIndex] = kind;
            cameraData[extraIndex] = dir;
        }
    }

    public static void resetCameraData() {
        cameraData[xIndex] = cameraX;
        cameraData[yIndex] = cameraY;
        cameraData[maxStepXIndex] = 0;
        cameraData[kindIndex] = 0;
        cameraData[extraIndex] = 0;
    }

    private static void refreshCamera() {
        updateCamera();
    }

    private static void skipNextCamera() {
        skipCamera = true;
    }

    /**
     * Moves the camera one step toward the target stored in cameraData, then clamps it, applies
     * shake and publishes viewBounds. A set skipCamera makes exactly one call return early with
     * the camera unchanged.
     */
    public static void updateCamera() {
        if (skipCamera) {
            skipCamera = false;
            return;
        }
        int maxSpeed = 28;
        targetX = cameraData[xIndex];
        targetY = cameraData[yIndex];
        maxStepX = cameraData[maxStepXIndex];
        int kind = cameraData[kindIndex];
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
                // Each frame with slowFrames left lowers the Y limit from 28 to 10 and uses up one
                // frame.
                if (slowFrames > 0) {
                    maxSpeed = 10;
                    --slowFrames;
                }
                // The X step is limited by maxStepX, which comes from the request, while Y uses
                // maxSpeed.
                cameraStepX = clampVelocity(targetX - cameraX, maxStepX);
                cameraStepY = clampVelocity(targetY - cameraY, maxSpeed);
                if (kind == 5) {
                    // keep X inside the camera zone
                    cameraX += scrollSpeed;
                    if (cameraX < cameraZone.bounds[1]) {
                        cameraX = cameraZone.bounds[1];
                    } else if (cameraX + SCREEN_WIDTH > cameraZone.bounds[1] + cameraZone.bounds[8]) {
                        cameraX = cameraZone.bounds[1] + cameraZone.bounds[8] - SCREEN_WIDTH;
                    }
                } else {
                    cameraX += cameraStepX;
                }
                if (kind == 6) {
                    cameraY += scrollSpeed;
                    // Kind 6 clamps only the upper edge of the zone, so the view can scroll down
                    // past the zone.
                    if (cameraY < cameraZone.bounds[2]) {
                        cameraY = cameraZone.bounds[2];
                    }
                } else {
                    cameraY += cameraStepY;
                }
                // Kinds 1 and 2 snap one axis to the target after the eased step.
                if (kind == 1) cameraX = targetX;
                else if (kind == 2) cameraY = targetY;
                break;
            case 3:
            case 4:
                // jump straight to the target
                cameraX = targetX;
                cameraY = targetY;
                break;
            default:
                break;
        }
        // clamp to level bounds
        int mapW = Assets.getLayerWidth(0);
        int mapH = Assets.getLayerHeight(0);
        // Zeroing the step at a map edge keeps a stale velocity from carrying over.
        if (cameraX < 0) { cameraX = 0; cameraStepX = 0; }
        else if (cameraX > mapW - VIEW_WIDTH) { cameraX = mapW - VIEW_WIDTH; cameraStepX = 0; }
        if (cameraY < 0) { cameraY = 0; cameraStepY = 0; }
        else if (cameraY > mapH - VIEW_HEIGHT) { cameraY = mapH - VIEW_HEIGHT; cameraStepY = 0; }
        // Shake is added after the map clamp, so the view can go a few pixels past the map edge.
        // Continuous shake flips sign with stateFrames parity and never uses up shakeFrames.
        if (shakeFrames > 0) {
            if (continuousShake) {
                int shake = stateFrames % 2 == 1 ? shakeAmplitude : -shakeAmplitude;
                cameraY += shake;
            } else {
                // Decaying shake scales with the frames left and flips sign on odd counts.
                // Example: amplitude 8, duration 4 gives +8, -6, +4, -2. A duration of 0 uses the
                // full amplitude and avoids dividing by zero.
                int shake = shakeDuration == 0 ? shakeAmplitude : shakeAmplitude * shakeFrames / shakeDuration;
                if ((shakeFrames & 1) != 0) shake = -shake;
                cameraY += shake;
                --shakeFrames;
            }
        }

        viewBounds[0] = cameraX;
        viewBounds[1] = cameraY;
        viewBounds[2] = cameraX + VIEW_WIDTH;
        viewBounds[3] = cameraY + VIEW_HEIGHT;
        // Only layer 0 follows the camera; layer 1 keeps its origin.
        for (int idx = 0; idx < 2; idx++) {
            if (idx != 1) Assets.setLayerOrigin(idx, cameraX, cameraY);
        }

        // Clears the request after it is used. If nothing calls placeCamera before the next update,
        // the target is the current position with kind 0 and X limit 0, so the camera stays still.
        resetCameraData();
    }

    /**
     * Halves the remaining distance and limits it to +/-max, so the camera eases in. Example:
     * v=100, max=28 gives 50, capped to 28. v=-7 gives -3, because integer division truncates
     * toward zero. A gap of 1 gives 0.
     */
    private static int clampVelocity(int v, int max) {
        int result = v / 2;
        if (result > max) result = max;
        else if (result < -max) result = -max;
        return result;
    }

    private static void addMenuButtons() {
        if (menuHidden) {
            addArrayEntry(listRows, selectedFlags, MENU_CENTER_X - 80, 110, 160, 80, 160, 0, 0);
            return;
        }
        // Mode 8 shows up to four entries per page. On the first page (scrollOffset 0) it shows
        // min(4, highestLevel+1); otherwise highestLevel%4+1, and only when highestLevel >= 4.
        // Example: highestLevel 6 gives 4, then 3.
        if (mode == 8) {
            int[] w = {150, 150, 150, 150};
            int[] h = {80, 80, 80, 80};
            if (scrollOffset == 0) {
                if (highestLevel >= 4) {
                    addTableEntry(4, selectedFlags, GRID4_X, GRID4_Y, w, h, 0);
                } else {
                    addTableEntry(highestLevel + 1, selectedFlags, GRID4_X, GRID4_Y, w, h, 0);
                }
            } else if (highestLevel >= 4) {
                addTableEntry(highestLevel % 4 + 1, selectedFlags, GRID4_X, GRID4_Y, w, h, 0);
            }
            addSpriteEntry(menuSprite, 15, 16, 2, 10, SCREEN_HEIGHT / 2, 0, 52, -333);
            addSpriteEntry(menuSprite, 17, 18, 2, SCREEN_WIDTH - 10, SCREEN_HEIGHT / 2, 0, 54, -333);
            return;
        }
        if (mode == 31) {
            addArrayEntry(2, selectedFlags, MENU_CENTER_X - 80, 85, 160, 70, 160, 0, 0);
            return;
        }
        if (mode == 6) {
            // The options list length follows the screen: 6 where DeviceInfo.hasExtraSlot, 5 where
            // only DeviceInfo.isExtended, 4 otherwise.
            if (DeviceInfo.isExtended()) {
                if (DeviceInfo.hasExtraSlot()) {
                    addTableEntry(6, selectedFlags, OPTIONS_X, OPTIONS_Y, OPTIONS_W, OPTIONS_H, 0);
                } else {
                    addTableEntry(5, selectedFlags, OPTIONS_ALT_X, OPTIONS_Y, OPTIONS_W, OPTIONS_H, 0);
                }
            } else {
                addTableEntry(4, selectedFlags, OPTIONS_X, OPTIONS_Y, OPTIONS_W, OPTIONS_H, 0);
            }
            return;
        }
        if (mode == 32) {
            if (hasSave) addArrayEntry(2, selectedFlags, MENU_CENTER_X - 80, 80, 160, 80, 160, 0, 0);
            else addArrayEntry(1, selectedFlags, MENU_CENTER_X - 80, 80, 160, 80, 160, 0, 0);
            return;
        }
        if (mode == 15) {
            // A null URL-SUPPORT link or "0" gives the five-entry list; any other link adds a
            // sixth entry.
            if (urlSupport == null || urlSupport.equals("0")) {
                addTableEntry(5, selectedFlags, LIST5_X, LIST5_Y, LIST5_W, LIST5_H, 0);
            } else {
                addTableEntry(6, selectedFlags, CODE_X, CODE_Y, CODE_W, CODE_H, 0);
            }
            return;
        }
        if (mode == 16) {
            int[] w = {160, 160, 160};
            int[] h = {80, 80, 80};
            addTableEntry(3, selectedFlags, LIST3_X, LIST3_Y, w, h, 0);
            return;
        }
        if (mode == 7) {
            int[] w = {160, 160, 160};
            int[] h = {80, 80, 80};
            // Difficulty 0 or 1 drops the third entry.
            if (unlockedLevels <= 1) {
                addTableEntry(2, selectedFlags, LIST3_X, LIST3_Y, w, h, 0);
            } else {
                addTableEntry(3, selectedFlags, LIST3_X, LIST3_Y, w, h, 0);
            }
            return;
        }
        if (mode == 11) {
            if (hasSave || unlockedLevels == 2) {
                addTableEntry(5, selectedFlags, LIST5_X, LIST5_Y, LIST5_W, LIST5_H, 0);
            } else {
                addTableEntry(4, selectedFlags, LIST5_X, LIST5_Y, LIST5_W, LIST5_H, 0);
            }
        }
    }

    private static boolean isPlayable() {
        return !menuHidden && mode != 15;
    }

    /**
     * Maps the mode to a screen kind; a shown message overrides it. Buttons are rebuilt only when
     * the kind changes or screenDirty is set.
     */
    private static void buildMenu() {
        int kind = 0;
        switch (mode) {
            case 4:
            case 5:
            case 29:
                kind = 3;
                break;
            case 6:
                kind = 11;
                break;
            case 7:
            case 8:
                kind = 8;
                break;
            case 11:
            case 16:
            case 32:
                kind = 7;
                break;
            case 14:
            case 15:
            case 17:
                kind = 4;
                break;
            case 18:
                if (isScriptRunning() && (isVisible || levelIndex == 0) && GameData.hurtTimer <= 0) kind = 9;
                else kind = 1;
                break;
            case 19:
                if (creditsAfterGame) kind = 13;
                else kind = 6;
                break;
            case 24:
                kind = 14;
                break;
            case 28:
                kind = 2;
                break;
            case 30:
                kind = 12;
                break;
            case 31:
                if (inPauseMenu) kind = 8;
                else kind = 7;
                break;
            default:
                break;
        }

        if (menuHidden) {
            if (messageType == 1) kind = 5;
            else if (messageType == 0) kind = 3;
        }

        if (kind != screenKind || screenDirty) {
            screenKind = kind;
            // Rebuilding resets input tracking to the -333 and -999 "none" values and releases the
            // held key.
            clearKeyStates();
            buttons.removeAllElements();
            pressedKey = -333;
            holdStartTime = -333L;
            GloftMIB3.canvas.simulateKeyRelease(heldKey, false);
            heldKey = -999;
            touchArea = -333;
            switch (screenKind) {
                case 1:
                    buttons.addElement(new Item(menuSprite, 19, 20, 0, 0, 0));
                    // Records the index of the item just added, which is the first in this list.
                    lastItemIndex = buttons.size() - 1;
                    addSpriteEntry(menuSprite, 64, 65, 1, 0, 0, 0, 35, -333);
                    addSpriteEntry(menuSprite, 7, 8, 1, 0, 0, 0, Drawable.CMD_SELECT, -333);
                    toggleButton = addSpriteEntry(menuSprite, 40, 41, 1, 0, 0, 1, 53, -333);
                    actionButton = addSpriteEntry(menuSprite, 47, 48, 5, 0, 0, 0, 50, -333);
                    touchArea = addEntryFull(1, 250, 190, 60, 60, 0, 42, 1);
                    break;
                case 2:
                    addSpriteEntry(menuSprite, 7, 8, 1, 0, 0, 0, Drawable.CMD_SELECT, -333);
                    addEntry(1, 37, 0, SCREEN_WIDTH - 37, 70, 55);
                    addSpriteEntry(menuSprite, 43, 44, 1, 0, SCREEN_HEIGHT - 45 + 15, 0, Drawable.CMD_BACK, -333);
                    break;
                case 3:
                    addEntry(2, 2, 2, SCREEN_WIDTH - 4, SCREEN_HEIGHT - 4, 53);
                    break;
                case 4:
                case 5:
                    addEntry(2, SCREEN_WIDTH - 60, SCREEN_HEIGHT - 30, 60, 30, 51);
                    addEntry(2, 0, SCREEN_HEIGHT - 30, 60, 30, 55);
                    addMenuButtons();
                    break;
                case 6:
                    addSpriteEntry(menuSprite, 34, 35, 1, 0, SCREEN_HEIGHT - 35, 0, Drawable.CMD_BACK, 1);
                    addSpriteEntry(menuSprite, 13, 14, 1, SCREEN_WIDTH / 2, SCREEN_HEIGHT - 15, 0, 56, -333);
                    break;
                case 7:
                    addMenuButtons();
                    addSpriteEntry(menuSprite, 34, 35, 1, 0, SCREEN_HEIGHT - 35, 0, Drawable.CMD_BACK, 2);
                    break;
                case 8:
                    addMenuButtons();
                    addSpriteEntry(menuSprite, 34, 35, 1, 0, SCREEN_HEIGHT - 35, 0, Drawable.CMD_BACK, 1);
                    break;
                case 9:
                    addSpriteEntry(menuSprite, 7, 8, 1, 0, 0, 0, Drawable.CMD_SELECT, -333);
                    if (skippable) {
                        addSpriteEntry(menuSprite, 43, 44, 1, 0, SCREEN_HEIGHT - 45 + 15, 0, Drawable.CMD_BACK, 1);
                    }
                    break;
                case 10:
                    buttons.addElement(new Item(menuSprite, 29, 30, 0, 0, 1));
                    addSpriteEntry(menuSprite, 34, 35, 1, 0, 0, 0, Drawable.CMD_BACK, -333);
                    break;
                case 11:
                    addMenuButtons();
                    addSpriteEntry(menuSprite, 5, 6, 4, 0, 0, 0, -999, 2);
                    break;
                case 12:
                    addSpriteEntry(menuSprite, 15, 16, 2, 10, SCREEN_HEIGHT / 2, 0, 52, -333);
                    addSpriteEntry(menuSprite, 17, 18, 2, SCREEN_WIDTH - 10, SCREEN_HEIGHT / 2, 0, 54, -333);
                    addSpriteEntry(menuSprite, 34, 35, 2, 0, SCREEN_HEIGHT - 35, 0, Drawable.CMD_BACK, 2);
                    break;
                case 13:
                    addSpriteEntry(menuSprite, 42, 45, 1, 0, SCREEN_HEIGHT - 35, 0, Drawable.CMD_SELECT, -333);
                    addSpriteEntry(menuSprite, 13, 14, 1, SCREEN_WIDTH / 2, SCREEN_HEIGHT - 15, 0, 56, -333);
                    break;
                case 14:
                    addEntry(1, 2, 2, SCREEN_WIDTH - 4, SCREEN_HEIGHT - 4, 53);
                    break;
                default:
                    break;
            }

            screenDirty = false;
        }

        // holdStartTime -333 means idle, a positive value means waiting, and 0 means the pending
        // command runs on this call.
        if (holdStartTime == -333L) {
            if ((touchPhase != 0 || touchPhase == 3) && heldKey != -999) {
                GloftMIB3.canvas.simulateKeyRelease(heldKey, false);
                heldKey = -999;
            }
            boolean blocked = false;
            // Buttons are checked from last added to first, so later buttons take input first. The
            // first one that handles it stops the loop.
            int i = buttons.size() - 1;
            while (i >= 0) {
                Button b = (Button) buttons.elementAt(i);
                if (touchPhase == 0) {
                    if (b.state == 1) b.state = 4;
                } else {
                    b.state = 0;
                }
                blocked = b.handleInput(pointerX, pointerY, touchPhase);
                if (blocked) break;
                i--;
            }
        } else if (holdStartTime > 0L) {
            long elapsed = System.currentTimeMillis() - holdStartTime;
            // Any positive elapsed time, 1 ms or more, moves to the fire step on the next call.
            if (elapsed > 0L) holdStartTime = 0L;
        } else if (holdStartTime == 0L) {
            executeAction(pendingKind, pendingKey);
            holdStartTime = -333L;
            pressedKey = -333;
        }
        refreshMenuItems();
    }

    public static void executeAction(int cmd, int arg) {
        switch (cmd) {
        case 0:
            break;
        case 1:
            GloftMIB3.canvas.simulateKeyPress(arg, false);
            heldKey = arg;
            break;
        // A touched row: arg becomes the dialog answer or the menu cursor, and highlightedRow
        // lights it.
        case 3:
            if (menuHidden) {
                dialogChoice = arg;
                highlightedRow = arg;
                needsRedraw = true;
            } else if (mode != 8 || arg + scrollOffset <= highestLevel) {
                // Only the level list (mode 8) pages its rows; the other menus draw every entry
                // in place, whatever scrollOffset the keys left behind.
                cursor = mode == 8 ? arg + scrollOffset : arg;
                highlightedRow = cursor;
                needsRedraw = true;
            }
            break;
        case 4:
            transitionType = 2;
            showOKDialog(23, 1, true);

            selectTrack(1, 9, false);
            break;
        case 5:
            // Key 51 is held instead of 49 when the player is transformed.
            int keyCode = 49;
            if (gameData.isTransformed()) {
                keyCode = 51;
            }
            GloftMIB3.canvas.simulateKeyPress(keyCode, false);
            heldKey = keyCode;
            break;
        // Presses and releases the key without recording it in heldKey.
        case 2:
            GloftMIB3.canvas.simulateKeyPress(arg, false);
            GloftMIB3.canvas.simulateKeyRelease(arg, false);
            break;
        }
    }

    public final void pointerPressed(final int touchX, final int touchY) {
        System.out.println("Press x: " + touchX + " , Press:" + touchY);
        int x = touchX;
        int y = touchY;
        // Swap into the rotated coordinate system unless in mode 9. Logical row y lies on device
        // column pixelWidth - 1 - y, so with a 240-wide device a touch at (10, 50) maps to
        // (50, 229), and the device's columns 0 to 239 give rows 239 to 0.
        if (mode != 9) {
            x = touchY;
            y = Sprite.pixelWidth - 1 - touchX;
        }
        pointerX = x;
        pointerY = y;
        // Pointer state is set before buildMenu so the buttons see this event's phase and position.
        pointerState = 1;
        touchPhase = 1;
        buildMenu();
        TouchHandler.onPress(x, y);
    }

    public final void pointerReleased(final int touchX, final int touchY) {
        int x = touchX;
        int y = touchY;
        if (mode != 9) {
            x = touchY;
            y = Sprite.pixelWidth - 1 - touchX;
        }
        touchPhase = 3;
        pointerX = x;
        pointerY = y;
        pointerState = 3;
        buildMenu();
        TouchHandler.onRelease(x, y);
        // Cleared only after both handlers have run, so they still see the cursor that was
        // pressed.
        highlightedRow = -1;
    }

    public final void pointerDragged(final int touchX, final int touchY) {
        int x = touchX;
        int y = touchY;
        if (mode != 9) {
            x = touchY;
            y = Sprite.pixelWidth - 1 - touchX;
        }
        touchPhase = 2;
        pointerX = x;
        pointerY = y;
        pointerState = 2;
        buildMenu();
        TouchHandler.onDrag(x, y);
    }

    /**
     * Applies only to screen kind 1. The slot indices must point at entries of the types getButton
     * and getSlot cast to.
     */
    private static void refreshMenuItems() {
        touchPhase = 0;
        if (screenKind == 1) {
            if (GameData.busy) {
                getButton(actionButton).enabled = false;
                getButton(toggleButton).enabled = false;
                getSlot(lastItemIndex).enabled = false;
            } else {
                getButton(actionButton).enabled = true;
                getButton(toggleButton).enabled = true;
                getSlot(lastItemIndex).enabled = true;
            }
            // The touchArea button is enabled only while an object is selected.
            if (GameData.selectedId != -1) {
                getButton(touchArea).enabled = true;
            } else {
                getButton(touchArea).enabled = false;
            }
        }
    }

    public static void paintRegion(int x, int y, int width, int height) {
        fillBlockOn(graphics, x, y, width, height);
    }

    public static int getTileType(int tilePosX, int tilePosY) {
        // Positions outside the map give the same result as an empty tile (0xFF) and tile class
        // 17.
        if ((tilePosX < 0) || (tilePosY < 0) || (tilePosX >= cols) || (tilePosY >= rows)) {
            return 20;
        }
        final int tile;
        // Masked so that tile bytes are unsigned. 0xFF marks an empty cell.
        if ((tile = Assets.getTile(0, tilePosX, tilePosY) & 0xFF) == 0xFF) {
            return 20;
        }
        switch (tileClasses[tile]) {
            case 17: {
                return 20;
            }
            case 19: {
                return 21;
            }
            case 21: {
                return 12;
            }
            case 22: {
                return 13;
            }
            case 18: {
                return 23;
            }
            case 20: {
                return 28;
            }
            case 23: {
                return 16;
            }
            case 25: {
                return 14;
            }
            case 26: {
                return 15;
            }
            case 24: {
                return 17;
            }
            case 33: {
                return 27;
            }
            // Any tile class not listed maps to 0.
            default: {
                return 0;
            }
        }
    }

    private static void loadLevel(boolean restore) {
        // With restore set and no saved state (first short of GameData.saveState is 0), restore is
        // cleared and the reset steps run again. The loop then breaks into a fresh load from the
        // script.
        while (true) {
            clearActiveSprites();
            gameData.setVelocity(0, 0);
            GameData.resetAll();
            resetScripts();
            if (!restore) {
                break;
            }
            resumeCounter++;
            shakeFrames = 0;
            continuousShake = false;
            if (readShort(GameData.saveState, 0) != 0) {
                GameData.savedSeconds = readShort(GameData.saveState, 45);
                gameData.x = readShort(GameData.saveState, 2);
                gameData.y = readShort(GameData.saveState, 4);
                gameData.posZ = readShort(GameData.saveState, 6);
                gameData.setFlipped(readShort(GameData.saveState, 10) == 1);
                GameData obj = GameData.lists[1];

                // The first 191 bytes of dataBlob come before the object records, matching the 191
                // that loadObjects starts saveSize at. Records are read in list order, so the field
                // order below must match the order the blob was written in.
                for (dataBlobOffset = 191; obj != null; obj = obj.next) {
                    if (obj.hasFlag(2097152)) {
                        // the following object is processed on the next pass
                        obj.next.linked.restore();
                    } else if ((obj.id > 0 && obj != gameData) || obj == cameraObject) {
                        if (obj.hasFlag(8192)) {
                            continue;
                        }
                        if (obj == cameraObject) {
                            continue;
                        }
                        final int flags = Resettable.SAVE_FLAGS[obj.type];
                        if ((flags & 0x2) != 0x0) {
                            obj.setX(readShort(dataBlob, dataBlobOffset));
                            dataBlobOffset += 2;
                            obj.setY(readShort(dataBlob, dataBlobOffset));
                            dataBlobOffset += 2;
                        } else {
                            obj.setX(obj.params[1]);
                            obj.setY(obj.params[2]);
                        }
                        if ((flags & 0x10) != 0x0) {
                            obj.status = readInt(dataBlob, dataBlobOffset);
                            dataBlobOffset += 4;
                            obj.subStatus = readInt(dataBlob, dataBlobOffset);
                            dataBlobOffset += 4;
                        } else {
                            // Bits 0x8300 survive the reset to the spawn attributes in params[4].
                            // All other bits are replaced.
                            final int preserved = obj.status & 0x8300;
                            obj.status = obj.params[4];
                            obj.status |= preserved;
                            obj.subStatus = obj.params[5];
                        }
                        if ((flags & 0x4) != 0x0) {
                            // Stored values are shifted into 8 fractional bits. For example, a
                            // stored 3 becomes 768.
                            obj.speedX = readShort(dataBlob, dataBlobOffset) << 8;
                            dataBlobOffset += 2;
                            obj.speedY = readShort(dataBlob, dataBlobOffset) << 8;
                            dataBlobOffset += 2;
                            obj.accelX = readShort(dataBlob, dataBlobOffset) << 8;
                            dataBlobOffset += 2;
                            obj.accelY = readShort(dataBlob, dataBlobOffset) << 8;
                            dataBlobOffset += 2;
                        } else {
                            obj.resetMotion();
                        }
                        // Reads one int per var, using vars.length. This count must equal
                        // GameData.getParam(type, 16), which loadObjects used when sizing the
                        // blob.
                        if ((flags & 0x8) != 0x0 && obj.vars != null) {
                            for (int i = 0; i < obj.vars.length; ++i) {
                                obj.vars[i] = readInt(dataBlob, dataBlobOffset);
                                dataBlobOffset += 4;
                            }
                        }
                        // 0xFADEBEAD marks an object without a stored action
                        if ((flags & 0x40) != 0x0) {
                            final short animation = readShort(dataBlob, dataBlobOffset);
                            dataBlobOffset += 2;
                            final short frame = readShort(dataBlob, dataBlobOffset);
                            dataBlobOffset += 2;
                            final int action = readInt(dataBlob, dataBlobOffset);
                            dataBlobOffset += 4;
                            // The high half is kept unshifted. For example, 0x00120034 splits into
                            // 0x00120000 and 0x0034.
                            final int actionHigh = action & 0xFFFF0000;
                            final int actionLow = action & 0xFFFF;
                            if (action != -86065491) {
                                obj.actionCode = action;
                                obj.clearFlag(4194304);
                                obj.startAction(animation, actionHigh, actionLow);
                                obj.anim.setFrame(frame);
                            } else {
                                obj.actionCode = action;
                                obj.setFlag(4194304);
                                obj.setAnimation(animation);
                                obj.anim.setFrame(frame);
                            }
                        } else {
                            if (obj.anim != null) {
                                if (obj.type == 85) {
                                    obj.setAnimation(obj.params[4]);
                                } else {
                                    obj.setAnimation(obj.params[3]);
                                }
                            }
                            obj.actionCode = -86065491;
                        }
                        obj.moveTimer = 0;
                        obj.moveStep = 0;
                        obj.moveSpeedX = 0;
                        obj.moveSpeedY = 0;
                        // All 12 bytes are read even when the object is inactive (flag 4096), so
                        // later records stay aligned.
                        if ((flags & 0x20) != 0x0) {
                            final short targetX = readShort(dataBlob, dataBlobOffset);
                            dataBlobOffset += 2;
                            final short targetY = readShort(dataBlob, dataBlobOffset);
                            dataBlobOffset += 2;
                            final int speedX = readInt(dataBlob, dataBlobOffset);
                            dataBlobOffset += 4;
                            final int speedY = readInt(dataBlob, dataBlobOffset);
                            dataBlobOffset += 4;
                            if (!obj.hasFlag(4096)) {
                                obj.moveTo(targetX, targetY);
                                obj.moveSpeedX = speedX;
                                obj.moveSpeedY = speedY;
                            }
                        }
                        if ((flags & 0x80) != 0x0) {
                            final boolean inactive = (dataBlob[dataBlobOffset++] != 0);
                            if (inactive) {
                                obj.setFlag(4096);
                            }
                        }
                        if (!obj.hasFlag(4096)) {
                            obj.applyState(-2, 0, 0);
                        }
                    }
                }
                // entityData holds 6-byte records (id byte first, attributes int at offset 2), one
                // per area object counted in loadObjects. If no id matches, the zero-filled record
                // is read.
                for (GameData other = GameData.lists[2]; other != null; other = other.next) {
                    if ((other.id > 0 && other != gameData) || other == cameraObject) {
                        final byte[] record = new byte[6];
                        int i = 0;
                        while (i < entityData.length) {
                            if (entityData[i] == other.id) {
                                System.arraycopy(entityData, i, record, 0, 6);
                                break;
                            }
                            i += 6;
                        }
                        other.status = readInt(record, 2);
                    }
                }
                final int playerX = gameData.x;
                final int playerY = gameData.y;
                // The player view is offset by VIEW_OFFSET_X horizontally and 1.5 × VIEW_OFFSET_Y
                // vertically. For example, an offset of 40 gives 60.
                placeCamera(playerX - GameConstants.VIEW_OFFSET_X, playerY - GameConstants.VIEW_OFFSET_Y - (GameConstants.VIEW_OFFSET_Y >> 1), -1, 3, 2);
                placeCamera(cameraObject.x, cameraObject.y, 28, 3, 0);
                refreshCamera();
                gameData.applyState(-2, -1, -1);
                setPendingCommand(18);
                return;
            }
            restore = false;
        }
        GameData.removeAll();
        GameData.clearLists();
        GameData.lookupTable = null;
        GameData.finishLoading();
        GameData.resetState();
        GameData.resetTriggers();
        // The same array is passed to both create calls.
        final int[] startParams = new int[] { -10, 0, 0, -1, 768, 0 };
        GameData.create(501, startParams);
        cameraObject = GameData.create(500, startParams);
        loadObjects(objectBytes);
        hitCount = 0;
        setPendingCommand(18);
        selectTrack(0, Tables.levelMusic[levelIndex], false);
        GameData.loading = false;
    }

    private static void markUsedSlots() {
        // Clears the first 76 entries, so slotEnabled must have at least 76.
        for (int i = 0; i < 76; ++i) {
            slotEnabled[i] = 0;
        }
        // Parses the same layout as loadObjects. Ops 18 and 20 hold an id, a count and that many
        // shorts. Other ops hold an id, x and y (6 bytes), a count and that many shorts.
        for (int offset = 0; offset < objectBytes.length;) {
            final int op = objectBytes[offset++] & 0xFF;
            if (op == 18 || op == 20) {
                offset += 2;
                final int paramCount = objectBytes[offset++] & 0xFF;
                for (int j = 1; j < paramCount + 1; ++j) {
                    offset += 2;
                }
            } else {
                offset += 2;
                offset += 2;
                offset += 2;
                final int paramCount = objectBytes[offset++] & 0xFF;
                final int[] params = new int[paramCount + 3];
                for (int j = 3; j < paramCount + 3; ++j) {
                    if (op == 85) {
                        params[j] = readShort(objectBytes, offset);
                    }
                    offset += 2;
                }
                // Marks a resource only for ops inside RESOURCE_INDEX, with an entry other than
                // -1, and not excluded.
                if (op < Resettable.RESOURCE_INDEX.length && Resettable.RESOURCE_INDEX[op] != -1 && !isExcludedOp(op)) {
                    slotEnabled[Resettable.RESOURCE_INDEX[op]] = 1;
                    if (op == 85) {
                        // For op 85, the first parameter is itself a resource index to mark.
                        // slotEnabled must then hold at least that many entries.
                        slotEnabled[params[3]] = 1;
                    }
                }
            }
        }
        // These entries are forced after the scan, whatever the script contains. Entries 17, 18
        // and 65 copy their partner entry, and entry 28 also takes on entry 29.
        slotEnabled[6] = 1;
        slotEnabled[9] = 1;
        slotEnabled[10] = 1;
        slotEnabled[11] = 1;
        slotEnabled[13] = 1;
        slotEnabled[26] = 1;
        slotEnabled[47] = ((levelIndex == 0) ? 1 : 0);
        slotEnabled[17] = slotEnabled[7];
        slotEnabled[18] = slotEnabled[7];
        slotEnabled[28] |= slotEnabled[29];
        slotEnabled[21] = 1;
        slotEnabled[52] = 0;
        slotEnabled[65] = slotEnabled[64];
        slotEnabled[66] = 1;
        slotEnabled[70] = 1;
        slotEnabled[5] = 1;
    }

    private static boolean isExcludedOp(final int op) {
        for (int i = 0; i < excludedOps.length; ++i) {
            if (op == excludedOps[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the level script, creating each object, and sizes the save blob from the same per-type
     * flags that loadLevel reads back. Byte size per flag: 0x2 = 4, 0x10 = 8, 0x20 = 12, 0x4 = 8,
     * 0x8 = 4 per var, 0x40 = 8, 0x80 = 1.
     */
    private static void loadObjects(final byte[] data) {
        int offset = 0;
        int saveSize = 191;
        int areaCount = 0;
        totalPar = (totalHits = 0);
        while (offset < data.length) {
            final int op = data[offset++] & 0xFF;
            if (op == 36 || op == 87 || op == 45 || op == 88 || op == 11) {
                totalPar = totalPar + 1;
            }
            if (op == 70) {
                totalHits = totalHits + 1;
            }
            final int id = readShort(data, offset) & 0xFFFF;
            offset += 2;
            // Area objects count toward the 6-byte entityData records but take no space in the
            // save blob.
            if (op == 18 || op == 20) {
                final int paramCount = data[offset++] & 0xFF;
                final int[] params = new int[paramCount + 1];
                params[0] = id;
                for (int j = 1; j < paramCount + 1; ++j) {
                    params[j] = readShort(data, offset);
                    offset += 2;
                }
                GameData.createArea(op, params);
                ++areaCount;
            } else {
                final short x = readShort(data, offset);
                offset += 2;
                final short y = readShort(data, offset);
                offset += 2;
                final int paramCount = data[offset++] & 0xFF;
                // Always at least 6 slots, because loadLevel reads params[1] to params[5] when an
                // object has no stored position or attributes.
                final int[] params = new int[(paramCount + 3 < 6) ? 6 : (paramCount + 3)];
                params[0] = id;
                params[1] = x;
                params[2] = y;
                for (int k = 3; k < paramCount + 3; ++k) {
                    params[k] = readShort(data, offset);
                    offset += 2;
                }
                // Excluded ops are skipped and take no space in the save blob.
                if (!isExcludedOp(op)) {
                    GameData.create(op, params);
                    // bytes this object takes in the save data
                    final short saveFlags = Resettable.SAVE_FLAGS[op];
                    int size = 0;
                    if ((saveFlags & 0x2) != 0x0) {
                        size += 4;
                    }
                    if ((saveFlags & 0x10) != 0x0) {
                        size += 8;
                    }
                    if ((saveFlags & 0x20) != 0x0) {
                        size += 12;
                    }
                    if ((saveFlags & 0x4) != 0x0) {
                        size += 8;
                    }
                    if ((saveFlags & 0x8) != 0x0 && GameData.getParam(op, 16) > 0) {
                        size += GameData.getParam(op, 16) << 2;
                    }
                    if ((saveFlags & 0x40) != 0x0) {
                        size += 8;
                    }
                    if ((saveFlags & 0x80) != 0x0) {
                        ++size;
                    }
                    saveSize = saveSize + size;
                }
            }
        }
        // Each par object adds 5 to the op-70 count. For example, 3 par objects and 2 op-70
        // objects give 2 + 15 = 17.
        totalHits = totalHits + totalPar * 5;
        GameData.finishLoading();
        GameData.initialize(1);
        // Both arrays are allocated only when null. Later calls keep the existing arrays and their
        // sizes.
        if (dataBlob == null) {
            dataBlob = new byte[saveSize];
        }
        if (entityData == null) {
            entityData = new byte[areaCount * 6];
        }
    }

    /**
     * The returned index is the entry's position in buttons, which getButton and getSlot take.
     */
    private static int addEntry(final int kind, final int posX, final int posY, final int width, final int height, final int keyCode) {
        return addEntryFull(kind, posX, posY, width, height, 0, keyCode, -333);
    }

    private static int addEntryFull(final int kind, final int posX, final int posY, final int width, final int height, final int value, final int keyCode, final int action) {
        buttons.addElement(new MenuButton(kind, posX, posY, width, height, 0, keyCode, action));
        return buttons.size() - 1;
    }

    private static int addSpriteEntry(final Sprite sprite, final int frame, final int pressedFrame, final int kind, final int x, final int y, final int value, final int keyCode, final int action) {
        buttons.addElement(new MenuButton(sprite, frame, pressedFrame, kind, x, y, value, keyCode, action));
        return buttons.size() - 1;
    }

    private static int addArrayEntry(final int count, final int[] rowFlags, final int x, final int y, final int width, final int height, final int stepX, final int first, final int stepY) {
        buttons.addElement(new MenuTable(count, rowFlags, x, y, 160, height, 160, 0, 0));
        return buttons.size() - 1;
    }

    private static int addTableEntry(final int count, final int[] rowFlags, final int[] xs, final int[] ys, final int[] widths, final int[] heights, final int first) {
        buttons.addElement(new MenuTable(count, rowFlags, xs, ys, widths, heights, 0));
        return buttons.size() - 1;
    }

    /**
     * The index must refer to a MenuButton, or the cast fails.
     */
    private static MenuButton getButton(final int index) {
        return (MenuButton)buttons.elementAt(index);
    }

    /**
     * The index must refer to a MenuSlot, or the cast fails.
     */
    private static MenuSlot getSlot(final int index) {
        return (MenuSlot)buttons.elementAt(index);
    }

    private void handlePlayState(int phase) {
        if (phase == 0) {
            currentSequence = null;
            if (previousState == 4) {
                playTime = 0L;
                hitCount = 0;
                resumeCounter = 0;
                fadeSpeed = 0;
                overlayShown = false;
                scrollInterval = 0;
                running = false;
                if (previousState != 15) {
                    int stageId = Tables.levelMusic[levelIndex];
                    selectTrack(0, stageId, false);
                }
                GameData.started = false;
            }
            if (isScriptRunning()) {
                if (skippable) {
                    setOffsets(-2, 5, false);
                } else {
                    setOffsets(-2, -1, false);
                }
                if (blackout) {
                    text = getEntryText(1, shownTextId);
                    textLines = sprites[78].wrapText(text, GameConstants.TEXT_WIDTH, overlayHeight);
                }
            } else {
                setOffsets(-2, -1, false);
            }
            if (continued) {
                GameData.saveState = readRecords("MIBR");
                // A missing record, or a zero first short, starts from an empty 64-byte save.
                // Otherwise the saved entities and buffer are restored. continued is cleared, so
                // these records are read only on the first entry.
                if (GameData.saveState == null || readShort(GameData.saveState, 0) == 0) {
                    GameData.saveState = new byte[0x40];
                } else {
                    entityData = readRecords("MIBM");
                    dataBlob = readRecords("MIBA");
                    loadLevel(true);
                }
                continued = false;
            } else if (previousState == 4) {
                GameData.saveState = new byte[0x40];
                saveRecords();
                byte[] header = readRecords("MIBC");
                // A header that is missing, shorter than 16 bytes or not starting with 1 is
                // replaced by defaults and read again before bytes 8 to 14 are written.
                if (header == null || header.length < 0x10 || header[0] != 1) {
                    saveSettings();
                    header = readRecords("MIBC");
                }
                header[8] = (byte)levelRetries;
                if (header[8] > 6) {
                    header[8] = 6;
                }
                // Byte 10 stays 0 until the bonus is unlocked; bytes 8 and 10 are capped at 6.
                if (!hasSave) {
                    header[10] = 0;
                } else {
                    header[10] = (byte)highestLevel;
                }
                if (header[10] > 6) {
                    header[10] = 6;
                }
                header[14] = (byte)GameData.selectedIndex;
                header[12] = (byte)unlockedLevels;
                header[13] = hasSave ? (byte)1 : (byte)0;
                writeRecords("MIBC", header);
                // A level entered anew from its loading screen plays its intro, the script with id
                // 0, as a cutscene: the objects hold while it runs. A continued run has no intro.
                setSuspended();
                startScript(findScript(0));
            }
        }
        if (phase == 1) {
            if (!isScriptRunning() || !skippable) {
                // The clock stops while a skippable script runs. That time is left out of
                // playTime, which the summary compares with the par time.
                playTime += frameDelta;
            }
            if (blackout) {
                if (scriptGraphics == null) {
                    scriptGraphics = Assets.getGraphics(0);
                }
                // A new overlayTextId re-wraps the text and restarts the scroll from a blank
                // overlay.
                if (shownTextId != overlayTextId) {
                    text = getEntryText(1 + levelIndex, overlayTextId);
                    textLines = sprites[78].wrapText(text, GameConstants.TEXT_WIDTH, overlayHeight);
                    shownTextId = overlayTextId;
                    overlayOffset = 0;
                    scrollTileY = 0;
                    scrollTileCount = 0;
                    scrollDrawn = 0;
                    scriptGraphics.setColor(0);
                    scriptGraphics.fillRect(0, 0, GameConstants.SCREEN_WIDTH, overlayHeight);
                }
                overlayOffset = overlayOffset + 2;
                if (overlayOffset >= overlayHeight) {
                    overlayOffset = 0;
                }
                // overlayOffset moves 2 px per tick and wraps at overlayHeight. Each 16 px band is
                // drawn once, when the offset first enters it. With overlayHeight 64, bands 0 to 3
                // are drawn at offsets 0, 16, 32 and 48, and the count restarts after band 3.
                scrollTileY = overlayOffset / 16;
                if (scrollTileCount == overlayHeight / 16) {
                    scrollTileCount = 0;
                }
                // draw the next 16-pixel row of the scrolling text once the scroll reaches it
                if (scrollTileY == scrollTileCount) {
                    if (scriptGraphics != null) {
                        int color;
                        if (mode != 19) {
                            color = 0;
                        } else {
                            color = 2171169;
                        }
                        scriptGraphics.setColor(color);
                        // The 18 px fill is 2 px taller than a band. The text sits at band*16+3,
                        // e.g. y 35 for band 2.
                        scriptGraphics.fillRect(0, overlayOffset, GameConstants.SCREEN_WIDTH, 18);
                        sprites[78].setPalette(0);
                        sprites[78].drawWrappedText(scriptGraphics, text, textLines, GameConstants.SCREEN_WIDTH / 2, (scrollTileY << 4) + 3, scrollDrawn, 1, 17);
                        scrollDrawn = scrollDrawn + 1;
                        scrollTileCount = scrollTileCount + 1;
                    }
                }
            }
            tickCount = tickCount + 1;
            if (isScriptRunning()) {
                updateScripts();
            }
            if (!suspended) {
                GameData.tick();
            } else {
                GameData.refresh();
            }
            if (skipping) {
                // Runs every running script to completion within this one tick; the loop ends only
                // when none is left running. Key 19 sets skipping to skip ahead this way (in
                // handleAltPlayState, or in updateScripts while the script is skippable).
                while (isScriptRunning() && skipping) {
                    updateScripts();
                }
                skipping = false;
            }
            // Steps the text once every scrollInterval frames, as a key 13 press would. The zero
            // test keeps the modulo from dividing by zero, and frame 0 is skipped.
            if (running && scrollInterval != 0 && stateFrames != 0 && stateFrames % scrollInterval == 0) {
                short[] steps;
                short count;
                short threshold;
                steps = sprites[78].wrapText(stepTexts[currentStep], GameConstants.PANEL_TEXT_WIDTH, -1);
                count = steps[0];
                if (count > stepPos[0] + 3) {
                    threshold = steps[(stepPos[0] + 3 - 1) * 3 + 1];
                } else {
                    threshold = steps[(count - 1) * 3 + 1];
                }
                if (stepPos[0] < count - 3) {
                    if (stepSub[0] >= threshold) {
                        stepPos[0] = stepPos[0] + 3;
                        stepSub[0] = 0;
                    } else {
                        stepSub[0] = threshold;
                    }
                } else if (stepSub[0] >= threshold) {
                    currentStep = currentStep + 1;
                    stepPos[0] = 0;
                    stepSub[0] = 0;
                } else {
                    stepSub[0] = threshold;
                }
            }
            int key = findKeyJustReleased();
            // && binds tighter than ||, so this reads as (key 18 and status not 458752) or
            // (forceRedraw and not hidden). The status test below can only be true through the
            // forceRedraw half.
            if (key == 18 && gameData.status != 458752 || forceRedraw && !hidden) {
                if (gameData.status == 458752) {
                    setPendingCommand(25);
                } else {
                    hidden = true;
                    setPendingCommand(15);
                }
            }
        }
        if (phase == 2) {
            // States 26 and 27 are rendered but covered in black up to frame 3. Ticks 0 to 2 are
            // black without rendering.
            if ((previousState == 26 || previousState == 27) && stateFrames <= 3) {
                renderFrame();
                hudDirty = true;
                graphics.setColor(0);
                paintRegion(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                return;
            } else if (tickCount <= 2) {
                graphics.setColor(0);
                fillRectHome(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                return;
            } else {
                renderFrame();
                if (fadeSpeed > 0) {
                    return;
                } else if (pendingMode == 26) {
                    graphics.setColor(0);
                    fillRectHome(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                    return;
                } else if (stateFrames < 2 && previousState != 28) {
                    graphics.setColor(0);
                    fillRectHome(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                    hudDirty = true;
                }
            }
        }
        if (phase == 4) {
            hidden = false;
            if (!blackout) {
                hudDirty = true;
            }
        }
        if (phase == 5) {
            hidden = true;
        }
    }

    private void handleAltPlayState(int phase) {
        short[] steps;
        short count;
        short threshold;
        int key;
        GameData data;
        int slot;
        int shift;
        if (phase == 0) {
            sprites[78].setPalette(0);
            setOffsets(-2, 5, false);
            needsRedraw = true;
            altPlayMode = true;
        }
        if (phase == 3) {
            hudDirty = true;
            paused = false;
            // altPlayMode stays set only when leaving for state 15, so resuming comes back here.
            if (!(pendingMode == 15)) {
                altPlayMode = false;
            }
        }
        if (phase == 1) {
            key = findKeyJustPressed();
            if (key == 13) {
                steps = sprites[78].wrapText(stepTexts[currentStep], GameConstants.PANEL_TEXT_WIDTH, -1);
                count = steps[0];
                if (count > stepPos[0] + 3) {
                    threshold = steps[(stepPos[0] + 3 - 1) * 3 + 1];
                } else {
                    threshold = steps[(count - 1) * 3 + 1];
                }
                if (stepPos[0] < count - 3) {
                    if (stepSub[0] >= threshold) {
                        stepPos[0] = stepPos[0] + 3;
                        stepSub[0] = 0;
                    } else {
                        stepSub[0] = threshold;
                    }
                } else if (stepSub[0] >= threshold) {
                    currentStep = currentStep + 1;
                    stepPos[0] = 0;
                    stepSub[0] = 0;
                } else {
                    stepSub[0] = threshold;
                }
            }
            // Key 19 skips the remaining steps and sets skipping, so handlePlayState drains the
            // running scripts.
            if (key == 19) {
                currentStep = stepTotal;
                skipping = true;
                setPendingCommand(18);
                clearActiveSprites();
                selectTrack(1, 9, false);
                return;
            } else if (key == 18 || forceRedraw) {
                hidden = true;
                setPendingCommand(15);
            }
            // Once every step has been shown, command 18 is issued and the sprites stop shifting.
            if (currentStep == stepTotal) {
                setPendingCommand(18);
            }
            if (!(currentStep == stepTotal) && paused) {
                shift = 25;
                slot = 0;
                // gameDataSlots is packed: the first null ends the list.
                while (slot < gameDataSlots.length) {
                    data = gameDataSlots[slot];
                    if (data == null) {
                        break;
                    }
                    if (data != null) {
                        if (data.isActive()) {
                            if (data.type == 73 || data.type == 0) {
                                shift = -25;
                            }
                        }
                    }
                    if (data != null) {
                        data.setX(data.x + shift);
                    }
                    if (data != null) {
                        GameData.reposition(data);
                    }
                    slot = slot + 1;
                }
                scrollAccum = scrollAccum + shift;
                cameraX = cameraX + shift;
                // once the scroll has gone far enough, shift everything back by the accumulated amount
                if (Math.abs(scrollAccum) >= scrollLimit) {
                    cameraX = cameraX - scrollAccum;
                    slot = 0;
                    while (slot < gameDataSlots.length) {
                        data = gameDataSlots[slot];
                        if (data == null) {
                            break;
                        }
                        if (data != null) {
                            data.setX(data.x - scrollAccum);
                        }
                        slot = slot + 1;
                    }
                    scrollAccum = 0;
                }
                updateCamera();
            } else {
                scrollAccum = 0;
            }
        }
        if (phase == 2) {
            needsRedraw = true;
            if (true || forceRedraw) {
                // Nothing is drawn after the last step. stepTexts only holds the stepTotal entries
                // filled by the last loadStrings.
                if (currentStep == stepTotal) {
                    return;
                }
                GameData.refresh();
                renderFrame();
                drawStepPanel();
                sprites[66].drawFrame(graphics, 2, stateFrames % sprites[66].getFrameCount(2), 375, 58, 0);
            }
        }
    }

    private static void drawStepPanel() {
        Sprite font = sprites[78];
        String stepText = stepTexts[currentStep];
        short[] steps;
        short count;
        short threshold;
        steps = font.wrapText(stepText, GameConstants.PANEL_TEXT_WIDTH, -1);
        count = steps[0];
        if (count > stepPos[0] + 3) {
            threshold = steps[(stepPos[0] + 3 - 1) * 3 + 1];
        } else {
            threshold = steps[(count - 1) * 3 + 1];
        }
        // The page types out: the text shows up to stepSub, which starts at the page's first
        // character and gains three a draw until it reaches the page's end. A key 13 press before
        // then shows the whole page; once it is whole, the press turns the page.
        if (stepSub[0] < steps[stepPos[0] * 3 + 2]) {
            stepSub[0] = steps[stepPos[0] * 3 + 2];
        }
        stepSub[0] = Math.min(stepSub[0] + 3, threshold);
        int panelX = (GameConstants.SCREEN_WIDTH - GameConstants.PANEL_WIDTH) / 2;
        int panelWidth = GameConstants.PANEL_WIDTH;
        int leftWidth;
        int rightWidth = leftWidth = panelWidth / 2;
        if (leftWidth % 2 != 0) {
            rightWidth = leftWidth + 2;
            leftWidth = -leftWidth % 2;
        }
        // Both strips start with 257 at the outer edge and reach 5345165 toward the middle,
        // mirroring each other.
        fillGradientSteps(panelX, 0, leftWidth, 70, 5345165, 257, 4, 2);
        fillGradientSteps(panelX + panelWidth - leftWidth, 0, rightWidth - 2, 70, 257, 5345165, 4, 2);
        graphics.setColor(5100522);
        drawRectHome(panelX, 0, panelWidth - 1, 70);
        font.setPalette(0);
        font.drawPageScrolled(graphics, stepText, steps, 37, 6, stepPos[0], 3, 20, stepSub[0]);
        font.flush();
        font.reset();
    }

    public static boolean loadStrings(int page, int bank, int first, int last) {
        int i;
        // -1 means there are no entries; the step state is left as it was.
        if (first == -1) {
            return false;
        }
        if (kindNames == null) {
            kindNames = new String[5];
            for (i = 0; i < kindNames.length;) {
                kindNames[i] = getString(i + 93);
                i = i + 1;
            }
        }
        // A last below first still loads the single entry at first.
        if (last < first) {
            last = first;
        }
        // For example, first 10 and last 14 give 5 steps.
        stepTotal = last - first + 1;
        for (i = 0; i < stepTotal; i++) {
            String entry = getEntryText(bank, first + i);
            // the first two characters are digits giving the step's kind and subkind
            stepKinds[i] = entry.charAt(0) - 48;
            stepSubkinds[i] = entry.charAt(1) - 48;
            // Outside 0 to 8, the text is kept whole, digits included. Otherwise the two digits
            // are replaced by the kind name and " : ".
            if (stepKinds[i] < 0 || stepKinds[i] >= 9) {
                stepTexts[i] = entry;
            } else {
                stepTexts[i] = new StringBuffer().append(kindNames[stepKinds[i]]).append(" : ").append(entry.substring(2, entry.length()).trim()).toString();
            }
        }
        currentStep = 0;
        for (i = 0; i < 2; i++) {
            stepSub[i] = 0;
            stepPos[i] = 0;
        }
        cameraStepX = 0;
        cameraStepY = 0;
        return true;
    }

    // text ids pack the bank in the bits above the low ten
    static String getEntryText(int bank, int index) {
        // The index must stay below 1024 or it spills into the bank bits; bank 2, index 5 gives
        // 2053.
        return getString(bank << 10 | index);
    }

    // direction: 4 = right to left, 8 = left to right, 16 = bottom to top, 32 = top to bottom
    private static void fillGradientSteps(int sx, int sy, int w, int h, int c1, int c2, int direction, int bandSize) {
        int r1 = c1 >> 16 & 255;
        int g1 = c1 >> 8 & 255;
        int b1 = c1 & 255;
        int r2 = c2 >> 16 & 255;
        int g2 = c2 >> 8 & 255;
        int b2 = c2 & 255;
        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;
        int ex = sx + w;
        int ey = sy + h;
        // Channels are kept in 16.16 fixed point so fractional steps add up across bands.
        int cr = r1 << 16;
        int cg = g1 << 16;
        int cb = b1 << 16;
        if (direction == 4) {
            // The span must be at least bandSize, or count is zero and the division throws. The
            // loop is inclusive, so it paints count+1 bands, starting with c1 at the start edge.
            // With w 20 and bandSize 2, count is 10, and a red difference of 100 adds 655360 per
            // band, i.e. 10.
            int count = (ex - sx) / bandSize;
            int stepr = (dr << 16) / count;
            int stepg = (dg << 16) / count;
            int stepb = (db << 16) / count;
            for (int cx = ex; cx >= sx; cx -= bandSize) {
                setRgbColor(cr >> 16, cg >> 16, cb >> 16);
                paintRegion(cx, sy, bandSize, h);
                cr += stepr;
                cg += stepg;
                cb += stepb;
            }
        } else if (direction == 8) {
            int count = (ex - sx) / bandSize;
            int stepr = (dr << 16) / count;
            int stepg = (dg << 16) / count;
            int stepb = (db << 16) / count;
            for (int cx = sx; cx <= ex; cx += bandSize) {
                setRgbColor(cr >> 16, cg >> 16, cb >> 16);
                paintRegion(cx, sy, bandSize, h);
                cr += stepr;
                cg += stepg;
                cb += stepb;
            }
        } else if (direction == 16) {
            int count = (ey - sy) / bandSize;
            int stepr = (dr << 16) / count;
            int stepg = (dg << 16) / count;
            int stepb = (db << 16) / count;
            for (int cy = ey; cy >= sy; cy -= bandSize) {
                setRgbColor(cr >> 16, cg >> 16, cb >> 16);
                paintRegion(sx, cy, w, bandSize);
                cr += stepr;
                cg += stepg;
                cb += stepb;
            }
        } else if (direction == 32) {
            int count = (ey - sy) / bandSize;
            int stepr = (dr << 16) / count;
            int stepg = (dg << 16) / count;
            int stepb = (db << 16) / count;
            for (int cy = sy; cy <= ey; cy += bandSize) {
                setRgbColor(cr >> 16, cg >> 16, cb >> 16);
                paintRegion(sx, cy, w, bandSize);
                cr += stepr;
                cg += stepg;
                cb += stepb;
            }
        }
    }

    private static void handleLevelEndState(int phase) {
        boolean isFinal;
        int key;
        String grade;
        int secs;
        int mins;
        if (phase == 0) {
            hasSave = true;
            // Finishing level 6 raises difficulty to at least 2.
            if (levelIndex == 6 && unlockedLevels < 2) {
                unlockedLevels = 2;
                gameCompleted = true;
            }
            // highestLevel only grows and never passes 6. Finishing level 2 with highestLevel at or
            // below 2 sets it to 3.
            if (!levelChosen && highestLevel <= levelIndex) {
                highestLevel = levelIndex + 1 > 6 ? 6 : levelIndex + 1;
            }
            for (int i = 0; i < GameData.saveState.length; i++) {
                GameData.saveState[i] = 0;
            }
            setOffsets(-1, -1, false);
            needsRedraw = true;
            entityData = null;
            dataBlob = null;
            resultFrames = 0;
            resultReady = false;
            selectTrack(0, 6, false);
            saveRecords();
            if (!levelChosen) {
                saveSettings();
            }
            clearActiveSprites();
        }
        if (phase == 1) {
            key = findKeyJustReleased();
            if (key == 5 || key == 11) {
                // A first press while results are still appearing only moves the countdown to 200,
                // past the last reveal at 45. resultReady is set once the full screen has been
                // drawn, and only then does a press move on.
                if (!resultReady) {
                    resultFrames = 200;
                    return;
                }
                // Level 6 is the last; finishing it issues command 25 instead of advancing
                // levelIndex.
                isFinal = levelIndex == 6;
                if (!levelChosen) {
                    if (!isFinal) {
                        nextState = 18;
                        GameData.resetAll();
                        currentSequence = resumeSequence;
                        levelIndex = levelIndex + 1;
                        setPendingCommand(4);
                    } else {
                        setPendingCommand(25);
                    }
                } else {
                    savedCursors[2] = levelIndex;
                    currentSequence = menuSequence;
                    nextState = 6;
                    needsRedraw = false;
                    setPendingCommand(4);
                    inPauseMenu = false;
                    levelChosen = false;
                }
            }
        }
        if (phase == 2 && !modeChangePending) {
            int valueX = GameConstants.VALUE_X;
            menuAnimFrame = 300;
            graphics.setColor(0);
            paintRegion(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
            fillGradientSteps(0, 0, screenWidth, 90, 881025, 0, 32, 2);
            fillGradientSteps(0, 90, screenWidth, 90, 0, 881025, 32, 2);
            graphics.setColor(13030616);
            drawLineAt(0, 180, GameConstants.SCREEN_WIDTH, 180);
            sprites[78].setPalette(0);
            sprites[78].drawString(graphics, getString(74), GameConstants.CENTER_X, 20, 3);
            sprites[78].drawString(graphics, getString(75), 10, 49, 6);
            // playTime is in milliseconds, so 125000 shows as "02 : 05". The par after the
            // slash has no spaces.
            mins = (int) (playTime / 60L / 1000L);
            secs = (int) (playTime / 1000L % 60L);
            long parTime = GameConstants.PAR_TIMES[levelIndex];
            int parMins = (int) (parTime / 60L / 1000L);
            int parSecs = (int) (parTime / 1000L % 60L);
            sprites[78].drawString(graphics, new StringBuffer().append(mins < 10 ? "0" : "").append(mins).append(" : ").append(secs < 10 ? "0" : "").append(secs).append("/").append(parMins < 10 ? "0" : "").append(parMins).append(":").append(parSecs < 10 ? "0" : "").append(parSecs).toString(), valueX, 49, 9);
            // Rows appear one by one as resultFrames passes 15, 30 and 45.
            if (resultFrames <= 15) {
                return;
            }
            sprites[78].drawString(graphics, getString(76), 10, 78, 6);
            sprites[78].drawString(graphics, new StringBuffer().append(gameData.stats[10]).append("/").append(totalHits).toString(), valueX, 78, 9);
            if (resultFrames <= 30) {
                return;
            }
            sprites[78].drawString(graphics, getString(77), 10, 107, 6);
            sprites[78].drawString(graphics, new StringBuffer().append(hitCount).append("/").append(totalPar).toString(), valueX, 107, 9);
            if (resultFrames <= 45) {
                return;
            }
            grade = "";
            // one point each for beating the par time, full stat and full hits
            int score = 0;
            if (playTime < GameConstants.PAR_TIMES[levelIndex]) {
                score++;
            }
            // Integer division gives a point only when the value reaches its total: 9/10 scores 0,
            // 10/10 scores 1. totalHits and totalPar must not be zero.
            if (gameData.stats[10] / totalHits > 0) {
                score++;
            }
            if (hitCount / totalPar > 0) {
                score++;
            }
            if (score == 3) {
                grade = "A";
            } else if (score == 2) {
                grade = "B";
            } else if (score == 1) {
                grade = "C";
            } else if (score == 0) {
                grade = "D";
            }
            sprites[78].drawString(graphics, getString(79), 10, 140, 6);
            int savedPalette = sprites[78].getPalette();
            // The grade letter uses palette 3; the previous palette is restored afterwards.
            sprites[78].setPalette(3);
            sprites[78].drawString(graphics, grade, valueX, 136, 9);
            sprites[78].setPalette(savedPalette);
            // The prompt blinks, shown in 3 of every 5 frames.
            if (stateFrames % 5 < 3) {
                sprites[78].drawString(graphics, getString(81), GameConstants.CENTER_X, GameConstants.PROMPT_Y, 3);
            }
            resultReady = true;
        }
    }

    /**
     * After this, each stage tick calls GameData.refresh instead of GameData.tick.
     */
    public static void setSuspended() {
        suspended = true;
    }

    private static void loadScripts(byte[] data) {
        if (data == null) {
            return;
        }
        int pos = 0;
        pos++;
        short count;
        // The first byte is the script count, read as a signed byte.
        scriptTracks = new byte[count = data[0]][][];
        scriptIds = new short[count];
        trackPositions = new int[count][];
        for (int script = 0; script < count; script++) {
            // Script header: a 2-byte little-endian id, a 1-byte track count, then two skipped
            // bytes.
            scriptIds[script] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
            pos += 2;
            byte trackCount = data[pos++];
            pos += 2;
            scriptTracks[script] = new byte[trackCount][];
            trackPositions[script] = new int[trackCount];
            for (int track = 0; track < trackCount; track++) {
                int trackStart = pos;
                // Track header: a type byte and one skipped byte; types 2 and 3 add a 2-byte actor
                // id or spawn key, which updateScripts reads back from offsets 2 and 3. After the
                // 2-byte key frame count the body starts, at offset 4 or 6.
                byte type = data[pos++];
                pos++;
                switch (type) {
                    case 2:
                        pos += 2;
                        break;
                    case 3:
                        pos += 2;
                        break;
                    default:
                        break;
                }
                short keyFrameCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                int bodyStart = pos;
                for (int keyFrame = 0; keyFrame < keyFrameCount; keyFrame++) {
                    // Each key frame record is a 2-byte frame number, a 1-byte command count, then
                    // the commands, each a code byte followed by its arguments.
                    pos += 2;
                    byte commandCount = data[pos++];
                    for (int c = 0; c < commandCount; c++) {
                        byte command;
                        if ((command = data[pos++]) >= 100) {
                            // Commands from 100 up get their size from commandSize; below 100 the
                            // size is fixed here, and codes not listed carry no arguments.
                            pos += commandSize(command);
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
                                    pos += 2;
                                    break;
                                case 23:
                                case 24:
                                case 43:
                                case 44:
                                    pos += 4;
                                    break;
                                case 25:
                                    pos += 2;
                                    break;
                                case 32:
                                case 42:
                                    pos++;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // Commands 34-36 carry a 2-byte target id plus one, two or
                                    // three 2-byte arguments. Example: 35 gives ((1 % 3) + 1) << 1
                                    // = 4 argument bytes, plus 2, so 6. These sizes must match the
                                    // reads in updateScripts, or every later command is parsed out
                                    // of step.
                                    pos += ((command - 34) % 3 + 1 << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    // Commands 37-39 carry the same argument lists without a
                                    // target id: 2, 4 and 6 bytes.
                                    pos += (command - 34) % 3 + 1 << 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                int length = pos - trackStart;
                // The two extra bytes past the copied track hold the body offset, low byte first.
                scriptTracks[script][track] = new byte[length + 2];
                trackPositions[script][track] = bodyStart - trackStart;
                System.arraycopy(data, trackStart, scriptTracks[script][track], 0, length);
                // keep the body offset at the end so a track can be rewound
                scriptTracks[script][track][length] = (byte) trackPositions[script][track];
                scriptTracks[script][track][length + 1] = (byte) (trackPositions[script][track] >> 8);
            }
        }
        scriptFrames = new short[count];
        resetScripts();
    }

    /**
     * Stops every script, drops any pending chain and rewinds each track to the offset kept in its
     * trailing bytes.
     */
    private static void resetScripts() {
        scriptPending = false;
        nextScript = -1;
        if (scriptFrames != null) {
            for (int i = 0; i < scriptFrames.length; i++) {
                scriptFrames[i] = -1;
            }
        }
        if (scriptIds != null) {
            for (int script = 0; script < scriptIds.length; script++) {
                byte[][] tracks = scriptTracks[script];
                for (int track = 0; track < tracks.length; track++) {
                    byte[] trackData = tracks[track];
                    trackPositions[script][track] = (trackData[trackData.length - 2] & 0xff) + (trackData[trackData.length - 1] << 8 & 0xff);
                }
            }
        }
    }

    public static void startScript(int index) {
        startScript(index, true, true, true);
    }

    /**
     * index is meant to come from findScript; a negative index, as returned for an unknown id, is
     * ignored. Starting a script other than the pending chained one cancels the chain by setting
     * it to -2.
     */
    public static void startScript(int index, boolean canSkip, boolean fast, boolean keep) {
        if (index < 0) {
            return;
        }
        skippable = canSkip;
        keepState = keep;
        // While suspended is set, starting a script stops the player's velocity and acceleration
        // on both axes, so gameData must exist then.
        if (suspended) {
            gameData.speedX = 0;
            gameData.accelX = 0;
            gameData.speedY = 0;
            gameData.accelY = 0;
        }
        // fadeSpeed is only raised here; with neither flag set it keeps its current value.
        if (canSkip || fast) {
            fadeSpeed = 30;
        }
        scriptFrames[index] = 0;
        if (nextScript >= 0 && index != nextScript) {
            nextScript = -2;
        }
        if (skippable) {
            setOffsets(-2, 5, false);
        } else {
            setOffsets(-2, -1, false);
        }
        overlayShown = false;
        if (gameData != null) {
            gameData.setAnimation(65536, 0);
            gameData.refresh();
        }
        GameData.resetScripted();
    }

    /**
     * The script is marked -2 before the scan so it does not count itself as running; fadeSpeed
     * drops to 0 only once no script has a frame of 0 or more.
     */
    private static void endScript(int index) {
        boolean allDone = true;
        scriptFrames[index] = -2;
        for (int i = 0; i < scriptFrames.length; i++) {
            if (scriptFrames[i] >= 0) {
                allDone = false;
            }
        }
        if (allDone) {
            fadeSpeed = 0;
        }
        clearActiveSprites();
        // Without keepState the script is made idle (-1) and rewound at once; with it, the script
        // stays at -2 with its tracks at their end.
        if (!keepState) {
            scriptFrames[index] = -1;
            byte[][] tracks = scriptTracks[index];
            for (int track = 0; track < tracks.length; track++) {
                byte[] trackData = tracks[track];
                trackPositions[index][track] = (trackData[trackData.length - 2] & 0xff) + (trackData[trackData.length - 1] << 8 & 0xff);
            }
        }
        setOffsets(-2, -1, false);
        hudDirty = true;
        blackout = false;
        scriptGraphics = null;
    }

    /**
     * Returns the first slot with the id, or -1. scriptIds is read without a null check, so
     * loadScripts must have run.
     */
    public static int findScript(int id) {
        for (int i = 0; i < scriptIds.length; i++) {
            if (scriptIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Also clears suspended whenever no script has a non-negative frame, including before any
     * scripts are loaded.
     */
    private static boolean isScriptRunning() {
        if (scriptFrames != null) {
            for (int i = 0; i < scriptFrames.length; i++) {
                if (scriptFrames[i] >= 0) {
                    return true;
                }
            }
        }
        suspended = false;
        return false;
    }

    /**
     * Advances every running script by one frame: one key frame record per track, then the
     * interpolated camera, position and altitude moves. Once set, skipping suppresses text,
     * questions, the effect, most sounds and chaining.
     */
    private static void updateScripts() {
        cameraStepX = 0;
        cameraStepY = 0;
        GameData target = null;
        // skipping is never cleared in this method.
        if (skippable && isKeyJustPressed(19)) {
            skipping = true;
            selectTrack(1, 9, false);
            updateSounds();
        }
        for (int script = 0; script < scriptIds.length; script++) {
            if (scriptFrames[script] >= 0) {
                boolean finished = true;
                byte[][] tracks = scriptTracks[script];
                // This is a post-increment, so the pass uses the frame number before the increment
                // and a freshly started script runs its frame-0 records first.
                short frame = scriptFrames[script]++;
                for (int track = 0; track < tracks.length; track++) {
                    GameData actor = null;
                    byte[] data = tracks[track];
                    // The last two bytes of every track hold its body offset, so the commands end
                    // two bytes before the array does.
                    if (trackPositions[script][track] >= data.length - 2) {
                        removeActiveSprite(track);
                    } else {
                        byte type;
                        switch (type = data[0]) {
                            case 0:
                                {
                                    if (waitKey > 0 && findKeyJustPressed() == keyCodes[waitKey] && !waitDone) {
                                        waitDone = true;
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    if ((actor = GameData.find((data[2] & 0xff) + ((data[3] & 0xff) << 8))) == null) {
                                        // With the actor absent the track is skipped for this
                                        // frame without clearing finished, so it does not keep the
                                        // script alive. A script whose remaining tracks all name
                                        // missing actors ends.
                                        continue;
                                    }
                                    break;
                                }
                            case 3:
                                {
                                    short key = (short) ((data[2] & 0xff) + ((data[3] & 0xff) << 8));
                                    // Spawned actors are matched by a packed key: the header value
                                    // in the top 16 bits, then the script and track index in one
                                    // byte each. Example: key 5 in script 1, track 2 gives (5 <<
                                    // 16) + (1 << 8) + 2 = 327938. A script or track index of 256
                                    // or more would spill into the next field.
                                    int scriptKey = (key << 16) + (script << 8) + track;
                                    GameData found = null;
                                    for (int t = 0; t < trackedCount; t++) {
                                        if (gameDataSlots[t] != null && gameDataSlots[t].scriptKey == scriptKey) {
                                            found = gameDataSlots[t];
                                            break;
                                        }
                                    }
                                    actor = found;
                                    if (found != null) {
                                        break;
                                    }
                                    continue;
                                }
                            default:
                                break;
                        }
                        register: {
                            // Every actor driven by a track is marked scripted, reset to scale
                            // 65536 and recorded once in the tracked list. Once maxTracked entries
                            // exist, further actors are still driven but not recorded.
                            if (actor != null) {
                                actor.setScripted(true);
                                actor.setScale(65536);
                                for (int t = 0; t < trackedCount; t++) {
                                    if (gameDataSlots[t] == actor) {
                                        break register;
                                    }
                                }
                                if (trackedCount < maxTracked) {
                                    trackedTracks[trackedCount] = track;
                                    gameDataSlots[trackedCount++] = actor;
                                }
                            }
                        }
                        int pos = trackPositions[script][track];
                        int destX = 0;
                        int destY = 0;
                        short destAltitude = 0;
                        short moveEnd = -1;
                        short altitudeEnd = -1;
                        // pos is at the start of the current key frame record.
                        short keyFrame = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        byte commandCount = data[pos++];
                        for (int c = 0; c < commandCount; c++) {
                            byte command;
                            if ((command = data[pos++]) >= 100) {
                                int start = pos;
                                int argPos = pos;
                                int size = commandSize(command);
                                // These commands fire only on the exact key frame, but pos is
                                // always moved past their arguments by commandSize so the
                                // following commands stay aligned.
                                if (frame == keyFrame) {
                                    switch (command) {
                                        case 101:
                                            {
                                                short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                // A cancelled chain (-2) swallows this request and
                                                // returns to -1 instead of chaining. findScript may
                                                // yield -1, which also means no chain.
                                                if (nextScript != -2) {
                                                    nextScript = findScript(id);
                                                    break;
                                                }
                                                nextScript = -1;
                                                break;
                                            }
                                        case 102:
                                            {
                                                short sound;
                                                if ((sound = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8))) < 0) {
                                                    if (sound == -1) {
                                                        Assets.setMode(0);
                                                        break;
                                                    }
                                                    if (sound == -2) {
                                                        Assets.setMode(1);
                                                    }
                                                    break;
                                                }
                                                // Sound ids 0-8 go to channel 0 and 9 up to channel
                                                // 1; id 8 plays even while skipping. -1 and -2
                                                // switch the Assets mode instead.
                                                if (sound < 9) {
                                                    if (sound != 8) {
                                                        if (!skipping) {
                                                            selectTrack(0, sound, false);
                                                        }
                                                        break;
                                                    }
                                                    selectTrack(0, sound, false);
                                                    break;
                                                }
                                                if (!skipping) {
                                                    selectTrack(1, sound, false);
                                                }
                                                break;
                                            }
                                        case 103:
                                            closeText();
                                            break;
                                        case 104:
                                            {
                                                short duration = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short strength = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                if (!skipping) {
                                                    // Arguments are duration, strength, then one
                                                    // flag byte; a zero byte sets continuousShake,
                                                    // and a negative duration is taken by its
                                                    // absolute value.
                                                    continuousShake = (data[argPos] & 0xff) == 0;
                                                    shakeFrames = Math.abs(duration);
                                                    shakeAmplitude = strength;
                                                    shakeDuration = shakeFrames;
                                                }
                                                break;
                                            }
                                        case 105:
                                            {
                                                short pauseMode;
                                                if ((pauseMode = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8))) == 1) {
                                                    paused = true;
                                                } else {
                                                    paused = false;
                                                }
                                                argPos += 2;
                                                short textId = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short answer = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                // Modes other than 1 leave paused false. The
                                                // text is looked up with 1 + levelIndex, and a true
                                                // result switches to state 28.
                                                if (!skipping && loadStrings(0, 1 + levelIndex, textId, answer)) {
                                                    setPendingCommand(28);
                                                }
                                                break;
                                            }
                                        case 106:
                                            {
                                                short first = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short second = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short third = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                // Needs a type 2 or 3 track whose actor was found;
                                                // on other tracks actor is null here.
                                                actor.startAction(first, second, third,
                                                        (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8)), actor);
                                                break;
                                            }
                                        case 108:
                                            {
                                                short textId = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                if (!skipping) {
                                                    showText(getEntryText(1 + levelIndex, textId));
                                                    menuHidden = true;
                                                }
                                                break;
                                            }
                                        case 109:
                                            {
                                                int mask = (data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8);
                                                argPos += 2;
                                                actor.setFlag(mask, (data[argPos] & 0xff) == 0);
                                                break;
                                            }
                                        case 110:
                                            {
                                                waitKey = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short check;
                                                if ((check = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8))) == 1) {
                                                    waitKey = -1;
                                                }
                                                argPos += 2;
                                                waitScript = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                // With check 1 the key wait is cleared; if it had
                                                // already succeeded, script 0 is ended and
                                                // waitScript starts with the current skip and keep
                                                // settings, fast when fadeSpeed is 30. waitDone is
                                                // reset either way.
                                                if (check == 1) {
                                                    if (waitDone) {
                                                        endScript(0);
                                                        startScript(findScript(waitScript), skippable, fadeSpeed == 30, keepState);
                                                    }
                                                    waitDone = false;
                                                    break;
                                                }
                                                waitDone = false;
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                }
                                pos = start + size;
                            } else {
                                // Animation, scale, rotation and spawn placement call the track's
                                // actor directly, so those commands belong only in tracks of type
                                // 2 or 3.
                                switch (command) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41:
                                        {
                                            short x = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            short y = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            // Position targets take effect on every frame up to
                                            // and including their key frame; after it the values
                                            // are read only to advance pos.
                                            if (frame <= keyFrame) {
                                                destX = x;
                                                destY = y;
                                                if (command == 21) {
                                                    // For command 21 a negative coordinate keeps the
                                                    // actor's current value on that axis.
                                                    if (x < 0) {
                                                        destX = actor.x;
                                                    }
                                                    if (y < 0) {
                                                        destY = actor.y;
                                                    }
                                                }
                                                if (command == 12) {
                                                    // Command 12 is shifted by the view offset before
                                                    // the clamp below.
                                                    destX -= GameConstants.VIEW_OFFSET_X;
                                                    destY -= GameConstants.VIEW_OFFSET_Y;
                                                }
                                                // camera targets stay inside the map
                                                if (command == 11 || command == 12) {
                                                    if (destX < 0) {
                                                        destX = 0;
                                                    } else if (destX > mapWidth - GameConstants.VIEW_WIDTH) {
                                                        destX = mapWidth - GameConstants.VIEW_WIDTH;
                                                    }
                                                    if (destY < 0) {
                                                        destY = 0;
                                                    } else if (destY > mapHeight - GameConstants.VIEW_HEIGHT) {
                                                        destY = mapHeight - GameConstants.VIEW_HEIGHT;
                                                    }
                                                }
                                                moveEnd = keyFrame;
                                            }
                                            // A spawn track places its actor directly on key frame
                                            // 0 and stops it instead of interpolating.
                                            if (type == 3 && frame == 0 && keyFrame == 0) {
                                                actor.setPosition(x, y);
                                                actor.stopMoving();
                                                actor.updateBounds();
                                            }
                                            continue;
                                        }
                                    case 22:
                                    case 32:
                                    case 42:
                                        // Animation, scale and rotation are set once the key frame
                                        // is reached, not interpolated.
                                        if (keyFrame <= frame) {
                                            int animation = data[pos];
                                            if (command == 22) {
                                                animation = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                            }
                                            // For the one-byte forms this reads the byte as 0-255.
                                            if (animation < 0) {
                                                animation += 256;
                                            }
                                            actor.setAnimation(animation);
                                        }
                                        if (command == 22) {
                                            pos += 2;
                                            continue;
                                        }
                                        pos++;
                                        continue;
                                    case 23:
                                    case 43:
                                        if (keyFrame <= frame) {
                                            // A 4-byte little-endian signed value.
                                            actor.setScale((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                                    + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24));
                                        }
                                        pos += 4;
                                        continue;
                                    case 24:
                                    case 44:
                                        if (keyFrame <= frame) {
                                            actor.setRotation((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                                    + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24));
                                        }
                                        pos += 4;
                                        continue;
                                    case 25:
                                        {
                                            short altitude = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            // Altitude targets follow the same rule as position
                                            // targets and are interpolated below.
                                            if (frame <= keyFrame) {
                                                destAltitude = altitude;
                                                altitudeEnd = keyFrame;
                                            }
                                            continue;
                                        }
                                    case 34:
                                    case 35:
                                    case 36:
                                        {
                                            int targetId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                                            pos += 2;
                                            target = GameData.find(targetId);
                                            break;
                                        }
                                    case 37:
                                    case 38:
                                    case 39:
                                        break;
                                    default:
                                        continue;
                                }
                                // 34 and 37 take one argument, 35 and 38 two, 36 and 39 three; the
                                // third is skipped.
                                int argCount = (command - 34) % 3 + 1;
                                int second = -1;
                                int first = -1;
                                if (argCount >= 1) {
                                    first = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                                    pos += 2;
                                }
                                if (argCount >= 2) {
                                    second = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                                    pos += 2;
                                }
                                if (argCount >= 3) {
                                    pos += 2;
                                }
                                // Commands with a target id only consume their arguments; only the
                                // two-argument 38 on its key frame reaches the switch below.
                                if (target != null) {
                                    target = null;
                                } else if (keyFrame == frame) {
                                    // first selects the action; second is read only by the fade
                                    // cases 7 and 8.
                                    if (argCount != 1 && argCount == 2) {
                                        switch (first) {
                                            case 0:
                                                fadeSpeed = GameConstants.FRAME_RATE >> 1;
                                                break;
                                            case 1:
                                                fadeSpeed = 30;
                                                break;
                                            case 2:
                                                fadeSpeed = 0;
                                                break;
                                            case 3:
                                                GameData.clearAll();
                                                break;
                                            case 4:
                                                hudHidden = true;
                                                break;
                                            case 5:
                                                hudHidden = false;
                                                break;
                                            case 6:
                                                GameData.controlsEnabled = false;
                                                break;
                                            case 7:
                                                overlayShown = true;
                                                overlayTextId = second;
                                                blackout = true;
                                                break;
                                            case 8:
                                                overlayShown = true;
                                                overlayTextId = second;
                                                blackout = true;
                                                break;
                                            case 9:
                                                gameData.setTimer(800);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                        // A track stays on its current key frame record, re-reading it every
                        // frame, until the frame counter reaches that key frame; only then does
                        // pos move on to the next record. Records must therefore have strictly
                        // increasing frame numbers. A record that repeats the previous number is
                        // reached one frame late, so its commands from 100 up never match and are
                        // skipped.
                        if (keyFrame == frame) {
                            trackPositions[script][track] = pos;
                        } else if (keyFrame < frame) {
                            trackPositions[script][track] = pos;
                        }
                        // Any track not yet at its end keeps the script running.
                        if (trackPositions[script][track] < data.length - 2) {
                            finished = false;
                        }
                        // move a share of the remaining distance each frame until the key frame
                        if (moveEnd >= 0) {
                            if (type == 1) {
                                // Each frame moves by the remaining distance divided by the frames
                                // left including this one, so the last step lands exactly on the
                                // target despite integer division. Example: from 0 to 100 with the
                                // key frame at 4, frame 0 steps 100/5 = 20, frame 1 steps 80/4 =
                                // 20, and frame 4 steps the final 20/1. The divisor is never zero
                                // because moveEnd is only set while frame <= keyFrame.
                                cameraStepX = (destX - cameraX) / (moveEnd - frame + 1);
                                cameraX += cameraStepX;
                                cameraStepY = (destY - cameraY) / (moveEnd - frame + 1);
                                cameraY += cameraStepY;
                                placeCamera(cameraX, cameraY, 0, 3, 2);
                            } else if (actor != null) {
                                actor.setPosition(actor.x + (destX - actor.x) / (moveEnd - frame + 1), actor.y + (destY - actor.y) / (moveEnd - frame + 1));
                                actor.updateBounds();
                            }
                        }
                        // Altitude moves need an actor, so on tracks without one this command has
                        // no effect.
                        if (altitudeEnd >= 0 && actor != null) {
                            actor.setAltitude(actor.getAltitude() + (destAltitude - actor.getAltitude()) / (altitudeEnd - frame + 1));
                        }
                    }
                }
                // When chaining, the finished script is rewound after the next one starts,
                // whatever keepState says, so a chain to the same script restarts it from its
                // first record. The chain is used up once it starts.
                if (finished) {
                    endScript(script);
                    if (nextScript >= 0 && !skipping) {
                        startScript(nextScript, true, true, true);
                        nextScript = -1;
                        byte[][] doneTracks = scriptTracks[script];
                        for (int track = 0; track < doneTracks.length; track++) {
                            byte[] trackData = doneTracks[track];
                            trackPositions[script][track] = (trackData[trackData.length - 2] & 0xff) + (trackData[trackData.length - 1] << 8 & 0xff);
                        }
                    }
                }
            }
        }
    }

	static final void openResource(String resourceName) {
		sourceType = STREAM_BUFFERED;
		// The same name keeps the current stream and tables. A null name always reloads.
		if (currentResource == null || resourceName == null || resourceName.compareTo(currentResource) != 0) {
			// nullify existing resource references
			closeResource();

			// set the new resource
			currentResource = resourceName;

			compressedData = null;
			resourceOffset = 0;

			if (sourceType == STREAM_BUFFERED) {
				// open a stream to the resource
				currentStream = openStream(currentResource);

				// read header(s)
				resourceEntryCount = (short)readUnsignedShort();
				chunkCount = (short)readUnsignedShort();
				chunkStarts = new short[chunkCount];
				for (int c = 0; c < chunkCount; ++c) {
					chunkStarts[c] = (short)readUnsignedShort();
				}

				currentChunk = 0;

				// load the tables for the selected resource
				loadEntryPositions();
			}
		}
	}

	private static InputStream openStream(String resourceName) {
		// open the specified stream, using the predefined method
		InputStream resourceStream = null;
		if (sourceType == STREAM_BYTES) {
			resourceStream = new ByteArrayInputStream(compressedData, resourceOffset, compressedData.length - resourceOffset);
		} else if (sourceType == STREAM_URL) {
		} else if (sourceType == STREAM_BUFFERED) {
			// Resolves through String's class, so a name without a leading "/" is looked up
			// relative to the java.lang package.
			resourceStream = "".getClass().getResourceAsStream(resourceName);
		}

		return resourceStream;
	}

	private static void closeResource() {
		// close the stream
		closeStream();
		// nullify the data buffer
		if (sourceType == STREAM_BYTES) {
			compressedData = null;
		}

		System.gc();
	}

	private static final void closeStream() {
		if (currentStream != null) {
			try {
				currentStream.close();
			} catch (Exception e) { }
			currentStream = null;
		}
		// Positions count from the start of whichever stream is open next.
		bytesRead = 0;
	}

	/**
	 * Picks the last chunk whose start is at or below the record number. With chunkStarts {0, 40,
	 * 90}, record 55 falls in chunk 1 at local index 15. Chunk n above 0 is read from the resource
	 * name plus "." plus n.
	 */
	private static int seekChunk(int record) {
		int c = chunkCount - 1;
		while (c >= 0 && chunkStarts[c] > record) {
			--c;
		}

		if (currentChunk != c) {
			currentChunk = c;
			closeResource();
			if (currentChunk == 0) {
				String currentResourceCopy = currentResource;
				// Clears the name so openResource does not skip the reload because the name is
				// unchanged.
				currentResource = null;
				openResource(currentResourceCopy);
			} else {
				currentStream = openStream(currentResource + "." + currentChunk);
				loadEntryPositions();
			}
		} else if (currentStream == null) {
			if (currentChunk == 0) {
				String currentResourceCopy = currentResource;
				currentResource = null;
				openResource(currentResourceCopy);
			} else {
				currentStream = openStream(currentResource + "." + currentChunk);
			}
		}

		record -= chunkStarts[currentChunk];
		int position = entryPositions[record];
		// entryPositions must hold one more entry than the chunk has records, because each length
		// is the difference to the next position.
		int recordLength = entryPositions[record + 1] - entryPositions[record];

		if (bytesRead != position) {
			// The stream cannot rewind, so a record behind the read position is reached by
			// reopening the stream and skipping from zero.
			if (bytesRead > position) {
				// the record lies behind the current position, so reopen the stream
				closeStream();
				if (currentChunk == 0) {
					currentStream = openStream(currentResource);
				} else {
					currentStream = openStream(currentResource + "." + currentChunk);
				}
			} else {
				position -= bytesRead;
			}
			skipBytes(position);
		}

		seeking = false;
		// The record's first byte goes into currentByte, so the length returned is one less than
		// the stored record length.
		if (recordLength > 0) {
			currentByte = readUnsignedByte() & 0xff;
			--recordLength;
		}

		return recordLength;
	}

	static final byte[] readBytes(int record) {
		int recordLength = seekChunk(record);

		byte[] data = new byte[recordLength];
		readFully(data, 0, data.length);

		return data;
	}

	private static void skipBytes(int numBytes) {
		if (numBytes == 0) {
			return;
		}

		// The byte source adds to bytesRead directly here. The other path counts through
		// readFully.
		if (sourceType == STREAM_BYTES) {
			bytesRead += numBytes;
			try {
				while (numBytes > 0) {
					numBytes -= currentStream.skip(numBytes);
				}
			} catch (Exception e) { }
		} else {
			if (skipBuffer == null) {
				skipBuffer = new byte[256];
			}
			// read and discard the bytes in blocks of at most 256
			while (numBytes > 256) {
				readFully(skipBuffer, 0, 256);
				numBytes -= 256;
			}
			if (numBytes > 0) {
				readFully(skipBuffer, 0, numBytes);
			}
		}
	}

	private static int readUnsignedByte() {
		int b = 0;
		try {
			b = currentStream.read();
		} catch (Exception e) { }
		// Counts the byte even at end of stream, where read returns -1. readUnsignedShort then
		// yields 0xffff.
		++bytesRead;
		return b;
	}

	private static int readUnsignedShort() {
		return (readUnsignedByte() & 0xff)
		       | ( (readUnsignedByte() & 0xff) << 8);
	}

	private static  int readFully(byte[] buffer, int offset, int len) {
		int position = 0;
		int remaining = len;
		try {
			while (remaining > 0) {
				int count = currentStream.read(buffer, position, remaining);
				remaining -= count;
				position += count;
			}
		} catch (Exception e) { }
		// Adds the requested length even when a read fails.
		bytesRead += len;
		return len;
	}

	private static Object readObject(int position) {
		seekChunk(position);
		objectBytesRead = 0;
		Object data = readObjectStream(currentStream);
		// readObjectStream reads the stream directly, so its byte count has to be added to
		// bytesRead to keep later seeks aligned.
		bytesRead += objectBytesRead;
		return data;
	}

	private static void loadStringTable(String resourceName) {
		// Loaded once. Up to 255 entries of up to 255 bytes each, and the previous stream is
		// restored afterwards.
		if (recordData == null) {
			InputStream savedStream = currentStream;
			currentStream = openStream(resourceName);
			recordData = new byte[readUnsignedByte()][];
			for (int i = 0; i < recordData.length; ++i) {
				int length = readUnsignedByte();
				recordData[i] = new byte[length];
				readFully(recordData[i], 0, length);
			}
			try {
				currentStream.close();
			} catch (Exception e) { }
			currentStream = savedStream;
		}
	}

	static String getTableString(int strIndex) {
		// An index past the end gives "". A negative index is not checked.
		if (strIndex >= recordData.length) {
			return "";
		}

		try {
			return new String(recordData[strIndex], "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	static final int getScreenWidth() {
		return screenWidth;
	}

	static final int getScreenHeight() {
		return screenHeight;
	}

	static final int getPixelWidth() {
		return Sprite.pixelWidth;
	}

	static final void collectGarbage() {
		System.gc();
	}

	static final void setGraphicsColor(int color) {
		graphics.setColor(color);
	}

	private static void setRgbColor(int r, int g, int b) {
		// MIDP setColor ignores the high byte, so the alpha bits have no effect.
		graphics.setColor(0xff000000 | (r << 16) | (g << 8) | b);
	}

	private static int getClipTop() {
		return graphics.getClipY();
	}

	private static int getClipAreaHeight() {
		return graphics.getClipHeight();
	}

	private static int getClipAreaWidth() {
		return graphics.getClipWidth();
	}

	static final void setClipRect(int x, int y, int width, int height) {
		setClipOf(graphics, x, y, width, height);
	}

	static final int clipTopOf(Graphics anyGraphics) {
		return anyGraphics.getClipY();
	}

	static final int clipLeftOf(Graphics anyGraphics) {
		// Inverts the mapping in setClipOf, returning the logical y of the clip.
		return Sprite.pixelWidth - anyGraphics.getClipX() - anyGraphics.getClipWidth();
	}

	static final int clipHeightOf(Graphics anyGraphics) {
		return anyGraphics.getClipHeight();
	}

	static final int clipWidthOf(Graphics anyGraphics) {
		return anyGraphics.getClipWidth();
	}

	static final void clipRectOf(Graphics anyGraphics, int x, int y, int width, int height) {
		anyGraphics.clipRect(Sprite.pixelWidth - y - height, x, height, width);
	}

	/**
	 * Maps a logical rectangle onto the rotated device. With pixel width P, a rectangle at y 10
	 * with height 20 starts at device x P - 30, and logical x becomes device y.
	 */
	static final void setClipOf(Graphics anyGraphics, int x, int y, int width, int height) {
		anyGraphics.setClip(Sprite.pixelWidth - y - height, x, height, width);
	}

	static final boolean isNonNull(Graphics anyGraphics) {
		return anyGraphics != null;
	}

	static final void drawLineAt(int x1, int y1, int x2, int y2) {
		drawLineOn(graphics, x1, y1, x2, y2);
	}

	static final void drawLineOn(Graphics anyGraphics, int x1, int y1, int x2, int y2) {
		// Subtracts one more than the rectangle mapping because line endpoints are pixels, not
		// edges.
		anyGraphics.drawLine(Sprite.pixelWidth - y1 - 1, x1, Sprite.pixelWidth - y2 - 1, x2);
	}

	static final void fillRectHome(int x, int y, int width, int height) {
		fillBlockOn(graphics, x, y, width, height);
	}

	/**
	 * A new image is made on every call, and Image.createImage throws when the width or the
	 * height is zero or negative.
	 */
	static final void fillBlockOn(Graphics anyGraphics, int x, int y, int width, int height) {
		// fill through an off-screen image in the current color
		int deviceX = Sprite.pixelWidth - y - height;
		int deviceY = x;
		int deviceWidth = height;
		int deviceHeight = width;
		Image block = Image.createImage(deviceWidth, deviceHeight);
		Graphics blockGraphics = block.getGraphics();
		blockGraphics.setColor(anyGraphics.getColor());
		blockGraphics.fillRect(0, 0, deviceWidth, deviceHeight);
		// Anchor 0 is treated as TOP|LEFT by MIDP.
		anyGraphics.drawImage(block, deviceX, deviceY, 0);
	}

	static final void drawRectHome(int x, int y, int width, int height) {
		graphics.drawRect(screenHeight - y - height, x, height, width);
	}

	static final void fillArcAt(
	    int x,
	    int y,
	    int width,
	    int height,
	    int startAngle,
	    int arcAngle
	) {
		// Shifts angles by a quarter turn to match the rotated screen.
		graphics.fillArc(Sprite.pixelWidth - y - height, x, height, width, startAngle - 90, arcAngle);
	}

	static final void drawArcAt(
	    int x,
	    int y,
	    int width,
	    int height,
	    int startAngle,
	    int arcAngle
	) {
		graphics.drawArc(Sprite.pixelWidth - y - height, x, height, width, startAngle - 90, arcAngle);
	}

	static final void drawImageAt(Graphics g, Image img, int x, int y, int anchor, boolean tile) {
		try {
			// The tiled path draws onto graphics, not g. Exceptions from drawing are
			// swallowed.
			if (tile) {
				int width = img.getWidth();
				int height = img.getHeight();
				drawImageRegion(img, 0, 0, width, height, 0, x, y, anchor, true);
			} else {
				g.drawImage(img, x, y, anchor);
			}
		} catch (Exception e) {
		}
	}

	private static final void drawImageRegion(Image image, int x, int y, int width, int height, int transform, int destX, int destY, int anchor, boolean clip) {
		// convert the anchor to the rotated screen orientation
		int translatedAnchor = 0;
		// Maps MIDP anchors a quarter turn: LEFT to TOP, RIGHT to BOTTOM, TOP to RIGHT, BOTTOM to
		// LEFT, and the two centres swap.
		if ((anchor & 4) != 0) {
			translatedAnchor = 16;
		}
		if ((anchor & 8) != 0) {
			translatedAnchor |= 32;
		}
		if ((anchor & 16) != 0) {
			translatedAnchor |= 8;
		}
		if ((anchor & 32) != 0) {
			translatedAnchor |= 4;
		}
		if ((anchor & 1) != 0) {
			translatedAnchor |= 2;
		}
		if ((anchor & 2) != 0) {
			translatedAnchor |= 1;
		}

		// convert the transform to the rotated screen orientation
		if (transform == 0) {
			transform = 5;
		} else if (transform == 5) {
			transform = 3;
		} else if (transform == 3) {
			transform = 6;
		} else if (transform == 6) {
			transform = 0;
		} else if (transform == 2) {
			transform = 7;
		}

		// Trims the source region to the image bounds. The method returns without drawing if
		// nothing remains.
		if (x < 0) {
			width += x;
			x = 0;
		}
		if (x + width >= image.getWidth()) {
			width += (image.getWidth() - (x + width));
		}

		if (y < 0) {
			height += y;
			y = 0;
		}
		if (y + height >= image.getHeight()) {
			height += (image.getHeight() - (y + height));
		}

		if (height <= 0 || width <= 0) {
			return;
		}
		try {
			graphics.drawRegion(image, x, y, width, height, transform, Sprite.pixelWidth - destY, destX, translatedAnchor);
		} catch (Exception e) {
		}
	}

	static final void fillTriangleAt(int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.fillTriangle(screenHeight - y1, x1, screenHeight - y2, x2, screenHeight - y3, x3);
	}

	static final Image createRgbImage(int[] rgbData, int width, int height, boolean processAlpha) {
		return Image.createRGBImage(rgbData, width, height, processAlpha);
	}

	static final void drawRgb(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean isTransparent, int transform) {
		drawRgbFrame(g, rgbData, offset, scanlength, x, y, width, height, processAlpha, isTransparent, transform, -1, true);
	}

	static final void drawRgbFrame(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean isTransparent, int transform, int alpha, boolean rotate) {
		if (rotate) {
			// rotate the destination and the transform into screen orientation
			int deviceWidth = height;
			// When the transform already swaps axes, that swap is removed and both mirror bits are
			// flipped. Otherwise the swap bit is added. Both cases add a quarter turn for the
			// rotated screen.
			if ((transform & 4) != 0) {
				deviceWidth = width;
				transform &= ~4;
				if ((transform & 2) != 0) {
					transform &= ~2;
				} else {
					transform |= 2;
				}

				if ((transform & 1) != 0) {
					transform &= ~1;
				} else {
					transform |= 1;
				}
			} else {
				transform |= 4;
			}
			int temp = x;
			x = Sprite.pixelWidth - y - deviceWidth;
			y = temp;
		}

		if (transform != 0) {
			if ((transform & 4) != 0) {
				int temp = width;
				width = height;
				height = temp;
				// After an axis swap the row length of the pixel data equals the new width.
				scanlength = width;
			}
			rgbData = Sprite.transformPixels(rgbData, width, height, transform);
		}

		// The back buffer is bounded by the screen size with the two sides exchanged, matching the
		// rotated device orientation.
		if (g == bufferGraphics) {
			drawRgbClipped(g, screenHeight, screenWidth, rgbData, scanlength, offset % scanlength, offset / scanlength, x, y, width, height, processAlpha);
		} else {
			drawRgbClipped(g, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight(), rgbData, scanlength, offset % scanlength, offset / scanlength, x, y, width, height, processAlpha);
		}
	}

	private static void drawRgbClipped(
	    Graphics g,
	    int clipRight,
	    int clipBottom,
	    int[] rgbData,
	    int scanlength,
	    int srcX,
	    int srcY,
	    int x,
	    int y,
	    int width,
	    int height,
	    boolean processAlpha
	) {
		int translateX = g.getTranslateX();
		int translateY = g.getTranslateY();
		// Removes the translation so the clip tests compare absolute coordinates. Every return
		// path must restore it with translate(translateX, translateY).
		g.translate(-translateX, -translateY);
		x += translateX;
		y += translateY;
		srcX += srcY * scanlength;

		if (x >= clipRight || x + width <= 0 || y >= clipBottom || y + height <= 0) {
			g.translate(translateX, translateY);
			return;
		}

		// The second visibility test always uses the screen clip, even when g is another Graphics.
		int screenClipX = getClipTop();
		int screenClipY = clipLeftOf(graphics);
		int screenClipWidth = getClipAreaHeight();
		int screenClipHeight = getClipAreaWidth();
		if (screenClipX >= clipRight || screenClipX + screenClipWidth <= 0 || screenClipY >= clipBottom || screenClipY + screenClipHeight <= 0) {
			g.translate(translateX, translateY);
			return;
		}

		// x and/or y are negative so adjust the width, height and offset
		if (x <= 0) {
			srcX -= x;
			width += x;
			x = 0;
		}

		// amount of data runs off right edge of buffer
		if (x + width >= clipRight) {
			width = clipRight - x;
		}

		// amount of data runs off bottom edge of buffer

		if (y + height >= clipBottom) {
			height = clipBottom - y;
		}

		// amount of data runs off top edge of buffer

		if (y <= 0) {
			srcX -= y * scanlength;
			height += y;
			y = 0;
		}

		// move the visible data to the start of the array so the offset becomes 0
		if (srcX > 0) {
			int i = 0;
			int len = rgbData.length;
			for (int offset = srcX; offset < len; ++offset) {
				rgbData[i++] = rgbData[offset];
			}
			srcX = 0;
		}

		g.drawRGB(rgbData, srcX, scanlength, x, y, width, height, processAlpha);
		g.translate(translateX, translateY);
	}

	/**
	 * Little-endian. Returns the offset after the written bytes: writeShort(buf, 0, (short) 0x1234)
	 * stores 34 12 and returns 2.
	 */
	static int writeShort(byte[] dest, int off, short value) {
		dest[off++] = (byte)value;
		dest[off++] = (byte)(value >>> 8);

		return off;
	}

	static int writeInt(byte[] dest, int off, int value) {
		dest[off++] = (byte)value;
		dest[off++] = (byte)(value >>> 8);
		dest[off++] = (byte)(value >>> 16);
		dest[off++] = (byte)(value >>> 24);

		return off;
	}

	static short readShort(byte[] source, int off) {
		// The short cast sign-extends values of 0x8000 and above.
		return (short)((source[off++] & 0xff)
		               | ((source[off] & 0xff) << 8));
	}

	static int readInt(byte[] source, int offset) {
		return (source[offset++] & 0xff)
		       | ((source[offset++] & 0xff) << 8)
		       | ((source[offset++] & 0xff) << 16)
		       | ((source[offset] & 0xff) << 24);
	}

	/**
	 * The header's high nibble picks the element width: 0 for signed bytes, 1 for shorts, anything
	 * else for ints. Types 3 to 7 are arrays of nested objects read recursively. A nested width of
	 * 2 gives 2-D elements and any other width gives 3-D elements. For header 0x1A, width 1 and
	 * type 2 with a 16-bit count give an int array of sign-extended shorts. Any exception at this
	 * level returns null.
	 */
	private static Object readObjectStream(InputStream is) {
		Object data = null;
		try {
			// header: element width in the high bits, type in the low 3 bits, bit 3 selects a 16-bit count
			int header = readStreamByte(is);
			int width = header >> 4;
			int type = header & 0x07;
			int count = ( (header & 0x08) != 0) ? readStreamShort(is) : readStreamByte(is);
			Object[] elements;
			switch (type) {
			case 0:
				byte[] bytes = new byte[count];
				for (int i = 0; i < count; ++i) {
					bytes[i] = (byte)readStreamByte(is);
				}
				data = bytes;
				break;
			case 1:
				short[] shorts = new short[count];
				if (width == 0) for (int i = 0; i < count; ++i)
				shorts[i] = (byte)readStreamByte(is);
				else
					for (int i = 0; i < count; ++i)
						shorts[i] = (short)readStreamShort(is);
				data = shorts;
				break;
			case 2:
				int[] ints = new int[count];
				if (width == 0) for (int i = 0; i < count; ++i)
				ints[i] = (byte)readStreamByte(is);
				else if (width == 1) for (int i = 0; i < count; ++i)
				ints[i] = (short)readStreamShort(is);
				else
					for (int i = 0; i < count; ++i) {
						ints[i] = readStreamInt(is);
					}
				data = ints;
				break;
			default:
				switch (type & 0x03) {
				case 0:
					elements = (width == 2)
					           ? new byte[count][]
					           : new byte[count][][];
					break;
				case 1:
					elements = (width == 2)
					           ? new short[count][]
					           : new short[count][][];
					break;
				default:
					elements = (width == 2)
					           ? new int[count][]
					           : new int[count][][];
					break;
				}
				for (int i = 0; i < count; ++i) {
					elements[i] = readObjectStream(is);
				}
				data = elements;
				break;
			}

		} catch (Exception e) { }

		return data;
	}

	private static int readStreamByte(InputStream is)
	    throws IOException {
		int value = is.read();
		// Only bytes actually read are counted. End of stream adds nothing.
		if (value >= 0) {
			++objectBytesRead;
		}
		return value;
	}

	private static int readStreamShort(InputStream is)
	    throws IOException {
		return (readStreamByte(is) & 0xff)
		       | ((readStreamByte(is) & 0xff) << 8);
	}

	private static int readStreamInt(InputStream is)
	    throws IOException {
		return (readStreamByte(is) & 0xff)
		       | ((readStreamByte(is) & 0xff) << 8)
		       | ((readStreamByte(is) & 0xff) << 16)
		       | ((readStreamByte(is) & 0xff) << 24);
	}

	private static int readStreamFully(
	    InputStream is, byte[] data, int offset, int length) {
		int originalLength = length;
		int position = 0;
		try {
			while (length > 0) {
				int len = is.read(data, position, length);
				length -= len;
				position += len;
			}
		} catch (Exception e) { }
		// Counts the full requested length, whatever the reads returned.
		objectBytesRead += originalLength;
		return originalLength;
	}

    private static int loadBlock(InputStream stream)
    {
        int block = 0;
        try
        {
            block = readStreamByte(stream);
            stringCounts[block] = readStreamInt(stream);
            // The count is capped at 1024 because a string id keeps its index in only 10 bits.
            if (stringCounts[block] > 1024)
                stringCounts[block] = 1024;
            blockOffsets[block] = new int[stringCounts[block] + 1];
            for (int k = 1; k < stringCounts[block] + 1; k++)
                blockOffsets[block][k] = readStreamInt(stream);
            // The last offset is the total byte length of the block.
            blockData[block] = new byte[blockOffsets[block][stringCounts[block]]];
            readStreamFully(stream, blockData[block], 0, blockData[block].length);
        }
        catch (Exception e) {}
        // On any read error the arrays are left partly filled and the block index read so far is
        // returned, or 0 if none was read.
        return block;
    }

    private static void loadStrings(String resourceName, int slot)
    {
        // On the first call the tables do not exist yet. clearBlock returns early because
        // slotIndex is null.
        clearBlock(slot);
        openResource(resourceName);
        seekChunk(slot);
        if (slotIndex == null)
        {
            slotIndex = new int[32];
            for (int j = 0; j < 32; j++)
                slotIndex[j] = -1;
            blockData = new byte[32][];
            blockOffsets = new int[32][];
            stringCounts = new int[32];
            stringCache = new String[32][];
        }
        slotIndex[slot] = loadBlock(currentStream);
        closeResource();
        buildStringCache(slotIndex[slot]);
    }

    private static String decodeUtf8(byte[] bytes, int offset, int length)
    {
        // Each char takes at least one byte, so length chars always suffice.
        char[] chars = new char[length];
        int count = 0;
        int pos = offset;
        for (int end = offset + length; pos < end;)
            if ((bytes[pos] & 0x80) == 0)
                chars[count++] = (char)bytes[pos++];
            else if ((bytes[pos] & 0xe0) == 224 && pos + 2 < end && (bytes[pos + 1] & 0xc0) == 128 && (bytes[pos + 2] & 0xc0) == 128)
            {
                chars[count++] = (char)((bytes[pos] & 0xf) << 12 | (bytes[pos + 1] & 0x3f) << 6 | bytes[pos + 2] & 0x3f);
                pos += 3;
            }
            else
            {
                // A sequence that is malformed or cut off at the end makes the whole result "".
                if ((bytes[pos] & 0xc0) != 192 || pos + 1 >= end || (bytes[pos + 1] & 0xc0) != 128)
                    return "";
                chars[count++] = (char)((bytes[pos] & 0x1f) << 6 | bytes[pos + 1] & 0x3f);
                pos += 2;
            }

        return new String(chars, 0, count);
    }

    private static String getText(int id)
    {
        // The id packs the block into the upper bits, so 2051 = 2*1024 + 3 gives block 2, string
        // 3.
        int block = id >> 10;
        id &= 0x3ff;
        if (stringCache != null && stringCache[block] != null)
            return stringCache[block][id];
        try
        {
            int length;
            // Entry 0 of each offsets array stays 0, so string n spans from offset n to offset
            // n+1. A zero-length string comes back as null, not "".
            if ((length = blockOffsets[block][id + 1] - blockOffsets[block][id]) == 0)
                return null;
            if (!encoding.equals("UTF-8"))
                return new String(blockData[block], blockOffsets[block][id], length, encoding);
            return decodeUtf8(blockData[block], blockOffsets[block][id], length);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static void buildStringCache(int block)
    {
        if (stringCounts[block] == 0)
            return;
        String[] strings = new String[stringCounts[block]];
        for (int j = 0; j < stringCounts[block]; j++)
            strings[j] = getText(j + (block << 10));

        stringCache[block] = strings;
        blockOffsets[block] = null;
        blockData[block] = null;
        System.gc();
    }

    private static void clearBlock(int slot)
    {
        if (slotIndex == null)
            return;
        int block;
        if ((block = slotIndex[slot]) == -1)
            return;
        if (stringCache[block] != null)
        {
            for (int k = 0; k < stringCounts[block]; k++)
                stringCache[block][k] = null;

            stringCache[block] = null;
        }
        blockOffsets[block] = null;
        blockData[block] = null;
        stringCounts[block] = 0;
        slotIndex[slot] = -1;
    }

    // Replaces each "%sN" (N = 0..9) with args[N].
    private static String formatString(String format, String[] args)
    {
        String result = "";
        int pos;
        // For example, "Hi %s0, %s1" with {"A","B"} becomes "Hi A, B".
        if ((pos = format.indexOf('%')) < 0)
            return format;
        int copyFrom = 0;
        pos = 0;
        do
        {
            // A '%' as the last char is copied as is, and "%s" not followed by a digit is also
            // left in the text.
            if ((pos = format.indexOf('%', pos)) < 0 || pos == format.length() - 1)
            {
                result = result + format.substring(copyFrom);
                pos = -1;
            }
            else if (format.charAt(pos + 1) == 's')
            {
                int argIndex = -1;
                if (pos + 2 < format.length())
                    argIndex = format.charAt(pos + 2) - 48;
                if (argIndex < 0 || argIndex > 9)
                {
                    pos++;
                }
                else
                {
                    result = result + format.substring(copyFrom, pos);
                    // args needs more than N entries for every "%sN" used.
                    result = result + args[argIndex];
                    copyFrom = pos + 3;
                    pos = copyFrom;
                }
            }
            else
            {
                pos++;
            }
        } while (pos >= 0);
        return result;
    }

    private static void closeStore()
    {
        if (recordStore == null)
            return;
        try
        {
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException e) { }
        recordStore = null;
    }

    private static void openStore(String name) throws RecordStoreException
    {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    private static byte[] readRecords(String name)
    {
        boolean done = false;
        int storeCount = 0;
        int totalSize = 0;
        try
        {
            while (!done)
            {
                // The store is opened with create set, so a missing store is created empty and
                // ends the count. Any exception also ends counting, keeping the totals so far.
                openStore(name + storeCount);
                if (recordStore.getNumRecords() > 0)
                {
                    totalSize += recordStore.getRecordSize(1);
                    storeCount++;
                }
                else
                {
                    done = true;
                }
                closeStore();
            }
        }
        catch (Exception e) { }
        // The result is null when no chunk holds data.
        if (totalSize > 0)
        {
            byte[] data = new byte[totalSize];
            int offset = 0;
            for (int store = 0; store < storeCount; store++)
            {
                byte[] chunk = readRecord(name + store);
                System.arraycopy(chunk, 0, data, offset, chunk.length);
                offset += chunk.length;
            }

            return data;
        }
        return null;
    }

    private static byte[] readRecord(String name)
    {
        byte[] data = null;
        try
        {
            openStore(name);
            if (recordStore.getNumRecords() > 0)
                data = recordStore.getRecord(1);
        }
        catch (RecordStoreException e)
        {
            data = null;
        }
        closeStore();
        return data;
    }

    // Splits the data into chunks of 8 bytes, each kept in its own numbered record store.
    private static void writeRecords(String name, byte[] data)
    {
        int offset = 0;
        int remaining = data.length;
        int store = 0;
        while (remaining > 0)
        {
            // For example, 20 bytes go to stores name0 (bytes 0-7), name1 (8-15) and name2 (16-19).
            // Empty input writes no store.
            int length = 8 < remaining ? 8 : remaining;
            try
            {
                openStore(name + store);
                if (recordStore.getNumRecords() > 0)
                    recordStore.setRecord(1, data, offset, length);
                else
                    recordStore.addRecord(data, offset, length);
            }
            catch (RecordStoreException e) { }
            closeStore();
            offset += 8;
            remaining -= 8;
            store++;
        }
        // The stores of a longer earlier save go, up to the first one missing, so that
        // readRecords stops at the end of this data.
        try
        {
            for (;; store++)
                RecordStore.deleteRecordStore(name + store);
        }
        catch (RecordStoreException e) { }
    }

    public static void fillGradient(int x, int y, int width, int height, int fromColor, int toColor, int direction)
    {
        int startRed = fromColor >> 16 & 0xff;
        int startGreen = fromColor >> 8 & 0xff;
        int startBlue = fromColor & 0xff;
        int deltaRed = (toColor >> 16 & 0xff) - startRed;
        int deltaGreen = (toColor >> 8 & 0xff) - startGreen;
        int deltaBlue = (toColor & 0xff) - startBlue;
        int right = (x + width) - 1;
        int bottom = (y + height) - 1;
        int red = startRed << 16;
        int green = startGreen << 16;
        int blue = startBlue << 16;
        // Channels step in 16.16 fixed point. 4 draws columns right to left, 8 left to right, 16
        // rows bottom to top, and 32 rows top to bottom. Any other value draws nothing. Colour
        // fromColor is used for the first line drawn.
        if (direction == 4)
        {
            int span = right > x ? right - x : 1;
            // A width of 1 draws its one column in colour fromColor. For example, red going from 0
            // to 255 over 256 columns gives a step of (255<<16)/255 = 65536, so red rises by one
            // level per column.
            int redStep = (deltaRed << 16) / span;
            int greenStep = (deltaGreen << 16) / span;
            int blueStep = (deltaBlue << 16) / span;
            for (int column = right; column >= x; column--)
            {
                setRgbColor(red >> 16, green >> 16, blue >> 16);
                drawLineAt(column, y, column, bottom);
                red += redStep;
                green += greenStep;
                blue += blueStep;
            }

        }
        else if (direction == 8)
        {
            int span = right > x ? right - x : 1;
            int redStep = (deltaRed << 16) / span;
            int greenStep = (deltaGreen << 16) / span;
            int blueStep = (deltaBlue << 16) / span;
            for (int column = x; column <= right; column++)
            {
                setRgbColor(red >> 16, green >> 16, blue >> 16);
                drawLineAt(column, y, column, bottom);
                red += redStep;
                green += greenStep;
                blue += blueStep;
            }

        }
        else if (direction == 16)
        {
            int span = bottom > y ? bottom - y : 1;
            int redStep = (deltaRed << 16) / span;
            int greenStep = (deltaGreen << 16) / span;
            int blueStep = (deltaBlue << 16) / span;
            for (int row = bottom; row >= y; row--)
            {
                setRgbColor(red >> 16, green >> 16, blue >> 16);
                drawLineAt(x, row, right, row);
                red += redStep;
                green += greenStep;
                blue += blueStep;
            }

        }
        else if (direction == 32)
        {
            int span = bottom > y ? bottom - y : 1;
            int redStep = (deltaRed << 16) / span;
            int greenStep = (deltaGreen << 16) / span;
            int blueStep = (deltaBlue << 16) / span;
            for (int row = y; row <= bottom; row++)
            {
                setRgbColor(red >> 16, green >> 16, blue >> 16);
                drawLineAt(x, row, right, row);
                red += redStep;
                green += greenStep;
                blue += blueStep;
            }

        }
    }

private static int commandSize(int id) {
    // Ids start at 100, so 100 maps to index 0.
    return Updatable.COMMAND_SIZES[id - 100];
}

/**
 * Only the first entry with a matching id is removed. An unknown id changes nothing.
 */
private static void removeActiveSprite(int id) {
    for (int i = 0; i < trackedCount; i++) {
        if (trackedTracks[i] == id) {
            gameDataSlots[i].setScale(65536);
            // Its script no longer drives it, so it moves by itself again.
            gameDataSlots[i].setScripted(false);
            // -86065491 marks a sprite with no saved action. Otherwise the high and low halves
            // are passed to startAction as they stand.
            if (gameDataSlots[i].actionCode != -86065491) {
                gameDataSlots[i].startAction(gameDataSlots[i].getAnimation(), gameDataSlots[i].actionCode & ~0xffff, gameDataSlots[i].actionCode & 0xffff);
            } else if (gameDataSlots[i] == GameData.controlled && (GameData.controlled.animState == 65536 || GameData.controlled.animState == 131072)) {
                gameDataSlots[i].setTarget(-1);
                int height = gameDataSlots[i].getHeight();
                gameDataSlots[i].setY(gameDataSlots[i].groundY - height);
                gameDataSlots[i].stop();
                gameDataSlots[i].setAnimation(65536, 0);
            }
            if (gameDataSlots[i].hasFlag(14)) {
                gameDataSlots[i].setMode(0);
            }
            // Shift the remaining entries down over the removed one.
            for (int j = i; j < trackedCount; j++) {
                // Stopping at the last slot keeps j + 1 inside the arrays when the list is full.
                if (j == maxTracked - 1) {
                    gameDataSlots[j] = null;
                    trackedTracks[j] = 0;
                    break;
                }
                gameDataSlots[j] = gameDataSlots[j + 1];
                trackedTracks[j] = trackedTracks[j + 1];
            }
            trackedCount--;
            gameDataSlots[trackedCount] = null;
            return;
        }
    }
}

public static void clearActiveSprites() {
    // Removing from the end means no entries need shifting.
    while (trackedCount > 0) {
        removeActiveSprite(trackedTracks[trackedCount - 1]);
    }
    trackedCount = 0;
}

GameCanvas(Object midletObject, Object displayObject) {
    instance = this;
    loopState = -1;
    painting = true;
    midlet = (MIDlet) midletObject;
    display = (Display) displayObject;
    setFullScreen();
    fallbackKeyMap = new Hashtable();
    keyCodeMap = new Hashtable();
    keyCodeMap.put(new Integer(48), new Integer(6));
    keyCodeMap.put(new Integer(49), new Integer(7));
    keyCodeMap.put(new Integer(50), new Integer(1));
    keyCodeMap.put(new Integer(51), new Integer(9));
    keyCodeMap.put(new Integer(52), new Integer(3));
    keyCodeMap.put(new Integer(53), new Integer(5));
    keyCodeMap.put(new Integer(54), new Integer(4));
    keyCodeMap.put(new Integer(55), new Integer(13));
    keyCodeMap.put(new Integer(56), new Integer(2));
    keyCodeMap.put(new Integer(57), new Integer(15));
    keyCodeMap.put(new Integer(35), new Integer(17));
    keyCodeMap.put(new Integer(42), new Integer(16));
    keyCodeMap.put(new Integer(Drawable.CMD_SELECT), new Integer(18));
    keyCodeMap.put(new Integer(Drawable.CMD_BACK), new Integer(19));
    fallbackKeyMap.put(new Integer(-5), new Integer(5));
    fallbackKeyMap.put(new Integer(-1), new Integer(1));
    fallbackKeyMap.put(new Integer(-2), new Integer(2));
    fallbackKeyMap.put(new Integer(-3), new Integer(3));
    fallbackKeyMap.put(new Integer(-4), new Integer(4));
    loopStartTime = System.currentTimeMillis();
    lastFrameMark = loopStartTime;
    // Later puts replace the earlier keypad entries. These remap 2, 4, 6, 8 and 5 to 8, 10, 12, 14
    // and 11, so this must stay after the keyCodeMap.put calls.
    putKeyMapping(false, 50, 8);
    putKeyMapping(false, 52, 10);
    putKeyMapping(false, 54, 12);
    putKeyMapping(false, 56, 14);
    putKeyMapping(false, 53, 11);
    mode = 1;
    previousState = -1;
    pendingMode = -1;
    modeChangePending = false;
    enterPending = true;
    stateFrames = 0;
    stateTime = 0;
    Sprite.setBaseLayer(2);
}

public final void paint(Graphics g) {
    if (needsInitialClear) {
        graphics = g;
        g.setColor(0);
        paintRegion(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        needsInitialClear = false;
    }
    currentGraphics = g;
    // painting starts true in the constructor and is only cleared by run(), so paint does nothing
    // until the loop has been scheduled. It also blocks a second paint while one is in progress.
    if (appPaused || painting) {
        return;
    }
    painting = true;
    int i = 0;
    // Each frame copies the live key bytes into the snapshot that the isKey* queries read, then
    // ages them. A released key (negative) goes back to 0, and a held key counts up and stops at
    // 126.
    for (; i < keyCount; i++) {
        keySnapshot[i] = keyStates[i];
        if (keyStates[i] != 0) {
            if (keyStates[i] < 0) {
                keyStates[i] = 0;
            } else if (keyStates[i] < 126) {
                keyStates[i]++;
                // Indexes 18 and up are made one-shot. A press reads as 1 in this frame's
                // snapshot, then is negated, so the next frame reads it as released whatever the
                // physical key does. keyReleased then finds a non-positive value and leaves it
                // alone.
                if (i >= 18) {
                    keyStates[i] = (byte) -keyStates[i];
                }
            }
        }
    }
    lastFrameTime = System.currentTimeMillis();
    resultFrames++;
    // Any exception in a frame sets loopState to -1. The next run() then skips rescheduling,
    // frees the buffers and destroys the MIDlet.
    try {
        bufferGraphics = g;
        graphics = g;
        if (forceRedraw) {
            highlightedRow = -1;
        }
        long lastTimeDelta = System.currentTimeMillis() - timestamp;
        timestamp = System.currentTimeMillis();
        // A long gap between frames is treated like the app having been hidden.
        if (lastTimeDelta > 3000L) {
            hideNotify();
            showNotify();
        }
        // Game logic always advances by a fixed 62 ms step, whatever the real gap was.
        frameDelta = 62;
        if (forceRedraw) {
            pointerReleased(0, 0);
        }
        if (modeChangePending) {
            handleMenuState(3);
            modeChangePending = false;
            enterPending = true;
            previousState = mode;
            mode = pendingMode;
            pendingMode = -1;
        }
        if (enterPending) {
            enterPending = false;
            stateFrames = 0;
            stateTime = 0;
            handleMenuState(0);
        }
        if (menuHidden) {
            int pressed = findKeyJustReleased();
            if (messageType == 1 && transitionType != 3) {
                if (pressed == 2 || pressed == 14 || pressed == 1 || pressed == 8) {
                    dialogChoice = (dialogChoice + 1) % 2;
                    highlightedRow = dialogChoice;
                    needsRedraw = true;
                }
            }
            if (pressed == 18 || pressed == 5 || pressed == 11) {
                transitionType = 3;
                dialogAnswered = true;
            }
            if (messageType == 1 && messageFlag && pressed == 19) {
                dialogAnswered = true;
                transitionType = 3;
                dialogChoice = 2;
            }
            updateTransition(true);
            if (!menuHidden) {
                clearKeyStates();
                handleMenuState(1);
            }
        } else {
            handleMenuState(1);
        }
        stateFrames++;
        stateTime += frameDelta;
        Assets.updateAll();
        if (forceRedraw) {
            if (mode == 18) {
                hudDirty = true;
            }
        }
        if (menuHidden) {
            handleMenuState(2);
            needsRedraw = true;
            // The clip grows from the centre as menuAnimFrame rises. For example, 150 gives a
            // 200-pixel-wide strip starting at x = 100.
            int clipWidth = screenWidth * menuAnimFrame / 300;
            setClipRect(screenWidth - clipWidth >> 1, 0, clipWidth, screenHeight);
            int y = GameConstants2.labelY;
            int down = messageHeight + 32;
            if (messageType == 0) {
                setClipRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                if (!isScriptRunning()) {
                    graphics.setColor(0);
                    fillRectHome(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                }
                sprites[78].setPalette(0);
                if (mode == 25) {
                    sprites[78].drawString(graphics, text, screenWidth >> 1, y, 3);
                } else {
                    sprites[78].drawString(graphics, text, screenWidth >> 1, y, 3);
                }
                // Bit 0x200 flips every 512 ms, which makes the prompt blink.
                if ((System.currentTimeMillis() & 0x200L) != 0L) {
                    drawSpriteText(78, 0, getText(81), screenWidth >> 1, GameConstants.PROMPT_Y - 15, 3);
                }
            } else if (messageType == 1) {
                down += 112;
                graphics.setColor(0);
                fillRectHome(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                graphics.setColor(14674670);
                fillRectHome(2, GameConstants2.boxY - 1, GameConstants2.boxWidth + 2, GameConstants2.boxHeight + 2);
                graphics.setColor(2171169);
                fillRectHome(3, GameConstants2.boxY, GameConstants2.boxWidth, GameConstants2.boxHeight);
                int textY = y - (down >> 1) + 16 + (messageHeight >> 1);
                sprites[78].setPalette(0);
                text = sprites[78].wrap(dialogText, GameConstants2.textWidth - 12);
                sprites[78].setPalette(1);
                sprites[78].drawString(graphics, text, screenWidth >> 1, textY + 25, 3);
                sprites[78].measure(getText(6));
                menuSprite.drawFrame(graphics, highlightedRow == 0 ? 61 : 60, GameConstants.menuX, 150, 3);
                menuSprite.drawFrame(graphics, highlightedRow == 1 ? 61 : 60, GameConstants.menuX + 160, 150, 3);
                sprites[78].drawString(graphics, getText(6), GameConstants.menuX, 150, 3);
                sprites[78].drawString(graphics, getText(7), GameConstants.menuX + 160, 150, 3);
                if (messageDirty) {
                    listRows = 2;
                    listStartX = menuSprite.getX(36);
                    listStartY = menuSprite.getY(36);
                    messageDirty = false;
                }
            }
            needsRedraw = true;
            // The current offsets are saved, replaced while the overlay is drawn, and restored
            // afterwards. The restored pair is swapped when Commandable.ROTATED is set.
            int savedX = checkpointX;
            int savedY = checkpointY;
            boolean savedFlag = levelFailed;
            if (messageType == 1) {
                if (messageFlag) {
                    setOffsets(0, 2, true);
                } else {
                    setOffsets(0, -1, true);
                }
            } else {
                setOffsets(1, -1, true);
            }
            if (Commandable.ROTATED) {
                setOffsets(savedY, savedX, savedFlag);
            } else {
                setOffsets(savedX, savedY, savedFlag);
            }
            needsRedraw = false;
        } else {
            handleMenuState(2);
        }
        buildMenu();
        // Buttons are drawn from last to first.
        for (i = buttons.size() - 1; i >= 0; i--) {
            ((Button) buttons.elementAt(i)).draw(graphics);
        }
        if (mode == 18) {
            if (pointerX >= 0 && touchArea != -333 && GameData.selectedId != -1) {
                if (!(pointerState != 1 && pointerState != 2 || pointerY < 190 || pointerY > 250 || pointerX < 250 || pointerX > 310)) {
                    menuSprite.drawFrame(graphics, 10, 0, 0, 0);
                } else {
                    menuSprite.drawFrame(graphics, 9, 0, 0, 0);
                }
            }
            int iconFrame;
            if (gameData.stats[35] == 0) {
                iconFrame = 3;
            } else if (gameData.stats[35] == 1) {
                iconFrame = 1;
            } else {
                iconFrame = 0;
            }
            if (!isScriptRunning()) {
                sprites[66].drawFrame(graphics, iconFrame, GameConstants.rightX - 30, 16, 0);
            }
        }
        if (pendingAsset != -1 && (mode == 18 || mode == 28)) {
            assets.loadAsset(pendingAsset);
            assets.hasPending();
            assets.update(frameDelta);
        }
        // hideTimer counts down by frameDelta and settles at -1 once spent, forcing redraws while
        // it runs.
        if (hideTimer > 0) {
            needsRedraw = true;
            hideTimer -= frameDelta;
        } else {
            hideTimer = -1;
        }
    } catch (Exception e) {
        loopState = -1;
    }
    painting = false;
    currentGraphics = null;
}

private void simulateKeyPress(int keyCode, boolean fromKeyRepeat) {
    // The flag is lowered only for the call, so the synthetic event gets through, and then put
    // back, so the phone's keys work as before.
    boolean blocked = keysBlocked;
    keysBlocked = false;
    keyPressed(keyCode);
    keysBlocked = blocked;
}

private void simulateKeyRelease(int keyCode, boolean fromKeyRepeat) {
    boolean blocked = keysBlocked;
    keysBlocked = false;
    keyReleased(keyCode);
    keysBlocked = blocked;
}

protected final void keyPressed(int keyCode) {
    if (keysBlocked) {
        return;
    }
    byte index = keyIndexFor(keyCode);
    // Repeat presses while held are ignored. A press that arrives while the key still reads
    // released restarts the count at 1, so isKeyJustPressed fires again.
    if (keyStates != null && keyStates[index] <= 0) {
        if (keyStates[index] < 0) {
            keyStates[index] = 0;
        }
        if (keyStates[index] < 126) {
            keyStates[index]++;
        }
    }
}

protected final void keyReleased(int keyCode) {
    if (keysBlocked) {
        return;
    }
    byte index = keyIndexFor(keyCode);
    // Negating keeps the hold length. For example, 5 becomes -5, which reads as just released for
    // one frame before paint clears it.
    if (keyStates != null && keyStates[index] > 0) {
        keyStates[index] = (byte) -keyStates[index];
    }
}

public final void hideNotify() {
    hideTimer = 8000;
    pauseGame();
    handleMenuState(5);
}

public final void showNotify() {
    needsRedraw = true;
    if (dialogId == 71) {
        dialogChoice = 0;
    } else if (transitionType != 3) {
        dialogChoice = 1;
    }
    resumeGame();
    handleMenuState(4);
}

public static void setActiveScene(GameData scene) {
    activeScene = scene;
}

protected final void startLoop() {
    // A non-negative loopState means the loop is already scheduled, so a second call does
    // nothing.
    if (loopState >= 0) {
        return;
    }
    screenWidth = GameConstants.SCREEN_WIDTH;
    screenHeight = GameConstants.SCREEN_HEIGHT;
    // The key arrays exist only from here on. isKeyDown and the other key queries need startLoop
    // to have run first.
    keySnapshot = new byte[keyCount];
    keyStates = new byte[keyCount];
    long ms = System.currentTimeMillis();
    if (random == null) {
        random = new Random(ms);
    } else {
        random.setSeed(ms);
    }
    loopState = 0;
    if (display != null) {
        display.callSerially(this);
    }
}

protected static void pauseGame() {
    // The guard means assets are released only once per pause.
    if (!appPaused) {
        appPaused = true;
        Assets.releaseAll();
    }
}

protected final void resumeGame() {
    if (appPaused) {
        // All timers are reset together so the time spent paused is never counted as frame time.
        // Keys held across the pause are dropped.
        lastFrameTime = loopStartTime = lastFrameMark = System.currentTimeMillis();
        appPaused = false;
        setFullScreen();
        forceRedraw = true;
        if (!painting) {
            repaint();
        }
        clearKeyStates();
    }
}

public final void sizeChanged(int w, int h) {
}

private void setFullScreen() {
    setFullScreenMode(true);
    if (display != null) {
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }
}

protected static final void exitGame() {
    loopState = -1;
}

public final void run() {
    try {
        painting = false;
        if (loopState >= 0) {
            if (!appPaused) {
                repaint();
                forceRedraw = false;
                long currentTimeMillis = System.currentTimeMillis();
                // Taking the minimum keeps the elapsed time from going negative if the clock steps
                // backwards.
                lastFrameMark = Math.min(lastFrameMark, currentTimeMillis);
                if (loadingMode >= 0) {
                    if (loadingMode == 0) {
                        Thread.yield();
                    } else {
                        Thread.sleep(loadingMode);
                    }
                } else {
                    // The thread sleeps for whatever is left of the 62 ms period, at least 1 ms.
                    // For example, 20 ms of work gives a 42 ms sleep. A loadingMode of 0 or more
                    // overrides this.
                    Thread.sleep(Math.max(1L, framePeriod - (currentTimeMillis - lastFrameMark)));
                }
                lastFrameMark = System.currentTimeMillis();
            } else {
                lastFrameMark = Math.min(lastFrameMark, System.currentTimeMillis());
                Thread.sleep(1L);
            }
            display.callSerially(this);
            return;
        }
    } catch (Exception e) {
        loopState = -1;
    }
    keySnapshot = null;
    keyStates = null;
    recordData = null;
    System.gc();
    midlet.notifyDestroyed();
}

private static void putKeyMapping(boolean n, int keyCode, int keyMapValue) {
    Integer key = new Integer(keyCode);
    if (keyCodeMap.get(key) != null) {
        keyCodeMap.remove(key);
    }
    keyCodeMap.put(key, new Integer(keyMapValue));
}

private static byte keyIndexFor(int keyCode) {
    Integer key = new Integer(keyCode);
    if (keyCodeMap == null) {
        return 0;
    }
    Integer i;
    if ((i = (Integer) keyCodeMap.get(key)) != null) {
        return i.byteValue();
    }
    // fallbackKeyMap is consulted only when the primary map has no entry. Unmapped codes, and
    // calls made before the maps exist, fall into slot 0.
    if ((i = (Integer) fallbackKeyMap.get(key)) != null) {
        return i.byteValue();
    }
    return 0;
}

public static void clearKeyStates() {
    if (keySnapshot == null || keyStates == null) {
        return;
    }
    for (int i = 0; i < keyCount; i++) {
        keySnapshot[i] = keyStates[i] = 0;
    }
}

public static boolean isKeyDown(int i) {
    return keySnapshot[i] > 0;
}

/**
 * This scans from the top, so when several keys qualify the highest index wins.
 */
private static int findKeyJustPressed() {
    int i = keyCount;
    while (--i >= 0) {
        if (keySnapshot[i] == 1) {
            return i;
        }
    }
    return -1;
}

public static int findKeyJustReleased() {
    int i = keyCount;
    while (--i >= 0) {
        if (keySnapshot[i] < 0) {
            return i;
        }
    }
    return -1;
}

public static boolean isKeyJustPressed(int i) {
    return keySnapshot[i] == 1;
}

public static boolean isKeyJustReleased(int i) {
    return keySnapshot[i] < 0;
}

/**
 * The products wrap silently on 32-bit overflow.
 */
static final int dotProduct(int x1, int y1, int x2, int y2) {
    return x1 * x2 + y1 * y2;
}

static int randomRange(int a, int b) {
    if (b != a) {
        int r;
        if ((r = random.nextInt()) < 0) {
            r = -r;
        }
        // When b is greater than a, the result runs from a up to b - 1. When a equals b, b is
        // returned.
        return r % (b - a) + a;
    }
    return b;
}

/**
 * Integer division truncates. With a resolution of 1024, 90 degrees gives 256.
 */
static final int degreesToAngle(int degrees) {
    return degrees * trigResolution / 360;
}

static final int cosineOf(int theta) {
    return sineOf(quarterTurn - theta);
}

static int sineOf(int theta) {
    int x = theta;
    int index;
    if (x < 0) {
        x = -x;
    }
    // The mask needs fullTurn to be a power of two. With a resolution of 1024 the turns are 256,
    // 512, 768 and 1024. sinTable holds a quarter wave of quarterTurn + 1 entries, and the other
    // quadrants mirror it by index and sign.
    if ((index = x & fullTurn - 1) <= quarterTurn) {
        return sinTable[index];
    }
    if (index < halfTurn) {
        index = halfTurn - index;
        return -sinTable[index];
    }
    if (index <= threeQuarterTurn) {
        index -= halfTurn;
        return -sinTable[index];
    }
    index = fullTurn - index;
    return sinTable[index];
}

/**
 * This returns cosine over sine, scaled by 256. A zero sine returns Integer.MAX_VALUE instead of
 * dividing.
 */
static int tangentOf(int theta) {
    int sine;
    if ((sine = sineOf(theta)) == 0) {
        return Integer.MAX_VALUE;
    }
    return (cosineOf(theta) << 8) / sine;
}

/**
 * Each branch brings the index into 64..255 (0..255 for small inputs), so sqrtTable needs at least
 * 256 entries. The result shift is always half the input shift relative to the value >> 4 base
 * case, so multiplying the input by 4 doubles the result. Negative input returns 0.
 */
static int squareRoot(int value) {
    if (value >= 65536) {
        if (value >= 16777216) {
            if (value >= 268435456) {
                if (value >= 1073741824) {
                    return sqrtTable[value >> 24] << 8;
                }
                return sqrtTable[value >> 22] << 7;
            }
            if (value >= 67108864) {
                return sqrtTable[value >> 20] << 6;
            }
            return sqrtTable[value >> 18] << 5;
        }
        if (value >= 1048576) {
            if (value >= 4194304) {
                return sqrtTable[value >> 16] << 4;
            }
            return sqrtTable[value >> 14] << 3;
        }
        if (value >= 262144) {
            return sqrtTable[value >> 12] << 2;
        }
        return sqrtTable[value >> 10] << 1;
    }
    if (value >= 256) {
        if (value >= 4096) {
            if (value >= 16384) {
                return sqrtTable[value >> 8];
            }
            return sqrtTable[value >> 6] >> 1;
        }
        if (value >= 1024) {
            return sqrtTable[value >> 4] >> 2;
        }
        return sqrtTable[value >> 2] >> 3;
    }
    if (value >= 0) {
        return sqrtTable[value] >> 4;
    }
    return 0;
}

/**
 * This is 8.8 fixed point with rounding, since it adds half of 256 before the shift. For example,
 * multiplyFixed(10, 384) = (3840 + 128) >> 8 = 15.
 */
static int multiplyFixed(int quantity, int fixedPointValue) {
    return (int) ((quantity * (long) fixedPointValue + (sineScale >> 1)) >> 8);
}

/**
 * The dividend is shifted one bit further than 8.8 so the final shift can round. For example,
 * divideFixed(3, 2) = ((3 << 9) / 2 + 1) >> 1 = 384, which is 1.5. A zero divisor throws
 * ArithmeticException.
 */
static int divideFixed(int dividend, int divisor) {
    return (int) (((long) dividend << 8 << 1) / divisor + 1L) >> 1;
}

static final int absolute(int x) {
    return Math.abs(x);
}

static final int maxClamp(int x, int max) {
    return Math.max(x, 720);
}

private static void loadEntryPositions() {
    int n;
    // The last chunk has no following start, so its length runs to resourceEntryCount. The loop
    // reads n + 1 values, one more than the entry count.
    if (currentChunk == chunkCount - 1) {
        n = resourceEntryCount - chunkStarts[currentChunk];
    } else {
        n = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
    }
    entryPositions = new int[n + 1];
    for (int i = 0; i < n + 1; i++) {
        // Java evaluates operands left to right, so the four bytes are read low byte first and
        // form a little-endian 32-bit value. For example, 10 00 00 00 gives 16.
        entryPositions[i] = (readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8) | ((readUnsignedByte() & 255) << 16 | (readUnsignedByte() & 255) << 24);
    }
}

    /**
     * Only one action can wait at a time. A second call before the first is handled replaces it,
     * and nothing here clears modeChangePending.
     */
    public static void setPendingCommand(int nextMode) {
        pendingMode = nextMode;
        modeChangePending = true;
    }

}
