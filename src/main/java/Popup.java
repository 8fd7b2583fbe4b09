/*
 * Holds one popup's text and open flag in statics. show or open raises it, paint draws it while it
 * is both open and shown, and handleKey with 25 or 26 closes it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A stand-in: the game drives a popup component here with its own key codes (21 to 26) for the
 * popup screen (mode 9) and the main menu's entry 48, and no registry serves one. This is a box
 * over the screen with one line of text. Select or back closes it.
 */
public class Popup {
    private static String text = "";
    private static boolean open;
    private static boolean shown = true;

    static void show(String s, int x) {
        text = s;
        open = true;
    }

    static void open() {
        open = true;
    }

    static void paint(Graphics g) {
        if (!open || !shown) {
            return;
        }
        g.setColor(0x202040);
        // A box from (60, 80), 280 by 80, filled dark and then outlined in a lighter colour.
        GameCanvas.fillBlockOn(g, 60, 80, 280, 80);
        g.setColor(0xC0C0E0);
        GameCanvas.drawRectHome(60, 80, 280, 80);
        GameCanvas.sprites[78].setPalette(1);
        // Anchor 3 centres the text both ways on the screen's centre point.
        GameCanvas.sprites[78].drawString(g, text, GameConstants.CENTER_X, GameConstants.CENTER_Y, 3);
    }

    static boolean handleKey(int popupKey) {
        if (popupKey == 25 || popupKey == 26) {
            open = false;
            return true;
        }
        return false;
    }

    static boolean isOpen() {
        return open;
    }

    /**
     * Hides or shows the drawing without closing the popup; handleKey still acts while it is
     * hidden.
     */
    static void setShown(boolean s) {
        shown = s;
    }
}
