/*
 * Drives the upsell JAD from the main menu. Its extra row t[109] opens a dialog made of exactly
 * that row and t[110]. The left soft key must then hand the upsell URL to the phone, and the test
 * sees that URL in a message text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The upsell item of the upsell JAD, its push dialog, and Glu-Upsell-URL handed over. */
public class UpsellTest {
    @Test
    public void upsellItemHandsItsUrlToThePhone() throws Exception {
        List<String> messages = new ArrayList<String>();
        // The listener is registered before start so that messages from the launch are caught too;
        // only the texts are kept for the URL check.
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> messages.add(text));
        Phone.start("memory", Phone.jadProperties("target/quizladder-upsell.jad"));
        Phone.toMainMenu("ANN");
        String[] t = GameCanvas.texts;
        assertTrue(Arrays.asList(Phone.rows()).contains(t[109]));
        Phone.choose(t[109]);
        Phone.waitShowing(t[110]);
        assertArrayEquals(new String[] {t[109], t[110]}, Phone.rows());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the upsell URL", () -> messages.toString().contains("URL: http://127.0.0.1:8087/games"), 5000);
    }
}
