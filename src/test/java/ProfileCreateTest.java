import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Creating a profile: a profile made from another empty slot keeps that slot (setup reloads the store,
 * whose current is the first profile), an empty or taken name is refused, the avatar menu; the
 * name-entry help and the notice wrap to lines that fit their rows.
 */
public class ProfileCreateTest {
    @Test
    public void aSecondProfileKeepsItsSlotAndRefusesEmptyOrTakenNames() throws Exception {
        Phone.start();
        Phone.toMainMenu("ANN");
        String[] t = GameCanvas.texts;
        Phone.choose(t[172]);
        Phone.choose(t[250]);
        Phone.choose(t[173]);
        Phone.toNameEntry();
        assertLinesFit();
        Phone.press(Phone.LEFT_SOFT);
        Thread.sleep(500);
        assertTrue("an empty name is not taken", Phone.showing(t[175]) && TextInput.mode == 0);
        Phone.type("ANN");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitShowing(t[256]);
        assertEquals(t[171], Phone.rows()[0]);
        assertLinesFit();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitShowing(t[237]);
        Phone.press(Phone.LEFT);
        Phone.choose(t[236]);
        Phone.waitShowing(t[245]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.toNameEntry();
        Phone.type("BOB");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitShowing(t[172]);
        assertArrayEquals(new String[] {t[173], "BOB", "ANN"}, IconCache.profileNames);
        assertEquals(1, IconCache.current);
        assertArrayEquals(new int[] {0, 2, 0}, IconCache.avatars);
    }

    /** Every line of the current menu's wrapped rows is no wider than the width the row wraps to. */
    private static void assertLinesFit() throws Exception {
        for (ItemRow row : Phone.menu().items) {
            if ((Byte) Phone.get(row, "itemType") == ItemRow.TYPE_TEXT) {
                for (String line : row.lines) {
                    assertTrue(line, TextUtil.stringWidth(4, line) <= (Integer) Phone.get(row, "width") - 8);
                }
            }
        }
    }
}
