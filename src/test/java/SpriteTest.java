/*
 * Checks the font in two ways. First it scans a captured device frame for pixels of the focused
 * colour, boxes the title prompt and counts focused pixels with a black neighbour in each
 * direction, showing how the screen is turned. Then, on the event thread, it wraps text 113 to 120
 * px with sprite 78 and draws it three times into 240 x 400 images, restoring the font's palette
 * afterwards. The JUnit thread then compares the line table and the three images.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The font as the started game draws it: upright on the turned screen, wrapped and typed. */
public class SpriteTest {
    static final int FOCUSED = 0xFFD84A; // font palette 0, see src/main/data/sprite/font.txt

    @BeforeClass
    public static void start() {
        Emulator.startAndWaitFor("GameCanvas");
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    @Test
    public void titlePromptIsUprightAndPagesWrapAndType() {
        Emulator.waitFor("the title", 20000, () -> Emulator.getInt("GameCanvas", "mode") == 5);
        // The blinking prompt is centred on logical (200, 210): a column around device x 30, whose
        // letters run down the screen.
        final int[] box = new int[4];
        final BufferedImage[] frame = new BufferedImage[1];
        // The frame is kept for the shadow counts, and the wait retries until a frame holds the
        // colour, since the prompt blinks.
        Emulator.waitFor("the prompt in the focused colour", () -> bounds(frame[0] = Emulator.frame(), box));
        // The box must lie within device x 22 to 38 and be more than five times taller than wide,
        // so the letters are stacked down the screen.
        assertTrue("prompt at device x " + box[0] + ".." + box[2], box[0] >= 22 && box[2] <= 38);
        assertTrue("prompt runs down the screen", box[3] - box[1] > 5 * (box[2] - box[0] + 1));
        assertEquals(200, (box[1] + box[3]) / 2, 2);
        // Each letter's shadow falls logically right and down: on the device, down and left.
        assertTrue("shadows below", shadows(frame[0], 0, 1) > 2 * shadows(frame[0], 0, -1));
        assertTrue("shadows left", shadows(frame[0], -1, 0) > 2 * shadows(frame[0], 1, 0));

        final String[] text = new String[1];
        final short[][] lines = new short[1][];
        final int[][] typed = new int[3][];
        Emulator.onEventThread(() -> {
            Object font = ((Object[]) Emulator.get("GameCanvas", "sprites"))[78];
            text[0] = (String) Emulator.call("GameCanvas", "getText", 113);
            lines[0] = (short[]) Emulator.call(font, "wrapText", text[0], 120, 0);
            int palette = (Integer) Emulator.call(font, "getPalette");
            Emulator.call(font, "setPalette", 0);
            for (int i = 0; i < 3; i++) {
                Image image = Image.createImage(240, 400);
                if (i == 0) {
                    Emulator.call(font, "drawPageScrolled", image.getGraphics(), text[0], lines[0], 10, 10, 0, 3, 20, (int) lines[0][1]);
                    Emulator.call(font, "flush");
                } else {
                    // Image 1 passes 1 and image 2 passes -1 in the same place; the checks below
                    // expect image 2 to hold more ink.
                    Emulator.call(font, "drawWrappedText", image.getGraphics(), text[0], lines[0], 10, 10, 0, i == 1 ? 1 : -1, 20);
                }
                // getRGB copies the pixels row by row into an array 240 wide.
                image.getRGB(typed[i] = new int[240 * 400], 0, 240, 0, 0, 240, 400);
            }
            Emulator.call(font, "setPalette", palette);
        });
        // [0] the line count, then per line its end (the typewriter's threshold), start and width.
        short[] t = lines[0];
        StringBuilder joined = new StringBuilder();
        assertTrue(text[0] + " takes several lines", t[0] >= 3);
        for (int i = 0; i < t[0]; i++) {
            // Line i's width at t[3 + 3i] must lie between 1 and the 120 px limit.
            assertTrue("line " + i + " fits", t[3 + 3 * i] > 0 && t[3 + 3 * i] <= 120);
            // Each line's substring runs from its start t[2 + 3i] to its end t[1 + 3i]. Joined
            // with single spaces, they must rebuild the text, so wrapping drops only the space it
            // breaks at.
            joined.append(i > 0 ? " " : "").append(text[0], t[2 + 3 * i], t[1 + 3 * i]);
        }
        assertEquals(text[0], joined.toString());
        // Typed up to the end of line 0, the page shows line 0 alone.
        assertArrayEquals(typed[1], typed[0]);
        // Image 2 must have more focused pixels than image 1, and image 1 must have some.
        assertTrue(ink(typed[2]) > ink(typed[1]) && ink(typed[1]) > 0);
    }

    private static boolean bounds(BufferedImage frame, int[] box) {
        // Starts with the minimums at MAX_VALUE and the maximums at -1, so box[2] >= 0 after the
        // scan means a pixel was found. A null frame skips the scan and returns false.
        box[0] = box[1] = Integer.MAX_VALUE;
        box[2] = box[3] = -1;
        for (int y = 0; frame != null && y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if ((frame.getRGB(x, y) & 0xFFFFFF) == FOCUSED) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                }
            }
        }
        return box[2] >= 0;
    }

    private static int shadows(BufferedImage frame, int dx, int dy) {
        int n = 0;
        // The one-pixel border is skipped so that x + dx and y + dy stay inside the frame for
        // offsets from -1 to 1.
        for (int y = 1; y < frame.getHeight() - 1; y++) {
            for (int x = 1; x < frame.getWidth() - 1; x++) {
                n += (frame.getRGB(x, y) & 0xFFFFFF) == FOCUSED && (frame.getRGB(x + dx, y + dy) & 0xFFFFFF) == 0 ? 1 : 0;
            }
        }
        return n;
    }

    private static int ink(int[] pixels) {
        int n = 0;
        for (int p : pixels) {
            // Only the low 24 bits are compared, so alpha is ignored.
            n += (p & 0xFFFFFF) == FOCUSED ? 1 : 0;
        }
        return n;
    }
}
