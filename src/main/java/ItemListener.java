import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen the canvas runs: the menus and the game itself. GameCanvas calls update and
 * paint on its current screen each frame, setActive and activate when it switches screens and
 * resume when the canvas is shown again; a menu hands its key events to its listener through
 * onMenuEvent.
 */
public abstract class ItemListener {
    public static GameCanvas canvas;

    public static int screenWidth;

    public static int screenHeight;

    public static int centerX;

    // Lowest top of the list under the pause menu's header rows.
    public static int minListTop;

    // Last touch position; -1 while nothing is touched.
    public static int touchX = -1;

    public static int touchY = -1;

    public ItemListener(GameCanvas canvas) {
        ItemListener.canvas = canvas;
        screenWidth = Screen.screenWidth;
        screenHeight = Screen.screenHeight;
        centerX = screenWidth >> 1;
    }

    public abstract void update();

    public abstract void paint(Graphics g);

    public void setActive(boolean active) {
    }

    public void activate() {
    }

    public void resume() {
    }

    /**
     * action: 0 select, 1 back, 2 left, 3 right.
     */
    public void onMenuEvent(MenuScreen menu, int index, String label, byte action) {
    }
}
