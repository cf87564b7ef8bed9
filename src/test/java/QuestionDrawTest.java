import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules for drawing questions: the used-question flags of each level and of the ordering round. */
public class QuestionDrawTest {
    @Test
    public void eachLevelDrawsFromItsOwnFileAndFlagsAndTheOrderingResetKeepsTheLadderFlags() throws Exception {
        Phone.start();
        Phone.toMainMenu("ANN");
        int p = IconCache.current;
        // every ordering question used: the draw clears the ordering flags, not the ladder's
        Arrays.fill(IconCache.flags[p], true);
        IconCache.usedQuestions[p][20] = true;
        Quiz.toOrderScore();
        assertEquals(1, count(IconCache.flags[p], 0, 30));
        assertTrue(IconCache.usedQuestions[p][20]);
        IconCache.usedQuestions[p][20] = false;
        Phone.press(Phone.FIRE);
        // q<level>.bin has five questions a level: level n's flags are slots 5n..5n+4
        for (int level = 0; level < 3; level++) {
            Quiz.toLevel(level);
            int index = (Integer) Quiz.get("questionIndex");
            assertEquals(questions(level).get(index), GameCanvas.game.currentQuestion.text);
            assertTrue(IconCache.usedQuestions[p][5 * level + index]);
            assertEquals(level + 1, count(IconCache.usedQuestions[p], 0, 500));
            Quiz.answer(true);
        }
    }

    private static int count(boolean[] flags, int from, int to) {
        int n = 0;
        for (int i = from; i < to; i++) {
            n += flags[i] ? 1 : 0;
        }
        return n;
    }

    /** The question texts of one level, in file order, from the questions' text source. */
    private static List<String> questions(int level) throws Exception {
        List<String> texts = new ArrayList<String>();
        int current = -1;
        for (String line : Files.readAllLines(Paths.get("src/main/assets/questions.txt"))) {
            if (line.startsWith("level ")) {
                current = Integer.parseInt(line.substring(6).trim());
            } else if (current == level && line.contains("|")) {
                texts.add(line.split("\\|")[1].trim());
            }
        }
        return texts;
    }
}
