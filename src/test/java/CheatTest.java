import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

/** Job 19: Glu-Cheats-Enable and the profile named CHEAT. */
public class CheatTest {
    private static final int RED = 0xFFFF0000;

    @Test
    public void cheatsShowAndJumpToTheRightAnswerAndKeepTheGameOffTheTable() throws Exception {
        Phone.start(new String[] {"Glu-Cheats-Enable: true"});
        Phone.toProfileList();
        Phone.createProfile("CHEAT");
        assertEquals(RED, Phone.screen().getRGB(171, 3));
        Phone.choose(GameCanvas.texts[25]);
        // The ordering round comes first on a fresh install: the first item right scores 1000 points,
        // which a lost game keeps; the others in any order; then its score dialog.
        Phone.waitFor("the ordering round", () -> Settings.gameState == 2 && Settings.currentLevel == 15, 20000);
        int first = ((byte[]) Phone.get(GameCanvas.game, "correctOrder"))[0] + 5;
        while ((Integer) Phone.get(GameCanvas.game, "selectedIndex") < first) {
            Phone.press(Phone.DOWN);
        }
        while (Settings.gameState == 2) {
            Phone.press(Phone.FIRE);
            Thread.sleep(300);
        }
        Phone.waitShowing(GameCanvas.texts[97]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the first question", () -> Settings.gameState == 2 && Settings.currentLevel == 0, 20000);

        int answer = GameCanvas.game.currentQuestion.answerIndex;
        ItemRow[] rows = (ItemRow[]) Phone.get(GameCanvas.game, "answerLozenges");
        for (int i = 0; i < 4; i++) {
            assertEquals(i == answer ? "X" : String.valueOf((char) ('A' + i)), rows[i].prefix);
        }
        Phone.press('1', '3', '7', '9');
        assertTrue(overlayShown());
        Phone.press('1', '3', '7', '9');
        assertFalse(overlayShown());

        Phone.press('1', '2', '3', '7', '8', '9', '0');
        assertEquals(answer + 5, Phone.get(GameCanvas.game, "selectedIndex"));
        // A wrong answer then ends the game; a cheated game never enters the high score table.
        Phone.press(answer == 0 ? Phone.DOWN : Phone.UP, Phone.FIRE);
        Phone.waitFor("the result", () -> Settings.gameState == 10, 20000);
        while (Settings.gameState == 10) {
            Phone.press(Phone.FIRE);
            Thread.sleep(300);
        }
        Phone.waitShowing(GameCanvas.texts[230]);
        String[][] names = (String[][]) Phone.get(GameCanvas.game, "scoreNames");
        assertFalse(Arrays.asList(names[0]).contains("CHEAT"));
    }

    /** The red "Ans:" line of the answer overlay at the bottom of the screen. */
    private static boolean overlayShown() {
        BufferedImage screen = Phone.screen();
        for (int y = screen.getHeight() - 20; y < screen.getHeight(); y++) {
            for (int x = 5; x < 125; x++) {
                if (screen.getRGB(x, y) == RED) {
                    return true;
                }
            }
        }
        return false;
    }
}
