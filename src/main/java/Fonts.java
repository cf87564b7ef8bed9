/**
 * Text drawing under the name the game logic uses for it.
 */
final class Fonts extends TextUtil {
}
