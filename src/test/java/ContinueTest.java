import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Job 10: a game quit part way is offered again by Play: Continue or New game. */
public class ContinueTest {
    @Test
    public void continueResumesTheSavedLevelScoreAndLifelines() throws Exception {
        Phone.start();
        Phone.toProfileList();
        Phone.createProfile("ANN");
        String[] t = GameCanvas.texts;
        Phone.toFirstQuestion();
        Phone.focus(2);
        Phone.press(Phone.FIRE);
        Phone.answer(true);
        Phone.toLevel(1);
        int score = GameCanvas.game.score;
        quit();

        Phone.choose(t[25]);
        Phone.waitShowing(t[254]);
        Phone.choose(t[253]);
        Phone.toLevel(1);
        assertEquals(score, GameCanvas.game.score);
        assertArrayEquals(new int[] {0, 0, 2}, lifelineFrames());
        quit();

        // A save that says every lifeline is free frees the one this session's game used.
        save(2, 15, 777);
        Phone.choose(t[25]);
        Phone.choose(t[253]);
        Phone.toLevel(2);
        assertEquals(777, GameCanvas.game.score);
        assertArrayEquals(new int[] {0, 0, 0}, lifelineFrames());
        quit();

        // A save that cannot be read is reported over the main menu.
        GameCanvas.saveRecord(t[104] + "save" + IconCache.currentName(), new byte[] {2, 0});
        Phone.choose(t[25]);
        Phone.choose(t[253]);
        Phone.waitShowing(t[52]);
        Phone.press(Phone.RIGHT_SOFT);

        // New game asks first, then starts over with the ordering round.
        Phone.choose(t[25]);
        Phone.choose(t[254]);
        Phone.waitShowing(t[255]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.toLevel(15);
        assertEquals(0, GameCanvas.game.score);
    }

    private static void quit() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(GameCanvas.texts[131]);
        Phone.waitShowing(GameCanvas.texts[105]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitShowing(GameCanvas.texts[25]);
    }

    /** Writes the resume record as saveProgress does: level, question, lifeline mask, score, banked score, pack. */
    private static void save(int level, int lifelines, int score) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(level);
        out.writeByte(0);
        out.writeByte(lifelines);
        out.writeInt(score);
        out.writeInt(0);
        out.writeUTF(GameCanvas.texts[185]);
        GameCanvas.saveRecord(GameCanvas.texts[104] + "save" + IconCache.currentName(), bytes.toByteArray());
    }

    private static int[] lifelineFrames() throws Exception {
        SpriteSequence[] lifelines = (SpriteSequence[]) Phone.get(GameCanvas.game, "lifelines");
        return new int[] {lifelines[0].frame, lifelines[1].frame, lifelines[2].frame};
    }
}
