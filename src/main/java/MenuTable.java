/**
 * A block of menu rows; a tap on a row moves the cursor there.
 */
public class MenuTable extends Button {
    MenuTable(int count, int[] rowFlags, int x, int y, int width, int height, int spacing, int first, int second) {
    }

    MenuTable(int count, int[] rowFlags, int[] xs, int[] ys, int[] widths, int[] heights, int extra) {
    }
}
