/**
 * Hook for pointer events, in the rotated 400×240 coordinates.
 */
public class TouchHandler {
    static void onPress(int x, int y) {
    }

    static void onRelease(int x, int y) {
    }

    static void onDrag(int x, int y) {
    }
}
