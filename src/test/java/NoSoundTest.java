import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Glu-No-Sound=true keeps every track silent even when the player turns sound on. */
public class NoSoundTest {
    @Test
    public void noPlayerIsStartedWithGluNoSound() throws Exception {
        Phone.start("memory", "Glu-No-Sound: true");
        Phone.toMainMenu(true, "A");
        Phone.choose(GameCanvas.texts[25]);
        Phone.waitFor("the track asked for in play", () -> GameCanvas.loopingTrack == 1, 10000);
        Thread.sleep(1000);
        assertTrue(GameCanvas.options[0]);
        assertEquals(0, Phone.players());
    }
}
