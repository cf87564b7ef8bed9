import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A qualifying game asks for the rank, keeps it in "hiscore", and the table shows it. */
public class HighScoreTest {
    @Test
    public void aQualifyingScoreEntersTheTable() throws Exception {
        Phone.start();
        Phone.toMainMenu("ANN");
        String[] t = GameCanvas.texts;
        Quiz.toOrderScore();
        String score = "" + GameCanvas.game.score;
        Phone.press(Phone.FIRE);
        // a wrong first answer falls back to level 0 and keeps the ordering round's points
        Quiz.answer(false);
        Phone.waitFor("the result", () -> Settings.gameState == 10, 10000);
        assertEquals(0, Settings.currentLevel);
        assertEquals(score, "" + GameCanvas.game.score);
        Phone.waitShowing(t[38]);
        assertEquals(GameCanvas.format(39, new String[] {"1", score}), Phone.rows()[1]);
        // the one-line message is wider than its row: it scrolls until its end, the score, is in view; the title fits and stays
        ItemRow message = Phone.menu().items[0];
        int end = TextUtil.stringWidth(0, message.lines[0]) + Screen.screenWidth - (Integer) Phone.get(message, "width");
        Phone.waitFor("the score in view", () -> message.scrollOffset >= end, 10000);
        assertEquals(0, Phone.menu().titleItem.scrollOffset);
        Phone.press(Phone.FIRE);
        waitForTable("ANN", score);
        RecordStore store = RecordStore.openRecordStore("hiscore", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(0, in.readInt());
        assertEquals(score, "" + in.readInt());
        assertEquals("ANN", in.readUTF());
        // not a won game: the play-again prompt; No, then the table from the main menu
        Phone.press(Phone.FIRE);
        Phone.waitShowing(t[230]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(t[15]);
        waitForTable("ANN", score);
    }

    /** The table's first entry: the name, and its value once the value column turns from the label to the numbers. */
    private static void waitForTable(String name, String value) throws Exception {
        Phone.waitShowing(GameCanvas.texts[15]);
        assertEquals(name, Phone.rows()[1]);
        Phone.waitFor("the score column", () -> value.equals(Phone.rows()[2]) && "0".equals(Phone.rows()[4]), 5000);
    }
}
