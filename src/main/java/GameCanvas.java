import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * All game and menu state lives in static fields, so only one game exists per process. mode picks
 * the screen, and handleMenuState runs that screen through its phases.
 */
public final class GameCanvas extends Canvas implements Commandable, GameConstants, Drawable, Updatable, Runnable, Listener, GameConstants2, Resettable {
    private static int previousState;
    /**
     * Screen id. handleMenuState acts on 1 to 9, 11, 12, 14 to 19 and 24 to 32.
     */
    public static int mode;
    public static boolean isPaused;
    private static int stateFrames;
    private static int stateTime;
    private static boolean returnedFromMenu;
    private static int checkpointX;
    private static int checkpointY;
    private static boolean levelFailed;
    private static int[] introSequence;
    private static int[] loadSequence;
    private static int[] startupSequence;
    private static int[] gameSequence;
    private static int[] menuSequence;
    private static int[] resumeSequence;
    public static byte[] dataBlob;
    private static byte[] dataBuffer;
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
    /**
     * Set to -1 by the play and main menus before a level is picked. Otherwise it offsets the
     * per-level texts.
     */
    public static int levelIndex;
    private static int totalScore;
    private static int unlockedLevels;
    private static byte[] spriteFlags;
    private static short[] spriteIds;
    private static byte[] cacheFlags;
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
    /**
     * Item id in the low 28 bits; the top bit set marks the entry as disabled.
     */
    private static int[] entries;
    public static int cursor;
    private static int scrollOffset;
    private static int entryCount;
    private static int visibleCount;
    private static int transitionType;
    private static int[] activeEntries;
    private static boolean menuHidden;
    private static boolean dialogAnswered;
    private static int dialogId;
    private static String dialogText;
    private static int dialogChoice;
    private static boolean musicOn;
    private static boolean effectsOn;
    private static boolean toggleOption;
    public static long startTime;
    static boolean ready;
    static int tickCount;
    public static int retries;
    public static boolean isVisible;
    private static Sprite logoSprite;
    private static Vector messages;
    static GameData gameData;
    public static boolean newGame;
    private static boolean hasSave;
    public static boolean isActive;
    private static boolean creditsAfterGame;
    private static boolean continued;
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
    public static long pausedTime;
    private static int resumeCounter;
    private static short[] textIndex;
    public static boolean suspended;
    private static GameData[] gameDataSlots;
    private static boolean showingHelpA;
    private static int defaultEntry;
    private static boolean hidden;
    public static Sprite[] sprites;
    private static Sprite titleSprite;
    private static String text;
    private static int menuAnimStep;
    private static int menuAnimFrame;
    private static short[] textLines;
    public static boolean needsRedraw;
    public static Graphics graphics = null;
    private static int exitCode;
    private static long lastFrameTime;
    static boolean forceRedraw;
    /**
     * Default size 400 by 240.
     */
    private static int screenWidth = 400;
    private static int screenHeight = 240;
    static MIDlet midlet;
    /**
     * -1 except while state 4 runs, which sets it to 1.
     */
    private static int loadingMode = -1;
    private static Graphics offscreenGraphics = null;
    private static byte[] fileData;
    private static byte[] saveData;
    private static String encoding;

    // phase: 0 enter, 1 update, 2 paint, 3 leave, 4 hide, 5 show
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
                            // spriteFlags and spriteIds are sized to match sprites.
                            sprites = new Sprite[81];
                            spriteFlags = new byte[81];
                            spriteIds = new short[81];
                            cacheFlags = new byte[24];
                            toggleOption = false;
                            hidden = false;
                            // defaultItems must hold at least one entry.
                            defaultEntry = defaultItems[0];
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
                            sprites[78].setStyle(0);
                            setOffsets(-1, -1, false);
                            needsRedraw = true;
                            resetSequence();
                            // loadingMode is 1 only while this state is active. Leaving sets it
                            // back to -1 and also clears pausedTime.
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
                            pausedTime = 0L;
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
                                if ((key = getEvent()) == 5 || key == 11) {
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
                                int stepWidth;
                                // Worked example with BAR_WIDTH 200, stepCount 10, position 3,
                                // subStepCount 4 and subStep 1. nextStep is 5, so the step spans
                                // 80 to 100 and each sub-step is 5 wide. barX is then 80 + 5 * 2 =
                                // 90. The clamp to stepEnd keeps the last sub-steps from running
                                // into the next step.
                                int subStepWidth = (stepWidth = (stepEnd = Listener.BAR_WIDTH * nextStep / stepCount) - stepStart) / subStepCount;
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
                                sprites[78].setStyle(0);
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
                        if (phase == 1 && ((key = getEvent()) == 5 || key == 11)) {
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
                            dataBuffer = null;
                            dataBlob = null;
                            // The condition holds only for previousState 4. Sound 0 in mode 3
                            // therefore plays only when arriving from state 4.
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
                                    exitCode = -1;
                                    needsRedraw = false;
                                    return;
                                }
                                // When this dialog follows entry 89 chosen with a save, newGame
                                // was already set true. Progress is reset and a level-0 load
                                // starts, and the break skips updateState for this update.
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
                                if ((key = getEvent()) == 18 || key == 5 || key == 11) {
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
                                        // Continuing starts the level returned by getContinueLevel
                                        // and marks the run as continued.
                                        levelIndex = getContinueLevel();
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
                                        } else if ((entries[cursor] & 0xfffffff) == 54) {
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
                            // updateState runs after every input update except on the returns and
                            // breaks above.
                            updateState(true);
                        }
                        if (phase == 2 && (needsRedraw || forceRedraw)) {
                            drawTitle(graphics, -1);
                            logoSprite.drawFrame(graphics, 63, GameConstants.CENTER_X, 2, 0);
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
                                    setItemEnabled(levelMenuItems[index], false);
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
                                        // Dialog 113 also clears totalScore and saves. Dialog 114
                                        // starts the level the same way without that.
                                        totalScore = 0;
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
                                if ((key = getEvent()) != 18 && key != 5 && key != 11) {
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
                                        // and updateState is skipped for that update.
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
                                    queueSound(1, 9, false);
                                    saveSettings();
                                }
                            }
                            updateState(true);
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
                                if ((key = getEvent()) != 18 && key != 5 && key != 11) {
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
                            updateState(true);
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
                            int key = getEvent();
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
                            // With no save, item 57 is disabled. With a save it is left as it is;
                            // state 16 enables it.
                            if (!hasSave) {
                                setItemEnabled(57, hasSave);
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
                                    showMessage(getString(61));
                                    menuHidden = true;
                                    setItemEnabled(57, false);
                                    cursor = 0;
                                    savedCursors[0]--;
                                }
                            } else {
                                updateMenu();
                                int key;
                                if ((key = getEvent()) != 18 && key != 5 && key != 11) {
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
                            updateState(true);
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
                            if ((key = getEvent()) != 18 && key != 5 && key != 11) {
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
                            updateState(true);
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
                                setDrawColor3(0);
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
                            if ((key = getEvent()) != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    transitionType = 4;
                                    nextState = 11;
                                }
                            } else {
                                transitionType = 4;
                                nextState = 11;
                                playFeedback(9);
                            }
                            updateState(true);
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
                            setEntries(8, pauseMenuItemsWithLink, 4);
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
                            // returnedFromMenu.
                            savedCursors[8] = 1;
                            returnedFromMenu = true;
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
                                    // Restarting also zeroes resumeCounter and pausedTime before
                                    // play resumes in state 18.
                                    restartLevel(false);
                                    needsRedraw = false;
                                    resumeCounter = 0;
                                    pausedTime = 0L;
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
                                if ((key = getEvent()) == 18 || key == 5 || key == 11) {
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
                                updateState(true);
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
                            // Item 57 is always enabled inside the pause options.
                            setItemEnabled(57, true);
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
                            if ((key = getEvent()) != 18 && key != 5 && key != 11) {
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
                            updateState(true);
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
                            if ((key = getEvent()) != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    transitionType = 4;
                                    nextState = 16;
                                }
                            } else {
                                transitionType = 4;
                                nextState = 16;
                                playFeedback(9);
                            }
                            updateState(true);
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
                                int scrollSpeed = 2;
                                if (getEvent() == 19) {
                                    // Key 19 returns to options (11) when the credits came from a
                                    // menu. After the game's end it goes to the main menu, unless
                                    // a Popup is open, in which case it does nothing.
                                    if (!creditsAfterGame) {
                                        setPendingCommand(11);
                                    } else if (!Popup.isOpen()) {
                                        setPendingCommand(6);
                                    }
                                } else if (isKeyDown(2) || isKeyDown(14)) {
                                    scrollSpeed = 4;
                                } else if (getEvent() == 18 && creditsAfterGame) {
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
                                    position -= scrollSpeed;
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
                            sprites[78].setStyle(1);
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
                            setDrawColor3(0);
                            fillRectHome(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                            sprites[78].setStyle(0);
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
                            returnedFromMenu = true;
                            transitionType = 2;
                            // After a level end (29), the prompt shown depends on newGame and
                            // gameCompleted, and newGame is cleared after its prompt shows once.
                            // Coming from anywhere else, dialog 71 is shown.
                            if (previousState == 29) {
                                if (newGame) {
                                    showPrompt(74, -1);
                                    newGame = false;
                                } else {
                                    setDrawColor3(0);
                                    fillRectHome(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                                    showPrompt(91, gameCompleted ? 92 : -1);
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
                                        restartLevel(true);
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
                                // Dialog answers that match nothing above skip updateState for
                                // this update.
                                break;
                            }
                            updateState(true);
                        }
                        break;
                    }
                case 26:
                    {
                        if (phase == 1) {
                            // Play starts in state 18 only once stateFrames reaches 4.
                            if (stateFrames > 3) {
                                setPendingCommand(18);
                                beginPlay();
                                return;
                            }
                            break;
                        }
                        if (phase == 2) {
                            GameData.render();
                            drawBackground();
                            setDrawColor3(-16777216);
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
                            advanceIntro();
                            return;
                        }
                        if (phase == 1) {
                            if (stateFrames > 3) {
                                // The switch to 18 is requested after three frames, but this
                                // update still runs the intro and play logic.
                                setPendingCommand(18);
                            }
                            GameData.update();
                            advanceIntro();
                            handlePlayState(phase);
                            return;
                        }
                        if (phase == 2) {
                            GameData.render();
                            drawBackground();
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
                            sprites[78].setStyle(0);
                        }
                        if (phase == 3) {
                            savedCursors[2] = cursor;
                        }
                        if (phase == 1) {
                            int key;
                            // skip disabled entries, which have the top bit set
                            if ((key = getEvent()) == 3 || key == 10) {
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
                                // and updateState is skipped for that update.
                                if (transitionType == 4) {
                                    break;
                                }
                                transitionType = 4;
                                nextState = 31;
                            }
                            updateState(true);
                        }
                        if (phase == 2 && (needsRedraw || forceRedraw)) {
                            setDrawColor3(0);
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
                            if ((key = getEvent()) != 18 && key != 5 && key != 11) {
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
                            updateState(true);
                        }
                        if (phase == 2 && (needsRedraw || forceRedraw)) {
                            if (!inPauseMenu) {
                                drawTitle(graphics, 52);
                            }
                            if (!menuHidden) {
                                if (inPauseMenu) {
                                    setDrawColor3(0);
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
                                // level-0 load starts at once and the break skips updateState;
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
                                // totalScore.
                                if ((dialogId == 113 || dialogId == 114) && dialogChoice == 0) {
                                    if (dialogId == 113) {
                                        totalScore = 0;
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
                                if ((key = getEvent()) != 18 && key != 5 && key != 11) {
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
                                    }
                                    if ((playMenuItems[cursor] & 0xfffffff) == 46) {
                                        // A repeat confirm while transitionType is already 2 is
                                        // ignored, and updateState is skipped.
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
                            updateState(true);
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
}
