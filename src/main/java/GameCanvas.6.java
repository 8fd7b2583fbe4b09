import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static. Each update method acts on the phase number it is given and ignores the
 * others.
 */
public final class GameCanvas extends Canvas
 implements Commandable, GameConstants, Drawable, Updatable, Runnable, Listener, GameConstants2, Resettable {

    private static int state;
    public static int mode;
    private static int prevState;
    public static boolean isPaused;
    private static int frameCounter;
    private static boolean needsRedraw2;
    private static int[] cursorX2;
    private static int[] cursorY;
    private static int[] detailTable;
    private static int[] menuTable;
    private static String[] altPageNames;
    public static byte[] buffer;
    private static byte[] entityData;
    private static int[] activeRoute;
    private static int lastChoice;
    public static int menuIndex;
    public static int levelIndex;
    private static int headerA;
    private static int difficulty;
    private static byte[] workBytes;
    private static int[] tableG;
    private static int[] tableI;
    private static int[] tableK;
    private static int[] indexMap;
    private static int[] listItems;
    private static boolean drawn;
    private static int overlayHeight;
    private static int overlayOffset;
    private static int scrollTileY;
    private static int scrollTileCount;
    private static int scrollDrawn;
    private static Graphics graphics;
    private static int scrollKey;
    private static boolean blackout;
    static int tickCount;
    private static boolean overlayShown;
    private static int backgroundId;
    public static int cameraX;
    private static int stepX;
    private static int stepY;
    public static boolean isActive;
    private static Sprite currentMenu;
    private static Assets assetStore;
    private static Vector entries;
    public static GameData currentEntity;
    static GameData player;
    private static boolean bonusUnlocked;
    private static boolean firstRun;
    private static int totalPar;
    private static int totalHits;
    private static int bonusTimer;
    private static boolean inCredits;
    private static boolean compactLayout;
    private static boolean bonusFlag;
    public static boolean hasFocus;
    public static boolean autoScroll;
    public static int scrollInterval;
    public static boolean paused;
    private static int scrollAccum;
    private static int scrollLimit;
    private static String[] stepTexts;
    private static int[] stepKinds;
    private static int[] stepSubkinds;
    private static int[] stepPos;
    private static int[] stepSub;
    private static int pendingCount;
    private static int doneCount;
    private static String[] kindNames;
    public static long elapsedTime;
    public static int hitCount;
    private static int frameCount;
    private static boolean resultReady;
    private static short[] charMap;
    private static short[] scriptStates;
    private static boolean muted;
    public static boolean isLoaded;
    private static boolean bonusAvailable;
    private static GameData[] activeSprites;
    private static int blockTimer;
    private static boolean isPaging;
    public static Sprite[] panels;
    private static String currentLabel;
    private static int resultTimer;
    private static short[] currentSprite;
    public static boolean needsRedraw;
    private static byte[] byteBuffer;
    public static Graphics screenGraphics = null;
    static boolean firstFrame;
    private static int screenWidth = 400;
    static int frameDelta;
    private static int resultCountdown;
    private static byte[] compressedData;
    private static byte[][] recordData;

    private void updateStage(int phase) {
        if (phase == 0) {
            activeRoute = null;
            if (state == 4) {
                elapsedTime = 0L;
                hitCount = 0;
                frameCount = 0;
                blockTimer = 0;
                overlayShown = false;
                scrollInterval = 0;
                autoScroll = false;
                if (state != 15) {
                    int stageId = Tables.stageIds[levelIndex];
                    changeState(0, stageId, false);
                }
                GameData.started = false;
            }
            if (anyRunning()) {
                if (bonusAvailable) {
                    setOffsets(-2, 5, false);
                } else {
                    setOffsets(-2, -1, false);
                }
                if (blackout) {
                    currentLabel = getEntryText(1, scrollKey);
                    currentSprite = panels[78].wrapText(currentLabel, GameConstants.TEXT_WIDTH, overlayHeight);
                }
            } else {
                setOffsets(-2, -1, false);
            }
            if (firstRun) {
                GameData.saveState = readRecords("MIBR");
                // A missing record, or a zero first short, starts from an empty 64-byte save.
                // Otherwise the saved entities and buffer are restored. firstRun is cleared, so
                // these records are read only on the first entry.
                if (GameData.saveState == null || readShort(GameData.saveState, 0) == 0) {
                    GameData.saveState = new byte[0x40];
                } else {
                    entityData = readRecords("MIBM");
                    buffer = readRecords("MIBA");
                    loadLevel(true);
                }
                firstRun = false;
            } else if (state == 4) {
                GameData.saveState = new byte[0x40];
                initLevel();
                byte[] header = readRecords("MIBC");
                // A header that is missing, shorter than 16 bytes or not starting with 1 is
                // replaced by defaults and read again before bytes 8 to 14 are written.
                if (header == null || header.length < 0x10 || header[0] != 1) {
                    loadDefaults();
                    header = readRecords("MIBC");
                }
                header[8] = (byte)bonusTimer;
                if (header[8] > 6) {
                    header[8] = (byte)6;
                }
                // Byte 10 stays 0 until the bonus is unlocked; bytes 8 and 10 are capped at 6.
                if (!bonusUnlocked) {
                    header[10] = (byte)0;
                } else {
                    header[10] = (byte)headerA;
                }
                if (header[10] > 6) {
                    header[10] = (byte)6;
                }
                header[14] = (byte)GameData.progress;
                header[12] = (byte)difficulty;
                header[13] = bonusUnlocked ? (byte)1 : (byte)0;
                writeRecords("MIBC", header);
            }
        }
        if (phase == 1) {
            if (!anyRunning() || !bonusAvailable) {
                // The clock stops while scripts run with a bonus available. That time is left out
                // of elapsedTime, which the summary compares with the par time.
                elapsedTime += (long) frameDelta;
            }
            if (blackout) {
                if (graphics == null) {
                    graphics = Assets.getGraphics(0);
                }
                // A new backgroundId re-wraps the text and restarts the scroll from a blank
                // overlay.
                if (scrollKey != backgroundId) {
                    currentLabel = getEntryText(1 + levelIndex, backgroundId);
                    currentSprite = panels[78].wrapText(currentLabel, GameConstants.TEXT_WIDTH, overlayHeight);
                    scrollKey = backgroundId;
                    overlayOffset = 0;
                    scrollTileY = 0;
                    scrollTileCount = 0;
                    scrollDrawn = 0;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameConstants.WIDTH, overlayHeight);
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
                    if (graphics != null) {
                        int color;
                        if (mode != 19) {
                            color = 0;
                        } else {
                            color = 2171169;
                        }
                        graphics.setColor(color);
                        // The 18 px fill is 2 px taller than a band. The text sits at band*16+3,
                        // e.g. y 35 for band 2.
                        graphics.fillRect(0, overlayOffset, GameConstants.WIDTH, 18);
                        panels[78].setIndex(0);
                        panels[78].drawPage(graphics, currentLabel, currentSprite, GameConstants.WIDTH / 2, (scrollTileY << 4) + 3, scrollDrawn, 1, 17);
                        scrollDrawn = scrollDrawn + 1;
                        scrollTileCount = scrollTileCount + 1;
                    }
                }
            }
            tickCount = tickCount + 1;
            if (anyRunning()) {
                updateScripts();
            }
            if (!isLoaded) {
                GameData.tick();
            } else {
                GameData.refresh();
            }
            if (muted) {
                // Runs every running script to completion within this one tick; the loop ends only
                // when none is left running. Key 19 in updateBonus sets muted to skip ahead this
                // way.
                while (anyRunning() && muted) {
                    updateScripts();
                }
                muted = false;
            }
            // Steps the text once every scrollInterval frames, as a key 13 press would. The zero
            // test keeps the modulo from dividing by zero, and frame 0 is skipped.
            if (autoScroll && scrollInterval != 0 && frameCounter != 0 && frameCounter % scrollInterval == 0) {
                short[] steps;
                short count;
                short threshold;
                steps = panels[78].wrapText(stepTexts[pendingCount], GameConstants.PANEL_TEXT_WIDTH, -1);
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
                    pendingCount = pendingCount + 1;
                    stepPos[0] = 0;
                    stepSub[0] = 0;
                } else {
                    stepSub[0] = threshold;
                }
            }
            int key = findKeyJustReleased();
            // && binds tighter than ||, so this reads as (key 18 and status not 458752) or
            // (firstFrame and not paging). The status test below can only be true through the
            // firstFrame half.
            if (key == 18 && player.status != 458752 || firstFrame && !isPaging) {
                if (player.status == 458752) {
                    setPendingCommand(25);
                } else {
                    isPaging = true;
                    setPendingCommand(15);
                }
            }
        }
        if (phase == 2) {
            // States 26 and 27 are rendered but covered in black up to frame 3. Ticks 0 to 2 are
            // black without rendering.
            if ((state == 26 || state == 27) && frameCounter <= 3) {
                renderFrame();
                needsRedraw2 = true;
                screenGraphics.setColor(0);
                paintRegion(0, 0, GameConstants.WIDTH, GameConstants.HEIGHT);
                return;
            } else if (tickCount <= 2) {
                screenGraphics.setColor(0);
                drawLineAt(0, 0, GameConstants.WIDTH, GameConstants.HEIGHT);
                return;
            } else {
                renderFrame();
                if (blockTimer > 0) {
                    return;
                } else if (prevState == 26) {
                    screenGraphics.setColor(0);
                    drawLineAt(0, 0, GameConstants.WIDTH, GameConstants.HEIGHT);
                    return;
                } else if (frameCounter < 2 && state != 28) {
                    screenGraphics.setColor(0);
                    drawLineAt(0, 0, GameConstants.WIDTH, GameConstants.HEIGHT);
                    needsRedraw2 = true;
                }
            }
        }
        if (phase == 4) {
            isPaging = false;
            if (!blackout) {
                needsRedraw2 = true;
            }
        }
        if (phase == 5) {
            isPaging = true;
        }
    }

    private void updateBonus(int phase) {
        short[] steps;
        short count;
        short threshold;
        int key;
        GameData data;
        int disp;
        int index;
        int scrollLimit2;
        if (phase == 0) {
            panels[78].setIndex(0);
            setOffsets(-2, 5, false);
            needsRedraw = true;
            hasFocus = true;
        }
        if (phase == 3) {
            needsRedraw2 = true;
            paused = false;
            // Focus is kept only when returning from state 15.
            if (!(prevState == 15)) {
                hasFocus = false;
            }
        }
        if (phase == 1) {
            key = findKeyJustPressed();
            if (key == 13) {
                steps = panels[78].wrapText(stepTexts[pendingCount], GameConstants.PANEL_TEXT_WIDTH, -1);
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
                    pendingCount = pendingCount + 1;
                    stepPos[0] = 0;
                    stepSub[0] = 0;
                } else {
                    stepSub[0] = threshold;
                }
            }
            // Key 19 skips the remaining steps and sets muted, so updateStage drains the running
            // scripts.
            if (key == 19) {
                pendingCount = doneCount;
                muted = true;
                setPendingCommand(18);
                resetState();
                changeState(1, 9, false);
                return;
            } else if (key == 18 || firstFrame) {
                isPaging = true;
                setPendingCommand(15);
            }
            // Once every step has been shown, command 18 is issued and the sprites stop shifting.
            if (pendingCount == doneCount) {
                setPendingCommand(18);
            }
            if (!(pendingCount == doneCount) && paused) {
                index = 25;
                disp = 0;
                // activeSprites is packed: the first null ends the list.
                while (disp < activeSprites.length) {
                    data = activeSprites[disp];
                    if (data == null) {
                        break;
                    }
                    if (data != null) {
                        if (data.isActive()) {
                            if (data.type == 73 || data.type == 0) {
                                index = -25;
                            }
                        }
                    }
                    if (data != null) {
                        data.setX(data.x + index);
                    }
                    if (data != null) {
                        GameData.reposition(data);
                    }
                    disp = disp + 1;
                }
                scrollAccum = scrollAccum + index;
                cameraX = cameraX + index;
                scrollLimit2 = scrollAccum;
                // once the scroll has gone far enough, shift everything back by the accumulated amount
                if (Math.abs(scrollLimit2) >= scrollLimit) {
                    cameraX = cameraX - scrollAccum;
                    disp = 0;
                    while (disp < activeSprites.length) {
                        data = activeSprites[disp];
                        if (data == null) {
                            break;
                        }
                        if (data != null) {
                            data.setX(data.x - scrollAccum);
                        }
                        disp = disp + 1;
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
            if (true || firstFrame) {
                // Nothing is drawn after the last step. stepTexts only holds the doneCount entries
                // filled by the last loadStrings.
                if (pendingCount == doneCount) {
                    return;
                }
                GameData.refresh();
                renderFrame();
                drawStepPanel();
                panels[66].drawFrame(screenGraphics, 2, frameCounter % panels[66].getFrameCount(2), 375, 58, 0);
            }
        }
    }

    private static void drawStepPanel() {
        Graphics g = screenGraphics;
        Sprite font = panels[78];
        String text = stepTexts[pendingCount];
        short[] steps;
        short count;
        short threshold;
        steps = font.wrapText(text, GameConstants.PANEL_TEXT_WIDTH, -1);
        count = steps[0];
        if (count > stepPos[0] + 3) {
            threshold = steps[(stepPos[0] + 3 - 1) * 3 + 1];
        } else {
            threshold = steps[(count - 1) * 3 + 1];
        }
        // Every draw sets stepSub to the page's value. Once the panel has been drawn, the next key
        // 13 press turns the page rather than revealing it.
        stepSub[0] = threshold;
        int panelX = (GameConstants.WIDTH - GameConstants.PANEL_WIDTH) / 2;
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
        screenGraphics.setColor(5100522);
        drawRectAt(panelX, 0, panelWidth - 1, 70);
        font.setIndex(0);
        font.drawPageScrolled(g, text, steps, 37, 6, stepPos[0], 3, 20, stepSub[0]);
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
        doneCount = last - first + 1;
        for (i = 0; i < doneCount; i++) {
            String s = getEntryText(bank, first + i);
            // the first two characters are digits giving the step's kind and subkind
            stepKinds[i] = s.charAt(0) - 48;
            stepSubkinds[i] = s.charAt(1) - 48;
            // Outside 0 to 8, the text is kept whole, digits included. Otherwise the two digits
            // are replaced by the kind name and " : ".
            if (stepKinds[i] < 0 || stepKinds[i] >= 9) {
                stepTexts[i] = s;
            } else {
                stepTexts[i] = new StringBuffer().append(kindNames[stepKinds[i]]).append(" : ").append(s.substring(2, s.length()).trim()).toString();
            }
        }
        pendingCount = 0;
        for (i = 0; i < 2; i++) {
            stepSub[i] = 0;
            stepPos[i] = 0;
        }
        stepX = 0;
        stepY = 0;
        return true;
    }

    // text ids pack the bank in the bits above the low ten
    static String getEntryText(int bank, int index) {
        // The index must stay below 1024 or it spills into the bank bits; bank 2, index 5 gives
        // 2053.
        int combinedNum = bank << 10 | index;

        return getString(combinedNum);
    }

    // direction sp: 4 = right to left, 8 = left to right, 16 = bottom to top, 32 = top to bottom
    private static void fillGradientSteps(int sx, int sy, int w, int h, int c1, int c2, int sp, int s) {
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
        if (sp == 4) {
            // The span must be at least s, or count is zero and the division throws. The loop is
            // inclusive, so it paints count+1 bands, starting with c1 at the start edge. With w 20
            // and s 2, count is 10, and a red difference of 100 adds 655360 per band, i.e. 10.
            int count = (ex - sx) / s;
            int stepr = (dr << 16) / count;
            int stepg = (dg << 16) / count;
            int stepb = (db << 16) / count;
            for (int cx = ex; cx >= sx; cx -= s) {
                setRgbColor(cr >> 16, cg >> 16, cb >> 16);
                paintRegion(cx, sy, s, h);
                cr += stepr;
                cg += stepg;
                cb += stepb;
            }
        } else if (sp == 8) {
            int count = (ex - sx) / s;
            int stepr = (dr << 16) / count;
            int stepg = (dg << 16) / count;
            int stepb = (db << 16) / count;
            for (int cx = sx; cx <= ex; cx += s) {
                setRgbColor(cr >> 16, cg >> 16, cb >> 16);
                paintRegion(cx, sy, s, h);
                cr += stepr;
                cg += stepg;
                cb += stepb;
            }
        } else if (sp == 16) {
            int count = (ey - sy) / s;
            int stepr = (dr << 16) / count;
            int stepg = (dg << 16) / count;
            int stepb = (db << 16) / count;
            for (int cy = ey; cy >= sy; cy -= s) {
                setRgbColor(cr >> 16, cg >> 16, cb >> 16);
                paintRegion(sx, cy, w, s);
                cr += stepr;
                cg += stepg;
                cb += stepb;
            }
        } else if (sp == 32) {
            int count = (ey - sy) / s;
            int stepr = (dr << 16) / count;
            int stepg = (dg << 16) / count;
            int stepb = (db << 16) / count;
            for (int cy = sy; cy <= ey; cy += s) {
                setRgbColor(cr >> 16, cg >> 16, cb >> 16);
                paintRegion(sx, cy, w, s);
                cr += stepr;
                cg += stepg;
                cb += stepb;
            }
        }
    }

    private static void updateSummary(int phase) {
        boolean isFinal;
        int key;
        String tmp;
        int secs;
        int mins;
        if (phase == 0) {
            bonusUnlocked = true;
            // Finishing level 6 raises difficulty to at least 2.
            if (levelIndex == 6 && difficulty < 2) {
                difficulty = 2;
                bonusFlag = true;
            }
            // headerA only grows and never passes 6. Finishing level 2 with headerA at or below 2
            // sets it to 3.
            if (!inCredits && headerA <= levelIndex) {
                headerA = levelIndex + 1 > 6 ? 6 : levelIndex + 1;
            }
            for (int i = 0; i < GameData.saveState.length; i++) {
                GameData.saveState[i] = 0;
            }
            setOffsets(-1, -1, false);
            needsRedraw = true;
            entityData = null;
            buffer = null;
            resultCountdown = 0;
            resultReady = false;
            changeState(0, 6, false);
            initLevel();
            if (!inCredits) {
                loadDefaults();
            }
            resetState();
        }
        if (phase == 1) {
            key = findKeyJustReleased();
            if (key == 5 || key == 11) {
                // A first press while results are still appearing only moves the countdown to 200,
                // past the last reveal at 45. resultReady is set once the full screen has been
                // drawn, and only then does a press move on.
                if (!resultReady) {
                    resultCountdown = 200;
                    return;
                }
                // Level 6 is the last; finishing it issues command 25 instead of advancing
                // levelIndex.
                isFinal = levelIndex == 6;
                if (!inCredits) {
                    if (!isFinal) {
                        lastChoice = 18;
                        GameData.resetAll();
                        activeRoute = menuTable;
                        levelIndex = levelIndex + 1;
                        setPendingCommand(4);
                    } else {
                        setPendingCommand(25);
                    }
                } else {
                    indexMap[2] = levelIndex;
                    activeRoute = detailTable;
                    lastChoice = 6;
                    needsRedraw = false;
                    setPendingCommand(4);
                    compactLayout = false;
                    inCredits = false;
                }
            }
        }
        if (phase == 2 && !isPaused) {
            int valueX = GameConstants.VALUE_X;
            resultTimer = 300;
            screenGraphics.setColor(0);
            paintRegion(0, 0, GameConstants.WIDTH, GameConstants.HEIGHT);
            fillGradientSteps(0, 0, screenWidth, 90, 881025, 0, 32, 2);
            fillGradientSteps(0, 90, screenWidth, 90, 0, 881025, 32, 2);
            screenGraphics.setColor(13030616);
            fillRectAt(0, 180, GameConstants.WIDTH, 180);
            panels[78].setIndex(0);
            panels[78].drawText(screenGraphics, getString(74), GameConstants.CENTER_X, 20, 3);
            panels[78].drawText(screenGraphics, getString(75), 10, 49, 6);
            // elapsedTime is in milliseconds, so 125000 shows as "02 : 05". The par after the
            // slash has no spaces.
            mins = (int) (elapsedTime / 60L / 1000L);
            secs = (int) (elapsedTime / 1000L % 60L);
            long parTime = GameConstants.PAR_TIMES[levelIndex];
            int parMins = (int) (parTime / 60L / 1000L);
            int parSecs = (int) (parTime / 1000L % 60L);
            panels[78].drawText(screenGraphics, new StringBuffer().append(mins < 10 ? "0" : "").append(mins).append(" : ").append(secs < 10 ? "0" : "").append(secs).append("/").append(parMins < 10 ? "0" : "").append(parMins).append(":").append(parSecs < 10 ? "0" : "").append(parSecs).toString(), valueX, 49, 9);
            // Rows appear one by one as resultCountdown passes 15, 30 and 45.
            if (resultCountdown <= 15) {
                return;
            }
            panels[78].drawText(screenGraphics, getString(76), 10, 78, 6);
            panels[78].drawText(screenGraphics, new StringBuffer().append(player.stats[10]).append("/").append(totalHits).toString(), valueX, 78, 9);
            if (resultCountdown <= 30) {
                return;
            }
            panels[78].drawText(screenGraphics, getString(77), 10, 107, 6);
            panels[78].drawText(screenGraphics, new StringBuffer().append(hitCount).append("/").append(totalPar).toString(), valueX, 107, 9);
            if (resultCountdown <= 45) {
                return;
            }
            tmp = "";
            // one point each for beating the par time, full stat and full hits
            int score = 0;
            if (elapsedTime < GameConstants.PAR_TIMES[levelIndex]) {
                score++;
            }
            // Integer division gives a point only when the value reaches its total: 9/10 scores 0,
            // 10/10 scores 1. totalHits and totalPar must not be zero.
            if (player.stats[10] / totalHits > 0) {
                score++;
            }
            if (hitCount / totalPar > 0) {
                score++;
            }
            if (score == 3) {
                tmp = "A";
            } else if (score == 2) {
                tmp = "B";
            } else if (score == 1) {
                tmp = "C";
            } else if (score == 0) {
                tmp = "D";
            }
            panels[78].drawText(screenGraphics, getString(79), 10, 140, 6);
            int savedIndex = panels[78].getIndex();
            // The grade letter uses font index 3; the previous index is restored afterwards.
            panels[78].setIndex(3);
            panels[78].drawText(screenGraphics, tmp, valueX, 136, 9);
            panels[78].setIndex(savedIndex);
            // The prompt blinks, shown in 3 of every 5 frames.
            if (frameCounter % 5 < 3) {
                panels[78].drawText(screenGraphics, getString(81), GameConstants.CENTER_X, GameConstants.PROMPT_Y, 3);
            }
            resultReady = true;
        }
    }

    /**
     * After this, each stage tick calls GameData.refresh instead of GameData.tick.
     */
    public static void setLoaded() {
        isLoaded = true;
    }
}
