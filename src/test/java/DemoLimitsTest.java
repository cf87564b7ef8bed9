import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/** The demo limits: paused time is off the demo clock; a play counts at once and survives a restart. */
public class DemoLimitsTest {
    static final String[] JAD = {"Glu-Demo-Enabled: true", "Glu-Demo-URL: http://example.com/buy",
            "Glu-Demo-Play-Limit: 1", "Glu-Demo-Time-Limit: 3"};

    @Test
    public void theClockStopsWhilePausedAndTheLastPlayIsStillUsedAfterARestart() throws Exception {
        String home = Files.createTempDirectory("demo-home").toString();
        System.setProperty("user.home", home);
        Phone.start("file", JAD);
        DemoTest.toStartDialog();
        String[] t = GameCanvas.texts;
        assertTrue(DemoTest.text(DemoScreen.dialog).contains(Engine.format(264, new String[] {"1"})));
        Phone.press(Phone.LEFT_SOFT);
        DemoTest.startDemoGame();
        // the play is stored as it starts (the profile store's record 1 begins with the count)
        RecordStore store = RecordStore.openRecordStore("QUIZLADDER", false);
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();

        // paused longer than the whole limit, then resumed with the back key: the game goes on
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitShowing(t[24]);
        Thread.sleep(4000);
        Phone.press(Phone.RIGHT_SOFT);
        Thread.sleep(1000);
        assertFalse(DemoScreen.expired);
        Phone.waitFor("the time limit", () -> DemoScreen.state == 3 && Phone.showing(t[138]), 5000);
        Phone.choose(t[139]);
        Phone.choose(t[261]);
        Phone.waitFor("the expired menu again", () -> DemoScreen.state == 3 && Phone.showing(t[138]), 5000);
        assertTrue(new File(home, ".microemulator").isDirectory());

        String restart = Phone.runJvm("-Duser.home=" + home, "DemoLimitsTest");
        assertTrue(restart, restart.contains("dialog 6: " + t[268].replaceAll("\\s+", " ")));
        assertTrue(restart, restart.contains("http://example.com/buy"));
        assertTrue(restart, restart.contains("ended"));
    }

    /** The restart: the demo dialog at start; its OK hands over the URL and ends the MIDlet. */
    public static void main(String[] args) throws Exception {
        Phone.start("file", JAD);
        DemoTest.toStartDialog();
        System.out.println("dialog " + DemoScreen.state + ": " + DemoTest.text(DemoScreen.dialog));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Main.instance) == null, 5000);
        System.out.println("ended");
        Thread.sleep(500);
        System.exit(0);
    }
}
