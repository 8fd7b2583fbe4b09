import javax.microedition.lcdui.Graphics;

/**
 * An on-screen touch control. state: 0 idle, 1 pressed, 4 released.
 */
public class Button {
    int state;
    boolean enabled = true;

    void draw(Graphics g) {
    }

    boolean handleInput(int x, int y, int inputState) {
        return false;
    }
}
