/**
 * The picture is drawn 400×240 and turned onto the 240-wide, 400-tall portrait screen.
 */
public interface Commandable {
    /**
     * Interface fields are implicitly public static final, so this is a constant.
     */
    boolean ROTATED = true;
}
