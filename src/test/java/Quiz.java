import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Test helper for the quiz itself: plays the ordering round and the ladder as a player who knows
 * the answers (the right item order and answer are read from the running game), uses the
 * lifelines, and reads the game screen.
 */
final class Quiz {
    private Quiz() {
    }

    /** Reads a field of the running game (Settings). */
    static Object get(String field) throws Exception {
        return Phone.get(GameCanvas.game, field);
    }

    /** The focused row: 0-3 the lifelines, 5-8 the answers A-D. */
    static int focused() throws Exception {
        return (Integer) get("selectedIndex");
    }

    /**
     * True while the game screen takes answers (a regular question or the ordering round): its rows
     * have come in (keys pressed before are dropped) and the confirm key is up.
     */
    static boolean answering() throws Exception {
        return GameCanvas.currentScreen == GameCanvas.game && Settings.gameState == 2 && (Boolean) get("rowsShown")
                && (Boolean) get("confirmKeyVisible");
    }

    /** Waits until the question of this level (15: the ordering round) takes answers, confirming the screens between. */
    static void toLevel(int level) throws Exception {
        toQuestion("level " + level, () -> Settings.currentLevel == level, 15000);
    }

    /** Waits until the next ladder question takes answers, confirming the screens between. */
    static void next() throws Exception {
        toQuestion("a question", () -> Settings.currentLevel != 15, 15000);
    }

    /** Waits for answering at a level that passes the check; confirms the pause after an answer, the money tree and the cheque menu. */
    private static void toQuestion(String what, Phone.Condition level, long ms) throws Exception {
        Phone.waitFor(what, () -> {
            if (Settings.gameState == 8 && (Boolean) get("rowsShown") || Settings.gameState == 4 && (Boolean) get("moneyTreeVisible")
                    || Phone.showing(GameCanvas.texts[213])) {
                Phone.press(Phone.FIRE);
            }
            return answering() && level.holds();
        }, ms);
    }

    /** Picks the four items of the ordering round in the right order, or reversed (every place wrong). */
    static void order(boolean right) throws Exception {
        toQuestion("the ordering round", () -> Settings.currentLevel == 15, 10000);
        byte[] order = (byte[]) get("correctOrder");
        for (int k = 0; k < 4; k++) {
            pick(5 + order[right ? k : 3 - k]);
        }
    }

    /** On the main menu: Play, and the ordering round in the right order, up to its score dialog. */
    static void toOrderScore() throws Exception {
        Phone.choose(GameCanvas.texts[25]);
        order(true);
        Phone.waitShowing(GameCanvas.texts[97]);
    }

    /** On the main menu: Play, the ordering round in the right order, its score, and the first question. */
    static void toFirstQuestion() throws Exception {
        toOrderScore();
        Phone.press(Phone.FIRE);
        toLevel(0);
    }

    /** Answers the next question rightly or wrongly. */
    static void answer(boolean right) throws Exception {
        next();
        int index = GameCanvas.game.currentQuestion.answerIndex;
        pick(5 + (right ? index : (index + 1) % 4));
    }

    /** Moves the focus down to the row (5-8 are the answers A-D) and confirms it. */
    private static void pick(int index) throws Exception {
        for (int i = 0; i < 9 && focused() != index; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // the confirm acts when the pressed icon comes back up, four frames later
        Thread.sleep(200);
    }

    /** Moves the focus to a lifeline (up from the answers, then left/right) and fires it. */
    static void use(int lifeline) throws Exception {
        for (int i = 0; i < 10 && focused() != lifeline; i++) {
            int at = focused();
            Phone.press(at > 3 ? Phone.UP : at > lifeline ? Phone.LEFT : Phone.RIGHT);
        }
        assertEquals(lifeline, focused());
        Phone.press(Phone.FIRE);
    }

    /** The frame of each lifeline icon: 0 free, 2 used, 3 locked. */
    static int[] frames() throws Exception {
        SpriteSequence[] icons = (SpriteSequence[]) get("lifelines");
        int[] frames = new int[icons.length];
        for (int i = 0; i < icons.length; i++) {
            frames[i] = icons[i].frame;
        }
        return frames;
    }

    /** The lozenge of answer i (0-3 for A-D). */
    static ItemRow lozenge(int i) throws Exception {
        return ((ItemRow[]) get("answerLozenges"))[i];
    }

    /** The question row's text, its wrapped lines joined. */
    static String questionText() throws Exception {
        return String.join(" ", ((ItemRow) get("questionRow")).lines);
    }

    /** In play: the pause menu's quit, Yes to its question, back on the main menu. */
    static void quit() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(GameCanvas.texts[131]);
        Phone.waitShowing(GameCanvas.texts[105]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitShowing(GameCanvas.texts[25]);
    }

    /** On the main menu with a saved game: Play, New game, and Yes to its question. */
    static void newGame() throws Exception {
        Phone.choose(GameCanvas.texts[25]);
        Phone.choose(GameCanvas.texts[254]);
        Phone.waitShowing(GameCanvas.texts[255]);
        Phone.press(Phone.LEFT_SOFT);
    }

    /** On the main menu with a saved game: Play, Continue, up to the saved level's question. */
    static void continueAt(int level) throws Exception {
        Phone.choose(GameCanvas.texts[25]);
        Phone.choose(GameCanvas.texts[253]);
        toLevel(level);
    }

    /** Writes the resume record as saveProgress does: level, question, lifeline mask, score, banked score, pack. */
    static void save(int level, int lifelines, int score) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(level);
        out.writeByte(0);
        out.writeByte(lifelines);
        out.writeInt(score);
        out.writeInt(0);
        out.writeUTF(GameCanvas.texts[185]);
        saveRecord(bytes.toByteArray());
    }

    /** Stores these bytes as the current profile's resume record. */
    static void saveRecord(byte[] record) throws Exception {
        GameCanvas.saveRecord(GameCanvas.texts[104] + "save" + IconCache.currentName(), record);
    }
}
