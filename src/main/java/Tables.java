/**
 * Per-sound and per-level tables. Sounds 0 to 8 are music (player 0), 9 and up effects (player 1).
 */
public class Tables {
    /** A sound replaces a playing one only when its value is lower than that sound's. */
    static int[] priority = {5, 5, 5, 5, 5, 5, 5, 5, 5, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    static int[] menuPriority = {5, 5, 5, 5, 5, 5, 5, 5, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    static int[] STREAMED_SOUNDS = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    /** The music of each level. */
    static int[] stageIds = {1, 2, 3, 4, 5, 2, 3};
}
