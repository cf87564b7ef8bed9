/*
 * Turns sound on at the prompt, then checks that music follows the player through the menus, the
 * Options toggle and play. Turning the music off from the pause menu must keep play silent after
 * resuming. The record stores live under a temporary user.home, so a second JVM started through
 * main can show that the option was saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** The sound prompt and the Options menu turn the music on and off; "settings" keeps it. */
public class OptionsTest {
    @Test
    public void soundPlaysOnMenusAndInPlayAndTheOptionsToggleIsKept() throws Exception {
        String home = Files.createTempDirectory("options").toString();
        System.setProperty("user.home", home);
        Phone.start("file");
        String[] t = GameCanvas.texts;
        // texts[138] answers the sound prompt Yes, as passTitle(true) does.
        Phone.choose(t[138]);
        Phone.waitFor("the title music", () -> GameCanvas.screenState == 2 && MidiPlayer.isStarted(), 20000);
        Phone.press(Phone.FIRE);
        Phone.waitShowing(t[174]);
        Phone.createProfile("A");
        assertTrue(MidiPlayer.isStarted());
        // The toggle row reads the option label plus its state, so its text changes with each
        // press and has to be looked up again.
        String on = t[31] + " " + t[35], off = t[31] + " " + t[36];

        Phone.choose(t[17]);
        Phone.waitShowing(on);
        assertArrayEquals(new String[] {t[17], on}, Phone.rows());
        Phone.choose(on);
        Phone.waitShowing(off);
        Phone.waitFor("the playing track to stop", () -> !MidiPlayer.isStarted(), 3000);
        Phone.choose(off);
        Phone.waitFor("the options track", MidiPlayer::isStarted, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        // Leaving Options brings back the looping menu track 0; play uses track 1.
        Phone.waitFor("the menu track", () -> GameCanvas.loopingTrack == 0 && MidiPlayer.isStarted(), 5000);

        Phone.choose(t[25]);
        Phone.waitFor("music in play", () -> GameCanvas.loopingTrack == 1 && MidiPlayer.isStarted(), 10000);
        Phone.waitFor("the game screen", () -> GameCanvas.currentScreen == GameCanvas.game, 10000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(t[17]);
        Phone.choose(on);
        Phone.waitShowing(off);
        assertFalse(GameCanvas.options[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(t[24]);
        Phone.waitFor("the game screen", () -> GameCanvas.currentScreen == GameCanvas.game, 10000);
        Thread.sleep(1000);
        assertFalse("no music after resuming", MidiPlayer.isStarted());
        assertTrue("one player at a time: " + Phone.players(), Phone.players() <= 1);

        String next = Phone.runJvm("-Duser.home=" + home, "OptionsTest");
        // Only options[0], which was turned off above, should come back false.
        assertTrue(next, next.contains("options [false, true, true, true]"));
    }

    /** The next start: prints the options that initMenus read back from "settings". */
    public static void main(String[] args) throws Exception {
        Phone.start("file");
        System.out.println("options " + Arrays.toString(GameCanvas.options));
        // System.exit ends the child JVM while the emulator is still running, so runJvm's read of
        // its output can finish.
        System.exit(0);
    }
}
