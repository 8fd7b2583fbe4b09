/*
 * Drives the game from the title (mode 5) through the main menu (6), the loading screen and into
 * play (18), then checks level 1's map size, tile types and camera through fields, method calls
 * and painted pixels. After leaving to the main menu it checks that the level's data is gone.
 * Finally it opens each of the seven level pages on the event thread and checks the sizes read
 * from them. pixel() is shared with MenuTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A new game loads level 1: its loading screen, its map and tile classes, the camera over it; the
 * main menu unloads it. The other levels' pages read as well.
 */
public class LevelTest {
    static final int BRICK = 0x8A5A40; // tile 0, palette 0 (streets): see src/main/data/sprite/tiles.txt

    @BeforeClass
    public static void start() {
        Emulator.startAndWaitFor("GameCanvas");
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    static int mode() {
        return Emulator.getInt("GameCanvas", "mode");
    }

    static int tileType(int column, int row) {
        return (Integer) Emulator.call("GameCanvas", "getTileType", column, row);
    }

    /** The logical 400x240 picture's pixel, read off the turned screen. */
    static int pixel(BufferedImage frame, int x, int y) {
        // Logical (x, y) is frame column 239 - y, row x: for example, (30, 235) reads frame pixel
        // (4, 30); the mask drops the alpha byte.
        return frame.getRGB(239 - y, x) & 0xFFFFFF;
    }

    @Test
    public void levelOneLoadsScrollsAndUnloads() {
        Emulator.waitFor("the title", 30000, () -> mode() == 5);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the main menu", () -> mode() == 6);
        Emulator.key(Emulator.FIRE); // Start: a new game from level 1
        Emulator.waitFor("the loading screen", () -> ScriptTest.entered(4));
        // The loading screen shows text 82, fetched through the same getter the game uses.
        assertEquals(Emulator.call("GameCanvas", "getText", 82), Emulator.get("GameCanvas", "text"));
        Emulator.waitFor("the level loaded", 30000, () -> (Boolean) Emulator.get("GameCanvas", "loadComplete"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("play", () -> mode() == 18);
        ScriptTest.skip(); // the level's intro

        // level/1.txt: 60 x 14 cells of 20 px; the ground, a ladder, a platform, spikes, air.
        assertEquals(60, Emulator.getInt("GameCanvas", "cols"));
        assertEquals(14, Emulator.getInt("GameCanvas", "rows"));
        // 60 columns by 14 rows of 20 px give 1200 by 280.
        assertEquals(1200, Emulator.call("Assets", "getLayerWidth", 0));
        assertEquals(280, Emulator.call("Assets", "getLayerHeight", 0));
        assertEquals(0, tileType(30, 13));
        assertEquals(21, tileType(17, 9));
        assertEquals(23, tileType(29, 6));
        assertEquals(28, tileType(41, 12));
        assertEquals(20, tileType(30, 9));
        // Column -1 lies outside the map and reads as 20, the same type as air at (30, 9).
        assertEquals(20, tileType(-1, 9));

        // The camera shows the map's bottom left below the HUD: the ground's bricks at the bottom.
        Emulator.waitFor("the camera at the start", () -> Emulator.getInt("GameCanvas", "cameraX") == 0
                && Emulator.getInt("GameCanvas", "cameraY") == 280 - 205);
        // Gives the game time to paint a frame with the camera in place before the pixels are
        // read.
        Emulator.sleep(300);
        assertEquals(BRICK, pixel(Emulator.frame(), 30, 235));
        assertEquals(0, pixel(Emulator.frame(), 30, 20)); // the HUD's black
        // Sent to the far right, the player takes the camera along to the map's right edge.
        Emulator.onEventThread(() -> Emulator.call(Emulator.get("GameCanvas", "gameData"), "setPosition", 1150, 230));
        // 1200 - 400 = 800: the camera stops where its 400 px view meets the map's right edge.
        Emulator.waitFor("the camera at the map's right edge", () -> Emulator.getInt("GameCanvas", "cameraX") == 1200 - 400);

        // Pause, main menu, yes: the level is unloaded.
        ScriptTest.leave();
        assertNull(Emulator.get("GameCanvas", "gameData"));
        assertEquals(0, Emulator.call("Assets", "getLayerWidth", 0));

        // Each level's page: a map at least the view's size, its cells, its scripts, 255 tile classes.
        final int[][] sizes = new int[7][];
        // All seven pages are opened, read and closed in one event-thread task; the numbers go
        // into sizes and are asserted on the test thread afterwards.
        Emulator.onEventThread(() -> {
            String[] pages = (String[]) Emulator.get("GameCanvas", "pagePaths");
            for (int i = 0; i < 7; i++) {
                Emulator.call("GameCanvas", "openResource", pages[i]);
                byte[] map = (byte[]) Emulator.call("GameCanvas", "readBytes", 2);
                sizes[i] = new int[] {(Short) Emulator.call("GameCanvas", "readShort", map, 0),
                        (Short) Emulator.call("GameCanvas", "readShort", map, 2), map.length,
                        ((byte[]) Emulator.call("GameCanvas", "readBytes", 1))[0],
                        ((byte[]) Emulator.call("GameCanvas", "readBytes", 4)).length};
                Emulator.call("GameCanvas", "closeResource");
            }
        });
        for (int[] size : sizes) {
            // Level 1, for example: 60 * 20 = 1200 >= 400 and 14 * 20 = 280 >= 205.
            assertTrue(size[0] * 20 >= 400 && size[1] * 20 >= 205);
            // Two 2-byte size shorts plus one byte per cell: 4 + 60 * 14 = 844 bytes for level 1.
            assertEquals(4 + size[0] * size[1], size[2]);
            assertEquals(4, size[3]); // the intro, the tour, the area's and the exit's
            assertEquals(255, size[4]);
        }
    }

    static int entry(String menu) {
        // The mask keeps the low 28 bits and clears the sign bit, so a negative entry such as a
        // locked level's reads as its plain value: 0x80000003 gives 3.
        return ((int[]) Emulator.get("GameCanvas", menu))[Emulator.getInt("GameCanvas", "cursor")] & 0xfffffff;
    }
}
