/**
 * Sizes and positions of the 400×240 picture.
 */
public interface GameConstants {
    int SCREEN_WIDTH = 400;
    int SCREEN_HEIGHT = 240;
    /**
     * Half of SCREEN_WIDTH and SCREEN_HEIGHT.
     */
    int CENTER_X = 200;
    int CENTER_Y = 120;
    int PROMPT_Y = 225;
    int LINE_SPACING = 12;
    int SCROLL_HEIGHT = 178;
    int TEXT_WIDTH = 360;
    int PANEL_WIDTH = 380;
    int PANEL_TEXT_WIDTH = 320;
    int COUNTER_Y = 220;
    int VALUE_X = 300;
    /** Per level, the time in ms to beat for a better rank in the summary. */
    int[] PAR_TIMES = {45000, 45000, 50000, 50000, 55000, 55000, 60000};
    int[] SPECIAL_SLOTS = {};
    int FRAME_RATE = 16;
    /** The view of the map: the picture below the 35-pixel HUD. */
    int VIEW_WIDTH = 400;
    /**
     * 240 minus the 35-pixel HUD; drawScene places the map and objects that far down.
     */
    int VIEW_HEIGHT = 205;
    /**
     * Where the camera keeps the player: its centre VIEW_OFFSET_X from the view's left, its top 1.5
     * VIEW_OFFSET_Y from the view's top.
     */
    int VIEW_OFFSET_X = 200;
    /**
     * GameData.follow places the camera 80 + 40 = 120 pixels above the player's top, so the
     * player's top sits half way down the 240-pixel picture.
     */
    int VIEW_OFFSET_Y = 80;
    int rightX = 400;
    int menuX = 120;
    int pairItemX = 120;
}
