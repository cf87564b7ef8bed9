/**
 * Colour table shared by everything that draws text: the default colour of each of the 16 font
 * slots when the platform font is used.
 */
public interface Drawable {
    int[] colors = {
        0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
        0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0x000000, 0xFFFFFF
    };
}
