/*
 * Runs a single-canvas MIDP game: the constructor applies size overrides from the application
 * properties, makes the canvas current and starts a thread whose run loop executes the logic for a
 * numeric screenState about every 50 ms and then paints synchronously. paint draws the same states
 * into an optional offscreen image, while keyPressed and keyReleased turn device key codes into
 * bit flags that the loop and other screens poll through consumeKey, consumeAnyKey and isKeyHeld.
 * Startup flows from initGame (properties, saved record, strings, menus) through the splash and
 * title states into state 100, where the current ItemListener screen is updated and painted each
 * frame. Static helpers wrap RMS record stores, string loading, formatting and wrapping, seeded
 * random numbers, and resources read either as loose files or from one cached .pak pack at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main game canvas: game loop, painting, key input, text and resource loading, record store access
public class GameCanvas extends Screen implements Runnable, CommandListener {
    /**
     * Track replayed with Screen.playSound(3, ...) when the pause screen is left; -1 means nothing
     * to resume, as showEndScreen sets it.
     */
    public static int loopingTrack;
    /**
     * Written and read back as the boolean in the profile record that saveProfile writes and
     * initGame restores.
     */
    private static boolean savedFlag;
    public static boolean soundEnabled = true;
    private static Display display;
    public static Main midlet;
    private static GameCanvas instance;
    private static Random random = new Random();
    /**
     * Advanced once per completed frame of run; paint tests its bits to blink text.
     */
    public static int frameCounter;
    /**
     * Time of the last splash image change, truncated to int; showSplash subtracts two truncated
     * values, which still gives the right gap as long as it is under about 24 days.
     */
    private int lastSplashMs;
    public static Sprite[] softKeyImages;
    public static Sprite[] helpImages;
    /**
     * Drives both run's and paint's switch: 0 startup, 2 title, 3 loading, 4 pause, 5 splash, 11
     * waiting on the unlock check, 100 the current menu or game screen, plus 30, 40, 200 and 300;
     * it is -1 only until the run thread starts.
     */
    public static int screenState = -1;
    /**
     * State restored when a key leaves pause state 4.
     */
    public static int savedScreenState;
    public static Sprite backgroundImage;
    private static boolean frenchLocale = false;
    private static String locale = null;
    /**
     * When true, paint draws into offscreenImage and then copies it to the screen in one
     * drawImage.
     */
    private static boolean doubleBuffer = false;
    /**
     * Real canvas height before the hardcoded-height property replaced Screen.screenHeight; stays
     * 0 when no override was applied.
     */
    private static int savedHeight = 0;
    private Image offscreenImage = null;
    public static TextInput textInput;
    public static ItemListener currentScreen;
    private static int spareCounterA = 0;
    /**
     * Milliseconds a single gap between frames may last before run requests a pause; 0 disables
     * the check, and only a positive property value replaces it.
     */
    private static int idleThreshold = 0;
    /**
     * When true, initResources and loadStrings set ignoreNextIdle so slow string loading cannot
     * pause the game.
     */
    public static boolean ignoreIdleOnLoad = false;
    /**
     * When true, sizeChanged returns at once and orientation changes never set minimized.
     */
    private static boolean ignoreSizeChanged = false;
    public static int jadVolume = 100;
    public static boolean cheatsEnabled = false;
    /**
     * Device code treated as the right soft key; -1 keeps the default code -7.
     */
    private static int rightKeyCode = -1;
    /**
     * Device code treated as the left soft key; -1 keeps the default code -6.
     */
    private static int leftKeyCode = -1;
    private static boolean keyTransEnabled = false;
    /**
     * When true, any key release discards pending presses, and run clears all key state after
     * every painted frame.
     */
    private static boolean releaseAllKeys = false;
    /**
     * When true, run clears all key state after each frame's logic.
     */
    public static boolean resetKeys = false;
    private static boolean soundOn;
    /**
     * Pixel shift applied by drawSoftKeys to the OK-side panel and image.
     */
    public static int okOffset = 0;
    /**
     * Pixel shift applied by drawSoftKeys to the back-side panel and image.
     */
    public static int backOffset = 0;
    /**
     * Count of splash brand images already loaded; showSplash loads brand<stageIndex>.png and then
     * increments it, so paint sees 1 while brand0 is on screen.
     */
    private static int stageIndex;
    private static Sprite brandImage;
    private static Sprite tflImage;
    private static Sprite presentsImage;
    private boolean brandVisible = true;
    private Sprite logoImage;
    private Sprite splashStrip;
    private ItemRow splashButton;
    /**
     * Set when the title screen is left; run then skips one idle check, so the time spent loading
     * the game is not read as an idle gap.
     */
    private static boolean resetFlag = false;
    private String[] stringArray;
    static Settings game;
    /**
     * Swaps the side that the left and right soft key bits and graphics use.
     */
    public static boolean softKeyReversed;
    private static String playerName;
    public static int score;
    private static Random seededRandom;
    public static String[] texts;
    /**
     * Bit flags of keys currently held: set in keyPressed and cleared bit by bit in keyReleased.
     */
    private static int keyState;
    /**
     * Bit flags of presses not yet consumed; consumeKey and consumeAnyKey clear every flag at
     * once, not only the one tested.
     */
    public static int pressedKeys;
    /**
     * Code of the most recent key press after translation.
     */
    public static int lastKey;
    /**
     * Pairs of device code and replacement code; it starts as 50 zeros and is replaced only by a
     * well-formed key-translation property.
     */
    private static int[] keyMap;
    private static boolean spareFlag;
    static Vector pendingVector;
    /**
     * Names chosen by index in applySelection and removed by deleteSavedGame.
     */
    public static Vector savedGameNames;
    public static String packId;
    public static byte[] byteBuffer;
    private boolean awaitingInput;
    /**
     * Checked at the top of each run iteration; once set, the loop moves into pause state 4.
     */
    public static boolean pauseRequested;
    /**
     * One-shot flag that cancels the next idle-triggered pause; cleared when it does so or when
     * loading finishes.
     */
    public static boolean ignoreNextIdle;
    private static boolean resetPending;
    private long lastIdleCheckMs;
    /**
     * While true, run skips all state logic and painting and only sleeps.
     */
    public static boolean paused;
    /**
     * Keeps the run loop alive; back() clears it, which ends the MIDlet.
     */
    public static boolean running;
    // Read by Settings; nothing sets them, so both stay false.
    public static boolean inputBlocked;
    public static boolean touchInput;
    /**
     * Set by sizeChanged when the orientation is the wrong one; paint then shows only a notice and
     * keyPressed ignores keys.
     */
    public static boolean minimized;
    /**
     * True when the size Screen holds as this class initializes is landscape; sizeChanged then
     * treats portrait as the wrong orientation.
     */
    private static boolean rotatedFlag;
    private static DataInputStream packStream;
    private static int[] packIds;
    private static byte[][] packData;
    /**
     * Pack whose tables are held in packIds and packData, or -1 when none is loaded.
     */
    private static int currentPack;

    static {
        loopingTrack = -1;
        playerName = new String();
        seededRandom = new Random(System.currentTimeMillis());
        keyMap = new int[50];
        spareFlag = false;
        pendingVector = new Vector();
        savedGameNames = new Vector();
        packId = "";
        minimized = false;
        if (Screen.screenWidth > Screen.screenHeight) {
            rotatedFlag = true;
        }
        currentPack = -1;
    }

    /**
     * Publishes this instance, applies the size overrides and starts the game thread last, so run
     * begins in state 0 with the sizes already fixed.
     */
    public GameCanvas(Main app) {
        super(app);
        app.canvas = (Engine) this;
        midlet = app;
        instance = this;
        resetPending = false;
        // instance was set just above, so getScreenHeight returns the canvas's own height here
        // rather than the value held by Screen.
        Screen.screenHeight = this.getScreenHeight();
        String heightProp;
        // A positive override replaces the height used for all drawing and the real height is kept
        // in savedHeight; a non-numeric value throws NumberFormatException out of the constructor.
        if ((heightProp = getAppProperty2("Glu-Hardcoded-Height")) != null && Integer.parseInt(heightProp) > 0) {
            savedHeight = Screen.screenHeight;
            Screen.screenHeight = Integer.parseInt(heightProp);
        }
        String widthProp;
        if ((widthProp = getAppProperty2("Glu-Hardcoded-Width")) != null && Integer.parseInt(widthProp) > 0) {
            Screen.screenWidth = Integer.parseInt(widthProp);
        }
        // The size after overrides is recorded in Screen as both the original and the current
        // size.
        Screen.originalWidth = Screen.screenWidth;
        Screen.originalHeight = Screen.screenHeight;
        Screen.currentWidth = Screen.originalWidth;
        Screen.currentHeight = Screen.originalHeight;
        String bufferProp;
        if ((bufferProp = getAppProperty2("Glu-Use-Double-Buffer")) != null) {
            doubleBuffer = bufferProp.equals("true");
        } else {
            doubleBuffer = false;
        }
        (display = Display.getDisplay(app)).setCurrent(this);
        textInput = new TextInput(false);
        // The thread starts only after the display and text input exist, because its first state,
        // 0, calls initGame, which paints and resets textInput.
        new Thread(this).start();
    }

    /**
     * Each pass handles a pending pause, runs the logic for screenState, paints synchronously and
     * then sleeps to keep frames near 50 ms.
     */
    public final void run() {
        long elapsed = 0;
        long now = 0;
        running = true;
        screenState = 0;
        while (running) {
            now = System.currentTimeMillis();
            try {
                // pauseRequested is set when the idle threshold elapses or the canvas is hidden. It
                // moves the game to state 4, a pause screen waiting for a key, and remembers the state
                // to return to.
                if (pauseRequested) {
                    pauseRequested = false;
                    // State 11 is exempt while the unlock check is pending, and a pause already in
                    // state 4 keeps its saved state, so a second request cannot overwrite it with
                    // 4.
                    if (screenState != 11) {
                        clearInput();
                        resetPending = false;
                        if (game != null) {
                            game.resetKeyState();
                        }
                        if (screenState != 4) {
                            Screen.stopSound(1);
                            // Before strings are loaded no pause screen is entered and the request
                            // is simply dropped.
                            if (texts != null) {
                                savedScreenState = screenState;
                                if (DemoScreen.pauseStart == 0L) {
                                    DemoScreen.pauseStart = System.currentTimeMillis();
                                } else {
                                    // The expression moves the stored stamp forward by the time
                                    // already elapsed since it was set. DemoScreen and Settings read
                                    // pauseStart elsewhere.
                                    DemoScreen.pauseStart = System.currentTimeMillis() + (System.currentTimeMillis() - DemoScreen.pauseStart);
                                }
                                screenState = 4;
                            }
                        }
                    }
                }
                if (!paused) {
                    // With cheats enabled, a touch inside the 11 by 11 pixel corner at the top
                    // left toggles the debug overlay drawn by paint.
                    if (ItemListener.touchX >= 0 && ItemListener.touchX <= 10 && ItemListener.touchY >= 0 && ItemListener.touchY <= 10 && cheatsEnabled) {
                        Settings.debugMode = !Settings.debugMode;
                    }
                    l2: {
                        try {
                            // The gap measured is between consecutive frames, since
                            // lastIdleCheckMs is updated on every frame, so only a stall such as a
                            // suspended device or a blocking load can trigger a pause. With a
                            // threshold of 3000, for example, one frame that starts 4000 ms after
                            // the previous one requests a pause.
                            if (idleThreshold > 0) {
                                long nowMs = System.currentTimeMillis();
                                // No pause is requested during startup, loading, an existing
                                // pause, or the one frame after the title screen set resetFlag.
                                if (!pauseRequested && screenState != 3 && screenState != 4 && screenState != 0 && !resetFlag) {
                                    pauseRequested = nowMs - this.lastIdleCheckMs > idleThreshold;
                                    // ignoreNextIdle swallows one idle trigger. Long resource loads
                                    // set it so that their own delay does not pause the game.
                                    if (ignoreNextIdle && pauseRequested) {
                                        pauseRequested = false;
                                        ignoreNextIdle = false;
                                    }
                                }
                                if (resetFlag) {
                                    resetFlag = false;
                                }
                                this.lastIdleCheckMs = nowMs;
                            }
                            if (this.awaitingInput) {
                                this.awaitingInput = Screen.stopSound(2) == 0;
                            }
                            // States with no case here, such as 3, 30 and 200, only paint.
                            switch (screenState) {
                                case 0: {
                                    this.initGame();
                                    break;
                                }
                                case 2: {
                                    this.leaveTitleScreen();
                                    break;
                                }
                                case 4: {
                                    // Any key leaves the pause: the saved state returns, the
                                    // looping track restarts, and input is cleared so the same
                                    // press does not also act on the resumed screen.
                                    if (consumeAnyKey()) {
                                        screenState = savedScreenState;
                                        if (loopingTrack != -1) {
                                            Screen.playSound(3, loopingTrack);
                                        }
                                        clearInput();
                                        if (game != null) {
                                            game.resetKeyState();
                                            game.openPause = currentScreen == game;
                                        }
                                    }
                                    break;
                                }
                                case 5: {
                                    this.showSplash(false);
                                    break;
                                }
                                case 11: {
                                    // While UnlockManager is still in its initial state the loop
                                    // stays here and paint shows the waiting text. Active shows
                                    // the unlocked screen, expired falls back to the sound prompt,
                                    // and any other state shows unlock information; each of these
                                    // branches leaves state 11.
                                    if (UnlockManager.state != UnlockManager.STATE_INITIAL) {
                                        if (UnlockManager.state == UnlockManager.STATE_ACTIVE) {
                                            screenState = 100;
                                            game.showUnlocked();
                                            break;
                                        }
                                        if (UnlockManager.state == UnlockManager.STATE_EXPIRED) {
                                            showSoundPrompt();
                                            break;
                                        }
                                        screenState = 100;
                                        game.showUnlockInfo();
                                    }
                                    break;
                                }
                                case 40: {
                                    // In demo mode a loading frame is painted before
                                    // DemoScreen.show(3) takes over.
                                    if (DemoScreen.isDemo()) {
                                        renderFrame();
                                        DemoScreen.show(3);
                                        break;
                                    }
                                    screenState = 10;
                                    break;
                                }
                                case 100: {
                                    // The current screen updates every frame; while a text entry
                                    // is open, textInput.update returns the entered name once it
                                    // is finished and null before that.
                                    if (currentScreen != null) {
                                        currentScreen.update();
                                        if (TextInput.mode != -1 && (playerName = textInput.update()) != null) {
                                            // A name that already exists shows an error, and break
                                            // l2 ends the frame's logic at once: frameCounter is
                                            // not advanced, resetKeys is not applied, and
                                            // textInput is not reset, so the entry stays open for
                                            // another try.
                                            if (IconCache.hasProfile(playerName)) {
                                                game.showNameError();
                                                break l2;
                                            }
                                            switch (TextInput.mode) {
                                                // Mode 0 names the current profile slot, takes its
                                                // avatar, saves the profiles, rebuilds the sprites
                                                // and shows the main menu.
                                                case 0: {
                                                    IconCache.profileNames[IconCache.current] = playerName;
                                                    IconCache.spriteSet = IconCache.avatars[IconCache.current];
                                                    IconCache.save();
                                                    IconCache.clearSprites();
                                                    IconCache.applyAvatar();
                                                    setScreen(Settings.mainMenu);
                                                    break;
                                                }
                                            }
                                            textInput.reset();
                                        }
                                    }
                                    break;
                                }
                                case 300: {
                                    if (TextInput.cursor == 0 && consumeKey(KEY_SOFT_RIGHT)) {
                                        TextInput.mode = -1;
                                        screenState = 100;
                                    }
                                    playerName = ((TextInput)null).getText();
                                    break;
                                }
                            }
                            // Reached only when the state logic neither threw nor left through
                            // break l2.
                            ++frameCounter;
                        }
                        catch (Exception e) {}
                        if (resetKeys) {
                            clearAllInput();
                        }
                    }
                    // Painting follows the logic in the same iteration, and serviceRepaints inside
                    // repaintNow makes it finish before the sleep.
                    repaintNow();
                    if (releaseAllKeys) {
                        clearAllInput();
                    }
                }
                // Sleeps out the rest of a 50 ms frame when the work took under 45 ms, otherwise
                // yields for 5 ms: 20 ms of work sleeps 30 ms, while 47 ms or 80 ms of work sleeps
                // 5 ms.
                if ((elapsed = System.currentTimeMillis() - now) < 45L) {
                    Thread.sleep(50L - elapsed);
                }
                else {
                    Thread.sleep(5L);
                }
            }
            catch (Exception e) {}
        }
        // Reached only after back() clears running. Audio is stopped before the MIDlet is
        // destroyed.
        Screen.stopSound(1);
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Draws the frame for screenState into either the offscreen image or the screen's Graphics,
     * then lets Screen.paint draw on top before the buffer is copied out.
     */
    public final void paint(Graphics graphics) {
        Graphics buffer;
        if (doubleBuffer) {
            if (this.offscreenImage == null) {
                // The offscreen image is created once at the size held by Screen, which may be the
                // hardcoded size rather than the canvas size.
                this.offscreenImage = Image.createImage(Screen.screenWidth, Screen.screenHeight);
            }
            buffer = this.offscreenImage.getGraphics();
        } else {
            buffer = graphics;
        }
        try {
            // The minimized (wrong-orientation) notice replaces all other drawing. The early
            // return also skips super.paint; with double buffering the notice is blitted here.
            if (minimized) {
                buffer.setColor(0);
                buffer.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
                buffer.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
                // The three lines use the stored height for x and the stored width for y, so they
                // centre on the screen turned sideways: with a line height of 12 and a width of
                // 240 their tops fall at 102, 114 and 126. Anchor 17 is HCENTER|TOP.
                TextUtil.drawString(4, buffer, texts[274], Screen.screenHeight >> 1, (Screen.screenWidth - (TextUtil.lineHeight[0] * 3)) >> 1, 17);
                TextUtil.drawString(4, buffer, texts[275], Screen.screenHeight >> 1, (Screen.screenWidth - TextUtil.lineHeight[0]) >> 1, 17);
                TextUtil.drawString(4, buffer, texts[276], Screen.screenHeight >> 1, (Screen.screenWidth + TextUtil.lineHeight[0]) >> 1, 17);
                if (doubleBuffer) {
                    // The buffer keeps the portrait size, so the landscape screen is cleared first.
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
                    graphics.drawImage(this.offscreenImage, 0, 0, 20);
                }
                return;
            }
            switch (screenState) {
                case 2: {
                    // The title draws the game background if one loaded, otherwise a flat fill,
                    // then the bottom strip, the logo centred 4 pixels from the top, and the
                    // button.
                    if (game.background != null) {
                        game.background.draw(buffer, 0, 0);
                        if (this.splashStrip != null) {
                            this.splashStrip.draw(buffer, 0, Screen.screenHeight - this.splashStrip.height);
                        }
                        this.logoImage.draw(buffer, (Screen.screenWidth - this.logoImage.width) >> 1, 4);
                        this.splashButton.paint(buffer);
                    } else {
                        GameCanvas.fillScreen(buffer, 20333);
                        if (this.splashStrip != null) {
                            this.splashStrip.draw(buffer, 0, Screen.screenHeight - this.splashStrip.height);
                        }
                        this.logoImage.draw(buffer, (Screen.screenWidth - this.logoImage.width) >> 1, 4);
                        this.splashButton.paint(buffer);
                    }
                    int fontSize = TextUtil.fontHeight(0);
                    // The 4 bit of frameCounter flips every 4 frames, so the prompt blinks about every
                    // 200 ms at 50 ms frames.
                    if (this.splashButton.animState == 1 && (GameCanvas.frameCounter & 4) != 0) {
                        TextUtil.drawString(buffer, texts[44], Screen.screenWidth >> 1, Screen.screenHeight - (fontSize << 1) - 5, 17);
                    }
                    if (DemoScreen.isDemo()) {
                        // The demo label is drawn at a fixed y of 120 whatever the screen height.
                        TextUtil.drawString(0, buffer, texts[129], Screen.screenWidth >> 1, 120, 17);
                    }
                    break;
                }
                case 3:
                case 40:
                case 200: {
                    // States 3, 40 and 200 share the loading text; renderFrame switches to 3 only
                    // for the time needed to paint this.
                    GameCanvas.drawLoading(buffer);
                    break;
                }
                case 4: {
                    GameCanvas.fillScreen(buffer, 0);
                    // Without bitmap fonts the text is drawn in white (0xFFFFFF) with font 1;
                    // otherwise font 4 is used.
                    if (!Screen.bitmapFontsEnabled) {
                        buffer.setColor(16777215);
                        TextUtil.drawString(1, buffer, texts[44], Screen.screenWidth >> 1, (Screen.screenHeight - TextUtil.lineHeight[0]) >> 1, 17);
                        break;
                    }
                    TextUtil.drawString(4, buffer, texts[44], Screen.screenWidth >> 1, (Screen.screenHeight - TextUtil.lineHeight[0]) >> 1, 17);
                    break;
                }
                case 5: {
                    GameCanvas.fillScreen(buffer, 16777215);
                    // stageIndex is already 1 while brand0 is shown, so this French layout applies
                    // to the first splash only. It stacks tfl, brand and presents, centred using
                    // half the presents height: with heights 20, 40 and 30 on a 320 pixel screen,
                    // tfl goes at 122, brand at 142 and presents at 197.
                    if (frenchLocale && stageIndex == 1) {
                        if (brandImage != null && tflImage != null && presentsImage != null) {
                            int yPos = (Screen.screenHeight - (brandImage.height + tflImage.height + (presentsImage.height >> 1))) >> 1;
                            tflImage.draw(buffer, (Screen.screenWidth - tflImage.width) >> 1, yPos);
                            brandImage.draw(buffer, (Screen.screenWidth - brandImage.width) >> 1, (yPos += tflImage.height));
                            presentsImage.draw(buffer, (Screen.screenWidth - presentsImage.width) >> 1, (yPos += brandImage.height + (presentsImage.height >> 1)));
                        }
                    } else if (brandImage != null) {
                        brandImage.draw(buffer, (Screen.screenWidth - brandImage.width) >> 1, (Screen.screenHeight - brandImage.height) >> 1);
                    }
                    // Value 8 selects only the OK-side panel and image in drawSoftKeys.
                    GameCanvas.drawSoftKeys(buffer, 8);
                    break;
                }
                case 11: {
                    GameCanvas.fillScreen(buffer, 20333);
                    TextUtil.drawString(4, buffer, texts[130], Screen.screenWidth >> 1, (Screen.screenHeight - TextUtil.lineHeight[0]) >> 1, 17);
                    break;
                }
                case 30: {
                    DemoScreen.paintScreen(buffer);
                    break;
                }
                case 100: {
                    // While MenuScreen.busyFlag is set the loading text replaces the current
                    // screen.
                    if (MenuScreen.busyFlag) {
                        GameCanvas.drawLoading(buffer);
                    } else if (currentScreen != null) {
                        currentScreen.paint(buffer);
                        // An open text entry is painted over the profile-create dialog, vertically
                        // centred on its first item: for an item 30 high and a font 14 high,
                        // centerOffset is 15 - 7 + 1 = 9 and the text is drawn at the item's y
                        // plus 10.
                        if (TextInput.mode != -1) {
                            MenuScreen.checkFlag = true;
                            int centerOffset = Settings.profileCreateDialog.subMenu.items[0].getHeight() / 2 - TextUtil.fontHeight(4) / 2 + 1;
                            int labelY = Settings.profileCreateDialog.subMenu.items[0].y + centerOffset + 1;
                            textInput.paint(buffer, labelY);
                        }
                    }
                    break;
                }
                case 300: {
                    GameCanvas.fillScreen(buffer, 0);
                    int top = 45;
                    for (int i = 0; i < 2; ++i) {
                        int entry = ((int[])null)[i];
                        ((Sprite)null).draw(buffer, (Screen.screenWidth - ((Sprite)null).width) / 2, top);
                        top += ((Sprite)null).height + 45;
                    }
                    break;
                }
            }
            // The debug overlay, in red (0xFF0000), lists the current answers and, in a black box
            // at the bottom, the correct letter and pack: answerIndex 2 gives C, since 65 is A.
            if (cheatsEnabled && Settings.debugMode && Settings.gameState == 2 && game != null && game.currentQuestion != null) {
                buffer.setColor(16711680);
                buffer.setClip(5, 0, Screen.screenWidth, Screen.screenHeight);
                for (int i = 0; i < Question.answers.length; ++i) {
                    buffer.drawString(Question.answers[i], 5, (i + 1) * 15, 0);
                }
                buffer.setColor(0);
                buffer.fillRect(5, this.getHeight() - 20, 120, 20);
                buffer.setColor(16711680);
                buffer.drawString(new StringBuffer().append("Ans: ").append((char)(game.currentQuestion.answerIndex + 65)).append(" - Pack: ").append(game.currentQuestion.questionPackId).toString(), 5, this.getHeight() - 20, 0);
            }
            // A 2 by 2 red dot near the top-right corner marks cheats as enabled.
            if (cheatsEnabled) {
                buffer.setColor(16711680);
                buffer.fillRect(this.getWidth() - 5, 3, 2, 2);
            }
        }
        catch (Exception ex) {}
        super.paint(buffer);
        // Anchor 20 is TOP|LEFT, placing the buffer at the screen's origin.
        if (GameCanvas.doubleBuffer) {
            graphics.drawImage(this.offscreenImage, 0, 0, 20);
        }
        return;
    }

    /**
     * Runs from state 0 on the loop thread: reads the application properties, restores the saved
     * record, builds Settings, loads strings and menus, and finally picks the first interactive
     * state. The idle clock is reset near the end so loading time is not read as an idle gap.
     */
    private void initGame() {
        // Set first so the long load below cannot itself request a pause.
        GameCanvas.ignoreNextIdle = true;
        renderFrame();
        // Soft key graphics come from one resource split into 9 frames; drawSoftKeys draws frames
        // 0, 1, 2 and 6.
        GameCanvas.softKeyImages = new Sprite(GameCanvas.loadResource(65618)).split(9);
        for (int i = 0; i < 16; ++i) {
            TextUtil.loadFont(i);
        }
        // A missing property gives -1 and leaves the default; a non-numeric one throws out of
        // initGame into run's catch.
        if (getIntProperty("Glu-Right-Key-Code") != -1) {
            rightKeyCode = getIntProperty("Glu-Right-Key-Code");
        }
        if (getIntProperty("Glu-Left-Key-Code") != -1) {
            leftKeyCode = getIntProperty("Glu-Left-Key-Code");
        }
        getIntProperty("Glu-Back-Key-Code");
        String softKeyReverseText;
        if ((softKeyReverseText = getAppProperty2("Glu-Softkey-Reverse")) != null) {
            softKeyReversed = softKeyReverseText.equals("true");
        }
        String okOffsetText;
        if ((okOffsetText = getAppProperty2("Glu-OK-Offset")) != null) {
            okOffset = Integer.valueOf(okOffsetText);
        }
        String backOffsetText;
        if ((backOffsetText = getAppProperty2("Glu-BACK-Offset")) != null) {
            backOffset = Integer.valueOf(backOffsetText);
        }
        String cheatsText;
        if ((cheatsText = getAppProperty2("Glu-Cheats-Enable")) != null) {
            cheatsEnabled = cheatsText.equals("true");
        }
        // Only a positive threshold enables the idle check; run compares it with frame gaps in
        // milliseconds.
        if (getAppProperty2("Glu-Idle-Threshold") != null && getIntProperty("Glu-Idle-Threshold") > 0) {
            idleThreshold = getIntProperty("Glu-Idle-Threshold");
        }
        ignoreIdleOnLoad = "true".equals(getAppProperty2("Glu-Ignore-Idle-On-Load"));
        ignoreSizeChanged = "true".equals(getAppProperty2("Glu-Ignore-Sizechanged"));
        String ignoreNotifyText;
        if ((ignoreNotifyText = getAppProperty2("Glu-Ignore-Notify")) != null) {
            Screen.ignoreNotify = ignoreNotifyText.equals("true");
        }
        String noSoundText;
        // Sound stays on unless the no-sound property is exactly true.
        if ((noSoundText = getAppProperty2("Glu-No-Sound")) != null && noSoundText.equals("true")) {
            soundOn = false;
        } else {
            soundOn = true;
        }
        soundEnabled = soundOn;
        // The volume is taken only when the property is present and not negative.
        if (getIntProperty("Glu-Jad-Volume") >= 0) {
            jadVolume = getIntProperty("Glu-Jad-Volume");
        }
        String releaseText;
        if ((releaseText = getAppProperty2("Glu-Release-All-Keys")) != null) {
            releaseAllKeys = releaseText.equals("true");
        }
        String resetText;
        if ((resetText = getAppProperty2("Glu-Reset-Keys")) != null) {
            resetKeys = resetText.equals("true");
        }
        String keyTransText;
        // For example a value of -6 -7 -7 -6 swaps the two soft keys. An odd token count leaves
        // translation off, and any non-numeric token, including the empty token two adjacent
        // spaces produce, throws into the catch and also leaves it off.
        if ((keyTransText = getAppProperty2("Glu-Key-Trans")) != null && !keyTransText.equals("")) {
            // Space-separated pairs: device key code followed by the key code it maps to
            try {
                char delimiter = ' ';
                String delimiterStr = " ";
                Vector parts = new Vector();
                int start = 0;
                int end;
                while ((end = keyTransText.indexOf(delimiter, start)) != -1) {
                    parts.addElement(keyTransText.substring(start, end));
                    start = end + delimiterStr.length();
                }
                parts.addElement(keyTransText.substring(start));
                String[] tokens = new String[parts.size()];
                parts.copyInto(tokens);
                if ((tokens.length & 0x1) == 0) {
                    int[] values = new int[tokens.length];
                    for (int index = 0; index < values.length; ++index) {
                        values[index] = Integer.parseInt(tokens[index]);
                    }
                    keyMap = values;
                    keyTransEnabled = true;
                }
            }
            catch (Exception e) {}
        }
        // Record 1 of the profile store holds an int score, the boolean flag and a UTF name, the
        // layout saveProfile writes. An empty store leaves the defaults, and read errors are
        // ignored.
        RecordStore store = null;
        String storeName = "QUIZLADDER";
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream input = new DataInputStream(stream);
                score = input.readInt();
                savedFlag = input.readBoolean();
                playerName = input.readUTF();
                input.close();
                stream.close();
            }
            store.closeRecordStore();
        }
        catch (Exception e) {}
        try {
            // Settings is built before strings are loaded; state 100 is set here but may be
            // replaced by the unlock logic below.
            GameCanvas.game = new Settings(Main.instance.canvas);
            GameCanvas.game.loadBackground();
            GameCanvas.game.loadSprites();
            GameCanvas.screenState = 100;
            GameCanvas.ignoreNextIdle = false;
        }
        catch (Exception e) {}
        GameCanvas.locale = getAppProperty2("Glu-Locale");
        String langFile = "lang.dat";
        // Only the locale fr switches to the French splash images; strings always come from
        // lang.dat.
        if (GameCanvas.locale != null && GameCanvas.locale.equals("fr")) {
            GameCanvas.frenchLocale = true;
        }
        initResources(langFile);
        loadConfigTable();
        // Resetting the clock here keeps the load time from counting as one long frame gap in
        // run's idle check.
        this.lastIdleCheckMs = System.currentTimeMillis();
        String unlockUrl;
        // Without an unlock URL the sound prompt comes next. With one, an unlocked manager sends
        // the loop to state 11 to wait for the remote state, and otherwise the sound prompt is
        // shown.
        if ((unlockUrl = getAppProperty2("GLU-unlock-status-URL")) == null) {
            showSoundPrompt();
        } else {
            UnlockManager.initialize(unlockUrl);
            if (UnlockManager.unlocked) {
                screenState = 11;
                this.repaint();
                UnlockManager.fetchRemoteState();
            } else {
                showSoundPrompt();
            }
        }
        // Absent, this property yields -1.
        Settings.frameStep = getIntProperty("Glu-Clock-Speed");
    }

    /**
     * Paints one loading frame, lets the collector run, then hands the loop to the menu state.
     */
    public static void enterMenu() {
        renderFrame();
        System.gc();
        screenState = 100;
    }

    /**
     * Begins the splash sequence at the first brand image; showSplash(true) loads it at once
     * instead of waiting out the 3 second interval.
     */
    public final void start() {
        stageIndex = 0;
        clearInput();
        screenState = 5;
        this.showSplash(true);
    }

    /**
     * Called each frame in state 5. The left soft key skips ahead; otherwise every 3 seconds it
     * loads brand<stageIndex>.png, and the first missing image or load error ends the splash and
     * builds the title screen in state 2.
     */
    private void showSplash(final boolean forceReload) {
        int shouldAdvance = 0;
        if (!forceReload && consumeKey(KEY_SOFT_LEFT)) {
            shouldAdvance = 1;
        } else if ((int)System.currentTimeMillis() - this.lastSplashMs > 3000 || forceReload) {
            try {
                if (GameCanvas.brandImage != null) {
                    this.brandVisible = false;
                }
                GameCanvas.brandImage = null;
                byte[] brandBytes;
                // readResource returns null for a missing file, which is how the sequence learns
                // it has run out of images.
                if ((brandBytes = readResource(new StringBuffer().append("brand").append(GameCanvas.stageIndex).append(".png").toString(), false)) != null) {
                    GameCanvas.brandImage = new Sprite(brandBytes);
                }
                if (GameCanvas.frenchLocale && GameCanvas.stageIndex == 0) {
                    byte[] tflBytes;
                    if ((tflBytes = readResource("tfl.png", false)) != null) {
                        GameCanvas.tflImage = new Sprite(tflBytes);
                    }
                    byte[] presentsBytes;
                    if ((presentsBytes = readResource("presents.png", false)) != null) {
                        GameCanvas.presentsImage = new Sprite(presentsBytes);
                    }
                }
                if (GameCanvas.brandImage == null) {
                    shouldAdvance = 1;
                }
                if (++GameCanvas.stageIndex == 2) {
                    Screen.playSound(3, 12);
                }
                this.lastSplashMs = (int)System.currentTimeMillis();
            }
            catch (Exception e) {
                shouldAdvance = 1;
            }
        }
        // Leaving the splash frees its images, paints a loading frame and loads the title
        // graphics, choosing the strip by locale.
        if (shouldAdvance != 0) {
            Screen.stopSound(1);
            GameCanvas.brandImage = null;
            if (GameCanvas.frenchLocale && GameCanvas.stageIndex > 0) {
                GameCanvas.tflImage = null;
                GameCanvas.presentsImage = null;
            }
            System.gc();
            GameCanvas.ignoreNextIdle = false;
            GameCanvas.screenState = 3;
            GameCanvas.renderFrame();
            Screen.playSound(3, 0);
            clearInput();
            byte[] splashBytes;
            if (GameCanvas.frenchLocale) {
                splashBytes = readResource("splash_glu_strip_fr.png", false);
            } else {
                splashBytes = readResource("splash_glu_strip.png", false);
            }
            if (splashBytes != null) {
                this.splashStrip = new Sprite(splashBytes);
            }
            byte[] logoBytes;
            // A logo named after texts[104] is tried first, falling back to logo.png.
            if ((logoBytes = readResource(new StringBuffer().append("logo_").append(GameCanvas.texts[104]).append(".png").toString(), false)) == null) {
                logoBytes = readResource("logo.png", false);
            }
            this.logoImage = new Sprite(logoBytes);
            this.splashButton = new ItemRow(null, GameCanvas.texts[170], 0, Screen.softKeyY, 0, ItemRow.TYPE_BUTTON, 0, GameCanvas.game);
            // On screens 160 or fewer pixels wide, with a locale set and texts[104] other than en,
            // the button text is shifted by one.
            if (GameCanvas.locale != null && Screen.screenWidth <= 160 && !GameCanvas.texts[104].equals("en")) {
                this.splashButton.baselineOffset = 1;
            }
            // The button is put into animation state 2 and then 1; paint blinks the prompt only
            // while it is in state 1.
            this.splashButton.setAnimState((byte)2);
            this.splashButton.setAnimState((byte)1);
            GameCanvas.screenState = 2;
            // Input is cleared after the switch so the key that skipped the splash does not also
            // leave the title screen.
            clearInput();
        }
        return;
    }

    /**
     * Covers the area of Screen's stored size, which may differ from the canvas size.
     */
    public static void fillScreen(final Graphics graphics, final int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        return;
    }

    /**
     * Puts the loop in the menu state and lets Settings show its sound prompt.
     */
    private static void showSoundPrompt() {
        GameCanvas.screenState = 100;
        GameCanvas.game.showSoundPrompt();
    }

    /**
     * Runs each frame in state 2 and does nothing until some key is pressed.
     */
    private void leaveTitleScreen() {
        if (consumeAnyKey()) {
            // resetFlag makes run skip the next idle check, since the loading below can take long.
            GameCanvas.resetFlag = true;
            this.logoImage = null;
            this.splashButton = null;
            this.splashStrip = null;
            System.gc();
            // The title sprites are released before the help images and game data load, leaving
            // memory for them.
            GameCanvas.helpImages = new Sprite(GameCanvas.loadResource(65611)).split(2);
            GameCanvas.game.loadGame();
            if (GameCanvas.game.background == null) {
                try {
                    GameCanvas.game.loadBackground();
                }
                catch (Exception e) {}
            }
            clearInput();
            // In the demo the profile store is deleted and rewritten, then a single profile named
            // TRIAL is saved before the demo sequence starts; otherwise the profile chooser opens
            // with the main menu as its parent.
            if (DemoScreen.isDemo()) {
                String storeName = "QUIZLADDER";
                try {
                    RecordStore.deleteRecordStore(storeName);
                }
                catch (Exception e) {}
                saveProfile(0);
                IconCache.load();
                IconCache.profileNames[IconCache.current] = "TRIAL";
                IconCache.save();
                DemoScreen.show(5);
            } else {
                GameCanvas.showDialog(-1, Settings.mainMenu, GameCanvas.texts[174]);
                GameCanvas.screenState = 100;
            }
            // In both branches enterMenu paints a loading frame and sets state 100.
            enterMenu();
        }
    }

    /**
     * Loads the string table from the given path and rebuilds what depends on it: text input,
     * profiles, question count, prize values and menus. Once a step in the try throws, the steps
     * after it are skipped, but DemoScreen.show(1) still runs.
     */
    private static void initResources(String path) {
        if (GameCanvas.ignoreIdleOnLoad) {
            GameCanvas.ignoreNextIdle = true;
        }
        renderFrame();
        loadStrings(new StringBuffer().append("/").append(path).toString());
        try {
            Screen.request(1, GameCanvas.texts[168]);
        }
        catch (Exception e) {}
        textInput.reset();
        IconCache.load();
        try {
            // texts[91] is the question count, and prizeValues and levelNames get one extra slot.
            // With a count of 15, prizes come from texts[71] through texts[86] and the three safe
            // levels from texts[92] to texts[94].
            Settings.prizeValues = new int[(Settings.questionCount = Integer.parseInt(GameCanvas.texts[91])) + 1];
            Settings.levelNames = new String[Settings.questionCount + 1];
            Settings.safeLevels[0] = Integer.parseInt(GameCanvas.texts[92]);
            Settings.safeLevels[1] = Integer.parseInt(GameCanvas.texts[93]);
            Settings.safeLevels[2] = Integer.parseInt(GameCanvas.texts[94]);
            ItemRow.spriteSheet = null;
            GameCanvas.game.initMenus();
            // The game screen becomes current before the prize values are filled in.
            setScreen(GameCanvas.game);
            for (int index = 0; index < Settings.prizeValues.length; ++index) {
                Settings.prizeValues[index] = Integer.parseInt(GameCanvas.texts[index + 71]);
            }
        }
        catch (Exception e) {}
        DemoScreen.show(1);
    }

    /**
     * keys is a bit set: 1 and 4 choose back-side images, 2 and 8 OK-side ones, and 16 the delete
     * graphic. A panel is drawn for the back side when 1 or 16 is set, otherwise for the OK side
     * when 2 or 8 is set, never for both.
     */
    public static void drawSoftKeys(final Graphics graphics, final int keys) {
        // rightX and keyY place an image 1 pixel from the right edge and 1 pixel past the bottom:
        // with a 240 by 320 screen and a 20 by 16 image, rightX is 219 and keyY is 305.
        int rightX = Screen.screenWidth - GameCanvas.softKeyImages[0].width - 1;
        int keyY = Screen.screenHeight - GameCanvas.softKeyImages[0].height + 1;
        if ((keys & 0x1) != 0x0 || (keys & 0x10) != 0x0) {
            if (GameCanvas.game != null) {
                // The back-side panel is drawn only once game exists, at the left when reversed
                // and at the right otherwise, moved inward by backOffset.
                if (GameCanvas.softKeyReversed) {
                    Settings.labelPanelSprite.drawFrame(graphics, 0, 0 + GameCanvas.backOffset, Screen.screenHeight - Settings.labelPanelSprite.getHeight());
                } else {
                    Settings.labelPanelSprite.drawFrame(graphics, 1, Screen.screenWidth - Settings.labelPanelSprite.getWidth() - GameCanvas.backOffset, Screen.screenHeight - Settings.labelPanelSprite.getHeight());
                }
            }
        } else if ((keys & 0x8) != 0x0 || (keys & 0x2) != 0x0) {
            if (GameCanvas.softKeyReversed) {
                Settings.labelPanelSprite.drawFrame(graphics, 1, Screen.screenWidth - Settings.labelPanelSprite.getWidth() - GameCanvas.okOffset, Screen.screenHeight - Settings.labelPanelSprite.getHeight());
            } else {
                Settings.labelPanelSprite.drawFrame(graphics, 0, 0 + GameCanvas.okOffset, Screen.screenHeight - Settings.labelPanelSprite.getHeight());
            }
        }
        if ((keys & 0x1) != 0x0) {
            // Images 1 and 2 share the back-side position; image 1 wins when both bits are set.
            GameCanvas.softKeyImages[1].draw(graphics, GameCanvas.softKeyReversed ? (1 + GameCanvas.backOffset) : (rightX - GameCanvas.backOffset), keyY);
        } else if ((keys & 0x4) != 0x0) {
            GameCanvas.softKeyImages[2].draw(graphics, GameCanvas.softKeyReversed ? (1 + GameCanvas.backOffset) : (rightX - GameCanvas.backOffset), keyY);
        }
        if ((keys & 0x2) != 0x0) {
            Settings.drawSoftKey(graphics, KEY_SOFT_LEFT, Settings.confirmSprite);
        } else if ((keys & 0x8) != 0x0) {
            // With bit 2 absent, bit 8 draws image 6 at the OK-side position.
            GameCanvas.softKeyImages[6].draw(graphics, GameCanvas.softKeyReversed ? (rightX - GameCanvas.okOffset) : (1 + GameCanvas.okOffset), keyY);
        }
        if ((keys & 0x10) != 0x0) {
            Settings.drawSoftKey(graphics, KEY_SOFT_RIGHT, Settings.deleteSprite);
        }
        return;
    }

    // Paints the loading screen once, then restores the current state
    public static void renderFrame() {
        int savedState = GameCanvas.screenState;
        GameCanvas.screenState = 3;
        // repaintNow waits for the paint, so paint sees the temporary state 3 before it is
        // restored.
        GameCanvas.repaintNow();
        GameCanvas.screenState = savedState;
    }

    /**
     * Runs initResources again, drops stringArray and byteBuffer, and shows the sound prompt.
     */
    public final void returnToStart(final int unused) {
        initResources(null);
        this.stringArray = null;
        GameCanvas.byteBuffer = null;
        showSoundPrompt();
    }

    // Picks a downloaded question pack by its position in the list.
    public final void applySelection(final int index) {
        packId = (String) savedGameNames.elementAt(index);
    }

    /**
     * Command events are ignored; the game reads input through key and touch handling only.
     */
    public final void commandAction(final Command cmd, final Displayable displayable) {
        return;
    }

    /**
     * Writes the single record of the profile store in the layout initGame reads, returning false
     * if any step throws.
     */
    public static boolean saveProfile(final int slot) {
        RecordStore store = null;
        final String storeName = "QUIZLADDER";
        try {
            store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            output.writeInt(GameCanvas.score);
            output.writeBoolean(GameCanvas.savedFlag);
            // playerName is replaced before writing, so the stored name is always Player.
            GameCanvas.playerName = "Player";
            output.writeUTF(GameCanvas.playerName);
            byte[] bytes = stream.toByteArray();
            output.close();
            stream.close();
            // The first save adds record 1; later saves overwrite it.
            if (store.getNumRecords() <= 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    // Names the current profile slot and saves the profiles.
    public static void createProfile(final String name) {
        IconCache.profileNames[IconCache.current] = name;
        IconCache.save();
    }

    /**
     * Reseeding makes random and nextRandomInt repeat the same sequence; randomIndex uses its own
     * generator and is unaffected.
     */
    public static void seedRandom(final long seed) {
        GameCanvas.seededRandom.setSeed(seed);
        return;
    }

    /**
     * Returns 0 to |bound| - 1: the remainder takes the sign of nextInt and Math.abs folds it, so
     * nextInt -7 with bound 5 gives -2 and then 2. A zero bound returns 0 instead of dividing.
     */
    public static int random(final int bound) {
        if (bound == 0) {
            return 0;
        }
        return Math.abs(GameCanvas.seededRandom.nextInt() % bound);
    }

    public static int nextRandomInt() {
        return GameCanvas.seededRandom.nextInt();
    }

    public static void setColor(final Graphics graphics, final int color) {
        graphics.setColor(color);
        return;
    }

    /**
     * A missing or undeletable store is silently ignored.
     */
    public static void deleteStore(final String name) {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e) {}
        return;
    }

    /**
     * Replaces the store's content with one record. The delete normally leaves the store empty, so
     * data lands as record 1; if deletion fails, the existing record 1 is overwritten.
     */
    public static void saveRecord(final String name, final byte[] data) throws Exception {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e) {}
        RecordStore store;
        if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /**
     * Opens without creating, so a missing store throws RecordStoreNotFoundException to the
     * caller; RMS record IDs start at 1.
     */
    public static byte[] loadRecord(final String name) throws Exception {
        RecordStore store;
        byte[] record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /**
     * index is zero-based and maps to record ID index + 1.
     */
    public static byte[] readRecord(final String name, final int index) throws Exception {
        RecordStore store;
        byte[] record = (store = RecordStore.openRecordStore(name, false)).getRecord(index + 1);
        store.closeRecordStore();
        return record;
    }

    /**
     * Stores data at a zero-based index, padding with empty records when the store is shorter:
     * with 1 record and index 3, two empty records are added and the data lands as ID 4, provided
     * IDs were assigned without gaps.
     */
    public static void writeRecord(final String name, final int index, final byte[] data) throws Exception {
        RecordStore store;
        int numRecords;
        if ((numRecords = (store = RecordStore.openRecordStore(name, true)).getNumRecords()) <= index) {
            for (int i = numRecords; i < index; ++i) {
                store.addRecord(null, 0, 0);
            }
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(index + 1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    // Text file format: string count, then one UTF string per entry
    private static void loadStrings(final String path) {
        if (GameCanvas.ignoreIdleOnLoad) {
            GameCanvas.ignoreNextIdle = true;
        }
        try {
            DataInputStream input = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream(path));
            GameCanvas.texts = new String[input.readInt()];
            for (int index = 0; index < GameCanvas.texts.length; ++index) {
                GameCanvas.texts[index] = input.readUTF();
            }
        }
        catch (Exception e) {}
        return;
    }

    /**
     * An id past the end returns No text: and the id, such as No text: 500 with 300 strings
     * loaded; a negative id throws.
     */
    public static String getText(final int id) {
        if (id < GameCanvas.texts.length) {
            return GameCanvas.texts[id];
        }
        return new StringBuffer().append("No text: ").append(id).toString();
    }

    /**
     * Each argument replaces the next remaining %U in order: Won %U of %U with 3 and 5 gives Won 3
     * of 5. Surplus arguments change nothing, and missing ones leave %U in place.
     */
    public static String format(final int id, final String[] args) {
        String format = new String(getText(id));
        if (args.length == 1) {
            format = replaceFirst(format, "%U", args[0]);
        } else {
            for (int index = 0; index < args.length; ++index) {
                format = replaceFirst(format, "%U", args[index]);
            }
        }
        return format;
    }

    /**
     * Only the first occurrence is replaced; text is returned unchanged when target is absent.
     */
    private static String replaceFirst(final String text, final String target, final String replacement) {
        String result = null;
        int pos = 0;
        if ((pos = text.indexOf(target)) != -1) {
            result = new StringBuffer().append(text.substring(0, pos)).append(replacement).append(text.substring(pos + target.length())).toString();
        } else {
            result = text;
        }
        return result;
    }

    /**
     * Builds each line word by word with findWordBreak, keeping the longest run whose trimmed
     * width fits maxWidth, and forces a break at each newline. text must not be empty, since
     * findWordBreak reads its first character.
     */
    public static String[] wrapText(final String text, final int maxWidth, final int fontId) {
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        String line = null;
        while (true) {
            int end = start;
            int newline = text.indexOf(10, end);
            // Each pass tries to extend the current line from start to the next break.
            while (true) {
                int lineStart = end;
                String previousLine = line;
                end = findWordBreak(text, end);
                // A newline before the next break ends the line there.
                if (newline > -1 && newline < end) {
                    end = newline;
                }
                line = text.substring(start, end).trim();
                if (TextUtil.stringWidth(fontId, line) > maxWidth) {
                    if (lineStart == start) {
                        // A single word is too wide: cut it at the widest prefix that fits
                        for (int cut = line.length() - 1; cut > 0; --cut) {
                            String candidate = line.substring(0, cut);
                            if (TextUtil.stringWidth(fontId, candidate) <= maxWidth) {
                                end = lineStart + cut;
                                line = candidate;
                                break;
                            }
                        }
                    } else {
                        // A word that overflows a line already holding text moves to the next
                        // line, and the previous fitting text is kept.
                        end = lineStart;
                        line = previousLine;
                    }
                } else if (end == newline) {
                    // The newline character is stepped over so it does not begin the next line.
                    ++end;
                } else if (end < length) {
                    // The text still fits and more remains, so the next word is tried on the same
                    // line.
                    continue;
                }
                lines.addElement(line);
                start = end;
                // Remaining text starts a new line; otherwise the collected lines are returned.
                if (end < length) {
                    break;
                }
                String[] result = new String[lines.size()];
                lines.copyInto(result);
                return result;
            }
        }
    }

    /**
     * Returns the end of the next word from start: just past the next space, or the text end, but
     * before any CJK character inside it. For ab cd from 0 it returns 3, past the space, which
     * wrapText then trims; a CJK character at start breaks after that single character.
     */
    private static int findWordBreak(final String text, int start) {
        char ch;
        if (isCjkChar(ch = text.charAt(start))) {
            return start + 1;
        }
        int i = 0;
        final char delimiter = ' ';
        int spacePos;
        // Skips a space only at position 0: the next space is compared with i, which is 0 here, so
        // the loop runs at most once.
        for (spacePos = text.indexOf(delimiter, start); spacePos == i; spacePos = text.indexOf(delimiter, start)) {
            ++start;
        }
        int endPos;
        if ((endPos = spacePos) == -1) {
            endPos = text.length();
        } else {
            ++endPos;
        }
        // A CJK character inside the word ends it early, so ideographic text can wrap between
        // characters.
        for (int pos = start + 1; pos < endPos; ++pos) {
            ch = text.charAt(pos);
            i = 0;
            if (isCjkChar(ch)) {
                i = pos;
                break;
            }
        }
        int result;
        if ((result = i) == 0) {
            result = endPos;
        }
        return result;
    }

    // CJK, compatibility ideograph and full-width ranges may break a line at any character
    private static boolean isCjkChar(final int c) {
        boolean result = false;
        if (c >= 11904 && c < 44032) {
            result = true;
        } else if (c >= 63744 && c < 64256) {
            result = true;
        } else if (c >= 65280 && c < 65504) {
            result = true;
        }
        return result;
    }

    /**
     * Returns the property with surrounding whitespace trimmed, or null when absent; appProperty
     * below is an alias.
     */
    public static String getAppProperty2(final String key) {
        String value;
        if ((value = GameCanvas.midlet.getAppProperty(key)) != null) {
            return value.trim();
        }
        return null;
    }

    public static String appProperty(final String key) {
        return getAppProperty2(key);
    }

    /**
     * Returns -1 when absent; a present but non-numeric value throws NumberFormatException to the
     * caller.
     */
    private static int getIntProperty(final String key) {
        String value;
        if ((value = GameCanvas.midlet.getAppProperty(key)) != null) {
            return Integer.parseInt(value.trim());
        }
        return -1;
    }

    /**
     * Unlike random, a zero bound throws ArithmeticException.
     */
    public static int randomIndex(final int bound) {
        return Math.abs(GameCanvas.random.nextInt() % bound);
    }

    /**
     * True while any bit of key is held, until keyReleased clears it.
     */
    public static boolean isKeyHeld(final int key) {
        if ((GameCanvas.keyState & key) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * A match discards every pending press, not only key: after two keys are pressed in one frame,
     * consuming one loses the other.
     */
    public static boolean consumeKey(final int key) {
        if ((GameCanvas.pressedKeys & key) != 0x0) {
            GameCanvas.pressedKeys = 0;
            return true;
        }
        return false;
    }

    public static boolean consumeAnyKey() {
        if (GameCanvas.pressedKeys != 0) {
            GameCanvas.pressedKeys = 0;
            return true;
        }
        return false;
    }

    /**
     * Drops pending presses but keeps held keys, so isKeyHeld still sees a key that is down.
     */
    public static void clearInput() {
        GameCanvas.lastKey = 0;
        GameCanvas.pressedKeys = 0;
        return;
    }

    /**
     * Also clears held keys, as the pause logic and the reset and release-all options need.
     */
    public static void clearAllInput() {
        GameCanvas.lastKey = 0;
        GameCanvas.pressedKeys = 0;
        GameCanvas.keyState = 0;
        return;
    }

    // Forgets the last touch position.
    public static void releaseTouch() {
        ItemListener.touchX = -1;
        ItemListener.touchY = -1;
    }

    /**
     * Translates the device code, then turns it into a bit: soft keys by their configured or
     * default codes, other keys by mapKeyCode. The bit joins both the held and the pending flags,
     * and in state 100 the game also receives the code and bit directly.
     */
    public final synchronized void keyPressed(final int keyCode) {
        if (minimized) {
            return;
        }
        int mapped = -9999;
        if (keyTransEnabled && keyMap != null) {
            // There is no break, so the last matching pair wins when a code is listed twice.
            for (int count = 0; count < keyMap.length; count += 2) {
                if (keyMap[count] == keyCode) {
                    mapped = keyMap[count + 1];
                }
            }
        }
        if (mapped == -9999) {
            mapped = keyCode;
        }
        // Codes 6 and 7 are folded onto -6 and -7, the default soft key codes tested below.
        if (mapped == 6) {
            mapped = -6;
        }
        if (mapped == 7) {
            mapped = -7;
        }
        try {
            // While Screen is active, codes equal to its soft key values only clear input and go
            // no further.
            if (Screen.active && (mapped == Screen.leftSoftOffset || mapped == Screen.rightSoftOffset)) {
                clearInput();
                return;
            }
            int bit = -1;
            if (leftKeyCode != -1 && mapped == leftKeyCode) {
                bit = (softKeyReversed ? KEY_SOFT_RIGHT : KEY_SOFT_LEFT);
            } else if (leftKeyCode == -1 && mapped == -6) {
                bit = (softKeyReversed ? KEY_SOFT_RIGHT : KEY_SOFT_LEFT);
            }
            // Right is tested after left, so a code configured for both becomes the right soft
            // key.
            if (rightKeyCode != -1 && mapped == rightKeyCode) {
                bit = (softKeyReversed ? KEY_SOFT_LEFT : KEY_SOFT_RIGHT);
            } else if (rightKeyCode == -1 && mapped == -7) {
                bit = (softKeyReversed ? KEY_SOFT_LEFT : KEY_SOFT_RIGHT);
            }
            if (bit == -1) {
                bit = this.mapKeyCode(mapped);
            }
            keyState |= bit;
            pressedKeys |= bit;
            lastKey = mapped;
            if (GameCanvas.screenState == 100 && GameCanvas.game != null) {
                GameCanvas.game.onKey(mapped, bit);
            }
        }
        catch (Exception e) {}
    }

    /**
     * Uses the same translation and bit choice as keyPressed but clears only the held bit; pending
     * presses stay until consumed, unless releaseAllKeys discards them on any release.
     */
    public final synchronized void keyReleased(final int keyCode) {
        int mapped = -9999;
        if (keyTransEnabled && keyMap != null) {
            for (int count = 0; count < keyMap.length; count += 2) {
                if (keyMap[count] == keyCode) {
                    mapped = keyMap[count + 1];
                }
            }
        }
        if (mapped == -9999) {
            mapped = keyCode;
        }
        try {
            if (Screen.active && (mapped == Screen.leftSoftOffset || mapped == Screen.rightSoftOffset)) {
                clearInput();
                return;
            }
            if (releaseAllKeys) {
                clearInput();
                return;
            }
            int bit = -1;
            if (leftKeyCode != -1 && mapped == leftKeyCode) {
                bit = (softKeyReversed ? KEY_SOFT_RIGHT : KEY_SOFT_LEFT);
            } else if (leftKeyCode == -1 && mapped == -6) {
                bit = (softKeyReversed ? KEY_SOFT_RIGHT : KEY_SOFT_LEFT);
            }
            if (rightKeyCode != -1 && mapped == rightKeyCode) {
                bit = (softKeyReversed ? KEY_SOFT_LEFT : KEY_SOFT_RIGHT);
            } else if (rightKeyCode == -1 && mapped == -7) {
                bit = (softKeyReversed ? KEY_SOFT_LEFT : KEY_SOFT_RIGHT);
            }
            if (bit == -1) {
                bit = this.mapKeyCode(mapped);
            }
            System.out.println(new StringBuffer().append("mappingRelease: ").append(bit).toString());
            keyState &= ~bit;
        }
        catch (Exception e) {}
    }

    /**
     * serviceRepaints blocks until paint returns, so callers may change screenState right
     * afterwards.
     */
    private static void repaintNow() {
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
    }

    // Replaces the PLTE chunk of PNG data with the given chunk bytes
    public static byte[] replacePalette(final byte[] data, final byte[] palette) {
        int start = 37;
        for (int i = 0; i < data.length - 4; ++i) {
            if (data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84 && data[i + 3] == 69) {
                start = i;
                break;
            }
        }
        int oldSize = ((data[start - 4] & 0xFF) << 24 | (data[start - 3] & 0xFF) << 16 | (data[start - 2] & 0xFF) << 8 | (data[start - 1] & 0xFF)) + 12;
        final byte[] result = new byte[data.length - oldSize + palette.length];
        System.arraycopy(data, 0, result, 0, start - 4);
        System.arraycopy(palette, 0, result, start - 4, palette.length);
        System.arraycopy(data, start - 4 + oldSize, result, start - 4 + palette.length, data.length - (start - 4 + oldSize));
        return result;
    }

    /**
     * percentOfHeight(50) on a 320 pixel screen gives 160; positive results round down.
     */
    public static int percentOfHeight(final int pct) {
        return pct * Screen.screenHeight / 100;
    }

    /**
     * Gives 8.8 fixed point: ratio(3, 4) is 192, which is 0.75 times 256. A zero b throws
     * ArithmeticException.
     */
    public static int ratio(final int a, final int b) {
        return (a << 8) / b;
    }

    /**
     * The loop finishes its current iteration, then stops sound and destroys the MIDlet.
     */
    public static void back() {
        GameCanvas.running = false;
        return;
    }

    /**
     * Switching to the screen already current only clears Settings.screenSwitched. Otherwise the
     * old screen is deactivated, the main menu is reset and rebuilt or the options menu returned
     * to its first item, and input is cleared so the triggering key does not act on the new
     * screen.
     */
    public static void setScreen(final ItemListener screen) {
        Settings.screenSwitched = false;
        if (GameCanvas.currentScreen != screen) {
            if (GameCanvas.currentScreen != null) {
                GameCanvas.currentScreen.setActive(false);
            }
            if (screen == Settings.mainMenu) {
                initMainMenu();
                GameCanvas.game.buildMainMenu();
                System.gc();
            } else if (screen == GameCanvas.game.optionsMenu) {
                GameCanvas.game.optionsMenu.selectedIndex = 0;
            }
            screen.activate();
            GameCanvas.currentScreen = screen;
            clearInput();
        }
        return;
    }

    /**
     * In the demo the item whose first line equals texts[261] is selected, the last one if several
     * match; otherwise the first item. gameState returns to 0, the scroll to the top, and both
     * soft keys are shown.
     */
    public static void initMainMenu() {
        if (DemoScreen.isDemo()) {
            for (int index = 0; index < Settings.mainMenu.items.length; ++index) {
                if (Settings.mainMenu.items[index].lines[0].equals(GameCanvas.texts[261])) {
                    Settings.mainMenu.selectedIndex = index;
                }
            }
        } else {
            Settings.mainMenu.selectedIndex = 0;
        }
        Settings.gameState = 0;
        Settings.mainMenu.scrollOffset = 0;
        Settings.mainMenu.setSoftKey((byte)0, true);
        Settings.mainMenu.setSoftKey((byte)1, true);
    }

    /**
     * Draws in white with font 13, anchored at its bottom centre, since 33 is HCENTER|BOTTOM.
     */
    public static void drawWhiteText(final Graphics graphics, final String text, final int x, final int y, final int unused) {
        graphics.setColor(16777215);
        TextUtil.drawString(13, graphics, text, x, y, 33);
    }

    // Data holds up to 16 entries, each a length followed by its bytes
    public static byte[] packLevel(final int index, final byte[] data) {
        byte[] entry = null;
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(stream);
            for (int i = 0; i < 16; ++i) {
                int size = input.readInt();
                if (index == i) {
                    entry = new byte[size];
                    input.read(entry, 0, entry.length);
                    break;
                }
                input.skip(size);
                entry = null;
            }
            stream.close();
        }
        catch (Exception e) {}
        return entry;
    }

    /**
     * Loads record 1 of the store named texts[104] followed by name, or null when that store is
     * missing.
     */
    public static byte[] decodePack(final String name) {
        try {
            return loadRecord(new StringBuffer().append(GameCanvas.texts[104]).append(name).toString());
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Removes the name from the list, deletes its store under the same prefix decodePack reads,
     * and rewrites the profile record.
     */
    public static void deleteSavedGame(final String name) {
        try {
            GameCanvas.savedGameNames.removeElement(name);
            deleteStore(new StringBuffer().append(GameCanvas.texts[104]).append(name).toString());
            saveProfile(0);
        }
        catch (Exception e) {}
        return;
    }

    /**
     * Builds a new profile list on each call, titled title, with options as its parent. Soft key 1
     * appears only if statsRequested was set, and the flag is cleared so it applies to this dialog
     * alone.
     */
    public static void showDialog(final int type, final MenuScreen options, final String title) {
        GameCanvas.game.profileAction = type;
        Settings.profileSelectMenu = new Menu(Main.instance.canvas);
        IconCache.prepareList();
        Settings.profileSelectMenu.setItems(title, null, IconCache.profileNames, true, 0, GameCanvas.game);
        Settings.profileSelectMenu.setParent(options, Main.instance.canvas);
        Settings.profileSelectMenu.setSoftKey((byte)1, Settings.statsRequested);
        Settings.statsRequested = false;
        setScreen(Settings.profileSelectMenu);
    }

    /**
     * Returns value unchanged as long as value times 100 fits in an int.
     */
    public static int toPercent(final int value) {
        return value * 100 / 100;
    }

    /**
     * When texts[0] is 0, the parsed values of texts[1] to texts[5] go to ItemRow.setSprite for
     * slots 2 to 6; i = 0, for example, passes texts[1] for slot 2. A non-numeric entry throws to
     * the caller.
     */
    private static void loadConfigTable() {
        if (GameCanvas.texts[0].equals("0")) {
            for (int i = 0; i < 5; ++i) {
                ItemRow.setSprite(i + 2, Integer.parseInt(getText(i + 1)));
            }
        }
        System.gc();
        return;
    }

    /**
     * Clears loopingTrack so leaving a later pause does not restart a track, then paints the
     * loading text in state 200.
     */
    public static void showEndScreen() {
        Screen.stopSound(1);
        GameCanvas.loopingTrack = -1;
        GameCanvas.screenState = 200;
        GameCanvas.renderFrame();
    }

    /**
     * Before the constructor sets instance, the value held by Screen is returned.
     */
    private static int getScreenHeight() {
        if (GameCanvas.instance != null) {
            return GameCanvas.instance.getHeight();
        }
        return Screen.screenHeight;
    }

    private static int getScreenWidth() {
        if (GameCanvas.instance != null) {
            return GameCanvas.instance.getWidth();
        }
        return Screen.screenWidth;
    }

    /**
     * Before strings load, three dots replace the loading text.
     */
    private static final void drawLoading(final Graphics graphics) {
        GameCanvas.fillScreen(graphics, 0);
        TextUtil.loadFont(4);
        TextUtil.drawString(4, graphics, (GameCanvas.texts == null) ? "..." : GameCanvas.texts[42], Screen.screenWidth >> 1, (Screen.screenHeight - TextUtil.lineHeight[0]) >> 1, 17);
    }

    /**
     * Normally landscape is the wrong orientation. With rotatedFlag and a state past 0, both
     * blocks run: a 320 by 240 size first sets minimized and then clears it, while 240 by 320 ends
     * with it set, so portrait becomes the wrong one.
     */
    public final void sizeChanged(final int width, final int height) {
        if (ignoreSizeChanged) {
            return;
        }
        if (width > height) {
            GameCanvas.minimized = true;
            this.hideNotify();
            this.showNotify();
        } else if (width < height && GameCanvas.minimized) {
            GameCanvas.minimized = false;
            this.hideNotify();
            this.showNotify();
        }
        if (GameCanvas.rotatedFlag && GameCanvas.screenState > 0) {
            if (height > width) {
                GameCanvas.minimized = true;
                this.hideNotify();
                this.showNotify();
            } else if (height < width && GameCanvas.minimized) {
                GameCanvas.minimized = false;
                this.hideNotify();
                this.showNotify();
            }
        }
        return;
    }

    // High 16 bits select the pack (0 means a loose .res file), low 16 bits the entry
    public static byte[] loadResource(final int resId) {
        if (resId == -1) {
            return null;
        }
        final int fileIndex = resId & 0xFFFF;
        final int bankIndex = (resId >> 16) & 0xFFFF;
        try {
            if (bankIndex == 0) {
                return readResource(new StringBuffer().append(fileIndex).append(".res").toString(), true);
            }
            if (GameCanvas.currentPack != bankIndex) {
                loadPackFile(bankIndex);
            }
            return GameCanvas.packData[fileIndex];
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Searches only the pack already loaded, comparing String.hashCode of name with each stored
     * hash; the first equal hash wins, and with no pack loaded the result is null.
     */
    public static byte[] loadPackedByName(final String name) {
        int resId = -1;
        final int hash = name.hashCode();
        if (GameCanvas.currentPack != -1) {
            for (int index = 0; index < GameCanvas.packIds.length; ++index) {
                if (GameCanvas.packIds[index] == hash) {
                    resId = index | (GameCanvas.currentPack << 16);
                    break;
                }
            }
        }
        if (resId != -1) {
            return loadResource(resId);
        }
        return null;
    }

    /**
     * A loose resource comes back with its 4-byte header skipped. A missing one makes skip throw
     * on the null stream, and the loaded pack is tried instead; when that fails too, null is
     * returned.
     */
    public static InputStream openResource(final String name) {
        try {
            InputStream stream;
            (stream = GameCanvas.midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString())).skip(4L);
            return stream;
        }
        catch (Exception e) {
            try {
                return new ByteArrayInputStream(loadPackedByName(name));
            }
            catch (Exception e2) {
                return null;
            }
        }
    }

    /**
     * Reads the whole file with no header skipped, unlike the .res files loadResource reads.
     */
    public static byte[] readFile(final String name) {
        return readResource(name, false);
    }

    /**
     * Copies the stream a byte at a time; a missing resource makes the read throw and null is
     * returned.
     */
    private static byte[] readResource(final String name, final boolean skipHeader) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            InputStream stream = GameCanvas.midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
            if (skipHeader) {
                stream.skip(4L);
            }
            int b = 0;
            while ((b = stream.read()) != -1) {
                output.write(b);
            }
            stream.close();
            return output.toByteArray();
        }
        catch (Exception e) {
            return null;
        }
    }

    // Pack format: entry count, then (name hash, offset, size) per entry, then the entry data in order
    private static void loadPackFile(final int packId) {
        if (GameCanvas.currentPack != -1) {
            GameCanvas.currentPack = -1;
            GameCanvas.packIds = null;
            GameCanvas.packData = null;
            try {
                if (GameCanvas.packStream != null) {
                    GameCanvas.packStream.close();
                    GameCanvas.packStream = null;
                }
            }
            catch (Exception e) {}
            System.gc();
        }
        GameCanvas.currentPack = packId;
        GameCanvas.packStream = new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(packId).append(".pak").toString()));
        try {
            // The count is a signed short, so a pack lists at most 32767 entries.
            final int count = GameCanvas.packStream.readShort();
            int[] offsets = new int[count];
            int[] sizes = new int[count];
            GameCanvas.packIds = new int[count];
            for (int index = 0; index < count; ++index) {
                GameCanvas.packIds[index] = GameCanvas.packStream.readInt();
                offsets[index] = GameCanvas.packStream.readInt();
                sizes[index] = GameCanvas.packStream.readInt();
            }
            GameCanvas.packData = new byte[count][];
            for (int index = 0; index < count; ++index) {
                GameCanvas.packData[index] = new byte[sizes[index]];
                // readFully keeps reading until the entry is full, however few bytes one read returns.
                GameCanvas.packStream.readFully(GameCanvas.packData[index]);
            }
            GameCanvas.packStream.close();
        }
        catch (Exception e) {}
    }
}
