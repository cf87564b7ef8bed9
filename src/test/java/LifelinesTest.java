/*
 * Plays one game through all four lifelines and reads their state from Quiz.frames(), where 0
 * marks a usable lifeline, 2 a used one and 3 the locked switch. It also reads the focus index,
 * where 5 to 8 are the four answers and lower values are the lifelines. Each lifeline is checked
 * for its effect on the question and for refusing the focus once used. Quitting and starting a new
 * game must show all four usable again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Lifelines with the fourth lifeline in mode 0 (switch the question): 50:50, ask the audience, phone a
 * friend and the switch, each used once in a game, and all back in the next game.
 */
public class LifelinesTest {
    @Test
    public void eachLifelineWorksOnceAGame() throws Exception {
        Phone.start();
        String[] t = GameCanvas.texts;
        // The switch unlocks at level texts[8] (shipped "5"); an edition with "1" keeps this short.
        t[8] = "1";
        Phone.toMainMenu("A");
        assertEquals(Phone.words(GameCanvas.format(115, new String[] {"4"})), Phone.helpPage(t[29], Phone.RIGHT_SOFT));
        Quiz.toFirstQuestion();

        Settings game = GameCanvas.game;
        Question q = game.currentQuestion;
        assertArrayEquals(new int[] {0, 0, 0, 3}, Quiz.frames());
        Phone.press(Phone.UP);
        // UP from the answers skips the locked slot 3 and lands on slot 2.
        assertEquals("the locked switch refuses the focus", 2, Quiz.focused());

        Quiz.use(1);
        Phone.waitFor("50:50", () -> Quiz.frames()[1] == 2, 3000);
        Thread.sleep(500);
        assertEquals("50:50 locks nothing in", 2, Settings.gameState);
        // After 50:50 only the right answer and the decoy keep their prefix; the other two are
        // left with null.
        for (int i = 0; i < 4; i++) {
            boolean kept = i == q.answerIndex || i == q.decoyIndex;
            assertEquals(kept, Quiz.lozenge(i).prefix != null);
        }
        // Across six DOWN presses the focus must never rest on a removed answer; a negative index
        // means a lifeline has the focus.
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.DOWN);
            int at = Quiz.focused() - 5;
            assertTrue("removed answers cannot be chosen", at < 0 || Quiz.lozenge(at).prefix != null);
        }

        Quiz.use(0);
        Phone.waitFor("the poll", () -> Settings.gameState == 7 && (Integer) Quiz.get("phase") == 2, 8000);
        assertEquals(t[251], ((ItemRow) Quiz.get("audienceLabel")).lines[0]);
        int[] shares = (int[]) Quiz.get("answerPercents");
        assertArrayEquals(shares, (int[]) Quiz.get("displayedPercents"));
        // The strict > keeps the lower index on a tie, so shares {40, 40, 20, 0} pick 0.
        int best = 0;
        for (int i = 0; i < 4; i++) {
            best = shares[i] > shares[best] ? i : best;
        }
        assertEquals(100, shares[0] + shares[1] + shares[2] + shares[3]);
        for (int i = 0; i < 4; i++) {
            assertTrue("no votes for removed answers", Quiz.lozenge(i).prefix != null || shares[i] == 0);
        }
        Phone.press(Phone.FIRE);
        Quiz.toLevel(0);
        // Closing the poll leaves the audience's favourite as the hint and moves the focus to that
        // answer, at index + 5.
        assertEquals(best, Quiz.get("hintedAnswer"));
        assertEquals(best + 5, Quiz.focused());

        Quiz.use(2);
        Phone.waitFor("the call", () -> Quiz.questionText().equals(t[198]), 2000);
        Phone.waitFor("the friend", () -> Quiz.questionText().equals(t[48]), 3000);
        // The friend names the right answer's letter, so an answerIndex of 2 gives 'C'.
        String sure = GameCanvas.format(120, new String[] {String.valueOf((char) ('A' + q.answerIndex))});
        Phone.waitFor("the answer", () -> Quiz.questionText().equals(sure), 4000);
        assertEquals(q.answerIndex, Quiz.get("hintedAnswer"));
        Quiz.toLevel(0);
        assertEquals(q.text, Quiz.questionText());
        assertArrayEquals(new int[] {2, 2, 2, 3}, Quiz.frames());
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.UP);
            assertTrue("used lifelines refuse the focus", Quiz.focused() >= 5);
        }

        // With texts[8] set to "1", a right answer at level 0 reaches level 1 and unlocks the
        // switch, whose frame goes from 3 to 0.
        Quiz.answer(true);
        Phone.waitFor("the pause after the answer", () -> Settings.gameState == 8, 8000);
        Quiz.toLevel(1);
        assertArrayEquals(new int[] {2, 2, 2, 0}, Quiz.frames());
        Question old = game.currentQuestion;
        Quiz.use(3);
        Phone.waitFor("a new question", () -> game.currentQuestion != old, 3000);
        Quiz.toLevel(1);
        Thread.sleep(500);
        assertEquals(2, Settings.gameState);
        assertNotEquals(old.text, game.currentQuestion.text);
        assertEquals(game.currentQuestion.text, Quiz.questionText());
        assertArrayEquals(new int[] {2, 2, 2, 2}, Quiz.frames());

        Quiz.quit();
        Quiz.newGame();
        Phone.waitFor("a new game", () -> Settings.currentLevel == 15, 8000);
        assertArrayEquals(new int[] {0, 0, 0, 0}, Quiz.frames());
    }
}
