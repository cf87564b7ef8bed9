import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The unlock item marks the purchase pending and hands GLU-unlock-URL over; the next start
 * asks the status server. Three starts share one record-store home: two in new JVMs (main below),
 * the last in this one.
 */
public class UnlockTest {
    static int screenStateAtRequest = -1;

    @Test
    public void onlyAPaidReplyOpensTheHigherPacks() throws Exception {
        String home = Files.createTempDirectory("unlock").toString();
        Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StatusServer.java", "0")
                .redirectErrorStream(true).start();
        String second;
        try {
            String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
            String standInPort = line.replaceAll(".*127\\.0\\.0\\.1:(\\d+).*", "$1");
            // first start: no purchase pending, the item is offered and chosen
            String first = Phone.runJvm("-Duser.home=" + home, "UnlockTest", standInPort);
            assertTrue(first, first.contains("start 1 level 1\n"));
            assertTrue(first, first.contains("following URL: http://127.0.0.1:" + standInPort + "/buy]"));
            // second start: the stand-in answers unpaid ("0"): the expired path, nothing opens
            second = Phone.runJvm("-Duser.home=" + home, "UnlockTest", standInPort);
            assertTrue(second, second.contains("start 4 level 1\n"));
        } finally {
            standIn.destroy();
        }
        // third start: a paid reply ("3") from this test's own server
        HttpServer paid = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        paid.createContext("/", exchange -> {
            screenStateAtRequest = GameCanvas.screenState;
            exchange.sendResponseHeaders(200, 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write('3');
            }
        });
        paid.start();
        System.setProperty("user.home", home);
        new Thread(() -> {
            try {
                Phone.start("file", jad(paid.getAddress().getPort()));
            } catch (Throwable e) {
                // the unlocked dialog comes before the sound prompt; the test waits for it
            }
        }).start();
        Phone.waitFor("the unlocked dialog", () -> Phone.showing(GameCanvas.texts[108]), 30000);
        String[] t = GameCanvas.texts;
        assertEquals(11, screenStateAtRequest);
        assertArrayEquals(new String[] {t[106], t[108]}, Phone.rows());
        assertTrue(second, second.contains(", " + t[106] + ", "));
        Phone.press(Phone.FIRE);
        Phone.toProfileList();
        Phone.choose("ANN");
        Phone.waitShowing(t[172]);
        assertEquals(4, Settings.progressLevel);
        assertFalse(Arrays.asList(Phone.rows()).contains(t[106]));
        // a question of a higher pack (level 0 holds one of pack 2) is now drawn
        Method load = Settings.class.getDeclaredMethod("loadQuestion", int.class, int.class);
        load.setAccessible(true);
        int highest = 1;
        for (int i = 0; i < 30; i++) {
            highest = Math.max(highest, ((Question) load.invoke(GameCanvas.game, 0, -1)).questionPackId);
        }
        assertEquals(2, highest);
    }

    /** The unlock JAD's properties with the status server at this port. */
    static String[] jad(int port) throws Exception {
        String[] properties = Phone.jadProperties("target/quizladder-unlock.jad");
        for (int i = 0; i < properties.length; i++) {
            properties[i] = properties[i].replace(":8087/", ":" + port + "/");
        }
        return properties;
    }

    /** One start in a new JVM: prints the unlock state and the main menu, then chooses the unlock item. */
    public static void main(String[] args) throws Exception {
        try {
            List<String> messages = new ArrayList<String>();
            org.microemu.app.ui.Message.addListener((level, title, text, error) -> messages.add(text));
            Phone.start("file", jad(Integer.parseInt(args[0])));
            System.out.println("start " + UnlockManager.state + " level " + Settings.progressLevel);
            Phone.toProfileList();
            if (Phone.showing("ANN")) {
                Phone.choose("ANN");
                Phone.waitShowing(GameCanvas.texts[172]);
            } else {
                Phone.createProfile("ANN");
            }
            System.out.println("menu " + Arrays.toString(Phone.rows()));
            Phone.choose(GameCanvas.texts[106]);
            Phone.waitFor("the unlock URL", () -> messages.toString().contains("URL"), 5000);
            System.out.println(messages);
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }
        System.exit(0);
    }
}
