/**
 * Hook for pointer events, in the rotated 400×240 coordinates.
 *
 * It runs after the controls have had the event and turns the page of the screens that page with
 * the left and right keys (the level list, mode 8, and the help pages, mode 30): a sideways swipe
 * of at least SWIPE pixels taps the right key when the finger moves left (the next page) and the
 * left key when it moves right, through GameCanvas's pending command, unless a control has
 * already put a command there. The swipe is measured to the last drag, so a press and a release
 * alone never turn a page.
 *
 * In mode 9 (the popup, which has no controls and whose points are not turned) any tap taps the
 * select key, which closes it as the key does.
 */
public class TouchHandler {
    private static final int SWIPE = 60;

    private static int startX = -1;
    private static int startY;
    private static int lastX;
    private static int lastY;

    static void onPress(int x, int y) {
        startX = lastX = x;
        startY = lastY = y;
    }

    static void onRelease(int x, int y) {
        if (startX < 0) {
            return;
        }
        int dx = lastX - startX;
        int dy = lastY - startY;
        startX = -1;
        if (GameCanvas.holdStartTime != -333L) {
            return;
        }
        if (GameCanvas.mode == 9) {
            tap(Drawable.CMD_SELECT);
        } else if ((GameCanvas.mode == 8 || GameCanvas.mode == 30) && Math.abs(dx) >= SWIPE && Math.abs(dx) > 2 * Math.abs(dy)) {
            tap(dx < 0 ? 54 : 52);
        }
    }

    static void onDrag(int x, int y) {
        if (startX >= 0) {
            lastX = x;
            lastY = y;
        }
    }

    /** Taps a key through GameCanvas's pending command. */
    private static void tap(int keyCode) {
        GameCanvas.pendingX = 2;
        GameCanvas.pendingY = keyCode;
        GameCanvas.pressedKey = keyCode;
        GameCanvas.holdStartTime = System.currentTimeMillis();
    }
}
