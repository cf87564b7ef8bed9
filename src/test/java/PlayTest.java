import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: Play: the ordering round, the ladder, the cheque at a safe level, a wrong answer past it. */
public class PlayTest {
    @Test
    public void playsTheOrderingRoundAndTheLadderAndFallsBackToTheSafeLevel() throws Exception {
        Phone.start();
        Phone.toMainMenu("ANN");
        String[] t = GameCanvas.texts;
        Quiz.toOrderScore();
        int orderScore = GameCanvas.game.score;
        assertTrue(orderScore >= 5000);
        assertEquals(GameCanvas.format(99, new String[] {"" + orderScore}), Phone.rows()[1]);
        Phone.press(Phone.FIRE);
        Quiz.answer(true);
        // the score after a right answer, then the next question, by themselves
        Phone.waitFor("the next question", () -> Settings.gameState == 2 && Settings.currentLevel == 1, 10000);
        for (int level = 1; level < 5; level++) {
            Quiz.answer(true);
        }
        // level 5 is safe: the cheque with its prize, then Continue on the cheque menu
        Phone.waitShowing(t[213]);
        assertEquals(5, Settings.currentLevel);
        assertEquals(t[88], Quiz.get("prizeText"));
        int banked = GameCanvas.game.score;
        assertEquals(banked, Quiz.get("savedScore"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the money tree", () -> Settings.gameState == 4 && (Boolean) Quiz.get("endScreenVisible"), 10000);
        Quiz.answer(true);
        Quiz.answer(false);
        // the wrong answer at level 6 falls back to level 5's prize and banked score
        Phone.waitFor("the result", () -> Settings.gameState == 10, 10000);
        assertEquals(5, Settings.currentLevel);
        assertEquals(banked, GameCanvas.game.score);
        assertEquals(Settings.levelNames[5], ((ItemRow[]) Quiz.get("endScreenItems"))[0].lines[0]);
        Phone.waitFor("the result to leave by itself", () -> Settings.gameState == 11, 10000);
        int p = IconCache.current;
        assertEquals(1, IconCache.games[p]);
        assertEquals(0, IconCache.wins[p]);
        assertEquals(Settings.prizeValues[5], IconCache.points[p]);
        assertEquals(Settings.prizeValues[7] - Settings.prizeValues[5], IconCache.bestTime[p]);
        assertEquals(banked, IconCache.bestScore[p]);
    }
}
