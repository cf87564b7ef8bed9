/**
 * A menu screen under the name the game logic uses for it.
 */
public class Menu extends MenuScreen {
    public Menu(GameCanvas canvas) {
        super(canvas);
    }
}
