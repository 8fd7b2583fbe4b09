import javax.microedition.lcdui.Graphics;

/**
 * A box over the screen with one text, closed by a key.
 */
public class Popup {
    static void show(String text, int x) {
    }

    static void open() {
    }

    static void paint(Graphics g) {
    }

    static boolean handleKey(int popupKey) {
        return true;
    }

    static boolean isOpen() {
        return false;
    }

    static void setShown(boolean shown) {
    }
}
