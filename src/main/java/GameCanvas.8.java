import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Commandable, GameConstants, Drawable, Updatable, Runnable, Listener, GameConstants2, Resettable {
	static final boolean debug = false;

	// graphics
	public static Graphics screenGraphics = null;
	private static Graphics bufferGraphics = null;
	private static Display display;
	private static Image image = null;
	private static Graphics backgroundGraphics = null;
	static MIDlet midlet;

	static GameCanvas instance;
	static GameData defaultDispatcher;

	private static String cachedLabel;

	/**
	 * sprites
	 */
	private static Sprite[] spriteSets;

	private static String[] kindNames;

	private static Hashtable cache;
	private static Random random;

	private static int screenWidth = 400;
	private static int screenHeight = 240;

	// resource stream state
	private static final int STREAM_BUFFERED = 1,
	                         STREAM_URL = 2,
	                         STREAM_BYTES = 3;
	private static String currentResource;

	private static InputStream currentStream;
	private static byte[] compressedData;
	private static int sourceType;
	private static int resourceOffset;
	private static int bytesRead;

	// resource index
	private static short entryCount;
	private static int[] entryPositions;
	private static short chunkCount;
	private static short[] chunkStarts;
	private static int currentChunk;
	private static boolean seeking;

	private static int[] tableK;
	private static int[] chunkOffsetsB;
	private static int[] chunkOffsetsC;

	private static byte[][] recordData;

	// Used as an accumulator returning object byte count.
	private static int objectBytesRead;

	public static boolean autoScroll;
	public static boolean paused;
	public static boolean needsRedraw;

	private static byte[] dataBuffer;
	private static byte[] skipBuffer;
	static int currentByte;

	static final void loadResource(String resourceName) {
		// check if the requested resource is already selected
		sourceType = STREAM_BUFFERED;
		int fileSize = 0;
		InputStream resourceStream = null;
		// The same name keeps the current stream and tables. A null name always reloads.
		if (currentResource == null || resourceName == null || resourceName.compareTo(currentResource) != 0) {
			// nullify existing resource references
			releaseResource();

			// set the new resource
			currentResource = resourceName;

			compressedData = null;
			resourceOffset = 0;

			if (sourceType == STREAM_BUFFERED) {
				// open a stream to the resource
				currentStream = openStream(currentResource);

				// read header(s)
				entryCount = (short)readUnsignedShort();
				chunkCount = (short)readUnsignedShort();
				chunkStarts = new short[chunkCount];
				for (int c = 0; c < chunkCount; ++c) {
					chunkStarts[c] = (short)readUnsignedShort();
				}

				currentChunk = 0;

				// load the tables for the selected resource
				loadStringTable2();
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

	private static void releaseResource() {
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
	private static int seekChunk(int chunkNumber) {
		int c = chunkCount - 1;
		while (c >= 0 && chunkStarts[c] > chunkNumber) {
			--c;
		}

		if (currentChunk != c) {
			currentChunk = c;
			releaseResource();
			if (currentChunk == 0) {
				String currentResourceCopy = currentResource;
				// Clears the name so loadResource does not skip the reload because the name is
				// unchanged.
				currentResource = null;
				loadResource(currentResourceCopy);
			} else {
				currentStream = openStream(currentResource + "." + currentChunk);
				loadStringTable2();
			}
		} else if (currentStream == null) {
			if (currentChunk == 0) {
				String currentResourceCopy = currentResource;
				currentResource = null;
				loadResource(currentResourceCopy);
			} else {
				currentStream = openStream(currentResource + "." + currentChunk);
			}
		}

		chunkNumber -= chunkStarts[currentChunk];
		int offset = entryPositions[chunkNumber];
		int tns = offset;
		// entryPositions must hold one more entry than the chunk has records, because each length
		// is the difference to the next position.
		int recordLength = entryPositions[chunkNumber + 1] - entryPositions[chunkNumber];

		if (bytesRead != tns) {
			// The stream cannot rewind, so a record behind the read position is reached by
			// reopening the stream and skipping from zero.
			if (bytesRead > tns) {
				// the record lies behind the current position, so reopen the stream
				closeStream();
				if (currentChunk == 0) {
					currentStream = openStream(currentResource);
				} else {
					currentStream = openStream(currentResource + "." + currentChunk);
				}
			} else {
				tns -= bytesRead;
			}
			skipBytes(tns);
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

	static final byte[] readBytes(int offset) {
		int recordLength = seekChunk(offset);

		byte[] stringBytes = null;
		readFully(stringBytes = new byte[recordLength], 0, stringBytes.length);

		return stringBytes;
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

	private static  int readFully(byte[] b, int n, int len) {
		int n2 = 0;
		int len2 = len;
		try {
			while (len2 > 0) {
				int b3 = currentStream.read(b, n2, len2);
				len2 -= b3;
				n2 += b3;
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

	private static void loadStringTable(String resourceId) {
		// Loaded once. Up to 255 entries of up to 255 bytes each, and the previous stream is
		// restored afterwards.
		if (recordData == null) {
			InputStream s = currentStream;
			currentStream = openStream(resourceId);
			recordData = new byte[readUnsignedByte()][];
			for (int i = 0; i < recordData.length; ++i) {
				int bl = readUnsignedByte();
				recordData[i] = new byte[bl];
				readFully(recordData[i], 0, bl);
			}
			try {
				currentStream.close();
			} catch (Exception e) { }
			currentStream = s;
		}
	}

	static String getString2(int strIndex) {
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

	static final void setDrawColor2(int color) {
		screenGraphics.setColor(color);
	}

	private static void setRgbColor(int r, int g, int b) {
		// MIDP setColor ignores the high byte, so the alpha bits have no effect.
		screenGraphics.setColor(0xff000000 | (r << 16) | (g << 8) | b);
	}

	private static int getClipTop() {
		return screenGraphics.getClipY();
	}

	private static int getClipAreaHeight() {
		return screenGraphics.getClipHeight();
	}

	private static int getClipAreaWidth() {
		return screenGraphics.getClipWidth();
	}

	static final void setClipRect(int x, int y, int width, int height) {
		setClipOf(screenGraphics, x, y, width, height);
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

	static final void fillRectAt(int x1, int y1, int x2, int y2) {
		drawLineOn(screenGraphics, x1, y1, x2, y2);
	}

	static final void drawLineOn(Graphics anyGraphics, int x1, int y1, int x2, int y2) {
		// Subtracts one more than the rectangle mapping because line endpoints are pixels, not
		// edges.
		anyGraphics.drawLine(Sprite.pixelWidth - y1 - 1, x1, Sprite.pixelWidth - y2 - 1, x2);
	}

	static final void drawLineAt(int x1, int y1, int x2, int y2) {
		fillBlockOn(screenGraphics, x1, y1, x2, y2);
	}

	/**
	 * x2 acts as the logical width and y2 as the logical height. A new image is made on every
	 * call, and Image.createImage throws when either is zero or negative.
	 */
	static final void fillBlockOn(Graphics anyGraphics, int x1, int y1, int x2, int y2) {
		// fill through an off-screen image in the current color
		int x = Sprite.pixelWidth - y1 - y2;
		int y = x1;
		int w = y2;
		int h = x2;
		Image block = Image.createImage(w, h);
		Graphics blockGraphics = block.getGraphics();
		blockGraphics.setColor(anyGraphics.getColor());
		blockGraphics.fillRect(0, 0, w, h);
		// Anchor 0 is treated as TOP|LEFT by MIDP.
		anyGraphics.drawImage(block, x, y, 0);
	}

	static final void drawRectAt(int x, int y, int width, int height) {
		screenGraphics.drawRect(screenHeight - y - height, x, height, width);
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
		screenGraphics.fillArc(Sprite.pixelWidth - y - height, x, height, width, startAngle - 90, arcAngle);
	}

	static final void drawArcAt(
	    int x,
	    int y,
	    int width,
	    int height,
	    int startAngle,
	    int arcAngle
	) {
		screenGraphics.drawArc(Sprite.pixelWidth - y - height, x, height, width, startAngle - 90, arcAngle);
	}

	static final void drawImageAt(Graphics g, Image img, int x, int y, int anchor, boolean tile) {
		try {
			// The tiled path draws onto screenGraphics, not g. Exceptions from drawing are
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

	private static final void drawImageRegion(Image image, int x, int y, int width, int height, int transform, int x_dest, int y_dest, int anchor, boolean clip) {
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
			screenGraphics.drawRegion(image, x, y, width, height, transform, Sprite.pixelWidth - y_dest, x_dest, translatedAnchor);
		} catch (Exception e) {
		}
	}

	static final void fillTriangleAt(int x1, int y1, int x2, int y2, int x3, int y3) {
		screenGraphics.fillTriangle(screenHeight - y1, x1, screenHeight - y2, x2, screenHeight - y3, x3);
	}

	static final Image createRgbImage(int[] rgbData, int width, int height, boolean processAlpha) {
		return Image.createRGBImage(rgbData, width, height, processAlpha);
	}

	static final void drawRgb(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean isTransparent, int transform) {
		drawRgbFrame(g, rgbData, offset, scanlength, x, y, width, height, processAlpha, isTransparent, transform, -1, true);
	}

	static final void drawRgbFrame(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean isTransparent, int transform, int alpha, boolean rgbScreenOffset) {
		if (rgbScreenOffset) {
			// rotate the destination and the transform into screen orientation
			int new_w = height;
			// When the transform already swaps axes, that swap is removed and both mirror bits are
			// flipped. Otherwise the swap bit is added. Both cases add a quarter turn for the
			// rotated screen.
			if ((transform & 4) != 0) {
				new_w = width;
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
			x = Sprite.pixelWidth - y - new_w;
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
	    int clipX,
	    int clipY,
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
		int translateX = 0;
		int translateY = 0;
		translateX = g.getTranslateX();
		translateY = g.getTranslateY();
		// Removes the translation so the clip tests compare absolute coordinates. Every return
		// path must restore it with translate(translateX, translateY).
		g.translate(-translateX, -translateY);
		x += translateX;
		y += translateY;
		srcX += srcY * scanlength;

		if (x >= clipX || x + width <= 0 || y >= clipY || y + height <= 0) {
			g.translate(translateX, translateY);
			return;
		}

		// The second visibility test always uses the screen clip, even when g is another Graphics.
		int ctx = getClipTop();
		int cty = clipLeftOf(screenGraphics);
		int ch = getClipAreaHeight();
		int cw = getClipAreaWidth();
		if (ctx >= clipX || ctx + ch <= 0 || cty >= clipY || cty + cw <= 0) {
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
		if (x + width >= clipX) {
			width = clipX - x;
		}

		// amount of data runs off bottom edge of buffer

		if (y + height >= clipY) {
			height = clipY - y;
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
	 * Little-endian. Returns the offset after the written bytes: writeInt(buf, 0, 0x12345678)
	 * stores 78 56 34 12 and returns 4.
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
			int h = readStreamByte(is);
			int a = h >> 4;
			int t = h & 0x07;
			int count = ( (h & 0x08) != 0) ? readStreamShort(is) : readStreamByte(is);
			Object[] daRecord;
			switch (t) {
			case 0:
				byte[] abByte = new byte[count];
				for (int i = 0; i < count; ++i) {
					abByte[i] = (byte)readStreamByte(is);
				}
				data = abByte;
				break;
			case 1:
				short[] asShort = new short[count];
				if (a == 0) for (int i = 0; i < count; ++i)
				asShort[i] = (byte)readStreamByte(is);
				else
					for (int i = 0; i < count; ++i)
						asShort[i] = (short)readStreamShort(is);
				data = asShort;
				break;
			case 2:
				int[] aiInt = new int[count];
				if (a == 0) for (int i = 0; i < count; ++i)
				aiInt[i] = (byte)readStreamByte(is);
				else if (a == 1) for (int i = 0; i < count; ++i)
				aiInt[i] = (short)readStreamShort(is);
				else
					for (int i = 0; i < count; ++i) {
						aiInt[i] = readStreamInt(is);
					}
				data = aiInt;
				break;
			default:
				switch (t & 0x03) {
				case 0:
					Object daRecord_2[] = (a == 2)
					                      ? new byte[count][]
					                      : new byte[count][][];
					daRecord = daRecord_2;
					break;
				case 1:
					Object daRecord_4[] = (a == 2)
					                      ? new short[count][]
					                      : new short[count][][];
					daRecord = daRecord_4;
					break;
				default:
					Object daRecord_6[] = (a == 2)
					                   ? new int[count][]
					                   : new int[count][][];
					daRecord = daRecord_6;
					break;
				}
				for (int i = 0; i < count; ++i) {
					daRecord[i] = readObjectStream(is);
				}
				data = daRecord;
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
}
