import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All state is held in static fields, so every MainCanvas object shares one set of values. The
 * static block below sets the starting values once, when the class is first initialised.
 */
public final class MainCanvas extends Canvas implements Commandable, GameConstants, Drawable, Updatable, Runnable, Listener, GameConstants2, Resettable {
    private static int currentState;
    public static int nextState;
    private static int pendingAction;
    public static boolean actionPending;
    private static boolean paused;
    private static int previousState;
    private static int stateTimer;
    private static boolean firstFrame;
    private static int selectedIndex;
    private static int hoverIndex;
    private static boolean menuOpen;
    private static int[] menuItems;
    private static int[] pauseMenuItems;
    private static int[] mainMenuItems;
    private static int[] optionsMenuItems;
    private static int[] helpMenuItems;
    private static int[] extendedHelpMenuItems;
    private static String[] levelResourcePaths;
    private static String[] tilesetResourcePaths;
    private static byte[] settingsData;
    public static byte[] saveData;
    private static int settingsVersion;
    private static byte[] resourceBuffer;
    private static int resourceOffset;
    private static int[] textOffsets;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static boolean soundLoaded;
    private static boolean musicLoaded;
    private static boolean audioReady;
    private static int soundVolume;
    private static int musicTrack;
    private static byte[] soundData;
    private static Sprite[] playerSprites;
    private static int playerCount;
    public static int cameraX;
    public static int cameraY;
    private static int animationFrame;
    private static int animationStep;
    private static byte[] mapData;
    private static short[] tileMap;
    private static byte[] tileFlags;
    private static int[] confirmMenuItems;
    private static int[] soundMenuItems;
    private static int[] controlsMenuItems;
    private static int[] yesNoMenuItems;
    private static int[] inGameMenuItems;
    private static int[] gameOverMenuItems;
    private static int[] creditsLines;
    private static int[] titleMenuItems;
    private static int[] continueMenuItems;
    private static int[] difficultyMenuItems;
    private static int[] shopMenuItems;
    private static int[] inventoryMenuItems;
    private static int[] okBackMenuItems;
    private static int[] emptyMenuItems;
    private static int[] menuItemBuffer;
    private static int[] menuItemOffsets;
    private static int[] menuItemWidths;
    public static int menuSelection;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int[] activeMenuItems;
    private static boolean menuWraps;
    private static boolean menuVisible;
    private static int menuScroll;
    private static int menuVisibleCount;
    private static String titleText;
    private static String messageText;
    private static int messageTimer;
    private static boolean messageVisible;
    private static int loadingStep;
    private static int loadingProgress;
    private static boolean loadingDone;
    private static boolean resourcesLoaded;
    private static boolean levelLoaded;
    public static long levelStartTime;
    private static int hudHeight;
    private static int[] keyMapping;
    private static int hudY;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTime;
    private static int shakeStrength;
    private static Graphics bufferGraphics;
    private static int fadeColor;
    private static boolean fading;
    static int fadeLevel;
    private static boolean fadeOut;
    private static int fadeTargetColor;
    public static boolean screenDirty;
    public static int screenWidth;
    public static int screenHeight;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    public static int touchX;
    public static int touchY;
    public static int[] softkeyLabels;
    public static int keyLeft;
    public static int keyRight;
    public static int keyUp;
    public static int keyDown;
    private static int keyFire;
    private static int keyCount;
    public static int lastKey;
    public static int[] keyStates;
    private static int keyRepeatTimer;
    private static boolean keyLocked;
    static int pressedKey;
    static boolean keyPressed;
    static int releasedKey;
    static int heldKey;
    public static int keyHoldTime;
    private static boolean inputEnabled;
    private static boolean pointerPressed;
    private static boolean pointerDragged;
    private static int pointerStartX;
    private static int pointerStartY;
    private static int pointerTime;
    private static int[] keyBuffer;
    public static boolean running;
    private static int keyBufferCount;
    private static boolean interruptPending;
    public static long lastFrameTime;
    public static int frameTime;
    public static int frameCount;
    public static int fps;
    private static int fpsCounter;
    public static int debugValue;
    private static int cachedWidth;
    private static int cachedHeight;
    private static int cachedOrientation;
    public static int currentLevel;
    private static Sprite playerSprite;
    private static SpritePosition playerPosition;
    static int targetIndex;
    private static Vector activeObjects;
    private static int selectedObject;
    private static int draggedObject;
    public static int focusedObject;
    public static Panel currentPanel;
    static Panel nextPanel;
    static Panel previousPanel;
    public static boolean panelOpen;
    private static boolean panelClosing;
    public static boolean gameStarted;
    private static boolean gameOver;
    private static boolean levelComplete;
    private static int[] achievementFlags;
    private static int achievementCount;
    private static int achievementIndex;
    private static int[] helpTopicIds;
    private static int helpPage;
    private static int helpPageCount;
    private static int helpScroll;
    private static boolean helpVisible;
    private static boolean tutorialActive;
    public static String playerName;
    private static int[] currentMenuItems;
    private static int menuTransition;
    private static int menuTransitionX;
    private static int menuTransitionTime;
    private static boolean menuTransitioning;
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static int difficulty;
    public static boolean cheatsEnabled;
    private static int textScroll;
    private static int menuItemSpacing;
    private static String[] textLines;
    private static int[] textLineWidths;
    private static int[] textLineColors;
    private static int[] softkeyIds;
    private static int[] softkeyWidths;
    private static int textLineCount;
    private static int textWidth;
    private static String[] loadedStrings;
    public static long pauseTime;
    public static int score;
    private static int displayedScore;
    private static boolean highScore;
    private static byte[][][] animationData;
    private static short[] frameOffsets;
    private static short[] frameLengths;
    private static int[][] frameRects;
    private static boolean flipX;
    private static boolean flipY;
    private static int animationTimer;
    public static boolean debugMode;
    private static boolean drawBackground;
    private static boolean drawHud;
    private static int cachedBackground;
    private static boolean backgroundCached;
    private static int cachedHudScore;
    private static int[] digitGlyphs;
    private static int maxPopups;
    private static Panel[] popups;
    private static int[] popupTimers;
    private static int popupCount;
    private static int popupIndex;
    private static boolean popupsActive;
    private static int comboCount;
    private static boolean comboActive;
    public static Sprite[] enemySprites;
    private static Sprite bossSprite;
    private static String statusText;
    private static int statusX;
    private static int statusY;
    private static short[] palette;
    public static boolean recordStoreAvailable;
    private static int recordId;
    private static byte[] recordBuffer;
    private static long saveTime;
    private static boolean autoSave;
    private static boolean saveEnabled;
    public static int viewportX;
    public static int viewportY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int scrollStep;
    private static Panel tooltip;
    public static int levelTime;
    public static Graphics screenGraphics = null;
    private static Graphics overlayGraphics = null;
    private static Graphics textGraphics = null;
    static boolean suspended;
    private static int suspendCount;
    private static long suspendTime;
    static boolean resumed;
    /**
     * Starting canvas size of 400 by 240 pixels, set before any real screen size is known.
     */
    private static int canvasWidth = 400;
    private static int canvasHeight = 240;
    private static Display display;
    private static boolean displayInitialized;
    static MIDlet midlet;
    // milliseconds per frame
    private static int frameDelay = 62;
    private long lastTickTime;
    private static int lastKeyCode = -1;
    private static Image backBuffer = null;
    private static Graphics backBufferGraphics = null;
    private static boolean doubleBuffered = true;
    static int tickCount;
    private static long startTime;
    private static int sleepTime;
    static MainCanvas instance;
    private static byte[] fontWidths;
    private static byte[] fontData;
    private static int lastFontColor = -9999;
    private static Hashtable imageCache;
    private static Hashtable stringCache;
    private static int cacheCapacity = 24;
    private static int cacheBlockSize = 256;
    private static Random random;
    private static int[] sinTable;
    private static int[] cosTable;
    private static int trigTableSize = 1024;
    /**
     * These initialisers run in textual order, before the static block. toAngle therefore sees
     * trigTableSize already set to 1024, but FIXED_PI and anything else assigned in the static
     * block still hold their default of zero.
     */
    static final int ANGLE_90 = toAngle(90);
    static final int ANGLE_180 = toAngle(180);
    static final int ANGLE_270 = toAngle(270);
    static final int ANGLE_360 = toAngle(360);
    // pi in 8-bit fixed point
    static final int FIXED_PI;
    private static String resourceName;
    private static InputStream resourceStream;
    private static int resourcePosition;
    private static byte[] readBuffer;
    private static int readOffset;
    private static int readLength;
    private static short chunkType;
    private static int[] chunkOffsets;
    private static short chunkCount;
    private static short[] chunkSizes;
    private static int chunkIndex;
    static int bytesRead;
    private static boolean streamOpen;
    private static byte[] decompressBuffer;
    private static byte[][] packedFiles;
    private static int packedFileCount;
    private static String encoding;
    private static int[] stringOffsets;
    private static byte[][] stringBlocks;
    private static int[] stringCounts;
    private static int[][] stringIndices;
    private static String[][] localizedStrings;
    private static RecordStore recordStore;
    private static boolean recordStoreOpen;
    /**
     * DEBUG is assigned in the static block rather than in its declaration, so it is not a
     * compile-time constant. Code guarded by it is still compiled in and tested at run time.
     */
    static final boolean DEBUG;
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
        packedFileCount = 0;
        // Name of the character encoding used when turning stored bytes into strings.
        encoding = "UTF-8";
        recordStoreOpen = false;
        DEBUG = false;
        recordStoreDirty = false;
        recordCount = 0;
        highScores = null;
        snapshotImage = null;
        snapshotGraphics = null;
        snapshotX = 0;
        snapshotY = 0;
        firstFrame = true;
        // -1 in selectedIndex and hoverIndex is outside every menu's 0-based range, so no item
        // starts selected or hovered.
        selectedIndex = -1;
        hoverIndex = -1;
        menuOpen = false;
        menuItems = null;
        pauseMenuItems = new int[]{30, 1, 31, 32, 0};
        mainMenuItems = new int[]{52, 333, 6, 140, 0, 334, 35, 38, 37, 33, 36, 39, 141, 34};
        optionsMenuItems = new int[]{46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0,
                42};
        helpMenuItems = new int[]{24, 22, 21, 20, 23, 25, 33, 52, 6, 140, 0, 55};
        extendedHelpMenuItems = new int[]{24, 22, 21, 20, 23, 25, 55, 46, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40,
                0, 55, 9, 53, 0, 42};
        // Parallel to tilesetResourcePaths, indexed by level. Both hold 7 entries, so valid level
        // indices are 0 to 6.
        levelResourcePaths = new String[]{"/15", "/16", "/17", "/18", "/19", "/20", "/21"};
        int[] levelTypes = {0, 3, 0, 3, 4, 4, 1};
        tilesetResourcePaths = new String[]{"/10", "/11", "/14", "/11", "/12", "/13", "/13"};
        // 35 bytes. Each setting is read by a fixed index, so a new setting needs this length
        // grown.
        settingsData = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0};
        settingsVersion = 191;
        resourceBuffer = null;
        // Room for at most 4 player sprites. A playerCount above 4 would index past the end.
        playerSprites = new Sprite[4];
        animationFrame = 0;
        animationStep = 1;
        confirmMenuItems = new int[]{31, 32, 33};
        soundMenuItems = new int[]{108, 109, 111};
        controlsMenuItems = new int[]{99, 100, 101, 102, 103, 104, 105, 106};
        yesNoMenuItems = new int[]{46, 38};
        inGameMenuItems = new int[]{89, 133, 52, 51, 47, 48, 56};
        gameOverMenuItems = new int[]{98, 53};
        creditsLines = new int[]{39, 40, 41, 42, 43, 44, 45};
        titleMenuItems = new int[]{131, 67, 68, 51, 37, 56};
        continueMenuItems = new int[]{68, 67, 37, 56, 51};
        difficultyMenuItems = new int[]{18, 19};
        int[] languageMenuItems = {6, 7};
        shopMenuItems = new int[]{14, 13, 52};
        inventoryMenuItems = new int[]{14, 13, 54, 30, 57};
        okBackMenuItems = new int[]{14, 13};
        emptyMenuItems = new int[]{0};
        // 14 slots, the same as the length of mainMenuItems. Any list copied in here must have at
        // most 14 entries.
        menuItemBuffer = new int[14];
        // Up to 20 item widths can be measured at once.
        menuItemWidths = new int[20];
        // This is the same array object as inGameMenuItems, not a copy, so a change through either
        // name shows in both.
        activeMenuItems = inGameMenuItems;
        loadingProgress = 0;
        levelStartTime = -1L;
        hudHeight = 13;
        // An identity mapping except for indices 13 and 14, which are swapped: keyMapping[13] is
        // 14 and keyMapping[14] is 13.
        keyMapping = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 13, 15, 16, 17, 18, 19, 20, 21, 22};
        hudY = GameConstants.SCREEN_HEIGHT - 60;
        shakeX = 0;
        shakeY = 0;
        shakeTime = 0;
        shakeStrength = 0;
        bufferGraphics = null;
        // 0xFADEBEAD marks a colour that has not been set
        fadeColor = -86065491;
        fading = false;
        fadeLevel = 0;
        fadeOut = false;
        // Uses the same unset marker as fadeColor, so a target that has never been chosen can be
        // told apart by comparing with this exact value.
        fadeTargetColor = -86065491;
        screenDirty = false;
        softkeyLabels = new int[4];
        // Key indices 0 to 4 address keyStates. keyCount must be set before keyStates is sized,
        // and a new key index needs keyCount raised.
        keyLeft = 0;
        keyRight = 1;
        keyUp = 2;
        keyDown = 3;
        keyFire = 4;
        keyCount = 5;
        lastKey = 0;
        keyStates = new int[keyCount];
        keyLocked = false;
        keyHoldTime = 0;
        inputEnabled = false;
        pointerPressed = false;
        pointerDragged = false;
        keyBuffer = new int[10];
        running = true;
        keyBufferCount = 0;
        interruptPending = false;
        // -333 can never equal a real width, height or orientation. The first comparison against a
        // real value therefore always sees a change.
        lastFrameTime = -333L;
        frameTime = 0;
        frameCount = 0;
        fps = 0;
        fpsCounter = 0;
        debugValue = -999;
        cachedWidth = -333;
        cachedHeight = -333;
        cachedOrientation = -333;
        // -1 is outside the 0 to 6 range of levelResourcePaths, so it cannot be used to load a
        // level by mistake.
        currentLevel = -1;
        // playerSprite has not been assigned at this point in class initialisation, so null is
        // what gets passed here.
        playerPosition = new SpritePosition(playerSprite, 0, 0);
        targetIndex = -1;
        activeObjects = new Vector<>(10);
        selectedObject = -1;
        draggedObject = -1;
        focusedObject = -1;
        currentPanel = null;
        panelOpen = false;
        panelClosing = false;
        gameStarted = false;
        gameOver = false;
        levelComplete = false;
        // One slot for each of 76 achievements, addressed by achievement index.
        achievementFlags = new int[76];
        achievementCount = 0;
        achievementIndex = 0;
        helpTopicIds = new int[]{16, 26, 71, 46, 55, 48, 22, 50, 38, 44, 37, 39, 40, 41, 43, 47, 51, 53, 52, 60, 61, 63, 66, 73,
                76, 78, 14, 20, 69, 68, 80, 65, 72, 64, 74, 79, 82, 83, 84, 75};
        helpScroll = 0;
        helpVisible = false;
        tutorialActive = false;
        // Shares its array with titleMenuItems rather than copying it.
        currentMenuItems = titleMenuItems;
        menuTransition = 0;
        menuTransitionX = 0;
        menuTransitionTime = 0;
        menuTransitioning = false;
        soundOn = false;
        vibrateOn = false;
        difficulty = 0;
        cheatsEnabled = false;
        textScroll = 0;
        // Menu items sit two text lines apart, since the shift by one doubles LINE_SPACING.
        menuItemSpacing = GameConstants.LINE_SPACING << 1;
        // textLines, textLineWidths and textLineColors are parallel arrays of 15 entries each.
        // textLineCount must stay at or below 15.
        textLines = new String[15];
        textLineWidths = new int[15];
        textLineColors = new int[15];
        // softkeyIds and softkeyWidths are parallel, with one entry for each of the two softkeys.
        softkeyIds = new int[2];
        softkeyWidths = new int[2];
        loadedStrings = null;
        pauseTime = 0L;
        score = 0;
        displayedScore = 0;
        highScore = false;
        drawBackground = true;
        drawHud = true;
        cachedBackground = -1;
        backgroundCached = false;
        cachedHudScore = -1;
        digitGlyphs = new int[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 6};
        maxPopups = 10;
        // popups and popupTimers are parallel, one timer per popup slot, with 10 slots each.
        popups = new Panel[10];
        popupTimers = new int[maxPopups];
        popupsActive = false;
        bossSprite = null;
        recordId = -1;
        autoSave = true;
        saveEnabled = true;
        viewportX = 0;
        viewportY = 0;
        scrollTargetX = 0;
        scrollTargetY = 0;
        scrollStep = 0;
        tooltip = null;
        levelTime = 0;
        char[][] profilerLabels = {"total".toCharArray(), "updt".toCharArray(), "pnt".toCharArray(), "prept".toCharArray(),
                "aiUpd".toCharArray(), "HeroUpd".toCharArray(), "aerUpd".toCharArray(), "aerPnt".toCharArray(),
                "lockUpd".toCharArray(), "tilePnt".toCharArray(), "preUpd".toCharArray(), "tmp".toCharArray(),
                "tmp2".toCharArray()};
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    }

    /**
     * Only one action can wait at a time. A second call before the first is handled replaces it,
     * and nothing here clears actionPending.
     */
    public static void queueAction(int action) {
        pendingAction = action;
        actionPending = true;
    }
}
