/**
 * A rectangle or sprite button that sends a key code.
 */
public class MenuButton extends Button {
    MenuButton(int kind, int x, int y, int width, int height, int value, int keyCode, int action) {
    }

    MenuButton(Sprite sprite, int frame, int pressedFrame, int kind, int x, int y, int value, int keyCode, int action) {
    }
}
