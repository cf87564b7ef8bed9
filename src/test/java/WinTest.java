/*
 * Wins a game by answering every level correctly, then follows the end. The cheque screen must
 * reach phase 2 with the prize text t[90] and an end image, FIRE must lead to the money tree, and
 * the result must show the won heading before t[38].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Answering every level wins: the cheque over the end screen, the result, the won-game statistics. */
public class WinTest {
    @Test
    public void answeringEveryLevelWinsTheGame() throws Exception {
        Phone.start();
        Phone.toMainMenu("WIN");
        String[] t = GameCanvas.texts;
        Quiz.toFirstQuestion();
        for (int level = 0; level < Settings.questionCount; level++) {
            Quiz.answer(true);
        }
        // The cheque is in state 13 and phase 2, and since the cheque menu is not the current
        // screen, it is drawn over the end screen.
        Phone.waitFor("the cheque", () -> Settings.gameState == 13 && (Integer) Quiz.get("chequePhase") == 2, 10000);
        assertEquals(15, Settings.currentLevel);
        assertEquals(t[90], Quiz.get("prizeText"));
        assertNotNull(Quiz.get("endScreenImage"));
        assertNotSame(Settings.chequeMenu, GameCanvas.currentScreen);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the money tree", () -> Settings.gameState == 4 && (Boolean) Quiz.get("moneyTreeVisible"), 10000);
        // Statistics of the current player after one won game: one game, one win, prizeValues[15]
        // as points, and a best streak of 15 levels.
        int p = IconCache.current;
        assertEquals(1, IconCache.games[p]);
        assertEquals(1, IconCache.wins[p]);
        assertEquals(Settings.prizeValues[15], IconCache.points[p]);
        assertEquals(GameCanvas.game.score, IconCache.bestScore[p]);
        assertEquals(15, IconCache.bestStreak[p]);
        Phone.press(Phone.FIRE);
        // the result with the won heading (texts[51]) leaves by itself
        Phone.waitFor("the result", () -> Settings.gameState == 10, 5000);
        assertTrue((Boolean) Quiz.get("resultsVisible") && (Boolean) Quiz.get("winResultShown"));
        Phone.waitShowing(t[38]);
    }
}
