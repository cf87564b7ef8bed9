/*
 * Checks that the quiz's clock and current question survive two interruptions. The first is the
 * pause menu, opened with the right soft key while answering. The second is the phone replacing
 * the canvas with another Displayable, which brings up a press-a-key screen and stops the music.
 * The test ends by hiding the canvas on the main menu and checking that a key returns to that same
 * menu with its music.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pause menu while answering, and the phone hiding the canvas. */
public class PauseTest {
    @Test
    public void pauseAndHideKeepTheQuestionAndItsClock() throws Exception {
        Phone.start();
        Phone.toMainMenu(true, "ANN");
        Quiz.toFirstQuestion();
        String[] t = GameCanvas.texts;
        // Kept so that identity can show resuming returns to the same question rather than a new
        // one.
        Object question = Quiz.get("currentQuestion");

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitShowing(t[24]);
        Object pause = Phone.menu();
        int time = time();
        // No walk away on the first level.
        String[] rows = Phone.rows();
        assertArrayEquals(new String[] {t[24], t[17], t[18], t[131]}, Arrays.copyOfRange(rows, rows.length - 4, rows.length));
        // Options opens over the pause menu and its back key returns there.
        Phone.choose(t[17]);
        Phone.waitFor("options", () -> Phone.menu() != pause && Phone.showing(t[17]), 5000);
        Phone.press(Phone.RIGHT_SOFT);
        // Time spent in Options over the pause menu must not come off timeRemaining.
        assertEquals(time, time());
        Phone.choose(t[24]);
        Phone.waitFor("the question", Quiz::answering, 10000);
        assertSame(question, Quiz.get("currentQuestion"));
        // The clock runs again once the game resumes, so a drop of less than 1000 is allowed.
        assertTrue(time - time() < 1000);

        // The phone shows something else: the music stops and the press-a-key screen waits.
        Phone.waitFor("the level music", MidiPlayer::isStarted, 10000);
        Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
        Displayable canvas = display.getCurrent();
        // Making a Form current hides the canvas the way another screen taking the display would.
        display.setCurrent(new Form("call"));
        Phone.waitFor("the press-a-key screen", () -> GameCanvas.screenState == 4, 5000);
        assertFalse(MidiPlayer.isStarted());
        display.setCurrent(canvas);
        time = time();
        // Half a second on the press-a-key screen must leave the clock exactly where it was.
        Thread.sleep(500);
        assertEquals(time, time());
        // The first key leaves the press-a-key screen for the pause menu, where choosing texts[24]
        // returns to the question.
        Phone.press(Phone.DOWN);
        Phone.choose(t[24]);
        Phone.waitFor("the question with its music", () -> Quiz.answering() && MidiPlayer.isStarted(), 10000);
        assertSame(question, Quiz.get("currentQuestion"));
        assertTrue(time - time() < 1000);

        Quiz.quit();
        assertEquals(0, Settings.gameState);

        // Hidden on a menu, a key returns to that menu and its music.
        Object menu = Phone.menu();
        display.setCurrent(new Form("call"));
        Phone.waitFor("the press-a-key screen", () -> GameCanvas.screenState == 4 && !MidiPlayer.isStarted(), 5000);
        display.setCurrent(canvas);
        Phone.press(Phone.DOWN);
        Phone.waitFor("the main menu with its music", () -> Phone.showing(t[25]) && MidiPlayer.isStarted(), 5000);
        assertSame(menu, Phone.menu());
    }

    private static int time() throws Exception {
        return (Integer) Quiz.get("timeRemaining");
    }
}
