/**
 * Key codes that the touch controls send for the two soft keys.
 */
public interface Drawable {
    /**
     * Implicitly public static final, so implementers use these as constants.
     */
    int CMD_SELECT = -6;
    int CMD_BACK = -7;
}
