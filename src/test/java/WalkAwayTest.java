import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;

/** Job 6: walking away from the cheque menu and from the pause menu. */
public class WalkAwayTest {
    @Test
    public void walkingAwayBanksThePrizeAndNoGoesBack() throws Exception {
        Phone.start();
        Phone.toProfileList();
        Phone.createProfile("ANN");
        String[] t = GameCanvas.texts;
        int[] prizes = Settings.prizeValues;

        // From the cheque of the first safe level: No returns to the cheque menu, Yes ends the game.
        continueAt(4);
        Phone.answer(true);
        Phone.choose(t[213]);
        Phone.waitShowing(t[214]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(t[213]);
        Phone.waitShowing(t[214]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the result", () -> Settings.gameState == 10, 5000);
        assertEquals(prizes[5], Phone.get(GameCanvas.game, "lastWinnings"));
        assertEquals(prizes[5], IconCache.points[IconCache.current]);
        assertEquals(1, IconCache.games[IconCache.current]);
        // A walked-away game goes from the high scores to the main menu, without the play-again prompt.
        Phone.waitFor("the result rows", () -> (Boolean) Phone.get(GameCanvas.game, "rowsShown"), 5000);
        Phone.press(Phone.FIRE);
        Phone.waitShowing(t[38]);
        Phone.press(Phone.FIRE);
        Phone.waitShowing(t[15]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitShowing(t[25]);

        // From the pause menu of the next game: No returns to the pause menu, not to that cheque.
        continueAt(1);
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
        assertEquals(prizes[1], Phone.get(GameCanvas.game, "lastWinnings"));
        assertArrayEquals(new int[] {2, prizes[5] + prizes[1]},
                new int[] {IconCache.games[IconCache.current], IconCache.points[IconCache.current]});
    }

    /** Leaves a saved game at the level, as a game quit there does, and continues it. */
    private static void continueAt(int level) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(level);
        out.writeByte(0);
        out.writeByte(15);
        out.writeInt(1000 * level);
        out.writeInt(0);
        out.writeUTF(GameCanvas.texts[185]);
        GameCanvas.saveRecord(GameCanvas.texts[104] + "save" + IconCache.currentName(), bytes.toByteArray());
        Phone.choose(GameCanvas.texts[25]);
        Phone.choose(GameCanvas.texts[253]);
        Phone.toLevel(level);
    }
}
