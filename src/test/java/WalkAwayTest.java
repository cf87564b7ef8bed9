import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Walking away from the cheque menu and from the pause menu. */
public class WalkAwayTest {
    @Test
    public void walkingAwayBanksThePrizeAndNoGoesBack() throws Exception {
        Phone.start();
        Phone.toMainMenu("ANN");
        String[] t = GameCanvas.texts;
        int[] prizes = Settings.prizeValues;

        // From the cheque of the first safe level (a game saved at level 4, as a game quit there
        // leaves it): No returns to the cheque menu, Yes ends the game.
        Quiz.save(4, 15, 4000);
        Quiz.continueAt(4);
        Quiz.answer(true);
        Phone.choose(t[213]);
        Phone.waitShowing(t[214]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(t[213]);
        Phone.waitShowing(t[214]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the result", () -> Settings.gameState == 10, 5000);
        assertEquals(prizes[5], Quiz.get("lastWinnings"));
        assertEquals(prizes[5], IconCache.points[IconCache.current]);
        assertEquals(1, IconCache.games[IconCache.current]);
        // A walked-away game goes from the high scores to the main menu, without the play-again prompt.
        Phone.waitFor("the result rows", () -> (Boolean) Quiz.get("rowsShown"), 5000);
        Phone.press(Phone.FIRE);
        Phone.waitShowing(t[38]);
        Phone.press(Phone.FIRE);
        Phone.waitShowing(t[15]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitShowing(t[25]);

        // From the pause menu of the next game: No returns to the pause menu, not to that cheque.
        Quiz.save(1, 15, 1000);
        Quiz.continueAt(1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(t[21]);
        Phone.waitShowing(t[214]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitShowing(t[24]);
        assertTrue(Arrays.asList(Phone.rows()).contains(t[21]));
        Phone.choose(t[21]);
        Phone.waitShowing(t[214]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the result", () -> Settings.gameState == 10, 5000);
        assertEquals(prizes[1], Quiz.get("lastWinnings"));
        assertArrayEquals(new int[] {2, prizes[5] + prizes[1]},
                new int[] {IconCache.games[IconCache.current], IconCache.points[IconCache.current]});
    }
}
