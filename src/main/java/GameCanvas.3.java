import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Commandable, GameConstants, Drawable, Updatable, Runnable, Listener, GameConstants2, Resettable {
    public static int mode;
    private static int[] slotIds;
    private static int[] slotValues;
    private static int lastChoice;
    private static boolean enabledFlag;
    private static int headerA;
    private static int difficulty;
    private static byte[] buffer;
    private static int[] menuLabels;
    private static int[] tableG;
    private static int[] tableI;
    private static int[] labelIds;
    private static int[] tableK;
    private static int[] tableL;
    private static int[] offsets2;
    private static int[] pageLabels;
    private static int[] indexMap;
    private static int[] listItems;
    // The top bit marks a disabled entry, bit 29 a highlighted one; the low 28 bits hold the text id.
    private static int[] entries;
    public static int cursor;
    private static int baseX2;
    private static int itemCount;
    private static int viewSize;
    private static int pendingTransition;
    private static int[] activeItems;
    private static boolean drawn;
    private static int messageType;
    private static int eventId;
    private static String cachedLabel;
    private static String messageSubtext;
    private static int eventValue;
    private static boolean messageFlag;
    private static int messageHeight;
    private static int drawColor;
    private static boolean altLabelA;
    private static boolean altLabelB;
    private static boolean hasSavedGame;
    private static boolean screenDirty;
    private static boolean needsRefresh;
    private static boolean messageDirty;
    private static int listRows;
    private static int listStartX;
    private static int listStartY;
    private static int[] selectedFlags;
    public static int cursorX;
    private static Sprite currentMenu;
    private static boolean bonusUnlocked;
    public static boolean fastMode;
    private static int bonusTimer;
    private static boolean compactLayout;
    public static String levelCode;
    public static boolean useColorIcons;
    private static short[] shortData;
    private static int configValue;
    public static Sprite[] panels;
    private static String currentLabel;
    private static int transitionState;
    private static int resultTimer;
    public static boolean needsRedraw;
    public static Graphics screenGraphics = null;
    static int frameDelta;
    private static byte[] rawBytes;
    private static byte[][] byteTables;

    /**
     * The entries array must hold at least items.length values. A negative cursorIndex puts the
     * cursor on row 0, and any other value is looked up through indexMap.
     */
    private static void setEntries(int cursorIndex, int[] items, int size) {
        int i;
        listItems = items;
        itemCount = items.length;
        for (int i2 = 0; i2 < itemCount; i2++) {
            entries[i2] = items[i2];
        }
        int visible = size;
        int index = cursorIndex;
        baseX2 = 0;
        viewSize = visible;
        if (index < 0) {
            i = 0;
        } else {
            i = indexMap[index];
        }
        cursor = i;
        if (cursor > itemCount) {
            cursor = 0;
        }
        // This scrolls so the cursor sits on the last visible row. For example, viewSize 4 and
        // cursor 6 give baseX2 3, which shows rows 3 to 6.
        if (cursor > viewSize - 1) {
            baseX2 = cursor - (viewSize - 1);
        }
        // The next drawList rebuilds selectedFlags and the cached list size from the new entries.
        needsRefresh = true;
    }

    private static void removeEntry(int id, boolean shift) {
        int moved = 0;
        for (int i = 0; i < itemCount; i++) {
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
                // value, so the entries array must have at least itemCount + 1 slots. The flagged
                // match itself is overwritten. The count drops by one however many slots matched.
                entries[i] = entries[i + 1];
            }
        }
        if (moved != 0) {
            itemCount--;
            if (cursor > itemCount) {
                cursor = 0;
            }
            if (cursor > viewSize - 1) {
                baseX2 = cursor - (viewSize - 1);
            }
        }
    }

    private static void handleKeys() {
        int keyCode = findKeyJustReleased();
        // In mode 8 these keys flip between the page starting at label 0 and the one starting at
        // label 4. drawMenu case 8 shows four labels from baseX2, but only indices below 7, so the
        // second page shows three.
        if (mode == 8 && (keyCode == 4 || keyCode == 12 || keyCode == 3 || keyCode == 10)) {
            if (baseX2 == 0) {
                baseX2 = 4;
            } else {
                baseX2 = 0;
            }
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
                    int i = baseX2;
                    if (cursor < i) {
                        baseX2 = i - 1;
                    }
                    if (cursor < 0) {
                        cursor = itemCount - 1;
                        if (mode == 8) {
                            // In mode 8, wrapping to the bottom scrolls so the window ends at the
                            // last unlocked label. For example, headerA 5 and viewSize 4 give
                            // baseX2 2.
                            baseX2 = 0 > headerA + 1 - viewSize ? 0 : headerA + 1 - viewSize;
                        } else {
                            baseX2 = 0 > itemCount - viewSize ? 0 : itemCount - viewSize;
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
                    if (cursor >= itemCount) {
                        cursor = itemCount - 1;
                    }
                } else {
                    int i3 = baseX2;
                    int i4 = viewSize;
                    if (cursor > (i3 + i4) - 1) {
                        baseX2 = i3 + 1;
                    }
                    if (cursor >= itemCount) {
                        // Going past the last entry wraps to the top and resets the scroll.
                        baseX2 = 0;
                        cursor = 0;
                    }
                }
            } while ((entries[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
    }

    /**
     * This returns true only on the frame a fade finishes. resultTimer is clamped to the range 0
     * to 300, moving by frameDelta each call.
     */
    private static boolean updateTransition(boolean force) {
        // A newly queued transition always starts with a fade-out. A fade-in is only started by
        // transition types 2 and 3 once the fade-out ends.
        if (pendingTransition != 0 && transitionState == 0) {
            transitionState = -1;
        }
        if (transitionState > 0) {
            resultTimer += frameDelta;
            needsRedraw = true;
            if (resultTimer > 300) {
                resultTimer = 300;
                transitionState = 0;
                return true;
            }
        } else if (transitionState < 0) {
            resultTimer -= frameDelta;
            needsRedraw = true;
            if (resultTimer <= 0) {
                resultTimer = 0;
                transitionState = 0;
                // Type 4 issues the stored lastChoice command, and type 1 issues command 4. Types
                // 2 and 3 set or clear drawn and then fade back in, and type 3 also forces the
                // list metrics to be rebuilt.
                if (pendingTransition == 4) {
                    setPendingCommand(lastChoice);
                } else if (pendingTransition == 1) {
                    setPendingCommand(4);
                } else if (pendingTransition == 2) {
                    drawn = true;
                    transitionState = 1;
                } else if (pendingTransition == 3) {
                    drawn = false;
                    transitionState = 1;
                    needsRefresh = true;
                }
                // The request is cleared whichever type it was, so an unknown type just ends the
                // fade.
                pendingTransition = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * The argument is a text id. It is drawn upper-cased and centred at y 11 in palette 1, and the
     * previous palette is restored afterwards.
     */
    private static void drawHeading(int y) {
        int savedFlag = panels[78].getPalette();
        panels[78].setPalette(1);
        String txt = getString3(y).toUpperCase();
        panels[78].drawString(screenGraphics, txt, screenWidth / 2, 11, 3);
        panels[78].setPalette(savedFlag);
    }

    private static void drawMenu() {
        int savedFlag = panels[78].getPalette();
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
                    currentMenu.drawFrame(screenGraphics, 59, 0, 0, 0);
                }
                for (int i = 0; i < count; i++) {
                    if (activeItems[i] == 47 || activeItems[i] == 48) {
                        panels[78].setPalette(3);
                        // Items 47 and 48 are plain text with no frame. The focused one is nudged
                        // 1 pixel down.
                        if (cursorX == i) {
                            panels[78].drawString(screenGraphics, getString3(activeItems[i]).toUpperCase(), (DeviceInfo.hasExtraSlot() ? mainItemX[i] : mainItemAltX[i]) + 60, mainItemY[i] + 15 + 3 + 1, 3);
                        } else {
                            panels[78].drawString(screenGraphics, getString3(activeItems[i]).toUpperCase(), (DeviceInfo.hasExtraSlot() ? mainItemX[i] : mainItemAltX[i]) + 60, mainItemY[i] + 15 + 3, 3);
                        }
                    } else {
                        currentMenu.drawFrame(screenGraphics, cursorX == i ? 3 : 2, mainItemX[i] + 75, mainItemY[i] + 36, 3);
                        panels[78].setPalette(1);
                        currentLabel = panels[78].wrap(getString3(activeItems[i]).toUpperCase(), 120);
                        panels[78].drawText(screenGraphics, currentLabel, mainItemX[i] + 75, mainItemY[i] + 36, 3);
                    }
                }
                break;
            case 7:
                panels[78].setPalette(1);
                for (int i2 = 0; i2 < 3; i2++) {
                    if (cursorX == i2) {
                        currentMenu.drawFrame(screenGraphics, 61, tripleItemX[i2] + 80, tripleItemY[i2] + 40, 3);
                    } else if (cursorX != -1 || GameData.selectedOption != i2) {
                        currentMenu.drawFrame(screenGraphics, 60, tripleItemX[i2] + 80, tripleItemY[i2] + 40, 3);
                    } else {
                        currentMenu.drawFrame(screenGraphics, 62, tripleItemX[i2] + 80, tripleItemY[i2] + 40, 3);
                    }
                    // Only the third option is greyed, while difficulty is below 2.
                    if (i2 == 2) {
                        if (i2 > difficulty) {
                            panels[78].setPalette(2);
                        } else {
                            panels[78].setPalette(1);
                        }
                    }
                    panels[78].drawString(screenGraphics, getString3(menuLabels[i2]).toUpperCase(), tripleItemX[i2] + 80, tripleItemY[i2] + 40, 3);
                }
                break;
            case 8:
                for (int i3 = 0; i3 < 4; i3++) {
                    if (baseX2 + i3 < 7) {
                        if (cursorX == i3 + baseX2) {
                            currentMenu.drawFrame(screenGraphics, 61, quadItemX[i3] + 75, quadItemY[i3] + 40, 3);
                        } else {
                            currentMenu.drawFrame(screenGraphics, 60, quadItemX[i3] + 75, quadItemY[i3] + 40, 3);
                        }
                        // Labels past headerA are greyed as locked.
                        if (baseX2 + i3 > headerA) {
                            panels[78].setPalette(2);
                        } else {
                            panels[78].setPalette(1);
                        }
                        panels[78].drawString(screenGraphics, getString3(labelIds[baseX2 + i3]).toUpperCase(), quadItemX[i3] + 75, quadItemY[i3] + 40, 3);
                    }
                }
                break;
            case 11:
                panels[78].setPalette(1);
                for (int i4 = 0; i4 < 5; i4++) {
                    if (cursorX == i4) {
                        currentMenu.drawFrame(screenGraphics, 61, fiveItemX[i4] + 50, fiveItemY[i4] + 30, 3);
                    } else {
                        currentMenu.drawFrame(screenGraphics, 60, fiveItemX[i4] + 50, fiveItemY[i4] + 30, 3);
                    }
                    // Texts 14 and 13 get " : " plus text 18 or 19, chosen by altLabelA or
                    // altLabelB respectively.
                    if (pageLabels[i4] == 14) {
                        String str = new StringBuffer().append(getString3(pageLabels[i4])).append(" : ").toString();
                        if (altLabelA) {
                            id = 18;
                        } else {
                            id = 19;
                        }
                        currentLabel = panels[78].wrap(new StringBuffer().append(str).append(getString3(id)).toString().toUpperCase(), 100);
                    } else if (pageLabels[i4] == 13) {
                        String str2 = new StringBuffer().append(getString3(pageLabels[i4])).append(" : ").toString();
                        if (altLabelB) {
                            id = 18;
                        } else {
                            id = 19;
                        }
                        currentLabel = panels[78].wrap(new StringBuffer().append(str2).append(getString3(id)).toString().toUpperCase(), 100);
                    } else {
                        currentLabel = panels[78].wrap(getString3(pageLabels[i4]).toUpperCase(), 100);
                    }
                    if (pageLabels[i4] != 57) {
                        panels[78].drawText(screenGraphics, currentLabel, fiveItemX[i4] + 50, fiveItemY[i4] + 30, 3);
                    } else if (bonusUnlocked || difficulty == 2) {
                        panels[78].setPalette(1);
                        panels[78].drawText(screenGraphics, currentLabel, fiveItemX[i4] + 50, fiveItemY[i4] + 30, 3);
                    } else {
                        panels[78].setPalette(2);
                        panels[78].drawText(screenGraphics, currentLabel, fiveItemX[i4] + 50, fiveItemY[i4] + 30, 3);
                    }
                }
                break;
            case 15:
                panels[78].setPalette(1);
                // No level code, or "0", selects the five-item layout. Any other code selects the
                // six-item one.
                if (levelCode == null || levelCode.equals("0")) {
                    for (int i5 = 0; i5 < 5; i5++) {
                        if (cursorX == i5) {
                            currentMenu.drawFrame(screenGraphics, 61, fiveItemX[i5] + 50, fiveItemY[i5] + 30, 3);
                        } else {
                            currentMenu.drawFrame(screenGraphics, 60, fiveItemX[i5] + 50, fiveItemY[i5] + 30, 3);
                        }
                        currentLabel = panels[78].wrap(getString3(tableL[i5]).toUpperCase(), 120);
                        panels[78].drawText(screenGraphics, currentLabel, fiveItemX[i5] + 50, fiveItemY[i5] + 30, 3);
                    }
                } else {
                    for (int i6 = 0; i6 < 6; i6++) {
                        if (cursorX == i6) {
                            currentMenu.drawFrame(screenGraphics, 61, sixItemX[i6] + 80, sixItemY[i6] + 30, 3);
                        } else {
                            currentMenu.drawFrame(screenGraphics, 60, sixItemX[i6] + 80, sixItemY[i6] + 30, 3);
                        }
                        currentLabel = panels[78].wrap(getString3(tableK[i6]).toUpperCase(), 120);
                        panels[78].drawText(screenGraphics, currentLabel, sixItemX[i6] + 80, sixItemY[i6] + 30, 3);
                    }
                }
                break;
            case 16:
                panels[78].setPalette(1);
                for (int i7 = 0; i7 < 3; i7++) {
                    if (cursorX == i7) {
                        currentMenu.drawFrame(screenGraphics, 61, tripleItemX[i7] + 80, tripleItemY[i7] + 40, 3);
                    } else {
                        currentMenu.drawFrame(screenGraphics, 60, tripleItemX[i7] + 80, tripleItemY[i7] + 40, 3);
                    }
                    if (offsets2[i7] == 14) {
                        Graphics graphics2 = screenGraphics;
                        Sprite font = panels[78];
                        String str3 = new StringBuffer().append(getString3(offsets2[i7])).append(" : ").toString();
                        if (altLabelA) {
                            id = 18;
                        } else {
                            id = 19;
                        }
                        font.drawString(graphics2, new StringBuffer().append(str3).append(getString3(id)).toString().toUpperCase(), tripleItemX[i7] + 80, tripleItemY[i7] + 40, 3);
                    } else if (offsets2[i7] == 13) {
                        Graphics graphics3 = screenGraphics;
                        Sprite font2 = panels[78];
                        String str4 = new StringBuffer().append(getString3(offsets2[i7])).append(" : ").toString();
                        if (altLabelB) {
                            id = 18;
                        } else {
                            id = 19;
                        }
                        font2.drawString(graphics3, new StringBuffer().append(str4).append(getString3(id)).toString().toUpperCase(), tripleItemX[i7] + 80, tripleItemY[i7] + 40, 3);
                    } else {
                        panels[78].drawString(screenGraphics, getString3(offsets2[i7]).toUpperCase(), tripleItemX[i7] + 80, tripleItemY[i7] + 40, 3);
                    }
                }
                break;
            case 31:
                panels[78].setPalette(1);
                for (int i8 = 0; i8 < 2; i8++) {
                    if (cursorX == i8) {
                        currentMenu.drawFrame(screenGraphics, 61, GameConstants.pairItemX + i8 * 160, 120, 3);
                    } else {
                        currentMenu.drawFrame(screenGraphics, 60, GameConstants.pairItemX + i8 * 160, 120, 3);
                    }
                    panels[78].drawString(screenGraphics, getString3(tableI[i8]).toUpperCase(), GameConstants.pairItemX + i8 * 160, 120, 3);
                }
                break;
            case 32:
                panels[78].setPalette(1);
                for (int i9 = 0; i9 < 2; i9++) {
                    if (cursorX == i9) {
                        currentMenu.drawFrame(screenGraphics, 61, GameConstants.pairItemX + i9 * 160, 120, 3);
                    } else {
                        currentMenu.drawFrame(screenGraphics, 60, GameConstants.pairItemX + i9 * 160, 120, 3);
                    }
                    // Item 38 stays greyed until the bonus is unlocked.
                    if (bonusUnlocked || tableG[i9] != 38) {
                        panels[78].setPalette(1);
                    } else {
                        panels[78].setPalette(2);
                    }
                    currentLabel = panels[78].wrap(getString3(tableG[i9]).toUpperCase(), 120);
                    panels[78].drawString(screenGraphics, currentLabel, GameConstants.pairItemX + i9 * 160, 120, 3);
                }
                break;
            default:
                break;
        }
        // The font palette is restored so later drawing keeps its own colour.
        panels[78].setPalette(savedFlag);
    }

    private static void drawList(int offset) {
        // Rows are 36 apart, so starting (rows - 1) * 18 above listCenterY centres the block. For
        // example, 3 rows sit at -36, 0 and +36 around the centre, before the offset.
        int y = listCenterY - ((itemCount < viewSize ? itemCount : viewSize) - 1) * 18 + offset;
        for (int i2 = 0; i2 < (itemCount < viewSize ? itemCount : viewSize); i2++) {
            int index;
            // The loop only runs when itemCount is above zero, so this modulo never divides by
            // zero. Rows past the end wrap round to the first entries.
            if ((index = (baseX2 + i2) % itemCount) >= 0) {
                String label;
                if (listItems != null) {
                    label = getString3(entries[index] & 0xfffffff);
                } else {
                    // With no item list, rows are labelled by text 0 followed by their 1-based
                    // position.
                    label = new StringBuffer().append(getString3(0)).append(" ").append(index + 1).toString();
                }
                if ((entries[index] & 0xfffffff) == 14) {
                    String str = new StringBuffer().append(label).append(" : ").toString();
                    int id;
                    if (altLabelA) {
                        id = 18;
                    } else {
                        id = 19;
                    }
                    label = new StringBuffer().append(str).append(getString3(id)).toString();
                } else if ((entries[index] & 0xfffffff) == 13) {
                    String str2 = new StringBuffer().append(label).append(" : ").toString();
                    int id;
                    if (altLabelB) {
                        id = 18;
                    } else {
                        id = 19;
                    }
                    label = new StringBuffer().append(str2).append(getString3(id)).toString();
                }
                String label2 = label.toUpperCase();
                panels[78].measure(label2);
                int rowHeight = Sprite.getTextHeight();
                currentMenu.drawFrame(screenGraphics, 2, GameConstants2.listCenterX + (isPlayable() ? listRowOffsetX[i2] : 0), y, 3);
                if ((entries[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    panels[78].setPalette(2);
                } else if (i2 + baseX2 == cursor) {
                    panels[78].setPalette(0);
                    // Bit 29 marks a highlighted entry. It overrides the focus colour with palette
                    // 3.
                    if ((entries[index] & 536870912) == 536870912) {
                        panels[78].setPalette(3);
                    }
                    // The focus frame is drawn half a text line below the row's y.
                    currentMenu.drawFrame(screenGraphics, 3, GameConstants2.listCenterX + (isPlayable() ? listRowOffsetX[i2] : 0), y + (rowHeight >> 1), 3);
                } else {
                    panels[78].setPalette(1);
                    if ((entries[index] & 536870912) == 536870912) {
                        panels[78].setPalette(3);
                    }
                }
                panels[78].drawString(screenGraphics, label2, GameConstants2.listCenterX + (isPlayable() ? listRowOffsetX[i2] : 0), y, 3);
                // This runs once after setEntries or a type-3 transition sets needsRefresh. It
                // records -1 for each disabled entry and 0 for the rest, and caches the row count
                // and frame size. selectedFlags must hold itemCount values.
                if (needsRefresh) {
                    for (int j = 0; j < itemCount; j++) {
                        selectedFlags[j] = 0;
                        if ((entries[j] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                            selectedFlags[j] = -1;
                        }
                    }
                    listRows = itemCount < viewSize ? itemCount : viewSize;
                    isPlayable();
                    listStartX = currentMenu.getFrameWidth(1);
                    isPlayable();
                    listStartY = currentMenu.getFrameHeight(1);
                    needsRefresh = false;
                }
            }
            if (mode == 6) {
                y += 36;
            } else {
                y += 36 + (compactLayout ? -5 : 0);
            }
        }
        if (isPlayable()) {
            currentMenu.drawFrame(screenGraphics, 0, 0, 0, 0);
        }
    }

    private static void showMessage(int id, int value) {
        messageType = 0;
        eventId = id;
        cachedLabel = getString3(id);
        // Passing -1 means there is no second text. Otherwise it follows after a blank line.
        String messageSubtext2 = value != -1 ? getString3(value) : null;
        messageSubtext = messageSubtext2;
        // The text wraps 12 narrower than textWidth. messageHeight then holds the wrapped height.
        currentLabel = panels[78].wrap(value == -1 ? cachedLabel : new StringBuffer().append(cachedLabel).append("\n\n").append(messageSubtext).toString(), GameConstants2.textWidth - 12);
        panels[78].measure(currentLabel);
        messageHeight = Sprite.getTextHeight();
        needsRedraw = true;
    }

    private static void showText(String text) {
        messageType = 0;
        // An eventId of -1 marks a message with no text id behind it.
        eventId = -1;
        cachedLabel = text;
        currentLabel = panels[78].wrap(cachedLabel, GameConstants2.textWidth - 12);
        panels[78].measure(currentLabel);
        messageHeight = Sprite.getTextHeight();
        needsRedraw = true;
    }

    private static void showPrompt(int id, int value, boolean flag) {
        // Type 1 is a prompt, and type 0 is a plain message.
        messageType = 1;
        messageFlag = flag;
        eventId = id;
        cachedLabel = getString3(id);
        // Prompt 68 is shown with a question mark added.
        if (eventId == 68) {
            cachedLabel = new StringBuffer().append(cachedLabel).append("?").toString();
        }
        eventValue = value;
        currentLabel = panels[78].wrap(cachedLabel, GameConstants2.textWidth - 12);
        panels[78].measure(currentLabel);
        messageHeight = Sprite.getTextHeight();
        needsRedraw = true;
        messageDirty = true;
    }

    public static final String getString(int id) {
        return getString3(id);
    }

    static long currentTime() {
        return System.currentTimeMillis();
    }

    public static void setDrawColor(int color) {
        drawColor = color;
    }

    public static void drawWithColor(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(drawColor);
        fillArea(graphics, x, y, w, h);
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
            dat[1] = (byte) configValue;
            dat[2] = (byte) (hasSavedGame ? 1 : 0);
            dat[3] = (byte) (altLabelA ? 1 : 0);
            dat[4] = (byte) (altLabelB ? 1 : 0);
            dat[5] = (byte) Assets.setting;
            dat[9] = (byte) headerA;
            // A fresh array holds 0 here, so this check only matters once byte 10 is filled in.
            if (dat[10] > 6) {
                dat[10] = 6;
            }
            // In mode 29 the counter goes up before saving. The field itself keeps counting while
            // the stored byte is capped at 6 below.
            if (mode == 29) {
                bonusTimer++;
                dat[8] = (byte) bonusTimer;
            } else {
                dat[8] = (byte) bonusTimer;
            }
            if (dat[8] > 6) {
                dat[8] = 6;
            }
            dat[13] = bonusUnlocked ? (byte) 1 : 0;
            dat[14] = (byte) GameData.selectedOption;
            dat[12] = (byte) difficulty;
            dat[15] = fastMode ? (byte) 1 : 0;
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
        GameData.selectedOption = dat[14];
        bonusTimer = dat[8];
        return dat[8];
    }

    /**
     * This restores the defaults and then writes them straight to the settings record.
     */
    private static void resetSettings() {
        bonusUnlocked = false;
        headerA = 0;
        difficulty = 1;
        GameData.selectedOption = 1;
        fastMode = false;
        bonusTimer = 0;
        saveSettings();
    }

    private static void saveRecords() {
        try {
            // A failed write is ignored, and the old record stays.
            writeRecords("MIBR", GameData.records);
        } catch (Exception e1) {
        }
    }
}
