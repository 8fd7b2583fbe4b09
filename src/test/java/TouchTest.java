/*
 * Drives the running GameCanvas with taps converted to device points, then reads its fields to
 * check that menu rows, the exit dialog, the popup and the walking pad respond. Every test first
 * reaches the main menu through mainMenu, which taps past the title when needed. Before any tap,
 * settle waits for the screen's controls and its fade. The emulator is started once for the whole
 * class and shared by all tests, so each test begins in whatever mode the previous one left, which
 * mainMenu accepts as 5 or 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Touch controls on the running GameCanvas. Points are given in the 400×240 picture and pressed
 * at the device point that shows them: picture (x, y) is device (239 - y, x).
 */
public class TouchTest {
    @BeforeClass
    public static void start() {
        Emulator.startAndWaitFor("GameCanvas");
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    @Test
    public void menuRowOpensItsScreenAndBackReturns() {
        mainMenu();
        tap(285, 128); // the fourth row: options
        waitForMode(11);
        settle();
        tap(30, 220); // the back control
        waitForMode(6);
        // Tapping the fourth row leaves cursor at 3, so the cursor counts from zero and returning
        // from the options screen must not reset it.
        assertEquals("the main menu keeps the tapped row", 3, Emulator.getInt("GameCanvas", "cursor"));
    }

    @Test
    public void dialogAnswerCloses() {
        mainMenu();
        tap(370, 225); // the exit control asks the exit question
        Emulator.waitFor("the exit dialog", () -> Boolean.TRUE.equals(Emulator.get("GameCanvas", "menuHidden"))
                && Emulator.getInt("GameCanvas", "dialogId") == 23);
        settle();
        tap(250, 150); // "no", drawn from x 230 to 330
        Emulator.waitFor("the dialog to close", () -> Boolean.FALSE.equals(Emulator.get("GameCanvas", "menuHidden")));
        assertEquals(6, Emulator.getInt("GameCanvas", "mode"));
    }

    @Test
    public void playPadHoldsTheWalkKey() {
        mainMenu();
        // Seven UP presses are expected to land the cursor on Start.
        for (int i = 0; i < 7; i++) {
            Emulator.key(Emulator.UP); // to Start
        }
        ScriptTest.enter();
        ScriptTest.skip(); // the level's intro
        Emulator.waitFor("the play controls", () -> Emulator.getInt("GameCanvas", "screenKind") == 1);
        Emulator.sleep(300);
        // The point is pressed and held rather than tapped; device (19, 50) shows picture (50,
        // 220).
        Emulator.pointerPress(239 - 220, 50); // right half of the walking pad
        Emulator.sleep(200);
        int held = ((byte[]) Emulator.get("GameCanvas", "keyStates"))[12];
        Emulator.pointerRelease(239 - 220, 50);
        Emulator.sleep(200);
        // The released state may be zero or negative, so the check below only requires it to stop
        // being positive.
        int released = ((byte[]) Emulator.get("GameCanvas", "keyStates"))[12];
        ScriptTest.leave();
        assertTrue("right is down while touched", held > 0);
        assertTrue("right is let go on release", released <= 0);
    }

    @Test
    public void popupClosesOnATap() {
        mainMenu();
        tap(100, 190); // the fifth row: the popup screen
        waitForMode(9);
        Emulator.sleep(400);
        tap(200, 120); // anywhere
        waitForMode(6);
    }

    private static void mainMenu() {
        Emulator.waitFor("the title or the main menu", () -> {
            int mode = Emulator.getInt("GameCanvas", "mode");
            return mode == 5 || mode == 6;
        });
        if (Emulator.getInt("GameCanvas", "mode") == 5) {
            settle();
            tap(200, 120); // anywhere
        }
        waitForMode(6);
        settle();
    }

    private static void waitForMode(int mode) {
        Emulator.waitFor("mode " + mode, () -> ScriptTest.entered(mode));
    }

    /** Waits until the screen has its controls and its fade-in (300 ms) is over. */
    private static void settle() {
        Emulator.waitFor("the screen's controls", () -> Emulator.getInt("GameCanvas", "screenKind") != 0);
        Emulator.sleep(400);
    }

    private static void tap(int x, int y) {
        // For example, picture (285, 128) becomes device (111, 285), which the press and the
        // release below both use after a 100 ms hold.
        Emulator.pointerPress(239 - y, x);
        Emulator.sleep(100);
        Emulator.pointerRelease(239 - y, x);
    }
}
