/**
 * Per-sound and per-level tables. Sounds 0 to 8 are music and jingles (the music setting gates
 * them), 9 and up effects (the effects setting); all play on Assets channel 0.
 */
public class Tables {
    /**
     * A sound replaces a playing one only when its value is lower than that sound's: jingles 6 and 8
     * replace music, effects replace both, and the confirm 9 replaces any sound but itself.
     */
    static int[] priority = {5, 5, 5, 5, 5, 5, 4, 5, 4, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    /**
     * Same scale as priority, read with the lower-value rule above: every effect from 9 up has 1
     * and every music or jingle has 5, so any effect replaces music or a jingle, jingles no longer
     * replace music, and no effect replaces another.
     */
    static int[] menuPriority = {5, 5, 5, 5, 5, 5, 5, 5, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /** The music: loaded as streams, it plays again at each end. Jingles 6 and 8 play once. */
    static int[] STREAMED_SOUNDS = {0, 1, 2, 3, 4, 5, 7};
    /** The music of each level. */
    static int[] levelMusic = {1, 2, 3, 4, 5, 2, 3};
}
