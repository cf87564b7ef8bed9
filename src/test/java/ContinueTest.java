import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** A game quit part way is offered again by Play: Continue or New game. */
public class ContinueTest {
    @Test
    public void continueResumesTheSavedLevelScoreAndLifelines() throws Exception {
        Phone.start();
        Phone.toMainMenu("ANN");
        String[] t = GameCanvas.texts;
        Quiz.toFirstQuestion();
        Quiz.use(2);
        Quiz.answer(true);
        Quiz.toLevel(1);
        int score = GameCanvas.game.score;
        Quiz.quit();

        Phone.choose(t[25]);
        Phone.waitShowing(t[254]);
        Phone.choose(t[253]);
        Quiz.toLevel(1);
        assertEquals(score, GameCanvas.game.score);
        assertArrayEquals(new int[] {0, 0, 2}, Arrays.copyOf(Quiz.frames(), 3));
        Quiz.quit();

        // A save that says every lifeline is free frees the one this session's game used.
        Quiz.save(2, 15, 777);
        Quiz.continueAt(2);
        assertEquals(777, GameCanvas.game.score);
        assertArrayEquals(new int[] {0, 0, 0}, Arrays.copyOf(Quiz.frames(), 3));
        Quiz.quit();

        // A save that cannot be read is reported over the main menu.
        Quiz.saveRecord(new byte[] {2, 0});
        Phone.choose(t[25]);
        Phone.choose(t[253]);
        Phone.waitShowing(t[52]);
        Phone.press(Phone.RIGHT_SOFT);

        // New game asks first, then starts over with the ordering round.
        Quiz.newGame();
        Quiz.toLevel(15);
        assertEquals(0, GameCanvas.game.score);
    }
}
