import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// This file is one section of a large class. It holds the frame loop, key-state
// handling, the timing and pause logic, and the fixed-point trigonometry helpers.
public final class GameCanvas
    extends Canvas
    implements Commandable, GameConstants, Drawable, Updatable, Runnable, Resettable, GameConstants2, Listener {

    private static int lastMode;
    public static int mode;
    private static int prevState;
    public static boolean isPaused3;
    private static boolean isPaused;
    private static int frameCounter;
    private static int elapsedMillis;
    private static boolean needsRedraw2;
    private static int offsetX;
    private static int offsetY;
    private static boolean dragging;

    private static String[] pageNames;
    private static byte[] pageFlags;
    private static byte[] rawBytes;
    private static short[] charOffsets;
    private static int[] lineOffsets;
    private static int[] lineLengths;
    private static int[] labelIds;
    private static int[] labelCodes;
    private static int[] indexTable;

    private static int pendingTransition;
    private static boolean drawn;
    private static boolean hasEvent;
    private static int messageType;
    private static int eventId;
    private static String cachedLabel;
    private static String messageText;
    private static int eventValue;
    private static boolean messageFlag;
    private static int messageTextHeight;

    public static boolean hudVisible;
    public static int[] scratchInts;
    static boolean isLoaded;

    private static boolean messageDirty;
    private static int listRows;
    private static int listStartX;
    private static int listStartY;

    public static boolean fastMode;
    public static int pendingX;
    private static int pointerCode;
    public static int cursorX;

    private static Sprite currentMenu;
    private static Assets assets;
    static int pendingCommand;
    private static Vector entries2;

    private static int pointerX;
    private static int pointerY;
    public static int pointerState;

    static GameData player;

    public static boolean hasFocus;
    public static boolean autoScroll;
    public static boolean paused;
    public static boolean active;

    private static byte[][][] scripts;
    private static short[] scriptStates;
    private static short[] scriptOffsets;

    public static boolean soundEnabled;

    private static int maxActive;
    private static GameData[] activeSprites;
    private static int[] activeIndices;
    private static int activeCount;

    public static Sprite[] panels;

    private static String currentLabel;
    private static int resultTimer;
    private static short[] charMap;

    public static boolean needsRedraw;

    private static int hideTimer;

    private static long timestamp;

    private static boolean needsInitialClear;
    // While set, keyPressed/keyReleased ignore platform key events.
    private static boolean synthesizingKey;

    private static GameData activeScene;

    public static Graphics screenGraphics = null;
    private static Graphics bufferGraphics = null;
    private static Graphics currentGraphics = null;

    static boolean isPaused2;

    private static int pendingIndex;

    private static long idleTime;

    static boolean firstFrame;

    private static int screenWidth = 400;
    private static int screenHeight = 240;

    private static Display display;

    private static boolean painting;

    static MIDlet midlet;

    private static int framePeriod = 62;

    private long lastFrameMark;

    private static int sleepDelay = -1;

    static int frameDelta;

    private static long startTime;

    private static int resultCountdown;

    static GameCanvas instance;

    // Key states per logical key: 0 idle, positive while held, negative when just released.
    private static byte[] compressedSprite;
    private static byte[] byteBuf;

    private static Hashtable cache;
    private static Hashtable fallbackKeyMap;

    private static int keyCount = 24;

    private static int sineScale = 256;

    private static Random random;

    private static int[] animIndex;

    private static int[] animTable;

    /**
     * This must stay declared above quarterTurn and the other turn constants, because static
     * fields initialise in text order and those constants would otherwise be computed from 0.
     */
    private static int trigResolution = 1024;

    static final int quarterTurn = degreesToAngle(90);
    static final int halfTurn = degreesToAngle(180);
    static final int threeQuarterTurn = degreesToAngle(270);
    static final int fullTurn = degreesToAngle(360);

    private static short entryCount;

    private static int[] entryPositions;

    private static short chunkCount;

    private static short[] chunkStarts;

    private static int currentChunk;

    private static byte[][] recordData;

private static int lookupConstant(int id) {
    // Ids start at 100, so 100 maps to index 0.
    return Updatable.constants[id - 100];
}

/**
 * Only the first entry with a matching id is removed. An unknown id changes nothing.
 */
private static void removeActiveSprite(int id) {
    for (int i = 0; i < activeCount; i++) {
        if (activeIndices[i] == id) {
            activeSprites[i].setScale(65536);
            // -86065491 marks a sprite with no saved position. Otherwise the high and low halves
            // are passed to placeAt as they stand.
            if (activeSprites[i].savedPosition != -86065491) {
                activeSprites[i].placeAt(activeSprites[i].getLayer(), activeSprites[i].savedPosition & ~0xffff, activeSprites[i].savedPosition & 0xffff);
            } else if (activeSprites[i] == GameData.controlled && (GameData.controlled.animState == 65536 || GameData.controlled.animState == 131072)) {
                activeSprites[i].setTarget(-1);
                int height = activeSprites[i].getHeight();
                activeSprites[i].setY(activeSprites[i].groundY - height);
                activeSprites[i].stop();
                activeSprites[i].setAnimation(65536, 0);
            }
            if (activeSprites[i].hasFlag(14)) {
                activeSprites[i].setMode(0);
            }
            // Shift the remaining entries down over the removed one.
            for (int j = i; j < activeCount; j++) {
                // Stopping at the last slot keeps j + 1 inside the arrays when the list is full.
                if (j == maxActive - 1) {
                    activeSprites[j] = null;
                    activeIndices[j] = 0;
                    break;
                }
                activeSprites[j] = activeSprites[j + 1];
                activeIndices[j] = activeIndices[j + 1];
            }
            activeCount--;
            activeSprites[activeCount] = null;
            return;
        }
    }
}

public static void clearActiveSprites() {
    // Removing from the end means no entries need shifting.
    while (activeCount > 0) {
        removeActiveSprite(activeIndices[activeCount - 1]);
    }
    activeCount = 0;
}

GameCanvas(Object midletObject, Object displayObject) {
    instance = this;
    pendingIndex = -1;
    painting = true;
    midlet = (MIDlet) midletObject;
    display = (Display) displayObject;
    setFullScreen();
    fallbackKeyMap = new Hashtable();
    cache = new Hashtable();
    cache.put(new Integer(48), new Integer(6));
    cache.put(new Integer(49), new Integer(7));
    cache.put(new Integer(50), new Integer(1));
    cache.put(new Integer(51), new Integer(9));
    cache.put(new Integer(52), new Integer(3));
    cache.put(new Integer(53), new Integer(5));
    cache.put(new Integer(54), new Integer(4));
    cache.put(new Integer(55), new Integer(13));
    cache.put(new Integer(56), new Integer(2));
    cache.put(new Integer(57), new Integer(15));
    cache.put(new Integer(35), new Integer(17));
    cache.put(new Integer(42), new Integer(16));
    cache.put(new Integer(-6), new Integer(18));
    cache.put(new Integer(-7), new Integer(19));
    fallbackKeyMap.put(new Integer(-5), new Integer(5));
    fallbackKeyMap.put(new Integer(-1), new Integer(1));
    fallbackKeyMap.put(new Integer(-2), new Integer(2));
    fallbackKeyMap.put(new Integer(-3), new Integer(3));
    fallbackKeyMap.put(new Integer(-4), new Integer(4));
    startTime = System.currentTimeMillis();
    lastFrameMark = startTime;
    // Later puts replace the earlier keypad entries. These remap 2, 4, 6, 8 and 5 to 8, 10, 12, 14
    // and 11, so this must stay after the cache.put calls.
    putKeyMapping(false, 50, 8);
    putKeyMapping(false, 52, 10);
    putKeyMapping(false, 54, 12);
    putKeyMapping(false, 56, 14);
    putKeyMapping(false, 53, 11);
    mode = 1;
    lastMode = -1;
    prevState = -1;
    isPaused3 = false;
    isPaused = true;
    frameCounter = 0;
    elapsedMillis = 0;
    Sprite.setBaseLayer(2);
}

public final void paint(Graphics g) {
    if (needsInitialClear) {
        screenGraphics = g;
        g.setColor(0);
        paintRegion(0, 0, GameConstants.width, GameConstants.height);
        needsInitialClear = false;
    }
    currentGraphics = g;
    // painting starts true in the constructor and is only cleared by run(), so paint does nothing
    // until the loop has been scheduled. It also blocks a second paint while one is in progress.
    if (isPaused2 || painting) {
        return;
    }
    painting = true;
    int i = 0;
    // Each frame copies the live key bytes into the snapshot that the isKey* queries read, then
    // ages them. A released key (negative) goes back to 0, and a held key counts up and stops at
    // 126.
    for (; i < keyCount; i++) {
        compressedSprite[i] = byteBuf[i];
        if (byteBuf[i] != 0) {
            if (byteBuf[i] < 0) {
                byteBuf[i] = 0;
            } else if (byteBuf[i] < 126) {
                byteBuf[i]++;
                // Indexes 18 and up are made one-shot. A press reads as 1 in this frame's
                // snapshot, then is negated, so the next frame reads it as released whatever the
                // physical key does. keyReleased then finds a non-positive value and leaves it
                // alone.
                if (i >= 18) {
                    byte[] b = byteBuf;
                    b[i] = (byte) -b[i];
                }
            }
        }
    }
    idleTime = System.currentTimeMillis();
    resultCountdown++;
    // Any exception in a frame sets pendingIndex to -1. The next run() then skips rescheduling,
    // frees the buffers and destroys the MIDlet.
    try {
        bufferGraphics = g;
        screenGraphics = g;
        if (firstFrame) {
            cursorX = -1;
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
        if (firstFrame) {
            pointerReleased(0, 0);
        }
        if (isPaused3) {
            runScene(3);
            isPaused3 = false;
            isPaused = true;
            lastMode = mode;
            mode = prevState;
            prevState = -1;
        }
        if (isPaused) {
            isPaused = false;
            frameCounter = 0;
            elapsedMillis = 0;
            runScene(0);
        }
        if (drawn) {
            int pressed = findKeyJustReleased();
            if (messageType == 1 && pendingTransition != 3) {
                if (pressed == 2 || pressed == 14 || pressed == 1 || pressed == 8) {
                    eventValue = (eventValue + 1) % 2;
                    needsRedraw = true;
                }
            }
            if (pressed == 18 || pressed == 5 || pressed == 11) {
                pendingTransition = 3;
                hasEvent = true;
            }
            if (messageType == 1 && messageFlag && pressed == 19) {
                hasEvent = true;
                pendingTransition = 3;
                eventValue = 2;
            }
            updateTransition(true);
            if (!drawn) {
                clearKeyStates();
                runScene(1);
            }
        } else {
            runScene(1);
        }
        frameCounter++;
        elapsedMillis += frameDelta;
        Assets.updateAll();
        if (firstFrame) {
            if (mode == 18) {
                needsRedraw2 = true;
            }
        }
        if (drawn) {
            runScene(2);
            needsRedraw = true;
            // The clip grows from the centre as resultTimer rises. For example, 150 gives a
            // 200-pixel-wide strip starting at x = 100.
            int speed = screenWidth * resultTimer / 300;
            setClipRect(screenWidth - speed >> 1, 0, speed, screenHeight);
            int y = GameConstants2.labelY;
            int down = messageTextHeight + 32;
            if (messageType == 0) {
                setClipRect(0, 0, GameConstants.width, GameConstants.height);
                if (!anyRunning()) {
                    screenGraphics.setColor(0);
                    drawLineAt(0, 0, GameConstants.width, GameConstants.height);
                }
                panels[78].setAnim(0);
                if (mode == 25) {
                    panels[78].drawText(screenGraphics, currentLabel, screenWidth >> 1, y, 3);
                } else {
                    panels[78].drawText(screenGraphics, currentLabel, screenWidth >> 1, y, 3);
                }
                // Bit 0x200 flips every 512 ms, which makes the prompt blink.
                if ((System.currentTimeMillis() & 0x200L) != 0L) {
                    addEntry(78, 0, getText(81), screenWidth >> 1, GameConstants.bottomY - 15, 3);
                }
            } else if (messageType == 1) {
                down += 112;
                screenGraphics.setColor(0);
                drawLineAt(0, 0, GameConstants.width, GameConstants.height);
                screenGraphics.setColor(14674670);
                drawLineAt(2, GameConstants2.boxY - 1, GameConstants2.boxWidth + 2, GameConstants2.boxHeight + 2);
                screenGraphics.setColor(2171169);
                drawLineAt(3, GameConstants2.boxY, GameConstants2.boxWidth, GameConstants2.boxHeight);
                int h = y - (down >> 1) + 16 + (messageTextHeight >> 1);
                panels[78].setAnim(0);
                currentLabel = panels[78].wrapText(cachedLabel, GameConstants2.textWidth - 12);
                panels[78].setAnim(1);
                panels[78].drawText(screenGraphics, currentLabel, screenWidth >> 1, h + 25, 3);
                panels[78].setSequence(getText(6));
                currentMenu.drawFrame(screenGraphics, cursorX == 0 ? 61 : 60, GameConstants.menuX, 150, 3);
                currentMenu.drawFrame(screenGraphics, cursorX == 1 ? 61 : 60, GameConstants.menuX + 160, 150, 3);
                panels[78].drawLabel(screenGraphics, getText(6), GameConstants.menuX, 150, 3);
                panels[78].drawLabel(screenGraphics, getText(7), GameConstants.menuX + 160, 150, 3);
                if (messageDirty) {
                    listRows = 2;
                    listStartX = currentMenu.getX(36);
                    listStartY = currentMenu.getY(36);
                    messageDirty = false;
                }
            }
            needsRedraw = true;
            // The current offsets are saved, replaced while the overlay is drawn, and restored
            // afterwards. The restored pair is swapped when Commandable.flipped is set.
            int offx = offsetX;
            int offy = offsetY;
            boolean flag = dragging;
            if (messageType == 1) {
                if (messageFlag) {
                    setOffsets(0, 2, true);
                } else {
                    setOffsets(0, -1, true);
                }
            } else {
                setOffsets(1, -1, true);
            }
            if (Commandable.flipped) {
                setOffsets(offy, offx, flag);
            } else {
                setOffsets(offx, offy, flag);
            }
            needsRedraw = false;
        } else {
            runScene(2);
        }
        updateFrame();
        // Buttons are drawn from last to first.
        for (i = entries2.size() - 1; i >= 0; i--) {
            ((Button) entries2.elementAt(i)).draw(screenGraphics);
        }
        if (mode == 18) {
            if (pointerX >= 0 && pointerCode != -333 && GameData.pendingX != -1) {
                if (!(pointerState != 1 && pointerState != 2 || pointerY < 190 || pointerY > 250 || pointerX < 250 || pointerX > 310)) {
                    currentMenu.drawFrame(screenGraphics, 10, 0, 0, 0);
                } else {
                    currentMenu.drawFrame(screenGraphics, 9, 0, 0, 0);
                }
            }
            int speed;
            if (player.flags[35] == 0) {
                speed = 3;
            } else if (player.flags[35] == 1) {
                speed = 1;
            } else {
                speed = 0;
            }
            if (!anyRunning()) {
                panels[66].drawFrame(screenGraphics, speed, GameConstants.rightX - 30, 16, 0);
            }
        }
        if (pendingCommand != -1 && (mode == 18 || mode == 28)) {
            assets.loadAsset(pendingCommand);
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
        pendingIndex = -1;
    }
    painting = false;
    currentGraphics = null;
}

private void simulateKeyPress(int keyCode, boolean fromKeyRepeat) {
    // The flag is lowered only for the call, so the synthetic event gets through. It is left
    // raised afterwards, which keeps platform key events blocked.
    synthesizingKey = false;
    keyPressed(keyCode);
    synthesizingKey = true;
}

private void simulateKeyRelease(int keyCode, boolean fromKeyRepeat) {
    synthesizingKey = false;
    keyReleased(keyCode);
    synthesizingKey = true;
}

protected final void keyPressed(int keyCode) {
    if (synthesizingKey) {
        return;
    }
    byte index = keyIndexFor(keyCode);
    // Repeat presses while held are ignored. A press that arrives while the key still reads
    // released restarts the count at 1, so isKeyJustPressed fires again.
    if (byteBuf != null && byteBuf[index] <= 0) {
        if (byteBuf[index] < 0) {
            byteBuf[index] = 0;
        }
        if (byteBuf[index] < 126) {
            byteBuf[index]++;
        }
    }
}

protected final void keyReleased(int keyCode) {
    if (synthesizingKey) {
        return;
    }
    byte index = keyIndexFor(keyCode);
    // Negating keeps the hold length. For example, 5 becomes -5, which reads as just released for
    // one frame before paint clears it.
    if (byteBuf != null && byteBuf[index] > 0) {
        byteBuf[index] = (byte) -byteBuf[index];
    }
}

public final void hideNotify() {
    hideTimer = 8000;
    pauseGame();
    runScene(5);
}

public final void showNotify() {
    needsRedraw = true;
    if (eventId == 71) {
        eventValue = 0;
    } else if (pendingTransition != 3) {
        eventValue = 1;
    }
    resumeGame();
    runScene(4);
}

public static void setActiveScene(GameData sprite) {
    activeScene = sprite;
}

protected final void startLoop() {
    // A non-negative pendingIndex means the loop is already scheduled, so a second call does
    // nothing.
    if (pendingIndex >= 0) {
        return;
    }
    screenWidth = 400;
    screenHeight = 240;
    // The key arrays exist only from here on. isKeyDown and the other key queries need startLoop
    // to have run first.
    compressedSprite = new byte[keyCount];
    byteBuf = new byte[keyCount];
    long ms = System.currentTimeMillis();
    if (random == null) {
        random = new Random(ms);
    } else {
        random.setSeed(ms);
    }
    pendingIndex = 0;
    if (display != null) {
        display.callSerially(this);
    }
}

protected static void pauseGame() {
    // The guard means assets are released only once per pause.
    if (!isPaused2) {
        isPaused2 = true;
        Assets.releaseAll();
    }
}

protected final void resumeGame() {
    if (isPaused2) {
        // All timers are reset together so the time spent paused is never counted as frame time.
        // Keys held across the pause are dropped.
        idleTime = startTime = lastFrameMark = System.currentTimeMillis();
        isPaused2 = false;
        setFullScreen();
        firstFrame = true;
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

protected static final void stopRunning() {
    pendingIndex = -1;
}

public final void run() {
    try {
        painting = false;
        if (pendingIndex >= 0) {
            if (!isPaused2) {
                repaint();
                firstFrame = false;
                long currentTimeMillis = System.currentTimeMillis();
                // Taking the minimum keeps the elapsed time from going negative if the clock steps
                // backwards.
                lastFrameMark = Math.min(lastFrameMark, currentTimeMillis);
                if (sleepDelay >= 0) {
                    if (sleepDelay == 0) {
                        Thread.yield();
                    } else {
                        Thread.sleep(sleepDelay);
                    }
                } else {
                    // The thread sleeps for whatever is left of the 62 ms period, at least 1 ms.
                    // For example, 20 ms of work gives a 42 ms sleep. A sleepDelay of 0 or more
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
        pendingIndex = -1;
    }
    compressedSprite = null;
    byteBuf = null;
    recordData = null;
    System.gc();
    midlet.notifyDestroyed();
}

private static void putKeyMapping(boolean n, int keyCode, int keyMapValue) {
    Integer key = new Integer(keyCode);
    Hashtable keyMap = cache;
    if ((Integer) keyMap.get(key) != null) {
        keyMap.remove(key);
    }
    keyMap.put(key, new Integer(keyMapValue));
}

private static byte keyIndexFor(int keyCode) {
    Integer key = new Integer(keyCode);
    if (cache == null) {
        return 0;
    }
    Integer i;
    if ((i = (Integer) cache.get(key)) != null) {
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
    if (compressedSprite == null || byteBuf == null) {
        return;
    }
    for (int i = 0; i < keyCount; i++) {
        compressedSprite[i] = byteBuf[i] = 0;
    }
}

public static boolean isKeyDown(int i) {
    return compressedSprite[i] > 0;
}

/**
 * This scans from the top, so when several keys qualify the highest index wins.
 */
private static int findKeyJustPressed() {
    int i = keyCount;
    while (--i >= 0) {
        if (compressedSprite[i] == 1) {
            int j = i;
            return j;
        }
    }
    return -1;
}

public static int findKeyJustReleased() {
    int i = keyCount;
    while (--i >= 0) {
        if (compressedSprite[i] < 0) {
            int j = i;
            return j;
        }
    }
    return -1;
}

public static boolean isKeyJustPressed(int i) {
    return compressedSprite[i] == 1;
}

public static boolean isKeyJustReleased(int i) {
    return compressedSprite[i] < 0;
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
    // 512, 768 and 1024. animIndex holds a quarter wave of quarterTurn + 1 entries, and the other
    // quadrants mirror it by index and sign.
    if ((index = x & fullTurn - 1) <= quarterTurn) {
        return animIndex[index];
    }
    if (index < halfTurn) {
        index = halfTurn - index;
        return -animIndex[index];
    }
    if (index <= threeQuarterTurn) {
        index -= halfTurn;
        return -animIndex[index];
    }
    index = fullTurn - index;
    return animIndex[index];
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
 * Each branch brings the index into 64..255 (0..255 for small inputs), so animTable needs at least
 * 256 entries. The result shift is always half the input shift relative to the a >> 4 base case,
 * so multiplying the input by 4 doubles the result. Negative input returns 0.
 */
static int fastLookup(int value) {
    int a = value;
    if (a >= 65536) {
        if (a >= 16777216) {
            if (a >= 268435456) {
                if (a >= 1073741824) {
                    return animTable[a >> 24] << 8;
                }
                return animTable[a >> 22] << 7;
            }
            if (a >= 67108864) {
                return animTable[a >> 20] << 6;
            }
            return animTable[a >> 18] << 5;
        }
        if (a >= 1048576) {
            if (a >= 4194304) {
                return animTable[a >> 16] << 4;
            }
            return animTable[a >> 14] << 3;
        }
        if (a >= 262144) {
            return animTable[a >> 12] << 2;
        }
        return animTable[a >> 10] << 1;
    }
    if (a >= 256) {
        if (a >= 4096) {
            if (a >= 16384) {
                return animTable[a >> 8];
            }
            return animTable[a >> 6] >> 1;
        }
        if (a >= 1024) {
            return animTable[a >> 4] >> 2;
        }
        return animTable[a >> 2] >> 3;
    }
    if (a >= 0) {
        return animTable[a] >> 4;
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

private static void loadAngleTable() {
    int n;
    // The last chunk has no following start, so its length runs to entryCount. The loop reads n +
    // 1 values, one more than the entry count.
    if (currentChunk == chunkCount - 1) {
        n = entryCount - chunkStarts[currentChunk];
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

}
