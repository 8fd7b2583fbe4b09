import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameConfig, Layout, Drawable, KeyCodes, Runnable, TextIds, SoundIds, StateIds {
    public static int mode;
    private static int frameCounter;
    private static boolean hudDirty;
    private static int[] rowXs;
    private static int[] rowYs;
    private static int[] rowWidths;
    private static int[] rowHeights;
    private static byte[] rowFlags;
    private static int[] rowIds;
    public static int menuLevel;
    private static int pageCount;
    private static int difficulty;
    private static byte[] textBuffer;
    private static int[] scoreTable;
    private static int[] timeTable;
    private static int[] bonusTable;
    private static int pageSet;
    private static boolean drawn;
    private static int messageType;
    private static boolean soundOn;
    private static boolean musicOn;
    private static int lastSound;
    private static int[] activeIds;
    private static int overlayHeight;
    private static int overlayOffset;
    private static int scrollTileY;
    private static int scrollDrawn;
    private static int scrollRows;
    private static Graphics bufferGraphics;
    private static int scrollKey;
    private static boolean blackout;
    private static boolean overlayShown;
    public static boolean hudVisible;
    public static int cameraX;
    public static int cameraY;
    private static int targetX;
    private static int targetY;
    private static int stepX;
    private static int stepY;
    public static int baseX;
    public static int[] viewBounds;
    public static int yIndex;
    public static int zIndex;
    public static int kindIndex;
    private static int extraIndex;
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
    private static int listRows;
    private static int[] selectedFlags;
    public static boolean forceMenu;
    private static int lastItemIndex;
    public static long holdStartTime;
    public static int pressedKey;
    public static int pendingX;
    public static int pendingY;
    private static int inputState;
    public static int currentTrack;
    private static int toggleButton;
    private static int actionButton;
    private static int touchArea;
    private static Sprite currentMenu;
    private static Vector buttons;
    private static int pointerX;
    private static int pointerY;
    static GameData player;
    static GameData cameraZone;
    public static boolean vibrationOn;
    private static boolean bonusUnlocked;
    private static boolean confirmPending;
    private static boolean altLayout;
    public static String levelCode;
    public static boolean autoScroll;
    public static boolean fastMode;
    private static int[] scrollSteps;
    private static int pendingCount;
    private static int doneCount;
    private static short[] textOffsets;
    private static short[] textLengths;
    public static boolean touchEnabled;
    private static boolean bonusAvailable;
    public static Sprite[] panels;
    private static Sprite bigSprite;
    public static boolean needsRedraw;
    private static byte[] saveData;
    public static int lastRowCount;
    public static int rowCount;
    private static int lastScore;
    private static int lastCounter;
    private static int lastHealth;
    private static GameData activeScene;
    public static int shakeTimer;
    public static Graphics screenGraphics = null;
    static boolean firstFrame;
    static int frameDelta;

    private static void drawLabel(int shadow, int color, String s, int x, int y, int anchor) {
        panels[78].setPalette(0);
        panels[78].drawString(screenGraphics, s, x, y, 3);
    }

    /**
     * The palette of panels[78] is restored afterward so callers keep their own. A titleId of -1
     * draws only the background frame.
     */
    private static void drawTitle(Graphics g, int titleId) {
        bigSprite.drawFrame(g, 1, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 0);
        screenGraphics.setColor(2171169);
        if (titleId != -1) {
            int saved = panels[78].getPalette();
            panels[78].setPalette(0);
            String s = getString3(titleId).toUpperCase();
            panels[78].drawString(g, s, SCREEN_WIDTH / 2, 20, 3);
            panels[78].setPalette(saved);
        }
    }

    public static void playTrack(int id) {
        selectTrack(1, id, false);
    }

    private static void queueSound(int id, int priority) {
        if (soundOn) {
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

        // Channel 1 is gated by the music setting but is played on channel 0.
        if (channel == 0) {
            if (!soundOn) return;
        } else if (channel == 1) {
            if (!musicOn) return;
            channel = 0;
        }
        // Mode 11 plays without the priority check and does not update lastSound.
        if (mode == 11) {
            Assets.playSound(channel, id, 1, 100, Tables.menuPriority[id]);
        } else {
            // While channel reports state 400, a new sound is dropped unless its priority value is
            // lower than the current sound's.
            if (Assets.getPlayer(channel) != null && Assets.getState(channel) == 400 && Tables.priority[id] >= Tables.priority[lastSound]) {
                return;
            }
            lastSound = id;
            Assets.playSound(channel, id, 1, 100, Tables.priority[id]);
        }
    }

    private static void clearSlots() {
        Assets.stop(0);
        Assets.stop(1);
    }

    // Draws the HUD and the screen overlays for one frame
    private void renderFrame() {
        needsRedraw = true;
        if (blackout) {
            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            screenGraphics.setColor(0);
            paintRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        } else {
            // The scene is clipped below the 35-pixel status bar so it does not overwrite the HUD.
            // The first frame while running uses the whole screen, and mode 28 uses a band from
            // y=70.
            if (anyRunning() && firstFrame) {
                setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            } else if (mode == 28) {
                setClipRect(0, 70, SCREEN_WIDTH, 165);
            } else {
                setClipRect(0, 35, SCREEN_WIDTH, SCREEN_HEIGHT - 35);
            }

            GameData.drawScene();

            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (firstFrame) hudDirty = true;

            Graphics g = screenGraphics;
            GameData pl = player;
            // Each bar unit stands for 50 health, and a living player shows at least one unit.
            // Example: 120 gives 2, and 30 gives 1 instead of 0.
            int lvl = pl.getHealth() / 50;
            if (lvl < 0) lvl = 0;
            if (pl.getHealth() > 0 && lvl == 0) lvl = 1;

            // Status bar
            if (hudDirty || GameData.hurtTimer > 0 || lastHealth != pl.getHealth()
                    || player.stats[10] != lastScore || player.stats[36] != lastCounter
                    || GameData.hudChanged) {
                GameData.hudChanged = false;
                lastHealth = pl.getHealth();
                screenGraphics.setColor(0);
                fillRectAt(0, 0, SCREEN_WIDTH, 35);
                screenGraphics.setColor(585976);
                drawLineAt(0, 34, SCREEN_WIDTH, 34);
                int energy = pl.getMaxHealth() / 50;
                panels[26].drawFrame(g, 0, HUD_SCORE_X - 10, 16, 0);

                // Health bar
                int maxW = energy * 6;
                int ew = lvl * 6;
                screenGraphics.setColor(601680);
                fillRectAt(HUD_BAR_X - 1, 3, maxW + 2, 5);
                screenGraphics.setColor(4235512);
                drawRectAt(HUD_BAR_X - 1, 3, maxW + 1, 4);
                // The clip is saved before it is narrowed to ew pixels. The full-width fill then
                // shows only the units still held.
                int cy = g.getClipY();
                int cx = clipLeftOf(screenGraphics);
                int ch = g.getClipHeight();
                int cw = g.getClipWidth();
                screenGraphics.setColor(4249840);
                setClipRect(HUD_BAR_X, 3, ew, 4);
                fillRectAt(HUD_BAR_X, 3, maxW, 3);
                // rowCount becomes the number of units lost since the last draw. Example: 5 then 3
                // gives 2. Those cells flash at units lvl..lvl+rowCount-1 on even hurtTimer
                // values.
                if (lvl < lastRowCount && lastRowCount != 0) {
                    rowCount = lastRowCount - lvl;
                }
                if (GameData.hurtTimer > 0) {
                    int k = 0;
                    while (k < rowCount) {
                        if ((GameData.hurtTimer & 1) == 0) {
                            screenGraphics.setColor(16671541);
                            setClipRect(HUD_BAR_X + (lvl + k) * 6, 4, 6, 3);
                            fillRectAt(HUD_BAR_X + (lvl + k) * 6, 4, 6, 3);
                            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            screenGraphics.setColor(65280);
                            drawRectAt(HUD_BAR_X - 1, 3, maxW + 1, 4);
                        }
                        k++;
                    }
                }
                setClipRect(cy, cx, ch, cw);
                // Stored after drawing so the next loss is measured from this frame's level.
                lastRowCount = lvl;
                panels[78].drawNumber(g, player.stats[10], 0, HUD_SCORE_X, 14, 0);
                lastScore = player.stats[10];
                Sprite.setDrawOffset(-1, -1);
                int tmp = panels[66].getPalette();
                panels[66].setPalette(0);
                panels[66].setPalette(tmp);
                if (player.stats[35] != 0) {
                    panels[78].drawNumber(g, player.stats[36], 0, HUD_COUNTER_X + 3, 13, 0);
                }
                // Cached even when the counter is hidden, so showing it later does not trigger a
                // redraw by itself.
                lastCounter = player.stats[36];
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
                int seqType = scene.type;
                switch (seqType) {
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
            if (anyRunning()) {
                Image bg = Assets.getLayerImage(0);
                int h = overlayHeight;
                int w = SCREEN_WIDTH;
                Image img = bg;
                if (bufferGraphics != null) {
                    // The layer image is drawn twice, one overlayHeight apart, so any
                    // overlayOffset in 0..h fills the band without a gap. Anchor 20 is TOP|LEFT.
                    setClipRect(0, 46, w, h - 16);
                    screenGraphics.drawImage(img, 0, 30 - overlayOffset, 20);
                    screenGraphics.drawImage(img, 0, 30 + (h - overlayOffset), 20);
                    setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                }
            }
        } else {
            overlayShown = false;
            overlayOffset = 0;
            scrollTileY = 0;
            scrollDrawn = 0;
            scrollRows = 0;
            blackout = false;
            scrollKey = -86065491;
        }

        // Auto-scroll / pending action queue
        if (autoScroll) {
            // Auto-scroll ends once every pending action is done. The HUD is then forced to redraw
            // because the scroll drew over it.
            if (pendingCount == doneCount) {
                autoScroll = false;
                hudDirty = true;
            } else {
                // In modes 15-17 each queued step also moves frameCounter back by one.
                if (mode == 15 || mode == 16 || mode == 17) {
                    if (scrollSteps[0] > 0) {
                        frameCounter--;
                        scrollSteps[0]--;
                    }
                }
                refreshScroll();
            }
        }

        // Cover the screen in black
        if (hudVisible) {
            screenGraphics.setColor(0);
            fillRectAt(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }

        // Blinking message
        if (shakeTimer > 0) {
            // Hidden on every fifth frame to make the message blink. The timer counts down by
            // frameDelta and may go below 0.
            if (frameCounter % 5 != 0) {
                Sprite sp = panels[78];
                Graphics g = screenGraphics;
                sp.drawString(g, getString3(90), TEXT_CENTER_X, 60, 17);
            }
            shakeTimer -= frameDelta;
        }
    }

    /**
     * Stores a camera request only if its kind value is at least the stored one. After
     * resetCameraData sets it to 0, the highest kind requested in a frame wins, and on a tie the
     * later call wins.
     */
    public static void recordBest(int cLeft, int cY, int cX, int scrollX, int dir) {
        if (scrollX >= cameraData[kindIndex]) {
            cameraData[0] = cLeft;
            cameraData[yIndex] = cY;
            cameraData[zIndex] = cX;
            cameraData[kindIndex] = scrollX;
            cameraData[extraIndex] = dir;
        }
    }

    public static void resetCameraData() {
        cameraData[0] = cameraX;
        cameraData[yIndex] = cameraY;
        cameraData[zIndex] = 0;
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
        targetX = cameraData[0];
        targetY = cameraData[yIndex];
        baseX = cameraData[zIndex];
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
                // The X step is limited by baseX, which comes from the request, while Y uses
                // maxSpeed.
                stepX = clampVelocity(targetX - cameraX, baseX);
                stepY = clampVelocity(targetY - cameraY, maxSpeed);
                if (kind == 5) {
                    // keep X inside the camera zone
                    cameraX += scrollSpeed;
                    if (cameraX < cameraZone.bounds[1]) {
                        cameraX = cameraZone.bounds[1];
                    } else if (cameraX + SCREEN_WIDTH > cameraZone.bounds[1] + cameraZone.bounds[8]) {
                        cameraX = cameraZone.bounds[1] + cameraZone.bounds[8] - SCREEN_WIDTH;
                    }
                } else {
                    cameraX += stepX;
                }
                if (kind == 6) {
                    cameraY += scrollSpeed;
                    // Kind 6 clamps only the upper edge of the zone, so the view can scroll down
                    // past the zone.
                    if (cameraY < cameraZone.bounds[2]) {
                        cameraY = cameraZone.bounds[2];
                    }
                } else {
                    cameraY += stepY;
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
        if (cameraX < 0) { cameraX = 0; stepX = 0; }
        else if (cameraX > mapW - VIEW_WIDTH) { cameraX = mapW - VIEW_WIDTH; stepX = 0; }
        if (cameraY < 0) { cameraY = 0; stepY = 0; }
        else if (cameraY > mapH - VIEW_HEIGHT) { cameraY = mapH - VIEW_HEIGHT; stepY = 0; }
        // Shake is added after the map clamp, so the view can go a few pixels past the map edge.
        // Continuous shake flips sign with frameCounter parity and never uses up shakeFrames.
        if (shakeFrames > 0) {
            if (continuousShake) {
                int shake = frameCounter % 2 == 1 ? shakeAmplitude : -shakeAmplitude;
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

        // Clears the request after it is used. If nothing calls recordBest before the next update,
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
        if (drawn) {
            addPanel(listRows, selectedFlags, MENU_CENTER_X - 80, 110, 160, 80, 160, 0, 0);
            return;
        }
        // Mode 8 shows up to four entries per page. On page set 0 it shows min(4, pageCount+1);
        // otherwise pageCount%4+1, and only when pageCount >= 4. Example: pageCount 6 gives 4,
        // then 3.
        if (mode == 8) {
            int[] w = {150, 150, 150, 150};
            int[] h = {80, 80, 80, 80};
            if (pageSet == 0) {
                if (pageCount >= 4) {
                    addPanelSized(4, selectedFlags, GRID4_X, GRID4_Y, w, h, 0);
                } else {
                    addPanelSized(pageCount + 1, selectedFlags, GRID4_X, GRID4_Y, w, h, 0);
                }
            } else if (pageCount >= 4) {
                addPanelSized(pageCount % 4 + 1, selectedFlags, GRID4_X, GRID4_Y, w, h, 0);
            }
            addMenuItem(currentMenu, 15, 16, 2, 10, SCREEN_HEIGHT / 2, 0, 52, -333);
            addMenuItem(currentMenu, 17, 18, 2, SCREEN_WIDTH - 10, SCREEN_HEIGHT / 2, 0, 54, -333);
            return;
        }
        if (mode == 31) {
            addPanel(2, selectedFlags, MENU_CENTER_X - 80, 85, 160, 70, 160, 0, 0);
            return;
        }
        if (mode == 6) {
            // The options list length follows device support: 6 with sound and vibration, 5 with
            // sound only, 4 with neither.
            if (DeviceInfo.supportsSound()) {
                if (DeviceInfo.supportsVibration()) {
                    addPanelSized(6, selectedFlags, OPTIONS_X, OPTIONS_Y, OPTIONS_W, OPTIONS_H, 0);
                } else {
                    addPanelSized(5, selectedFlags, OPTIONS_ALT_X, OPTIONS_Y, OPTIONS_W, OPTIONS_H, 0);
                }
            } else {
                addPanelSized(4, selectedFlags, OPTIONS_X, OPTIONS_Y, OPTIONS_W, OPTIONS_H, 0);
            }
            return;
        }
        if (mode == 32) {
            if (bonusUnlocked) addPanel(2, selectedFlags, MENU_CENTER_X - 80, 80, 160, 80, 160, 0, 0);
            else addPanel(1, selectedFlags, MENU_CENTER_X - 80, 80, 160, 80, 160, 0, 0);
            return;
        }
        if (mode == 15) {
            // A null level code or "0" gives the five-entry list; any other code adds a sixth
            // entry.
            if (levelCode == null || levelCode.equals("0")) {
                addPanelSized(5, selectedFlags, LIST5_X, LIST5_Y, LIST5_W, LIST5_H, 0);
            } else {
                addPanelSized(6, selectedFlags, CODE_X, CODE_Y, CODE_W, CODE_H, 0);
            }
            return;
        }
        if (mode == 16) {
            int[] w = {160, 160, 160};
            int[] h = {80, 80, 80};
            addPanelSized(3, selectedFlags, LIST3_X, LIST3_Y, w, h, 0);
            return;
        }
        if (mode == 7) {
            int[] w = {160, 160, 160};
            int[] h = {80, 80, 80};
            // Difficulty 0 or 1 drops the third entry.
            if (difficulty <= 1) {
                addPanelSized(2, selectedFlags, LIST3_X, LIST3_Y, w, h, 0);
            } else {
                addPanelSized(3, selectedFlags, LIST3_X, LIST3_Y, w, h, 0);
            }
            return;
        }
        if (mode == 11) {
            if (bonusUnlocked || difficulty == 2) {
                addPanelSized(5, selectedFlags, LIST5_X, LIST5_Y, LIST5_W, LIST5_H, 0);
            } else {
                addPanelSized(4, selectedFlags, LIST5_X, LIST5_Y, LIST5_W, LIST5_H, 0);
            }
        }
    }

    private static boolean isPlayable() {
        return !drawn && mode != 15;
    }

    /**
     * Maps the mode to a screen kind; a shown message overrides it. Buttons are rebuilt only when
     * the kind changes or screenDirty is set.
     */
    private static void buildMenu() {
        int result = 0;
        switch (mode) {
            case 4:
            case 5:
            case 29:
                result = 3;
                break;
            case 6:
                result = 11;
                break;
            case 7:
            case 8:
                result = 8;
                break;
            case 11:
            case 16:
            case 32:
                result = 7;
                break;
            case 14:
            case 15:
            case 17:
                result = 4;
                break;
            case 18:
                if (anyRunning() && (forceMenu || menuLevel == 0) && GameData.hurtTimer <= 0) result = 9;
                else result = 1;
                break;
            case 19:
                if (confirmPending) result = 13;
                else result = 6;
                break;
            case 24:
                result = 14;
                break;
            case 28:
                result = 2;
                break;
            case 30:
                result = 12;
                break;
            case 31:
                if (altLayout) result = 8;
                else result = 7;
                break;
            default:
                break;
        }

        if (drawn) {
            if (messageType == 1) result = 5;
            else if (messageType == 0) result = 3;
        }

        if (result != screenKind || screenDirty) {
            screenKind = result;
            // Rebuilding resets input tracking to the -333 and -999 "none" values and switches off
            // the active track.
            clearKeyStates();
            buttons.removeAllElements();
            pressedKey = -333;
            holdStartTime = -333L;
            GloftMIB3.canvas.setTrackActive(currentTrack, false);
            currentTrack = -999;
            touchArea = -333;
            switch (screenKind) {
                case 1:
                    buttons.addElement(new Item(currentMenu, 19, 20, 0, 0, 0));
                    // Records the index of the item just added, which is the first in this list.
                    lastItemIndex = buttons.size() - 1;
                    addMenuItem(currentMenu, 64, 65, 1, 0, 0, 0, 35, -333);
                    addMenuItem(currentMenu, 7, 8, 1, 0, 0, 0, Drawable.CMD_SELECT, -333);
                    toggleButton = addMenuItem(currentMenu, 40, 41, 1, 0, 0, 1, 53, -333);
                    actionButton = addMenuItem(currentMenu, 47, 48, 5, 0, 0, 0, 50, -333);
                    touchArea = addEntryExt(1, 250, 190, 60, 60, 0, 42, 1);
                    break;
                case 2:
                    addMenuItem(currentMenu, 7, 8, 1, 0, 0, 0, Drawable.CMD_SELECT, -333);
                    addEntry(1, 37, 0, SCREEN_WIDTH - 37, 70, 55);
                    addMenuItem(currentMenu, 43, 44, 1, 0, SCREEN_HEIGHT - 45 + 15, 0, Drawable.CMD_BACK, -333);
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
                    addMenuItem(currentMenu, 34, 35, 1, 0, SCREEN_HEIGHT - 35, 0, Drawable.CMD_BACK, 1);
                    addMenuItem(currentMenu, 13, 14, 1, SCREEN_WIDTH / 2, SCREEN_HEIGHT - 15, 0, 56, -333);
                    break;
                case 7:
                    addMenuButtons();
                    addMenuItem(currentMenu, 34, 35, 1, 0, SCREEN_HEIGHT - 35, 0, Drawable.CMD_BACK, 2);
                    break;
                case 8:
                    addMenuButtons();
                    addMenuItem(currentMenu, 34, 35, 1, 0, SCREEN_HEIGHT - 35, 0, Drawable.CMD_BACK, 1);
                    break;
                case 9:
                    addMenuItem(currentMenu, 7, 8, 1, 0, 0, 0, Drawable.CMD_SELECT, -333);
                    if (bonusAvailable) {
                        addMenuItem(currentMenu, 43, 44, 1, 0, SCREEN_HEIGHT - 45 + 15, 0, Drawable.CMD_BACK, 1);
                    }
                    break;
                case 10:
                    buttons.addElement(new Item(currentMenu, 29, 30, 0, 0, 1));
                    addMenuItem(currentMenu, 34, 35, 1, 0, 0, 0, Drawable.CMD_BACK, -333);
                    break;
                case 11:
                    addMenuButtons();
                    addMenuItem(currentMenu, 5, 6, 4, 0, 0, 0, -999, 2);
                    break;
                case 12:
                    addMenuItem(currentMenu, 15, 16, 2, 10, SCREEN_HEIGHT / 2, 0, 52, -333);
                    addMenuItem(currentMenu, 17, 18, 2, SCREEN_WIDTH - 10, SCREEN_HEIGHT / 2, 0, 54, -333);
                    addMenuItem(currentMenu, 34, 35, 2, 0, SCREEN_HEIGHT - 35, 0, Drawable.CMD_BACK, 2);
                    break;
                case 13:
                    addMenuItem(currentMenu, 42, 45, 1, 0, SCREEN_HEIGHT - 35, 0, Drawable.CMD_SELECT, -333);
                    addMenuItem(currentMenu, 13, 14, 1, SCREEN_WIDTH / 2, SCREEN_HEIGHT - 15, 0, 56, -333);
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
            if ((inputState != 0 || inputState == 3) && currentTrack != -999) {
                GloftMIB3.canvas.setTrackActive(currentTrack, false);
                currentTrack = -999;
            }
            boolean blocked = false;
            // Buttons are checked from last added to first, so later buttons take input first. The
            // first one that handles it stops the loop.
            int i = buttons.size() - 1;
            while (i >= 0) {
                Button b = (Button) buttons.elementAt(i);
                if (inputState == 0) {
                    if (b.state == 1) b.state = 4;
                } else {
                    b.state = 0;
                }
                blocked = b.handleInput(pointerX, pointerY, inputState);
                if (blocked) break;
                i--;
            }
        } else if (holdStartTime > 0L) {
            long elapsed = System.currentTimeMillis() - holdStartTime;
            // Any positive elapsed time, 1 ms or more, moves to the fire step on the next call.
            if (elapsed > 0L) holdStartTime = 0L;
        } else if (holdStartTime == 0L) {
            handleCommand(pendingX, pendingY);
            holdStartTime = -333L;
            pressedKey = -333;
        }
        updateButtons();
    }
}
