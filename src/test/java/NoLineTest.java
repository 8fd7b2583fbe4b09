/*
 * Starts the game with no audio line, waits for the title and checks that all 24 sounds still
 * report loaded. It then walks the main menu into Options and turns the music setting off and on
 * before backing out. Since no player can be opened, slot 0 ends with no player and nothing
 * playing. The key and mode helpers come from SoundTest, so presses are spaced the same way there.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Without any audio line every player fails, yet the start-up loads all sounds and the menus work. */
public class NoLineTest {
    @BeforeClass
    public static void start() {
        Emulator.startAndWaitFor("GameCanvas");
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    static void press(int key) {
        SoundTest.press(key);
    }

    static void toMode(int mode) {
        SoundTest.toMode(mode);
    }

    @Test
    public void startUpAndMenusWithoutSound() {
        toMode(5);
        // Loading must not depend on a line: every id from 0 to 23 has to report loaded even
        // though no player can be created.
        for (int i = 0; i < 24; i++) assertTrue("sound " + i, (Boolean) Emulator.call("Assets", "isSoundLoaded", i));
        press(Emulator.FIRE);
        toMode(6);
        for (int i = 0; i < 3; i++) press(Emulator.DOWN); // to Options
        press(Emulator.FIRE);
        toMode(11);
        press(Emulator.FIRE); // Music: off
        press(Emulator.FIRE); // Music: on
        press(Emulator.SOFT_RIGHT); // back
        toMode(6);
        // Turning music back on would ask for a player, but creating it fails here, so slot 0
        // stays null.
        assertNull(Emulator.call("Assets", "getPlayer", 0));
        assertFalse((Boolean) Emulator.call("Assets", "isPlaying", 0));
    }
}
