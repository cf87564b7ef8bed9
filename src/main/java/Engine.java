/**
 * The game canvas under the name the game logic uses for it; its statics are GameCanvas's own.
 */
public class Engine extends GameCanvas {
    public Engine(Main app) {
        super(app);
    }
}
