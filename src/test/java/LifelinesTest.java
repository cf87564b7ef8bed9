import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 5 with the fourth lifeline in mode 0 (switch the question): 50:50, ask the audience, phone a
 * friend and the switch, each used once in a game, and all back in the next game.
 */
public class LifelinesTest {
    @Test
    public void eachLifelineWorksOnceAGame() throws Exception {
        Phone.start();
        String[] t = GameCanvas.texts;
        // The switch unlocks at level texts[8] (shipped "5"); an edition with "1" keeps this short.
        t[8] = "1";
        Phone.toProfileList();
        Phone.createProfile("A");
        Phone.choose(t[18]);
        Phone.choose(t[29]);
        assertHelp(GameCanvas.format(115, new String[] {"4"}));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitShowing(t[27]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(t[25]);
        passOrderRound();

        Settings game = waitAnswering(0);
        Question q = game.currentQuestion;
        assertArrayEquals(new int[] {0, 0, 0, 3}, frames());
        Phone.press(Phone.UP);
        assertEquals("the locked switch refuses the focus", 2, get("selectedIndex"));

        use(1);
        Phone.waitFor("50:50", () -> frames()[1] == 2, 3000);
        Thread.sleep(500);
        assertEquals("50:50 locks nothing in", 2, Settings.gameState);
        for (int i = 0; i < 4; i++) {
            boolean kept = i == q.answerIndex || i == q.decoyIndex;
            assertEquals(kept, answer(i).prefix != null);
        }
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.DOWN);
            int at = get("selectedIndex") - 5;
            assertTrue("removed answers cannot be chosen", at < 0 || answer(at).prefix != null);
        }

        use(0);
        Phone.waitFor("the poll", () -> Settings.gameState == 7 && get("phase") == 2, 8000);
        assertEquals(t[251], ((ItemRow) Phone.get(game, "audienceLabel")).lines[0]);
        int[] shares = (int[]) Phone.get(game, "answerPercents");
        assertArrayEquals(shares, (int[]) Phone.get(game, "displayedPercents"));
        int best = 0;
        for (int i = 0; i < 4; i++) {
            best = shares[i] > shares[best] ? i : best;
        }
        assertEquals(100, shares[0] + shares[1] + shares[2] + shares[3]);
        for (int i = 0; i < 4; i++) {
            assertTrue("no votes for removed answers", answer(i).prefix != null || shares[i] == 0);
        }
        Phone.press(Phone.FIRE);
        waitAnswering(0);
        assertEquals(best, get("hintedAnswer"));
        assertEquals(best + 5, get("selectedIndex"));

        use(2);
        Phone.waitFor("the call", () -> questionText().equals(t[198]), 2000);
        Phone.waitFor("the friend", () -> questionText().equals(t[48]), 3000);
        String sure = GameCanvas.format(120, new String[] {String.valueOf((char) ('A' + q.answerIndex))});
        Phone.waitFor("the answer", () -> questionText().equals(sure), 4000);
        assertEquals(q.answerIndex, get("hintedAnswer"));
        waitAnswering(0);
        assertEquals(q.text, questionText());
        assertArrayEquals(new int[] {2, 2, 2, 3}, frames());
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.UP);
            assertTrue("used lifelines refuse the focus", get("selectedIndex") >= 5);
        }

        while (get("selectedIndex") != q.answerIndex + 5) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the pause after the answer", () -> Settings.gameState == 8, 8000);
        while (Settings.gameState == 8) {
            Phone.press(Phone.FIRE);
            Thread.sleep(300);
        }
        waitAnswering(1);
        assertArrayEquals(new int[] {2, 2, 2, 0}, frames());
        Question old = game.currentQuestion;
        use(3);
        Phone.waitFor("a new question", () -> game.currentQuestion != old, 3000);
        waitAnswering(1);
        Thread.sleep(500);
        assertEquals(2, Settings.gameState);
        assertNotEquals(old.text, game.currentQuestion.text);
        assertEquals(game.currentQuestion.text, questionText());
        assertArrayEquals(new int[] {2, 2, 2, 2}, frames());

        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(t[131]);
        Phone.waitShowing(t[131]);
        Phone.press(Phone.FIRE);
        Phone.choose(t[25]);
        Phone.choose(t[254]);
        Phone.waitShowing(t[255]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("a new game", () -> Settings.currentLevel == 15, 8000);
        assertArrayEquals(new int[] {0, 0, 0, 0}, frames());
    }

    static void assertHelp(String text) throws Exception {
        Phone.waitShowing(GameCanvas.texts[29]);
        assertEquals(text.replaceAll("\\s", ""), Phone.rows()[1].replaceAll("\\s", ""));
    }

    /** Picks the four lozenges of the ordering round and closes its score dialog. */
    static void passOrderRound() throws Exception {
        Phone.waitFor("the order round", () -> Settings.currentLevel == 15 && Settings.gameState == 2, 10000);
        while (Settings.gameState == 2) {
            Phone.press(Phone.FIRE);
            Thread.sleep(300);
        }
        Phone.waitFor("the score dialog", () -> Phone.menu() == Settings.orderResultDialog && (Byte) Phone.get(Phone.menu(), "state") == 1, 10000);
        Phone.press(Phone.FIRE);
    }

    static Settings waitAnswering(int level) throws Exception {
        Phone.waitFor("level " + level, () -> Settings.gameState == 2 && Settings.currentLevel == level
                && (Boolean) Phone.get(GameCanvas.game, "rowsShown"), 15000);
        return GameCanvas.game;
    }

    /** Moves the focus to a lifeline (up from the answers, then left/right) and fires it. */
    static void use(int lifeline) throws Exception {
        for (int i = 0; i < 10 && get("selectedIndex") != lifeline; i++) {
            int at = get("selectedIndex");
            Phone.press(at > 3 ? Phone.UP : at > lifeline ? Phone.LEFT : Phone.RIGHT);
        }
        assertEquals(lifeline, get("selectedIndex"));
        Phone.press(Phone.FIRE);
    }

    static int[] frames() throws Exception {
        SpriteSequence[] icons = (SpriteSequence[]) Phone.get(GameCanvas.game, "lifelines");
        int[] frames = new int[icons.length];
        for (int i = 0; i < icons.length; i++) {
            frames[i] = icons[i].frame;
        }
        return frames;
    }

    static int get(String field) throws Exception {
        return (Integer) Phone.get(GameCanvas.game, field);
    }

    static ItemRow answer(int i) throws Exception {
        return ((ItemRow[]) Phone.get(GameCanvas.game, "answerLozenges"))[i];
    }

    static String questionText() throws Exception {
        return String.join(" ", ((ItemRow) Phone.get(GameCanvas.game, "questionRow")).lines);
    }
}
