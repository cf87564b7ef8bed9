/*
 * Runs the game's demo mode. show(1) reads the demo settings and limits from application
 * properties. Later calls with states 2, 5 and 6 open a message dialog, and calls with states 3
 * and 4 build the expiry menu. The fields are static and shared with Engine; in particular,
 * Engine.score counts the plays used and state 5 compares it against playsLeft. paintScreen draws
 * the wrapped title and two soft-key labels chosen by state, and isDemo reports whether show(1)
 * left mode non-zero.
 */
import javax.microedition.lcdui.Graphics;

public class DemoScreen {
	/**
	 * The last state passed to show. paintScreen picks its soft-key labels by it: 2, 5, 6 or any
	 * other value.
	 */
	public static int state;

	private static Sprite bgImage;
	
	private static String[] textLines;

	public static MenuScreen mainMenu;

	public static ItemRow infoBox;

	/**
	 * Stays 0 when not a demo. show(1) sets it to 2 when the enable property is "true" and a URL
	 * property exists.
	 */
	public static int mode;

	/**
	 * The play limit. -1 means state 5 neither shows nor enforces a play count.
	 */
	public static int playsLeft = -1;

	/**
	 * The game count shown in state 5. A value of 0 leaves that paragraph out.
	 */
	public static int gamesLeft = 0;

	/**
	 * The time limit in milliseconds, or -1 for none. The property gives it in seconds.
	 */
	public static long timeLimitMs = -1L;

	public static long startTime = 0L;

	public static long pauseStart = 0L;

	public static long pausedTime = 0L;

	public static boolean expired = false;

	/**
	 * Private and never cleared in this class, so state 2 raises Engine.score at most once per
	 * run.
	 */
	private static boolean countedPlay = false;

	/**
	 * The title lines, wrapped on the first paint and reused on every later paint.
	 */
	private static String[] messageLines;

	public static MenuScreen dialog;

	public static boolean dialogActive = false;

	/**
	 * Builds the expiry menu for states 3 and 4, with an info box placed above the list. It then
	 * deletes the current profile's save store and saves profile 0.
	 */
	private static void buildMenu() {
		String[] options = { Engine.texts[138], Engine.texts[139] };
		mainMenu = new MenuScreen(Main.instance.canvas);

		String[] letters = new String[4];
		// 65 + i gives the labels A to D. Only the first options.length items get centred below.
		for (int i = 0; i < 4; ++i) {
			StringBuffer buffer = new StringBuffer();
			buffer.append((char) (65 + i));
			letters[i] = buffer.toString();
		}

		mainMenu.setItems(null, letters, options, true, 0, Engine.game);

		for (int i = 0; i < options.length; ++i) {
			mainMenu.items[i].alignment = 1;
		}

		mainMenu.setParent(Settings.mainMenu, Main.instance.canvas);
		mainMenu.setSoftKey((byte) 0, true);
		mainMenu.setSoftKey((byte) 1, true);
		mainMenu.selectedIndex = 0;

		infoBox = new ItemRow(null, null, 0, 2, 0, ItemRow.TYPE_TEXT, 55, Engine.game);
		infoBox.setAnimState((byte) 0);
		infoBox.setText(null, Engine.texts[208], 0);
		mainMenu.hasTicker = true;

		// The list starts 2 pixels below the bottom of the info box.
		int y = infoBox.y + infoBox.getHeight() + 2;
		mainMenu.contentTop = y;

		Engine.setScreen(mainMenu);
		Engine.screenState = 100;

		// The store name is texts[104] + "save" + the current profile name, the same form that
		// IconCache.resetProfile deletes.
		StringBuffer storeName = new StringBuffer();
		storeName.append(Engine.texts[104]).append("save")
				.append(IconCache.currentName());
		Engine.deleteStore(storeName.toString());
		Engine.packId = "-1";
		Engine.saveProfile(0);
	}

	public static void show(int newState) {
		state = newState;
		String message = null;

		// State 3 also marks the demo as expired, then takes the same menu path as state 4.
		if (state == 3) {
			expired = true;
		}

		if (state == 1) {
			String enabled;
			if ((enabled = Engine.getAppProperty2("Glu-Demo-Enabled")) != null
					&& enabled.equals("true")) {
				mode = 2;

				System.out.println("INIT:");

				String title = new StringBuffer().append("Demo ").append(Engine.getText(169)).toString();
				Engine.texts[169] = title;

				title = new StringBuffer().append("Demo ").append(Engine.getText(111)).toString();
				Engine.texts[111] = title;

				String url;
				// Without a demo URL, mode goes back to 0, so isDemo() is false and no limits
				// are read.
				if ((url = Engine.getAppProperty2("Glu-Demo-URL")) == null) {
					mode = 0;
				}

				if (mode != 0) {
					String timeLimit = Engine.getAppProperty2("Glu-Demo-Time-Limit");
					String gameLimit = Engine.getAppProperty2("Glu-Demo-Game-Limit");
					String playLimit = Engine.getAppProperty2("Glu-Demo-Play-Limit");

					if (timeLimit != null) {
						// The property is in seconds: "120" gives 120 and then 120000 ms.
						timeLimitMs = (long) Integer.parseInt(timeLimit);
						timeLimitMs *= 1000L;
					}

					if (gameLimit != null) {
						gamesLeft = Integer.parseInt(gameLimit);
					}

					if (playLimit != null) {
						playsLeft = Integer.parseInt(playLimit);
					}

					// With the demo on but no limit property set, it defaults to 2 games and 3
					// plays.
					if (timeLimit == null && gameLimit == null && playLimit == null) {
						gamesLeft = 2;
						playsLeft = 3;
					}
				}

				// State 1 only reads settings and never opens a dialog.
				return;
			}
			return;
		} else if (state == 2) {
			if (!countedPlay) {
				Engine.score++;
				countedPlay = true;
				// The play is stored at once, so leaving the game by a restart still counts it.
				Engine.saveProfile(0);
			}

			bgImage = null;

			message = new StringBuffer().append("").append(Engine.texts[258]).toString();
		} else if (state == 5) {
			// Example: playsLeft 3 and score 1 give remaining 2 and the plural text 263. A score
			// of 3 gives 0, shown as "0", and jumps to state 6.
			int remaining = playsLeft - Engine.score;
			String remainingText = new StringBuffer().append("").append(remaining < 0 ? 0 : remaining).toString();

			// When the plays are used up and a limit is set, state 6 opens its own dialog, so this
			// call must return instead of opening a second one.
			if (remaining <= 0 && playsLeft != -1) {
				show(6);
				return;
			}

			message = new StringBuffer().append("").append(Engine.getText(262)).toString();

			if (playsLeft != -1) {
				message = new StringBuffer().append(message).append("\n\n").append(
						Engine.format(remaining == 1 ? 264 : 263,
								new String[] { remainingText })).toString();
			}

			if (gamesLeft != 0) {
				message = new StringBuffer().append(message).append("\n\n").append(
						Engine.format(gamesLeft == 1 ? 266 : 265,
								new String[] { new StringBuffer().append("").append(gamesLeft).toString() })).toString();
			}

			if (timeLimitMs != -1L) {
				message = new StringBuffer().append(message).append("\n\n").append(
						Engine.format(267,
								new String[] { new StringBuffer().append("").append(timeLimitMs / 1000L).toString() })).toString();
			}
		} else if (state == 6) {
			message = new StringBuffer().append("").append(Engine.texts[268]).toString();
		} else if (state == 3 || state == 4) {
			String s1 = new StringBuffer().append(Engine.texts[259]).append("\n\n").toString();
			message = new StringBuffer().append(s1).append(Engine.texts[260]).toString();

			buildMenu();
		}

		// States 3 and 4 show the menu built above instead of a dialog.
		if (state != 3 && state != 4) {
			dialog = new MenuScreen(Main.instance.canvas);
			dialog.setText(Engine.texts[129], message, Engine.game);
			dialog.setSoftKey((byte) 0, true);
			dialog.setSoftKey((byte) 1, true);
			Engine.setScreen(dialog);
			dialogActive = true;
		}
	}

	public static void reset(boolean force) {
		bgImage = null;
		textLines = null;
	}

	public static boolean isDemo() {
		if (mode != 0) {
			return true;
		}
		return false;
	}

	public static Object getLabel(int index) {
		return Engine.texts[259];
	}

	public static void launchUpgrade(int index) {
		openDemoUrl();
	}

	public static void paintScreen(Graphics graphics) {
		if (Engine.game.background == null) {
			graphics.setColor(1249814);
			graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
		} else {
			Engine.game.background.draw(graphics, 0, 0);
		}

		int topPad = Engine.percentOfHeight(3);
		int bottomPad = Engine.percentOfHeight(5);
		// y starts at 3% + 5% of the screen height. Subtracting lineH before the loop lets each
		// pass add lineH first, so the first line lands exactly at that y.
		int y = 0 + bottomPad + topPad;

		int lineH = TextUtil.fontHeight(0);
		graphics.setColor(16777215);

		if (messageLines == null) {
			messageLines = Engine.wrapText(Engine.texts[169], Screen.screenWidth - 10, 0);
		}

		y -= lineH;

		// State 5 draws only the soft-key labels, with no title lines.
		if (state != 5) {
			for (int line = 0; line < messageLines.length; ++line) {
				y += lineH;
				TextUtil.drawString(0, graphics, messageLines[line],
						Screen.screenWidth >> 1, y, 17);
			}
		}

		if (state == 2) {
			drawButtons(graphics, 270, 272);
			return;
		}

		if (state == 5) {
			drawButtons(graphics, 138, 139);
			return;
		}

		if (state == 6) {
			drawButtons(graphics, 138, 139);
			return;
		}

		drawButtons(graphics, 269, 271);
	}

	/**
	 * Draws first at the bottom left and second at the bottom right, swapped when
	 * Engine.softKeyReversed is set. Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, and each label
	 * sits one pixel in from the edge and the bottom.
	 */
	private static void drawButtons(Graphics graphics, int first, int second) {
		TextUtil.drawString(
				0,
				graphics,
				Engine.texts[!Engine.softKeyReversed ? first : second],
				1,
				Screen.screenHeight - TextUtil.fontHeight(0) - 1,
				20);

		int x = Screen.screenWidth - 1;
		int y = Screen.screenHeight - TextUtil.fontHeight(0) - 1;
		int anchor = 24;

		TextUtil.drawString(0, graphics,
				Engine.texts[!Engine.softKeyReversed ? second : first], x, y, anchor);
	}

	/**
	 * Passes the demo URL property to Settings.openUrl.
	 */
	public static void openDemoUrl() {
		String url;
		Settings.openUrl(url = Engine.getAppProperty2("Glu-Demo-URL"));

	}

}
