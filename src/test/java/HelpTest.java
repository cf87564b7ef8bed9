/*
 * Opens each Help page from the main menu of a game started with MIDlet-Version 2.3.4. For each
 * page it compares the wrapped text word by word with the formatted string the page should hold
 * and checks that no %U placeholder is left. It scrolls the first page and ends on About, which
 * must show that version.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The four help pages with their %U filled, scrolling and back; About with the version. */
public class HelpTest {
    @Test
    public void helpPagesAndAboutShowTheirTexts() throws Exception {
        Phone.start("memory", "MIDlet-Version: 2.3.4");
        Phone.toMainMenu("A");
        assertEquals("sound off at the prompt: no music", 0, Phone.players());
        String[] t = GameCanvas.texts;
        String key = t[102];
        // Each pair is a page title and its expected text: the first and third pages take the
        // count 4, and the second takes the key name texts[102] three times.
        String[][] pages = {{t[27], Engine.format(112, new String[] {"4"})},
            {t[28], Engine.format(113, new String[] {key, key, key})},
            {t[29], Engine.format(115, new String[] {"4"})}, {t[30], t[117]}};
        Phone.choose(t[18]);
        for (String[] page : pages) {
            Phone.choose(page[0]);
            MenuScreen panel = Phone.panel(page[0]);
            // rows()[1] is the panel's single text item with its lines joined, since rows()[0] is
            // the title.
            assertEquals(page[0], Phone.words(page[1]), Phone.words(Phone.rows()[1]));
            assertFalse(Phone.rows()[1].contains("%U"));
            // Only the first page is expected to overflow the panel, so only there must DOWN move
            // firstLine past 0.
            if (page[0] == t[27]) {
                assertTrue("the rules are longer than a screen", panel.visibleCount < panel.items[0].lines.length);
                Phone.press(Phone.DOWN);
                Phone.waitFor("the page to scroll", () -> panel.items[0].firstLine > 0, 3000);
            }
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("the help menu", () -> Phone.menu() == GameCanvas.game.helpMenu && Phone.showing(t[30]), 5000);
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(t[19]);
        Phone.panel(t[19]);
        assertEquals(Phone.words(Engine.format(111, new String[] {"2.3.4"})), Phone.words(Phone.rows()[1]));
    }
}
