/*
 * Decodes one packed sprite blob into module, frame and animation tables, then draws frames module
 * by module onto a screen turned a quarter turn. Each module's picture comes from the first source
 * available. That is an image built by createImages for the current palette, then an image from
 * the shared static cache chosen by setCacheMode, which may evict another sprite's image, then raw
 * ARGB pixels made from the kept data. Text maps characters to frames. wrapText's table feeds
 * drawWrappedText, and the typewriter charLimit stays set until flush or reset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames, animations, palettes and the bitmap font.
 *
 * A sprite is a set of modules (rectangles of pixels, or blocks of one colour), frames that place
 * modules around an origin, and animations that list frames. Pixels are colour numbers, so each
 * palette gives the same picture other colours. The data is written by the resource generator
 * from the text files in src/main/data/sprite (all numbers little-endian):
 *
 * <pre>
 * u8 palette count, u8 colour count, then every palette's colours as s32 ARGB
 * u8 letter gap, u8 line gap (text only, in pixels)
 * u16 module count; per module u16 width, u16 height, u8 kind:
 *     0 block: u8 colour (255: nothing is drawn, the module only has a size)
 *     1 pixels: width x height u8 colours, row by row (255: transparent)
 * u16 frame count; per frame u8 part count, per part u16 module, s16 x, s16 y from the origin
 * u8 animation count; per animation u8 length, then u16 frames
 * </pre>
 *
 * Positions are those of the 400x240 picture. The picture lies turned on the 240x400 screen:
 * logical (x, y, w, h) is device (pixelWidth - y - h, x, h, w). Images are built turned, and
 * everything is drawn through GameCanvas.drawImageAt and GameCanvas.drawRgb.
 *
 * A palette's images are built at load (createImages) or, for a sprite with a cache mode, one
 * module at a time into that cache when first drawn; caches keep at most their limit of images
 * and drop the oldest first. Without either, the pixels are drawn straight from the data.
 *
 * The font: setModuleMap maps each character to a glyph, which is the frame of that number.
 * Anchors, for text and for frames: 1 centres across, 8 puts the right edge at x, else the left
 * edge; 2 centres down, 32 puts the bottom at y, else the top. A frame drawn with anchor 0 keeps
 * its own origin.
 */
public class Sprite {
    /** Width of the portrait device: logical (x, y) lands at device (pixelWidth - y, x). */
    static final int pixelWidth = 240;

    // The caches: per cache its owners and keys (palette << 16 | module), oldest first.
    private static Sprite[][] cacheOwners = new Sprite[0][];
    /**
     * Example: palette 2 and module 7 give the key 0x20007.
     */
    private static int[][] cacheKeys = new int[0][];
    /**
     * The used slots of each cache, filled from 0 up, so slot 0 is always the oldest.
     */
    private static int[] cacheCounts = new int[0];

    /**
     * Set by measure and shared by all sprites, so read it right after measuring.
     */
    private static int textHeight;
    private static int offsetX;
    private static int offsetY;

    private int[][] palettes;
    private int letterGap;
    private int lineGap;
    /**
     * The tallest frame of the sprite, used as the height of every text line.
     */
    private int lineHeight;
    private byte[] data;
    /**
     * Offset in data of each module's colour byte or of its first pixel.
     */
    private int[] moduleAt;
    private int[] moduleWidths;
    private int[] moduleHeights;
    // The colour of a block, or -1 for a module of pixels.
    private int[] moduleColours;
    private short[][] frames;
    private int[] frameX;
    private int[] frameY;
    private int[] frameWidths;
    private int[] frameHeights;
    private short[][] anims;
    /**
     * images[p][m] is the built or cached image of module m in palette p; the row for p stays null
     * until something fills it.
     */
    private Image[][] images;
    /**
     * True once createImages has filled palette p; cached images only ever go into rows whose flag
     * is false.
     */
    private boolean[] built;
    private int palette;
    private int cacheMode = -1;
    private short[] moduleMap;
    /**
     * -1 shows whole text; otherwise drawLine stops at this character index of the string.
     */
    private int charLimit = -1;

    /** Sets the number of image caches (all empty, with no room until setCacheLimit). */
    static void setBaseLayer(int caches) {
        cacheOwners = new Sprite[caches][0];
        cacheKeys = new int[caches][0];
        cacheCounts = new int[caches];
    }

    /** Lets a cache keep up to max images; the oldest go when it holds more. */
    static void setCacheLimit(int cacheId, int max) {
        if (cacheId < 0 || cacheId >= cacheCounts.length) {
            return;
        }
        // Shrinking drops the oldest images first until the count fits.
        while (cacheCounts[cacheId] > max) {
            dropOldest(cacheId);
        }
        // The arrays are remade at exactly max slots, so their length is the limit that image()
        // checks.
        Sprite[] owners = new Sprite[max];
        int[] keys = new int[max];
        System.arraycopy(cacheOwners[cacheId], 0, owners, 0, cacheCounts[cacheId]);
        System.arraycopy(cacheKeys[cacheId], 0, keys, 0, cacheCounts[cacheId]);
        cacheOwners[cacheId] = owners;
        cacheKeys[cacheId] = keys;
    }

    /** Drops every image of a cache. */
    static void releaseCache(int cacheId) {
        while (cacheId >= 0 && cacheId < cacheCounts.length && cacheCounts[cacheId] > 0) {
            dropOldest(cacheId);
        }
    }

    private static void dropOldest(int cacheId) {
        // Slot 0 is taken out as the oldest, and the rest shift down by one.
        Sprite owner = cacheOwners[cacheId][0];
        int key = cacheKeys[cacheId][0];
        int count = --cacheCounts[cacheId];
        System.arraycopy(cacheOwners[cacheId], 1, cacheOwners[cacheId], 0, count);
        System.arraycopy(cacheKeys[cacheId], 1, cacheKeys[cacheId], 0, count);
        cacheOwners[cacheId][count] = null;
        int p = key >> 16;
        // A palette that createImages has since built is left alone, because building gave it a
        // fresh row that does not hold the cached image.
        if (owner.images != null && p < owner.images.length && !owner.built[p] && owner.images[p] != null) {
            owner.images[p][key & 0xFFFF] = null;
        }
    }

    /** Height of the text last given to measure: its lines and the gaps between them. */
    static int getTextHeight() {
        return textHeight;
    }

    /** Moves all later drawing by (x, y); a negative value means no move on that axis. */
    static void setDrawOffset(int x, int y) {
        // Negative values clamp to 0, so setDrawOffset(-1, -1) clears the offset.
        offsetX = x < 0 ? 0 : x;
        offsetY = y < 0 ? 0 : y;
    }

    /**
     * Returns the pixels with a transform applied: 1 mirrors top to bottom, 2 mirrors left to
     * right, then 4 turns them a quarter turn clockwise (source pixel (x, y) of h rows goes to
     * (h - 1 - y, x)), the turn that lays the picture on the screen. width and height are those
     * of the result, so with 4 the source is height wide.
     */
    static int[] transformPixels(int[] rgb, int width, int height, int transform) {
        int sourceWidth = (transform & 4) != 0 ? height : width;
        int sourceHeight = (transform & 4) != 0 ? width : height;
        int[] result = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sx = x;
                int sy = y;
                if ((transform & 4) != 0) {
                    // Example: a 3x2 source gives a 2x3 result, and result (0, 0) takes source (0,
                    // 1), the bottom-left pixel, as a clockwise turn puts it.
                    sx = y;
                    sy = sourceHeight - 1 - x;
                }
                if ((transform & 2) != 0) {
                    sx = sourceWidth - 1 - sx;
                }
                if ((transform & 1) != 0) {
                    sy = sourceHeight - 1 - sy;
                }
                result[y * width + x] = rgb[sy * sourceWidth + sx];
            }
        }
        return result;
    }

    public Sprite() {
    }

    /** Reads the sprite from data, starting at offset (see the class comment). */
    void load(byte[] data, int offset) {
        int at = offset;
        // Bytes are read unsigned, so a count of 255 stays 255 and never becomes -1.
        int count = data[at++] & 0xFF;
        int colours = data[at++] & 0xFF;
        palettes = new int[count][colours];
        for (int p = 0; p < count; p++) {
            for (int c = 0; c < colours; c++, at += 4) {
                palettes[p][c] = GameCanvas.readInt(data, at);
            }
        }
        // One image row and one built flag per palette, all empty until createImages or the cache
        // fills them.
        images = new Image[count][];
        built = new boolean[count];
        letterGap = data[at++] & 0xFF;
        lineGap = data[at++] & 0xFF;

        count = GameCanvas.readShort(data, at) & 0xFFFF;
        at += 2;
        moduleAt = new int[count];
        moduleWidths = new int[count];
        moduleHeights = new int[count];
        moduleColours = new int[count];
        for (int m = 0; m < count; m++) {
            moduleWidths[m] = GameCanvas.readShort(data, at) & 0xFFFF;
            moduleHeights[m] = GameCanvas.readShort(data, at + 2) & 0xFFFF;
            // Points past the 5-byte header, at the block's colour byte or at the first pixel.
            moduleAt[m] = at + 5;
            // A kind of 0 is a block of 6 bytes; any other kind is read as pixels. Example: a 4x3
            // pixel module takes 5 + 12 = 17 bytes.
            if (data[at + 4] == 0) {
                moduleColours[m] = data[at + 5] & 0xFF;
                at += 6;
            } else {
                moduleColours[m] = -1;
                at += 5 + moduleWidths[m] * moduleHeights[m];
            }
        }

        count = GameCanvas.readShort(data, at) & 0xFFFF;
        at += 2;
        frames = new short[count][];
        frameX = new int[count];
        frameY = new int[count];
        frameWidths = new int[count];
        frameHeights = new int[count];
        for (int f = 0; f < count; f++) {
            short[] parts = frames[f] = new short[3 * (data[at++] & 0xFF)];
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            for (int i = 0; i < parts.length; i += 3, at += 6) {
                parts[i] = GameCanvas.readShort(data, at);
                int x = parts[i + 1] = GameCanvas.readShort(data, at + 2);
                int y = parts[i + 2] = GameCanvas.readShort(data, at + 4);
                // The module number is read unsigned, while x and y keep their sign, so parts can
                // sit left of or above the origin.
                int m = parts[i] & 0xFFFF;
                // The first part seeds the box, and later parts only widen it.
                if (i == 0 || x < left) {
                    left = x;
                }
                if (i == 0 || y < top) {
                    top = y;
                }
                if (i == 0 || x + moduleWidths[m] > right) {
                    right = x + moduleWidths[m];
                }
                if (i == 0 || y + moduleHeights[m] > bottom) {
                    bottom = y + moduleHeights[m];
                }
            }
            // Example: parts at (-4, -8) of 8x8 and (2, 0) of 6x4 give a box from (-4, -8) that is
            // 12 wide and 12 high. A frame with no parts gets a 0x0 box.
            frameX[f] = left;
            frameY[f] = top;
            frameWidths[f] = right - left;
            frameHeights[f] = bottom - top;
            // Every frame counts here, glyph or not, so one tall frame makes every text line that
            // tall.
            if (frameHeights[f] > lineHeight) {
                lineHeight = frameHeights[f];
            }
        }

        anims = new short[data[at++] & 0xFF][];
        for (int a = 0; a < anims.length; a++) {
            anims[a] = new short[data[at++] & 0xFF];
            for (int i = 0; i < anims[a].length; i++, at += 2) {
                anims[a][i] = GameCanvas.readShort(data, at);
            }
        }
        // Kept for building images and drawing from pixels later; releaseData and release drop it.
        this.data = data;
    }

    /** Builds the images of one palette for modules first to last (-1: to the end). */
    void createImages(int palette, int first, int last, int unused) {
        if (images == null || palette < 0 || palette >= images.length || data == null) {
            return;
        }
        // A last below 0 or past the end means the last module.
        if (last < 0 || last >= moduleAt.length) {
            last = moduleAt.length - 1;
        }
        // A palette not yet built gets a fresh row, so images cached for it before are left behind
        // rather than reused.
        if (images[palette] == null || !built[palette]) {
            images[palette] = new Image[moduleAt.length];
        }
        // Modules outside first to last stay null and, with the palette marked built, are drawn
        // from pixels and never cached.
        for (int m = first; m <= last; m++) {
            images[palette][m] = buildImage(palette, m);
        }
        built[palette] = true;
    }

    /** Drops the pixel data; what is not built can no longer be drawn. */
    void releaseData() {
        data = null;
    }

    /** Drops everything: images, cached images and data. */
    void release() {
        for (int c = 0; c < cacheCounts.length; c++) {
            // Takes this sprite's entries out of every cache and keeps the others in their order.
            int kept = 0;
            for (int i = 0; i < cacheCounts[c]; i++) {
                if (cacheOwners[c][i] != this) {
                    cacheOwners[c][kept] = cacheOwners[c][i];
                    cacheKeys[c][kept++] = cacheKeys[c][i];
                }
            }
            // Slots past the new count are nulled so the removed entries no longer hold this
            // sprite.
            for (int i = kept; i < cacheCounts[c]; i++) {
                cacheOwners[c][i] = null;
            }
            cacheCounts[c] = kept;
        }
        images = null;
        data = null;
    }

    /** Drops the images of one palette; the sprite and its data stay. */
    void freeImages(int palette, int unused) {
        if (images != null && palette >= 0 && palette < images.length) {
            // Drops built and cached images alike. Cache entries for this palette stay counted
            // until they are dropped, then find the row null and skip it.
            images[palette] = null;
            built[palette] = false;
        }
    }

    boolean hasImages(int palette) {
        return images != null && palette >= 0 && palette < images.length && built[palette];
    }

    boolean hasCachedImages(int palette) {
        if (!hasImages(palette) && images != null && palette >= 0 && palette < images.length
                && images[palette] != null) {
            // Reached only for an unbuilt palette, whose images can only have come from the cache.
            for (int m = 0; m < images[palette].length; m++) {
                if (images[palette][m] != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The cache that keeps the images of palettes that were not built; -1 for none. */
    void setCacheMode(int mode) {
        cacheMode = mode;
    }

    /** The font's character map: map[c] is the glyph (frame) of character c. */
    void setModuleMap(short[] map) {
        moduleMap = map;
    }

    /** Replaces the colours of a palette with data (s32 ARGB each); built images are rebuilt. */
    void setPaletteData(int palette, byte[] data) {
        if (palettes == null || palette < 0) {
            return;
        }
        if (palette >= palettes.length) {
            // Grows all three per-palette arrays to palette + 1; any rows in between stay null and
            // unbuilt.
            int[][] grownPalettes = new int[palette + 1][];
            Image[][] grownImages = new Image[palette + 1][];
            boolean[] grownBuilt = new boolean[palette + 1];
            System.arraycopy(palettes, 0, grownPalettes, 0, palettes.length);
            System.arraycopy(images, 0, grownImages, 0, images.length);
            System.arraycopy(built, 0, grownBuilt, 0, built.length);
            palettes = grownPalettes;
            images = grownImages;
            built = grownBuilt;
        }
        // The colour count comes from the byte length at 4 bytes each, and leftover bytes are
        // ignored.
        palettes[palette] = new int[data.length / 4];
        for (int c = 0; c < palettes[palette].length; c++) {
            palettes[palette][c] = GameCanvas.readInt(data, 4 * c);
        }
        // The flag is read before freeImages clears it, so only a palette that was built is
        // rebuilt with the new colours.
        boolean rebuild = built[palette];
        freeImages(palette, -1);
        if (rebuild) {
            createImages(palette, 0, -1, -1);
        }
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    int getPalette() {
        return palette;
    }

    /** Draws a frame: anchor 0 at its own origin, else its box aligned on (x, y) by the anchor. */
    void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
        if (frames == null || frame < 0 || frame >= frames.length) {
            return;
        }
        if (anchor != 0) {
            // Anchored drawing places the box, then steps back by the box's offset to find the
            // origin. Example: a box from x -10 that is 20 wide, with anchor 1 at x 100, gives 90
            // - (-10) = 100, so the box spans 90 to 109.
            x = align(x, frameWidths[frame], anchor, 1, 8) - frameX[frame];
            y = align(y, frameHeights[frame], anchor, 2, 32) - frameY[frame];
        }
        short[] parts = frames[frame];
        for (int i = 0; i < parts.length; i += 3) {
            drawModule(g, parts[i] & 0xFFFF, x + parts[i + 1], y + parts[i + 2]);
        }
    }

    /** Draws frame frameInAnim of an animation; nothing if the animation has no such frame. */
    void drawFrame(Graphics g, int anim, int frameInAnim, int x, int y, int anchor) {
        if (anims != null && anim >= 0 && anim < anims.length && frameInAnim >= 0 && frameInAnim < anims[anim].length) {
            drawFrame(g, anims[anim][frameInAnim], x, y, anchor);
        }
    }

    /** The number of frames of an animation; 0 if there is no such animation. */
    int getFrameCount(int anim) {
        return anims != null && anim >= 0 && anim < anims.length ? anims[anim].length : 0;
    }

    int getFrameWidth(int frame) {
        return frames != null && frame >= 0 && frame < frames.length ? frameWidths[frame] : 0;
    }

    int getFrameHeight(int frame) {
        return frames != null && frame >= 0 && frame < frames.length ? frameHeights[frame] : 0;
    }

    /** The left edge of a frame's box, from its origin. */
    int getX(int frame) {
        return frames != null && frame >= 0 && frame < frames.length ? frameX[frame] : 0;
    }

    /** The top edge of a frame's box, from its origin. */
    int getY(int frame) {
        return frames != null && frame >= 0 && frame < frames.length ? frameY[frame] : 0;
    }

    /** Draws text; "\n" starts a new line, and each line is aligned by the anchor. */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        int lines = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                lines++;
            }
        }
        // The block is lines times (lineHeight + lineGap) less one gap. Example: 3 lines with
        // lineHeight 10 and lineGap 2 give 34, so anchor 2 at y 100 starts at 83.
        int top = align(y, lines * (lineHeight + lineGap) - lineGap, anchor, 2, 32);
        int start = 0;
        // Runs one past the end so the last line, which has no '\n' after it, is drawn too; an
        // empty string draws one empty line.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                drawLine(g, s, start, i, align(x, width(s, start, i), anchor, 1, 8), top);
                top += lineHeight + lineGap;
                start = i + 1;
            }
        }
    }

    /** Draws a number, with leading zeros up to digits digits. */
    void drawNumber(Graphics g, int value, int digits, int x, int y, int anchor) {
        // The digits come from the size, padded with zeros, then the sign goes in front. Example:
        // -5 with 3 digits gives "-005".
        StringBuffer text = new StringBuffer().append(value < 0 ? -value : value);
        while (text.length() < digits) {
            text.insert(0, '0');
        }
        if (value < 0) {
            text.insert(0, '-');
        }
        drawString(g, text.toString(), x, y, anchor);
    }

    /** The text with line breaks where wrapText breaks it. */
    String wrap(String s, int width) {
        short[] lines = wrapText(s, width, 0);
        StringBuffer text = new StringBuffer();
        // Lines are cut by the table's start and end, so the spaces or breaks between them are
        // left out and one '\n' joins them.
        for (int i = 0; i < lines[0]; i++) {
            if (i > 0) {
                text.append('\n');
            }
            text.append(s.substring(lines[2 + 3 * i], lines[1 + 3 * i]));
        }
        return text.toString();
    }

    /**
     * Breaks text into lines no wider than width: at "\n", else at the last space that fits, else
     * inside a word too long for a line. Returns [0] the line count, then per line i: [1 + 3i] the
     * end of the line (the number of characters up to it, which a typewriter must show to finish
     * it), [2 + 3i] its start, [3 + 3i] its width. The third argument is not used.
     */
    short[] wrapText(String s, int width, int unused) {
        // Room for 8 lines at first; the table doubles whenever the next line does not fit.
        short[] lines = new short[1 + 3 * 8];
        int start = 0;
        int length = s.length();
        // Runs while start <= length, so text that ends in '\n' gets one more empty line, and
        // empty text gives one empty line.
        while (start <= length) {
            int end = start;
            int space = -1;
            int w = 0;
            while (end < length && s.charAt(end) != '\n') {
                if (s.charAt(end) == ' ') {
                    space = end;
                }
                w += advance(s.charAt(end));
                // A line always takes at least one character, and the gap after the last letter is
                // left out of the test. Example: width 20, glyphs 6 wide, gap 2: the third letter
                // makes 24 - 2 = 22, so the line holds 2.
                if (end > start && w - letterGap > width) {
                    break;
                }
                end++;
            }
            // By default the next line starts past the character at end, which is the '\n' or a
            // space the line stopped on.
            int next = end + 1;
            // The break fell inside a word. The line goes back to the word's last space, which
            // both lines leave out. With no space after start, the word is split where it stopped.
            if (end < length && s.charAt(end) != '\n' && s.charAt(end) != ' ') {
                if (space > start) {
                    end = space;
                    next = space + 1;
                } else {
                    next = end;
                }
            }
            int n = lines[0]++;
            if (lines.length < 4 + 3 * n) {
                short[] grown = new short[2 * lines.length];
                System.arraycopy(lines, 0, grown, 0, lines.length);
                lines = grown;
            }
            lines[1 + 3 * n] = (short) end;
            lines[2 + 3 * n] = (short) start;
            lines[3 + 3 * n] = (short) width(s, start, end);
            start = next;
        }
        return lines;
    }

    /** Measures text with line breaks; getTextHeight gives the height. */
    void measure(String s) {
        int lines = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                lines++;
            }
        }
        // Stored in the shared static rather than returned.
        textHeight = lines * (lineHeight + lineGap) - lineGap;
    }

    int getLineHeight() {
        return lineHeight;
    }

    int getLineGap() {
        return lineGap;
    }

    /**
     * Draws lines firstLine to firstLine + lineCount - 1 (lineCount -1: to the last) of a
     * wrapText table; the anchor aligns the block of those lines and each line in it.
     */
    void drawWrappedText(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount, int anchor) {
        if (firstLine < 0) {
            firstLine = 0;
        }
        // A lineCount below 0, or one running past the last line, is cut to the lines left from
        // firstLine.
        if (lineCount < 0 || firstLine + lineCount > lines[0]) {
            lineCount = lines[0] - firstLine;
        }
        // Only the drawn lines count toward the block's height, so a scrolled page is aligned on
        // its own lines.
        int top = align(y, lineCount * (lineHeight + lineGap) - lineGap, anchor, 2, 32);
        for (int i = firstLine; i < firstLine + lineCount; i++) {
            drawLine(g, s, lines[2 + 3 * i], lines[1 + 3 * i], align(x, lines[3 + 3 * i], anchor, 1, 8), top);
            top += lineHeight + lineGap;
        }
    }

    /**
     * drawWrappedText as a typewriter: only the first charLimit characters of the text show,
     * in this and later text, until flush.
     */
    void drawPageScrolled(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int charLimit) {
        // charLimit indexes the whole string, not the page, so lines that start at or past it draw
        // nothing.
        this.charLimit = charLimit;
        drawWrappedText(g, s, lines, x, y, firstLine, lineCount, anchor);
    }

    /** Ends the typewriter: text shows whole again. */
    void flush() {
        charLimit = -1;
    }

    /** Back to palette 0, whole text and no draw offset. */
    void reset() {
        palette = 0;
        charLimit = -1;
        // This clears the shared draw offset for every sprite, not only for this one.
        setDrawOffset(-1, -1);
    }

    /** The start of a box of size size placed at pos: centred (centre bit), ending there (end bit), else starting there. */
    private static int align(int pos, int size, int anchor, int centre, int end) {
        // The end bit wins over the centre bit. Example: pos 100 and size 30 give 70 for end, 85
        // for centre and 100 for neither.
        return (anchor & end) != 0 ? pos - size : (anchor & centre) != 0 ? pos - size / 2 : pos;
    }

    private int glyph(char c) {
        // A character past the map, or any character when there is no map, uses glyph 0.
        return moduleMap != null && c < moduleMap.length ? moduleMap[c] : 0;
    }

    private int advance(char c) {
        return getFrameWidth(glyph(c)) + letterGap;
    }

    private int width(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += advance(s.charAt(i));
        }
        // Each advance adds a gap after its letter, and the last gap is taken off, so a line's
        // width ends at its last glyph.
        return end > start ? w - letterGap : 0;
    }

    private void drawLine(Graphics g, String s, int start, int end, int x, int y) {
        // Stops at charLimit even in the middle of a line, which draws the typewriter's partial
        // line.
        for (int i = start; i < end && (charLimit < 0 || i < charLimit); i++) {
            int f = glyph(s.charAt(i));
            drawFrame(g, f, x, y, 0);
            x += getFrameWidth(f) + letterGap;
        }
    }

    private void drawModule(Graphics g, int m, int x, int y) {
        int w = moduleWidths[m];
        int h = moduleHeights[m];
        // Empty modules and block colour 255 draw nothing, and neither does a released sprite
        // whose images are null.
        if (w == 0 || h == 0 || moduleColours[m] == 255 || images == null) {
            return;
        }
        // The shared offset is in logical pixels and is added before the turn.
        x += offsetX;
        y += offsetY;
        Image image = image(m);
        if (image != null) {
            // Example: a 10x20 module at (30, 40) lands at device (240 - 40 - 20, 30) = (180, 30).
            GameCanvas.drawImageAt(g, image, pixelWidth - y - h, x, Graphics.TOP | Graphics.LEFT, false);
        } else {
            // Without an image, the ARGB pixels are rebuilt from the data at every draw and passed
            // to drawRgb upright, with logical x and y.
            int[] rgb = pixels(palette, m);
            if (rgb != null) {
                GameCanvas.drawRgb(g, rgb, 0, w, x, y, w, h, true, false, 0);
            }
        }
    }

    /** The module's image in the current palette: built, cached, or now made into the cache. */
    private Image image(int m) {
        int p = palette;
        if (p < 0 || p >= images.length) {
            return null;
        }
        if (images[p] != null && images[p][m] != null) {
            return images[p][m];
        }
        int c = cacheMode;
        // A built palette never caches, so its missing modules come from pixels. So do palettes
        // with no cache, or with a cache that setCacheLimit gave no room.
        if (built[p] || c < 0 || c >= cacheCounts.length || cacheOwners[c].length == 0) {
            return null;
        }
        Image image = buildImage(p, m);
        if (image != null) {
            // A full cache evicts its oldest entry, possibly another sprite's, before this image
            // is added at the newest end.
            if (cacheCounts[c] == cacheOwners[c].length) {
                dropOldest(c);
            }
            cacheOwners[c][cacheCounts[c]] = this;
            cacheKeys[c][cacheCounts[c]++] = p << 16 | m;
            // A row made here stays unbuilt, so a later createImages replaces it rather than
            // reusing it.
            if (images[p] == null) {
                images[p] = new Image[moduleAt.length];
            }
            images[p][m] = image;
        }
        return image;
    }

    /** The module as an image turned onto the screen. */
    private Image buildImage(int p, int m) {
        int[] rgb = pixels(p, m);
        // Block colour 255 has no picture, and there is none without data.
        if (rgb == null || moduleColours[m] == 255) {
            return null;
        }
        int w = moduleWidths[m];
        int h = moduleHeights[m];
        // The turned image is h wide and w high, as the screen lies. Example: a 10x20 module
        // becomes a 20x10 image.
        return Image.createRGBImage(transformPixels(rgb, h, w, 4), h, w, true);
    }

    /** The module's pixels as ARGB in palette p, upright; null without data. */
    private int[] pixels(int p, int m) {
        if (data == null || p < 0 || p >= palettes.length) {
            return null;
        }
        int[] colours = palettes[p];
        int[] rgb = new int[moduleWidths[m] * moduleHeights[m]];
        for (int i = 0; i < rgb.length; i++) {
            // A block repeats its one colour, while a pixel module reads one byte per pixel, row
            // by row from moduleAt.
            int c = moduleColours[m] >= 0 ? moduleColours[m] : data[moduleAt[m] + i] & 0xFF;
            // A colour number past the palette becomes 0, transparent in ARGB. A palette read by
            // load has at most 255 colours, so colour 255 always lands here.
            rgb[i] = c < colours.length ? colours[c] : 0;
        }
        return rgb;
    }
}
