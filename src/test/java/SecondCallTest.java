/*
 * With the fourth lifeline in mode 1, checks its help page, then uses lifelines 3 and 2 on the
 * first question: each call puts the same sure-answer text in the question row, and the icon
 * frames show which are used.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Lifelines with the fourth lifeline in mode 1 (texts[7] = "1"): a second phone call. */
public class SecondCallTest {
    @Test
    public void theFourthLifelineCallsAgain() throws Exception {
        Phone.start();
        String[] t = GameCanvas.texts;
        // As an edition's lang.dat would set it; read when the title is left.
        t[7] = "1";
        Phone.toMainMenu("B");
        assertEquals(Phone.words(GameCanvas.format(116, new String[] {"4"})), Phone.helpPage(t[29], Phone.RIGHT_SOFT));
        Quiz.toFirstQuestion();

        Question q = GameCanvas.game.currentQuestion;
        // The right answer's letter in text 120; answerIndex 2, for example, gives 'C'.
        String sure = GameCanvas.format(120, new String[] {String.valueOf((char) ('A' + q.answerIndex))});
        assertArrayEquals("no lock in mode 1", new int[] {0, 0, 0, 0}, Quiz.frames());
        Quiz.use(3);
        Phone.waitFor("the second call's answer", () -> Quiz.questionText().equals(sure), 5000);
        assertEquals(q.answerIndex, Quiz.get("hintedAnswer"));
        // The question takes answers again before the frames are read.
        Quiz.toLevel(0);
        assertArrayEquals("the call marks the fourth, not the phone", new int[] {0, 0, 0, 2}, Quiz.frames());
        Quiz.use(2);
        Phone.waitFor("the first call's answer", () -> Quiz.questionText().equals(sure), 5000);
        Quiz.toLevel(0);
        assertArrayEquals(new int[] {0, 0, 2, 2}, Quiz.frames());
    }
}
