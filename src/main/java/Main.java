import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the one game canvas on the first startApp; the canvas runs its own thread
 * and, when that thread ends, calls destroyApp and notifyDestroyed itself.
 */
public class Main extends MIDlet {
    public static Main instance;

    // The game canvas, set by the GameCanvas constructor before its thread starts.
    public Engine canvas;

    public Main() {
        instance = this;
    }

    public void startApp() {
        if (canvas == null) {
            new Engine(this);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.back();
    }
}
