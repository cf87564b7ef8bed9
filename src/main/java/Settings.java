/*
 * Runs the quiz game: it builds the menus, loads question files and sprites, and drives every
 * screen of a round from one gameState byte that update() advances each frame and paint() draws.
 * The setup methods are called in this order: loadBackground, loadSprites, initMenus, then
 * loadGame, because later steps read sprites, heights and tables that earlier ones create. A round
 * goes from startQuestion to answering with lifelines, then the locked-answer reveal that scores
 * or ends the game, then the money tree, cheque or result screens, and finally high-score entry or
 * a replay prompt. Row animations gate the state machine: update() runs state logic only after
 * every active row has finished showing or hiding. onMenuEvent routes every dialog choice by
 * comparing the menu instance, and progress, scores, settings and question usage are stored in
 * named records through Engine.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Acts as the game screen, the listener for its own menus and the handler of the name-entry
 * command. Much of the flow state is held in static fields, so it is shared by every instance and
 * carries over from one game to the next.
 */
public final class Settings extends ItemListener implements CommandListener, Drawable {

    /**
     * The four answer rows A-D. setHighlighted and selectedIndex address them as indices 5-8, and
     * in the final round they also serve as the slots the player picks in order.
     */
    private ItemRow[] answerLozenges = new ItemRow[4];
    /**
     * Holds the question text, which the phone call temporarily replaces with its own lines. When
     * the wrapped text has more lines than visibleLines, the round uses overflowRow instead and
     * starts in state 1.
     */
    private ItemRow questionRow;
    /**
     * Taller copy of the question, used when the text overflows questionRow. It is the only member
     * of overflowRows and reaches from questionTop down to just above the soft-key panel.
     */
    private ItemRow overflowRow;
    /**
     * Built only for tree style 0. Its height sets the money tree's row pitch, and drawMoneyTree
     * moves it onto the current level as the highlight.
     */
    private ItemRow treeHighlightRow;
    /**
     * Shows the practice-question counter. startQuestion writes it and paint draws it only in
     * practice mode; the exit prompt handler sets it back to null.
     */
    private ItemRow practiceCounterRow;

    /**
     * Row set used when the question overflows; it holds overflowRow alone.
     */
    private ItemRow[] overflowRows;
    /**
     * The four answer lozenges at indices 0-3 and questionRow at index 4, in the order paint and
     * the final-round code index them.
     */
    private ItemRow[] mainRows;
    /**
     * The two result rows: [0] shows the level name and [1] the score label and value.
     * layoutResultRows positions them.
     */
    private ItemRow[] endScreenItems;
    /**
     * The row set that update() animates and paint() draws: mainRows, overflowRows or
     * endScreenItems. It starts empty, so the animation loop has nothing to do until a round
     * begins.
     */
    private ItemRow[] activeRows = new ItemRow[0];
    private SpriteSequence ellipseSprite;
    private SpriteSequence twinkleSprite;

    /**
     * Chosen in loadGame by texts[11]. Its height also fixes questionTop and lifelineTop, so a
     * timer sprite must be loaded before the rows are laid out.
     */
    public static SpriteSequence timerSprite;

    /**
     * Lifeline icons whose frame is also their state: 0 available, 1 highlighted, 2 used, 3 still
     * locked. setHighlighted, startQuestion, saveProgress and the scoring all read them this way.
     */
    private SpriteSequence[] lifelines;

    public Sprite background;
    private Sprite barImage;
    private Sprite pointerImage;
    public static SpriteSequence confirmSprite;
    private static SpriteSequence backSprite;
    private static SpriteSequence menuSprite;
    public static SpriteSequence labelPanelSprite;
    public static SpriteSequence deleteSprite;
    public static SpriteSequence altRightKeyBar;

    /**
     * Focus index: lifelines 0-3, questionRow 4, answers 5-8. A timeout sets it to -1 so the
     * reveal treats the question as answered wrongly.
     */
    private int selectedIndex = 5;
    /**
     * Cleared at the start of every update(); the phone lifeline sets and clears it within one
     * branch.
     */
    public static boolean clickGuard = false;

    /**
     * What the fourth lifeline does, read from texts[7]: 0 swaps the question for another of the
     * same level, 1 runs a second phone call.
     */
    private byte lifelineMode;
    private boolean lifelinesEnabled;
    private boolean useExtraLifeline;
    /**
     * In mode 0 the fourth lifeline stays locked (frame 3) below this level and becomes available
     * on reaching it.
     */
    private int extraLifelineLevel;
    /**
     * Drives update() and paint(). Values handled here: 0 main menu, 1 question scrolling, 2
     * answering, 3 answer reveal, 4 money tree, 5 confirmation icons, 6 phone call, 7 audience
     * poll, 8 pause after an answer, 9 countdown to the next question, 10 result, 11 wrap-up, 13
     * cheque, 14 final-round reveal, 15 lozenge entrance, 16 opens the poll panel, 18 fifty-fifty.
     */
    public static byte gameState;
    public Question currentQuestion;
    /**
     * loadQuestion skips any question whose pack id is above this value and above 0. The unlock
     * item appears in the main menu only while this is below 3.
     */
    public static int progressLevel = 1;

    /**
     * Pack id of every question, stored level after level by loadPackIds. loadQuestion and
     * markUsed index it with offset + questionIndex.
     */
    private static int[] questionPackIds;
    /**
     * Per-level question counts. loadQuestion adds up those of earlier levels to get the level's
     * offset, and markUsed uses the count as the level's range.
     */
    private static int[] questionsPerLevel;

    /**
     * Frames left in the current step of the answer reveal (state 3).
     */
    private int countdownTicks;
    /**
     * Sub-step inside the current gameState. Each state numbers its own phases, so the value only
     * has meaning together with gameState.
     */
    private int phase;
    /**
     * Frames left in the current phase of the phone-a-friend conversation.
     */
    private int phaseTicks;
    /**
     * Frame delay used by the post-answer pause (state 8), the cheque screen and the audience
     * poll.
     */
    private int delayTicks;
    /**
     * Checked by the result screen (state 10): it leaves when this is 0 or less, or on a confirm
     * key.
     */
    private int transitionTicks;
    /**
     * Frames before the money tree moves from its opening phase to the scrollable phase.
     */
    private int scrollTicks;

    /**
     * Number of money-tree levels. The final round is played as level 15 separately, which is why
     * levelNames has one extra slot.
     */
    public static int questionCount = 15;
    /**
     * Names for levels 0 to 15, filled in loadGame. paint shows levelNames[currentLevel + 1] as
     * the prize being played for.
     */
    public static String[] levelNames = new String[15 + 1];
    /**
     * Pixel height of the money tree. Once it reaches the screen height, treeScrollable is set and
     * the tree scrolls.
     */
    private int treeHeight;
    /**
     * Vertical tree offset, kept between screenHeight - treeHeight - panel height - 5 and 0.
     */
    private int treeScroll;

    private boolean treeScrollable = false;

    /**
     * When true, formatMoney writes the amount before the currency text instead of after it; set
     * from texts[234].
     */
    private static boolean prefixNumbers = false;
    /**
     * Level being played (0-based, 15 for the final round). After a correct answer it is
     * incremented, so from then on it counts the questions won.
     */
    public static int currentLevel = 0;

    /**
     * Which of the two state-5 icons is selected; 0 locks the answer, 1 returns to answering.
     */
    private int dialogChoice;
    /**
     * Audience-poll share of each answer; the values always add up to 100 when the poll is built.
     */
    private int[] answerPercents = new int[4];
    /**
     * Bar heights as they grow toward answerPercents, 3 points at a time, for the style "0" panel.
     */
    private int[] displayedPercents = new int[4];
    private String[] answerLetters = new String[4];

    /**
     * Frame counter shared by the audience poll, the countdown to the next question and the exit
     * from the final-round result.
     */
    private int countdown;
    /**
     * While set, paint draws the audience panel and leaves out the lifelines, timer and prize
     * line.
     */
    private boolean percentPanelOpen;
    private boolean resultsVisible;
    private boolean moneyTreeVisible;
    /**
     * Set when the avatar should be drawn.
     */
    private boolean avatarVisible;
    /**
     * Set while the result of a won game shows: it has texts[51] as its title and its own row
     * layout.
     */
    private boolean winResultShown;

    private int warmupCount;
    /**
     * Set while the confirm soft key should be shown; paint draws it only while this is true.
     */
    private static boolean confirmKeyVisible;
    /**
     * Enables the in-game menu soft key; onKey reacts to KEY_SOFT_RIGHT only while this is set.
     */
    private static boolean menuKeyVisible;
    /**
     * Time allowed for the current question in milliseconds; timeRemaining counts down from it.
     */
    private int timeLimit;
    private int timeRemaining;
    /**
     * Freezes the countdown while an answer is revealed or the final-round result plays.
     */
    private boolean timerStopped;

    public int score;
    /**
     * Score banked at the last safe level reached; a wrong answer falls back to it.
     */
    private int savedScore;

    /**
     * True when the question overflowed; only then can the focus land on the question row (index
     * 4).
     */
    private boolean useBottomRows;
    private boolean resumeFromLoad;

    public static Menu mainMenu;
    private static Menu buyMenu;
    public Menu pauseMenu;
    private Menu profileMenu;
    public Menu helpMenu;
    public Menu helpText;
    private Menu pendingDialog;
    private Menu pendingPrompt;
    private Menu pendingNotice;
    private Menu continueMenu;
    private Menu soundPrompt;
    public Menu auxDialog;
    public Menu statsDialog;
    private Menu practicePrompt;
    public static Menu resetProfilePrompt;
    public static Menu highScorePrompt;
    public static Menu chequeMenu;
    public static Menu profileSelectMenu;
    public static Menu optionsMenu;
    public static Menu playAgainPrompt;
    /**
     * Set by the cheque menu's first item; cheque phase 2 consumes it to start the slide-out.
     */
    private static boolean chequeContinue;
    public static ItemRow pressKeyLabel;
    /**
     * Created when the poll panel first updates in state 7 and cleared when the poll closes.
     */
    private static ItemRow audienceLabel;
    private static Menu newGamePrompt;
    private static Menu newProfilePrompt;
    public static Menu upsellDialog;
    private static Menu unlockInfoDialog;
    public static Menu unlockedDialog;
    private static Menu purchaseDoneDialog;
    private Menu scoresMenu;
    private Menu practiceDoneDialog;
    private String pendingProfileName = "";
    /**
     * Height of one row sprite, captured in loadSprites; loadGame spaces the answers by this plus
     * 4 pixels.
     */
    private int rowHeight;
    /**
     * Y position of the lifeline row, centred against the timer by loadGame.
     */
    private int lifelineTop = 0;
    /**
     * Set by update() every frame and cleared at the end of paint(). Several paint layers draw
     * only while it is set.
     */
    public boolean needsRepaint = true;
    /**
     * Makes the wrap-up state (11) delete the save and open the score or replay screen only once.
     */
    private int exitStep;
    private int lifelineCount;
    private static SpriteSequence penSprite;
    public static SpriteSequence chequeSprite;
    /**
     * Digit frames indexed by digit value. drawChequeText uses the last frame for unknown
     * characters and the second-last for commas.
     */
    private static SpriteSequence chequeDigits;
    private static int chequeTextWidth;
    private static int chequeTextHeight;
    private String prizeText;
    /**
     * Cheque screen step: 0 slide in, 2 wait for the cheque menu, 3 slide out, 4 delay and then
     * leave for state 8.
     */
    private static int chequePhase;
    private static SpriteSequence[] chequeGlyphs;
    private static int glyphCount;
    private static byte[][] lozengeOrders;
    /**
     * When loaded, it replaces the background in drawBackground. It is set to null when leaving
     * the cheque or result.
     */
    private Sprite endScreenImage;
    /**
     * Frames of white fill painted in place of the end-screen image at the start of a won game's
     * cheque.
     */
    private int flashTicks;
    private static boolean[] glyphFlags;
    private boolean prizeHasText;
    private byte penStage;
    private int penSpeed;
    private static int penAcceleration;
    private int spareCounter = 0;
    private String upsellUrl;
    private Menu licenseDialog;
    private Menu licenseNotice;
    /**
     * Picks made so far in the final round, from 0 to 4.
     */
    private int finalAnswerCount;
    /**
     * Lozenge picked at each position of the final round.
     */
    private byte[] chosenOrder;
    /**
     * For each answer slot k, the lozenge that shows answer k, which is the pick required at
     * position k.
     */
    private byte[] correctOrder;
    /**
     * Which lozenges are already picked; a second press on one only re-marks it.
     */
    private boolean[] answerChosen;
    private String[] chosenTexts;
    private static int orderTicks;
    /**
     * Next lozenge to handle, used by both the entrance animation (state 15) and the final-round
     * reveal.
     */
    private static int revealIndex;
    public static Menu orderResultDialog;
    private ItemRow orderTitleRow;
    private Menu demoDialog;
    private static Menu exitPrompt;
    private static Menu quitGamePrompt;
    public static Menu walkAwayPrompt;
    private boolean startSoundPlayed = false;
    public int profileAction = -1;
    /**
     * A random ordering of 0-2, rebuilt by shuffleLifelineOrder for each new or resumed game.
     */
    public byte[] lifelineOrder;
    /**
     * Set when the player takes the money; it selects the avatar frame and where the game goes
     * after the score list.
     */
    private boolean walkedAway;
    private static boolean practiceMode;
    private int practiceCount;
    /**
     * Practice counts its questions from practiceCount; practiceRounds correct answers finish it.
     */
    private static int practiceBase;
    private static int practiceRounds;
    /**
     * Money-tree style from texts[12]: 0 uses treeHighlightRow and pointerImage, 1 uses fixed
     * 10-pixel rows with a filled bar.
     */
    private byte treeStyle;
    public static byte lozengeStyle;
    /**
     * Timer art chosen in loadGame; style 1 forces a repaint whenever the clock ticks.
     */
    private static byte timerStyle;
    private static byte loadStep;
    private boolean optionsFromPause = false;
    private static boolean wonGame;
    private static boolean timerOnLeft;
    /**
     * Digit-key sequence that, typed while answering a regular question, moves the focus to the
     * correct answer and marks the game as cheated, which keeps it out of scores and profile
     * stats.
     */
    private static byte[] cheatCode;
    private int cheatKeyIndex;
    private boolean cheated;
    /**
     * Digit-key sequence that switches debugMode on and off when Engine.cheatsEnabled is set.
     */
    private static byte[] debugCode;
    private int debugKeyIndex;
    public static boolean debugMode;
    /**
     * A confirm icon press waiting to be released; update() releases it after keyDelay frames.
     */
    private static boolean confirmPressed;
    /**
     * A menu icon press waiting to be released; its release opens the pause menu.
     */
    private static boolean menuPressed;
    /**
     * Frames before a pressed icon is released; onKey accepts a new press only once it has run
     * out.
     */
    private int keyDelay;
    private boolean answerLocked = false;
    public boolean openPause;
    /**
     * Only phoneOdds[1] + phoneOdds[2] and phoneWrongOdds[0] are read. Above level 7, a roll below
     * that sum sends the friend to the unsure reply, which names the correct letter only
     * phoneWrongOdds[0] percent of the time.
     */
    private static int[] phoneOdds;
    private static int[] phoneWrongOdds;
    private int askCounter;
    private static boolean pauseShown;
    /**
     * Prize value of the finished game. It is stored as the level column of a new high score.
     */
    private int lastWinnings = 0;
    /**
     * Set once every active row is in state 1. Together with rowsHidden it gates all state logic
     * in update().
     */
    private boolean rowsShown;
    /**
     * Set once every active row is in state 7. setRowsState and hideLozenges clear both flags.
     */
    private boolean rowsHidden;
    /**
     * Levels at which winnings are banked. [0] also decides when the money tree and level music
     * appear, and [1] is -1 when there is no second one.
     */
    public static int[] safeLevels;
    private int questionIndex;
    /**
     * Prize per level from 0 to 15, used for profile statistics and lastWinnings.
     */
    public static int[] prizeValues;
    public int phoneFriend = 0;
    private boolean showAlternateScores = false;
    private static int unusedStat;
    /**
     * Two tables of ten entries each. Only table 0 is read from and written to the hiscore record.
     */
    private String[][] scoreNames;
    private int[][] scoreValues;
    /**
     * Winnings stored with each high score, shown when the list switches columns.
     */
    private int[][] scoreLevels;
    private Command okCommand;
    private int newScoreRank;
    private String playerName;
    public byte scoreTable;
    private Menu nameDialog;
    public static Menu scoresList;
    public static Menu profileCreateDialog;
    private static Menu profileNotice;
    public static Menu avatarMenu;
    private static Menu avatarInfo;
    private static String scoreStoreName;
    private static boolean skipScoreEntry;
    private static boolean nameEntryActive;
    private static boolean nameEntryDone;
    private int statPage;
    private String statTitle;
    private String[] statValues;
    private int[] statOrder;
    private int statTicks;
    private static boolean practiceStarted;
    public static int frameStep;
    public static boolean profileCreated;
    public static boolean inOptions;
    public static boolean chequeShown;
    public static boolean statsRequested;
    /**
     * Menus that MenuScreen draws with the profile's avatar (happy, sad or centred); none of the
     * menus of this game is one of them.
     */
    public static Menu toggleIconScreen;
    public static Menu primaryIconScreen;
    public static Menu secondaryIconScreen;
    public static Menu centeredIconScreen;
    public static Menu optionScreen;
    public static Menu detailScreen;
    /**
     * A popup over the current menu takes its left and right keys; hideBackdrop leaves the
     * background out of menus. Neither is used by this game.
     */
    public static Menu activePopup;
    public static boolean hideBackdrop;
    /**
     * Cleared by Engine.setScreen on every screen switch.
     */
    public static boolean screenSwitched;
    /**
     * 0: a multi-line menu (the leaderboard) turns to its next page every 40 frames; 1: it only
     * keeps alternating names and values.
     */
    public int editState;
    /**
     * Answer a lifeline pointed at, or -1 for none. It gets the hint overlay and becomes the
     * default focus.
     */
    private static int hintedAnswer;
    /**
     * Set when the last question was answered wrongly; it chooses the losing avatar frame.
     */
    private static boolean lostGame;

    static {
        chequeContinue = false;
        lozengeOrders = new byte[][]{{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}, {3, 2, 1, 0}, {7, 6, 5, 4}, {11, 10, 9, 8}};
        penAcceleration = Engine.ratio(256, 1024);
        practiceBase = 0;
        // Number of correct practice answers that ends a practice session.
        practiceRounds = 5;
        wonGame = false;
        cheatCode = new byte[]{1, 2, 3, 7, 8, 9, 0};
        debugCode = new byte[]{1, 3, 7, 9};
        debugMode = false;
        phoneOdds = new int[]{85, 10, 5, 75, 20, 5, 60, 30, 10};
        phoneWrongOdds = new int[]{10, 20, 0};
        pauseShown = false;
        safeLevels = new int[3];
        prizeValues = new int[16];
        unusedStat = 0;
        scoreStoreName = "high-score";
        practiceStarted = false;
        frameStep = -1;
        profileCreated = false;
        inOptions = false;
        chequeShown = false;
        statsRequested = false;
        hintedAnswer = -1;
        lostGame = false;
    }

    /**
     * Creates the OK command that commandAction recognises by identity. playerName starts empty
     * until initMenus loads it.
     */
    public Settings(Engine engine) {
        super(engine);
        okCommand = new Command(" ", 4, 1);
        playerName = "";
    }

    /**
     * Loads the background and registers this instance as Menu.backdrop. With
     * Engine.ignoreIdleOnLoad it first sets Engine.ignoreNextIdle, so that the slow load does not
     * trigger an idle pause.
     */
    public final void loadBackground() {
        if (Engine.ignoreIdleOnLoad) {
            Engine.ignoreNextIdle = true;
        }
        background = new Sprite("bg.png");
        loadStep = 0;
        Menu.backdrop = this;
    }

    /**
     * Loads the shared row and icon sprites. The null check on ItemRow.spriteSheet makes every later
     * call do nothing, so rowHeight is captured only on the first call.
     */
    public final void loadSprites() {
        if (Engine.ignoreIdleOnLoad) {
            Engine.ignoreNextIdle = true;
        }
        if (ItemRow.spriteSheet == null) {
            ItemRow.loadSprites();
            rowHeight = ItemRow.spriteSheet.getHeight();
            labelPanelSprite = new SpriteSequence("label_panel");
            menuSprite = new SpriteSequence("menu");
            confirmSprite = new SpriteSequence("confirm");
            deleteSprite = new SpriteSequence("delete");
            altRightKeyBar = new SpriteSequence("exit");
            Menu.centerKeyBar = new SpriteSequence("toggle");
            twinkleSprite = new SpriteSequence("twinkle");
            backSprite = new SpriteSequence("back");
            ellipseSprite = new SpriteSequence("ellipse");
            // Rows draw their bullets with the same ellipse sprite the money tree uses for reached
            // levels.
            ItemRow.bulletSprite = ellipseSprite;
            Menu.leftKeyBar = new SpriteSequence(confirmSprite);
            Menu.rightKeyBar = new SpriteSequence(backSprite);
        }
    }

    /**
     * Rebuilds the options menu from scratch, so each call shows GameCanvas.options as they
     * currently are. It runs before options are shown and after a new or resumed game.
     */
    private void buildOptionsMenu() {
        Vector items = new Vector();
        items.addElement(Engine.texts[31]);
        String[] labels = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            labels[i] = (String) items.elementAt(i);
        }
        // The labels are kept on GameCanvas so onMenuEvent and the sound prompt can refresh a
        // toggle by its index.
        GameCanvas.optionLabels = labels;
        (optionsMenu = new Menu(Main.instance.canvas)).setItems(Engine.texts[17], null, GameCanvas.optionLabels, true, 0, this);
        int count = GameCanvas.optionLabels.length;
        optionsMenu.itemChecked = new boolean[count];
        for (int i = 0; i < count; i++) {
            // Identity comparison, so only the exact String objects from Engine.texts match. That
            // holds here because the labels were copied from that array.
            if (GameCanvas.optionLabels[i] == Engine.texts[31] || GameCanvas.optionLabels[i] == Engine.texts[33]) {
                optionsMenu.setItemChecked(i, GameCanvas.optionLabels[i], GameCanvas.options[i]);
                optionsMenu.itemEnabled[i] = false;
            }
        }
    }

    /**
     * Builds the dialogs that live for the whole session and loads the high-score table and
     * settings, then the options menu. Each record read has its own try, so a missing or
     * unreadable record leaves the defaults set above it.
     */
    public final void initMenus() {
        if (Engine.ignoreIdleOnLoad) {
            Engine.ignoreNextIdle = true;
        }
        playerName = Engine.texts[37];
        scoreNames = new String[2][10];
        scoreValues = new int[2][10];
        scoreLevels = new int[2][10];
        // Both tables start as ten empty entries, so a failed read below still leaves a complete
        // table.
        for (int i = 0; i < 10; i++) {
            scoreValues[0][i] = 0;
            scoreNames[0][i] = "- - -";
            scoreValues[1][i] = 0;
            scoreNames[1][i] = "- - -";
        }
        try {
            // hiscore layout: ten entries of int level, int value and UTF name for table 0, then
            // the last entered player name. addHighScore and commandAction write the same order.
            ByteArrayInputStream stream = new ByteArrayInputStream(Engine.loadRecord("hiscore"));
            DataInputStream input = new DataInputStream(stream);
            for (int i = 0; i < 10; i++) {
                scoreLevels[0][i] = input.readInt();
                scoreValues[0][i] = input.readInt();
                scoreNames[0][i] = input.readUTF();
            }
            playerName = input.readUTF();
            input.close();
        } catch (Exception e) {}
        // Sprites must exist before the menus below, which take their icons from them.
        loadSprites();
        mainMenu = new Menu(Main.instance.canvas);
        buyMenu = new Menu(Main.instance.canvas);
        soundPrompt = new Menu(Main.instance.canvas);
        // The sound prompt offers texts[138] and texts[139]; onMenuEvent turns sound on when its
        // selection is 0.
        soundPrompt.setItems(Engine.texts[133], null, new String[]{Engine.texts[138], Engine.texts[139]}, true, 0, this);
        soundPrompt.setSoftKey((byte) 1, false);
        (chequeMenu = new Menu(Main.instance.canvas)).setBottomAligned(true);
        chequeMenu.setItems(null, null, new String[]{Engine.texts[24], Engine.texts[213]}, true, 0, this);
        chequeMenu.setSoftKey((byte) 1, false);
        (profileCreateDialog = new Menu(Main.instance.canvas)).extraPadding = 0;
        profileCreateDialog.setMessage(Engine.texts[175], Engine.texts[252], this, true);
        profileCreateDialog.setParent(this, ItemListener.canvas);
        profileCreateDialog.scrollable = true;
        profileCreateDialog.subMenu = new Menu(Main.instance.canvas);
        profileCreateDialog.subMenu.setItems(null, null, new String[]{" "}, true, 0, this);
        profileCreateDialog.subMenu.itemHeight = Engine.percentOfHeight(100);
        profileCreateDialog.subMenu.parentMenu = null;
        profileCreateDialog.subMenu.hidden = true;
        profileCreateDialog.setSoftKey((byte) 0, true);
        profileCreateDialog.setSoftKey((byte) 1, false);
        (avatarMenu = new Menu(Main.instance.canvas)).setSoftKey((byte) 0, true);
        avatarMenu.setSoftKey((byte) 1, true);
        avatarMenu.reset();
        (newProfilePrompt = new Menu(Main.instance.canvas)).setMessage(Engine.getText(171), Engine.getText(256), this, true);
        newProfilePrompt.setSoftKey((byte) 0, true);
        avatarMenu.setItems(Engine.texts[235], null, new String[]{Engine.texts[237], Engine.texts[236]}, true, 0, this);
        (avatarInfo = new Menu(Main.instance.canvas)).setSoftKey((byte) 1, true);
        helpMenu = new Menu(Main.instance.canvas);
        helpMenu.setItems(Engine.texts[18], null, new String[]{Engine.texts[27], Engine.texts[28], Engine.texts[29], Engine.texts[30]}, true, 0, this);
        try {
            // settings is a single byte whose bit i holds option i, e.g. 5 means options 0 and 2
            // are on. Leaving the options menu writes the same bits.
            byte[] data = Engine.loadRecord("settings");
            for (int i = 0; i < 3; i++) {
                GameCanvas.options[i] = (data[0] & 1 << i) != 0;
            }
        } catch (Exception e) {}
        buildOptionsMenu();
    }

    public final void releaseBarImage() {
        barImage = null;
    }

    /**
     * Configures the round from text flags and builds the in-game rows. Every step is inside one
     * try, so a failure part way leaves the later fields (rows, tree height, pack ids) unset. It
     * reads labelPanelSprite and rowHeight, so loadSprites must run first.
     */
    public final void loadGame() {
        try {
            try {
                // texts[11] selects the timer art and timerStyle. Any other value leaves
                // timerSprite as it was.
                if (Engine.texts[11].equals("0")) {
                    timerSprite = new SpriteSequence("timer");
                    timerStyle = 0;
                } else if (Engine.texts[11].equals("1")) {
                    timerSprite = new SpriteSequence("int_timer");
                    timerStyle = 1;
                } else if (Engine.texts[11].equals("2")) {
                    timerSprite = new SpriteSequence("timer_classic");
                    timerStyle = 2;
                }
            } catch (Exception e) {}
            lifelineCount = 3;
            lifelineMode = 0;
            lifelinesEnabled = false;
            extraLifelineLevel = 0;
            // texts[6] equal to "1" adds a fourth lifeline. texts[7] picks its behaviour and, in
            // mode 0, texts[8] gives the level at which it unlocks.
            if (Engine.texts[6].equals("1")) {
                lifelineCount = 4;
                lifelinesEnabled = true;
                switch (Integer.parseInt(Engine.texts[7])) {
                    case 0:
                        lifelineMode = 0;
                        extraLifelineLevel = Integer.parseInt(Engine.texts[8]);
                        break;
                    case 1:
                        lifelineMode = 1;
                        useExtraLifeline = false;
                        break;
                    default:
                        break;
                }
            }
            try {
                // Lifeline sprites are built only once; later calls keep the existing array even
                // if the lifeline count would now differ.
                if (lifelines == null) {
                    String suffix = "";
                    // texts[13] equal to "1" loads the "_classic" variants of the lifeline images.
                    if (Engine.texts[13].equals("1")) {
                        suffix = "_classic";
                    }
                    lifelines = new SpriteSequence[lifelineCount];
                    for (int i = 0; i < 3; i++) {
                        lifelines[i] = new SpriteSequence(new StringBuffer().append("lifeline").append(i).append(suffix).toString());
                    }
                    useExtraLifeline = false;
                    if (lifelinesEnabled) {
                        switch (lifelineMode) {
                            case 0:
                                lifelines[3] = new SpriteSequence(new StringBuffer().append("lifeline3").append(suffix).toString());
                                break;
                            case 1:
                                lifelines[3] = new SpriteSequence(new StringBuffer().append("lifeline4").append(suffix).toString());
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception e) {}
            // Each level name comes from text 54 + i with the currency text filled in, for all 16
            // slots including the final round.
            for (int i = 0; i < levelNames.length; i++) {
                levelNames[i] = Engine.format(i + 54, new String[]{Engine.texts[53]});
            }
            endScreenItems = new ItemRow[2];
            endScreenItems[0] = new ItemRow(null, null, 0, 0, 0, ItemRow.TYPE_BUTTON, 0, this);
            endScreenItems[1] = new ItemRow(null, null, 0, 0, 2, ItemRow.TYPE_BUTTON, 0, this);
            mainRows = new ItemRow[5];
            int rowIndex = 0;
            // Stacks the four answers above the soft-key panel with 4-pixel gaps. For screenHeight
            // 320, a 20-pixel panel and rowHeight 30: 320 - 20 - 4 * 34 + 4 - 8 = 160, so the rows
            // sit at 160, 194, 228 and 262.
            int answersTop = screenHeight - labelPanelSprite.getHeight() - answerLozenges.length * (rowHeight + 4) + 4 - 8;
            for (int i = 0; i < 4; i++) {
                answerLozenges[i] = new ItemRow(null, null, 0, answersTop + (rowHeight + 4) * i, 1, ItemRow.TYPE_BUTTON, 0, this);
                mainRows[rowIndex] = answerLozenges[i];
                rowIndex++;
            }
            // The question area starts 8 pixels below the timer and ends 8 pixels above the first
            // answer row.
            int questionTop = timerSprite.getHeight() + 4 + 1 + 3;
            questionRow = new ItemRow(null, null, 0, questionTop, 0, ItemRow.TYPE_TEXT, answersTop - questionTop - 8, this);
            mainRows[4] = questionRow;
            // The overflow row reaches from questionTop to 2 pixels above the soft-key panel,
            // covering the space the answers would use.
            overflowRow = new ItemRow(null, null, 0, questionTop, 0, ItemRow.TYPE_TEXT, screenHeight - labelPanelSprite.getHeight() - questionTop - 2, this);
            overflowRow.setAnimState((byte) 0);
            overflowRows = new ItemRow[1];
            overflowRows[0] = overflowRow;
            // Centres the lifeline icons vertically against the timer; the +1 here and the
            // decrement below cancel out.
            lifelineTop = 1 + (timerSprite.getHeight() - lifelines[0].getHeight()) / 2;
            lifelineTop--;
            if (Engine.texts[234].equals("1")) {
                prefixNumbers = true;
            }
            if (Engine.texts[12].equals("0")) {
                treeStyle = 0;
            } else {
                treeStyle = 1;
            }
            // Only tree style 0 has the highlight row and the pointer image; drawMoneyTree and the
            // tree height both depend on this.
            if (treeStyle == 0) {
                treeHighlightRow = new ItemRow(null, "", 0, questionTop, 0, ItemRow.TYPE_BUTTON, 0, this);
                treeHighlightRow.setAnimState((byte) 1);
                pointerImage = new Sprite(Engine.loadResource(65607));
            }
            if (treeStyle == 0) {
                int gap;
                // Rows are 4 pixels apart only for a 12-question tree.
                if (questionCount == 12) {
                    gap = 4;
                } else {
                    gap = 0;
                }
                // Example: treeHighlightRow height 10, 15 questions, lifeline height 20 and
                // lifelineTop 3 give 10 * 15 - 1 + 20 + 3 = 172 pixels.
                treeHeight = (treeHighlightRow.getHeight() + gap) * questionCount - 1 + lifelines[0].getHeight() + lifelineTop;
            } else {
                // Style 1 uses fixed 10-pixel rows instead of the highlight row's height.
                treeHeight = 10 * questionCount - 1 + lifelines[0].getHeight() + lifelineTop;
            }
            if (treeHeight >= screenHeight) {
                treeScrollable = true;
            }
            // Pack ids must be loaded before any question is drawn, since loadQuestion filters on
            // them.
            loadPackIds();
        } catch (Exception e) {}
        System.gc();
    }

    /**
     * Places the two result rows (level name and score) vertically. compact is used for the
     * left-aligned screen after a win; the non-compact layout spreads the rows over thirds of the
     * screen.
     */
    private void layoutResultRows(boolean compact) {
        // Shift binds after addition, so this is (fontHeight + rowHeight + 1) * 2. With font
        // height 12 and rows 30 that is 86.
        int blockHeight = Fonts.fontHeight(0) + ItemRow.spriteSheet.getHeight() + 1 << 1;
        int gap;
        int top;
        if (compact) {
            if (winResultShown) {
                gap = (screenHeight - blockHeight - Fonts.fontHeight(0)) / 4;
                top = Fonts.fontHeight(0) << 2;
            } else {
                // Reads as top = ((gap + fontHeight) << 1) + 2, with gap first set to a quarter of
                // the height left over.
                top = ((gap = (screenHeight - blockHeight - Fonts.fontHeight(0)) / 4) + Fonts.fontHeight(0) << 1) + 2;
            }
        } else {
            // With screenHeight 320 and the 86 above: gap = 78 and top = 91, so the level name
            // goes at 68.
            top = (gap = (screenHeight - blockHeight) / 3) + Fonts.fontHeight(0) + 1;
        }
        if (compact) {
            endScreenItems[0].setPosition(0, top - 16);
        } else {
            endScreenItems[0].setPosition(0, top - 23);
        }
        // Continuing the example: bottom = 91 + 30 + 78 + 12 + 1 = 212, so the score row goes to
        // 224 in the full layout.
        int bottom = top + (ItemRow.spriteSheet.getHeight() + gap + Fonts.fontHeight(0) + 1);
        if (winResultShown) {
            // On the left-aligned screen the score row sits three text lines above the bottom
            // edge, whatever the computed layout.
            endScreenItems[1].setPosition(0, GameCanvas.screenHeight - Fonts.fontHeight(0) * 3);
            return;
        }
        if (compact) {
            endScreenItems[1].setPosition(0, bottom);
            return;
        }
        endScreenItems[1].setPosition(0, bottom + 12);
    }

    public final void activate() {
        needsRepaint = true;
    }

    public final void setActive(boolean visible) {}

    /**
     * Rebuilds the main-menu items from demo state and application properties, then the profile
     * submenu. It also resets gameState to 0 and clears pending dialogs, so update() keeps showing
     * the main menu.
     */
    public final void buildMainMenu() {
        pendingDialog = null;
        pendingPrompt = null;
        pendingNotice = null;
        gameState = 0;
        Vector items = new Vector();
        // Demo builds show texts[259] and an upper-cased texts[261] in place of texts[25]. The
        // upper-casing replaces the shared entry, so onMenuEvent's identity check against
        // texts[261] still matches the label passed here.
        if (DemoManager.isDemo()) {
            items.addElement(Engine.texts[259]);
            Engine.texts[261] = Engine.texts[261].toUpperCase();
            items.addElement(Engine.texts[261]);
        }
        if (!DemoManager.isDemo()) {
            items.addElement(Engine.texts[25]);
        }
        String upsellEnabled = null;
        int wapType = 0;
        String wapTypeValue;
        // The WAP-type property is read as an integer here. Integer.parseInt throws on a
        // non-numeric value, so onMenuEvent's values "push" and "non-push" are read as type 2.
        if ((wapTypeValue = Engine.appProperty("Glu-Wap-Type")) != null) {
            if (wapTypeValue.equals("push") || wapTypeValue.equals("non-push")) {
                wapTypeValue = "2";
            }
            wapType = Integer.parseInt(wapTypeValue);
        }
        upsellEnabled = Engine.appProperty("Glu-Upsell-Enabled");
        String upsellUrlValue;
        if ((upsellUrlValue = Engine.appProperty("Glu-Upsell-URL")) != null) {
            upsellUrl = upsellUrlValue;
        }
        // The upsell entry needs WAP type 2, the upsell flag "true" and a URL.
        if (wapType == 2 && "true".equals(upsellEnabled) && upsellUrl != null) {
            items.addElement(Engine.texts[109]);
        }
        String moreQuestions = Engine.appProperty("Glu-More-Questions-Enabled");
        String unlockUrl = Engine.appProperty("GLU-unlock-URL");
        String unlockStatusUrl = Engine.appProperty("GLU-unlock-status-URL");
        // The unlock entry needs both unlock URLs, progressLevel below 3, WAP type 2 and the
        // more-questions flag "true".
        if (unlockUrl != null && unlockStatusUrl != null && progressLevel < 3 && wapType == 2 && moreQuestions != null && moreQuestions.equals("true")) {
            items.addElement(Engine.texts[106]);
        }
        items.addElement(Engine.texts[172]);
        items.addElement(Engine.texts[15]);
        items.addElement(Engine.texts[17]);
        items.addElement(Engine.texts[18]);
        items.addElement(Engine.texts[19]);
        items.addElement(Engine.texts[20]);
        String[] labels = new String[items.size()];
        for (int j = 0; j < labels.length; j++) {
            labels[j] = (String) items.elementAt(j);
        }
        int shift;
        if (DemoManager.isDemo()) {
            shift = 0;
        } else {
            shift = 10;
        }
        mainMenu.setItems(null, null, labels, true, 0 - shift, this);
        // Flagged rows are found by comparing each row's first line with the label text.
        if (moreQuestions != null && moreQuestions.equals("true")) {
            for (int j = 0; j < mainMenu.items.length; j++) {
                if (mainMenu.items[j].lines[0].equals(Engine.texts[106])) {
                    mainMenu.items[j].focused = true;
                }
            }
        }
        if (upsellEnabled != null && upsellEnabled.equals("true")) {
            for (int j = 0; j < mainMenu.items.length; j++) {
                if (mainMenu.items[j].lines[0].equals(Engine.texts[109])) {
                    mainMenu.items[j].focused = true;
                }
            }
        }
        Engine.initMainMenu();
        // Demo mode 1 fills the buy menu; mode 2 disables the first main-menu item.
        if (DemoManager.mode == 1) {
            buyMenu.setText(Engine.texts[259], Engine.texts[260], this);
        } else if (DemoManager.mode == 2) {
            mainMenu.itemEnabled[0] = false;
        }
        Vector profileItems = new Vector();
        profileItems.addElement(Engine.texts[178]);
        profileItems.addElement(Engine.texts[215]);
        profileItems.addElement(Engine.texts[250]);
        profileItems.addElement(Engine.texts[181]);
        String[] profileLabels = new String[profileItems.size()];
        for (int j = 0; j < profileLabels.length; j++) {
            profileLabels[j] = (String) profileItems.elementAt(j);
        }
        // Profile submenu with four items; onMenuEvent dispatches on these labels by identity.
        profileMenu = new Menu(Main.instance.canvas);
        profileMenu.setItems(Engine.texts[172], null, profileLabels, true, 0, this);
        profileMenu.setParent(mainMenu, ItemListener.canvas);
        profileMenu.setSoftKey((byte) 0, true);
        profileMenu.setSoftKey((byte) 1, true);
    }

    /**
     * Picks the music track for the current state. Outside the phone call and audience poll it
     * depends on whether the first safe level is reached and whether the game is won. The phone
     * call's reply (phase 2) and the poll have their own tracks.
     */
    private void playLevelMusic() {
        if (gameState != 6 && gameState != 7) {
            // From the first safe level on (not counting the final round), music plays only in
            // states 1, 2, 5 and 9 before a win. Below it, or in the final round, track 1 plays
            // unless the game is won, in which case track 8 plays.
            if (currentLevel >= safeLevels[0] && currentLevel != 15) {
                if ((gameState == 1 || gameState == 2 || gameState == 5 || gameState == 9) && currentLevel <= questionCount && !wonGame) {
                    GameCanvas.playSound(3, 2);
                }
                return;
            }
            if (!wonGame) {
                if (currentLevel == 15) {
                    GameCanvas.playSound(3, 1);
                    return;
                }
                GameCanvas.playSound(3, 1);
                return;
            }
            GameCanvas.playSound(3, 8);
            return;
        }
        // During the phone call phase 2 gets track 1; everything else in states 6 and 7 gets track
        // 7.
        if (gameState == 6 && phase == 2) {
            GameCanvas.playSound(3, 1);
            return;
        }
        GameCanvas.playSound(3, 7);
    }

    /**
     * Prepares a question at the given level. It clears cheque resources, sets the time limit,
     * updates the extra lifeline, draws a question through loadQuestion and fills the answer rows,
     * shuffled for the final round. Then it picks the overflow or normal row set, hides the
     * lozenges for their entrance and saves progress. The second parameter is not read.
     */
    private void startQuestion(int level, int unused) {
        hintedAnswer = -1;
        lostGame = false;
        endScreenImage = null;
        chequeSprite = null;
        chequeDigits = null;
        chequeGlyphs = null;
        glyphFlags = null;
        penSprite = null;
        glyphCount = 0;
        startSoundPlayed = false;
        Menu.touchHeld = false;
        Menu.touchMoved = false;
        String timerLeft;
        if ((timerLeft = Engine.appProperty("Glu-Timer-On-Left")) != null) {
            timerOnLeft = timerLeft.equals("true");
        }
        // Limits in milliseconds: levels 0-4 get 20 s, 5-10 get 30 s, 11 and up 40 s. Practice and
        // the final round override these below.
        if (level < 5) {
            timeLimit = 20000;
        } else if (level >= 5 && level <= 10) {
            timeLimit = 30000;
        } else {
            timeLimit = 40000;
        }
        currentLevel = level;
        // Mode 0 extra lifeline: locked (frame 3) below extraLifelineLevel and available (frame 0)
        // on reaching it. Once used (frame 2) it is never changed again.
        if (lifelinesEnabled && currentLevel < extraLifelineLevel && lifelineMode == 0 && lifelines[3].frame != 2) {
            lifelines[3].setFrame(3);
        } else if (lifelinesEnabled && currentLevel == extraLifelineLevel && lifelineMode == 0 && lifelines[3].frame != 2) {
            lifelines[3].setFrame(0);
        }
        // Practice plays the level equal to practiceCount with a 10-second limit, so with five
        // rounds it covers levels 0-4.
        if (practiceMode) {
            timeLimit = 10000;
            practiceCounterRow.setText(null, new StringBuffer().append(Engine.texts[224]).append(" ").append(practiceCount + 1).toString(), 0);
            level = currentLevel = practiceBase + practiceCount;
        }
        currentQuestion = loadQuestion(currentLevel, -1);
        answerChosen = new boolean[4];
        // Final round: each lozenge i gets a randomly chosen unused answer slot, and
        // correctOrder[slot] = i records where each answer went. Scoring then requires picking the
        // lozenges in the answers' file order.
        if (level == 15) {
            timeLimit = 20000;
            chosenOrder = new byte[answerLozenges.length];
            correctOrder = new byte[answerLozenges.length];
            chosenTexts = new String[answerLozenges.length];
            finalAnswerCount = 0;
            boolean[] taken = new boolean[4];
            for (int i = 0; i < 4; i++) {
                answerLetters[i] = new StringBuffer().append((char) (i + 65)).toString();
                // place answer i into a random free slot
                int skip = Engine.random(4 - i);
                int slot;
                // skip counts past that many free slots. On the first pass every slot is free, so
                // skip equals the slot index; later passes choose among the slots that are left.
                for (slot = 0; slot < 4; slot++) {
                    if (!taken[slot]) {
                        if (skip <= 0) {
                            break;
                        }
                        skip--;
                    }
                }
                // Example: if lozenges A-D draw slots 2, 0, 3, 1, correctOrder becomes {1, 3, 0,
                // 2}, so the winning picks are B, D, A, C.
                answerLozenges[i].setText(answerLetters[i], Question.answers[slot], 0);
                taken[slot] = true;
                correctOrder[slot] = (byte) i;
                answerChosen[i] = false;
            }
            // The title row is built once for the final round and centred in the space above the
            // question row.
            if (orderTitleRow == null) {
                orderTitleRow = new ItemRow(null, Engine.texts[97], 0, 0, 0, ItemRow.TYPE_BUTTON, 0, this);
                orderTitleRow.setPosition(0, (questionRow.y - orderTitleRow.height) / 2);
                orderTitleRow.setAnimState((byte) 1);
            }
        } else {
            // Regular questions show the answers in file order under the letters A-D.
            orderTitleRow = null;
            for (int i = 0; i < 4; i++) {
                answerLetters[i] = new StringBuffer().append((char) (i + 65)).toString();
                answerLozenges[i].setText(answerLetters[i], Question.answers[i], 0);
                // When Profiles.revealAnswers() is true outside practice, the correct lozenge's
                // prefix becomes "X".
                if (Profiles.revealAnswers() && i == currentQuestion.answerIndex && !practiceMode) {
                    answerLozenges[i].setText("X", Question.answers[i], 0);
                }
                answerChosen[i] = false;
            }
        }
        timeRemaining = timeLimit;
        questionRow.setText(null, currentQuestion.text, 0);
        overflowRow.setText(null, currentQuestion.text, 0);
        // If the wrapped question needs more lines than the row holds, the tall overflow row is
        // used, and state 1 waits for any key press before answering starts.
        if (questionRow.lines.length > questionRow.visibleLines) {
            useBottomRows = true;
            activeRows = overflowRows;
            gameState = 1;
            confirmKeyVisible = true;
        } else {
            useBottomRows = false;
            activeRows = mainRows;
            gameState = 2;
        }
        selectedIndex = defaultSelection();
        // Final-round rows only animate in. Other questions go through the one-by-one lozenge
        // entrance of state 15, which sets gameState itself.
        if (level == 15) {
            setRowsState((byte) 0);
        } else {
            hideLozenges();
        }
        timerStopped = false;
        saveProgress();
    }

    /**
     * Writes the resume record, named from texts[104], "save" and the profile name: byte level,
     * byte questionIndex, byte lifeline mask, int score, int savedScore, UTF packId.
     * resumeSavedGame reads it back in this order. Demo builds stop saving once the first safe
     * level is reached, and write errors are ignored.
     */
    private void saveProgress() {
        if (!DemoManager.isDemo() || currentLevel < safeLevels[0]) {
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(stream);
                output.writeByte(currentLevel);
                output.writeByte(questionIndex);
                byte available = 0;
                // Bit i is set while lifeline i can still be used (frame 0, or the locked frame
                // 3). A highlighted lifeline (frame 1) is first reset to 0 so it counts too.
                // Example: with three lifelines and only lifeline 1 used, the mask is 0b101 = 5.
                for (int i = 0; i < lifelines.length; i++) {
                    if (lifelines[i].frame == 1) {
                        lifelines[i].frame = 0;
                    }
                    if (lifelines[i].frame == 0 || lifelines[i].frame == 3) {
                        available |= 1 << i;
                    }
                }
                output.writeByte(available);
                output.writeInt(score);
                output.writeInt(savedScore);
                output.writeUTF(Engine.packId);
                Engine.saveRecord(new StringBuffer().append(Engine.texts[104]).append("save").append(Profiles.currentName()).toString(),
                        stream.toByteArray());
                output.close();
                Engine.saveProfile(0);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Returns true at the first character that is not a digit, comma, space or period. "1,000"
     * gives false, "1 MILLION" gives true, and an empty string gives false.
     */
    private static boolean hasNonNumeric(String text) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ((ch < '0' || ch > '9') && ch != ',' && ch != ' ' && ch != '.') {
                return true;
            }
        }
        return false;
    }

    /**
     * Raw key hook. While answering, it turns actions 16/64 and 128 into pressed confirm and menu
     * icons that update() releases after keyDelay frames. It also matches digit keys (keyCode -
     * 48) against the debug and cheat sequences.
     */
    public final void onKey(int keyCode, int action) {
        if (Engine.inputBlocked) {
            return;
        }
        // With touch input, a confirm press that is still pending swallows every key until
        // update() releases it.
        if (Engine.touchInput && confirmPressed) {
            return;
        }
        // Only on the game screen, and one icon press at a time: keyDelay must have run out first.
        if (gameState == 2 && keyDelay <= 0 && Engine.currentScreen == this) {
            if (action != Screen.KEY_FIRE && action != Screen.KEY_SOFT_LEFT) {
                if (action == Screen.KEY_SOFT_RIGHT) {
                    DemoManager.pauseStart = System.currentTimeMillis();
                    // The menu icon reacts only when the in-game menu is enabled and the pause
                    // menu is not already showing.
                    if (menuKeyVisible && !pauseShown) {
                        Engine.clearInput();
                        menuSprite.setFrame(1);
                        menuPressed = true;
                        keyDelay = 4;
                    }
                }
            } else {
                if (Engine.touchInput) {
                    Engine.releaseTouch();
                }
                confirmSprite.setFrame(1);
                confirmPressed = true;
                keyDelay = 4;
                // The confirm acts once, when update() releases the icon.
                Engine.pressedKeys &= ~action;
            }
        }
        // A wrong digit restarts the debug sequence without counting as its first digit. Finishing
        // the sequence switches debugMode.
        if (Engine.cheatsEnabled) {
            if (keyCode - 48 != debugCode[debugKeyIndex]) {
                debugKeyIndex = 0;
            } else {
                debugKeyIndex++;
                if (debugKeyIndex >= debugCode.length) {
                    debugKeyIndex = 0;
                    debugMode = !debugMode;
                }
            }
        }
        // The cheat sequence is tracked only while answering a regular question. Any key that does
        // not match resets it, so unrelated keys between the digits break the sequence.
        if (gameState == 2 && currentLevel != 15) {
            if (keyCode - 48 != cheatCode[cheatKeyIndex]) {
                cheatKeyIndex = 0;
                return;
            }
            cheatKeyIndex++;
            if (cheatKeyIndex >= cheatCode.length) {
                cheatKeyIndex = 0;
                // Moves the focus straight to the correct answer (index answerIndex + 5) and marks
                // the game as cheated, which keeps it out of scores and profile stats.
                setHighlighted(selectedIndex, false);
                selectedIndex = currentQuestion.answerIndex + 5;
                setHighlighted(selectedIndex, true);
                Engine.consumeKey(Screen.KEY_FIRE);
                cheated = true;
            }
        }
    }

    /**
     * Moves the focus forward through 0-8, wrapping after 8, until setHighlighted accepts an
     * index. If none does, the loop stops on the starting index, which was unhighlighted first and
     * stays unhighlighted.
     */
    private void selectNext() {
        int start = this.selectedIndex;
        setHighlighted(this.selectedIndex, false);
        do {
            this.selectedIndex++;
            if (this.selectedIndex > 8) {
                this.selectedIndex = 0;
            }
        } while (this.selectedIndex != start && !setHighlighted(this.selectedIndex, true));
    }

    /**
     * The name typed is already taken: the entry starts over and the prompt says so; its OK leads
     * back to the avatar menu.
     */
    public final void showNameError() {
        Engine.textInput.reset();
        Engine.setScreen(newProfilePrompt);
    }

    public final void showSoundPrompt() {
        Engine.setScreen(soundPrompt);
    }

    /**
     * Per-frame game step. It releases timed icon presses and opens the pause menu on request.
     * Otherwise it runs the logic for gameState once the active rows have settled, then animates
     * the rows and, when a set has just finished hiding or showing, installs the next row set or
     * prepares the answering screen.
     */
    public final void update() {
        needsRepaint = true;
        clickGuard = false;
        // State 0 only keeps the main menu showing, loading the background first if needed.
        if (gameState == 0) {
            if (background == null) {
                loadBackground();
            }
            Engine.setScreen(mainMenu);
            return;
        }
        // After keyDelay frames the pressed confirm icon is released and KEY_FIRE is added to
        // Engine.pressedKeys; with touch input the whole value is set to KEY_FIRE instead.
        if (confirmPressed && --keyDelay <= 0) {
            confirmSprite.setFrame(0);
            Engine.pressedKeys |= Screen.KEY_FIRE;
            if (Engine.touchInput) {
                Engine.releaseTouch();
                Engine.pressedKeys = Screen.KEY_FIRE;
            }
            confirmPressed = false;
        }
        // A released menu icon requests the pause menu in this same frame through openPause.
        if (menuPressed && --keyDelay <= 0) {
            menuSprite.setFrame(0);
            openPause = true;
            menuPressed = false;
        }
        // Key 128 or a released menu icon skips all state logic and goes to the pause block at the
        // end.
        if (!Engine.consumeKey(Screen.KEY_SOFT_RIGHT) && !openPause) {
            // Lozenge entrance: once the current lozenge's sprite is on its last frame, it is
            // switched to state 0 and the next one is checked. After the fourth, the round moves
            // to state 1 or 2 using the same overflow test as startQuestion.
            if (gameState == 15 && answerLozenges[revealIndex].sprite.frame >= answerLozenges[revealIndex].sprite.frames.length - 1) {
                answerLozenges[revealIndex].setAnimState((byte) 0);
                if (++revealIndex >= answerLozenges.length) {
                    if (questionRow.lines.length > questionRow.visibleLines) {
                        gameState = 1;
                    } else {
                        gameState = 2;
                    }
                }
            }
            // Until the active rows have all reached a resting state, the frame only repaints;
            // this keeps state logic from running during an animation.
            if (!rowsShown && !rowsHidden) {
                needsRepaint = true;
            } else {
                // The clock runs in every state except 5, 6 and 7 and while not stopped. It counts
                // 50 ms per frame unless frameStep gives the real step.
                if (!timerStopped && gameState != 7 && gameState != 6 && gameState != 5 && timeRemaining > 0) {
                    timeRemaining -= frameStep == -1 ? 50 : frameStep;
                    if (timerStyle == 1) {
                        needsRepaint = true;
                    }
                }
                // Overflow question: once any key has been pressed, the tall row is
                // hidden. The hidden-rows handling below then shows the answer rows for state 2.
                if (gameState == 1) {
                    if (Engine.consumeAnyKey()) {
                        setRowsState((byte) 6);
                        Engine.clearInput();
                        gameState = 2;
                    }
                } else if (gameState == 6) {
                    // phone-a-friend conversation
                    for (int i = 0; i < 4; i++) {
                        setHighlighted(i + 5, false);
                    }
                    // Phase 0 shows texts[48] after 10 frames and then waits 20 plus
                    // Engine.random(10) frames. Phase 1 chooses the friend's reply. Phases 2 and 3
                    // each hold for 20 frames before answering resumes.
                    if (--phaseTicks <= 0) {
                        if (phase == 0) {
                            questionRow.setText(null, Engine.texts[48], 0);
                            phaseTicks = 20 + Engine.random(10);
                            phase = 1;
                        } else if (phase == 1) {
                            StringBuffer buffer = new StringBuffer();
                            int roll = Engine.random(100);
                            String answerText;
                            // Above level 7, a roll below 15 (phoneOdds[1] + phoneOdds[2]) gives
                            // the unsure reply, text 123, where a second roll below 10 names the
                            // correct letter and any other names the decoy. Example: level 9,
                            // rolls 12 then 40 give the decoy letter. Otherwise the correct letter
                            // is given with text 120.
                            if (roll < phoneOdds[1] + phoneOdds[2] && currentLevel > 7) {
                                if (Engine.random(100) < phoneWrongOdds[0]) {
                                    // 65 is 'A', so answer indices 0-3 become the letters A-D.
                                    buffer.append((char) (65 + currentQuestion.answerIndex));
                                    hintedAnswer = currentQuestion.answerIndex;
                                } else {
                                    buffer.append((char) (65 + currentQuestion.decoyIndex));
                                    hintedAnswer = currentQuestion.decoyIndex;
                                }
                                answerText = Engine.format(123, new String[]{buffer.toString()});
                            } else {
                                buffer.append((char) (65 + currentQuestion.answerIndex));
                                answerText = Engine.format(120, new String[]{buffer.toString()});
                                hintedAnswer = currentQuestion.answerIndex;
                            }
                            questionRow.setText(null, answerText, 0);
                            phaseTicks = 20;
                            phase = 2;
                            confirmKeyVisible = true;
                        } else if (phase == 2) {
                            phaseTicks = 20;
                            phase = 3;
                        } else if (phase == 3) {
                            gameState = 2;
                            questionRow.setText(null, currentQuestion.text, 0);
                            Engine.clearInput();
                            // Marks the lifeline that started this call as used: the regular phone
                            // (index 2), or index 3 when it was mode 1's extra call.
                            if (!useExtraLifeline) {
                                this.lifelines[2].setFrame(2);
                            } else {
                                this.lifelines[3].setFrame(2);
                                useExtraLifeline = false;
                            }
                            this.selectedIndex = defaultSelection();
                            setHighlighted(this.selectedIndex, true);
                            playLevelMusic();
                        }
                    }
                } else if (gameState == 2) {
                    // In the final round, running out of time ends picking. The reveal starts at
                    // phase 2, which hides the rows and shows the result with the score as it
                    // stands.
                    if (currentLevel == 15 && timeRemaining <= 0) {
                        orderTicks = 0;
                        phase = 2;
                        revealIndex = 0;
                        timerStopped = true;
                        confirmKeyVisible = false;
                        gameState = 14;
                        finalAnswerCount = 0;
                        GameCanvas.playSound(3, 6);
                    } else if ((timeRemaining <= 0 || timeRemaining > timeLimit / 4) && !timerStopped && timeRemaining <= 0) {
                        timeRemaining = 0;
                        timerStopped = true;
                        gameState = 3;
                        countdownTicks = 5;
                        confirmKeyVisible = false;
                        this.selectedIndex = -1;
                        phase = 2;
                        return;
                    }
                    // Bit 4 while on a lifeline, or bit 1 anywhere, steps the focus back, wrapping
                    // from 0 to 8 and skipping indices setHighlighted refuses. Bit 8 while on a
                    // lifeline, or bit 2 anywhere, steps forward through selectNext.
                    if (Engine.consumeKey(Screen.KEY_LEFT) && this.selectedIndex < 4 || Engine.consumeKey(Screen.KEY_UP)) {
                        int start = this.selectedIndex;
                        setHighlighted(this.selectedIndex, false);
                        do {
                            this.selectedIndex--;
                            if (this.selectedIndex < 0) {
                                this.selectedIndex = 8;
                            }
                        } while (this.selectedIndex != start && !setHighlighted(this.selectedIndex, true));
                    } else if (Engine.consumeKey(Screen.KEY_RIGHT) && this.selectedIndex < 4 || Engine.consumeKey(Screen.KEY_DOWN)) {
                        selectNext();
                    }
                    // A confirm (16 or 64, ignored while 16384 is also reported) acts on the
                    // focused item.
                    if (!Engine.consumeKey(16384) && (Engine.consumeKey(Screen.KEY_FIRE) || Engine.consumeKey(Screen.KEY_SOFT_LEFT))) {
                        // Index 2, phone a friend: enters state 6 at phase 0, picks a random
                        // friend and clears pending key presses so the call starts without a
                        // leftover key.
                        if (this.selectedIndex == 2) {
                            clickGuard = true;
                            askCounter = 0;
                            phoneFriend = 0;
                            clickGuard = false;
                            gameState = 6;
                            questionRow.setText(null, Engine.texts[198], 0);
                            phase = 0;
                            phaseTicks = 10;
                            phoneFriend = Engine.randomIndex(3);
                            confirmKeyVisible = false;
                            GameCanvas.playSound(3, 11);
                            Engine.setScreen(this);
                            resetKeyState();
                            Engine.clearInput();
                        } else if (this.selectedIndex == 1) {
                            // Index 1 hands over to state 18, which removes two wrong answers on
                            // the next frame.
                            // Like the other lifelines it cancels the pending confirm-icon press,
                            // which would otherwise lock in the answer focused after the removal.
                            resetKeyState();
                            gameState = 18;
                        } else if (this.selectedIndex == 0) {
                            // ask the audience
                            setRowsState((byte) 6);
                            try {
                                // The bar image is loaded only for the poll and set to null again
                                // when the poll closes.
                                barImage = new Sprite("bar.png");
                            } catch (Exception e) {}
                            // Counts the answers still on screen; after fifty-fifty there are two.
                            int answerCount = 4;
                            for (int i = 0; i < answerPercents.length; i++) {
                                if (answerLozenges[i].prefix == null) {
                                    answerCount--;
                                }
                                answerPercents[i] = 0;
                            }
                            // The correct answer starts with 70 * (questionCount - level) /
                            // questionCount percent: 70 at level 0 and 23 at level 10 of 15, so
                            // the crowd is less sure on later questions.
                            answerPercents[currentQuestion.answerIndex] = 70 * (questionCount - currentLevel) / questionCount;
                            // Every visible answer, the correct one included,
                            // gets a random part of share; what is left is spread evenly and any
                            // remainder goes to the correct answer, so the four values always add
                            // up to 100. Example at level 0 with four answers: 70 leaves 30 and
                            // share 7; parts 3, 5, 1 and 6 leave 15; an even 3 each leaves 3.
                            int remaining = 100 - answerPercents[currentQuestion.answerIndex];
                            int share = remaining / answerCount;
                            for (int i = 0; i < answerPercents.length; i++) {
                                int part = 0;
                                if (answerLozenges[i].prefix != null) {
                                    part = Engine.random(share);
                                    answerPercents[i] += part;
                                }
                                remaining -= part;
                            }
                            int even = remaining / answerCount;
                            for (int i = 0; i < answerPercents.length; i++) {
                                if (answerLozenges[i].prefix != null) {
                                    answerPercents[i] += even;
                                    remaining -= even;
                                }
                            }
                            // Example continued, with the correct answer having drawn 3: it
                            // ends at 70 + 3 + 3 + 3 = 79, and the others at 8, 4 and 9, for a
                            // total of 100.
                            answerPercents[currentQuestion.answerIndex] += remaining;
                            displayedPercents = new int[4];
                            clearBars();
                            // The poll starts at phase 0 and waits 15 frames before the bars begin
                            // to grow.
                            phase = 0;
                            countdown = 15;
                            confirmKeyVisible = false;
                            this.delayTicks = 5;
                            resetKeyState();
                            gameState = 7;
                        } else if (this.selectedIndex == 3) {
                            switch (lifelineMode) {
                                case 0:
                                    // switch the question
                                    hintedAnswer = -1;
                                    // Mode 0 swaps the question: a new one is drawn for the same
                                    // level with the clock reset, and the answer rows run their
                                    // entrance again through hideLozenges.
                                    this.lifelines[3].setFrame(2);
                                    hideLozenges();
                                    phase = 0;
                                    countdown = 15;
                                    confirmKeyVisible = false;
                                    timeRemaining = timeLimit;
                                    resetKeyState();
                                    currentQuestion = loadQuestion(currentLevel, -1);
                                    questionRow.setText(null, currentQuestion.text, 0);
                                    for (int i = 0; i < 4; i++) {
                                        answerLozenges[i].setText(answerLetters[i], Question.answers[i], 0);
                                        if (Profiles.revealAnswers() && i == currentQuestion.answerIndex && !practiceMode) {
                                            answerLozenges[i].setText("X", Question.answers[i], 0);
                                        }
                                    }
                                    this.selectedIndex = defaultSelection();
                                    break;
                                case 1:
                                    // Mode 1 runs a second phone call; useExtraLifeline makes
                                    // phase 3 mark lifeline 3 as used rather than 2.
                                    useExtraLifeline = true;
                                    phoneFriend = Engine.randomIndex(3);
                                    questionRow.setText(null, Engine.texts[48], 0);
                                    phase = 0;
                                    phaseTicks = 10;
                                    gameState = 6;
                                    resetKeyState();
                                    Engine.clearInput();
                                    break;
                                default:
                                    break;
                            }
                        } else if (this.selectedIndex == 4) {
                            // Confirming on the question row replays the overflow scroll by hiding
                            // the answers and returning to state 1.
                            setRowsState((byte) 6);
                            gameState = 1;
                        } else if (this.selectedIndex >= 5) {
                            int answer = this.selectedIndex - 5;
                            if (currentLevel == 15) {
                                // Once three lozenges have been picked, the focused one is also
                                // marked as chosen.
                                if (gameState != 14 && finalAnswerCount >= answerLozenges.length - 1) {
                                    answerLozenges[answer].setAnimState((byte) 3);
                                }
                                // The first press on a lozenge records it at the next position and
                                // moves the focus on, skipping the question row. The fourth pick
                                // starts the reveal in state 14 after 5 frames and stops the
                                // clock.
                                if (!answerChosen[answer]) {
                                    chosenOrder[finalAnswerCount] = (byte) answer;
                                    chosenTexts[finalAnswerCount] = answerLozenges[answer].lines[0];
                                    answerChosen[answer] = true;
                                    finalAnswerCount++;
                                    selectNext();
                                    if (this.selectedIndex == 4) {
                                        selectNext();
                                    }
                                    answerLozenges[answer].setAnimState((byte) 3);
                                    if (finalAnswerCount >= answerLozenges.length) {
                                        int last = this.selectedIndex - 5;
                                        answerLozenges[last].setAnimState((byte) 3);
                                        orderTicks = 5;
                                        phase = 0;
                                        revealIndex = 0;
                                        timerStopped = true;
                                        confirmKeyVisible = false;
                                        gameState = 14;
                                    }
                                } else {
                                    answerLozenges[answer].setAnimState((byte) 3);
                                }
                                Menu.touchMoved = false;
                                Menu.touchHeld = false;
                            } else if (answerLozenges[answer].prefix != null) {
                                Engine.randomIndex(100);
                                Integer.parseInt(Engine.texts[91]);
                                lockInAnswer();
                                Menu.touchMoved = false;
                                Menu.touchHeld = false;
                            }
                        }
                        Engine.clearInput();
                        answerLocked = false;
                    }
                } else if (gameState == 14) {
                    // reveal of the final ordering question
                    for (int i = 0; i < answerLozenges.length; i++) {
                        // Keeps repainting while any lozenge is in state 6.
                        if (answerLozenges[i].animState == 6) {
                            needsRepaint = true;
                        }
                    }
                    // Phase order after a completed pick: 0 waits, 4 rewrites the rows into the
                    // correct order, 5 waits until every row is shown, 1 marks each correct
                    // position, 2 hides the rows and 3 shows the result.
                    if (phase == 0) {
                        if (--orderTicks <= 0) {
                            orderTicks = 4;
                            phase = 4;
                        }
                    } else if (phase == 1) {
                        if (--orderTicks <= 0) {
                            orderTicks = 4;
                            // One position every 4 frames: a row turns to state 5 when the
                            // player's pick for that position was right.
                            if (correctOrder[revealIndex] == chosenOrder[revealIndex]) {
                                answerLozenges[revealIndex].setAnimState((byte) 5);
                            }
                            if (++revealIndex >= answerLozenges.length) {
                                // Scoring: 1000 per correct position. All four right replaces that
                                // total with 5000 plus up to 2000 for time left, e.g. 10 of 20
                                // seconds left gives 6000. None right sets the score to 0.
                                boolean allCorrect = true;
                                for (int i = 0; i < answerLozenges.length; i++) {
                                    if (correctOrder[i] == chosenOrder[i]) {
                                        score += 1000;
                                    }
                                }
                                for (int i = 0; i < answerLozenges.length; i++) {
                                    if (correctOrder[i] != chosenOrder[i]) {
                                        allCorrect = false;
                                        break;
                                    }
                                }
                                if (allCorrect) {
                                    score = 5000;
                                    score += 2000 * timeRemaining / timeLimit;
                                    orderTicks = 30;
                                    GameCanvas.playSound(3, 5);
                                } else if (score >= 1000) {
                                    orderTicks = 30;
                                    GameCanvas.playSound(3, 5);
                                } else {
                                    score = 0;
                                    orderTicks = 40;
                                    GameCanvas.playSound(3, 6);
                                }
                                phase = 2;
                            }
                        }
                    } else if (phase == 2) {
                        if (--orderTicks <= 0) {
                            setRowsState((byte) 6);
                            phase = 3;
                            orderTicks = 5;
                        }
                    } else if (phase == 3) {
                        if (--orderTicks <= 0) {
                            chosenTexts = null;
                            orderResultDialog = new Menu(Main.instance.canvas);
                            // Score 0 shows texts[100]; otherwise text 99 is shown with the score
                            // filled in.
                            if (score == 0) {
                                orderResultDialog.setMessage(Engine.texts[97], Engine.texts[100], this, true);
                            } else {
                                orderResultDialog.setMessage(Engine.texts[97],
                                        Engine.format(99, new String[]{new StringBuffer().append("").append(score).toString()}),
                                        this, true);
                            }
                            // The profile's best final score is raised only when the cheat was not
                            // used.
                            if (!cheated && score > Profiles.bestOrderScore[Profiles.current]) {
                                Profiles.bestOrderScore[Profiles.current] = score;
                            }
                            orderResultDialog.setSoftKey((byte) 0, true);
                            orderResultDialog.setSoftKey((byte) 1, false);
                            Engine.setScreen(orderResultDialog);
                            savedScore = score;
                            // Sets up state 9 with currentLevel 0, so the countdown that follows
                            // starts a question at level 0.
                            currentLevel = 0;
                            countdown = 1;
                            gameState = 9;
                        }
                    } else if (phase == 4) {
                        if (--orderTicks <= 0) {
                            phase = 5;
                            setRowsState((byte) 0);
                            String[] prefixes = new String[4];
                            String[] texts = new String[4];
                            // Rewrites row i with the prefix and text of the row holding answer i,
                            // so the rows read in the correct order during the reveal.
                            for (int i = 0; i < 4; i++) {
                                prefixes[i] = activeRows[i].prefix;
                                texts[i] = activeRows[i].lines[0];
                            }
                            for (int i = 0; i < 4; i++) {
                                byte source = correctOrder[i];
                                activeRows[i].setText(prefixes[source], texts[source], 0);
                            }
                        }
                        needsRepaint = true;
                    } else if (phase == 5 && --orderTicks <= 0) {
                        // The reveal continues only when every lozenge is back in state 1;
                        // otherwise orderTicks is 0 and it checks again next frame.
                        boolean allShown = true;
                        for (int i = 0; i < answerLozenges.length; i++) {
                            if (answerLozenges[i].animState != 1) {
                                allShown = false;
                            }
                        }
                        if (allShown) {
                            phase = 1;
                            for (int i = 0; i < answerLozenges.length; i++) {
                                answerLozenges[i].setPosition(0, answerLozenges[i].y);
                            }
                        } else {
                            orderTicks = 0;
                        }
                        needsRepaint = true;
                    }
                } else if (gameState == 3) {
                    // answer locked in: reveal and score
                    if (Engine.ignoreIdleOnLoad) {
                        Engine.ignoreNextIdle = true;
                    }
                    // Phase 0 plays the outcome sounds; a wrong pick also deletes the resume
                    // record right away. The correct lozenge then shows state 4 for 12 frames and
                    // state 5 for 5 frames before phase 2 settles the result.
                    if (--countdownTicks <= 0) {
                        if (phase == 0) {
                            if (currentQuestion.answerIndex != this.selectedIndex - 5) {
                                Engine.deleteStore(new StringBuffer().append(Engine.texts[104]).append("save").append(Profiles.currentName()).toString());
                                Engine.packId = "-1";
                                Engine.saveProfile(0);
                                GameCanvas.playSound(3, 6);
                                GameCanvas.playSound(3, 10);
                            } else if (currentLevel >= safeLevels[0]) {
                                GameCanvas.playSound(3, 5);
                                GameCanvas.playSound(3, 9);
                            } else {
                                GameCanvas.playSound(3, 9);
                            }
                            answerLozenges[currentQuestion.answerIndex].setAnimState((byte) 4);
                            phase = 1;
                            countdownTicks = 12;
                        } else if (phase == 1) {
                            answerLozenges[currentQuestion.answerIndex].setAnimState((byte) 5);
                            phase = 2;
                            countdownTicks = 5;
                        } else if (phase == 2) {
                            // A timeout arrives here with selectedIndex -1, so answerIndex can
                            // never equal -6 and the loss branch runs.
                            if (currentQuestion.answerIndex == this.selectedIndex - 5) {
                                // Practice counts correct answers without scoring: after
                                // practiceRounds it shows the done dialog, otherwise it moves on
                                // through state 9.
                                if (practiceMode) {
                                    practiceCount++;
                                    if (practiceCount >= practiceRounds) {
                                        practiceDoneDialog = new Menu(Main.instance.canvas);
                                        practiceDoneDialog.setText(Engine.texts[23], Engine.texts[223], this);
                                        practiceDoneDialog.setSoftKey((byte) 0, true);
                                        practiceDoneDialog.setSoftKey((byte) 1, false);
                                        Engine.setScreen(practiceDoneDialog);
                                        return;
                                    }
                                    gameState = 9;
                                    setRowsState((byte) 6);
                                    return;
                                }
                                if (!cheated) {
                                    Profiles.streak[Profiles.current]++;
                                }
                                // Score for a correct answer: 1000 + 800 * remaining / limit, plus
                                // 1000 per untouched lifeline (frame 0; a locked one in frame 3
                                // does not count), plus 100 * level. Example: level 3 with 10 of
                                // 20 s left and two lifelines unused gives 1400 + 2000 + 300 =
                                // 3700.
                                score += 1000 + 800 * timeRemaining / timeLimit;
                                for (int i = 0; i < this.lifelines.length; i++) {
                                    if (this.lifelines[i].frame == 0) {
                                        score += 1000;
                                    }
                                }
                                score += currentLevel * 100;
                                // From here on currentLevel counts the questions won, which
                                // indexes levelNames and prizeValues.
                                currentLevel++;
                                if (!cheated) {
                                    Profiles.answerTime[Profiles.current] += timeLimit - timeRemaining;
                                }
                                // Reaching a safe level banks the score; a later wrong answer
                                // falls back to savedScore.
                                if (isSafeLevel(currentLevel)) {
                                    savedScore = score;
                                }
                                this.endScreenItems[0].setText(null, levelNames[currentLevel], 0);
                                this.endScreenItems[1].setText(Engine.texts[191], new StringBuffer().append("").append(score).toString(), 0);
                                // Safe levels go to the cheque screen (state 13); other levels
                                // pause in state 8 for 30 frames.
                                if (isSafeLevel(currentLevel)) {
                                    this.delayTicks = 30;
                                    int glyphs = 29;
                                    // Winning the last level ends the game as won: the end image
                                    // and a one-frame white flash are prepared, and the cheque
                                    // gets 40 glyph slots instead of 29 and a 5-frame delay.
                                    if (currentLevel == questionCount) {
                                        wonGame = true;
                                        try {
                                            byte[] data;
                                            if ((data = Engine.readFile("endscreen.png")) != null) {
                                                endScreenImage = new Sprite(data);
                                            }
                                            flashTicks = 1;
                                        } catch (Exception e) {}
                                        glyphs = 40;
                                        this.delayTicks = 5;
                                    } else {
                                        wonGame = false;
                                    }
                                    byte[] data;
                                    if (endScreenImage == null && (data = Engine.readFile("endscreen.png")) != null) {
                                        endScreenImage = new Sprite(data);
                                    }
                                    (chequeSprite = new SpriteSequence("handcheque")).setPosition(screenWidth, (screenHeight - chequeSprite.getHeight()) / 2 - 10);
                                    // safeIndex picks the prize text texts[88 + i] for the i-th
                                    // safe level, or 0 if none matches.
                                    int safeIndex = 0;
                                    for (int i = 0; i < safeLevels.length; i++) {
                                        if (currentLevel == safeLevels[i]) {
                                            safeIndex = i;
                                            break;
                                        }
                                    }
                                    prizeText = Engine.texts[safeIndex + 88];
                                    chequeGlyphs = new SpriteSequence[glyphs];
                                    glyphFlags = new boolean[glyphs];
                                    chequeDigits = new SpriteSequence("cheque_numbers");
                                    penSprite = new SpriteSequence("pen");
                                    this.prizeHasText = hasNonNumeric(prizeText);
                                    penSprite.setPosition(-penSprite.getWidth(), screenHeight / 2 - penSprite.getHeight());
                                    chequeTextWidth = Fonts.stringWidth(14, prizeText);
                                    chequeTextHeight = Fonts.fontHeight(14);
                                    // For one of the four listed texts[104] values, with a text
                                    // prize on a screen narrower than 240, the cheque animation is
                                    // skipped by jumping straight to phase 4.
                                    if (!Engine.texts[104].equals("ro") && !Engine.texts[104].equals("ve")
                                            && !Engine.texts[104].equals("cl") && !Engine.texts[104].equals("in") || !this.prizeHasText
                                            || GameCanvas.screenWidth >= 240) {
                                        chequePhase = 0;
                                        penStage = 0;
                                    } else {
                                        chequePhase = 4;
                                        this.delayTicks = 0;
                                    }
                                    gameState = 13;
                                    pressKeyLabel = null;
                                    penSpeed = 2560;
                                    setRowsState((byte) 6);
                                } else {
                                    gameState = 8;
                                    this.delayTicks = 30;
                                    confirmKeyVisible = true;
                                }
                                if (isSafeLevel(currentLevel)) {
                                    GameCanvas.playSound(3, 8);
                                }
                                // Saves after the level increment, so resuming continues with the
                                // next question and the new score.
                                saveProgress();
                            } else {
                                // Wrong answer or timeout: the level falls back to the last safe
                                // level reached and the banked score is restored.
                                lostGame = true;
                                // lostPrize is the prize of the question just missed, i.e. the
                                // level above currentLevel, capped at the top level.
                                int lostPrize = prizeValues[currentLevel == questionCount ? currentLevel : currentLevel + 1];
                                // Falls back to the highest safe level reached; safeLevels[1]
                                // equal to -1 means there is no second one. Example: with
                                // safeLevels {5, 10, ...}, currentLevel 7 drops to 5 and
                                // currentLevel 3 drops to 0.
                                if (safeLevels[1] != -1 && currentLevel >= safeLevels[1]) {
                                    currentLevel = safeLevels[1];
                                } else if (currentLevel >= safeLevels[0]) {
                                    currentLevel = safeLevels[0];
                                } else {
                                    currentLevel = 0;
                                }
                                score = savedScore;
                                this.endScreenItems[0].setText(null, levelNames[currentLevel], 0);
                                this.endScreenItems[1].setText(Engine.texts[191], new StringBuffer().append("").append(score).toString(), 0);
                                gameState = 10;
                                transitionTicks = 40;
                                if (!cheated) {
                                    // moneyLost adds the gap between the prize that was missed and
                                    // the prize that is kept.
                                    Profiles.moneyLost[Profiles.current] += lostPrize - prizeValues[currentLevel];
                                    Profiles.games[Profiles.current]++;
                                    Profiles.points[Profiles.current] += prizeValues[currentLevel];
                                    lastWinnings = prizeValues[currentLevel];
                                    if (score > Profiles.bestScore[Profiles.current]) {
                                        Profiles.bestScore[Profiles.current] = score;
                                    }
                                    Profiles.totalScore[Profiles.current] += score;
                                    // Average answer time in whole seconds over the questions won,
                                    // divided by 1 when none were won. The fastest average only
                                    // replaces 0 (not yet set) or a larger value.
                                    int average = Profiles.answerTime[Profiles.current] / 1000 / (currentLevel == 0 ? 1 : currentLevel);
                                    if (Profiles.fastestAverage[Profiles.current] == 0) {
                                        Profiles.fastestAverage[Profiles.current] = average;
                                    } else if (average < Profiles.fastestAverage[Profiles.current]) {
                                        Profiles.fastestAverage[Profiles.current] = average;
                                    }
                                    if (Profiles.streak[Profiles.current] > Profiles.bestStreak[Profiles.current]) {
                                        Profiles.bestStreak[Profiles.current] = Profiles.streak[Profiles.current];
                                    }
                                    Profiles.streak[Profiles.current] = 0;
                                    Profiles.save();
                                }
                                if (practiceMode) {
                                    showPlayAgain();
                                }
                            }
                            // gameState is 8, 10 or 13 on every path here, so the full-height
                            // result layout is used.
                            layoutResultRows(gameState == 12);
                            setRowsState((byte) 6);
                        }
                    }
                } else if (gameState == 4) {
                    // money tree
                    if (treeStyle == 0) {
                        // Style 0 animates the highlight row that marks the current level.
                        treeHighlightRow.updateAnimation();
                    }
                    // Up or left held advance the twinkle and keep the tree on screen.
                    if (Engine.isKeyHeld(Screen.KEY_UP | Screen.KEY_LEFT)) {
                        twinkleSprite.advance();
                        moneyTreeVisible = true;
                        needsRepaint = true;
                    }
                    // A tall tree waits in phase 0 until scrollTicks runs out, then in phase 1
                    // follows held keys 2 and 1 in 5-pixel steps, clamped between the bottom limit
                    // and 0.
                    if (treeHeight >= screenHeight) {
                        if (phase != 0 && phase != 2) {
                            if (treeScrollable && phase == 1) {
                                if (Engine.isKeyHeld(Screen.KEY_DOWN)) {
                                    treeScroll -= 5;
                                    int minScroll = screenHeight - treeHeight - labelPanelSprite.getHeight() - 5;
                                    if (treeScroll <= minScroll) {
                                        treeScroll = minScroll;
                                    }
                                    needsRepaint = true;
                                } else if (Engine.isKeyHeld(Screen.KEY_UP)) {
                                    treeScroll += 5;
                                    if (treeScroll >= 0) {
                                        treeScroll = 0;
                                    }
                                    needsRepaint = true;
                                }
                            }
                        } else if (--scrollTicks < 0) {
                            phase++;
                            scrollTicks = 10;
                        }
                    }
                    if (Engine.consumeKey(Screen.KEY_FIRE) || Engine.consumeKey(Screen.KEY_SOFT_LEFT)) {
                        // After a win, confirm opens the final result (state 10) with the compact
                        // layout; otherwise it goes on to the next question through state 9.
                        if (wonGame) {
                            gameState = 10;
                            transitionTicks = 60;
                            winResultShown = true;
                            moneyTreeVisible = false;
                            menuKeyVisible = false;
                            avatarVisible = true;
                            resultsVisible = true;
                            layoutResultRows(true);
                            confirmKeyVisible = true;
                            activeRows = this.endScreenItems;
                            setRowsState((byte) 0);
                        } else {
                            needsRepaint = true;
                            confirmKeyVisible = false;
                            moneyTreeVisible = false;
                            gameState = 9;
                            GameCanvas.playSound(3, 4);
                            countdown = 1;
                        }
                    }
                } else if (gameState == 16) {
                    // Opens the poll panel and moves to state 7 at once, setting Engine.screenState
                    // to 41.
                    Engine.screenState = 41;
                    confirmKeyVisible = true;
                    percentPanelOpen = true;
                    needsRepaint = true;
                    gameState = 7;
                } else if (gameState == 18) {
                    // fifty-fifty
                    for (int i = 0; i < answerLozenges.length; i++) {
                        // Keeps only the correct answer and the decoy. Clearing the others with a
                        // null prefix is what setHighlighted and the poll later treat as removed.
                        if (i != currentQuestion.answerIndex && i != currentQuestion.decoyIndex) {
                            answerLozenges[i].setText(null, null, 0);
                        }
                    }
                    this.lifelines[1].setFrame(2);
                    this.selectedIndex = defaultSelection();
                    setHighlighted(this.selectedIndex, true);
                    gameState = 2;
                    Menu.touchHeld = false;
                    Menu.touchMoved = false;
                } else if (gameState == 7) {
                    // audience poll bars growing
                    if (audienceLabel == null) {
                        (audienceLabel = new ItemRow(null, Engine.texts[251], 0, 4, 0, ItemRow.TYPE_BUTTON, 0, this)).setAnimState((byte) 0);
                    }
                    // Phase 0 waits 15 frames. Phase 1 grows every bar by 3 points every 2 frames
                    // until each reaches its share. Phase 2 waits for confirm.
                    if (phase == 0) {
                        if (--countdown <= 0) {
                            confirmKeyVisible = true;
                            percentPanelOpen = true;
                            needsRepaint = true;
                            phase = 1;
                            GameCanvas.playSound(3, 7);
                            Engine.clearInput();
                            countdown = 4;
                            audienceLabel.updateAnimation();
                        }
                    } else if (phase == 1) {
                        percentPanelOpen = true;
                        needsRepaint = true;
                        if (--countdown <= 0) {
                            countdown = 2;
                            boolean finished = true;
                            for (int i = 0; i < 4; i++) {
                                // The last step snaps to the share. Example with share 20: 3, 6,
                                // ..., 18, and then 18 + 3 is not below 20, so the bar becomes 20.
                                if (displayedPercents[i] + 3 < answerPercents[i]) {
                                    displayedPercents[i] += 3;
                                    finished = false;
                                } else {
                                    displayedPercents[i] = answerPercents[i];
                                }
                            }
                            if (finished) {
                                phase = 2;
                            }
                            audienceLabel.updateAnimation();
                        }
                    } else if (phase == 2 && (Engine.consumeKey(Screen.KEY_FIRE) || Engine.consumeKey(Screen.KEY_SOFT_LEFT))) {
                        GameCanvas.stopSound(1);
                        audienceLabel = null;
                        percentPanelOpen = false;
                        gameState = 2;
                        Menu.touchHeld = false;
                        Menu.touchMoved = false;
                        int best = 0;
                        int bestIndex = 0;
                        // The answer with the largest share becomes the hint; on a tie the first
                        // one wins.
                        for (int i = 0; i < answerPercents.length; i++) {
                            if (answerPercents[i] > best) {
                                best = answerPercents[i];
                                bestIndex = i;
                            }
                        }
                        hintedAnswer = bestIndex;
                        this.selectedIndex = defaultSelection();
                        this.lifelines[0].setFrame(2);
                        setRowsState((byte) 0);
                        Engine.clearInput();
                        barImage = null;
                        playLevelMusic();
                    }
                } else if (gameState == 5) {
                    // Keys 4 and 8 switch between the two icons. Confirming with choice 0 locks
                    // the answer; choice 1 returns to answering.
                    if (!Engine.consumeKey(Screen.KEY_LEFT) && !Engine.consumeKey(Screen.KEY_RIGHT)) {
                        if (!Engine.consumeKey(16384) && (Engine.consumeKey(Screen.KEY_FIRE) || Engine.consumeKey(Screen.KEY_SOFT_LEFT))) {
                            answerLocked = false;
                            if (dialogChoice == 0) {
                                lockInAnswer();
                            } else {
                                gameState = 2;
                                Engine.clearInput();
                            }
                            questionRow.setText(null, currentQuestion.text, 0);
                        }
                    } else if (dialogChoice == 0) {
                        dialogChoice = 1;
                    } else {
                        dialogChoice = 0;
                    }
                } else if (gameState == 8) {
                    this.delayTicks--;
                    // Confirm skips the rest of the pause.
                    if (Engine.consumeKey(Screen.KEY_FIRE) || Engine.consumeKey(Screen.KEY_SOFT_LEFT)) {
                        answerLocked = false;
                        this.delayTicks = 0;
                        confirmSprite.setFrame(1);
                        confirmPressed = true;
                    }
                    if (this.delayTicks <= 0) {
                        avatarVisible = false;
                        // From the first safe level on, the money tree (state 4) follows, scrolled
                        // so the current level is in view. Earlier levels go straight to the next
                        // question.
                        if (currentLevel >= safeLevels[0]) {
                            phase = 0;
                            scrollTicks = 15;
                            treeScroll = 0;
                            gameState = 4;
                            if (treeScrollable) {
                                int step;
                                if (treeStyle == 0) {
                                    if (questionCount == 12) {
                                        step = treeHighlightRow.getHeight() + 4;
                                    } else {
                                        step = treeHighlightRow.getHeight();
                                    }
                                } else {
                                    step = 8;
                                }
                                // Starts from the bottom limit and moves back up one row per level
                                // won, clamped to 0. Example: screen 320, tree 400 and panel 20
                                // give -105; at level 5 with 8-pixel rows that is -105 + 32 = -73.
                                treeScroll = screenHeight - treeHeight - labelPanelSprite.getHeight() - 5 + (currentLevel - 1) * step;
                                if (treeScroll >= 0) {
                                    treeScroll = 0;
                                }
                            }
                            if (treeStyle == 0) {
                                treeHighlightRow.animState = 1;
                            }
                            setRowsState((byte) 6);
                        } else {
                            countdown = 1;
                            setRowsState((byte) 6);
                            gameState = 9;
                            playLevelMusic();
                        }
                    }
                } else if (gameState == 13) {
                    // cheque presentation
                    if (wonGame && (Engine.consumeKey(Screen.KEY_FIRE) || Engine.consumeKey(Screen.KEY_SOFT_LEFT))) {
                        // On a won game, confirm skips straight to the final delay (phase 4).
                        chequePhase = 4;
                        this.delayTicks = 0;
                    }
                    if (!wonGame) {
                        if (pressKeyLabel == null) {
                            (pressKeyLabel = new ItemRow(null, Engine.texts[51], 0, 4, 0, ItemRow.TYPE_BUTTON, 0, this)).setAnimState((byte) 0);
                        } else {
                            pressKeyLabel.updateAnimation();
                        }
                    }
                    // Slide-in: each frame covers half the remaining distance, at least 1 pixel,
                    // to the centred x. Example on a 240-wide screen with target 60: 150, 105, 83,
                    // 72, 66, 63, 62, 61, 60.
                    if (chequePhase == 0) {
                        int target = (screenWidth - 120) / 2;
                        if (chequeSprite.x > target) {
                            int step;
                            if ((step = (chequeSprite.x - target) / 2) < 1) {
                                step = 1;
                            }
                            chequeSprite.setPosition(chequeSprite.x - step, chequeSprite.y);
                        } else {
                            // When the slide-in ends, the cheque goes straight to the waiting
                            // phase 2 and chequeShown is set.
                            chequePhase = 2;
                            chequeShown = true;
                        }
                    } else if (chequePhase == 1) {
                        switch (penStage) {
                            case 0:
                                {
                                    if (penSprite.x < chequeSprite.x + 33 - chequeTextWidth / 2) {
                                        int step;
                                        if ((step = (chequeSprite.x + 33 - chequeTextWidth / 2 - penSprite.x) / 2) < chequeTextWidth / 4) {
                                            step = chequeTextWidth / 4;
                                        }
                                        penSprite.setPosition(penSprite.x + step, chequeSprite.y + 38 - penSprite.getHeight());
                                        break;
                                    }
                                    if (penSprite.x < chequeSprite.x + 33 + chequeTextWidth / 2) {
                                        penSprite.setPosition(penSprite.x + 3,
                                                chequeSprite.y + 38 - (chequeTextHeight >> 1) - penSprite.getHeight() - Engine.frameCounter % (chequeTextHeight >> 1));
                                        break;
                                    }
                                    penSprite.setPosition(penSprite.x + 3, chequeSprite.y + 30 + (chequeTextHeight >> 1) - penSprite.getHeight());
                                    penStage = 2;
                                    chequeTextWidth = chequeDigits.getWidth() * prizeText.length();
                                    chequeTextHeight = chequeDigits.getHeight();
                                    penSpeed = 1536;
                                    break;
                                }
                            case 1:
                                {
                                    if (penSprite.x < chequeSprite.x + 83) {
                                        if (penSpeed > 768) {
                                            penSpeed -= penAcceleration;
                                        }
                                        penSprite.setPosition(penSprite.x + (penSpeed >> 8), chequeSprite.y + 27 - penSprite.getHeight());
                                        break;
                                    }
                                    if (penSprite.x < chequeSprite.x + 83 + chequeTextWidth) {
                                        penSprite.setPosition(penSprite.x + 3,
                                                chequeSprite.y + 27 - (chequeTextHeight >> 1) - penSprite.getHeight() - Engine.frameCounter % (chequeTextHeight >> 1));
                                        break;
                                    }
                                    if (penSprite.x < screenWidth + 10) {
                                        penSprite.setPosition(penSprite.x + 6, penSprite.y);
                                        break;
                                    }
                                    penStage = 2;
                                    chequeTextWidth = chequeDigits.getWidth() * prizeText.length();
                                    chequeTextHeight = chequeDigits.getHeight();
                                    penSprite.setPosition(screenWidth + 10, chequeSprite.y + 30 + chequeTextHeight - penSprite.getHeight());
                                    penSpeed = 4096;
                                    break;
                                }
                            case 2:
                                {
                                    if (penSpeed < 3328) {
                                        penSpeed += penAcceleration;
                                    }
                                    if (penSprite.x + (penSpeed >> 8) < chequeSprite.x + 93 - chequeTextWidth / 2 - 2) {
                                        penSprite.setPosition(penSprite.x + (penSpeed >> 8), penSprite.y);
                                        break;
                                    }
                                    penStage = 3;
                                    penSprite.setPosition(chequeSprite.x + 93 - chequeTextWidth / 2, penSprite.y);
                                    break;
                                }
                            case 3:
                                {
                                    if (penSprite.x < chequeSprite.x + 93 - chequeTextWidth / 2) {
                                        int step;
                                        if ((step = (chequeSprite.x + 93 - chequeTextWidth / 2 - penSprite.x) / 2) < chequeDigits.getWidth() / 4) {
                                            step = chequeDigits.getWidth() / 4;
                                        }
                                        penSprite.setPosition(penSprite.x + step, penSprite.y);
                                        break;
                                    }
                                    if (penSprite.x < chequeSprite.x + 93 + chequeTextWidth / 2) {
                                        penSprite.setPosition(penSprite.x + 3,
                                                chequeSprite.y + 30 + (chequeTextHeight >> 1) - penSprite.getHeight() - Engine.frameCounter % (chequeTextHeight >> 1));
                                        break;
                                    }
                                    if (penSprite.x < screenWidth) {
                                        penSprite.setPosition(penSprite.x + chequeDigits.getWidth(), chequeSprite.y + 30 + chequeTextHeight - penSprite.getHeight());
                                        break;
                                    }
                                    chequePhase = 2;
                                    break;
                                }
                            default:
                                break;
                        }
                    } else if (chequePhase == 2) {
                        // After delayTicks, shows the cheque menu (only when the game was not won)
                        // and waits. Its first item sets chequeContinue, which starts the
                        // slide-out and sets a 30- or 20-frame delay for phase 4.
                        if (--this.delayTicks <= 0) {
                            if (!chequeContinue) {
                                if (Engine.currentScreen != chequeMenu) {
                                    if (!wonGame) {
                                        Engine.setScreen(chequeMenu);
                                    }
                                    chequeMenu.setSoftKey((byte) 1, false);
                                    this.delayTicks = 0;
                                }
                            } else {
                                chequeContinue = false;
                                chequePhase = 3;
                                if (currentLevel == questionCount) {
                                    this.delayTicks = 30;
                                } else {
                                    this.delayTicks = 20;
                                }
                            }
                        }
                    } else if (chequePhase == 3) {
                        // Slide-out: the step is half of target + x, so it grows as the cheque
                        // moves right. Example with target 60, starting at 60: 120, 210, 345, then
                        // phase 4.
                        int target = (screenWidth - 120) / 2;
                        if (chequeSprite.x < screenWidth) {
                            int step;
                            if ((step = (target + chequeSprite.x) / 2) < 1) {
                                step = 1;
                            }
                            chequeSprite.setPosition(chequeSprite.x + step, chequeSprite.y);
                        } else {
                            chequePhase = 4;
                        }
                    } else if (--this.delayTicks <= 0) {
                        chequeSprite = null;
                        chequeDigits = null;
                        chequeGlyphs = null;
                        penSprite = null;
                        glyphCount = 0;
                        if (currentLevel == questionCount) {
                            gameState = 8;
                            this.delayTicks = 30;
                            avatarVisible = true;
                            activeRows = this.endScreenItems;
                            setRowsState((byte) 0);
                            confirmKeyVisible = true;
                            if (!cheated) {
                                Profiles.games[Profiles.current]++;
                                Profiles.wins[Profiles.current]++;
                                Profiles.points[Profiles.current] += prizeValues[currentLevel];
                                Profiles.totalScore[Profiles.current] += score;
                                lastWinnings = prizeValues[currentLevel];
                                if (score > Profiles.bestScore[Profiles.current]) {
                                    Profiles.bestScore[Profiles.current] = score;
                                }
                                // currentLevel equals questionCount here, so the divisor is never
                                // 0.
                                int average = Profiles.answerTime[Profiles.current] / 1000 / currentLevel;
                                if (Profiles.fastestAverage[Profiles.current] == 0) {
                                    Profiles.fastestAverage[Profiles.current] = average;
                                } else if (average < Profiles.fastestAverage[Profiles.current]) {
                                    Profiles.fastestAverage[Profiles.current] = average;
                                }
                                if (Profiles.streak[Profiles.current] > Profiles.bestStreak[Profiles.current]) {
                                    Profiles.bestStreak[Profiles.current] = Profiles.streak[Profiles.current];
                                }
                                Profiles.save();
                            }
                        } else {
                            gameState = 8;
                            this.delayTicks = 30;
                            avatarVisible = true;
                            activeRows = this.endScreenItems;
                            setRowsState((byte) 0);
                            confirmKeyVisible = true;
                        }
                    }
                    needsRepaint = true;
                } else if (gameState == 10) {
                    // Leaves the result on confirm or once transitionTicks is 0 or less, hiding
                    // the rows and moving to state 11 with level 0.
                    transitionTicks--;
                    if (transitionTicks <= 0 || Engine.consumeKey(Screen.KEY_FIRE) || Engine.consumeKey(Screen.KEY_SOFT_LEFT)) {
                        avatarVisible = false;
                        resultsVisible = false;
                        winResultShown = false;
                        currentLevel = 0;
                        gameState = 11;
                        exitStep = 0;
                        setRowsState((byte) 6);
                    }
                } else if (gameState == 11) {
                    // Runs once per game (exitStep). The game is over, so the resume record is
                    // removed. Then a new high score asks for confirmation, a walk-away returns to
                    // the main menu, or the play-again prompt opens. A cheated game never enters
                    // the table.
                    if (exitStep == 0) {
                        Engine.deleteStore(new StringBuffer().append(Engine.texts[104]).append("save").append(Profiles.currentName()).toString());
                        Engine.packId = "-1";
                        Engine.saveProfile(0);
                        exitStep = 1;
                        if (!skipScoreEntry) {
                            if (!cheated && addHighScore(score)) {
                                String[] values = {new StringBuffer().append("").append(newScoreRank + 1).toString(),
                                        new StringBuffer().append("").append(score).toString()};
                                (highScorePrompt = new Menu(Main.instance.canvas)).reset();
                                highScorePrompt.setInputMessage(Engine.texts[38], Engine.format(39, values), this, false);
                                highScorePrompt.setSoftKey((byte) 0, true);
                                highScorePrompt.setSoftKey((byte) 1, false);
                                Engine.setScreen(highScorePrompt);
                            } else if (walkedAway) {
                                Engine.setScreen(mainMenu);
                                GameCanvas.playSound(3, -1);
                            } else {
                                showPlayAgain();
                            }
                        }
                    }
                    // Demo builds request Engine state 40 every frame of this state.
                    if (DemoManager.isDemo()) {
                        Engine.screenState = 40;
                        return;
                    }
                } else if (gameState == 9) {
                    // When the countdown runs out the next question starts. Demo builds with a
                    // level limit show the limit screen instead once currentLevel reaches it,
                    // except in the final round.
                    if (--countdown <= 0) {
                        if (DemoManager.isDemo() && DemoManager.gamesLeft > 0) {
                            int limit = DemoManager.gamesLeft;
                            if (currentLevel >= limit && currentLevel != 15) {
                                DemoManager.expired = true;
                                DemoManager.show(3);
                            } else {
                                startQuestion(currentLevel, -1);
                            }
                        } else {
                            startQuestion(currentLevel, -1);
                        }
                        // The in-game menu key becomes active with the first question.
                        menuKeyVisible = true;
                    }
                } else {
                    if (gameState != 17 && gameState == 19 && System.currentTimeMillis() > 300L) {
                        activeRows[this.selectedIndex - 5].setAnimState((byte) 1);
                        gameState = 2;
                    }
                }
            }
            // Animates every active row and notes whether all are now hidden (state 7) or shown
            // (state 1), and whether that change completed on this very frame (6 to 7, or 0 to 1).
            boolean allHidden = true;
            boolean allShown = true;
            boolean justHidden = false;
            boolean justShown = false;
            for (int i = 0; i < activeRows.length; i++) {
                byte before = activeRows[i].animState;
                activeRows[i].updateAnimation();
                byte after;
                if ((after = activeRows[i].animState) != 7) {
                    allHidden = false;
                }
                if (before == 6 && after == 7) {
                    justHidden = true;
                }
                if (after != 1) {
                    allShown = false;
                }
                if (before == 0 && after == 1) {
                    justShown = true;
                }
            }
            // allHidden and allShown are reused to mean "just completed", so the follow-up below
            // runs only on the frame the transition ends.
            if (allHidden) {
                rowsHidden = true;
                allHidden = justHidden;
            }
            if (allShown) {
                rowsShown = true;
                allShown = justShown;
            }
            // Installs the next row set for the state that hid the rows: the result rows for 8 and
            // 10, the answers for 2, the tall question for 1. In the money tree, the tree is drawn
            // instead.
            if (allHidden) {
                Engine.clearInput();
                if (gameState == 8) {
                    avatarVisible = true;
                    activeRows = this.endScreenItems;
                    setRowsState((byte) 0);
                } else if (gameState == 10) {
                    menuKeyVisible = false;
                    avatarVisible = true;
                    resultsVisible = true;
                    confirmKeyVisible = true;
                    activeRows = this.endScreenItems;
                    setRowsState((byte) 0);
                } else if (gameState == 2) {
                    activeRows = this.mainRows;
                    setRowsState((byte) 0);
                } else if (gameState == 1) {
                    confirmKeyVisible = true;
                    activeRows = overflowRows;
                    setRowsState((byte) 0);
                } else if (gameState != 7 && gameState == 4) {
                    confirmKeyVisible = true;
                    moneyTreeVisible = true;
                    needsRepaint = true;
                }
            } else if (allShown) {
                Engine.clearInput();
                // When the answering screen has fully appeared, level music starts once per
                // question, on level 0 or from the first safe level on. The confirm key is then
                // shown and the focus highlighted, and in the final round earlier picks are marked
                // as chosen again.
                if (gameState == 2 || gameState == 1) {
                    if (!startSoundPlayed && (currentLevel >= safeLevels[0] || currentLevel == 0)) {
                        startSoundPlayed = true;
                        playLevelMusic();
                    }
                    confirmKeyVisible = true;
                    setHighlighted(this.selectedIndex, true);
                    if (currentLevel == 15 && gameState == 2) {
                        for (int i = 0; i < finalAnswerCount; i++) {
                            answerLozenges[chosenOrder[i]].setAnimState((byte) 3);
                        }
                    }
                }
            }
            if (Engine.touchInput) {
                Engine.releaseTouch();
                keyDelay = 0;
            }
            return;
        }
        // Pause request: builds a new pause menu unless a result screen is showing.
        openPause = false;
        if (!resultsVisible && !winResultShown && gameState != 10 && gameState != 11) {
            pauseMenu = new Menu(Main.instance.canvas);
            Vector items;
            (items = new Vector()).addElement(Engine.texts[24]);
            // Walk away is offered only while answering a regular, non-practice question above
            // level 0, once the rows have settled.
            if ((gameState == 2 || gameState == 1) && (rowsShown || rowsHidden) && currentLevel != 0 && currentLevel != 15 && !practiceMode) {
                items.addElement(Engine.texts[21]);
            }
            items.addElement(Engine.texts[17]);
            items.addElement(Engine.texts[18]);
            items.addElement(Engine.texts[131]);
            String[] labels = new String[items.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = (String) items.elementAt(i);
            }
            pauseMenu.setPauseItems(labels, this, this);
            if (DemoManager.mode == 2) {
                pauseMenu.itemEnabled[0] = false;
            }
            pauseMenu.setParent(this, ItemListener.canvas);
            GameCanvas.stopSound(1);
            Engine.lastKey = -1;
            pauseShown = true;
            Engine.setScreen(pauseMenu);
            keyDelay = 4;
            return;
        }
        Engine.clearInput();
    }

    /**
     * Starts the reveal (state 3, phase 0) for the focused answer and stops the clock. The
     * suspense lasts 10 frames, or 15 above level 8 (10 + 10 / 2).
     */
    private void lockInAnswer() {
        confirmKeyVisible = false;
        phase = 0;
        answerLozenges[selectedIndex - 5].setAnimState((byte) 3);
        countdownTicks = 10;
        if (currentLevel > 8) {
            countdownTicks += countdownTicks >> 1;
        }
        gameState = 3;
        timerStopped = true;
        needsRepaint = true;
    }

    /**
     * Puts every active row into the given state and clears rowsShown and rowsHidden, so update()
     * waits for the new animation to finish before running state logic again.
     */
    private void setRowsState(byte state) {
        rowsShown = false;
        rowsHidden = false;
        for (int i = 0; i < activeRows.length; i++) {
            activeRows[i].setAnimState(state);
        }
    }

    /**
     * Hides every active row except the question rows, which animate in, and starts the one-by-one
     * entrance in state 15. activeRows must already be the set to hide.
     */
    private void hideLozenges() {
        rowsShown = false;
        rowsHidden = false;
        for (int i = 0; i < activeRows.length; i++) {
            activeRows[i].setAnimState((byte) 7);
            if (activeRows[i] == questionRow || activeRows[i] == overflowRow) {
                activeRows[i].setAnimState((byte) 0);
            }
        }
        gameState = 15;
        revealIndex = 0;
    }

    /**
     * Focus for a new answering screen: the hinted answer if a lifeline gave one, else the first
     * answer still on screen, else A (5).
     */
    private int defaultSelection() {
        if (hintedAnswer != -1) {
            return 5 + hintedAnswer;
        }
        for (int i = 0; i < answerLozenges.length; i++) {
            if (answerLozenges[i].prefix != null) {
                return i + 5;
            }
        }
        return 5;
    }

    // indices 0-3 are lifelines, 4 the question row, 5-8 the answers
    private boolean setHighlighted(int index, boolean highlighted) {
        // Returns whether the index can take focus, and applies the change (row state 2 or 1,
        // lifeline frame 1 or 0). The question row counts only when it overflowed; removed answers
        // and chosen ones (state 3) refuse.
        if (index >= 4) {
            int state;
            if (highlighted) {
                state = 2;
            } else {
                state = 1;
            }
            if (index == 4) {
                if (!useBottomRows) {
                    return false;
                }
                questionRow.setAnimState((byte) state);
            } else {
                index -= 5;
                if (answerLozenges[index].prefix == null || answerLozenges[index].animState == 3) {
                    return false;
                }
                answerLozenges[index].setAnimState((byte) state);
                // Unhighlighting the hinted answer puts its hint overlay back.
                if (!highlighted && index == hintedAnswer && hintedAnswer != -1) {
                    answerLozenges[hintedAnswer].setOverlay((byte) 9);
                }
            }
            return true;
        }
        // Lifelines never take focus in the final round. The locked extra lifeline refuses while
        // answering below its level, and any used lifeline (frame 2) always refuses.
        if (currentLevel == 15) {
            return false;
        }
        if (lifelinesEnabled && currentLevel < extraLifelineLevel && gameState == 2 && index == 3 && lifelineMode == 0) {
            return false;
        }
        if (index < lifelines.length) {
            if (lifelines[index].frame == 2) {
                return false;
            }
            if (highlighted) {
                lifelines[index].setFrame(1);
            } else {
                lifelines[index].setFrame(0);
            }
            return true;
        }
        return false;
    }

    /**
     * Draws the lifeline icons in a centred row, 1 pixel apart, shifted left by half the timer
     * width when there are four; practice and the final round show none. Example: 240 wide, three
     * 40-pixel icons: x starts at (240 - 120 - 2) / 2 = 59.
     */
    public final void drawLifelines(Graphics graphics, int unused) {
        if (!practiceMode && currentLevel != 15) {
            int y = 0 + lifelineTop;
            int x = (screenWidth - lifelines[0].getWidth() * lifelines.length - 2) / 2;
            if (lifelinesEnabled) {
                x -= timerSprite.getWidth() >> 1;
            }
            for (int i = 0; i < lifelines.length; i++) {
                lifelines[i].draw(graphics, x, y);
                x += lifelines[i].getWidth() + 1;
            }
            return;
        }
    }

    /**
     * Uses a solid fill until the background is loaded. When an end-screen image is present, it is
     * drawn instead of the background.
     */
    public final void drawBackground(Graphics graphics) {
        if (background == null) {
            Engine.fillScreen(graphics, 20333);
            return;
        }
        if (endScreenImage != null) {
            endScreenImage.draw(graphics, 0, 0);
            return;
        }
        background.draw(graphics, 0, 0);
    }

    private static boolean isSafeLevel(int level) {
        for (int i = 0; i < safeLevels.length; i++) {
            if (safeLevels[i] == level) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the money tree from the top level down at the treeScroll offset, clipped below the
     * lifeline row. The current level is highlighted, safe levels use font 11 in white, an ellipse
     * marks every level up to the current one, and scroll icons appear when more of the tree lies
     * above or below.
     */
    private void drawMoneyTree(Graphics graphics) {
        int nameWidth = Fonts.stringWidth(11, levelNames[questionCount].toUpperCase());
        int numberWidth = Fonts.stringWidth(11, new StringBuffer().append("").append(questionCount).toString());
        int rowWidth = nameWidth + numberWidth + ellipseSprite.getWidth() + 4;
        int left = (screenWidth - rowWidth) / 2;
        drawLifelines(graphics, 0);
        // The top of the tree sits just under the lifeline row and moves with the scroll offset.
        int top = this.treeScroll + (lifelines[0].getHeight() + lifelineTop + 8 - 10);
        int gap;
        int textOffset;
        if (questionCount == 12) {
            gap = 4;
            textOffset = 10;
        } else {
            gap = 0;
            textOffset = 3;
        }
        int clipTop = lifelines[0].getHeight() + lifelineTop + 8 - 10 - 1;
        graphics.setClip(0, clipTop, screenWidth, screenHeight - clipTop - 3);
        Engine.setColor(graphics, 0);
        graphics.fillRect(0, top + gap, GameCanvas.screenWidth, 3 + (treeStyle == 0 ? treeHighlightRow.getHeight() + gap : 10) * questionCount - gap);
        ItemRow.lineImage.drawAnchored(graphics, 0, top + gap, 20);
        ItemRow.lineImage.drawAnchored(graphics, 0, top + 3 + (treeStyle == 0 ? treeHighlightRow.getHeight() + gap : 10) * questionCount, 20);
        int y = top + textOffset;
        for (int level = questionCount; level > 0; level--) {
            graphics.setClip(0, clipTop, screenWidth, screenHeight - clipTop - 3);
            // A row below the screen ends the loop; rows above the top are skipped but still
            // advance y.
            if (y >= screenHeight) {
                break;
            }
            if (y - 1 + 8 >= 0) {
                // The current level gets the pointer image and highlight row in style 0, or a filled
                // bar in style 1.
                if (level == currentLevel) {
                    Engine.setColor(graphics, 15907854);
                    if (treeStyle == 0) {
                        treeHighlightRow.setPosition(0, y - 1);
                        if (y - 1 > 0 && y - 1 < GameCanvas.screenHeight) {
                            pointerImage.draw(graphics, 0, y - 1);
                        }
                    } else {
                        graphics.fillRect(left - 5, y - -1, rowWidth + 10, 8);
                    }
                }
                graphics.setClip(0, clipTop, screenWidth, screenHeight - clipTop - 3);
                int font = 13;
                int color = 15907854;
                if (level == currentLevel) {
                    Engine.setColor(graphics, 16777215);
                    color = 16777215;
                    font = 12;
                    // texts[12] equal to "1" draws the current level's text in black on its bar.
                    if (Engine.texts[12].equals("1")) {
                        color = 0;
                    }
                } else if (isSafeLevel(level)) {
                    font = 11;
                    color = 16777215;
                } else {
                    Engine.setColor(graphics, 15907854);
                }
                Fonts.drawString(font, graphics, new StringBuffer().append("").append(level).toString(), left + numberWidth - 5, y, 24, color);
                Fonts.drawString(font, graphics, levelNames[level].toUpperCase(), left + rowWidth - nameWidth + 5, y, 20, color);
                if (level <= currentLevel) {
                    ellipseSprite.drawFrame(graphics, 0, left + numberWidth + 2, y + 1 + (Fonts.fontHeight(11) - ellipseSprite.getHeight()) / 2);
                }
                if (level == currentLevel) {
                    twinkleSprite.draw(graphics, left + numberWidth + 2 + ellipseSprite.images[0].width / 2 - twinkleSprite.images[0].width / 2, y + 1 + (Fonts.fontHeight(11) - twinkleSprite.getHeight()) / 2);
                }
            }
            if (treeStyle == 0) {
                y += treeHighlightRow.getHeight() + gap;
            } else {
                y += 10;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // softKeyImages[3] appears while the tree is scrolled away from its top (treeScroll < 0), and
        // softKeyImages[2] while it can still scroll further toward the bottom limit.
        if (treeScrollable) {
            if (this.treeScroll < 0) {
                Engine.softKeyImages[3].draw(graphics, screenWidth - Engine.softKeyImages[3].width - 1, 0);
            }
            int minScroll = screenHeight - treeHeight - labelPanelSprite.getHeight() - 5;
            if (this.treeScroll > minScroll) {
                Engine.softKeyImages[2].draw(graphics, screenWidth - Engine.softKeyImages[2].width - 1, Engine.softKeyImages[3].height);
            }
        }
    }

    /**
     * Draws the current state in layers: background; lifelines, timer and prize line on the
     * question screens; the cheque; then the money tree, result title or audience panel; the
     * avatar; the active rows; the state-5 icons; and finally the soft keys. Several layers draw
     * only while needsRepaint is set, and paint clears it at the end.
     */
    public final void paint(Graphics graphics) {
        // Puts the hint overlay back whenever the hinted answer is in its idle state.
        if (hintedAnswer != -1 && answerLozenges[hintedAnswer].animState == 1) {
            answerLozenges[hintedAnswer].setOverlay((byte) 9);
        }
        if (gameState == 0) {
            return;
        }
        // The timer sits at the right edge unless the timer-on-left property was "true".
        int timerX = screenWidth - timerSprite.getWidth() - 1;
        if (timerOnLeft) {
            timerX = 1;
        }
        if (needsRepaint) {
            drawBackground(graphics);
        }
        if (!moneyTreeVisible && gameState != 10 && gameState != 11 && gameState != 12 && gameState != 13 && gameState != 17) {
            if (currentLevel == 15 && orderTitleRow != null) {
                if (gameState != 14 && finalAnswerCount >= answerLozenges.length - 1) {
                    answerLozenges[selectedIndex - 5].setAnimState((byte) 3);
                }
                orderTitleRow.paint(graphics);
            }
            if (!percentPanelOpen && currentLevel != 15) {
                drawLifelines(graphics, 0);
            }
            if (practiceMode && (gameState == 1 || gameState == 2 || gameState == 3)) {
                practiceCounterRow.paint(graphics);
            }
            if (gameState != 8 && gameState != 4 && gameState != 9) {
                if (!percentPanelOpen && needsRepaint) {
                    int offset = 0;
                    if (GameCanvas.screenWidth <= 132) {
                        offset = 2;
                    }
                    if (currentLevel != 15 && !practiceMode) {
                        // Shows the prize for the question being played (the level after
                        // currentLevel), moved 2 pixels down on screens 132 or fewer pixels wide.
                        Engine.drawWhiteText(graphics, levelNames[currentLevel + 1].toUpperCase(), screenWidth >> 1, screenHeight - 1 + offset, 33);
                    }
                }
                if (!percentPanelOpen) {
                    timerSprite.drawFrame(graphics, 0, timerX, 3);
                    // Rounds up to whole seconds: 19950 ms shows 20 and 1 ms shows 1, so 0 appears
                    // only once time is out.
                    Fonts.drawString(4, graphics, new StringBuffer().append("").append((timeRemaining + 999) / 1000).toString(),
                            timerX + (timerSprite.getWidth() >> 1), 3 + (timerSprite.getHeight() >> 1), 3);
                    // Demo time limit: once the time since the start exceeds the limit plus the
                    // paused time, the demo ends.
                    if (DemoManager.isDemo() && DemoManager.timeLimitMs > 0L && System.currentTimeMillis() - DemoManager.startTime > DemoManager.timeLimitMs + DemoManager.pausedTime) {
                        DemoManager.expired = true;
                        DemoManager.show(3);
                    }
                }
            }
        }
        if (gameState == 13) {
            // While the cheque is on screen, the end image, or a white flash for flashTicks
            // frames, is drawn behind it.
            if (endScreenImage != null && chequeSprite.x < screenWidth) {
                if (flashTicks > 0) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    flashTicks--;
                } else if (endScreenImage != null) {
                    endScreenImage.draw(graphics, 0, 0);
                }
            }
            chequeSprite.draw(graphics, 0, 0);
            if (pressKeyLabel != null) {
                pressKeyLabel.paint(graphics);
            }
            drawChequeText(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (chequePhase == 1) {
                penSprite.draw(graphics, 0, 0);
            }
            if (wonGame) {
                Engine.drawSoftKeys(graphics, 8);
            }
        }
        if (moneyTreeVisible && needsRepaint) {
            drawMoneyTree(graphics);
        } else if (resultsVisible && needsRepaint) {
            if (winResultShown) {
                Fonts.drawString(0, graphics, Engine.texts[51], centerX, Fonts.fontHeight(0), 17);
            }
        } else if (percentPanelOpen && needsRepaint) {
            // texts[10] picks one of two poll-panel designs. Style "0" draws the growing
            // displayedPercents; the other draws the final answerPercents at once.
            if (Engine.texts[10].equals("0")) {
                if (audienceLabel != null) {
                    audienceLabel.paint(graphics);
                }
                int cell;
                // The grid is 8 cells wide, each cell the bar width minus 4, and the bars are
                // centred on cells 1, 3, 5 and 7.
                int gridWidth = (cell = barImage.width - 4) << 3;
                int gridHeight = barImage.height;
                int left = (screenWidth - gridWidth) / 2;
                int top = screenHeight - Math.max(confirmSprite.getHeight(), Fonts.fontHeight(4) + 4) - gridHeight - cell + 16;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                Engine.setColor(graphics, 5790043);
                int lineY = top;
                // 11 lines, a tenth of the bar height apart, mark 0 to 100 percent.
                for (int i = 0; i < 11; i++) {
                    graphics.fillRect(left, lineY, gridWidth - 1, 1);
                    lineY += barImage.height / 10;
                }
                Engine.setColor(graphics, 10146499);
                graphics.drawRect(left, top, gridWidth - 1, gridHeight);
                for (int i = 0; i < 4; i++) {
                    // A bar is drawn by clipping the full bar image to its share of the height
                    // from the bottom. Example: bar height 100 at 45% shows the lower 45 pixels.
                    int barHeight = gridHeight * displayedPercents[i] / 100;
                    int barX = left + i * 2 * cell + cell - barImage.width / 2;
                    graphics.setClip(barX, top + gridHeight - barHeight, barImage.width, barHeight);
                    barImage.draw(graphics, barX, top);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    Engine.setColor(graphics, 15907854);
                    int labelX = barX + barImage.width / 2;
                    Fonts.drawString(4, graphics, answerLetters[i], labelX, top + gridHeight + 4, 17);
                    Engine.setColor(graphics, 16777215);
                    // Percentages are written only once the bars have finished growing.
                    if (phase == 2) {
                        Fonts.drawString(4, graphics, new StringBuffer().append("").append(displayedPercents[i]).append("%").toString(), labelX,
                                top - 2, 33);
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
            } else {
                int cell;
                int gridWidth = (cell = barImage.width - 4) << 3;
                int gridHeight = barImage.height;
                int left = (screenWidth - gridWidth) / 2;
                int top = screenHeight - Math.max(confirmSprite.getHeight(), Fonts.fontHeight(4) + 4) - gridHeight - cell + 3;
                int lineX = left + cell - 1;
                int lineY = top + cell - 1;
                int rows = barImage.height / cell;
                int margin = Fonts.charWidth(0, 'W');
                int frameExtra = Fonts.charWidth(0, 'W') << 1;
                int frameTop = top + (cell << 1) - Fonts.fontHeight(0) - 1;
                int frameHeight = gridHeight + (Fonts.fontHeight(0) << 1) + 4;
                int frameWidth = gridWidth + frameExtra;
                int frameLeft = left - margin;
                Engine.setColor(graphics, 0);
                graphics.fillRect(frameLeft, frameTop - (cell << 1), frameWidth - 1, frameHeight);
                Engine.setColor(graphics, 7641041);
                graphics.drawRect(frameLeft, frameTop - (cell << 1), frameWidth - 1, frameHeight);
                Engine.setColor(graphics, 7641041);
                for (int i = 1; i < 8; i++) {
                    graphics.fillRect(lineX, top, 2, gridHeight);
                    lineX += cell;
                }
                for (int i = 1; i < rows; i++) {
                    graphics.fillRect(left, lineY, gridWidth, 2);
                    lineY += cell;
                }
                graphics.drawRect(left, top, gridWidth - 1, gridHeight - 1);
                for (int i = 0; i < 4; i++) {
                    int barHeight = gridHeight * answerPercents[i] / 100;
                    int barX = left + i * 2 * cell + cell - barImage.width / 2;
                    graphics.setClip(barX, top + gridHeight - barHeight, barImage.width, barHeight);
                    barImage.draw(graphics, barX, top);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    Engine.setColor(graphics, 15907854);
                    int labelX = barX + barImage.width / 2;
                    int labelY = top + gridHeight + 2;
                    Fonts.drawString(0, graphics, answerLetters[i], labelX, labelY, 17);
                    if (i != 0) {
                        ellipseSprite.drawFrame(graphics, 1, left + 2 * i * cell - ellipseSprite.getWidth() / 2, labelY + (Fonts.fontHeight(4) - ellipseSprite.getHeight()) / 2);
                    }
                    Engine.setColor(graphics, 16777215);
                    Fonts.drawString(0, graphics, new StringBuffer().append(answerPercents[i]).append("%").toString(), labelX, top, 33);
                }
            }
        }
        // Avatar choice: the photo if the profile has one. Otherwise frame 0 while points are held
        // and the game is neither won nor walked away, frame 1 after a win or walk-away, and frame
        // 2 when the score is 0 or the game was lost.
        if (avatarVisible && needsRepaint) {
            Sprite avatar = null;
            if (Profiles.slotUnused[Profiles.current]) {
                avatar = Profiles.profileArt[Profiles.current];
            } else if (score != 0 && !lostGame) {
                if (!wonGame && !walkedAway) {
                    if (!Profiles.slotUnused[Profiles.current]) {
                        avatar = Profiles.sprites[Profiles.avatars[Profiles.current]][0];
                    }
                } else if (!Profiles.slotUnused[Profiles.current]) {
                    avatar = Profiles.sprites[Profiles.avatars[Profiles.current]][1];
                }
            } else if (!Profiles.slotUnused[Profiles.current]) {
                avatar = Profiles.sprites[Profiles.avatars[Profiles.current]][2];
            }
            if (avatar != null) {
                int x = (GameCanvas.screenWidth - avatar.width) / 2;
                int y = (GameCanvas.screenHeight - avatar.height) / 2;
                Profiles.drawFrame(graphics, x, y, avatar.width, avatar.height, true);
                avatar.draw(graphics, x, y);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < activeRows.length; i++) {
            activeRows[i].paint(graphics);
        }
        // Two icons centred at the bottom of the question row, with a white frame around the one
        // dialogChoice selects.
        if (gameState == 5) {
            int iconY = questionRow.y + questionRow.getHeight() - Engine.softKeyImages[0].height - 1;
            int middle = questionRow.x + questionRow.getWidth() / 2;
            Engine.softKeyImages[0].draw(graphics, middle - Engine.softKeyImages[0].width - 4, iconY);
            Engine.softKeyImages[7].draw(graphics, middle + 4, iconY);
            if (dialogChoice == 1) {
                graphics.setColor(16777215);
                graphics.drawRect(middle + 3, iconY - 2, Engine.softKeyImages[0].width + 1, Engine.softKeyImages[0].height + 1);
            } else if (dialogChoice == 0) {
                graphics.setColor(16777215);
                graphics.drawRect(middle - Engine.softKeyImages[0].width - 5, iconY - 2, Engine.softKeyImages[0].width + 1, Engine.softKeyImages[0].height + 1);
            }
        } else if (gameState == 6 && phase == 2) {
            answerLozenges[hintedAnswer].setOverlay((byte) 9);
        }
        // The confirm soft key is drawn except during the phone call's reply and the answer
        // reveal.
        if (confirmKeyVisible && (gameState != 6 || phase != 2) && gameState != 3) {
            drawSoftKey(graphics, Screen.KEY_SOFT_LEFT, confirmSprite);
        }
        if (menuKeyVisible) {
            drawSoftKey(graphics, Screen.KEY_SOFT_RIGHT, menuSprite);
        }
        needsRepaint = false;
    }

    /**
     * Draws a soft-key panel and its icon in a bottom corner: KEY_SOFT_LEFT on the left and
     * KEY_SOFT_RIGHT on the right, swapped when Engine.softKeyReversed is set, each inset by
     * Engine's margins.
     */
    public static void drawSoftKey(Graphics graphics, int key, SpriteSequence icon) {
        int leftInset = Engine.okOffset;
        int rightInset = Engine.backOffset;
        if (key == Screen.KEY_SOFT_LEFT) {
            if (Engine.softKeyReversed) {
                labelPanelSprite.drawFrame(graphics, 1, GameCanvas.screenWidth - labelPanelSprite.getWidth() - leftInset, GameCanvas.screenHeight - labelPanelSprite.getHeight());
                icon.draw(graphics, GameCanvas.screenWidth - icon.getWidth() - leftInset, GameCanvas.screenHeight - icon.getHeight());
                return;
            }
            labelPanelSprite.drawFrame(graphics, 0, leftInset + 0, GameCanvas.screenHeight - labelPanelSprite.getHeight());
            icon.draw(graphics, leftInset + 0, GameCanvas.screenHeight - icon.getHeight());
            return;
        }
        if (key == Screen.KEY_SOFT_RIGHT) {
            if (Engine.softKeyReversed) {
                labelPanelSprite.drawFrame(graphics, 0, rightInset + 0, GameCanvas.screenHeight - labelPanelSprite.getHeight());
                icon.draw(graphics, rightInset + 0, GameCanvas.screenHeight - icon.getHeight());
                return;
            }
            labelPanelSprite.drawFrame(graphics, 1, GameCanvas.screenWidth - labelPanelSprite.getWidth() - rightInset, GameCanvas.screenHeight - labelPanelSprite.getHeight());
            icon.draw(graphics, GameCanvas.screenWidth - icon.getWidth() - rightInset, GameCanvas.screenHeight - icon.getHeight());
        }
    }

    /**
     * For each level, reads the count and then the pack id of every record into the flat
     * questionPackIds, skipping the other fields. The file prefixed with texts[104] is tried
     * first, then the plain one. A read failure ends that level early without stopping the others.
     */
    private static void loadPackIds() {
        if (Engine.ignoreIdleOnLoad) {
            Engine.ignoreNextIdle = true;
        }
        int total = 0;
        // Room for 500 pack ids in total across all levels.
        questionPackIds = new int[500];
        questionsPerLevel = new int[questionCount];
        for (int level = 0; level < questionCount; level++) {
            String name = new StringBuffer().append(Engine.texts[104]).append("_").append("q").append(level).append(".bin")
                    .toString();
            InputStream stream;
            if ((stream = Engine.openResource(name)) == null) {
                stream = Engine.openResource(new StringBuffer().append("q").append(level).append(".bin").toString());
            }
            try {
                DataInputStream input;
                int count = (input = new DataInputStream(stream)).readInt();
                questionsPerLevel[level] = count;
                System.gc();
                if (level != 15) {
                    for (int i = 0; i < count; i++) {
                        String packId = input.readUTF();
                        questionPackIds[total] = Integer.parseInt(packId);
                        input.readUTF();
                        input.readUTF();
                        input.readUTF();
                        input.readUTF();
                        input.readUTF();
                        if (level != 15) {
                            input.readByte();
                            input.readByte();
                        }
                        total++;
                    }
                }
                input.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Returns the question at index for the level, or, when index is negative, draws an unused one
     * at random from the level's file or the downloaded pack. A random draw keeps a per-level seed
     * and draw count in slot "qqq", marks the pick used in the profile and skips questions whose
     * pack id is above progressLevel. Returns null if reading fails; the time spent is added to
     * DemoManager.pausedTime.
     */
    private Question loadQuestion(int level, int index) {
        if (Engine.ignoreIdleOnLoad) {
            Engine.ignoreNextIdle = true;
        }
        long startTime = System.currentTimeMillis();
        InputStream stream = null;
        byte[] data = null;
        // Without downloaded pack data the built-in pack id is used; both branches set the same
        // value.
        if (Engine.packId == "-1" && Engine.byteBuffer == null) {
            Engine.packId = Engine.texts[185];
        } else if (Engine.packId != "-1" && Engine.byteBuffer == null) {
            Engine.packId = Engine.texts[185];
        }
        // Built-in questions come from resource files ("ff.bin" for the final round,
        // "q<level>.bin" otherwise, with the texts[104] prefix tried first). A downloaded pack
        // supplies them through Engine.packLevel, using block 0 for the final round and level + 1
        // for the rest.
        if (Engine.packId.indexOf(Engine.texts[185]) != -1) {
            String name;
            if (level == 15) {
                name = new StringBuffer().append(Engine.texts[104]).append("_").append("ff.bin").toString();
            } else {
                name = new StringBuffer().append(Engine.texts[104]).append("_").append("q").append(level).append(".bin").toString();
            }
            if ((stream = Engine.openResource(name)) == null) {
                String fallback;
                if (level == 15) {
                    fallback = "ff.bin";
                } else {
                    fallback = new StringBuffer().append("q").append(level).append(".bin").toString();
                }
                stream = Engine.openResource(fallback);
            }
        } else if (level == 15) {
            data = Engine.packLevel(0, Engine.byteBuffer);
        } else {
            data = Engine.packLevel(level + 1, Engine.byteBuffer);
        }
        try {
            DataInputStream input;
            if (Engine.packId.indexOf(Engine.texts[185]) != -1) {
                input = new DataInputStream(stream);
            } else {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                input = new DataInputStream(bytes);
            }
            int count = input.readInt();
            System.gc();
            if (index < 0) {
                int seed = -1;
                byte drawn = 0;
                try {
                    ByteArrayInputStream bytes = new ByteArrayInputStream(Engine.readRecord("qqq", level));
                    DataInputStream state;
                    seed = (state = new DataInputStream(bytes)).readInt();
                    drawn = state.readByte();
                    state.close();
                    // A stored seed is reused until as many questions as the file holds have been
                    // drawn with it. After that, or with no stored state, a new seed is taken from
                    // the clock.
                    if (drawn >= count) {
                        seed = -1;
                    }
                } catch (Exception e) {}
                if (seed == -1) {
                    seed = (int) System.currentTimeMillis();
                    drawn = 0;
                }
                // Offset of this level's questions in the flat arrays: the sum of
                // questionsPerLevel for all earlier levels.
                int offset = 0;
                if (level != 15) {
                    for (int i = 0; i < level; i++) {
                        offset += questionsPerLevel[i];
                    }
                }
                // Reseeding with the stored seed makes Engine.random repeat the same sequence for
                // this level.
                Engine.seedRandom(seed);
                int attempts = 0;
                // Each try draws one index. A question is rejected when its pack id is above
                // progressLevel or it was already used; in the final round it is rejected only
                // when used. After 10 tries the used flags of this level's range are cleared and
                // counting starts again.
                search: while (true) {
                    if (attempts >= 10) {
                        try {
                            System.out.println("############### reseting used questions! ####################");
                            attempts = 0;
                            for (int i = 0; i < count; i++) {
                                (level == 15 ? Profiles.flags[Profiles.current] : Profiles.usedQuestions[Profiles.current])[offset + i] = false;
                            }
                        } catch (Exception e) {}
                    }
                    boolean[] picked = new boolean[count];
                    int position = 0;
                    int target = Engine.random(count);
                    int candidate = 0;
                    // Walks the candidates to the target-th one not yet picked; since picked is
                    // new on every try, this lands on index target.
                    while (true) {
                        if (candidate < count) {
                            if (picked[candidate]) {
                                candidate++;
                                continue;
                            }
                            if (target != position) {
                                position++;
                                candidate++;
                                continue;
                            }
                            this.questionIndex = candidate;
                            picked[candidate] = true;
                        }
                        attempts++;
                        if (level != 15 && (questionPackIds[offset + this.questionIndex] > progressLevel && questionPackIds[offset + this.questionIndex] > 0 || Profiles.usedQuestions[Profiles.current][offset + this.questionIndex])
                                || level == 15 && Profiles.flags[Profiles.current][this.questionIndex]) {
                            break;
                        }
                        // Accepted: mark it used, then store the seed with the draw count plus one
                        // for the next call.
                        if (level != 15) {
                            markUsed(this.questionIndex, offset, level);
                        } else {
                            markFinalUsed(this.questionIndex);
                        }
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        DataOutputStream state;
                        (state = new DataOutputStream(bytes)).writeInt(seed);
                        state.writeByte((byte) (drawn + 1));
                        try {
                            Engine.writeRecord("qqq", level, bytes.toByteArray());
                        } catch (Exception e) {}
                        state.close();
                        break search;
                    }
                }
            } else {
                this.questionIndex = index;
            }
            // Skips questionIndex records. A regular record is pack id, question, four answers and
            // two bytes; a final-round record has no pack id and no bytes.
            for (int i = 0; i < this.questionIndex; i++) {
                if (level != 15) {
                    input.readUTF();
                }
                input.readUTF();
                input.readUTF();
                input.readUTF();
                input.readUTF();
                input.readUTF();
                if (level != 15) {
                    input.readByte();
                    input.readByte();
                }
            }
            String packId = "0";
            if (level != 15) {
                packId = input.readUTF();
            }
            String text = input.readUTF();
            String answerA = input.readUTF();
            String answerB = input.readUTF();
            String answerC = input.readUTF();
            String answerD = input.readUTF();
            byte answer = 0;
            byte decoy = 0;
            if (level != 15) {
                answer = input.readByte();
                decoy = input.readByte();
                // Answer and decoy bytes above 4 are brought down by 32, e.g. 33 becomes 1.
                if (answer > 4) {
                    answer -= 32;
                }
                if (decoy > 4) {
                    decoy -= 32;
                }
            }
            input.close();
            DemoManager.pausedTime += System.currentTimeMillis() - startTime;
            // In the final round, answer and decoy stay 0 and the pack id is "0".
            return new Question(text, answerA, answerB, answerC, answerD, answer, decoy, level, packId);
        } catch (Exception e) {
            DemoManager.pausedTime += System.currentTimeMillis() - startTime;
            return null;
        }
    }

    /**
     * Marks the question used, then scans the level's range from its start while pack ids are
     * allowed, stopping at the first locked one. If no unused question turns up in that stretch,
     * the whole range is cleared so the level's questions can repeat.
     */
    private static void markUsed(int index, int offset, int level) {
        Profiles.usedQuestions[Profiles.current][offset + index] = true;
        boolean anyLeft = false;
        for (int i = 0; i < questionsPerLevel[level] && questionPackIds[offset + i] <= progressLevel; i++) {
            if (!Profiles.usedQuestions[Profiles.current][offset + i] && questionPackIds[offset + index] <= progressLevel) {
                anyLeft = true;
                break;
            }
        }
        if (!anyLeft) {
            for (int i = 0; i < questionsPerLevel[level]; i++) {
                Profiles.usedQuestions[Profiles.current][offset + i] = false;
            }
        }
    }

    /**
     * Final-round counterpart for its 30 questions: once all 30 are used, all are cleared.
     */
    private static void markFinalUsed(int index) {
        Profiles.flags[Profiles.current][index] = true;
        boolean anyLeft = false;
        for (int i = 0; i < 30; i++) {
            if (!Profiles.flags[Profiles.current][i]) {
                anyLeft = true;
                break;
            }
        }
        if (!anyLeft) {
            for (int i = 0; i < 30; i++) {
                Profiles.flags[Profiles.current][i] = false;
            }
        }
    }

    /**
     * Resets the per-game state and queues the first question: gameState 9 with countdown 1 makes
     * the next update() call startQuestion. rowsHidden is set so update() runs state logic at once
     * instead of waiting for rows. options[2] starts directly at the final round (level 15).
     */
    private void newGame() {
        newGame(false);
    }

    /**
     * With resume, only the resets: resumeSavedGame then sets the level, score and lifelines from
     * the save and opens the game itself, so gameState 9, the screen change and track 3 are left
     * out.
     */
    private void newGame(boolean resume) {
        lastWinnings = 0;
        wonGame = false;
        cheated = false;
        walkedAway = false;
        pendingDialog = null;
        pendingPrompt = null;
        pendingNotice = null;
        skipScoreEntry = false;
        pauseShown = false;
        // A cheque left by walking away stays in phase 2, which would send the walk-away prompt's
        // No back to the cheque menu in this game.
        chequePhase = 0;
        // Practice marks every lifeline as used, so none can be chosen.
        for (int i = 0; i < lifelines.length; i++) {
            lifelines[i].setFrame(0);
            if (practiceMode) {
                lifelines[i].setFrame(2);
            }
        }
        savedScore = 0;
        score = 0;
        Profiles.answerTime[Profiles.current] = 0;
        practiceCount = 0;
        if (GameCanvas.options[2]) {
            currentLevel = 15;
        } else {
            currentLevel = 0;
        }
        countdown = 1;
        if (DemoManager.isDemo()) {
            DemoManager.startTime = System.currentTimeMillis();
            DemoManager.pausedTime = 0L;
            DemoManager.pauseStart = 0L;
        }
        if (!resume) {
            gameState = 9;
            Engine.setScreen(this);
            GameCanvas.playSound(3, 3);
        }
        rowsHidden = true;
        menuKeyVisible = false;
        confirmKeyVisible = false;
        menuPressed = false;
        avatarVisible = false;
        resultsVisible = false;
        winResultShown = false;
        percentPanelOpen = false;
        moneyTreeVisible = false;
        activeRows = new ItemRow[0];
        shuffleLifelineOrder();
        buildOptionsMenu();
    }

    /**
     * Fills lifelineOrder with a random ordering of 0, 1 and 2, drawing indices and retrying those
     * already taken (set to -1 in pool).
     */
    private void shuffleLifelineOrder() {
        byte[] pool = new byte[3];
        lifelineOrder = new byte[3];
        for (byte i = 0; i < pool.length; i++) {
            pool[i] = i;
        }
        boolean done = false;
        int filled = 0;
        while (!done) {
            int pick = Engine.randomIndex(3);
            if (pool[pick] >= 0) {
                lifelineOrder[filled] = pool[pick];
                pool[pick] = -1;
                filled++;
            }
            if (filled == lifelineOrder.length) {
                done = true;
            }
        }
    }

    /**
     * Restores a game from the resume record in the order saveProgress wrote it, reloads a
     * downloaded pack when the id is not the built-in one, and starts a question at the saved
     * level. Lifelines whose bit is clear become used. If anything fails, a notice with texts[52]
     * is shown over the main menu instead.
     */
    private void resumeSavedGame() {
        try {
            // A resumed game starts from the same per-game state as a new one.
            newGame(true);
            byte[] data = Engine.loadRecord(new StringBuffer().append(Engine.texts[104]).append("save").append(Profiles.currentName()).toString());
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream input;
            currentLevel = (input = new DataInputStream(stream)).readByte();
            questionIndex = input.readByte();
            byte available = input.readByte();
            for (int i = 0; i < lifelines.length; i++) {
                if ((available & 1 << i) == 0) {
                    lifelines[i].setFrame(2);
                }
            }
            score = input.readInt();
            savedScore = input.readInt();
            Engine.packId = input.readUTF();
            input.close();
            if (Engine.packId.indexOf(Engine.texts[185]) == -1) {
                Engine.byteBuffer = Engine.decodePack(Engine.packId);
            }
            pauseShown = false;
            // startQuestion does not read its second argument, so a question is drawn anew rather
            // than reopening the stored questionIndex; it also saves progress again.
            startQuestion(currentLevel, -1);
            shuffleLifelineOrder();
            Engine.setScreen(this);
            // Below the first safe level the level music is started here, since the entrance
            // animation does not start it.
            if (currentLevel < safeLevels[0] && currentLevel > 0) {
                playLevelMusic();
            }
            menuKeyVisible = true;
            menuPressed = false;
            confirmKeyVisible = false;
        } catch (Exception e) {
            Menu notice;
            (notice = new Menu(Main.instance.canvas)).setText(Engine.texts[24], Engine.texts[52], this);
            notice.setParent(mainMenu, ItemListener.canvas);
            Engine.setScreen(notice);
        }
        moneyTreeVisible = false;
        buildOptionsMenu();
    }

    /**
     * Cancels pending icon presses and the pause flag and puts both soft-key icons back to frame
     * 0.
     */
    public final void resetKeyState() {
        pauseShown = false;
        confirmPressed = false;
        menuPressed = false;
        keyDelay = 0;
        confirmSprite.setFrame(0);
        menuSprite.setFrame(0);
    }

    /**
     * Single callback for every menu and dialog, dispatched by comparing menu with the stored
     * instances. The branches use action 0 for a selection, 1 for going back, 2 and 3 for stepping
     * left and right, and 4 for the score list's column switch. Labels are compared by reference
     * with Engine.texts entries, so a menu must pass back the very String it was given.
     */
    public final void onMenuEvent(MenuScreen menu, int index, String label, byte action) {
        if (menu == null) {
            licenseDialog = null;
            Engine.back();
            return;
        }
        if (menu == null) {
            licenseNotice = null;
            if (action != 0) {
                Engine.back();
            }
            return;
        }
        // Finishing profile creation stores the entered name for the current profile and saves.
        if (menu == profileCreateDialog) {
            Profiles.profileNames[Profiles.current] = TextInput.getText();
            Profiles.save();
            Engine.setScreen(mainMenu);
            TextInput.mode = -1;
            return;
        }
        // Dismissing the final-round result returns to the game screen, where state 9 continues.
        if (menu == orderResultDialog) {
            if (action == 0) {
                orderResultDialog = null;
                Engine.setScreen(this);
                return;
            }
        } else {
            if (menu == null) {
                demoDialog = null;
                showScoreTable((byte) 1, null, false, false, false);
                return;
            }
            // Exit confirmation: action 0 leaves through Engine.back(); in every case the prompt
            // is dropped.
            if (menu == exitPrompt || exitPrompt != null && exitPrompt.subMenu != null && menu == exitPrompt.subMenu) {
                if (action == 0) {
                    Engine.back();
                }
                exitPrompt = null;
                this.practiceCounterRow = null;
                return;
            }
            if (menu == null) {
                return;
            }
            if (menu == null) {
                return;
            }
            // Reset prompt: texts[138] clears the current profile's stats, saves and opens the
            // profile screen; any other choice returns to the profile menu.
            if (menu == resetProfilePrompt) {
                if (action == 0) {
                    if (label == Engine.texts[138]) {
                        Profiles.resetProfile(Profiles.current);
                        Profiles.save();
                        Engine.showDialog(-1, mainMenu, Engine.texts[174]);
                    } else {
                        Engine.setScreen(profileMenu);
                    }
                }
                if (action == 1) {
                    Engine.setScreen(profileMenu);
                }
                Menu.resetPending = false;
                return;
            }
            // Every menu except the quit-game prompt is handled in this branch; the quit prompt is
            // handled at the end of the method.
            if (menu != quitGamePrompt && (quitGamePrompt == null || quitGamePrompt.subMenu == null || menu != quitGamePrompt.subMenu)) {
                // Demo upgrade menu: texts[139] or back returns to the main menu; anything else
                // opens the buy menu in mode 1, or launches the upgrade.
                if (menu == DemoManager.mainMenu) {
                    if (action == 0) {
                        if (label == Engine.texts[139]) {
                            Engine.setScreen(mainMenu);
                            GameCanvas.playSound(3, -1);
                            return;
                        }
                        if (DemoManager.mode == 1) {
                            buyMenu.setParent(mainMenu, ItemListener.canvas);
                            Engine.setScreen(buyMenu);
                            return;
                        }
                        DemoManager.launchUpgrade(0);
                        return;
                    }
                    Engine.setScreen(mainMenu);
                    GameCanvas.playSound(3, -1);
                    return;
                }
                if (menu == optionsMenu) {
                    if (action == 0) {
                        // Toggle rows carry the option name followed by the on or off text
                        // (texts[35] or texts[36]), so equals on the composed label recognises
                        // them. Turning option 0 on plays a sound; turning it off stops playback.
                        if (label.equals(new StringBuffer().append(Engine.texts[31]).append(" ").append(Engine.texts[35]).toString())
                                || label.equals(new StringBuffer().append(Engine.texts[31]).append(" ").append(Engine.texts[36])
                                .toString()) || label.equals(new StringBuffer().append(Engine.texts[33]).append(" ")
                                .append(Engine.texts[35]).toString()) || label.equals(new StringBuffer().append(Engine.texts[33])
                                .append(" ").append(Engine.texts[36]).toString())) {
                            GameCanvas.options[index] = !GameCanvas.options[index];
                            menu.setItemChecked(index, GameCanvas.optionLabels[index], GameCanvas.options[index]);
                            if (index == 0) {
                                if (GameCanvas.options[index]) {
                                    GameCanvas.playSound(3, 5);
                                    return;
                                } else {
                                    GameCanvas.stopSound(1);
                                }
                            }
                            return;
                        }
                    } else if (action == 1) {
                        inOptions = false;
                        byte[] data = new byte[1];
                        for (int i = 0; i < 3; i++) {
                            if (GameCanvas.options[i]) {
                                data[0] |= 1 << i;
                            }
                        }
                        try { Engine.saveRecord("settings", data); } catch (Exception e) {}
                        if (GameCanvas.options[0] && !optionsFromPause) {
                            GameCanvas.playSound(3, 0);
                            return;
                        }
                        if (optionsFromPause) {
                            resetKeyState();
                            GameCanvas.stopSound(1);
                            return;
                        }
                    }
                } else {
                    if (menu == null) {
                        return;
                    }
                    if (menu == null) {
                        if (action == 0) {
                            Engine.createProfile(pendingProfileName);
                            buildOptionsMenu();
                            optionsMenu.setParent(mainMenu, ItemListener.canvas);
                            optionsFromPause = false;
                            Engine.deleteStore(new StringBuffer().append(Engine.texts[104]).append("save").append(Profiles.currentName()).toString());
                            Engine.packId = "-1";
                            Engine.saveProfile(0);
                            Engine.setScreen(optionsMenu);
                            return;
                        }
                    } else {
                        if (menu == null) {
                            if (action == 0) {
                                if (label == Engine.texts[138]) {
                                    Engine.createProfile(pendingProfileName);
                                    buildOptionsMenu();
                                    optionsMenu.setParent(mainMenu, ItemListener.canvas);
                                    optionsFromPause = false;
                                    Engine.setScreen(optionsMenu);
                                    return;
                                }
                                Engine.setScreen(null);
                                return;
                            }
                            return;
                        }
                        // Selecting a profile loads it. With no pending action, a profile still
                        // named texts[173] goes through setup; otherwise its avatar is applied and
                        // the main menu shown. profileAction 1 and 3 need a named profile and show
                        // texts[183] otherwise.
                        if (menu == profileSelectMenu) {
                            boolean needsProfile = false;
                            if (action == 1) {
                                Engine.setScreen(profileMenu);
                            }
                            if (action == 0) {
                                Profiles.load();
                                Engine.packId = Engine.texts[185];
                                Profiles.current = index;
                                if (profileAction == -1) {
                                    Engine.packId = Engine.texts[185];
                                    if (Profiles.profileNames[Profiles.current].equals(Engine.texts[173])) {
                                        finishProfileSetup();
                                    } else {
                                        Profiles.spriteSet = Profiles.avatars[Profiles.current];
                                        Profiles.applyAvatar();
                                        // The chosen profile is the one the next start comes back to.
                                        Profiles.save();
                                        Engine.setScreen(mainMenu);
                                        resumeFromLoad = true;
                                    }
                                } else if (profileAction != 0) {
                                    if (profileAction == 1) {
                                        if (Profiles.currentName().equals(Engine.texts[173])) {
                                            needsProfile = true;
                                        } else {
                                            Engine.screenState = 11;
                                        }
                                    } else if (profileAction == 3 && Profiles.currentName().equals(Engine.texts[173])) {
                                        needsProfile = true;
                                    }
                                }
                                if (needsProfile) {
                                    Menu notice;
                                    (notice = new Menu(Main.instance.canvas)).setText(Engine.texts[173], Engine.texts[183], this);
                                    notice.setParent(menu, ItemListener.canvas);
                                    notice.setSoftKey((byte) 0, false);
                                    notice.setSoftKey((byte) 1, true);
                                    Engine.setScreen(notice);
                                }
                            }
                            return;
                        }
                        // Back restores the stored avatar. Item 0 opens name entry (in demo builds it
                        // starts a game), and item 1 shows the avatar's description. Actions 2 and 3
                        // cycle the avatar index through 0-2.
                        if (menu == avatarMenu) {
                            if (action == 1) {
                                Menu.showSoftKeys = false;
                                Profiles.load();
                                Profiles.applyAvatar();
                                if (profileSelectMenu == null) {
                                    Engine.setScreen(mainMenu);
                                    return;
                                }
                                Engine.setScreen(profileSelectMenu);
                                return;
                            }
                            if (action == 0) {
                                Menu.showSoftKeys = false;
                                if (menu.selectedIndex == 0) {
                                    if (DemoManager.isDemo()) {
                                        startGame(mainMenu);
                                        return;
                                    }
                                    Engine.textInput.reset();
                                    TextInput.mode = 0;
                                    Engine.setScreen(profileCreateDialog);
                                    return;
                                }
                                if (menu.selectedIndex == 1) {
                                    avatarInfo.setText(Engine.texts[236], Engine.texts[243 + Profiles.avatars[Profiles.current]], this);
                                    avatarInfo.setParent(this, ItemListener.canvas);
                                    Engine.setScreen(avatarInfo);
                                    avatarInfo.setSoftKey((byte) 0, false);
                                    return;
                                }
                                if (menu.selectedIndex == 2) {
                                    return;
                                }
                            } else if (action == 3) {
                                Profiles.avatars[Profiles.current]++;
                                if (Profiles.avatars[Profiles.current] >= 3) {
                                    Profiles.avatars[Profiles.current] = 0;
                                    return;
                                }
                            } else if (action == 2) {
                                Profiles.avatars[Profiles.current]--;
                                if (Profiles.avatars[Profiles.current] < 0) {
                                    Profiles.avatars[Profiles.current] = 2;
                                    return;
                                }
                            }
                        } else if (menu == avatarInfo) {
                            if (action == 1 && menu.selectedIndex == 0) {
                                Menu.showSoftKeys = true;
                                Engine.setScreen(avatarMenu);
                                avatarMenu.setSoftKey((byte) 0, true);
                                return;
                            }
                        } else if (menu == null) {
                            if (action == 0) {
                                GameCanvas.request(24, null);
                                Engine.setScreen(null);
                                return;
                            }
                        } else if (menu == null) {
                            if (action == 0) {
                                if (menu.selectedIndex != 0) {
                                    Engine.backgroundImage = null;
                                    ItemListener.canvas.returnToStart(0);
                                    return;
                                }
                                if (DemoManager.isDemo()) {
                                    startGame(mainMenu);
                                } else {
                                    Engine.textInput.reset();
                                    TextInput.mode = 0;
                                    Engine.setScreen(profileCreateDialog);
                                }
                                for (int i = 0; i < 3; i++) {
                                    Profiles.sprites[i][0] = null;
                                    Profiles.sprites[i][1] = null;
                                    Profiles.sprites[i][2] = null;
                                }
                                Profiles.profileArt[Profiles.current] = null;
                                Profiles.slotUnused[Profiles.current] = true;
                                if (GameCanvas.options[0]) {
                                    GameCanvas.playSound(3, 0);
                                    return;
                                }
                            }
                        } else if (menu == chequeMenu) {
                            if (action == 0) {
                                if (menu.selectedIndex == 0) {
                                    Engine.setScreen(this);
                                    chequeContinue = true;
                                    pressKeyLabel.setAnimState((byte) 6);
                                    endScreenImage = null;
                                    return;
                                }
                                if (menu.selectedIndex == 1) {
                                    if (walkAwayPrompt == null) {
                                        (walkAwayPrompt = new Menu(Main.instance.canvas)).setMessage(Engine.texts[21], Engine.texts[214], this, true);
                                        walkAwayPrompt.setParent(this, ItemListener.canvas);
                                        walkAwayPrompt.setSoftKey((byte) 0, true);
                                        walkAwayPrompt.setSoftKey((byte) 1, true);
                                    }
                                    Engine.setScreen(walkAwayPrompt);
                                    return;
                                }
                            }
                        } else {
                            // New-game confirmation: yes starts a game, back returns to the
                            // continue menu.
                            if (menu == newGamePrompt || newGamePrompt != null && newGamePrompt.subMenu != null && menu == newGamePrompt.subMenu) {
                                if (action == 0) {
                                    System.gc();
                                    newGame();
                                } else if (action == 1) {
                                    Engine.setScreen(continueMenu);
                                }
                                newGamePrompt = null;
                                return;
                            }
                            if (menu == newProfilePrompt) {
                                if (action == 0) {
                                    finishProfileSetup();
                                    return;
                                }
                            } else if (menu == DemoManager.dialog) {
                                if (action == 0) {
                                    switch (DemoManager.state) {
                                        case 2:
                                            Engine.screenState = 100;
                                            finishProfileSetup();
                                            break;
                                        case 3:
                                        case 4:
                                            if (DemoManager.mode == 1) {
                                                buyMenu.setParent(mainMenu, ItemListener.canvas);
                                                Engine.setScreen(buyMenu);
                                                Engine.screenState = 100;
                                                break;
                                            }
                                            DemoManager.openDemoUrl();
                                            break;
                                        case 5:
                                            // A session-limited demo expires when sessionCount has
                                            // reached the limit.
                                            if (DemoManager.playsLeft != -1 && DemoManager.playsLeft - Engine.score == 0) {
                                                DemoManager.expired = true;
                                                DemoManager.show(6);
                                                break;
                                            }
                                            Engine.setScreen(mainMenu);
                                            Engine.enterMenu();
                                            break;
                                        case 6:
                                            if (DemoManager.mode == 1) {
                                                buyMenu.setParent(mainMenu, ItemListener.canvas);
                                                Engine.setScreen(buyMenu);
                                                break;
                                            }
                                            DemoManager.launchUpgrade(0);
                                            break;
                                        default:
                                            break;
                                    }
                                    DemoManager.dialogActive = false;
                                    return;
                                }
                                if (action == 1) {
                                    if (DemoManager.state != 3 && DemoManager.state != 4) {
                                        Engine.back();
                                        return;
                                    }
                                    DemoManager.reset(true);
                                    Engine.setScreen(mainMenu);
                                    Engine.screenState = 100;
                                    return;
                                }
                            } else if (menu == highScorePrompt) {
                                if (action == 0) {
                                    highScorePrompt = null;
                                    showScoreTable((byte) 0, mainMenu, false, false, false);
                                    scoresList.selectedIndex = newScoreRank << 1;
                                    scoresList.wrap = true;
                                    if (scoresList.selectedIndex >= scoresList.scrollOffset + scoresList.visibleCount) {
                                        scoresList.scrollOffset = scoresList.selectedIndex - scoresList.visibleCount + 1;
                                        scoresList.scrollChanged = true;
                                        scoresList.items[scoresList.selectedIndex].sprite.setFrame(4);
                                    }
                                    return;
                                }
                            } else if (menu == scoresList) {
                                if (action == 0) {
                                    scoresList = null;
                                    boolean playAgain = true;
                                    if (wonGame) {
                                        playAgain = false;
                                        if (GameCanvas.options[0]) {
                                            GameCanvas.playSound(3, 0);
                                        }
                                        Engine.setScreen(menu.nextScreen);
                                        endScreenImage = null;
                                    }
                                    if (playAgain) {
                                        if (walkedAway) {
                                            if (GameCanvas.options[0]) {
                                                GameCanvas.playSound(3, 0);
                                            }
                                            Engine.setScreen(menu.nextScreen);
                                            return;
                                        }
                                        showPlayAgain();
                                    }
                                    return;
                                }
                                // Action 4 switches table 0 between scores and prize values and
                                // restores the selection after refilling.
                                if (action == 4 && scoreTable != 1) {
                                    showAlternateScores = !showAlternateScores;
                                    fillScoreColumn((byte) 0, showAlternateScores);
                                    for (int i = 0; i < 10; i++) {
                                        scoresList.scrollDown();
                                    }
                                    scoresList.selectedIndex = index;
                                    return;
                                }
                                if (action == 1) {
                                    Engine.pendingVector.removeAllElements();
                                    scoresList = null;
                                    if (GameCanvas.options[0] && Engine.currentScreen == mainMenu) {
                                        GameCanvas.playSound(3, 0);
                                        return;
                                    }
                                }
                            } else if (menu == soundPrompt) {
                                if (menu.selectedIndex == 0) {
                                    GameCanvas.options[0] = true;
                                } else {
                                    GameCanvas.options[0] = false;
                                }
                                optionsMenu.setItemChecked(0, GameCanvas.optionLabels[0], GameCanvas.options[0]);
                                if (action == 0) {
                                    soundPrompt = null;
                                    System.gc();
                                    Engine.clearAllInput();
                                    Engine.screenState = 3;
                                    GameCanvas.stopSound(0);
                                    System.gc();
                                    buildMainMenu();
                                    ItemListener.canvas.start();
                                    return;
                                }
                            } else if (menu == helpMenu) {
                                helpText = null;
                                helpText = new Menu(Main.instance.canvas);
                                System.gc();
                                if (action == 0) {
                                    Engine.clearAllInput();
                                    String keyName;
                                    if (Engine.softKeyReversed) {
                                        keyName = Engine.texts[103];
                                    } else {
                                        keyName = Engine.texts[102];
                                    }
                                    if (label == Engine.texts[28]) {
                                        String text = Engine.format(113, new String[]{keyName, keyName, keyName});
                                        helpText.setText(label, text, this);
                                    } else {
                                        String text;
                                        if (label == Engine.texts[27]) {
                                            text = Engine.format(112, new String[]{lifelinesEnabled ? "4" : "3"});
                                            helpText.setText(label, text, this);
                                        } else if (label == Engine.texts[30]) {
                                            text = Engine.getText(117);
                                            helpText.setText(label, text, this);
                                        } else if (label == Engine.texts[29]) {
                                            text = "";
                                            if (!lifelinesEnabled) {
                                                text = Engine.format(114, new String[]{"3"});
                                            } else if (lifelinesEnabled && lifelineMode == 0) {
                                                text = Engine.format(115, new String[]{"4"});
                                            } else if (lifelinesEnabled && lifelineMode == 1) {
                                                text = Engine.format(116, new String[]{"4"});
                                            }
                                            helpText.setText(label, text, this);
                                        }
                                    }
                                    Engine.screenState = 100;
                                    helpText.setParent(menu, ItemListener.canvas);
                                    Engine.setScreen(helpText);
                                    helpText.setSoftKey((byte) 0, false);
                                    return;
                                }
                            } else {
                                if (menu == helpText) {
                                    helpText = null;
                                    return;
                                }
                                if (menu == null) {
                                    newGame();
                                    return;
                                }
                                if (menu == null) {
                                    newGame();
                                    Engine.setScreen(this);
                                    return;
                                }
                                if (menu == null) {
                                    if (action == 0) {
                                        if (nameEntryActive) {
                                            return;
                                        }
                                    } else if (nameEntryActive) {
                                        nameEntryActive = false;
                                        showScores((byte) 0, null, false);
                                        nameDialog = null;
                                        return;
                                    }
                                } else if (menu == continueMenu) {
                                    if (action == 0) {
                                        if (label == Engine.texts[253]) {
                                            avatarVisible = false;
                                            continueMenu = null;
                                            resumeSavedGame();
                                            return;
                                        }
                                        if (Engine.savedGameNames.size() <= 0) {
                                            (newGamePrompt = new Menu(Main.instance.canvas)).setText(Engine.getText(254), Engine.getText(255), this);
                                            newGamePrompt.setSoftKey((byte) 0, true);
                                            newGamePrompt.setSoftKey((byte) 1, true);
                                            Engine.setScreen(newGamePrompt);
                                            return;
                                        }
                                    }
                                } else if (menu == null) {
                                    if (action == 0) {
                                        Engine.setScreen(mainMenu);
                                        GameCanvas.playSound(3, -1);
                                        return;
                                    }
                                } else if (menu != null && menu != null) {
                                    if (menu == null) {
                                        if (action == 0) {
                                            ItemListener.canvas.applySelection(menu.selectedIndex);
                                            return;
                                        }
                                    } else if (menu == null) {
                                        if (action == 0) {
                                            Engine.packId = label;
                                            if (index == 0) {
                                                GameCanvas.stopSound(1);
                                                Engine.byteBuffer = null;
                                                System.gc();
                                                newGame();
                                                return;
                                            }
                                            Engine.byteBuffer = Engine.decodePack(label);
                                            System.gc();
                                            newGame();
                                            return;
                                        }
                                    } else if (menu != mainMenu && menu != this.pauseMenu) {
                                        // In demo builds every profile item shows the demo notice.
                                        // texts[178] shows stats, texts[181] asks before
                                        // resetting, texts[215] opens the cycling leaderboard and
                                        // texts[250] opens the profile screen.
                                        if (menu == profileMenu) {
                                            if (action == 1) {
                                                Engine.setScreen(mainMenu);
                                                return;
                                            }
                                            if (action == 0) {
                                                int screen = -1;
                                                boolean openScreen = true;
                                                if (DemoManager.isDemo()) {
                                                    showDemoLimit(menu);
                                                    return;
                                                }
                                                if (label == Engine.texts[178]) {
                                                    screen = 0;
                                                    openScreen = false;
                                                    Profiles.showProfileStats(Profiles.current);
                                                } else if (label == Engine.texts[179]) {
                                                    screen = 1;
                                                    openScreen = false;
                                                    if (Profiles.revealAnswers()) {
                                                        Menu notice;
                                                        (notice = new Menu(Main.instance.canvas)).setParent(menu, ItemListener.canvas);
                                                        notice.setText(Engine.texts[179], Engine.getText(229), this);
                                                        Engine.setScreen(notice);
                                                        return;
                                                    }
                                                    Engine.screenState = 11;
                                                    GameCanvas.stopSound(1);
                                                } else if (label == Engine.texts[180]) {
                                                    screen = 2;
                                                    openScreen = false;
                                                    Engine.screenState = 11;
                                                    GameCanvas.stopSound(1);
                                                } else if (label == Engine.texts[181]) {
                                                    Menu.resetPending = true;
                                                    screen = 4;
                                                    openScreen = false;
                                                    (resetProfilePrompt = new Menu(Main.instance.canvas)).reset();
                                                    resetProfilePrompt.setParent(menu, ItemListener.canvas);
                                                    resetProfilePrompt.footerItem = new ItemRow(null, Profiles.profileNames[Profiles.current], 0, 34, 0, ItemRow.TYPE_BUTTON, 0, this);
                                                    resetProfilePrompt.setItems(Engine.texts[182], null, new String[]{Engine.texts[138], Engine.texts[139]},
                                                            true, 0, this);
                                                    Engine.setScreen(resetProfilePrompt);
                                                } else if (label == Engine.texts[250]) {
                                                    statsRequested = true;
                                                    openScreen = true;
                                                } else if (label == Engine.texts[215]) {
                                                    // The leaderboard pairs a title row with a three-row
                                                    // submenu that tickStats switches between names and
                                                    // values.
                                                    openScreen = false;
                                                    statsDialog = new Menu(Main.instance.canvas);
                                                    statTitle = " ";
                                                    statValues = new String[3];
                                                    statOrder = new int[3];
                                                    statPage = 0;
                                                    statsDialog.editing = true;
                                                    statsDialog.extraPadding = 10;
                                                    statsDialog.setMessage(Engine.texts[215], " ", this, true);
                                                    statsDialog.subMenu = new Menu(Main.instance.canvas);
                                                    // Only the dialog itself ticks (its paint also paints the
                                                    // submenu); a second ticking menu would skip every other page.
                                                    statsDialog.subMenu.setItems(Engine.texts[215], new String[]{"", "", ""},
                                                            new String[]{"", "", ""}, false, 0, this);
                                                    statsDialog.subMenu.parentMenu = statsDialog;
                                                    statsDialog.subMenu.hidden = true;
                                                    statsDialog.setSoftKey((byte) 0, false);
                                                    statsDialog.setSoftKey((byte) 1, true);
                                                    statsDialog.setParent(profileMenu, ItemListener.canvas);
                                                    statTicks = 0;
                                                    showStatsPage();
                                                    Engine.setScreen(statsDialog);
                                                }
                                                if (openScreen) {
                                                    Engine.showDialog(screen, menu, label);
                                                }
                                                return;
                                            }
                                        } else if (menu == null) {
                                            if (action == 0) {
                                                Engine.screenState = 11;
                                                GameCanvas.stopSound(1);
                                                return;
                                            }
                                            if (action == 1) {
                                                Engine.setScreen(profileMenu);
                                                return;
                                            }
                                        } else {
                                            if (menu == null) {
                                                return;
                                            }
                                            if (menu == null) {
                                                if (action != 0) {
                                                    nameEntryDone = false;
                                                    nameEntryActive = false;
                                                    showScores((byte) 0, null, false);
                                                    nameDialog = null;
                                                    return;
                                                }
                                            } else {
                                                if (menu == null) {
                                                    return;
                                                }
                                                // The walk-away prompt is handled in the else below;
                                                // the other dialogs are handled here.
                                                if (menu != walkAwayPrompt && (walkAwayPrompt == null || walkAwayPrompt.subMenu == null || menu != walkAwayPrompt.subMenu)) {
                                                    // Actions 2 and 3 page through the eight
                                                    // leaderboards with wrap-around; any other action
                                                    // closes it and returns to the profile menu.
                                                    if (statsDialog != null && (menu == statsDialog || statsDialog.subMenu != null && menu == statsDialog.subMenu)) {
                                                        if (action == 2) {
                                                            if (--statPage < 0) {
                                                                statPage = 7;
                                                            }
                                                            statTicks = 0;
                                                            showStatsPage();
                                                            return;
                                                        }
                                                        if (action == 3) {
                                                            if (++statPage >= 8) {
                                                                statPage = 0;
                                                            }
                                                            statTicks = 0;
                                                            showStatsPage();
                                                            return;
                                                        }
                                                        statsDialog.subMenu = null;
                                                        statsDialog = null;
                                                        Engine.setScreen(profileMenu);
                                                        profileMenu.setSoftKey((byte) 0, true);
                                                        profileMenu.setSoftKey((byte) 1, true);
                                                        return;
                                                    }
                                                    // Practice prompt: texts[139] or back returns to the
                                                    // main menu; any other choice starts practice.
                                                    if (practicePrompt != null && (menu == practicePrompt || practicePrompt.subMenu != null && menu == practicePrompt.subMenu)) {
                                                        if (action == 0) {
                                                            practicePrompt = null;
                                                            if (label == Engine.texts[138]) {
                                                                practiceMode = true;
                                                                startGame(menu);
                                                                return;
                                                            }
                                                            if (label == Engine.texts[139]) {
                                                                if (GameCanvas.options[0]) {
                                                                    GameCanvas.playSound(3, -1);
                                                                }
                                                                Engine.setScreen(mainMenu);
                                                                return;
                                                            }
                                                            practiceMode = true;
                                                            startGame(menu);
                                                            return;
                                                        }
                                                        if (action == 1) {
                                                            practicePrompt = null;
                                                            if (GameCanvas.options[0]) {
                                                                GameCanvas.playSound(3, -1);
                                                            }
                                                            Engine.setScreen(mainMenu);
                                                            return;
                                                        }
                                                    } else if (playAgainPrompt != null
                                                            && (menu == playAgainPrompt || playAgainPrompt.subMenu != null && menu == playAgainPrompt.subMenu)) {
                                                        // Play-again prompt: texts[139] or back returns to
                                                        // the main menu; any other choice starts a new
                                                        // regular game.
                                                        if (action == 0) {
                                                            playAgainPrompt = null;
                                                            if (label == Engine.texts[138]) {
                                                                practiceMode = false;
                                                                GameCanvas.stopSound(1);
                                                                System.gc();
                                                                newGame();
                                                                return;
                                                            }
                                                            if (label == Engine.texts[139]) {
                                                                Engine.setScreen(mainMenu);
                                                                GameCanvas.playSound(3, 0);
                                                                return;
                                                            }
                                                            practiceMode = false;
                                                            GameCanvas.stopSound(1);
                                                            System.gc();
                                                            newGame();
                                                            return;
                                                        }
                                                        if (action == 1) {
                                                            Engine.setScreen(mainMenu);
                                                            GameCanvas.playSound(3, 0);
                                                            return;
                                                        }
                                                    } else if (menu == scoresMenu) {
                                                        if (action == 1) {
                                                            scoresMenu = null;
                                                            Engine.setScreen(mainMenu);
                                                            return;
                                                        }
                                                        if (label == Engine.texts[216]) {
                                                            if (DemoManager.isDemo()) {
                                                                showDemoLimit(menu);
                                                                return;
                                                            }
                                                            showScoreTable((byte) 0, mainMenu, true, true, false);
                                                            scoresList.setSoftKey((byte) 1, true);
                                                            return;
                                                        }
                                                        if (label == Engine.texts[16]) {
                                                            if (DemoManager.isDemo()) {
                                                                showDemoLimit(menu);
                                                                return;
                                                            }
                                                            GameCanvas.stopSound(1);
                                                            Engine.screenState = 11;
                                                            return;
                                                        }
                                                    } else if (menu != null) {
                                                        if (menu == Profiles.profileMenu) {
                                                            if (action == 1) {
                                                                Profiles.profileMenu = null;
                                                                Engine.setScreen(profileMenu);
                                                                profileMenu.setSoftKey((byte) 0, true);
                                                                profileMenu.setSoftKey((byte) 1, true);
                                                                return;
                                                            }
                                                        } else if (menu == practiceDoneDialog) {
                                                            if (action == 0) {
                                                                practiceDoneDialog = null;
                                                                Engine.setScreen(mainMenu);
                                                                GameCanvas.playSound(3, -1);
                                                                return;
                                                            }
                                                        } else if (menu == purchaseDoneDialog) {
                                                            if (action == 0) {
                                                                purchaseDoneDialog = null;
                                                                Menu.touchHeld = false;
                                                                Menu.touchMoved = false;
                                                                Engine.textInput.reset();
                                                                TextInput.mode = 0;
                                                                Engine.setScreen(profileCreateDialog);
                                                                return;
                                                            }
                                                        } else {
                                                            // A positive action opens the upsell URL, which ends
                                                            // the application through openUrl; back returns to
                                                            // the main menu.
                                                            if (menu == upsellDialog
                                                                    || upsellDialog != null && upsellDialog.subMenu != null && menu == upsellDialog.subMenu) {
                                                                if (action == 0) {
                                                                    openUrl(upsellUrl);
                                                                    upsellUrl = "";
                                                                    return;
                                                                }
                                                                Engine.setScreen(mainMenu);
                                                                return;
                                                            }
                                                            if (menu == unlockInfoDialog || unlockInfoDialog != null && unlockInfoDialog.subMenu != null && menu == unlockInfoDialog.subMenu) {
                                                                unlockInfoDialog = null;
                                                                Engine.setScreen(soundPrompt);
                                                                return;
                                                            }
                                                            if (menu == unlockedDialog) {
                                                                unlockedDialog = null;
                                                                Engine.setScreen(soundPrompt);
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    // Walking away ends the game with the current score
                                                    // and level and shows the result rows in state 10,
                                                    // updating profile stats unless the cheat was used.
                                                    // currentLevel is at least 1 on both routes here
                                                    // (the pause item needs it to be non-zero, and the
                                                    // cheque follows a won level), so the average never
                                                    // divides by 0.
                                                    if (action == 0) {
                                                        walkAwayPrompt = null;
                                                        this.pauseMenu = null;
                                                        endScreenItems[0].setText(null, levelNames[currentLevel], 0);
                                                        endScreenItems[1].setText(Engine.texts[191],
                                                                new StringBuffer().append("").append(score).toString(),
                                                                0);
                                                        layoutResultRows(false);
                                                        activeRows = endScreenItems;
                                                        setRowsState((byte) 0);
                                                        gameState = 10;
                                                        transitionTicks = 40;
                                                        menuKeyVisible = false;
                                                        avatarVisible = true;
                                                        resultsVisible = true;
                                                        confirmKeyVisible = true;
                                                        walkedAway = true;
                                                        Engine.setScreen(this);
                                                        GameCanvas.playSound(3, 8);
                                                        if (!cheated) {
                                                            if (score > Profiles.bestScore[Profiles.current]) {
                                                                Profiles.bestScore[Profiles.current] = score;
                                                            }
                                                            Profiles.games[Profiles.current]++;
                                                            Profiles.points[Profiles.current] += prizeValues[currentLevel];
                                                            Profiles.totalScore[Profiles.current] += score;
                                                            lastWinnings = prizeValues[currentLevel];
                                                            int average = Profiles.answerTime[Profiles.current] / 1000 / currentLevel;
                                                            if (Profiles.fastestAverage[Profiles.current] == 0) {
                                                                Profiles.fastestAverage[Profiles.current] = average;
                                                            } else if (average < Profiles.fastestAverage[Profiles.current]) {
                                                                Profiles.fastestAverage[Profiles.current] = average;
                                                            }
                                                            if (Profiles.streak[Profiles.current] > Profiles.bestStreak[Profiles.current]) {
                                                                Profiles.bestStreak[Profiles.current] = Profiles.streak[Profiles.current];
                                                            }
                                                            Profiles.streak[Profiles.current] = 0;
                                                            Profiles.save();
                                                        }
                                                        endScreenImage = null;
                                                        return;
                                                    }
                                                    // Declining returns to the cheque menu if the cheque
                                                    // was waiting, otherwise to the pause menu.
                                                    if (action == 1) {
                                                        if (chequePhase == 2) {
                                                            walkAwayPrompt = null;
                                                            Engine.setScreen(chequeMenu);
                                                            chequeMenu.setSoftKey((byte) 1, false);
                                                            keyDelay = 4;
                                                            return;
                                                        }
                                                        walkAwayPrompt = null;
                                                        pauseShown = true;
                                                        Engine.setScreen(this.pauseMenu);
                                                        keyDelay = 4;
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // Back on the pause menu resumes the game and its music;
                                        // back on the main menu asks whether to exit.
                                        if (action == 1) {
                                            if (menu == this.pauseMenu) {
                                                this.pauseMenu = null;
                                                pauseShown = false;
                                                resetKeyState();
                                                Engine.clearInput();
                                                playLevelMusic();
                                                // As with texts[24] below, the paused time is
                                                // kept off the demo clock.
                                                if (DemoManager.pauseStart != 0L) {
                                                    DemoManager.pausedTime += System.currentTimeMillis() - DemoManager.pauseStart;
                                                    DemoManager.pauseStart = 0L;
                                                }
                                                return;
                                            }
                                            (exitPrompt = new Menu(Main.instance.canvas)).setText(Engine.texts[20], Engine.texts[101], this);
                                            exitPrompt.setParent(menu, ItemListener.canvas);
                                            exitPrompt.setSoftKey((byte) 0, true);
                                            exitPrompt.setSoftKey((byte) 1, true);
                                            Engine.setScreen(exitPrompt);
                                            return;
                                        }
                                        if (action == 0) {
                                            // Demo buy item: mode 1 opens the buy menu, otherwise
                                            // the WAP type decides how the upgrade is offered.
                                            if (DemoManager.isDemo() && label == DemoManager.getLabel(0)) {
                                                if (DemoManager.mode == 1) {
                                                    buyMenu.setParent(menu, ItemListener.canvas);
                                                    Engine.setScreen(buyMenu);
                                                } else {
                                                    upsellDialog = null;
                                                    String wapType = Engine.appProperty("Glu-Wap-Type");
                                                    int kind = 0;
                                                    if (wapType == null) {
                                                        return;
                                                    }
                                                    // "push" maps to 0, which launches the upgrade
                                                    // directly; "non-push" shows the upgrade-text
                                                    // property if it is present. A missing property ends
                                                    // handling here.
                                                    if (wapType.equals("push")) {
                                                        kind = 0;
                                                    } else if (wapType.equals("non-push")) {
                                                        kind = 1;
                                                    }
                                                    if (kind == 0) {
                                                        DemoManager.launchUpgrade(0);
                                                        upsellDialog = new Menu(Main.instance.canvas);
                                                    } else {
                                                        String upgradeText;
                                                        if ((upgradeText = Engine.appProperty("Glu-Demo-Upgrade-URL-Text")) != null) {
                                                            (upsellDialog = new Menu(Main.instance.canvas)).setText(label, upgradeText, this);
                                                            upsellDialog.setSoftKey((byte) 0, false);
                                                            upsellDialog.setSoftKey((byte) 1, true);
                                                            Engine.setScreen(upsellDialog);
                                                        }
                                                    }
                                                }
                                            }
                                            // Play: checks for a saved game through startGame.
                                            if (label == Engine.texts[25]) {
                                                practiceMode = false;
                                                startGame(menu);
                                                return;
                                            }
                                            // Demo play: a demo still within its limits shows
                                            // screen 2, otherwise the expired screen 3.
                                            if (label == Engine.texts[261] || label == Engine.texts[129]) {
                                                if (DemoManager.isDemo()) {
                                                    if (!DemoManager.expired && (DemoManager.playsLeft == -1 || Engine.score < DemoManager.playsLeft)) {
                                                        DemoManager.show(2);
                                                        return;
                                                    }
                                                    DemoManager.show(3);
                                                    return;
                                                }
                                                startGame(menu);
                                                return;
                                            }
                                            // Resuming from the pause menu also adds the paused
                                            // time to DemoManager.pausedTime, so the demo clock
                                            // stands still while paused.
                                            if (label == Engine.texts[24]) {
                                                if (menu == this.pauseMenu) {
                                                    resetKeyState();
                                                    Engine.setScreen(this);
                                                    playLevelMusic();
                                                    Engine.clearInput();
                                                    if (DemoManager.pauseStart != 0L) {
                                                        DemoManager.pausedTime += System.currentTimeMillis() - DemoManager.pauseStart;
                                                        DemoManager.pauseStart = 0L;
                                                        return;
                                                    }
                                                }
                                            } else {
                                                if (label == Engine.texts[15]) {
                                                    if (DemoManager.isDemo()) {
                                                        showDemoLimit(menu);
                                                        return;
                                                    }
                                                    showScoreTable((byte) 0, mainMenu, true, false, false);
                                                    scoresList.setSoftKey((byte) 1, true);
                                                    return;
                                                }
                                                if (label == Engine.texts[16]) {
                                                    showScores((byte) 1, menu, true);
                                                    return;
                                                }
                                                if (label == Engine.texts[17]) {
                                                    buildOptionsMenu();
                                                    optionsMenu.setParent(menu, ItemListener.canvas);
                                                    if (menu == mainMenu) {
                                                        optionsFromPause = false;
                                                    } else {
                                                        optionsFromPause = true;
                                                    }
                                                    Engine.setScreen(optionsMenu);
                                                    inOptions = true;
                                                    return;
                                                }
                                                if (label == Engine.texts[172]) {
                                                    profileMenu.setParent(menu, ItemListener.canvas);
                                                    profileMenu.selectedIndex = 0;
                                                    profileMenu.scrollOffset = 0;
                                                    Engine.setScreen(profileMenu);
                                                    return;
                                                }
                                                if (label == Engine.texts[18]) {
                                                    helpMenu.selectedIndex = 0;
                                                    helpMenu.setParent(menu, ItemListener.canvas);
                                                    Engine.setScreen(helpMenu);
                                                    return;
                                                }
                                                // About text with the MIDlet-Version property; debug
                                                // builds add extra lines before and after it.
                                                if (label == Engine.texts[19]) {
                                                    String version = "";
                                                    try {
                                                        version = GameCanvas.midlet.getAppProperty("MIDlet-Version").trim();
                                                    } catch (Exception e) {}
                                                    Menu about = new Menu(Main.instance.canvas);
                                                    about.setText(label,
                                                            new StringBuffer()
                                                            .append(Engine.cheatsEnabled ? "$Name: QUIZLADDER_20101215-2440_J $\n\n" : "")
                                                            .append(Engine.format(111, new String[]{version}))
                                                            .append(Engine.cheatsEnabled ? Engine.getText(273) : "").toString(), this);
                                                    about.setParent(menu, ItemListener.canvas);
                                                    Engine.setScreen(about);
                                                    about.setSoftKey((byte) 0, false);
                                                    return;
                                                }
                                                // Upsell item: the WAP type picks the dialog text
                                                // and which soft key is enabled; nothing happens
                                                // without the property.
                                                if (label == Engine.texts[109]) {
                                                    if (upsellUrl != null && upsellUrl != "") {
                                                        upsellDialog = null;
                                                        String wapType = Engine.appProperty("Glu-Wap-Type");
                                                        int kind = 0;
                                                        if (wapType != null) {
                                                            if (wapType.equals("push")) {
                                                                kind = 0;
                                                            } else if (wapType.equals("non-push")) {
                                                                kind = 1;
                                                            }
                                                            if (kind == 0) {
                                                                (upsellDialog = new Menu(Main.instance.canvas))
                                                                        .setText(Engine.texts[109], Engine.texts[110], this);
                                                                upsellDialog.setSoftKey((byte) 0, true);
                                                                upsellDialog.setSoftKey((byte) 1, true);
                                                            } else {
                                                                (upsellDialog = new Menu(Main.instance.canvas))
                                                                        .setText(Engine.texts[109], Engine.texts[143], this);
                                                                upsellDialog.setSoftKey((byte) 0, false);
                                                                upsellDialog.setSoftKey((byte) 1, true);
                                                            }
                                                            Engine.setScreen(upsellDialog);
                                                            return;
                                                        }
                                                        return;
                                                    }
                                                } else {
                                                    if (label == Engine.texts[20]) {
                                                        exitPrompt = null;
                                                        (exitPrompt = new Menu(Main.instance.canvas)).setText(Engine.texts[20], Engine.texts[101], this);
                                                        exitPrompt.setParent(menu, ItemListener.canvas);
                                                        exitPrompt.setSoftKey((byte) 0, true);
                                                        exitPrompt.setSoftKey((byte) 1, true);
                                                        Engine.setScreen(exitPrompt);
                                                        return;
                                                    }
                                                    // Quit confirmation for the running game; its answer
                                                    // is handled at the end of onMenuEvent.
                                                    if (label == Engine.texts[131]) {
                                                        (quitGamePrompt = new Menu(Main.instance.canvas)).setText(Engine.texts[131], Engine.texts[105], this);
                                                        quitGamePrompt.setSoftKey((byte) 0, true);
                                                        quitGamePrompt.setSoftKey((byte) 1, true);
                                                        Engine.setScreen(quitGamePrompt);
                                                        quitGamePrompt.setParent(menu, ItemListener.canvas);
                                                        return;
                                                    }
                                                    // Walk-away confirmation; it stops the music and is
                                                    // owned by the game screen.
                                                    if (label == Engine.texts[21]) {
                                                        GameCanvas.stopSound(1);
                                                        walkAwayPrompt = null;
                                                        (walkAwayPrompt = new Menu(Main.instance.canvas)).setMessage(Engine.texts[21], Engine.texts[214], this, true);
                                                        walkAwayPrompt.setParent(this, ItemListener.canvas);
                                                        walkAwayPrompt.setSoftKey((byte) 0, true);
                                                        walkAwayPrompt.setSoftKey((byte) 1, true);
                                                        Engine.setScreen(walkAwayPrompt);
                                                        pauseShown = false;
                                                        return;
                                                    }
                                                    if (label == Engine.texts[23]) {
                                                        if (DemoManager.isDemo()) {
                                                            showDemoLimit(menu);
                                                            return;
                                                        }
                                                        practiceMode = true;
                                                        startGame(menu);
                                                        return;
                                                    }
                                                    // Prepares UnlockService and opens the unlock URL,
                                                    // which ends the application through openUrl.
                                                    if (label == Engine.texts[106]) {
                                                        String unlockUrl;
                                                        if ((unlockUrl = Engine.appProperty("GLU-unlock-URL")) != null) {
                                                            UnlockManager.unlock();
                                                            openUrl(unlockUrl);
                                                        }
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (action == 0 && menu == null) {
                                    Engine.setScreen(mainMenu);
                                    GameCanvas.playSound(3, -1);
                                    return;
                                }
                            }
                        }
                    }
                }
            } else if (action == 0) {
                quitGamePrompt = null;
                endScreenImage = null;
                percentPanelOpen = false;
                if (DemoManager.isDemo()) {
                    Engine.clearAllInput();
                    DemoManager.show(4);
                } else {
                    Engine.setScreen(mainMenu);
                    GameCanvas.playSound(3, 0);
                    Profiles.save();
                }
                if (practiceStarted && !practiceMode) {
                    practiceStarted = false;
                    return;
                }
            }
        }
    }

    /**
     * Stores playerName at the new rank, rewrites the hiscore record in the layout initMenus
     * reads, then shows the table. An empty name returns without saving.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            try {
                if (playerName.length() <= 0) {
                    return;
                }
                scoreNames[0][newScoreRank] = playerName;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(stream);
                for (byte i = 0; i < 10; i++) {
                    output.writeInt(scoreLevels[0][i]);
                    output.writeInt(scoreValues[0][i]);
                    output.writeUTF(scoreNames[0][i]);
                }
                output.writeUTF(playerName);
                byte[] data = stream.toByteArray();
                output.close();
                Engine.saveRecord("hiscore", data);
            } catch (Exception e) {}
            showScoreTable((byte) 0, mainMenu, false, false, false);
            ItemListener.canvas.setDisplay(ItemListener.canvas);
            return;
        }
    }

    /**
     * Inserts value at the first rank it strictly beats, shifting lower entries down and dropping
     * the tenth, then saves the table with the current profile name and lastWinnings. Ties go
     * below existing entries. Example: values {5000, 3000, 0, ...} and a new 3000 give rank 2.
     */
    private boolean addHighScore(int value) {
        for (byte rank = 0; rank < 10; rank++) {
            if (value > scoreValues[0][rank]) {
                for (byte i = 9; i > rank; i--) {
                    scoreValues[0][i] = scoreValues[0][i - 1];
                    scoreNames[0][i] = scoreNames[0][i - 1];
                    scoreLevels[0][i] = scoreLevels[0][i - 1];
                }
                newScoreRank = rank;
                scoreValues[0][rank] = value;
                scoreLevels[0][rank] = lastWinnings;
                try {
                    scoreNames[0][newScoreRank] = Profiles.currentName();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    DataOutputStream output = new DataOutputStream(stream);
                    for (byte i = 0; i < 10; i++) {
                        output.writeInt(scoreLevels[0][i]);
                        output.writeInt(scoreValues[0][i]);
                        output.writeUTF(scoreNames[0][i]);
                    }
                    output.writeUTF(playerName);
                    byte[] data = stream.toByteArray();
                    output.close();
                    Engine.saveRecord("hiscore", data);
                } catch (Exception e) {}
                return true;
            }
        }
        return false;
    }

    /**
     * Table 1 also restarts the menu music and goes back to the default column.
     */
    private void showScores(byte table, ItemListener parent, boolean fromMenu) {
        this.scoreTable = table;
        if (this.scoreTable == 1) {
            GameCanvas.playSound(3, -1);
            showScoreTable((byte) 1, parent, fromMenu, false, false);
            showAlternateScores = false;
            return;
        }
        showScoreTable((byte) 0, parent, fromMenu, false, false);
    }

    /**
     * Builds a two-column list of 20 rows: even rows hold the rank and name, odd rows the value,
     * then fillScoreColumn rewrites the odd rows. fromMenu decides which soft key is enabled.
     */
    private void showScoreTable(byte table, ItemListener parent, boolean fromMenu, boolean selectable, boolean unused) {
        this.scoreTable = table;
        String title;
        if (table == 0) {
            title = Engine.texts[15];
        } else {
            title = Engine.texts[16];
        }
        // Ranks are filled only on even rows; the odd ones stay null.
        String[] ranks = new String[scoreNames[table].length + scoreValues[table].length];
        String[] entries = new String[scoreNames[table].length + scoreValues[table].length];
        for (int i = 0; i < 10; i++) {
            int row = i << 1;
            ranks[row] = new StringBuffer().append("").append(i + 1).toString();
            entries[row] = scoreNames[table][i];
            entries[row + 1] = new StringBuffer().append("").append(scoreValues[table][i]).toString();
        }
        (scoresList = new Menu(Main.instance.canvas)).setItems(title, ranks, entries, selectable, 0, this);
        fillScoreColumn(table, false);
        scoresList.setParent(parent, ItemListener.canvas);
        if (!fromMenu) {
            scoresList.setSoftKey((byte) 0, true);
            scoresList.setSoftKey((byte) 1, false);
        } else {
            scoresList.setSoftKey((byte) 0, false);
            scoresList.setSoftKey((byte) 1, true);
        }
        scoresList.columns = 2;
        scoresList.wrap = true;
        scoresList.column = 0;
        Engine.setScreen(scoresList);
    }

    public final void refreshScoreColumn() {
        fillScoreColumn(scoreTable, showAlternateScores);
    }

    /**
     * Rewrites every value row for the list's current column. Column 0 shows the texts[188] or
     * texts[191] label; column 20 shows each entry's winnings as money or its score.
     */
    private void fillScoreColumn(byte table, boolean showLevels) {
        for (int i = 0; i < 10; i++) {
            int row = i << 1;
            scoresList.items[row + 1].alignment = 2;
            switch (scoresList.column) {
                case 0:
                    if (showLevels) {
                        scoresList.items[row + 1].setText(null, Engine.texts[188], 0);
                        break;
                    }
                    scoresList.items[row + 1].setText(null, Engine.texts[191], 0);
                    break;
                case 20:
                    if (showLevels) {
                        scoresList.items[row + 1].setText(null, formatMoney(scoreLevels[table][i]), 0);
                        break;
                    }
                    scoresList.items[row + 1].setText(null, new StringBuffer().append("").append(scoreValues[table][i]).toString(), 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stops the music, hands the URL to the platform request and then destroys the MIDlet on every
     * path.
     */
    public static void openUrl(String url) {
        GameCanvas.stopSound(1);
        try {
            try {
                GameCanvas.request(0, url);
            } catch (Exception e) {}
        } catch (Throwable e) {
            Main.instance.notifyDestroyed();
        }
        Main.instance.notifyDestroyed();
    }

    private void clearBars() {
        for (int i = 0; i < 4; i++) {
            displayedPercents[i] = 0;
        }
    }

    /**
     * Ranks the three profiles by the statistic for statPage (0-7). On tick 0 it shows their names
     * and on tick 20 their values; page 4 shows average seconds without currency.
     */
    private void showStatsPage() {
        switch (statPage) {
            case 0:
                statTitle = Engine.texts[186];
                rankProfiles(Profiles.games, null, false);
                break;
            case 1:
                statTitle = Engine.texts[187];
                rankProfiles(Profiles.wins, null, false);
                break;
            case 2:
                statTitle = Engine.texts[188];
                rankProfiles(Profiles.points, Engine.texts[53], false);
                break;
            case 3:
                statTitle = Engine.texts[190];
                rankProfiles(Profiles.bestScore, null, false);
                break;
            case 4:
                statTitle = Engine.texts[192];
                rankProfiles(Profiles.fastestAverage, null, true);
                break;
            case 5:
                statTitle = Engine.texts[193];
                rankProfiles(Profiles.average, Engine.texts[53], false);
                break;
            case 6:
                statTitle = Engine.texts[194];
                rankProfiles(Profiles.moneyLost, Engine.texts[53], false);
                break;
            case 7:
                statTitle = Engine.texts[195];
                rankProfiles(Profiles.bestOrderScore, null, false);
                break;
            default:
                break;
        }
        if (statsDialog != null) {
            statsDialog.selectedIndex = 0;
            statsDialog.setSoftKey((byte) 1, true);
            statsDialog.items[0].setText(null, statTitle, 0);
            for (int i = 0; i < 3; i++) {
                if (statTicks == 0) {
                    statsDialog.subMenu.items[i].setText(null, Profiles.profileNames[statOrder[i]], 0);
                } else if (statTicks == 20) {
                    statsDialog.subMenu.items[i].setText(null, statValues[i], 0);
                }
            }
        }
        Engine.clearInput();
    }

    /**
     * Called before MenuScreen draws the side arrows; the arrow images are loaded with the title,
     * so there is nothing left to prepare.
     */
    public final void prepareLabels() {
    }

    // alternates the stats list between profile names and values
    public final void tickStats() {
        // Counts from 0 to 40 and wraps, refreshing at tick 0 (names) and tick 20 (values), so
        // each view lasts about 20 frames.
        if (statsDialog != null) {
            if (statTicks == 0) {
                showStatsPage();
            } else if (statTicks == 20) {
                showStatsPage();
            } else if (statTicks >= 40) {
                statTicks = -1;
            }
            statTicks++;
        }
    }

    /**
     * Bubble-sorts a copy of the first statOrder.length values from high to low, carrying profile
     * indices in statOrder, then formats the top three; ties keep profile order. Example: {10, 30,
     * 20} gives order {1, 2, 0}.
     * With ascending (the fastest average time) it sorts from low to high instead.
     */
    private void rankProfiles(int[] values, String currency, boolean ascending) {
        int[] sorted = new int[this.statOrder.length];
        for (int i = 0; i < this.statOrder.length; i++) {
            sorted[i] = values[i];
            this.statOrder[i] = i;
        }
        for (int pass = 1; pass < sorted.length; pass++) {
            for (int i = 0; i < sorted.length - pass; i++) {
                if (ascending ? sorted[i] > sorted[i + 1] : sorted[i] < sorted[i + 1]) {
                    int value = sorted[i];
                    sorted[i] = sorted[i + 1];
                    sorted[i + 1] = value;
                    int position = this.statOrder[i];
                    this.statOrder[i] = this.statOrder[i + 1];
                    this.statOrder[i + 1] = position;
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            if (currency == null) {
                statValues[i] = new StringBuffer().append("").append(values[this.statOrder[i]]).toString();
            } else {
                statValues[i] = formatMoney(values[this.statOrder[i]]);
            }
        }
    }

    /**
     * Regular play checks for a resume record and offers continue or new game. Demo builds and
     * practice start a new game directly, and practice sets practiceStarted.
     */
    private void startGame(MenuScreen source) {
        if (!practiceMode && !practiceStarted) {
            if (DemoManager.isDemo()) {
                GameCanvas.stopSound(1);
                System.gc();
                newGame();
                return;
            }
            try {
                if (source != pauseMenu) {
                    // Reading the resume record doubles as the existence check: if it throws, play
                    // starts immediately; otherwise the continue-or-new menu appears.
                    Engine.loadRecord(new StringBuffer().append(Engine.texts[104]).append("save").append(Profiles.currentName()).toString());
                }
                continueMenu = new Menu(Main.instance.canvas);
                String[] items = {Engine.texts[253], Engine.texts[254]};
                continueMenu.setItems(Engine.texts[25], null, items, true, 0, this);
                continueMenu.setParent(source, ItemListener.canvas);
                continueMenu.setSoftKey((byte) 0, true);
                continueMenu.setSoftKey((byte) 1, true);
                Engine.setScreen(continueMenu);
                return;
            } catch (Exception e) {
                if (Engine.savedGameNames.size() <= 0) {
                    GameCanvas.stopSound(1);
                    System.gc();
                    newGame();
                }
                return;
            }
        }
        GameCanvas.stopSound(1);
        System.gc();
        newGame();
        practiceStarted = true;
    }

    /**
     * Confirms a completed purchase; its OK opens profile name entry.
     */
    public final void showPurchaseComplete() {
        TextInput.mode = -1;
        (purchaseDoneDialog = new Menu(Main.instance.canvas)).setText(Engine.texts[174], Engine.texts[228], this);
        purchaseDoneDialog.setSoftKey((byte) 0, true);
        purchaseDoneDialog.setSoftKey((byte) 1, false);
        Engine.setScreen(purchaseDoneDialog);
    }

    /**
     * Demo notice shown over parent for features the demo does not include.
     */
    private void showDemoLimit(MenuScreen parent) {
        Menu notice;
        (notice = new Menu(Main.instance.canvas)).setText(Engine.texts[226], Engine.texts[227], this);
        notice.setParent(parent, ItemListener.canvas);
        notice.setSoftKey((byte) 0, false);
        notice.setSoftKey((byte) 1, true);
        Engine.setScreen(notice);
    }

    /**
     * texts[231] after a timeout (timeRemaining exactly 0), texts[232] otherwise.
     */
    private void showPlayAgain() {
        GameCanvas.stopSound(1);
        (playAgainPrompt = new Menu(Main.instance.canvas)).extraPadding = 0;
        playAgainPrompt.setMessage(Engine.texts[230], timeRemaining == 0 ? Engine.texts[231] : Engine.texts[232], this, true);
        playAgainPrompt.setParent(this, ItemListener.canvas);
        playAgainPrompt.setSoftKey((byte) 0, true);
        playAgainPrompt.setSoftKey((byte) 1, true);
        Engine.setScreen(playAgainPrompt);
    }

    /**
     * Draws the profile name and the prize on the cheque. A text prize is drawn in font 14 centred
     * on the fixed x 228, not relative to the cheque. A numeric prize is drawn with digit frames
     * centred at cheque x + 93, where a space only advances, a comma uses the second-last frame
     * and any other non-digit the last.
     */
    public static void drawChequeText(Graphics graphics) {
        int length = 1000;
        if (1000 > Profiles.currentName().length()) {
            length = Profiles.currentName().length();
        }
        Fonts.drawString(14, graphics, Profiles.currentName().substring(0, length), chequeSprite.x + 33, chequeSprite.y + 38, 33, Drawable.colors[14]);
        int safeIndex = 0;
        for (int i = 0; i < safeLevels.length; i++) {
            if (currentLevel == safeLevels[i]) {
                safeIndex = i;
                break;
            }
        }
        String prize = Engine.texts[safeIndex + 88];
        if (hasNonNumeric(prize)) {
            Fonts.drawString(14, graphics, prize, 213 - Fonts.stringWidth(14, prize) / 2 + 15, chequeSprite.y + 30, 20, Drawable.colors[14]);
            return;
        }
        int width = Fonts.stringWidth(14, prize);
        int x = chequeSprite.x + 93 - width / 2;
        int y = chequeSprite.y + 30;
        for (int i = 0; i < prize.length(); i++) {
            int digit;
            // Example "1,000": '1' uses frame 1, ',' the second-last frame, '0' frame 0. A '.'
            // (char - 48 = -2) falls to the last frame.
            if ((digit = prize.charAt(i) - 48) >= chequeDigits.images.length || digit < 0) {
                digit = chequeDigits.images.length - 1;
            }
            if (prize.charAt(i) == ' ') {
                x += chequeDigits.getWidth();
            } else {
                if (prize.charAt(i) == ',') {
                    digit = chequeDigits.images.length - 2;
                }
                chequeDigits.drawFrame(graphics, digit, x, y);
                x += chequeDigits.getWidth();
            }
        }
    }

    /**
     * Example with amount 500: texts[53] then "500" normally, "500" then texts[53] when
     * prefixNumbers is set.
     */
    public static String formatMoney(int amount) {
        if (prefixNumbers) {
            return new StringBuffer().append(amount).append(Engine.texts[53]).toString();
        }
        return new StringBuffer().append(Engine.texts[53]).append(amount).toString();
    }

    /**
     * With its fixed locals this always reloads the profiles, loads the first frame of each of the
     * three avatars, clears the photo flag and opens the avatar menu in profile mode.
     */
    private static void finishProfileSetup() {
        int mode = 1;
        int step = 0;
        profileCreated = false;
        if (step == 1) {
            Engine.setScreen(profileSelectMenu);
            if (!MenuScreen.busyFlag) {
                profileSelectMenu.setSoftKey((byte) 1, false);
            }
        } else if (step == 0) {
            if (mode == 0) {
                Profiles.load();
                ItemListener.canvas.returnToStart(0);
            } else {
                // load() restores the stored current slot; the slot being set up stays chosen.
                int slot = Profiles.current;
                Profiles.load();
                Profiles.current = slot;
                for (int i = 0; i < 3; i++) {
                    Profiles.sprites[i][0] = new Sprite(Engine.loadResource(65628 + i * 3));
                }
                Profiles.slotUnused[Profiles.current] = false;
                Menu.showSoftKeys = true;
                Engine.setScreen(avatarMenu);
            }
        }
        profileNotice = null;
    }

    /**
     * Dialog whose dismissal leads on to the sound prompt.
     */
    public final void showUnlockInfo() {
        unlockInfoDialog = null;
        (unlockInfoDialog = new Menu(Main.instance.canvas)).setText(Engine.texts[171], Engine.texts[107], this);
        unlockInfoDialog.setSoftKey((byte) 0, true);
        unlockInfoDialog.setSoftKey((byte) 1, false);
        Engine.setScreen(unlockInfoDialog);
    }

    /**
     * Dialog that confirms an unlock; dismissing it leads on to the sound prompt.
     */
    public final void showUnlocked() {
        unlockedDialog = null;
        (unlockedDialog = new Menu(Main.instance.canvas)).setText(Engine.texts[106], Engine.texts[108], this);
        unlockedDialog.setSoftKey((byte) 0, true);
        unlockedDialog.setSoftKey((byte) 1, false);
        Engine.setScreen(unlockedDialog);
    }
}
