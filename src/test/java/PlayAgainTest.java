import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** After a lost game, play again: Yes starts a new game, No returns to the main menu. */
public class PlayAgainTest {
    @Test
    public void yesStartsANewGameAndNoReturnsToTheMainMenu() throws Exception {
        // the clock runs 5 times faster, so running out of time is quick
        Phone.start("memory", "Glu-Clock-Speed: 250");
        Phone.toMainMenu("ANN");
        String[] t = GameCanvas.texts;
        Phone.choose(t[25]);
        // the ordering round runs out of time: no points
        Phone.waitShowing(t[97]);
        assertEquals(t[100], Phone.rows()[1]);
        Phone.press(Phone.FIRE);
        Quiz.answer(true);
        // level 1 runs out of time
        Quiz.toLevel(1);
        Phone.waitShowing(t[230]);
        assertEquals(t[231], Phone.rows()[1]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("a new game", () -> Settings.gameState == 2 && Settings.currentLevel == 15, 10000);
        assertEquals(0, GameCanvas.game.score);
        // answer time is counted per game
        assertEquals(0, IconCache.answerTime[IconCache.current]);
        Phone.waitShowing(t[97]);
        Phone.press(Phone.FIRE);
        Quiz.answer(false);
        Phone.waitShowing(t[230]);
        assertEquals(t[232], Phone.rows()[1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitShowing(t[25]);
        assertEquals(0, Settings.gameState);
    }
}
