/*
 * Watches slot 0 of Assets on ALSA's null device. plays(id) needs the id in ids[0], a player
 * object and isPlaying. A different player object than one saved earlier marks a fresh start. The
 * test steps through title, main menu and Options with key presses 250 ms apart. At the end it
 * calls hideNotify on the current displayable on the event thread, as MIDP does when the app is
 * hidden.
 */
import static org.junit.Assert.assertFalse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * On ALSA's null device the title music and a confirm start players, the music setting stops the
 * music and starts it again, and pausing releases the players.
 */
public class SoundTest {
    @BeforeClass
    public static void start() {
        Emulator.startAndWaitFor("GameCanvas");
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    static void press(int key) {
        Emulator.key(key);
        Emulator.sleep(250);
    }

    static void toMode(int mode) {
        Emulator.waitFor("mode " + mode, 30000, () -> Emulator.getInt("GameCanvas", "mode") == mode);
    }

    static Object player() {
        return Emulator.call("Assets", "getPlayer", 0);
    }

    static boolean plays(int id) {
        return ((int[]) Emulator.get("Assets", "ids"))[0] == id && player() != null
                && (Boolean) Emulator.call("Assets", "isPlaying", 0);
    }

    @Test
    public void titleMusicConfirmMusicSettingAndPause() {
        toMode(5);
        Emulator.waitFor("the title music", () -> plays(0));
        Object first = player();
        // The null device takes a clip at once and ends it after about half a second.
        Emulator.waitFor("the title music's next round", () -> plays(0) && player() != first);
        press(Emulator.FIRE);
        toMode(6);
        for (int i = 0; i < 3; i++) press(Emulator.DOWN); // to Options
        // Kept so the confirm sound's new player can be told apart from the music's.
        Object music = player();
        press(Emulator.FIRE);
        Emulator.waitFor("the confirm", () -> plays(9) && player() != music);
        toMode(11);
        press(Emulator.FIRE); // Music: off
        Emulator.waitFor("the music stopped", () -> player() == null);
        press(Emulator.FIRE); // Music: on
        // After turning music back on, id 7 is the sound expected in slot 0.
        Emulator.waitFor("the music again", () -> plays(7));
        Emulator.onEventThread(() -> Emulator.call(Emulator.current(), "hideNotify"));
        // After hideNotify, slot 0 must end up with no player.
        Emulator.waitFor("the players released", () -> player() == null);
        assertFalse((Boolean) Emulator.call("Assets", "isPlaying", 0));
    }
}
