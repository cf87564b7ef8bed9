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

    /** Starts the game with the built JAD plus extra "Key: value" lines; record stores in memory. */
    public static void start(String... properties) throws Exception {
        start("memory", properties);
    }

    /** rms is "memory", or "file" to keep record stores under ${user.home}/.microemulator. */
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

    /** True while the current menu shows the text in its title or a row, and takes keys. */
    public static boolean showing(String text) throws Exception {
        return menu() != null && (int) (Byte) get(menu(), "state") == 1 && Arrays.asList(rows()).contains(text);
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

    /** From the sound prompt (sound off) through splash and title to the profile list. */
    public static void toProfileList() throws Exception {
        toProfileList(false);
    }

    /** The same with the sound prompt answered Yes (sound) or No. */
    public static void toProfileList(boolean sound) throws Exception {
        choose(GameCanvas.texts[sound ? 138 : 139]);
        waitFor("the title", () -> GameCanvas.screenState == 2, 20000);
        press(FIRE);
        waitShowing(GameCanvas.texts[174]);
    }

    /** On the profile list: makes a profile in an empty slot and ends on the main menu. */
    public static void createProfile(String name) throws Exception {
        choose(GameCanvas.texts[173]);
        choose(GameCanvas.texts[237]);
        waitFor("name entry", () -> TextInput.mode == 0, 5000);
        type(name);
        press(LEFT_SOFT);
        waitShowing(GameCanvas.texts[172]);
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

    /** True while the game screen takes answers (a regular question or the ordering round). */
    public static boolean answering() throws Exception {
        return GameCanvas.currentScreen == GameCanvas.game && Settings.gameState == 2 && (Boolean) get(GameCanvas.game, "forceRedraw");
    }

    /** Moves the focus down (wrapping through the lifelines) to index 0-3 lifeline, 5-8 answer. */
    public static void focus(int index) throws Exception {
        waitFor("answering", Phone::answering, 20000);
        while ((Integer) get(GameCanvas.game, "selectedIndex") != index) {
            press(DOWN);
        }
    }

    /** On the main menu: Play, the ordering round (the answers in the order focused) and its score, the first question. */
    public static void toFirstQuestion() throws Exception {
        choose(GameCanvas.texts[25]);
        waitFor("the ordering score", () -> {
            if (answering()) {
                while ((Integer) get(GameCanvas.game, "selectedIndex") < 5) {
                    press(DOWN);
                }
                press(FIRE);
            }
            return menu() != null && (int) (Byte) get(menu(), "state") == 1;
        }, 30000);
        press(LEFT_SOFT);
        toLevel(0);
    }

    /** Answers the question on screen, rightly or wrongly. */
    public static void answer(boolean right) throws Exception {
        int correct = ((Question) get(GameCanvas.game, "currentQuestion")).answerIndex;
        focus((right ? correct : (correct + 1) % 4) + 5);
        press(FIRE);
    }

    /** Waits for the question of a level, confirming the pause after an answer and the money tree. */
    public static void toLevel(int level) throws Exception {
        waitFor("level " + level, () -> {
            if (Settings.gameState == 8 || Settings.gameState == 4) {
                press(FIRE);
            }
            return answering() && Settings.currentLevel == level;
        }, 30000);
    }

    /** Runs this test JVM's classpath in a new JVM: main class and arguments; returns its output. */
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
