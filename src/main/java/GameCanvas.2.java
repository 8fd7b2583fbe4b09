import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Commandable, GameConstants, Drawable, Updatable, Runnable, Listener, GameConstants2, Resettable {
	private static int offsetX;

	private static int offsetY;
	private static boolean offsetFlag;

	private static String[] pagePaths;
	private static String[] pageExtraPaths;
	private static byte[] pageFrameBits;
	public static byte[] dataBlob;

	private static int dataBlobOffset;
	private static byte[] entityData;

	private static int entityDataCount;
	private static int[] loadSteps;

	private static int pendingCommand;
	private static int stepIndex;
	private static int stepCount;
	private static boolean loading;
	private static boolean loadDone;
	private static boolean stepBusy;

	private static int busyFrames;
	private static int requestCount;
	private static byte[] scriptBytes;
	private static Sprite[] spriteSets;
	private static int width;
	public static int height;
	public static int pageIndex;
	private static int savedOption;
	private static int savedProgress;
	private static byte[] buffer;
	private static short[] shortTable;
	private static byte[] flagBytes;
	private static int[] indexTable;
	private static int[] chunkOffsetsB;
	private static int[] lookupTable;
	private static boolean drawn;
	private static boolean altLabelA;
	private static boolean altLabelB;
	public static boolean active;
	private static Sprite currentMenu;
	private static Assets menuLayer;
	public static GameData currentLevel;
	static GameData player;
	public static boolean cameraLocked;
	private static boolean bonusUnlocked;
	public static boolean fastMode;
	private static int[] slotEnabled;
	private static int cols;
	private static int mapHeight;
	public static boolean hasFocus;
	public static boolean paused;
	private static byte[][][] scripts;
	private static short[] charMap;
	private static short[] scriptStates;
	private static int[][] scriptOffsets;
	private static int configValue;
	public static Sprite[] panels;
	private static Sprite bigSprite;
	private static byte[] byteBuffer;

	private static int screenWidth = 400;
	private static int screenHeight = 240;
	static MIDlet midlet;
	private static Image image = null;
	static GameCanvas instance;

	private static int[] fr;
	private static int[] animTable;
	private static byte[][] recordData;

	/**
	 * Arguments arrive as (y, x). In rotated mode offsetX gets x and offsetY gets y; otherwise the
	 * two are swapped.
	 */
	private static void setOffsets(final int y, final int x, final boolean flag) {
		if (Commandable.ROTATED) {
			GameCanvas.offsetX = x;
			GameCanvas.offsetY = y;
		} else {
			GameCanvas.offsetX = y;
			GameCanvas.offsetY = x;
		}

		GameCanvas.offsetFlag = flag;
	}

	private static void resetSequence() {
		GameCanvas.loadDone = false;
		GameCanvas.loading = true;
		GameCanvas.stepIndex = 0;
		// stepCount is read from loadSteps only here, so replacing loadSteps later does not change
		// the length used.
		GameCanvas.stepCount = GameCanvas.loadSteps.length;
		GameCanvas.stepBusy = false;
	}

	/**
	 * Issues the pending command once loading has finished and resets it to -1; returns true only
	 * on that call.
	 */
	private static boolean flushPending() {
		if (GameCanvas.loading && GameCanvas.loadDone) {
			GameCanvas.setPendingCommand(GameCanvas.pendingCommand);
			GameCanvas.loading = false;
			GameCanvas.pendingCommand = -1;
			return true;
		}

		return false;
	}

	// Runs the current step of the loading sequence; a busy step is repeated on the next call.
	private static void executeOp() {

		// Any exception in a step is swallowed, so a failing step counts as finished and the
		// sequence still advances.
		try {
			switch (GameCanvas.loadSteps[GameCanvas.stepIndex]) {
			case 0: {
				releaseResource();
				break;
			}

			case 1: {
				loadResource("/2");
				break;
			}

			case 2: {
				loadResource(GameCanvas.pagePaths[GameCanvas.pageIndex]);
				break;
			}

			case 6: {
				loadResource("/7");
				break;
			}

			case 7: {
				loadResource(GameCanvas.pageExtraPaths[GameCanvas.pageIndex]);
				break;
			}

			case 8: {
				loadResource("/9");
				break;
			}

			case 9: {
				loadResource("/8");
				break;
			}

			case 20: {
				// Every slot without flag bit 0x4 or 0x40 is queued for full release; slots with
				// either flag keep their sprite.
				for (int i = 0; i < 76; i++) {
					if ((GameCanvas.buffer[i] & 0x44) == 0)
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
				GameCanvas.player = null;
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
				GameCanvas.cameraLocked = false;
				GameCanvas.scripts = null;
				GameCanvas.charMap = null;
				GameCanvas.scriptStates = null;
				GameCanvas.scriptOffsets = null;
				break;
			}

			case 24: {
				System.gc();
				break;
			}

			case 140: {
				if (!GameCanvas.stepBusy) {
					GameCanvas.stepBusy = true;
					GameCanvas.requestCount = GameCanvas.countActiveSprites();
					new StringBuffer().append("[0/").append(GameCanvas.requestCount).append("] - EXECUTE SPRITE REQUESTS");
				}

				// The request count is taken only on the first call. The step stays busy until
				// hasPendingSprites reports nothing queued.
				GameCanvas.stepBusy = GameCanvas.hasPendingSprites();
				break;
			}

			case 141: {
				if (!GameCanvas.stepBusy) {
					GameCanvas.stepBusy = true;
					GameCanvas.requestCount = GameCanvas.countActiveSounds();
					new StringBuffer().append("[0/").append(GameCanvas.requestCount).append("] - EXECUTE SOUND REQUESTS");
				}

				GameCanvas.stepBusy = GameCanvas.hasPendingSounds();
				break;
			}

			case 30: {
				final String path;
				GameCanvas.loadStrings(path = "/" + getLanguageCode(GameCanvas.configValue), 0);
				break;
			}

			case 31: {
				GameCanvas.panels[78] = GameCanvas.createSprite(0, 7, false, false);
				Sprite.setCacheLimit(0, 60);
				GameCanvas.panels[78].setCacheMode(0);
				break;
			}

			case 32: {
				final short[] moduleMap = (short[]) GameCanvas.readObject(2);
				GameCanvas.panels[78].setModuleMap(moduleMap);
				break;
			}

			case 33: {
				loadResource("/5");
				GameCanvas.bigSprite = GameCanvas.createSprite(0, 1, true, true);
				releaseResource();
				saveSettings();
				break;
			}

			case 34: {
				loadResource("/5");
				readBytes(1);
				releaseResource();
				DeviceInfo.init(GloftMIB3.instance, GameCanvas.instance, GameCanvas.screenWidth, GameCanvas.screenHeight);
				break;
			}

			case 56: {
				Assets.setViewport(GameCanvas.screenWidth, GameCanvas.screenHeight - 35, 20, 20);
				Assets.initLayer(0, new byte[] { 1, 1, 1, 1 }, null, null, null, true, 16, 0, 0);
				break;
			}

			case 36: {
				GameCanvas.pendingCommand = 5;
				GameCanvas.altLabelA = true;
				GameCanvas.altLabelB = true;
				GameCanvas.pendingCommand = 5;
				break;
			}

			case 37: {
				loadResource("/1");
				GameCanvas.fr = (int[]) GameCanvas.readObject(0);
				GameCanvas.animTable = (int[]) GameCanvas.readObject(1);
				releaseResource();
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
						GameCanvas.configValue = record[1];
						GameCanvas.bonusUnlocked = (record[13] > 0);
						GameCanvas.configValue = GameCanvas.lookupTable[0];
						GameCanvas.fastMode = (record[15] > 0);
						GameCanvas.savedOption = record[9];
						GameCanvas.savedProgress = record[12];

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
				GameCanvas.currentLevel = new GameData();
				GameCanvas.currentLevel = GameData.create(500, spawnParams);
				GameCanvas.loadScript(GameCanvas.scriptBytes);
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
						GameCanvas.flagBytes[i] = 1;
				}

				break;
			}

			case 40: {
				final int page = GameCanvas.pageIndex;
				final byte[] scriptData = readBytes(0);
				final byte[] scriptTable = readBytes(1);
				GameCanvas.scriptBytes = scriptData;
				GameCanvas.markUsedOpcodes();
				GameCanvas.loadScripts(scriptTable);
				final String path;
				// Page strings go to slot page + 1, which leaves slot 0 for the strings loaded by
				// step 30.
				GameCanvas.loadStrings(path = "/" + getLanguageCode(GameCanvas.configValue), page + 1);
				break;
			}

			case 41: {
				final byte[] mapData = readBytes(2);
				Assets.initLayer(0, mapData, readBytes(3), null, GameCanvas.spriteSets[0], true, 16, 0, 0);
				// The map header holds the column and row counts as shorts at offsets 0 and 2.
				// Tiles are 20 pixels, so 30 columns give a width of 600.
				GameCanvas.cols = readShort(mapData, 0);
				GameCanvas.mapHeight = readShort(mapData, 2);
				GameCanvas.width = GameCanvas.cols * 20;
				GameCanvas.height = GameCanvas.mapHeight * 20;
				GameCanvas.byteBuffer = readBytes(4);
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
				GameCanvas.scriptBytes = readBytes(0);
				GameCanvas.markUsedOpcodes();
				break;
			}

			case 46: {
				GameData.tracking = false;
				GameData.resetAll();
				GameCanvas.panels[72] = null;
				GameCanvas.bigSprite = null;
				break;
			}

			case 333: {
				GameCanvas.setSlotState(75, 1, 0, 24);
				break;
			}

			case 334: {
				GameCanvas.currentMenu = GameCanvas.panels[75];
				GameCanvas.panels[75] = null;
				break;
			}

			case 51: {
				if (GameCanvas.panels[3] != null)
					GameCanvas.panels[3].setPaletteData(0, readBytes(1));

				break;
			}

			case 52: {
				GameCanvas.setSlotState(72, 1, 0, 24);
				break;
			}

			case 53: {
				if (GameCanvas.panels[1] != null) {
					GameCanvas.panels[1].setPaletteData(0, readBytes(2));
					GameCanvas.panels[1].setPaletteData(1, readBytes(3));
					GameCanvas.panels[1].setPaletteData(2, readBytes(4));
					GameCanvas.panels[1].setPaletteData(3, readBytes(5));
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

		// A step that left stepBusy set runs again on the next call, and busyFrames counts the
		// repeats. Otherwise the sequence moves on, and loadDone is set once stepIndex reaches
		// stepCount.
		if (!GameCanvas.loadDone) {
			if (GameCanvas.stepBusy) {
				++GameCanvas.busyFrames;
				return;
			}

			++GameCanvas.stepIndex;
			GameCanvas.busyFrames = 0;

			if (GameCanvas.stepIndex >= GameCanvas.stepCount)
				GameCanvas.loadDone = true;
		}
	}

	/**
	 * Builds images for each palette whose bit is set in paletteMask, so 0b0101 builds palettes 0
	 * and 2. Raw data is dropped only when images were built.
	 */
	private static Sprite createSprite(final int resource, final int paletteMask, final boolean buildImages, final boolean releaseData) {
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
		GameCanvas.menuLayer = new Assets(GameCanvas.currentMenu, 0, 0);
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
		final int bits = GameCanvas.pageFrameBits[GameCanvas.pageIndex];
		final int palette = bits & 0x3;
		if (GameCanvas.spriteSets[0] != null) {
			GameCanvas.spriteSets[0].setPalette(palette);
		}
	}

	public static void setFrameHigh() {
		final int bits = GameCanvas.pageFrameBits[GameCanvas.pageIndex];
		// The & 0x3 also strips the sign bits the byte gains when widened, so 0xE4 gives palette
		// 3.
		final int palette = bits >> 6 & 0x3;
		// Needs spriteSets[0] to be set; only setFrameLow checks for null.
		GameCanvas.spriteSets[0].setPalette(palette);
	}

	public static void setFrameMid() {
		final int bits = GameCanvas.pageFrameBits[GameCanvas.pageIndex];
		final int palette = bits >> 2 & 0x3;
		GameCanvas.spriteSets[0].setPalette(palette);
	}

	/**
	 * Builds images only for the palettes the page uses. For example, bits 0x44 give low 0, mid 1,
	 * upper 0 and high 1, so the mask is 0b0011.
	 */
	private static void buildSpriteGroup() {
		final int bits = GameCanvas.pageFrameBits[GameCanvas.pageIndex];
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

		GameCanvas.spriteSets[0] = createSprite(0, mask, true, true);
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
		if (gameData.hasFlag(8192) || gameData.hasFlag(2097152) || gameData == GameCanvas.currentLevel)
			return;

		final short saveFlags;
		if (((saveFlags = Resettable.SAVE_FLAGS[gameData.type]) & 0x2) != 0x0) {
			writeShort(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (short) gameData.startX);
			GameCanvas.dataBlobOffset += 2;
			writeShort(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (short) gameData.startY);
			GameCanvas.dataBlobOffset += 2;
		}

		if ((saveFlags & 0x10) != 0x0) {
			writeInt(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, gameData.status);
			GameCanvas.dataBlobOffset += 4;
			writeInt(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, gameData.subStatus);
			GameCanvas.dataBlobOffset += 4;
		}

		if ((saveFlags & 0x4) != 0x0) {
			// The low 8 bits are dropped, e.g. a posX of 4864 is written as 19; larger results
			// wrap at the short range.
			writeShort(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (short) (gameData.posX >> 8));
			GameCanvas.dataBlobOffset += 2;
			writeShort(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (short) (gameData.posY >> 8));
			GameCanvas.dataBlobOffset += 2;
			writeShort(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (short) (gameData.velX >> 8));
			GameCanvas.dataBlobOffset += 2;
			writeShort(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (short) (gameData.velY >> 8));
			GameCanvas.dataBlobOffset += 2;
		}

		if ((saveFlags & 0x8) != 0x0 && gameData.vars != null) {
			for (int i = 0; i < gameData.vars.length; ++i) {
				writeInt(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, gameData.vars[i]);
				GameCanvas.dataBlobOffset += 4;
			}
		}

		if ((saveFlags & 0x40) != 0x0) {
			writeShort(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (short) gameData.getAction());
			GameCanvas.dataBlobOffset += 2;
			writeShort(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (short) gameData.anim.getFrame());
			GameCanvas.dataBlobOffset += 2;
			writeInt(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, gameData.animTime);
			GameCanvas.dataBlobOffset += 4;
		}

		if ((saveFlags & 0x20) != 0x0) {
			writeShort(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (short) gameData.boundLeft);
			GameCanvas.dataBlobOffset += 2;
			writeShort(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (short) gameData.boundTop);
			GameCanvas.dataBlobOffset += 2;
			// Right and bottom are cut to short, then written sign-extended in 4 bytes.
			writeInt(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (int) (short) gameData.boundRight);
			GameCanvas.dataBlobOffset += 4;
			writeInt(GameCanvas.dataBlob, GameCanvas.dataBlobOffset, (int) (short) gameData.boundBottom);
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
		writeInt(entry, 2, (int) (short) gameData.status);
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

		if ((GameCanvas.buffer[slot] & 0x1) != 0x0) {
			if (GameCanvas.panels[slot] == null) {
				boolean buildImages = (GameCanvas.buffer[slot] & 0x8) != 0x0;
				boolean releaseData = (GameCanvas.buffer[slot] & 0x10) != 0x0;
				boolean cached = (GameCanvas.buffer[slot] & 0x20) != 0x0;

				// Slot 1 and the special slots never build images at load time; they are switched
				// to cache mode 1 after loading.
				if (slot == 1)
					cached = (buildImages = (releaseData = false));

				if (isSpecialSlot(slot))
					cached = (buildImages = (releaseData = false));

				GameCanvas.panels[slot] = createSprite(slot, GameCanvas.shortTable[slot], buildImages, releaseData);
				final byte[] buffer = GameCanvas.buffer;
				final int index = slot;
				// Clearing the low three bits ends the request but keeps the flag bits.
				buffer[index] &= -8;

				if (slot == 1) {
					Sprite.setCacheLimit(1, 130);
					GameCanvas.panels[1].setCacheMode(1);
				}

				if (isSpecialSlot(slot))
					GameCanvas.panels[slot].setCacheMode(1);
			}
		}

		else if ((GameCanvas.buffer[slot] & 0x2) != 0x0) {
			if ((GameCanvas.shortTable[slot] & 0xFFFF) == 0xFFFF) {
				GameCanvas.panels[slot].release();
				GameCanvas.panels[slot] = null;
				GameCanvas.buffer[slot] = 0;
			}

			else {
				// Only palettes that are both loaded and requested are freed, and the sprite
				// itself stays.
				final int mask = getSlotMask(slot);

				for (int i = 0; i < 16; ++i) {
					if ((mask & GameCanvas.shortTable[slot] & 1 << i) != 0x0) {
						GameCanvas.panels[slot].freeImages(i, -1);
					}
				}

				GameCanvas.buffer[slot] &= -3;
			}

			GameCanvas.shortTable[slot] = 0;
			handled = true;
		}

		else if ((GameCanvas.buffer[slot] & 0x4) != 0x0) {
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
			final boolean missingFlags = (~(GameCanvas.buffer[slot] & 0xFFFFFFF8) & flags) != 0x0;
			if (GameCanvas.panels[slot] != null && !missingPalettes && !missingFlags)
				return;
		} else if (state == 1) {
			// An unload cancels a pending load and does nothing when no sprite is loaded.
			if ((GameCanvas.buffer[slot] & 0x1) != 0x0) {
				GameCanvas.buffer[slot] = 0;
			}
			if (GameCanvas.panels[slot] == null) {
				return;
			}
		}

		// Replaces any earlier request, e.g. state 0 with flags 24 gives 0x19. A paletteMask of
		// 65535 is stored as 0xFFFF, the full-release marker.
		GameCanvas.buffer[slot] = (byte) ((1 << state) | flags);
		GameCanvas.shortTable[slot] = (short) paletteMask;
	}

	private static int findSlotFrom(final int start) {
		// Scans 81 entries, more than the 76 that initSlots and step 20 cover.
		for (int i = start; i < 81; ++i) {
			if ((GameCanvas.buffer[i] & 0x3) != 0x0) {
				return i;
			}
		}

		return -1;
	}

	private static int countActiveSprites() {
		int count = 0;

		for (int i = 0; i < 81; ++i) {
			if ((GameCanvas.buffer[i] & 0x1) != 0x0) {
				++count;
			}
		}

		return count;
	}

	private static int getSlotMask(final int slot) {
		if (GameCanvas.panels[slot] == null)
			return 0;

		int mask = 0;

		for (int i = 0; i < 16; ++i) {
			// Cached images count only for slots with flag 0x20. A missing sprite gives 0, so
			// every requested palette counts as missing.
			if (GameCanvas.panels[slot].hasImages(i) || ((GameCanvas.buffer[slot] & 0x20) != 0x0 && GameCanvas.panels[slot].hasCachedImages(i))) {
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
		if (GameCanvas.flagBytes[index] == 0)
			return true;

		if ((GameCanvas.flagBytes[index] & 0x5) != 0x0) {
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

				final byte[] flagBytes = GameCanvas.flagBytes;
				// Only bit 0x1 is cleared; after a failed load it stays set, so a later call tries
				// again.
				flagBytes[index] &= -2;
			}

			catch (final Exception ex) {
			}
		} else if ((GameCanvas.flagBytes[index] & 0xA) != 0x0) {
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
			if (GameCanvas.flagBytes[i] != 0x0)
				return i;
		}

		return -1;
	}

	private static int countActiveSounds() {
		int count = 0;

		for (int i = 0; i < 24; ++i) {
			if ((GameCanvas.flagBytes[i] & 0x1) != 0x0)
				++count;
		}

		return count;
	}
}
