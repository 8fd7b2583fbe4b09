/*
 * Starts the emulator once for the class, then checks that the GameCanvas paints a frame, moves
 * its mode off 1, and that its display stays shown.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet starts in the emulator, shows its canvas, paints and leaves mode 1. */
public class StartTest {
    @BeforeClass
    public static void start() {
        Emulator.startAndWaitFor("GameCanvas");
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    @Test
    public void paintsAndLeavesFirstMode() {
        Emulator.waitFor("a painted frame", () -> Emulator.frame() != null);
        // This check runs only after a frame exists, so the mode change is observed once painting
        // has begun.
        Emulator.waitFor("GameCanvas.mode to leave 1", () -> Emulator.getInt("GameCanvas", "mode") != 1);
        assertTrue(Emulator.current().isShown());
        assertNotNull(Emulator.frame());
    }
}
