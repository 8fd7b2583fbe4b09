/**
 * Where the menus, dialogs and HUD sit, and the touch rectangles of the menu rows.
 */
public interface GameConstants2 {
    /**
     * Rows are LIST_HEIGHT apart from LIST_Y.
     */
    int LIST_Y = 0;
    int LIST_HEIGHT = 20;
    int labelY = 120;
    int boxY = 60;
    int boxWidth = 394;
    int boxHeight = 120;
    int listCenterX = 200;
    int listCenterY = 120;
    int textWidth = 360;
    int[] listRowOffsetX = {0, 0, 0, 0, 0, 0, 0, 0};
    // The centre of the first of two side-by-side menu items (dialog answers, the help and play
    // menus): their touch rows start at MENU_CENTER_X - 80, 160 wide and 160 apart, like the
    // items drawn at menuX and pairItemX + i * 160.
    int MENU_CENTER_X = 120;
    int TEXT_CENTER_X = 200;
    int HUD_BAR_X = 150;
    int HUD_SCORE_X = 60;
    int HUD_COUNTER_X = 330;
    /**
     * Six items in two columns at 40 and 210 and three rows at 20, 92 and 164.
     */
    int[] mainItemX = {40, 210, 40, 210, 40, 210};
    /**
     * The aliases below share one array object with mainItemX or mainItemY, so changing an element
     * through any name changes it for all.
     */
    int[] mainItemAltX = mainItemX;
    int[] mainItemY = {20, 20, 92, 92, 164, 164};
    int[] OPTIONS_X = mainItemX;
    int[] OPTIONS_ALT_X = mainItemX;
    int[] OPTIONS_Y = mainItemY;
    /**
     * 150×72 cells: from x 40 a cell ends at 190, leaving 20 pixels before the next column, and
     * rows at 20, 92 and 164 touch.
     */
    int[] OPTIONS_W = {150, 150, 150, 150, 150, 150};
    int[] OPTIONS_H = {72, 72, 72, 72, 72, 72};
    int[] tripleItemX = {120, 120, 120};
    int[] tripleItemY = {20, 90, 160};
    int[] LIST3_X = tripleItemX;
    int[] LIST3_Y = tripleItemY;
    int[] quadItemX = {40, 210, 40, 210};
    int[] quadItemY = {30, 30, 130, 130};
    int[] GRID4_X = quadItemX;
    int[] GRID4_Y = quadItemY;
    /**
     * Three items in a top row and two in a row below, set midway between them (95 and 205).
     */
    int[] fiveItemX = {40, 150, 260, 95, 205};
    int[] fiveItemY = {50, 50, 50, 130, 130};
    int[] LIST5_X = fiveItemX;
    int[] LIST5_Y = fiveItemY;
    int[] LIST5_W = {100, 100, 100, 100, 100};
    int[] LIST5_H = {60, 60, 60, 60, 60};
    int[] sixItemX = {30, 210, 30, 210, 30, 210};
    int[] sixItemY = {30, 30, 100, 100, 170, 170};
    int[] CODE_X = sixItemX;
    int[] CODE_Y = sixItemY;
    /**
     * 160×60 cells at 30 and 210, rows 30, 100 and 170, 10 pixels apart vertically.
     */
    int[] CODE_W = {160, 160, 160, 160, 160, 160};
    int[] CODE_H = {60, 60, 60, 60, 60, 60};
}
