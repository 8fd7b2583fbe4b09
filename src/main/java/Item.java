/*
 * Turns touches on a sprite frame into held direction keys. handleInput hit-tests the frame's box
 * and sends the key for the touched part through GameCanvas.executeAction. It records the touched
 * pad in a static shared by all pads, which draw reads to show the pressed frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A sprite control: frame, pressed frame, position and pad kind.
 *
 * It is a direction pad: while the finger is on the frame's box it holds the direction key of the
 * part it is on, like a kind 1 MenuButton (buildMenu lets the key go at the next pointer event,
 * and a drag presses the key of the new place). padKind 0 is the walking pad of play: the top
 * third holds up (jump), the rest left or right by half. padKind 1 holds up, down, left or right,
 * by the larger distance from the centre.
 */
public class Item extends MenuSlot {
    /**
     * Only one pad is touched at a time; this is cleared when the finger leaves the pad or lifts
     * from it.
     */
    private static Item touched;

    private final Sprite sprite;
    private final int frame;
    private final int pressedFrame;
    private final int originX;
    private final int originY;
    private final int padKind;

    Item(Sprite sprite, int frame, int pressedFrame, int x, int y, int padKind) {
        this.sprite = sprite;
        this.frame = frame;
        this.pressedFrame = pressedFrame;
        this.originX = x;
        this.originY = y;
        this.padKind = padKind;
    }

    void draw(Graphics g) {
        if (!enabled) {
            return;
        }
        // The pressed frame needs both this pad as the touched one and a nonzero state, so a stale
        // state alone does not light the pad.
        sprite.drawFrame(g, touched == this && state != 0 ? pressedFrame : frame, originX, originY, 0);
    }

    boolean handleInput(int x, int y, int inputState) {
        if (inputState == 0) {
            return false;
        }
        // The box is the frame's own box, shifted from the origin by the frame's left and top
        // edges.
        int left = originX + sprite.getX(frame);
        int top = originY + sprite.getY(frame);
        int width = sprite.getFrameWidth(frame);
        int height = sprite.getFrameHeight(frame);
        if (!enabled || x < left || x >= left + width || y < top || y >= top + height) {
            if (touched == this) {
                touched = null;
            }
            return false;
        }
        // A lift on the pad sends nothing; letting go of the key is left to buildMenu.
        if (inputState == 3) {
            touched = null;
            return true;
        }
        touched = this;
        state = 1;
        GameCanvas.executeAction(1, keyAt(x - left, y - top, width, height));
        return true;
    }

    /** The key for a point of the box, from its top left corner. */
    private int keyAt(int dx, int dy, int width, int height) {
        // Example: a 60x90 box; dy 20 is under 30, so 50; dy 60 with dx 40 is past the half of 30,
        // so 54.
        if (padKind == 0) {
            if (dy < height / 3) {
                return 50;
            }
            return dx < width / 2 ? 52 : 54;
        }
        int cx = dx - width / 2;
        int cy = dy - height / 2;
        // Ties go across. Example: point (50, 20) of a 60x60 box is (20, -10) from the centre, so
        // the result is 54.
        if (Math.abs(cx) >= Math.abs(cy)) {
            return cx < 0 ? 52 : 54;
        }
        return cy < 0 ? 50 : 56;
    }
}
