import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The shipped demo JAD (2 plays, 3 levels a game) played to the level limit; Yes buys. */
public class DemoTest {
    static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    /** The dialog's text, its wrapped lines joined again. */
    static String text(MenuScreen dialog) {
        return String.join(" ", dialog.items[0].lines).replaceAll("\\s+", " ");
    }

    /** From the sound prompt through the title to the demo dialog shown at start. */
    static void toStartDialog() throws Exception {
        Phone.passTitle(false);
        Phone.waitFor("the demo dialog", () -> Phone.menu() == DemoScreen.dialog && Phone.showing(GameCanvas.texts[129]), 10000);
    }

    /** Main menu, Play demo, its dialog, the avatar menu, and the order round played through. */
    static void startDemoGame() throws Exception {
        Phone.choose(GameCanvas.texts[261]);
        Phone.waitFor("the play dialog", () -> DemoScreen.state == 2 && Phone.showing(GameCanvas.texts[258]), 10000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose(GameCanvas.texts[237]);
        Phone.waitFor("the order round", () -> Settings.gameState == 2 && GameCanvas.game.currentLevel == 15, 20000);
    }

    /** Picks the order round in the shown order, then answers every question right until the demo stops the game. */
    static void playUntilTheDemoStops() throws Exception {
        Settings game = GameCanvas.game;
        while (DemoScreen.state != 3) {
            Phone.waitFor("a question or the end", () -> DemoScreen.state == 3 || Phone.menu() != null
                    || Settings.gameState == 8 || Settings.gameState == 2, 30000);
            if (Phone.menu() != null || Settings.gameState == 8) {
                // the order round's score, or the money tree after a right answer
                Phone.press(Phone.LEFT_SOFT);
            } else if (Settings.gameState == 2) {
                int picked = Quiz.focused() - 5;
                int answer = game.currentLevel == 15 ? picked : game.currentQuestion.answerIndex;
                Phone.press(picked < answer ? Phone.DOWN : picked > answer ? Phone.UP : Phone.FIRE);
            }
        }
    }

    @Test
    public void aDemoGameStopsAtTheLevelLimitAndYesHandsOverTheUpgradeUrl() throws Exception {
        Message.addListener((level, title, text, e) -> messages.add(text));
        Phone.start("memory", Phone.jadProperties("target/quizladder-demo.jad"));
        toStartDialog();
        String[] t = GameCanvas.texts;
        assertEquals("Demo Quiz Ladder", t[169]);
        assertTrue(t[111].startsWith("Demo "));
        assertEquals("TRIAL", IconCache.currentName());
        assertEquals((t[262] + "\n\n" + Engine.format(263, new String[] {"2"}) + "\n\n" + Engine.format(265, new String[] {"3"})
                + "\n\n" + Engine.format(267, new String[] {"300"})).replaceAll("\\s+", " "), text(DemoScreen.dialog));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitShowing(t[261]);
        assertArrayEquals(new String[] {t[259], t[261], t[172], t[15], t[17], t[18], t[19], t[20]}, Phone.rows());
        assertEquals("PLAY DEMO", t[261]);

        startDemoGame();
        assertEquals(1, GameCanvas.score);
        playUntilTheDemoStops();
        assertEquals(3, GameCanvas.game.currentLevel);
        Phone.waitShowing(t[138]);
        assertArrayEquals(new String[] {t[138], t[139]}, Phone.rows());
        assertEquals(t[208], String.join(" ", DemoScreen.infoBox.lines));

        Phone.choose(t[138]);
        Phone.waitFor("the upgrade URL", () -> messages.toString().contains("http://example.com/quizladder/buy"), 5000);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Main.instance) == null, 5000);
    }
}
