/*
 * Drives the screens outside play with real key presses and checks the game's fields and pixels
 * after each step. Tests run in name order and share one MIDlet, so each starts on the main menu
 * (mode 6) and goes back to it. Later tests depend on earlier ones: d_ needs the save that c_
 * sets, and e_ first closes the message d_ leaves open. key adds a pause on top of Emulator.key,
 * and toMode waits for a mode and then lets it settle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens outside play, driven by the phone's keys on the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Main menu indices; EXIT, at index 6, is the last entry, so mainMenu's seven UP presses
     * always reach the top.
     */
    static final int OPTIONS = 3, HELP = 2, PLAY = 1, POPUP = 4, EXIT = 6;

    @BeforeClass
    public static void start() {
        Emulator.startAndWaitFor("GameCanvas");
        // From the title (5), FIRE opens the main menu (6).
        toMode(5);
        key(Emulator.FIRE);
        toMode(6);
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    static void key(int code) {
        Emulator.key(code);
        // 250 ms more than Emulator.key's own pause, so the menu has handled the key before the
        // next step reads it.
        Emulator.sleep(250);
    }

    static void toMode(int mode) {
        Emulator.waitFor("mode " + mode, 30000, () -> Emulator.getInt("GameCanvas", "mode") == mode);
        // The extra 500 ms lets the new screen finish its setup and paint before the test reads
        // it.
        Emulator.sleep(500);
    }

    static int cursor() {
        return Emulator.getInt("GameCanvas", "cursor");
    }

    /** From the main menu, which stops at its ends, to the entry at index. */
    static void mainMenu(int index, int mode) {
        // Because the menu stops at its ends, from EXIT (6) six UP presses reach 0 and the seventh
        // does nothing.
        for (int i = 0; i < 7; i++) key(Emulator.UP);
        for (int i = 0; i < index; i++) key(Emulator.DOWN);
        key(Emulator.FIRE);
        toMode(mode);
    }

    static boolean flag(String field) {
        return (Boolean) Emulator.get("GameCanvas", field);
    }

    /** The entry lit is the one a confirm acts on. */
    static void assertLit() {
        assertEquals(cursor(), Emulator.getInt("GameCanvas", "highlightedRow"));
    }

    @Test
    public void a_optionsToggleMusicSkipDisabledAndWrap() {
        mainMenu(OPTIONS, 11);
        assertLit();
        // Reads the setting first, so the test passes whichever way it starts.
        boolean music = flag("musicOn");
        key(Emulator.FIRE);
        assertEquals(!music, flag("musicOn"));
        // From 0, three DOWN presses reach 3; the fourth would reach 4, but that entry is skipped,
        // so the cursor wraps to 0, and UP from 0 wraps back to 3, skipping 4 again.
        for (int i = 0; i < 3; i++) key(Emulator.DOWN);
        assertEquals(3, cursor());
        key(Emulator.DOWN); // Reset progress (4) is disabled without a save: skipped, then wrap
        assertEquals(0, cursor());
        key(Emulator.UP);
        assertEquals(3, cursor());
        // Difficulty: its title shows above its three buttons (the title's yellow, palette 0).
        key(Emulator.FIRE);
        toMode(7);
        boolean title = false;
        // Scans a 100 by 13 px strip in logical coordinates for any pixel of the title's colour.
        for (int x = 150; x < 250; x++) {
            for (int y = 14; y < 27; y++) {
                title |= LevelTest.pixel(Emulator.frame(), x, y) == 0xFFD84A;
            }
        }
        assertTrue(title);
        // Each SOFT_RIGHT backs out one screen: difficulty (7) to options (11), then to the main
        // menu with the cursor back on OPTIONS.
        key(Emulator.SOFT_RIGHT);
        toMode(11);
        key(Emulator.SOFT_RIGHT);
        toMode(6);
        assertEquals(OPTIONS, cursor());
        assertLit();
    }

    @Test
    public void b_helpPagesAndCreditsWithVersion() {
        // Help opens its menu (31), and FIRE there opens the pages (30).
        mainMenu(HELP, 31);
        key(Emulator.FIRE);
        toMode(30);
        String first = (String) Emulator.get("GameCanvas", "text");
        // RIGHT turns to the next page: the cursor becomes 1 and the shown text changes.
        key(Emulator.RIGHT);
        assertEquals(1, cursor());
        assertFalse(first.equals(Emulator.get("GameCanvas", "text")));
        key(Emulator.SOFT_RIGHT);
        toMode(31);
        key(Emulator.SOFT_RIGHT);
        toMode(6);
        mainMenu(OPTIONS, 11);
        // The options entry at index 2 opens the credits (19), whose text must contain the
        // version.
        key(Emulator.DOWN);
        key(Emulator.DOWN);
        key(Emulator.FIRE);
        toMode(19);
        assertTrue((String) Emulator.get("GameCanvas", "text"), ((String) Emulator.get("GameCanvas", "text")).contains("1.0.0"));
        key(Emulator.SOFT_RIGHT);
        toMode(11);
        key(Emulator.SOFT_RIGHT);
        toMode(6);
    }

    @Test
    public void b_popupClosesByKey() {
        // In the popup (mode 9) FIRE closes it, just as TouchHandler's tap does.
        mainMenu(POPUP, 9);
        assertTrue((Boolean) Emulator.call("Popup", "isOpen"));
        key(Emulator.FIRE);
        toMode(6);
        assertFalse((Boolean) Emulator.call("Popup", "isOpen"));
    }

    @Test
    public void c_levelListGreysLockedLevelsAndScrolls() {
        // Sets the save state directly instead of playing, which also enables Reset progress for
        // d_.
        Emulator.set("GameCanvas", "hasSave", true);
        Emulator.set("GameCanvas", "highestLevel", 5);
        mainMenu(PLAY, 32);
        // The second entry of the play menu (32) opens the level list (8).
        key(Emulator.DOWN);
        key(Emulator.FIRE);
        toMode(8);
        int[] entries = (int[]) Emulator.get("GameCanvas", "entries");
        // With highestLevel 5, level index 6 is locked and shows as a negative entry, while index
        // 5 is positive.
        assertTrue(entries[6] < 0);
        assertTrue(entries[5] > 0);
        for (int i = 0; i < 7; i++) key(Emulator.UP);
        assertEquals(5, cursor()); // wraps past the locked level to the last unlocked one
        // Offset 2 with cursor 5 as the last row shown means four rows (2 to 5) are visible.
        assertEquals(2, Emulator.getInt("GameCanvas", "scrollOffset")); // and scrolls to show it last
        key(Emulator.RIGHT); // the first page
        key(Emulator.RIGHT); // the second page, its first level lit
        assertEquals(4, Emulator.getInt("GameCanvas", "scrollOffset"));
        assertEquals(4, cursor());
        assertLit();
        // Two SOFT_RIGHT presses return through the play menu (32) to the main menu.
        key(Emulator.SOFT_RIGHT);
        toMode(32);
        key(Emulator.SOFT_RIGHT);
        toMode(6);
    }

    @Test
    public void d_resetProgressAfterItsQuestion() {
        mainMenu(OPTIONS, 11);
        // c_ left a save in place, so entry 4 is enabled now and the cursor stops on it.
        for (int i = 0; i < 4; i++) key(Emulator.DOWN);
        assertEquals(4, cursor());
        key(Emulator.FIRE);
        // menuHidden is true while the question covers the menu.
        Emulator.waitFor("the question", () -> flag("menuHidden"));
        key(Emulator.UP); // from No to Yes
        key(Emulator.FIRE);
        Emulator.waitFor("progress reset", () -> !flag("hasSave"));
        // Reads back the saved record under the name "MIBC" to check what the reset wrote.
        byte[] record = (byte[]) Emulator.call("GameCanvas", "readRecords", "MIBC");
        assertEquals(1, record[0]);
        assertEquals(0, record[13]);
        assertEquals(0, record[9]);
    }

    @Test
    public void e_exitEndsTheMidlet() {
        // d_ left the message that progress was reset on screen; it must be closed before
        // SOFT_RIGHT leaves options.
        key(Emulator.FIRE); // closes the message that progress was reset
        Emulator.waitFor("the message closed", () -> !flag("menuHidden"));
        key(Emulator.SOFT_RIGHT);
        toMode(6);
        mainMenu(EXIT, 6);
        Emulator.waitFor("the question", () -> flag("menuHidden"));
        key(Emulator.FIRE); // No
        Emulator.waitFor("the question closed", () -> !flag("menuHidden"));
        Emulator.sleep(300);
        // After No, the EXIT entry is still the one lit.
        assertLit();
        mainMenu(EXIT, 6);
        Emulator.waitFor("the question", () -> flag("menuHidden"));
        // DOWN then FIRE confirms the exit this time.
        key(Emulator.DOWN);
        key(Emulator.FIRE);
        // If current() returns null once the app is gone, the NullPointerException only counts as
        // not yet true, so waitFor keeps polling until another displayable shows or the time runs
        // out.
        Emulator.waitFor("the MIDlet ended", () -> !Emulator.current().getClass().getName().equals("GameCanvas"));
    }
}
