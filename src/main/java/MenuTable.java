/**
 * A block of menu rows; a tap on a row moves the cursor there.
 *
 * Each row is a rectangle. When the finger comes onto a row, GameCanvas.executeAction(3, row)
 * moves the menu cursor (or a dialog's answer) there, which also lights the row; when the finger
 * is lifted on the row it went down on, the fire key (53) is tapped through GameCanvas's pending
 * command, so the row is chosen as the confirm key would choose it. Lifted anywhere else, the
 * finger chooses nothing. A row flagged -1 in rowFlags takes nothing, and neither does a row the
 * game will not move to (a locked level): the cursor stays where it was. The table draws nothing;
 * the menu draws its rows.
 */
public class MenuTable extends Button {
    // The table the finger is on (state alone can be stale, see MenuButton).
    private static MenuTable touched;

    private final int count;
    private final int[] rowFlags;
    private final int[] xs;
    private final int[] ys;
    private final int[] widths;
    private final int[] heights;
    /**
     * Added to a row index to give the number sent with command 3, and the index into rowFlags.
     */
    private final int first;
    // While touched: the row the finger went down on (-1 if it came in by a drag, or the game did
    // not move there) and the row it is on.
    private int downRow = -1;
    private int row = -1;

    /**
     * count rows of width × height, the first at (x, y), each next one stepX to the right and
     * stepY down; they are numbered from first.
     */
    MenuTable(int count, int[] rowFlags, int x, int y, int width, int height, int stepX, int first, int stepY) {
        this.count = count;
        this.rowFlags = rowFlags;
        xs = new int[count];
        ys = new int[count];
        widths = new int[count];
        heights = new int[count];
        // Example: count 3 at (100, 50), stepX 0, stepY 30 gives rows at y 50, 80 and 110.
        for (int i = 0; i < count; i++) {
            xs[i] = x + i * stepX;
            ys[i] = y + i * stepY;
            widths[i] = width;
            heights[i] = height;
        }
        this.first = first;
    }

    /** count rows, row i at (xs[i], ys[i]) of widths[i] × heights[i], numbered from first. */
    MenuTable(int count, int[] rowFlags, int[] xs, int[] ys, int[] widths, int[] heights, int first) {
        this.count = count;
        this.rowFlags = rowFlags;
        // The arrays are used as given, not copied; rowAt reads no further than the shortest of
        // them.
        this.xs = xs;
        this.ys = ys;
        this.widths = widths;
        this.heights = heights;
        this.first = first;
    }

    boolean handleInput(int x, int y, int inputState) {
        if (inputState == 0) {
            return false;
        }
        // A table that is switched off finds no row, so it lets go of the finger as if it had
        // missed.
        int r = enabled ? rowAt(x, y) : -1;
        if (r < 0) {
            if (touched == this) {
                touched = null;
            }
            return false;
        }
        if (inputState == 3) {
            // downRow is -1 after a drag-in or a refused move, so such a lift never matches a row.
            if (touched == this && downRow == r) {
                GameCanvas.pendingKind = 2;
                GameCanvas.pendingKey = 53;
                GameCanvas.pressedKey = 53;
                GameCanvas.holdStartTime = System.currentTimeMillis();
            }
            touched = null;
            return true;
        }
        if (inputState == 1) {
            touched = this;
            // The row counts only if the game accepted the move, so pressing a locked row and
            // lifting chooses nothing.
            downRow = moveTo(r) ? r : -1;
        } else if (touched != this) {
            // Dragged in from elsewhere: the cursor follows, but lifting here chooses nothing.
            touched = this;
            downRow = -1;
            moveTo(r);
        } else if (row != r) {
            moveTo(r);
        }
        // Follows the finger, so the next drag event can tell that the finger has moved to a new
        // row.
        row = r;
        state = 1;
        return true;
    }

    /** Moves the cursor to row r; false if the game keeps it where it was. */
    private boolean moveTo(int r) {
        int before = GameCanvas.highlightedRow;
        // highlightedRow is blanked so that a move can be seen: if command 3 leaves it at -1, the
        // game refused and the old row is put back.
        GameCanvas.highlightedRow = -1;
        // Example: first 2 and r 1 send row 3.
        GameCanvas.executeAction(3, first + r);
        if (GameCanvas.highlightedRow == -1) {
            GameCanvas.highlightedRow = before;
            return false;
        }
        return true;
    }

    private int rowAt(int x, int y) {
        // Rows past the end of any of the arrays are never hit.
        for (int i = 0; i < count && i < xs.length && i < ys.length && i < widths.length && i < heights.length; i++) {
            // Flags are indexed by row number (first + i), not by i; rows past the end of the
            // flags stay open.
            if (rowFlags != null && first + i < rowFlags.length && rowFlags[first + i] == -1) {
                continue;
            }
            if (x >= xs[i] && x < xs[i] + widths[i] && y >= ys[i] && y < ys[i] + heights[i]) {
                return i;
            }
        }
        return -1;
    }
}
