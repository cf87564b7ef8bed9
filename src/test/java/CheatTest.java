import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

/** Cheat and debug aids: Glu-Cheats-Enable and the profile named CHEAT. */
public class CheatTest {
    private static final int RED = 0xFFFF0000;

    @Test
    public void cheatsShowAndJumpToTheRightAnswerAndKeepTheGameOffTheTable() throws Exception {
        Phone.start("memory", "Glu-Cheats-Enable: true");
        Phone.toMainMenu("CHEAT");
        assertEquals(RED, Phone.screen().getRGB(171, 3));
        // The ordering round comes first on a fresh install; its points are kept by a lost game.
        Quiz.toFirstQuestion();

        int answer = GameCanvas.game.currentQuestion.answerIndex;
        for (int i = 0; i < 4; i++) {
            assertEquals(i == answer ? "X" : String.valueOf((char) ('A' + i)), Quiz.lozenge(i).prefix);
        }
        Phone.press('1', '3', '7', '9');
        assertTrue(overlayShown());
        Phone.press('1', '3', '7', '9');
        assertFalse(overlayShown());

        Phone.press('1', '2', '3', '7', '8', '9', '0');
        assertEquals(answer + 5, Quiz.focused());
        // A wrong answer then ends the game; a cheated game never enters the high score table.
        Quiz.answer(false);
        Phone.waitFor("the result", () -> Settings.gameState == 10, 20000);
        while (Settings.gameState == 10) {
            Phone.press(Phone.FIRE);
            Thread.sleep(300);
        }
        Phone.waitShowing(GameCanvas.texts[230]);
        String[][] names = (String[][]) Quiz.get("scoreNames");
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
