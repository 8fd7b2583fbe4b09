/*
 * Keeps the screen size given at start-up and compares it against the 400×240 picture for the main
 * menu's two extra popup entries. init must run first: until then both sizes are 0 and both checks
 * are false.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * What the device offers the main menu: a screen of at least 400×240 has room for the popup
 * entries 47 (isExtended) and 48 (hasExtraSlot).
 */
public class DeviceInfo {
    private static int width;
    private static int height;

    static void init(MIDlet m, Canvas c, int w, int h) {
        width = w;
        height = h;
    }

    static boolean isExtended() {
        return height >= GameConstants.SCREEN_HEIGHT;
    }

    static boolean hasExtraSlot() {
        // Needs the height too, so the extra slot never shows without the extended entry.
        return isExtended() && width >= GameConstants.SCREEN_WIDTH;
    }
}
