/**
 * Byte sizes of the cutscene commands from 100 up, indexed by command - 100.
 */
public interface Updatable {
    int[] constants = {1, 1, 1, 3, 5, 5, 9, 1, 3};
}
