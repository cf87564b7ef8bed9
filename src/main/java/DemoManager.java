/**
 * The demo limits under the name the game logic uses for them.
 */
final class DemoManager extends DemoScreen {
}
