import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit asks first; No returns, Yes destroys the MIDlet. Soft keys reversed (Glu-Softkey-Reverse). */
public class ExitTest {
    @Test
    public void exitAsksAndYesDestroysTheMidlet() throws Exception {
        Phone.start("memory", "Glu-Softkey-Reverse: true");
        Phone.toProfileList();
        String[] t = GameCanvas.texts;
        Phone.createProfile("A", Phone.RIGHT_SOFT);

        // Help names the soft key that selects: the right one here.
        assertEquals(Phone.words(Engine.format(113, new String[] {t[103], t[103], t[103]})), Phone.helpPage(t[28], Phone.LEFT_SOFT));

        Phone.choose(t[20]);
        Phone.waitShowing(t[101]);
        assertArrayEquals(new String[] {t[20], t[101]}, Phone.rows());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitShowing(t[25]);
        assertTrue(GameCanvas.running);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitShowing(t[101]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the MIDlet destroyed", () -> !GameCanvas.running && !(MIDletBridge.getCurrentMIDlet() instanceof Main), 5000);
    }
}
