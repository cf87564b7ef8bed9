import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14: Exit asks first; No returns, Yes destroys the MIDlet. Soft keys reversed (Glu-Softkey-Reverse). */
public class ExitTest {
    @Test
    public void exitAsksAndYesDestroysTheMidlet() throws Exception {
        Phone.start("memory", new String[] {"Glu-Softkey-Reverse: true"});
        Phone.toProfileList();
        String[] t = GameCanvas.texts;
        Phone.choose(t[173]);
        Phone.choose(t[237]);
        Phone.waitFor("name entry", () -> TextInput.mode == 0, 5000);
        Phone.type("A");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitShowing(t[172]);

        // Help names the soft key that selects: the right one here.
        Phone.choose(t[18]);
        Phone.choose(t[28]);
        Phone.waitFor("the controls page", () -> Phone.showing(t[28]) && Phone.menu().items.length == 1, 5000);
        assertEquals(words(Engine.format(113, new String[] {t[103], t[103], t[103]})), words(Phone.rows()[1]));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitShowing(t[30]);
        Phone.press(Phone.LEFT_SOFT);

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

    private static String words(String text) {
        return text.replaceAll("\\s+", " ").trim();
    }
}
