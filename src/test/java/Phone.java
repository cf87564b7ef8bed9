import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import static org.junit.Assert.fail;

/**
 * Test helper: starts the real MIDlet headless in MicroEmulator (one emulator per JVM, so one
 * start per test class) and plays it with key presses, the way a player would.
 */
public final class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;

    private Phone() {
    }

    /** Starts the game with the built JAD; record stores in memory. */
    public static void start() throws Exception {
        start("memory");
    }

    /**
     * Starts the game with the built JAD plus extra "Key: value" lines; rms is "memory", or "file"
     * to keep record stores under ${user.home}/.microemulator.
     */
    public static void start(String rms, String... properties) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        BufferedReader in = new BufferedReader(new FileReader("target/quizladder.jad"));
        for (String line; (line = in.readLine()) != null; ) {
            out.write(line + "\n");
        }
        in.close();
        for (String p : properties) {
            out.write(p + "\n");
        }
        out.close();
        org.microemu.app.Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "Main", "--propertiesjad", jad.getPath()});
        waitFor("the sound prompt", () -> GameCanvas.texts != null && showing(GameCanvas.texts[133]), 20000);
    }

    /** The Glu-* and GLU-* lines of a built JAD such as target/quizladder-unlock.jad, for start. */
    public static String[] jadProperties(String file) throws Exception {
        List<String> properties = new ArrayList<String>();
        for (String line : java.nio.file.Files.readAllLines(new File(file).toPath())) {
            if (line.toUpperCase().startsWith("GLU-")) {
                properties.add(line);
            }
        }
        return properties.toArray(new String[0]);
    }

    /** Presses and releases one key, then gives the game a few frames. */
    public static void press(int... codes) throws InterruptedException {
        for (int code : codes) {
            DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            display.keyPressed(code);
            Thread.sleep(60);
            display.keyReleased(code);
            Thread.sleep(140);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // the game is between states; look again
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what + "; screen state " + GameCanvas.screenState + ", game state "
                + Settings.gameState + ", showing " + Arrays.toString(rows()));
    }

    public static MenuScreen menu() {
        return GameCanvas.currentScreen instanceof MenuScreen ? (MenuScreen) GameCanvas.currentScreen : null;
    }

    /** The first line of the current menu's title and rows. */
    public static String[] rows() {
        MenuScreen menu = menu();
        List<String> rows = new ArrayList<String>();
        if (menu != null) {
            if (menu.titleItem != null && menu.titleItem.lines != null) {
                rows.add(menu.titleItem.lines[0]);
            }
            for (ItemRow row : menu.items) {
                rows.add(row.lines == null ? null : String.join(" ", row.lines));
            }
        }
        return rows.toArray(new String[0]);
    }

    /** True while a menu is up and takes keys. */
    public static boolean menuReady() throws Exception {
        return menu() != null && (int) (Byte) get(menu(), "state") == 1;
    }

    /** True while the current menu shows the text in its title or a row, and takes keys. */
    public static boolean showing(String text) throws Exception {
        return menuReady() && Arrays.asList(rows()).contains(text);
    }

    public static void waitShowing(String text) throws Exception {
        waitFor("\"" + text + "\"", () -> showing(text), 10000);
    }

    /** Moves the cursor of the current menu to the row with this text and selects it. */
    public static void choose(String text) throws Exception {
        waitShowing(text);
        MenuScreen menu = menu();
        int target = -1;
        for (int i = 0; i < menu.items.length; i++) {
            if (text.equals(menu.items[i].lines[0])) {
                target = i;
            }
        }
        while (menu.selectedIndex != target) {
            press(menu.selectedIndex < target ? DOWN : UP);
        }
        press(FIRE);
    }

    /** Reads a field of any class, private ones included. */
    public static Object get(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Answers the sound prompt Yes (sound) or No, waits for the title past the splash, and leaves it with a key. */
    public static void passTitle(boolean sound) throws Exception {
        choose(GameCanvas.texts[sound ? 138 : 139]);
        waitFor("the title", () -> GameCanvas.screenState == 2, 20000);
        press(FIRE);
    }

    /** From the sound prompt (sound off) through splash and title to the profile list. */
    public static void toProfileList() throws Exception {
        toProfileList(false);
    }

    /** The same with the sound prompt answered Yes (sound) or No. */
    public static void toProfileList(boolean sound) throws Exception {
        passTitle(sound);
        waitShowing(GameCanvas.texts[174]);
    }

    /** From the sound prompt (sound off) to the main menu, through a new profile of this name. */
    public static void toMainMenu(String name) throws Exception {
        toMainMenu(false, name);
    }

    /** The same with the sound prompt answered Yes (sound) or No. */
    public static void toMainMenu(boolean sound, String name) throws Exception {
        toProfileList(sound);
        createProfile(name);
    }

    /** On the profile list: makes a profile in an empty slot and ends on the main menu. */
    public static void createProfile(String name) throws Exception {
        createProfile(name, LEFT_SOFT);
    }

    /** The same, confirming the name with this key (the right soft key when the soft keys are swapped). */
    public static void createProfile(String name, int confirm) throws Exception {
        choose(GameCanvas.texts[173]);
        toNameEntry();
        type(name);
        press(confirm);
        waitShowing(GameCanvas.texts[172]);
    }

    /** On the avatar menu: its first item, the name entry. */
    public static void toNameEntry() throws Exception {
        choose(GameCanvas.texts[237]);
        waitFor("name entry", () -> TextInput.mode == 0, 5000);
    }

    /** Types a name by multi-tap: each letter is its key (texts 149-157) pressed once per step. */
    public static void type(String name) throws Exception {
        for (char letter : name.toCharArray()) {
            for (int key = 0; key < 9; key++) {
                int steps = GameCanvas.texts[149 + key].indexOf(letter) + 1;
                for (int i = 0; i < steps; i++) {
                    press('1' + key);
                }
                if (steps > 0) {
                    break;
                }
            }
            Thread.sleep(800);
        }
    }

    /** The MMAPI players that are open in the emulator (created and not yet closed). */
    public static int players() throws Exception {
        Field players = MIDletBridge.class.getDeclaredField("players");
        players.setAccessible(true);
        return ((List<?>) players.get(null)).size();
    }

    /** Paints the current screen into a picture, the way the phone's display shows it. */
    public static BufferedImage screen() {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage image = new BufferedImage(display.getFullWidth(), display.getFullHeight(), BufferedImage.TYPE_INT_RGB);
        display.paintDisplayable(image.createGraphics(), 0, 0, display.getFullWidth(), display.getFullHeight());
        return image;
    }

    /** Waits for a text panel (a help page, About) with this title and returns it. */
    public static MenuScreen panel(String title) throws Exception {
        waitFor(title, () -> showing(title) && menu().items.length == 1, 5000);
        return menu();
    }

    /**
     * On the main menu: Help, the page with this title, and back to the main menu with the back key
     * (the left soft key when the soft keys are swapped); returns the page's text in words.
     */
    public static String helpPage(String title, int back) throws Exception {
        choose(GameCanvas.texts[18]);
        choose(title);
        panel(title);
        String text = words(rows()[1]);
        press(back);
        waitShowing(GameCanvas.texts[27]);
        press(back);
        return text;
    }

    /** A text with its runs of white space (as line wrapping leaves them) made one space. */
    public static String words(String text) {
        return text.replaceAll("\\s+", " ").trim();
    }

    /**
     * Runs this test JVM's classpath in a new JVM: main class and arguments (a -cp of their own
     * before the main class takes the place of this classpath); returns its output.
     */
    public static String runJvm(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = in.readLine()) != null; ) {
            output.append(line).append('\n');
        }
        process.waitFor();
        return output.toString();
    }
}
