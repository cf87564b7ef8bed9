/**
 * The item a TYPE_ITEM_MENU row previews. This game has no such rows, so nothing is previewed
 * and an over-long one-line row is clipped rather than scrolled.
 */
final class ItemPreview {
    static Object current;
}
