import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameConstants, ScreenConstants, MenuConstants, InputConstants, Runnable, TextConstants, SoundConstants, ObjectTables {

    public static int mode;
    private static boolean paused;
    private static int[] counters;
    private static String[] pageNames;
    private static int eventValue;
    public static byte[] dataBlob;
    private static int scriptPos;
    public static Graphics screenGraphics = null;
    private static byte[] entityData;
    private static boolean initialized;
    private static byte[] scriptBytes;
    public static int currentTrack;
    private static int cursorLimit;
    private static byte[] buffer;
    private static int[] offsetsX;
    private static int[] offsetsY;
    private static int[] sizesX;
    private static int[] sizesY;
    public static int cursorX;
    public static int cursor;
    private static int baseX2;
    private static boolean absolutePosition;
    private static int totalPar;
    private static int totalHits;
    private static int pendingTransition;
    private static int cols;
    private static int mapHeight;
    static int moveCount;
    static boolean stateFlag;
    private static int frameCount;
    public static int levelIndex;
    private static int slotA;
    public static long lastTickTime;
    private static int slotB;
    private static int slotC;
    private static int slotD;
    public static int screenKind;
    private static Sprite cursorSprite;
    private static Vector activeItems;
    private static byte[] byteBuffer;
    public static GameObject cameraObject;
    static GameObject player;
    private static int[] indexTable;
    private static int[] excludedOps;
    public static boolean started;
    public static int stateIndex;
    public static boolean suspended;
    public static boolean needsRedraw;
    private static long startTime;
    private static Random random;

    private static int touchPhase;
    private static int pointerX;
    private static int pointerY;
    public static int pointerState;

    public static void executeAction(int cmd, int arg) {
        switch (cmd) {
        case 0:
            break;
        case 1:
            GloftMIB3.sound.play(arg, false);
            currentTrack = arg;
            break;
        // In absolute mode arg is taken as is and also stored in eventValue.
        case 3:
            if (absolutePosition) {
                eventValue = arg;
                cursorX = arg;
                needsRedraw = true;
            } else if (mode != 8 || arg + baseX2 <= cursorLimit) {
                cursor = arg + baseX2;
                cursorX = cursor;
                needsRedraw = true;
            }
            break;
        case 4:
            pendingTransition = 2;
            beginTransition(23, 1, true);

            setState(1, 9, false);
            break;
        case 5:
            // Track 51 plays instead of 49 when the player is transformed.
            int storedVal = 49;
            if (player.isTransformed()) {
                storedVal = 51;
            }
            GloftMIB3.sound.play(storedVal, false);
            currentTrack = storedVal;
            break;
        // Plays and prepares the track without recording it in currentTrack.
        case 2:
            GloftMIB3.sound.play(arg, false);
            GloftMIB3.sound.prepare(arg, false);
            break;
        }
    }

    public final void pointerPressed(final int touchX, final int touchY) {
        System.out.println("Press x: " + touchX + " , Press:" + touchY);
        int x = touchX;
        int y = touchY;
        // Swap into the rotated coordinate system unless in mode 9
        if (mode != 9) {
            x = touchY;
            // For example, with SCREEN_WIDTH 240, a touch at (10, 50) maps to (50, 230).
            y = ScreenConstants.SCREEN_WIDTH - touchX;
        }
        pointerX = x;
        pointerY = y;
        // Pointer state is set before handlePointer so it sees this event's phase and position.
        pointerState = 1;
        touchPhase = 1;
        handlePointer();
        TouchHandler.onPress(x, y);
    }



    public final void pointerReleased(final int touchX, final int touchY) {
        int x = touchX;
        int y = touchY;
        if (mode != 9) {
            x = touchY;
            y = ScreenConstants.SCREEN_WIDTH - touchX;
        }
        touchPhase = 3;
        pointerX = x;
        pointerY = y;
        pointerState = 3;
        handlePointer();
        TouchHandler.onRelease(x, y);
        // Cleared only after both handlers have run, so they still see the cursor that was
        // pressed.
        cursorX = -1;
    }

    public final void pointerDragged(final int touchX, final int touchY) {
        int x = touchX;
        int y = touchY;
        if (mode != 9) {
            x = touchY;
            y = ScreenConstants.SCREEN_WIDTH - touchX;
        }
        touchPhase = 2;
        pointerX = x;
        pointerY = y;
        pointerState = 2;
        handlePointer();
        TouchHandler.onDrag(x, y);
    }

    /**
     * Applies only to screen kind 1. The slot indices must point at entries of the types getRecord
     * and getSlot cast to.
     */
    private static void refreshMenuItems() {
        touchPhase = 0;
        if (screenKind == 1) {
            if (GameObject.busy) {
                getRecord(slotC).enabled = false;
                getRecord(slotB).enabled = false;
                getSlot(slotA).enabled = false;
            } else {
                getRecord(slotC).enabled = true;
                getRecord(slotB).enabled = true;
                getSlot(slotA).enabled = true;
            }
            // The slotD entry is enabled only while something is selected.
            if (GameObject.selectedIndex != -1) {
                getRecord(slotD).enabled = true;
            } else {
                getRecord(slotD).enabled = false;
            }
        }
    }

    public static void paintRegion(int x1, int y1, int x2, int y2) {
        drawRegion(screenGraphics, x1, y1, x2, y2);
    }

    public static int getTileType(int tilePosX, int tilePosY) {
        // Positions outside the map give the same result as an empty tile (0xFF) and tile class
        // 17.
        if ((tilePosX < 0) || (tilePosY < 0) || (tilePosX >= cols) || (tilePosY >= mapHeight)) {
            return 20;
        }
        final int tileset;
        // Masked so that tile bytes are unsigned. 0xFF marks an empty cell.
        if ((tileset = TileMap.getTile(0, tilePosX, tilePosY) & 0xFF) == 0xFF) {
            return 20;
        }
        switch (byteBuffer[tileset]) {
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
    private static void loadLevel(boolean b) {
        // With b set and no saved state (first short of saveData is 0), b is cleared and the reset
        // steps run again. The loop then breaks into a fresh load from the script.
        while (true) {
            prepareLoad();
            player.setVelocity(0, 0);
            GameObject.resetAll();
            reset();
            if (!b) {
                break;
            }
            frameCount++;
            moveCount = 0;
            stateFlag = false;
            if (readShort(GameObject.saveData, 0) != 0) {
                GameObject.savedState = readShort(GameObject.saveData, 45);
                player.posX = readShort(GameObject.saveData, 2);
                player.posY = readShort(GameObject.saveData, 4);
                player.posZ = readShort(GameObject.saveData, 6);
                player.setFlipped(readShort(GameObject.saveData, 10) == 1);
                GameObject obj = GameObject.lists[1];

                // The first 191 bytes of dataBlob come before the object records, matching the 191
                // that loadScript starts saveSize at. Records are read in list order, so the field
                // order below must match the order the blob was written in.
                for (scriptPos = 191; obj != null; obj = obj.next) {
                    if (obj.hasFlag(2097152)) {
                        // the following object is processed on the next pass
                        obj.next.linked.restore();
                    } else if ((obj.id > 0 && obj != player) || obj == cameraObject) {
                        final GameObject level2 = obj;
                        if (level2.hasFlag(8192)) {
                            continue;
                        }
                        if (level2 == cameraObject) {
                            continue;
                        }
                        final int flags = ObjectTables.SAVE_FLAGS[level2.type];
                        if ((flags & 0x2) != 0x0) {
                            level2.setX(readShort(dataBlob, scriptPos));
                            scriptPos += 2;
                            level2.setY(readShort(dataBlob, scriptPos));
                            scriptPos += 2;
                        } else {
                            level2.setX(level2.params[1]);
                            level2.setY(level2.params[2]);
                        }
                        if ((flags & 0x10) != 0x0) {
                            level2.attributes = readInt(dataBlob, scriptPos);
                            scriptPos += 4;
                            level2.extraAttributes = readInt(dataBlob, scriptPos);
                            scriptPos += 4;
                        } else {
                            // Bits 0x8300 survive the reset to the spawn attributes in params[4].
                            // All other bits are replaced.
                            final int preserved = level2.attributes & 0x8300;
                            level2.attributes = level2.params[4];
                            level2.attributes |= preserved;
                            level2.extraAttributes = level2.params[5];
                        }
                        if ((flags & 0x4) != 0x0) {
                            // Stored values are shifted into 8 fractional bits. For example, a
                            // stored 3 becomes 768.
                            level2.speedX = readShort(dataBlob, scriptPos) << 8;
                            scriptPos += 2;
                            level2.speedY = readShort(dataBlob, scriptPos) << 8;
                            scriptPos += 2;
                            level2.accelX = readShort(dataBlob, scriptPos) << 8;
                            scriptPos += 2;
                            level2.accelY = readShort(dataBlob, scriptPos) << 8;
                            scriptPos += 2;
                        } else {
                            level2.resetMotion();
                        }
                        // Reads one int per var, using vars.length. This count must equal
                        // GameObject.getParam(type, 16), which loadScript used when sizing the
                        // blob.
                        if ((flags & 0x8) != 0x0 && level2.vars != null) {
                            for (int i = 0; i < level2.vars.length; ++i) {
                                level2.vars[i] = readInt(dataBlob, scriptPos);
                                scriptPos += 4;
                            }
                        }
                        // 0xFADEBEAD marks an object without a stored action
                        if ((flags & 0x40) != 0x0) {
                            final short animation = readShort(dataBlob, scriptPos);
                            scriptPos += 2;
                            final short frame = readShort(dataBlob, scriptPos);
                            scriptPos += 2;
                            final int action = readInt(dataBlob, scriptPos);
                            scriptPos += 4;
                            // The high half is kept unshifted. For example, 0x00120034 splits into
                            // 0x00120000 and 0x0034.
                            final int actionHigh = action & 0xFFFF0000;
                            final int actionLow = action & 0xFFFF;
                            if (action != -86065491) {
                                level2.actionCode = action;
                                level2.clearFlag(4194304);
                                level2.startAction(animation, actionHigh, actionLow);
                                level2.anim.setFrame(frame);
                            } else {
                                level2.actionCode = action;
                                level2.setFlag(4194304);
                                level2.setAnimation(animation);
                                level2.anim.setFrame(frame);
                            }
                        } else {
                            if (level2.anim != null) {
                                if (level2.type == 85) {
                                    level2.setAnimation(level2.params[4]);
                                } else {
                                    level2.setAnimation(level2.params[3]);
                                }
                            }
                            level2.actionCode = -86065491;
                        }
                        level2.moveTimer = 0;
                        level2.moveStep = 0;
                        level2.moveSpeedX = 0;
                        level2.moveSpeedY = 0;
                        // All 12 bytes are read even when the object is inactive (flag 4096), so
                        // later records stay aligned.
                        if ((flags & 0x20) != 0x0) {
                            final short targetX = readShort(dataBlob, scriptPos);
                            scriptPos += 2;
                            final short targetY = readShort(dataBlob, scriptPos);
                            scriptPos += 2;
                            final int speedX = readInt(dataBlob, scriptPos);
                            scriptPos += 4;
                            final int speedY = readInt(dataBlob, scriptPos);
                            scriptPos += 4;
                            if (!level2.hasFlag(4096)) {
                                level2.moveTo(targetX, targetY);
                                level2.moveSpeedX = speedX;
                                level2.moveSpeedY = speedY;
                            }
                        }
                        if ((flags & 0x80) != 0x0) {
                            final boolean inactive = (dataBlob[scriptPos++] != 0);
                            if (inactive) {
                                level2.setFlag(4096);
                            }
                        }
                        if (!level2.hasFlag(4096)) {
                            level2.applyState(-2, 0, 0);
                        }
                    }
                }
                // entityData holds 6-byte records (id byte first, attributes int at offset 2), one
                // per area object counted in loadScript. If no id matches, the zero-filled record
                // is read.
                for (GameObject other = GameObject.lists[2]; other != null; other = other.next) {
                    if ((other.id > 0 && other != player) || other == cameraObject) {
                        final GameObject level3 = other;
                        final byte[] record = new byte[6];
                        int i = 0;
                        while (i < entityData.length) {
                            if (entityData[i] == level3.id) {
                                System.arraycopy(entityData, i, record, 0, 6);
                                break;
                            }
                            i += 6;
                        }
                        level3.attributes = readInt(record, 2);
                    }
                }
                final int playerX = player.posX;
                final int playerY = player.posY;
                // The player view is offset by VIEW_OFFSET_X horizontally and 1.5 × VIEW_OFFSET_Y
                // vertically. For example, an offset of 40 gives 60.
                placeCamera(playerX - ScreenConstants.VIEW_OFFSET_X, playerY - ScreenConstants.VIEW_OFFSET_Y - (ScreenConstants.VIEW_OFFSET_Y >> 1), -1, 3, 2);
                placeCamera(cameraObject.posX, cameraObject.posY, 28, 3, 0);
                updateView();
                player.applyState(-2, -1, -1);
                setPendingCommand(18);
                return;
            }
            b = false;
        }
        GameObject.removeAll();
        GameObject.clearLists();
        GameObject.lookupTable = null;
        GameObject.finishLoading();
        GameObject.resetState();
        GameObject.resetTriggers();
        // The same array is passed to both create calls.
        final int[] startParams = new int[] { -10, 0, 0, -1, 768, 0 };
        GameObject.create(501, startParams);
        cameraObject = GameObject.create(500, startParams);
        loadScript(scriptBytes);
        stateIndex = 0;
        setPendingCommand(18);
        setState(0, LevelTable.entryStates[levelIndex], false);
        GameObject.loading = false;
    }
    private static void markUsedOpcodes() {
        // Clears the first 76 entries, so indexTable must have at least 76.
        for (int i = 0; i < 76; ++i) {
            indexTable[i] = 0;
        }
        // Parses the same layout as loadScript. Ops 18 and 20 hold an id, a count and that many
        // shorts. Other ops hold an id, x and y (6 bytes), a count and that many shorts.
        for (int offset = 0; offset < scriptBytes.length;) {
            final int op = scriptBytes[offset++] & 0xFF;
            if (op == 18 || op == 20) {
                offset += 2;
                final int paramCount = scriptBytes[offset++] & 0xFF;
                for (int j = 1; j < paramCount + 1; ++j) {
                    offset += 2;
                }
            } else {
                offset += 2;
                offset += 2;
                offset += 2;
                final int paramCount = scriptBytes[offset++] & 0xFF;
                final int[] params = new int[paramCount + 3];
                for (int j = 3; j < paramCount + 3; ++j) {
                    if (op == 85) {
                        params[j] = readShort(scriptBytes, offset);
                    }
                    offset += 2;
                }
                // Marks a resource only for ops inside RESOURCE_INDEX, with an entry other than
                // -1, and not excluded.
                if (op < ObjectTables.RESOURCE_INDEX.length && ObjectTables.RESOURCE_INDEX[op] != -1 && !isExcludedOp(op)) {
                    indexTable[ObjectTables.RESOURCE_INDEX[op]] = 1;
                    if (op == 85) {
                        // For op 85, the first parameter is itself a resource index to mark.
                        // indexTable must then hold at least that many entries.
                        indexTable[params[3]] = 1;
                    }
                }
            }
        }
        // These entries are forced after the scan, whatever the script contains. Entries 17, 18
        // and 65 copy their partner entry, and entry 28 also takes on entry 29.
        indexTable[6] = 1;
        indexTable[9] = 1;
        indexTable[10] = 1;
        indexTable[11] = 1;
        indexTable[13] = 1;
        indexTable[26] = 1;
        indexTable[47] = ((levelIndex == 0) ? 1 : 0);
        indexTable[17] = indexTable[7];
        indexTable[18] = indexTable[7];
        indexTable[28] |= indexTable[29];
        indexTable[21] = 1;
        indexTable[52] = 0;
        indexTable[65] = indexTable[64];
        indexTable[66] = 1;
        indexTable[70] = 1;
        indexTable[5] = 1;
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
    private static void loadScript(final byte[] data) {
        int offset = 0;
        int saveSize = 191;
        int linkedCount = 0;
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
                GameObject.createArea(op, params);
                ++linkedCount;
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
                    GameObject.create(op, params);
                    // bytes this object takes in the save data
                    final short saveFlags = ObjectTables.SAVE_FLAGS[op];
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
                    if ((saveFlags & 0x8) != 0x0 && GameObject.getParam(op, 16) > 0) {
                        size += GameObject.getParam(op, 16) << 2;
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
        GameObject.finishLoading();
        GameObject.initialize(1);
        // Both arrays are allocated only when null. Later calls keep the existing arrays and their
        // sizes.
        if (dataBlob == null) {
            dataBlob = new byte[saveSize];
        }
        if (entityData == null) {
            entityData = new byte[linkedCount * 6];
        }
    }

    /**
     * The returned index is the entry's position in activeItems, which getRecord and getSlot take.
     */
    private static int addEntry(final int kind, final int posX, final int posY, final int width, final int height, final int textId) {
        return addEntryFull(kind, posX, posY, width, height, 0, textId, -333);
    }

    private static int addEntryFull(final int kind, final int posX, final int posY, final int width, final int height, final int value, final int textId, final int action) {
        activeItems.addElement(new MenuButton(kind, posX, posY, width, height, 0, textId, action));
        return activeItems.size() - 1;
    }

    private static int addSpriteEntry(final Sprite sprite, final int kind, final int posX, final int posY, final int width, final int height, final int value, final int textId, final int action) {
        activeItems.addElement(new MenuButton(sprite, kind, posX, posY, width, height, value, textId, action));
        return activeItems.size() - 1;
    }

    private static int addArrayEntry(final int kind, final int[] values, final int posX, final int posY, final int width, final int height, final int span, final int first, final int second) {
        activeItems.addElement(new MenuTable(kind, values, posX, posY, 160, height, 160, 0, 0));
        return activeItems.size() - 1;
    }

    private static int addTableEntry(final int kind, final int[] values, final int[] columnA, final int[] columnB, final int[] columnC, final int[] columnD, final int extra) {
        activeItems.addElement(new MenuTable(kind, values, columnA, columnB, columnC, columnD, 0));
        return activeItems.size() - 1;
    }

    /**
     * The index must refer to a MenuButton, or the cast fails.
     */
    private static MenuButton getRecord(final int index) {
        return (MenuButton)activeItems.elementAt(index);
    }

    /**
     * The index must refer to a MenuSlot, or the cast fails.
     */
    private static MenuSlot getSlot(final int index) {
        return (MenuSlot)activeItems.elementAt(index);
    }


}
