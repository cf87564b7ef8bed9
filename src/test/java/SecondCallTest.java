import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5 with the fourth lifeline in mode 1 (texts[7] = "1"): a second phone call. */
public class SecondCallTest {
    @Test
    public void theFourthLifelineCallsAgain() throws Exception {
        Phone.start();
        String[] t = GameCanvas.texts;
        // As an edition's lang.dat would set it; read when the title is left.
        t[7] = "1";
        Phone.toProfileList();
        Phone.createProfile("B");
        Phone.choose(t[18]);
        Phone.choose(t[29]);
        LifelinesTest.assertHelp(GameCanvas.format(116, new String[] {"4"}));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitShowing(t[27]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(t[25]);
        LifelinesTest.passOrderRound();

        Question q = LifelinesTest.waitAnswering(0).currentQuestion;
        String sure = GameCanvas.format(120, new String[] {String.valueOf((char) ('A' + q.answerIndex))});
        assertArrayEquals("no lock in mode 1", new int[] {0, 0, 0, 0}, LifelinesTest.frames());
        LifelinesTest.use(3);
        Phone.waitFor("the second call's answer", () -> LifelinesTest.questionText().equals(sure), 5000);
        assertEquals(q.answerIndex, LifelinesTest.get("hintedAnswer"));
        LifelinesTest.waitAnswering(0);
        assertArrayEquals("the call marks the fourth, not the phone", new int[] {0, 0, 0, 2}, LifelinesTest.frames());
        LifelinesTest.use(2);
        Phone.waitFor("the first call's answer", () -> LifelinesTest.questionText().equals(sure), 5000);
        LifelinesTest.waitAnswering(0);
        assertArrayEquals(new int[] {0, 0, 2, 2}, LifelinesTest.frames());
    }
}
