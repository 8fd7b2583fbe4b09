/**
 * Hook for pointer events, in the rotated 400×240 coordinates.
 *
 * It runs after the controls have had the event. In mode 9 (the popup, which has no controls and
 * whose points are not turned) a tap taps the select key through GameCanvas's pending command,
 * which closes it as the key does. A release with no press before it (paint sends one on a forced
 * redraw) taps nothing.
 */
public class TouchHandler {
    /**
     * Set by a press and cleared by the next release, so each press yields at most one tap and a
     * release on its own yields none.
     */
    private static boolean pressed;

    static void onPress(int x, int y) {
        pressed = true;
    }

    static void onRelease(int x, int y) {
        if (!pressed) {
            return;
        }
        pressed = false;
        // Taps only while holdStartTime is -333; tap stores the current time there, so no second
        // tap is queued before something sets it back to -333.
        if (GameCanvas.holdStartTime != -333L) {
            return;
        }
        if (GameCanvas.mode == 9) {
            tap(Drawable.CMD_SELECT);
        }
    }

    static void onDrag(int x, int y) {
    }

    /** Taps a key through GameCanvas's pending command. */
    private static void tap(int keyCode) {
        GameCanvas.pendingKind = 2;
        GameCanvas.pendingKey = keyCode;
        GameCanvas.pressedKey = keyCode;
        GameCanvas.holdStartTime = System.currentTimeMillis();
    }
}
