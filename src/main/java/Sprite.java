import javax.microedition.lcdui.Graphics;

/**
 * Frames, animations, palettes and the bitmap font.
 */
public class Sprite {
    /** Width of the portrait device: logical (x, y) lands at device (pixelWidth - y, x). */
    static final int pixelWidth = 240;

    static void setBaseLayer(int layer) {
    }

    static void setCacheLimit(int cacheId, int max) {
    }

    static void releaseCache(int cacheId) {
    }

    static int getTextHeight() {
        return 0;
    }

    static void setDrawOffset(int x, int y) {
    }

    static int[] transformPixels(int[] rgb, int width, int height, int transform) {
        return rgb;
    }

    public Sprite() {
    }

    void load(byte[] data, int offset) {
    }

    void createImages(int palette, int first, int last, int unused) {
    }

    void releaseData() {
    }

    void release() {
    }

    void freeImages(int palette, int unused) {
    }

    boolean hasImages(int palette) {
        return false;
    }

    boolean hasCachedImages(int palette) {
        return false;
    }

    void setCacheMode(int mode) {
    }

    void setModuleMap(short[] map) {
    }

    void setPaletteData(int palette, byte[] data) {
    }

    void setPalette(int palette) {
    }

    int getPalette() {
        return 0;
    }

    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
    }

    void drawFrame(Graphics g, int anim, int frameInAnim, int x, int y, int flags) {
    }

    int getFrameCount(int anim) {
        return 1;
    }

    int getFrameWidth(int frame) {
        return 0;
    }

    int getFrameHeight(int frame) {
        return 0;
    }

    int getX(int frame) {
        return 0;
    }

    int getY(int frame) {
        return 0;
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
    }

    void drawNumber(Graphics g, int value, int digits, int x, int y, int anchor) {
    }

    String wrap(String s, int width) {
        return s;
    }

    short[] wrapText(String s, int width, int height) {
        return new short[] {1, 0, (short) s.length(), 0};
    }

    void measure(String s) {
    }

    int getLineHeight() {
        return 10;
    }

    int getLineGap() {
        return 2;
    }

    void drawWrappedText(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount, int anchor) {
    }

    void drawPageScrolled(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int charLimit) {
    }

    void flush() {
    }

    void reset() {
    }
}
