/*
 * Drives the started game through Emulator's field reads and calls: mode() reads GameCanvas's
 * mode, and player() returns the object in gameData, which every position and score check reads
 * from. place() moves the player with the game's own setPosition on the event thread, and the key
 * helpers sleep so frames see each press and release. The four tests share one game and run in
 * name order, each starting where the last one stopped. Test a enters level 1 through ScriptTest,
 * b and c rely on the save b makes, and d leaves level 1 for level 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 1 played with the keys (level/1.txt): the wall, a gem, the checkpoint's save, a death and
 * its question after the intro's text was closed, Continue at the save without the intro, the exit
 * and its summary, and level 2's save stored over level 1's. The tests run in name order, in one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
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

    static Object player() {
        return Emulator.get("GameCanvas", "gameData");
    }

    static int x() {
        return (Integer) Emulator.get(player(), "x");
    }

    static int score() {
        // Index 10 of the player's stats array is the count the tests read as the score; the first
        // test expects 1 after one gem.
        return ((int[]) Emulator.get(player(), "stats"))[10];
    }

    /** The level's object of a type in a column. */
    static Object object(int type, int column) {
        // Walks the linked list at GameData.lists[1] through each object's next field and returns
        // the first object matching both type and column, or null. The column is x / 20, so x 100
        // to 119 is column 5.
        for (Object o = ((Object[]) Emulator.get("GameData", "lists"))[1]; o != null; o = Emulator.get(o, "next")) {
            if ((Integer) Emulator.get(o, "type") == type && (Integer) Emulator.get(o, "x") / 20 == column) {
                return o;
            }
        }
        return null;
    }

    /** Puts the player at (x, y), through the game's own setPosition. */
    static void place(int x, int y) {
        // Running on the event thread keeps the move from racing the game's own frame update.
        Emulator.onEventThread(() -> Emulator.call(player(), "setPosition", x, y));
    }

    static void hold(int key, long ms) {
        Emulator.keyPress(key);
        Emulator.sleep(ms);
        Emulator.keyRelease(key);
        // The 200 ms after the release lets the frames that handle the release run before the
        // caller looks.
        Emulator.sleep(200);
    }

    static int savedX() {
        // Reads the short at offset 2 of GameData's save bytes through the game's readShort; the
        // tests compare it with the player's x.
        return (Short) Emulator.call("GameCanvas", "readShort", Emulator.get("GameData", "saveState"), 2);
    }

    @Test
    public void a_theWallStopsThePlayerAndAGemCounts() {
        ScriptTest.enter();
        Emulator.waitFor("the intro's opening line", () -> ScriptTest.textShown());
        Emulator.key(Emulator.FIRE); // closes it
        ScriptTest.skip(); // the rest of the intro
        Emulator.sleep(300);
        // 70 is the player's x after the intro, which must not have moved it.
        assertEquals(70, x());
        Emulator.keyPress(Emulator.RIGHT);
        // The gem at column 5 is taken on the way; the wall at column 10 (x 200) stops the box (7 px either side).
        Emulator.waitFor("the player at the wall", () -> x() == 193);
        // Half a second later x must still be 193, so the wall holds the player rather than
        // slowing it.
        Emulator.sleep(500);
        assertEquals(193, x());
        assertEquals(1, score());
        assertFalse((Boolean) Emulator.call(object(70, 5), "isActive"));
        // A jump clears the two-tile wall.
        Emulator.key(Emulator.UP);
        Emulator.waitFor("the player past the wall", () -> x() > 230);
        Emulator.keyRelease(Emulator.RIGHT);
        Emulator.sleep(200);
    }

    @Test
    public void b_theCheckpointSavesAndADeathAsksToRetryFromIt() {
        // Starts left of column 32 (x 640 to 659) and holds RIGHT for 600 ms to walk onto it.
        place(610, 230);
        hold(Emulator.RIGHT, 600);
        assertEquals(1, Emulator.get(object(3, 32), "status"));
        // After the checkpoint the test expects byte 0 of the save bytes to be 1.
        assertEquals(1, ((byte[]) Emulator.get("GameData", "saveState"))[0]);
        final int savedX = savedX();
        place(830, 150); // over the spikes of columns 41 and 42
        // The 15 s limit covers the fall, the death and the question; the wait needs both mode 25
        // and a shown text.
        Emulator.waitFor("the retry question", 15000, () -> mode() == 25 && ScriptTest.textShown());
        assertEquals(0x70000, Emulator.get(player(), "status"));
        assertEquals(71, Emulator.get("GameCanvas", "dialogId"));
        // Half a second on, the question must still be up, so it waits for an answer instead of
        // passing by itself.
        Emulator.sleep(500);
        assertTrue("the question waits for its answer", mode() == 25 && ScriptTest.textShown());
        Emulator.key(Emulator.FIRE); // Yes
        Emulator.waitFor("play again", () -> mode() == 18);
        // A tolerance of 24 px, because the player need not come back on the exact saved pixel.
        assertEquals(savedX, x(), 24);
        assertTrue((Integer) Emulator.call(player(), "getHealth") > 0);
    }

    @Test
    public void c_continueStartsAtTheSaveWithoutTheIntro() {
        // Read before leaving, so the test can show the save is unchanged after the trip through
        // the main menu.
        final int savedX = savedX();
        ScriptTest.leave();
        // With a save present, the main menu's first item masks to 66, and enter() then confirms
        // it.
        assertEquals(66, ((int[]) Emulator.get("GameCanvas", "mainMenuItems"))[0] & 0xfffffff); // Continue
        ScriptTest.enter();
        Emulator.sleep(300);
        assertEquals(-1, ScriptTest.frame(0)); // the intro has not started
        assertEquals(savedX, savedX());
        // Back at the checkpoint (the ground's enemy, which walks there, may have pushed the player a little).
        assertEquals(savedX, x(), 24);
        assertEquals(1, score());
        assertFalse((Boolean) Emulator.call(object(70, 5), "isActive"));
        assertEquals(1, Emulator.get(object(3, 32), "status"));
    }

    @Test
    public void d_theExitEndsTheLevel() {
        // Placed near the exit and walked right until mode 29, the summary, comes up; 10 s allows
        // for the walk.
        place(1090, 230);
        Emulator.keyPress(Emulator.RIGHT);
        Emulator.waitFor("the summary", 10000, () -> mode() == 29);
        Emulator.keyRelease(Emulator.RIGHT);
        Emulator.sleep(300);
        Emulator.key(Emulator.FIRE); // shows every row
        Emulator.waitFor("the rank shown", () -> (Boolean) Emulator.get("GameCanvas", "resultReady"));
        // The second FIRE, once resultReady is set, moves on to level 2's loading screen.
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("level 2 loading", () -> mode() == 4);
        // levelIndex 1 is the second level.
        assertEquals(1, Emulator.getInt("GameCanvas", "levelIndex"));
        // Entered, level 2 stores its save (one gem less than level 1's) over level 1's: it reads back whole.
        ScriptTest.loadingIntoPlay();
        Emulator.sleep(300);
        // The blob in dataBlob and the MIBA record read back must be the same length, so no byte
        // of level 1's longer save is left after level 2's.
        assertEquals(((byte[]) Emulator.get("GameCanvas", "dataBlob")).length,
                ((byte[]) Emulator.call("GameCanvas", "readRecords", "MIBA")).length);
    }
}
