/*
 * Reads the generated data through GameCanvas's own loaders. The start-up test waits for the
 * title, then checks that each start-up step left its result. The menu test loads the /EN string
 * bank and resolves every id of thirteen menu arrays. The math test reloads the tables from
 * resource /1 and samples them. Loader calls run on the event thread and copy their results into
 * local arrays, which the JUnit thread checks afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The generated files of the suite, read through GameCanvas's own loaders. */
public class ResourcesTest {
    /**
     * Names of GameCanvas int arrays whose entries are text ids; the menu test resolves every
     * entry of each one.
     */
    static final String[] MENUS = {"levelMenuItems", "helpTextsA", "helpTextsB", "playMenuItems", "mainMenuItems",
            "helpMenuItems", "extraMenuItems", "pauseMenuItemsWithLink", "pauseMenuItems", "toggleMenuItems",
            "pauseOptionItems", "optionItems", "soundMenuItems"};

    @BeforeClass
    public static void start() {
        Emulator.startAndWaitFor("GameCanvas");
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    @Test
    public void startUpStepsLoadTextsTablesSettingsAndSounds() {
        // The title comes only after the start-up steps, so the checks below can read their
        // results at once; 30 s covers the start.
        Emulator.waitFor("the title", 30000, () -> Emulator.getInt("GameCanvas", "mode") == 5);
        assertNotNull(((String[][]) Emulator.get("GameCanvas", "stringCache"))[0]); // step 30
        assertNotNull(Emulator.get("GameCanvas", "sinTable")); // step 37
        assertNotNull(Emulator.call("GameCanvas", "readRecords", "MIBC")); // step 38
        assertNotNull(Emulator.get("GameCanvas", "recordData")); // step 39
        assertTrue((Boolean) Emulator.call("Assets", "isSoundLoaded", 23));
    }

    @Test
    public void everyMenuTextReadsFromTheBank() {
        final String[][] texts = new String[MENUS.length][];
        Emulator.onEventThread(() -> {
            Emulator.call("GameCanvas", "loadStrings", "/EN", 0);
            for (int m = 0; m < MENUS.length; m++) {
                int[] ids = (int[]) Emulator.get("GameCanvas", MENUS[m]);
                texts[m] = new String[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    // The mask clears the top four bits of each entry and keeps the low 28 as the
                    // id given to getText.
                    texts[m][i] = (String) Emulator.call("GameCanvas", "getText", ids[i] & 0xfffffff);
                }
            }
        });
        for (int m = 0; m < MENUS.length; m++) {
            for (String text : texts[m]) {
                assertNotNull(MENUS[m], text);
                // An empty string or "-" counts as a text missing from the bank, and the menu's
                // name is put in the message.
                assertTrue(MENUS[m] + ": " + text, text.length() > 0 && !text.equals("-"));
            }
        }
    }

    @Test
    public void mathTablesGiveTheTrigAndRoots() {
        final int[] r = new int[4];
        Emulator.onEventThread(() -> {
            Emulator.call("GameCanvas", "openResource", "/1");
            // Objects 0 and 1 are read in order between openResource and closeResource, and each
            // is stored as one of the tables.
            Emulator.set("GameCanvas", "sinTable", Emulator.call("GameCanvas", "readObject", 0));
            Emulator.set("GameCanvas", "sqrtTable", Emulator.call("GameCanvas", "readObject", 1));
            Emulator.call("GameCanvas", "closeResource");
            int quarter = Emulator.getInt("GameCanvas", "quarterTurn");
            // Results are scaled so that 256 stands for 1: the test expects 256 at 0, -256 at two
            // quarter turns, and 128, a half, at a third of a quarter turn.
            r[0] = (Integer) Emulator.call("GameCanvas", "sineOf", 0);
            r[1] = (Integer) Emulator.call("GameCanvas", "sineOf", 2 * quarter);
            r[2] = (Integer) Emulator.call("GameCanvas", "cosineOf", quarter / 3);
            r[3] = (Integer) Emulator.call("GameCanvas", "squareRoot", 10000);
        });
        assertEquals(256, r[0]);
        assertEquals(-256, r[1]);
        assertEquals(128, r[2]);
        // The root of 10000 may be off by up to 2 from 100.
        assertEquals(100, r[3], 2);
    }
}
