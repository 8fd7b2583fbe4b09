/**
 * Byte sizes of the cutscene commands from 100 up, indexed by command - 100: the argument bytes
 * updateScripts reads for each (100 and 107 have no case there and take none).
 */
public interface Updatable {
    /**
     * For example, command 104 reads COMMAND_SIZES[4] = 5 bytes, and 110, the last, reads 6.
     */
    int[] COMMAND_SIZES = {0, 2, 2, 0, 5, 6, 8, 0, 2, 3, 6};
}
