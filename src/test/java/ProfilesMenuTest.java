/*
 * Drives a file-backed store under a temporary user.home through the profiles menu: three
 * profiles, ANN's lost game and its statistics, the leaderboard's self-turning pages, a restart
 * and a reset. The restart is main below, run in a second JVM on the same home, and the test
 * matches the one line it prints.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The profiles menu: three profiles, change profile, a lost game's statistics, the leaderboard (fastest
 * average first), a restart that reads the store back, and reset profile.
 */
public class ProfilesMenuTest {
    @Test
    public void statisticsLeaderboardChangeRestartAndReset() throws Exception {
        // A fresh home per run, so the file store starts empty and the second JVM can share it.
        File home = Files.createTempDirectory("profiles").toFile();
        System.setProperty("user.home", home.getPath());
        Phone.start("file");
        Phone.toMainMenu("ANN");
        String[] t = GameCanvas.texts;
        // BOB and CAT each go into a free slot through the profiles menu; ANN, made first, ends at
        // slot 2.
        for (String name : new String[] {"BOB", "CAT"}) {
            Phone.choose(t[172]);
            Phone.choose(t[250]);
            Phone.createProfile(name);
        }
        Phone.choose(t[172]);
        Phone.choose(t[250]);
        Phone.choose("ANN");
        Phone.waitShowing(t[25]);
        assertEquals(2, IconCache.current);
        loseGame();

        Phone.choose(t[172]);
        Phone.choose(t[178]);
        Phone.waitShowing(t[195]);
        String[] rows = Phone.rows();
        assertEquals("ANN", rows[0]);
        // Rows 1-5: ANN's one lost game as the value after t[186], then 0 after t[187], then the
        // t[188] label.
        assertEquals(Arrays.asList(t[186], "1", t[187], "0", t[188]), Arrays.asList(rows).subList(1, 6));
        // Labels sit on odd rows 7-17, each followed by its value; row 10 holds the value for
        // t[191].
        assertEquals(Arrays.asList(t[190], t[191], t[192], t[193], t[194], t[195]),
                Arrays.asList(rows[7], rows[9], rows[11], rows[13], rows[15], rows[17]));
        assertEquals(String.valueOf(IconCache.totalScore[2]), rows[10]);
        Phone.press(Phone.RIGHT_SOFT);

        // Average answer times a player could have: BOB the fastest, CAT the slowest.
        IconCache.fastestAverage[0] = 7;
        // Slot 0 is CAT and slot 1 BOB; the averages go straight into the cache, and page 4 shows
        // them unchanged.
        IconCache.fastestAverage[1] = 3;
        IconCache.fastestAverage[2] = 5;
        Phone.choose(t[215]);
        Phone.waitShowing(t[215]);
        MenuScreen board = Phone.menu();
        Phone.waitFor("games played, names", () -> board.items[0].lines[0].equals(t[186])
                && Arrays.equals(lines(board.subMenu), new String[] {"ANN", "CAT", "BOB"}), 5000);
        Phone.waitFor("games played, values", () -> Arrays.equals(lines(board.subMenu), new String[] {"1", "0", "0"}), 5000);
        Phone.waitFor("the next page", () -> (Integer) Quiz.get("statPage") != 0, 3000);
        assertEquals("the pages turn by themselves, one at a time", 1, Quiz.get("statPage"));
        Phone.waitFor("a quiet moment", () -> board.animTick < 10, 5000);
        int page = (Integer) Quiz.get("statPage");
        // LEFT steps back one of eight pages, wrapping: from page 1 it goes to 0, from page 0 to
        // 7.
        Phone.press(Phone.LEFT);
        assertEquals((page + 7) % 8, Quiz.get("statPage"));
        // Page 4 comes round by itself.
        Phone.waitFor("fastest first", () -> board.items[0].lines[0].equals(t[192])
                && Arrays.equals(lines(board.subMenu), new String[] {"BOB", "ANN", "CAT"}), 20000);
        // Page 4's values are the averages, lowest first: BOB 3, ANN 5, CAT 7.
        Phone.waitFor("their times", () -> Arrays.equals(lines(board.subMenu), new String[] {"3", "5", "7"}), 5000);
        Phone.press(Phone.RIGHT_SOFT);

        String restarted = Phone.runJvm("-Duser.home=" + home.getPath(), "ProfilesMenuTest");
        // Expected: the heading, then slots 0-2, current slot 2, a game only for ANN, and ANN's
        // total equal to this JVM's, so the store kept it.
        assertTrue(restarted, restarted.contains("PROFILES [Select profile, CAT, BOB, ANN] 2 [0, 0, 1] " + IconCache.totalScore[2]));

        Phone.choose(t[181]);
        Phone.choose(t[139]);
        Phone.waitShowing(t[178]);
        // Choosing t[139] under t[181] goes back to the profiles menu and leaves ANN's game count
        // at 1.
        assertEquals(1, IconCache.games[2]);
        Phone.choose(t[181]);
        Phone.choose(t[138]);
        Phone.waitShowing(t[174]);
        // t[138] empties ANN's slot: it lists as t[173], the empty-slot name, and its counters and
        // used-question flags are cleared.
        assertArrayEquals(new String[] {t[174], "CAT", "BOB", t[173]}, Phone.rows());
        assertEquals(0, IconCache.games[2] + IconCache.totalScore[2] + IconCache.bestScore[2] + IconCache.bestOrderScore[2]);
        for (boolean used : IconCache.usedQuestions[2]) {
            assertTrue(!used);
        }
    }

    /** The second JVM: the game restarted on the same store, up to the profile list. */
    public static void main(String[] args) throws Exception {
        Phone.start("file");
        Phone.toProfileList();
        System.out.println("PROFILES " + Arrays.toString(Phone.rows()) + " " + IconCache.current + " "
                + Arrays.toString(IconCache.games) + " " + IconCache.totalScore[2]);
        System.exit(0);
    }

    private static String[] lines(MenuScreen menu) {
        String[] lines = new String[menu.items.length];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = menu.items[i].lines[0];
        }
        return lines;
    }

    /** Main menu, Play: the ordering round, a wrong first answer, No to play again. */
    private static void loseGame() throws Exception {
        Quiz.toFirstQuestion();
        Quiz.answer(false);
        Phone.waitFor("the result", () -> Settings.gameState == 10, 15000);
        // The result, then a new high score and its table, each taken by fire once it is shown.
        Phone.waitFor("play again", () -> {
            if (Phone.showing(GameCanvas.texts[230])) {
                return true;
            }
            if (Phone.menu() != null ? Phone.menuReady() : Settings.gameState == 10) {
                Phone.press(Phone.FIRE);
                Thread.sleep(1000);
            }
            return false;
        }, 30000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitShowing(GameCanvas.texts[25]);
    }
}
