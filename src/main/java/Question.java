/**
 * Holds one quiz question: its text, four answer strings, the index of the correct answer, a
 * second index taken from the fifty-fifty argument, and a numeric pack id parsed from a string.
 * The constructor logs every argument, stores the values, prints the correct answer's letter when
 * debug mode is on, and only then parses the pack id.
 */
public final class Question {
    public String text;
    public static String[] answers = new String[4];

    public int answerIndex;
    public int decoyIndex;

    public int questionPackId;

    public Question(String questionString, String answer0, String answer1, String answer2, String answer3, int answerIndex, int fiftyFiftyIndex, int level, String questionPackID) {

        System.out.println("<-- Question: -->");
        System.out.println("questionString: " + questionString);
        System.out.println("answer0: " + answer0);
        System.out.println("answer1: " + answer1);
        System.out.println("answer2: " + answer2);
        System.out.println("answer3: " + answer3);
        System.out.println("answerIndex: " + answerIndex);
        System.out.println("fiftyFiftyIndex: " + fiftyFiftyIndex);
        System.out.println("level: " + level);

        text = questionString;
        answers[0] = answer0;
        answers[1] = answer1;
        answers[2] = answer2;
        answers[3] = answer3;
        this.answerIndex = answerIndex;
        this.decoyIndex = fiftyFiftyIndex;

        // Debug output revealing the correct answer
        if (Settings.debugMode) {
            System.out.println("!!!!!!!!!Answer: " + answerLetter(this.answerIndex) + "!!!!!!!!!");
            System.out.println(text);
            System.out.println("------------" + answers[0] + " ----------- " + answers[1] + " --------- " + answers[2] + " ---------- " + answers[3] + "------------");
        }

        // Integer.parseInt throws NumberFormatException on a null or non-numeric id, after every
        // other field has already been assigned.
        questionPackId = Integer.parseInt(questionPackID);
        System.out.println("questionPackID: " + questionPackId);
    }

    /**
     * Maps 0, 1 and 2 to A, B and C; any other index, negative or above 3 included, falls through
     * to "D", so 7 gives "D".
     */
    private static String answerLetter(int index) {
        if (index == 0) {
            return "A";
        } else if (index == 1) {
            return "B";
        } else if (index == 2) {
            return "C";
        } else {
            return "D";
        }
    }
}
