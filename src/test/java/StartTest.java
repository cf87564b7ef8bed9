/*
 * Starts a fresh phone to the profile list, makes ANN there and lands on the main menu as ANN.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Start, sound prompt, splash, title, profile list, a new profile, main menu. */
public class StartTest {
    @Test
    public void startsToTheMainMenuThroughANewProfile() throws Exception {
        Phone.start();
        Phone.toProfileList();
        String[] t = GameCanvas.texts;
        // A fresh store: the heading and three empty slots.
        assertArrayEquals(new String[] {t[174], t[173], t[173], t[173]}, Phone.rows());
        Phone.createProfile("ANN");
        assertArrayEquals(new String[] {t[25], t[172], t[15], t[17], t[18], t[19], t[20]}, Phone.rows());
        assertEquals("ANN", IconCache.currentName());
    }
}
