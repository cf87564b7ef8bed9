/*
 * Keeps three profile slots in parallel static arrays indexed by slot, with current selecting the
 * active slot. load and save move all slots through one record. Its layout is the current index,
 * then for each slot two UTF strings, twelve ints, 500 and then 30 booleans, and the avatar.
 * readProfiles and writeProfiles must keep that order identical. resetProfile wipes a slot and its
 * save store, showProfileStats builds a stats menu, and getIcon, applyAvatar and the frame helpers
 * work with the avatar sprites.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

class IconCache {
	/**
	 * Three avatar sets of three cells each, filled by applyAvatar and read by getIcon.
	 */
	public static Sprite[][] sprites;

	public static Sprite[] profileArt;

	/**
	 * Per slot: when true, getIcon returns profileArt instead of an avatar cell.
	 */
	public static boolean[] slotUnused;

	public static int[] avatars;

	public static int spriteSet;

	static String[] profileNames;

	private static String[] profileTags;

	public static int[] games;

	public static int[] wins;

	public static int[] points;

	public static int[] bestScore;

	public static int[] fastestAverage;

	public static int[] totalScore;

	public static int[] streak;

	public static int[] average;

	public static int[] moneyLost;

	public static int[] bestOrderScore;

	public static boolean[][] usedQuestions;

	public static boolean[][] flags;

	/**
	 * Cleared by resetProfile but not part of the saved record.
	 */
	public static int[] answerTime;

	public static int[] unlocks;

	public static int[] bestStreak;

	/**
	 * The active slot, 0 to 2. Most members index by it, and resetProfile changes it.
	 */
	public static int current;

	public static MenuScreen profileMenu;

	static {
		sprites = new Sprite[3][3];
		profileArt = new Sprite[3];
		slotUnused = new boolean[3];
		avatars = new int[3];
		profileNames = new String[3];
		profileTags = new String[3];
		games = new int[3];
		wins = new int[3];
		points = new int[3];
		bestScore = new int[3];
		fastestAverage = new int[3];
		totalScore = new int[3];
		streak = new int[3];
		average = new int[3];
		moneyLost = new int[3];
		bestOrderScore = new int[3];
		usedQuestions = new boolean[3][500];
		flags = new boolean[3][30];
		answerTime = new int[3];
		unlocks = new int[3];
		bestStreak = new int[3];
	}

	/**
	 * Any failure, such as a missing record, is swallowed. readProfiles also catches its own
	 * errors, so slots read before a failure keep their new values.
	 */
	public static void load() {
		try {
			byte[] data = Engine.loadRecord(new StringBuffer().append(Engine.texts[104])
					.append("profiles").toString());
			ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
			DataInputStream dataIn = new DataInputStream(byteIn);
			readProfiles(dataIn);
			dataIn.close();
			byteIn.close();
		} catch (Exception ex) {
		}
	}

	public static void save() {
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(bytesOut);
			writeProfiles(dataOut);
			Engine.saveRecord(new StringBuffer().append(Engine.texts[104]).append(
					"profiles").toString(), bytesOut.toByteArray());
			dataOut.close();
			bytesOut.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * A read error ends the loop quietly, so every slot after the failing field keeps its previous
	 * values.
	 */
	private static void readProfiles(DataInputStream in) {
		try {
			current = in.readInt();

			for (int slot = 0; slot < 3; ++slot) {
				profileNames[slot] = in.readUTF();
				profileTags[slot] = in.readUTF();
				games[slot] = in.readInt();
				wins[slot] = in.readInt();
				points[slot] = in.readInt();
				bestScore[slot] = in.readInt();
				fastestAverage[slot] = in.readInt();
				totalScore[slot] = in.readInt();
				streak[slot] = in.readInt();
				average[slot] = in.readInt();
				moneyLost[slot] = in.readInt();
				bestOrderScore[slot] = in.readInt();
				unlocks[slot] = in.readInt();
				bestStreak[slot] = in.readInt();

				for (int cell = 0; cell < 500; ++cell) {
					usedQuestions[slot][cell] = in.readBoolean();
				}

				for (int flag = 0; flag < 30; ++flag) {
					flags[slot][flag] = in.readBoolean();
				}

				avatars[slot] = in.readInt();
				// An avatar of -1 leaves slotUnused as it was; any other value clears it.
				if (avatars[slot] != -1) {
					slotUnused[slot] = false;
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Field order must match readProfiles exactly, or the next load shifts and misreads every
	 * later value.
	 */
	private static void writeProfiles(DataOutputStream out) {
		try {
			out.writeInt(current);

			for (int slot = 0; slot < 3; ++slot) {
				// This inner catch stops only the current slot's remaining writes, and the loop
				// goes on with the next slot.
				try {
					out.writeUTF(profileNames[slot]);
					out.writeUTF(profileTags[slot]);
					out.writeInt(games[slot]);
					out.writeInt(wins[slot]);
					out.writeInt(points[slot]);
					out.writeInt(bestScore[slot]);
					out.writeInt(fastestAverage[slot]);
					out.writeInt(totalScore[slot]);
					out.writeInt(streak[slot]);

					// average is recomputed just before writing: 900 points over 3 games gives
					// 300. With no games it keeps its old value, which avoids dividing by zero.
					if (games[slot] != 0) {
						average[slot] = points[slot] / games[slot];
					}

					out.writeInt(average[slot]);
					out.writeInt(moneyLost[slot]);
					out.writeInt(bestOrderScore[slot]);
					out.writeInt(unlocks[slot]);
					out.writeInt(bestStreak[slot]);

					for (int cell = 0; cell < 500; ++cell) {
						out.writeBoolean(usedQuestions[slot][cell]);
					}

					for (int flag = 0; flag < 30; ++flag) {
						out.writeBoolean(flags[slot][flag]);
					}

					out.writeInt(avatars[slot]);
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
		}
	}

	public static String currentName() {
		return profileNames[current];
	}

	/**
	 * Each resetProfile call also deletes that slot's save store.
	 */
	public static void resetAllProfiles() {
		current = 0;

		for (int slot = 0; slot < 3; ++slot) {
			resetProfile(slot);
		}
		// resetProfile sets current each time; the first slot is current again afterwards.
		current = 0;
	}

	/**
	 * Gives every slot that has no name yet (a fresh install) the empty-slot name, keeping the
	 * current slot.
	 */
	public static void prepareList() {
		int selected = current;
		for (int slot = 0; slot < 3; ++slot) {
			if (profileNames[slot] == null) {
				resetProfile(slot);
			}
		}
		current = selected;
	}

	/**
	 * Deletes the save store under the old name before the name is replaced, so the order matters.
	 * The used questions (usedQuestions, flags) are cleared too; unlocks is not.
	 */
	public static void resetProfile(int profile) {
		// The slot is selected first because every line below indexes by current.
		current = profile;

		StringBuffer storeName = new StringBuffer();
		storeName.append(Engine.texts[104]).append("save")
				.append(profileNames[current]);
		Engine.deleteStore(storeName.toString());

		profileNames[current] = Engine.texts[173];
		profileTags[current] = "";
		games[current] = 0;
		wins[current] = 0;
		points[current] = 0;
		fastestAverage[current] = 0;
		totalScore[current] = 0;
		average[current] = 0;
		bestOrderScore[current] = 0;
		streak[current] = 0;
		moneyLost[current] = 0;
		answerTime[current] = 0;
		bestScore[current] = 0;
		bestStreak[current] = 0;
		profileArt[current] = null;
		slotUnused[current] = false;
		avatars[current] = 0;
		for (int cell = 0; cell < 500; ++cell) {
			usedQuestions[current][cell] = false;
		}
		for (int flag = 0; flag < 30; ++flag) {
			flags[current][flag] = false;
		}
	}

	public static void showProfileStats(int profile) {
		profileMenu = new MenuScreen(Main.instance.canvas);
		profileMenu.alignBottom();
		profileMenu.singleRow = true;
		// Items alternate between a label and its value. The values come from current,
		// while the title uses profile.
		String[] stats = { Engine.texts[186],
				new StringBuffer().append("").append(games[current])
						.toString(), Engine.texts[187],
				new StringBuffer().append("").append(wins[current])
						.toString(), Engine.texts[188],
				new StringBuffer().append("").append(
						Settings.formatMoney(points[current])).toString(),
				Engine.texts[190],
				new StringBuffer().append("").append(bestScore[current])
						.toString(), Engine.texts[191],
				new StringBuffer().append("").append(totalScore[current])
						.toString(), Engine.texts[192],
				new StringBuffer().append(fastestAverage[current])
						.append("").toString(), Engine.texts[193],
				Settings.formatMoney(average[current]), Engine.texts[194],
				Settings.formatMoney(moneyLost[current]), Engine.texts[195],
				new StringBuffer().append("").append(bestOrderScore[current])
						.toString() };

		profileMenu.layoutCompactList(profileNames[profile], null, stats,
				false, 0, Engine.game, true);

		// Items alternate label and value, so the even indexes 0, 2, 4 and so on are the labels
		// that get hidden and selected set.
		for (int i = 0; i < profileMenu.items.length; i += 2) {
			profileMenu.items[i].hidden = true;
			profileMenu.items[i].selected = true;
		}

		profileMenu.setSoftKey((byte) 0, false);
		profileMenu.setSoftKey((byte) 1, true);
		Engine.setScreen(profileMenu);
	}

	public static boolean hasProfile(String name) {
		for (int slot = 0; slot < 3; ++slot) {
			// name must not be null. A slot whose name is null simply does not match.
			if (name.equals(profileNames[slot])) {
				return true;
			}
		}

		return false;
	}

	public static boolean revealAnswers() {
		// The comparison is exact and case-sensitive, against the current slot only.
		if ("CHEAT".equals(profileNames[current])) {
			return true;
		}
		return false;
	}

	/**
	 * An unused slot uses its own art. Otherwise avatars must be 0 to 2.
	 */
	public static Sprite getIcon(int cell) {
		if (slotUnused[current]) {
			return profileArt[current];
		}
		return sprites[avatars[current]][cell];
	}

	public static void drawPanel(Graphics graphics, int x, int y, int width,
			int height) {
		drawFrame(graphics, x, y, width, height, false);
	}

	/**
	 * With framed set, it fills a band 6 pixels beyond both edges across the full width and draws
	 * the line image at its top and bottom. The box 1 pixel larger than the area takes its height
	 * from the first avatar cell once that cell is loaded.
	 */
	public static void drawFrame(Graphics graphics, int x, int y,
			int width, int height, boolean framed) {
		if (framed) {
			int top = y - 6;
			int bottom = y + height + 6;
			Engine.setColor(graphics, 0);
			graphics.fillRect(0, top, Screen.currentWidth, height + 12);
			ItemRow.lineImage.draw(graphics, 0, top);
			ItemRow.lineImage.draw(graphics, 0, bottom);
		}

		graphics.setColor(8947848);
		if (sprites[0][0] != null) {
			graphics.fillRect(x - 1, y - 1, width + 2,
					sprites[0][0].height + 2);
		} else {
			graphics.fillRect(x - 1, y - 1, width + 2, height + 2);
		}
	}

	/**
	 * Drops all nine avatar sprites. getIcon then returns null for slots that use avatars until
	 * applyAvatar reloads them.
	 */
	public static void clearSprites() {
		for (int i = 0; i < 3; ++i) {
			sprites[i][0] = null;
			sprites[i][1] = null;
			sprites[i][2] = null;
		}
	}

	/**
	 * Resource ids run in threes from the base, so set 1 loads base + 3, base + 4 and base + 5.
	 * Only sets in the range 0 to 2 fit the sprites array.
	 */
	public static void applyAvatar() {
		if (!slotUnused[current]) {
			int set = spriteSet;
			sprites[set][0] = new Sprite(Engine.loadResource(65628 + set * 3));
			sprites[set][1] = new Sprite(Engine.loadResource(65628 + set * 3 + 1));
			sprites[set][2] = new Sprite(Engine.loadResource(65628 + set * 3 + 2));
		}
	}
}
