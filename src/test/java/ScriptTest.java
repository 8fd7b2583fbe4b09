/*
 * Plays level 1's scripts through key presses and reads GameCanvas's script state. Each script's
 * frame sits in scriptFrames at the index findScript gives, with -1 for not started and -2 for
 * ended, and menuHidden marks a shown text. The static helpers move between title, menus and play,
 * and PlayTest uses them too. The tests share one game and run in name order. Test a sees the
 * intro through, b and c leave to the main menu and come back through the level list, and d
 * carries on in the game c left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 1's scripts (level/1.txt) played with the keys: the intro's camera, enemy, text and
 * dialogue, then the tour it chains, under the level's music; the right soft key skipping the
 * intro, and answering its dialogue so that no tour follows; the area's shake while play goes on.
 * The tests run in name order, in one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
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

    /** The frame the script with this id is at: -1 not started, -2 ended. */
    static int frame(int id) {
        // findScript turns the id into an index into scriptFrames, and the entry there is the
        // frame.
        return ((short[]) Emulator.get("GameCanvas", "scriptFrames"))[(Integer) Emulator.call("GameCanvas", "findScript", id)];
    }

    static boolean playing() {
        // Any frame of 0 or more means a script is running; -1 and -2 both count as idle.
        for (short f : (short[]) Emulator.get("GameCanvas", "scriptFrames")) {
            if (f >= 0) {
                return true;
            }
        }
        return false;
    }

    static boolean textShown() {
        return (Boolean) Emulator.get("GameCanvas", "menuHidden");
    }

    /** Skips the script that plays (a level's intro) with the right soft key, closing a text it shows first. */
    static void skip() {
        // Each poll presses at most one key: FIRE while a text is shown, otherwise the right soft
        // key. The wait ends once no script plays.
        Emulator.waitFor("the scripts skipped", () -> {
            if (playing()) {
                Emulator.key(textShown() ? Emulator.FIRE : Emulator.SOFT_RIGHT);
            }
            return !playing();
        });
    }

    /** From the title or the main menu into level 1, as its intro starts. */
    static void enter() {
        // Either screen is accepted, since the call may come before or after the title has passed
        // to the main menu.
        Emulator.waitFor("the title or the main menu", 30000, () -> mode() == 5 || mode() == 6);
        if (mode() == 5) {
            Emulator.key(Emulator.FIRE);
            Emulator.waitFor("the main menu", () -> mode() == 6);
        }
        confirmIntoPlay();
    }

    /** Confirms the level the menu is on, then its loading screen. */
    static void confirmIntoPlay() {
        Emulator.key(Emulator.FIRE);
        loadingIntoPlay();
    }

    /** Confirms the loading screen once the level is loaded. */
    static void loadingIntoPlay() {
        // Both mode 4 and loadComplete must hold before FIRE; 30 s covers the load.
        Emulator.waitFor("the level loaded", 30000, () -> mode() == 4 && (Boolean) Emulator.get("GameCanvas", "loadComplete"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("play", () -> mode() == 18);
    }

    /** From the main menu, once a game has left a save (Continue has no intro), into level 1 anew. */
    static void enterFromTheLevelList() {
        Emulator.waitFor("the main menu", 30000, () -> mode() == 6);
        // Each sleep lets the new menu's first frames pass before the next key arrives.
        Emulator.sleep(500);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.DOWN); // Play
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the play menu", () -> mode() == 32);
        Emulator.sleep(500);
        Emulator.key(Emulator.DOWN); // Select level
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the level list", () -> mode() == 8);
        Emulator.sleep(500);
        confirmIntoPlay(); // level 1
    }

    /** Pause, main menu, yes. */
    static void leave() {
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("the pause menu", () -> mode() == 15);
        // Presses DOWN until LevelTest.entry reads 37 for pauseEntries, at most 8 times, so the
        // loop ends even if that entry never comes up.
        for (int i = 0; i < 8 && LevelTest.entry("pauseEntries") != 37; i++) {
            down();
        }
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the question", () -> textShown());
        Emulator.sleep(300);
        // UP moves the question's cursor onto yes before FIRE.
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        // entered(6) rather than the mode alone, so the caller sees the menu only after its first
        // update has set its entries.
        Emulator.waitFor("the main menu", 30000, () -> entered(6));
    }

    /** DOWN, until the menu's cursor has moved: a frame may see the release after the test looks. */
    static void down() {
        final int row = Emulator.getInt("GameCanvas", "cursor");
        Emulator.key(Emulator.DOWN);
        // Reading the cursor before the key and waiting for a change keeps the next press from
        // landing before this one is handled.
        Emulator.waitFor("the cursor moved", () -> Emulator.getInt("GameCanvas", "cursor") != row);
    }

    /** In the mode, past its first update, which sets its entries. */
    static boolean entered(int mode) {
        return mode() == mode && Emulator.getInt("GameCanvas", "stateFrames") > 0;
    }

    @Test
    public void a_theIntroPlaysToItsEndAndChainsTheTour() throws Exception {
        enter();
        assertTrue(playing());
        Object enemy = PlayTest.object(11, 23);
        // The camera goes over to the enemy in the street, which hops 40 px closer.
        Emulator.waitFor("the camera at the enemy", () -> Emulator.getInt("GameCanvas", "cameraX") == 270);
        Emulator.waitFor("the opening line", () -> textShown());
        // The shown dialogText must equal what getEntryText returns for (1, 0).
        assertEquals(Emulator.call("GameCanvas", "getEntryText", 1, 0), Emulator.get("GameCanvas", "dialogText"));
        Emulator.screenshot(new File("target/script-text.png"));
        int held = frame(0);
        Emulator.sleep(400);
        assertEquals(held, frame(0)); // the scripts wait for the player
        Emulator.key(Emulator.FIRE);

        // The dialogue: four step texts of the level's bank, typed out, paged with 7.
        Emulator.waitFor("the dialogue", () -> mode() == 28);
        assertEquals(4, Emulator.getInt("GameCanvas", "stepTotal"));
        assertEquals("Guide : Can you hear me? Good.", ((String[]) Emulator.get("GameCanvas", "stepTexts"))[0]);
        final boolean[] typing = new boolean[1];
        // Polls stepSub[0], the characters shown of the first page, and records any value seen
        // strictly between 0 and 30. A page that appeared whole at once would leave typing false.
        Emulator.waitFor("the first page typed out", () -> {
            int shown = ((int[]) Emulator.get("GameCanvas", "stepSub"))[0];
            typing[0] |= shown > 0 && shown < 30;
            return shown == 30;
        });
        assertTrue(typing[0]);
        Emulator.screenshot(new File("target/script-dialogue.png"));
        int pages = 0;
        // Presses 7 at most 12 times while the dialogue lasts and counts the presses that changed
        // currentStep; the four steps must give exactly four changes.
        for (int i = 0; i < 12 && mode() == 28; i++) {
            int shown = Emulator.getInt("GameCanvas", "currentStep");
            Emulator.key('7');
            pages += Emulator.getInt("GameCanvas", "currentStep") != shown ? 1 : 0;
        }
        assertEquals(4, pages);
        Emulator.waitFor("play", () -> mode() == 18);

        // Read to its end, the dialogue is answered with the tour to the exit and back.
        Emulator.waitFor("the tour", () -> frame(1000) >= 0);
        Emulator.waitFor("the camera at the exit", () -> Emulator.getInt("GameCanvas", "cameraX") == 800);
        Emulator.waitFor("the scripts' end", () -> !playing());
        assertEquals(-2, frame(0));
        // After the tour the camera is back at (0, 75).
        assertEquals(0, Emulator.getInt("GameCanvas", "cameraX"));
        assertEquals(75, Emulator.getInt("GameCanvas", "cameraY"));
        assertEquals(430, (Integer) Emulator.get(enemy, "x"), 4); // 40 px closer
        // The level's music (sound 1) is still the sound asked for, through the intro and the tour.
        assertEquals(1, ((int[]) Emulator.get("Assets", "ids"))[0]);
        // The enemy and the player move by themselves again.
        Emulator.waitFor("the enemy walking", () -> (Integer) Emulator.get(enemy, "x") > 440);
        Emulator.keyPress(Emulator.RIGHT);
        Emulator.waitFor("the player walking", () -> PlayTest.x() > 100);
        Emulator.keyRelease(Emulator.RIGHT);
    }

    @Test
    public void b_theBackKeySkipsTheIntro() {
        leave();
        enterFromTheLevelList();
        Object enemy = PlayTest.object(11, 23);
        // Waits until the intro has started moving the camera, so the skip comes partway through
        // the script.
        Emulator.waitFor("the camera moving", () -> Emulator.getInt("GameCanvas", "cameraX") > 0);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the intro skipped", 2000, () -> !playing());
        // Its commands ran to the end without the text, the dialogue or the tour.
        assertEquals(-2, frame(0));
        assertEquals(-1, frame(1000));
        assertFalse(textShown());
        assertEquals(18, mode());
        // A wider tolerance than in the first test, because the enemy may already have walked on
        // after the skip.
        assertEquals(430, (Integer) Emulator.get(enemy, "x"), 16); // and walks on from there
        // The player is still at 70: skipping did not move it.
        assertEquals(70, PlayTest.x());
    }

    @Test
    public void c_theBackKeyAnswersTheDialogueWithoutTheTour() {
        leave();
        enterFromTheLevelList();
        Emulator.waitFor("the opening line", () -> textShown());
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the dialogue", () -> mode() == 28);
        // The right soft key answers the dialogue before its end, so the tour's frame must stay
        // -1.
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("play", () -> mode() == 18);
        Emulator.waitFor("the intro's end", () -> !playing());
        assertEquals(-2, frame(0));
        assertEquals(-1, frame(1000));
    }

    @Test
    public void d_theAreaShakesTheViewWhilePlayGoesOn() {
        PlayTest.place(780, 230); // in the area before the spikes (column 38, row 9, 5 x 4 cells)
        Emulator.waitFor("the view shaking", () -> Emulator.getInt("GameCanvas", "shakeFrames") > 0);
        // suspended stays false while shakeFrames runs, so play is not paused.
        assertFalse((Boolean) Emulator.get("GameCanvas", "suspended"));
        // The area's script is id 17; -2 means it ran to its end.
        Emulator.waitFor("the area's script ended", () -> frame(17) == -2);
        assertEquals(18, mode());
    }
}
