import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.stream.Stream;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The phone adaptation properties of the JAD. */
public class AdaptTest {
    private static final int STAR = 42, HASH = 35;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("memory", "Glu-Softkey-Reverse: true", "Glu-Left-Key-Code: -21", "Glu-Right-Key-Code: -22",
                "Glu-Key-Trans: 35 56 35 -7", "Glu-Idle-Threshold: 1000", "Glu-Use-Double-Buffer: true");
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static GameCanvas canvas() {
        return (GameCanvas) display().getCurrent();
    }

    /** The key bits (Screen.KEY_...) held while this key is down. */
    private static int bits(int code) {
        canvas().keyPressed(code);
        int held = 0;
        for (int bit = 1; bit <= 8192; bit <<= 1) {
            held |= GameCanvas.isKeyHeld(bit) ? bit : 0;
        }
        canvas().keyReleased(code);
        return held;
    }

    @Test
    public void keysFollowTheJad() throws Exception {
        Phone.waitShowing(GameCanvas.texts[133]);
        // Swapped soft keys and the operator's own codes; -8 is swallowed.
        assertEquals(128, bits(Phone.LEFT_SOFT));
        assertEquals(128, bits(-21));
        assertEquals(0, bits(-8));
        // Without Glu-Reset-Keys a key stays held over frames.
        canvas().keyPressed(STAR);
        Thread.sleep(300);
        assertTrue(GameCanvas.isKeyHeld(4096));
        canvas().keyReleased(STAR);
        // Without Glu-Cheats-Enable: no red marker, and 1,3,7,9 leave the answer overlay off.
        Phone.press('1', '3', '7', '9');
        assertFalse(Settings.debugMode);
        assertTrue(Phone.screen().getRGB(171, 3) != 0xFFFF0000);
        assertEquals(64, bits(-22));
        Phone.waitFor("the title", () -> GameCanvas.screenState == 2, 20000);
        // The last Key-Trans pair for a code wins: # is the right soft key, swapped to select.
        assertEquals(64, bits(HASH));
        Phone.waitShowing(GameCanvas.texts[174]);
        assertEquals(64, bits(Phone.RIGHT_SOFT));
        Phone.waitShowing(GameCanvas.texts[237]);
    }

    @Test
    public void aLongGapBetweenFramesShowsThePressAKeyScreen() throws Exception {
        int state = GameCanvas.screenState;
        stallFrames(400);
        assertEquals(state, GameCanvas.screenState);
        stallFrames(1600);
        Phone.waitFor("the press-a-key screen", () -> GameCanvas.screenState == 4, 2000);
        Phone.waitFor("its one line in black and white", () -> textLines(Phone.screen()) == 1, 2000);
        Phone.press(STAR);
        Phone.waitFor("the game again", () -> GameCanvas.screenState == state, 2000);
    }

    @Test
    public void landscapeShowsTheTurnThePhoneNotice() throws Exception {
        int state = GameCanvas.screenState;
        GameCanvas canvas = canvas();
        canvas.sizeChanged(220, 176);
        assertTrue(GameCanvas.minimized);
        // The three lines of texts 274-276, double buffered as the JAD asks; keys are ignored.
        Phone.waitFor("the three lines in black and white", () -> textLines(Phone.screen()) == 3, 2000);
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.minimized);
        canvas.sizeChanged(176, 220);
        assertFalse(GameCanvas.minimized);
        Thread.sleep(200);
        assertEquals(4, GameCanvas.screenState);
        Phone.press(STAR);
        Phone.waitFor("the game again", () -> GameCanvas.screenState == state, 2000);
    }

    @Test
    public void otherJadsTakeEffect() throws Exception {
        String[] probes = Stream.of(new String[][] {
            {"AdaptTest", "Glu-Key-Trans: 35 53 48", "Glu-Ignore-Sizechanged: true", "Glu-Hardcoded-Width: 160",
                "Glu-Hardcoded-Height: 200"},
            {"AdaptTest", "Glu-Key-Trans: 35 53 48 x", "Glu-Reset-Keys: true"},
            {"AdaptTest", "Glu-Release-All-Keys: true"}}).parallel().map(AdaptTest::probe).toArray(String[]::new);
        // An odd count or a bad number leaves # untranslated (not fire), so the prompt stays.
        assertEquals("prompt=true held=true minimized=false size=160x200", probes[0]);
        assertEquals("prompt=true held=false minimized=true size=176x220", probes[1]);
        assertEquals("prompt=true held=false minimized=true size=176x220", probes[2]);
    }

    /** Runs main below in a JVM of its own with these JAD lines; returns its PROBE line. */
    private static String probe(String[] mainAndJad) {
        try {
            String out = Phone.runJvm(mainAndJad);
            int at = out.indexOf("PROBE ");
            return at < 0 ? out : out.substring(at + 6, out.indexOf('\n', at));
        } catch (Exception e) {
            return e.toString();
        }
    }

    /** The probe's own phone: # at the sound prompt, a held key over frames, a turn to landscape. */
    public static void main(String[] jad) throws Exception {
        Phone.start("memory", jad);
        Phone.press(HASH);
        Thread.sleep(1000);
        String line = "prompt=" + Phone.showing(GameCanvas.texts[133]);
        canvas().keyPressed(STAR);
        Thread.sleep(300);
        line += " held=" + GameCanvas.isKeyHeld(4096);
        canvas().keyReleased(STAR);
        canvas().sizeChanged(220, 176);
        System.out.println("PROBE " + line + " minimized=" + GameCanvas.minimized + " size=" + Screen.screenWidth + "x"
                + Screen.screenHeight);
        System.exit(0);
    }

    /** Keeps the phone's event thread busy, so the game's frame waits for its repaint. */
    private static void stallFrames(long ms) throws InterruptedException {
        Display.getDisplay(Main.instance).callSerially(() -> {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // end early
            }
        });
        Thread.sleep(ms + 300);
    }

    /** Bands of rows holding white text on a black screen; -1 while any other colour shows. */
    private static int textLines(BufferedImage image) {
        int lines = 0;
        boolean inLine = false;
        for (int y = 0; y < image.getHeight(); y++) {
            boolean text = false;
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y) & 0xFFFFFF;
                if ((rgb >> 16) != (rgb & 0xFF)) {
                    return -1; // not black and white (yet)
                }
                text |= (rgb & 0xFF) > 200;
            }
            lines += text && !inLine ? 1 : 0;
            inLine = text;
        }
        return lines;
    }
}
