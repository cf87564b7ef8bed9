/**
 * The profile slots under the name the game logic uses for them.
 */
final class Profiles extends IconCache {
}
