/*
 * Hit-tests one rectangle or sprite-frame button per pointer event and turns press, drag and lift
 * into GameCanvas commands. Held kinds call executeAction at once. Tapped kinds are parked in
 * GameCanvas's pending fields on lift. Two statics shared by all buttons decide which frame draw
 * shows: the control under the finger and the one last queued.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A rectangle or sprite button that sends a key code.
 *
 * kind is the GameCanvas.executeAction command the control sends with its key:
 * <pre>
 * 1  holds the key while the finger is on the control: it presses the key when the finger comes
 *    onto it, and buildMenu lets the key go at the next pointer event, so lifting the finger
 *    releases it. A drag on the control presses it again (buildMenu has just let it go), except
 *    the soft keys, which the game takes once per press.
 * 2  taps the key (press and release) when the finger that went down on the control is lifted
 *    over it.
 * 4  asks the exit question, lifted like kind 2 (the key is not used).
 * 5  holds the play action key (the game picks 49, or 51 when transformed) like kind 1.
 * </pre>
 * What kinds 2 and 4 send waits in GameCanvas's pending command (pendingKind, pendingKey,
 * holdStartTime) and runs a frame or two later, so the pressed frame shows first.
 *
 * The sprite form draws frame, or pressedFrame while touched, with the frame's own origin at
 * (x, y), and the frame's box there is the area it takes; the rectangle form draws nothing. value
 * and action are the layout's own numbers (value 1 marks the switch of the play screen, action
 * is -333 or 1 or 2) and do not change what is sent.
 */
public class MenuButton extends Button {
    // The control the finger is on (state alone can be stale: buildMenu stops at the first
    // control that takes an event), and the one whose command waits in GameCanvas.
    private static MenuButton touched;
    /**
     * Set by queue and never cleared here, so isShownPressed also checks holdStartTime.
     */
    private static MenuButton queued;

    private final Sprite sprite;
    private final int frame;
    private final int pressedFrame;
    private final int kind;
    private final int left;
    private final int top;
    private final int width;
    private final int height;
    private final int keyCode;
    // Whether the finger went down on the control rather than sliding onto it.
    private boolean pressedHere;

    MenuButton(int kind, int x, int y, int width, int height, int value, int keyCode, int action) {
        this.sprite = null;
        this.frame = -1;
        this.pressedFrame = -1;
        this.kind = kind;
        this.left = x;
        this.top = y;
        this.width = width;
        this.height = height;
        this.keyCode = keyCode;
    }

    MenuButton(Sprite sprite, int frame, int pressedFrame, int kind, int x, int y, int value, int keyCode, int action) {
        this.sprite = sprite;
        this.frame = frame;
        this.pressedFrame = pressedFrame;
        this.kind = kind;
        this.left = x;
        this.top = y;
        // A size of zero: contains takes the box from the sprite frame instead.
        this.width = 0;
        this.height = 0;
        this.keyCode = keyCode;
    }

    void draw(Graphics g) {
        if (sprite == null || !enabled) {
            return;
        }
        sprite.drawFrame(g, isShownPressed() ? pressedFrame : frame, left, top, 0);
    }

    boolean handleInput(int x, int y, int inputState) {
        if (inputState == 0) {
            return false;
        }
        // Sliding off forgets the touch. Sliding back then counts as arriving with pressedHere
        // false, so a lift there taps nothing.
        if (!enabled || !contains(x, y)) {
            if (touched == this) {
                touched = null;
            }
            return false;
        }
        if (inputState == 3) {
            // Only a finger that went down here and stayed taps kinds 2 and 4; kinds 1 and 5 send
            // nothing on a lift.
            if (touched == this && pressedHere && (kind == 2 || kind == 4)) {
                queue();
            }
            touched = null;
            return true;
        }
        // True for a press, or for the first drag event after the finger comes from off this
        // control.
        boolean arriving = inputState == 1 || touched != this;
        if (arriving) {
            // Kept until the next arrival, so drags within the control keep the mark of where the
            // finger went down.
            pressedHere = inputState == 1;
        }
        touched = this;
        state = 1;
        if (kind == 1 || kind == 5) {
            // On a drag within the control the key is sent again at every event, but CMD_SELECT
            // and CMD_BACK are sent only when the finger arrives.
            if (arriving || (keyCode != Drawable.CMD_SELECT && keyCode != Drawable.CMD_BACK)) {
                GameCanvas.executeAction(kind, keyCode);
            }
        }
        return true;
    }

    private boolean isShownPressed() {
        // queued is never cleared here, so a queued control looks pressed until holdStartTime
        // reads -333.
        if (queued == this && GameCanvas.holdStartTime != -333L) {
            return true;
        }
        return touched == this && state != 0;
    }

    private void queue() {
        queued = this;
        GameCanvas.pendingKind = kind;
        GameCanvas.pendingKey = keyCode;
        GameCanvas.pressedKey = keyCode;
        // The time of queuing; any value other than -333 is what isShownPressed reads as a command
        // still waiting.
        GameCanvas.holdStartTime = System.currentTimeMillis();
    }

    private boolean contains(int x, int y) {
        int l = left;
        int t = top;
        int w = width;
        int h = height;
        // The sprite form uses the frame's box, shifted from (left, top) by the frame's edges.
        // Example: left 100 with a box from x -10 that is 20 wide covers x 90 to 109.
        if (sprite != null) {
            l += sprite.getX(frame);
            t += sprite.getY(frame);
            w = sprite.getFrameWidth(frame);
            h = sprite.getFrameHeight(frame);
        }
        return x >= l && x < l + w && y >= t && y < t + h;
    }
}
