import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

/** Play: the ordering round, the ladder, the cheque at a safe level, a wrong answer past it. */
public class PlayTest {
    @Test
    public void playsTheOrderingRoundAndTheLadderAndFallsBackToTheSafeLevel() throws Exception {
        Phone.start();
        Phone.toMainMenu("ANN");
        String[] t = GameCanvas.texts;
        Quiz.toOrderScore();
        int orderScore = GameCanvas.game.score;
        assertTrue(orderScore >= 5000);
        assertEquals(GameCanvas.format(99, new String[] {"" + orderScore}), Phone.rows()[1]);
        Phone.press(Phone.FIRE);
        Quiz.answer(true);
        // the score after a right answer, then the next question, by themselves
        Phone.waitFor("the next question", () -> Settings.gameState == 2 && Settings.currentLevel == 1, 10000);
        for (int level = 1; level < 5; level++) {
            Quiz.answer(true);
        }
        // level 5 is safe: the cheque with its prize, then Continue on the cheque menu
        Phone.waitShowing(t[213]);
        assertEquals(5, Settings.currentLevel);
        assertEquals(t[88], Quiz.get("prizeText"));
        int banked = GameCanvas.game.score;
        assertEquals(banked, Quiz.get("savedScore"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the money tree", () -> Settings.gameState == 4 && (Boolean) Quiz.get("moneyTreeVisible"), 10000);
        Quiz.answer(true);
        Quiz.answer(false);
        // the wrong answer at level 6 falls back to level 5's prize and banked score
        Phone.waitFor("the result", () -> Settings.gameState == 10, 10000);
        assertEquals(5, Settings.currentLevel);
        assertEquals(banked, GameCanvas.game.score);
        assertEquals(Settings.levelNames[5], ((ItemRow[]) Quiz.get("endScreenItems"))[0].lines[0]);
        Phone.waitFor("the result to leave by itself", () -> Settings.gameState == 11, 10000);
        int p = IconCache.current;
        assertEquals(1, IconCache.games[p]);
        assertEquals(0, IconCache.wins[p]);
        assertEquals(Settings.prizeValues[5], IconCache.points[p]);
        assertEquals(Settings.prizeValues[7] - Settings.prizeValues[5], IconCache.moneyLost[p]);
        assertEquals(banked, IconCache.bestScore[p]);
    }

    /** Tree style 1 (texts[12] = "1" in a lang.dat of its own): the money tree bars the current level. */
    @Test
    public void treeStyleOneDrawsTheMoneyTree() throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream("target/classes/lang.dat"));
        String[] texts = new String[in.readInt()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = in.readUTF();
        }
        in.close();
        texts[12] = "1";
        File dir = Files.createTempDirectory("lang").toFile();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "lang.dat")));
        out.writeInt(texts.length);
        for (String text : texts) {
            out.writeUTF(text);
        }
        out.close();
        String output = Phone.runJvm("-cp", dir + File.pathSeparator + System.getProperty("java.class.path"), "PlayTest");
        assertTrue(output, output.contains("PROBE bar=true"));
    }

    /** The probe's own phone (lang.dat first on its classpath): five right answers, the cheque, the money tree. */
    public static void main(String[] args) throws Exception {
        try {
            Phone.start();
            Phone.toMainMenu("ANN");
            Quiz.toFirstQuestion();
            for (int level = 0; level < 5; level++) {
                Quiz.answer(true);
            }
            Phone.waitShowing(GameCanvas.texts[213]);
            Phone.press(Phone.FIRE);
            Phone.waitFor("the money tree", () -> Settings.gameState == 4 && (Boolean) Quiz.get("moneyTreeVisible"), 10000);
            Thread.sleep(500);
            // the game paints the tree only when it has changed: a full repaint, as after a cover
            GameCanvas.game.needsRepaint = true;
            System.out.println("PROBE bar=" + bar(Phone.screen()));
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }
        System.exit(0);
    }

    /** True when a row of the picture holds the current level's bar: 60 pixels of its gold in a run. */
    private static boolean bar(BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0, run = 0; x < image.getWidth(); x++) {
                run = (image.getRGB(x, y) & 0xFFFFFF) == 0xF2BC0E ? run + 1 : 0;
                if (run >= 60) {
                    return true;
                }
            }
        }
        return false;
    }
}
