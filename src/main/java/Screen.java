/*
 * A full-screen GameCanvas whose static fields hold the screen size, font tables, option flags and
 * key-bit constants used across the game. The constructor records the fixed size as both the
 * current and the original size. showNotify and hideNotify resume or pause Engine, and hideNotify
 * also stops the music. playSound and request send numbered commands to the MIDI player or the
 * platform. mapKeyCode turns device key codes into KEY_ bits, and paint draws nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class Screen extends GameCanvas implements Drawable {
	/**
	 * Fixed at 176 by 220 here. The constructor copies these into the current and original sizes.
	 */
	public static int screenWidth = 176;

	public static int screenHeight = 220;

	public static boolean bitmapFontsEnabled = true;

	public static final Font[] fonts;

	public static final int[] fontPads;

	public static int[] fontTypes;

	public static int[] styleSlots;

	public static final int[] imageIds;

	public static final int[] fontPalettePairs;

	/**
	 * Each KEY_ value is a distinct power of two, so values can be combined in one mask.
	 */
	public static final int KEY_SOFT_LEFT = 64;

	public static final int KEY_SOFT_RIGHT = 128;

	public static final int KEY_UP = 1;

	public static final int KEY_LEFT = 4;

	public static final int KEY_RIGHT = 8;

	public static final int KEY_DOWN = 2;

	public static final int KEY_FIRE = 16;

	public static final int KEY_1 = 256;

	public static final int KEY_7 = 1024;

	public static final int KEY_3 = 512;

	public static final int KEY_STAR = 4096;

	public static final int KEY_9 = 2048;

	public static final int KEY_UNKNOWN = 8192;

	public static final byte[] frameHeights;

	public static int originalWidth;

	public static int originalHeight;

	public static int currentWidth;

	public static int currentHeight;

	public static boolean[] options;

	public static String[] optionLabels;

	/**
	 * Computed once at class load as 66 pixels above the bottom, giving 154 for a height of 220.
	 * It does not follow later changes to screenHeight.
	 */
	public static final int softKeyY;

	public static Main app;

	public static boolean ignoreNotify = false;

	public static int leftSoftOffset = -11;

	public static int rightSoftOffset = -8;

	public static boolean active = true;

	static {
		fonts = new Font[] {
				Font.getFont(0, 1, 0),
				Font.getFont(0, 1, 0),
				Font.getFont(0, 1, 0),
				Font.getFont(0, 1, 0),
				Font.getFont(0, 1, 0),
				Font.getFont(0, 1, 0),
				Font.getFont(0, 1, 0),
				Font.getFont(0, 1, 0),
				Font.getFont(0, 1, 0),
				Font.getFont(0, 1, 0),
				Font.getFont(0, 1, 0),
				Font.getFont(0, 1, 0),
				Font.getFont(0, 1, 0),
				Font.getFont(0, 1, 0),
				Font.getFont(0, 1, 0),
				Font.getFont(0, 1, 0) };
		fontPads = new int[] { -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0 };
		fontTypes = new int[] { 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
		styleSlots = new int[] { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 };
		imageIds = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, 65647, 65648, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		fontPalettePairs = new int[] { 0, -1, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1, 6, -1, 7, -1,	8, -1, 9, -1, 10, -1, 11, -1, 12, -1, 13, -1, 14, -1, 15, -1 };
		frameHeights = new byte[] { 5, 11, 17, 17, 17, 17 };
		options = new boolean[] { true, true, true, true };
		softKeyY = Screen.screenHeight - 66;
	}

	public Screen(Main app) {
		// Passing false leaves key events unsuppressed, so keyPressed-style callbacks still arrive
		// for game keys.
		super(false);
		this.setFullScreenMode(true);
		Screen.app = app;
		currentWidth = screenWidth;
		currentHeight = screenHeight;
		originalWidth = currentWidth;
		originalHeight = currentHeight;
	}

	/**
	 * Calls setCurrent only when a different displayable is showing; null is ignored.
	 */
	public final void setDisplay(Displayable displayable) {
		if (displayable == null) {
			return;
		}

		if (Display.getDisplay(app).getCurrent() != displayable) {
			Display.getDisplay(app).setCurrent(displayable);
		}
	}

	/**
	 * The ignoreNotify flag (Glu-Ignore-Notify) stops both resume and unpause.
	 */
	public void showNotify() {
		if (!ignoreNotify) {
			if (Engine.currentScreen != null) {
				Engine.currentScreen.resume();
			}

			Engine.paused = false;
		}
	}

	/**
	 * Stops the music through command 1 and sets both pause flags. showNotify later clears paused
	 * but leaves pauseRequested set.
	 */
	protected void hideNotify() {
		if (!ignoreNotify) {
			playSound(1, 0);
			Engine.pauseRequested = true;
			Engine.paused = true;
		}
	}

	public void paint(Graphics graphics) {
	}

	public static int stopSound(int command) {
		return playSound(command, 0);
	}

	/**
	 * Command 0 loads MIDI data and 1 stops the music. Command 2 returns 1 once the player has
	 * started, else 0, and 3 plays track arg only while options[0] is set. Every other command
	 * returns 0.
	 */
	public static int playSound(int command, int arg) {
		switch (command) {
		case 0:
			MidiPlayer.loadData();
			break;
		case 1:
			MidiPlayer.stopMusic();
			break;
		case 2:
			if (MidiPlayer.isStarted()) {
				return 1;
			}
			return 0;
		case 3:
			if (options[0]) {
				MidiPlayer.playTrack(arg);
			}
			break;
		default:
			break;
		}
		return 0;
	}

	/**
	 * 0 passes url to platformRequest and swallows errors. 1 turns the bitmap fonts on only for the
	 * exact string "1".
	 */
	public static int request(int command, String url) {
		switch (command) {
		case 0:
			try {
				Engine.midlet.platformRequest(url);
			} catch (Exception ex) {
			}
			break;
		case 1:
			bitmapFontsEnabled = url.equals("1");
			break;
		default:
			break;
		}
		return 0;
	}

	/**
	 * The keypad is checked before getGameAction, so the keypad always wins. The result is a
	 * single KEY_ bit.
	 */
	public final int mapKeyCode(int keyCode) {
		// Example: the 2 key yields KEY_UP whatever game action the device gives it. A key that
		// matches nothing and has no game action gives KEY_UNKNOWN.
		if (keyCode == KEY_NUM5) {
			return KEY_FIRE;
		}

		// Codes -6 and -7 are read as the two soft keys, and Engine.softKeyReversed swaps the bits
		// returned for them.
		if (keyCode == -6) {
			if (Engine.softKeyReversed) {
				return KEY_SOFT_RIGHT;
			}
			return KEY_SOFT_LEFT;
		}

		if (keyCode == -7) {
			if (Engine.softKeyReversed) {
				return KEY_SOFT_LEFT;
			}
			return KEY_SOFT_RIGHT;
		}

		if (keyCode == KEY_NUM2) {
			return KEY_UP;
		}

		if (keyCode == KEY_NUM8) {
			return KEY_DOWN;
		}

		if (keyCode == KEY_NUM4) {
			return KEY_LEFT;
		}

		if (keyCode == KEY_NUM6) {
			return KEY_RIGHT;
		}

		if (keyCode == KEY_NUM1) {
			return KEY_1;
		}

		if (keyCode == KEY_NUM3) {
			return KEY_3;
		}

		if (keyCode == KEY_NUM7) {
			return KEY_7;
		}

		if (keyCode == KEY_NUM9) {
			return KEY_9;
		}

		if (keyCode == Canvas.KEY_STAR) {
			return KEY_STAR;
		}

		// Other keys go by their Canvas game action.
		switch (getGameAction(keyCode)) {
		case UP:
			return KEY_UP;

		case DOWN:
			return KEY_DOWN;

		case LEFT:
			return KEY_LEFT;

		case RIGHT:
			return KEY_RIGHT;

		case FIRE:
			return KEY_FIRE;
		}

		return KEY_UNKNOWN;
	}
}
