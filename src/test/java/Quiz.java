/**
 * Test helper for the quiz itself: plays the ordering round and the ladder as a player who knows
 * the answers (the right item order and answer are read from the running game).
 */
final class Quiz {
    private Quiz() {
    }

    /** Reads a field of the running game (Settings). */
    static Object get(String field) throws Exception {
        return Phone.get(GameCanvas.game, field);
    }

    /** Picks the four items of the ordering round in the right order, or reversed (every place wrong). */
    static void order(boolean right) throws Exception {
        Phone.waitFor("the ordering round", () -> Settings.gameState == 2 && Settings.currentLevel == 15 && (Boolean) get("rowsShown"), 10000);
        byte[] order = (byte[]) get("correctOrder");
        for (int k = 0; k < 4; k++) {
            pick(5 + order[right ? k : 3 - k]);
        }
    }

    /** Waits until the next ladder question can be answered, confirming the score, money tree and cheque menu. */
    static void next() throws Exception {
        Phone.waitFor("a question", () -> {
            if (Settings.gameState == 8 && (Boolean) get("rowsShown") || Settings.gameState == 4 && (Boolean) get("endScreenVisible")
                    || Phone.showing(GameCanvas.texts[213])) {
                Phone.press(Phone.FIRE);
            }
            return Settings.gameState == 2 && Settings.currentLevel != 15 && (Boolean) get("rowsShown");
        }, 20000);
    }

    /** Answers the next question rightly or wrongly. */
    static void answer(boolean right) throws Exception {
        next();
        int index = GameCanvas.game.currentQuestion.answerIndex;
        pick(5 + (right ? index : (index + 1) % 4));
    }

    /** Moves the focus down to the row (5-8 are the answers A-D) and confirms it. */
    private static void pick(int index) throws Exception {
        for (int i = 0; i < 9 && (Integer) get("selectedIndex") != index; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // the confirm acts when the pressed icon comes back up, four frames later
        Thread.sleep(200);
    }
}
