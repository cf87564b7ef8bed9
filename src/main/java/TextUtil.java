/*
 * Measures and draws strings per style id, which Screen.styleSlots turns into one of 16 font
 * slots. A slot type of 0 in fontTypes selects a bitmap font and 1 a platform Font. A type of -1
 * measures with the default font and draws nothing. Platform slots get their metrics in the static
 * initializer, while bitmap slots must be loaded through loadFont before they can draw. The bitmap
 * paths also require Screen.bitmapFontsEnabled; without it, the slot's platform Font from
 * Screen.fonts is used instead.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with bitmap glyph fonts loaded from resources or with platform Fonts. Style ids map
 * to font slots through Screen.styleSlots, and every per-slot table has 16 entries.
 */
class TextUtil implements Drawable {

    private static boolean loaded = false;

    private static Sprite[][] glyphs = new Sprite[16][];
    /**
     * The character each glyph stands for, in the same order as glyphs; indexOfChar searches this
     * array.
     */
    private static char[][] glyphChars = new char[16][];

    /**
     * Extra pixels after each bitmap glyph; stringWidth drops the final one.
     */
    private static int[] spacing = new int[16];

    /**
     * Reference width (charWidth('W') for platform slots); half of it is the advance for spaces
     * and for characters without a glyph.
     */
    public static int[] cellWidth = new int[16];

    public static int[] lineHeight = new int[16];

    /**
     * Distance from the top of the line to the baseline, applied with the 64 anchor flag.
     */
    private static int[] baseline = new int[16];

    static {
        // Only slots using a platform font (fontTypes 1) get metrics here; bitmap slots (0) get
        // theirs in loadFont.
        for (int i = 0; i < 16; ++i) {
            if (Screen.fontTypes[i] != 1) continue;
            // fontPalettePairs holds a pair per slot (font index, then palette id), so slot 3
            // reads entries 6 and 7; fontPads holds a pair of pads per font.
            int fontIndex = Screen.fontPalettePairs[i << 1];
            int topPad = Screen.fontPads[fontIndex << 1];
            int bottomPad = Screen.fontPads[(fontIndex << 1) + 1];
            // lineHeight adds both pads but baseline adds only the second: a 12-pixel font with
            // baseline 10 and pads 1 and 2 gets lineHeight 15 and baseline 12.
            TextUtil.lineHeight[i] = Screen.fonts[fontIndex].getHeight() + bottomPad + topPad;
            TextUtil.baseline[i] = Screen.fonts[fontIndex].getBaselinePosition() + bottomPad;
            TextUtil.cellWidth[i] = Screen.fonts[fontIndex].charWidth('W');
        }
    }

    public static void loadFont(int idSlotIdx) {
        // Only bitmap slots load anything, and an already loaded slot returns at once, so repeated
        // calls are cheap.
        if (Screen.fontTypes[idSlotIdx] == 0) {
            if (glyphs[idSlotIdx] != null) {
                return;
            }
            // On any failure glyphs stays null for the slot, and bitmap drawString then returns
            // without drawing.
            try {
                int fontIndex = Screen.fontPalettePairs[idSlotIdx << 1];
                // imageIds holds a pair per font: the odd entry is the metrics resource and the
                // even entry the glyph sheet image.
                byte[] metrics = GameCanvas.loadResource(Screen.imageIds[(fontIndex << 1) + 1]);
                // font metrics header, character list, then per-glyph width and sheet position
                DataInputStream is = new DataInputStream(new ByteArrayInputStream(metrics));
                TextUtil.spacing[idSlotIdx] = is.readByte();
                TextUtil.cellWidth[idSlotIdx] = is.readByte();
                TextUtil.lineHeight[idSlotIdx] = is.readByte();
                int baseOffset = is.readByte();
                // The stored byte is an offset up from the bottom, turned into a distance from the
                // top: height 12 and offset 3 give baseline 9.
                TextUtil.baseline[idSlotIdx] = TextUtil.lineHeight[idSlotIdx] - baseOffset;
                // Masked to 0..255 because readByte is signed.
                int charCount = is.readByte() & 255;
                String charStr = is.readUTF();
                glyphChars[idSlotIdx] = charStr.toCharArray();
                byte[] glyphWidths = new byte[charCount];
                // Two shorts per glyph: the x and then the y of its cell in the sheet.
                short[] glyphCells = new short[charCount << 1];
                for (int i = 0; i < charCount; ++i) {
                    glyphWidths[i] = is.readByte();
                }
                for (int i = 0; i < charCount << 1; ++i) {
                    glyphCells[i] = is.readShort();
                }
                byte[] spriteData = GameCanvas.loadResource(Screen.imageIds[fontIndex << 1]);
                Sprite image = null;
                // -1 uses the sheet as stored; any other id recolors it with that palette resource
                // before decoding.
                int paletteId = Screen.fontPalettePairs[(idSlotIdx << 1) + 1];
                if (paletteId == -1) {
                    image = new Sprite(spriteData);
                } else {
                    byte[] paletteData = GameCanvas.loadResource(paletteId);
                    image = new Sprite(GameCanvas.replacePalette(spriteData, paletteData));
                }
                Sprite[] glyphArray = new Sprite[glyphWidths.length];
                for (int j = 0; j < glyphArray.length; ++j) {
                    byte glyphWidth = glyphWidths[j];
                    short x = glyphCells[j << 1];
                    short y = glyphCells[(j << 1) + 1];
                    // Every glyph is cut at the full line height, so only the widths vary.
                    glyphArray[j] = new Sprite(image, x, y, glyphWidth, TextUtil.lineHeight[idSlotIdx]);
                }
                glyphs[idSlotIdx] = glyphArray;
                is.close();
            } catch (Exception exception) {
            }
        }

    }

    private static int indexOfChar(int idx, char ch) {
        // The euro sign is looked up under code 123 ('{'), so fonts store it in that position.
        if (ch == '\u20AC') {
            ch = 123;
        }
        // A linear search that returns -1 when the character is absent or when bitmapFontsEnabled is
        // false.
        if (Screen.bitmapFontsEnabled) {
            // Needs glyphChars loaded for the slot; the loop runs only when bitmap fonts are
            // enabled.
            for (int i = 0; i < glyphChars[idx].length; ++i) {
                if (ch != glyphChars[idx][i]) continue;
                return i;
            }
        }
        return -1;
    }

    public static int charWidth(int styleId, char ch) {
        int idx = Screen.styleSlots[styleId];
        if (Screen.fontTypes[idx] == -1) {
            return Font.getDefaultFont().charWidth(ch);
        }
        if (Screen.bitmapFontsEnabled
                && Screen.fontTypes[idx] == 0) {
            int charIdx = indexOfChar(idx, ch);
            int width = 0;
            if (charIdx != -1) {
                // Includes the slot's spacing, while stringWidth's total drops the last one.
                width = glyphs[idx][charIdx].width + spacing[idx];
            } else {
                width = cellWidth[idx] >> 1;
            }
            return width;
        }
        Font f = Screen.fonts[Screen.fontPalettePairs[idx << 1]];
        return f.charWidth(ch);
    }

    public static int stringWidth(int styleId, String string) {
        int idx = Screen.styleSlots[styleId];
        if (Screen.fontTypes[idx] == -1) {
            return Font.getDefaultFont().stringWidth(string);
        }
        if (Screen.bitmapFontsEnabled
                && Screen.fontTypes[idx] == 0) {
            char[] chars = string.toCharArray();
            int cx = 0;
            for (int i = 0; i < chars.length; ++i) {
                char ch = chars[i];

                // Spaces skip the lookup and advance half a cellWidth, the same advance drawString
                // uses.
                if (ch != ' ') {
                    int glyphIdx = indexOfChar(idx, ch);
                    if (glyphIdx != -1) {
                        cx += glyphs[idx][glyphIdx].width + spacing[idx];
                        continue;
                    }
                }
                cx += cellWidth[idx] >> 1;
            }
            // Removes the trailing spacing: glyph widths 5 and 6 with spacing 1 give 6 + 7 - 1 =
            // 12. An empty string yields -spacing.
            return cx - spacing[idx];
        }
        Font f = Screen.fonts[Screen.fontPalettePairs[idx << 1]];
        return f.stringWidth(string);
    }

    public static int prefixWidth(int styleId, String text, int startIdx, int endIdx) {
        // Measures from index 0 up to endIdx, so endIdx 2 on "abc" measures "ab"; an endIdx past
        // the length makes substring throw.
        return stringWidth(styleId, text.substring(0, endIdx));
    }

    public static void drawString(int styleId, Graphics g, String str, int x, int y, int flags) {
        // A color of -1 picks the slot's entry in Drawable.colors; only the platform-font branch
        // applies a color.
        TextUtil.drawString(styleId, g, str, x, y, flags, -1);
    }

    public static void drawString(int styleId, Graphics g, String str, int x, int y, int flags, int color) {
        int idx = Screen.styleSlots[styleId];
        if (Screen.fontTypes[idx] == -1) {
            return;
        }
        if (Screen.bitmapFontsEnabled
                && Screen.fontTypes[idx] == 0) {
            if (glyphs[idx] == null) {
                return;
            }
            int len = str.length();
            char[] ch = str.toCharArray();
            // flags use the Graphics anchor bits: 1 HCENTER, 8 RIGHT, 32 BOTTOM, 64 BASELINE, 2
            // VCENTER, and otherwise x and y are the top-left. Centering a string 20 pixels wide
            // at x 50 starts it at x 40.
            if ((flags & 1) > 0) {
                x -= stringWidth(styleId, str) >> 1;
            } else if ((flags & 8) > 0) {
                x -= stringWidth(styleId, str);
            }
            if ((flags & 32) > 0) {
                y -= lineHeight[idx];
            }
            if ((flags & 64) > 0) {
                y -= baseline[idx];
            } else if ((flags & 2) > 0) {
                y -= lineHeight[idx] >> 1;
            }
            // Each glyph narrows the clip to its own cell, and the saved clip is restored after
            // every glyph so that later glyphs and the caller see the original clip.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();

            for (int i = 0; i < len; ++i) {
                char c = ch[i];

                if (c == ' ') {
                    x += cellWidth[idx] >> 1;
                    continue;
                }
                int glyphIndex = indexOfChar(idx, c);
                // A character without a glyph is retried in upper case, unless upper-casing yields
                // '¿', in which case the original character is kept.
                if (glyphIndex == -1) {
                    char originalChar = c;
                    c = Character.toUpperCase(c);
                    if (c != '\u00BF')
                        originalChar = c;
                    c = originalChar;
                    glyphIndex = indexOfChar(idx, c);
                }
                if (glyphIndex == -1) {
                    // missing glyph: draw a filled box instead
                    g.setColor(16777215);
                    // The box is inset by one pixel and advances half a cellWidth, like a space.
                    g.fillRect(x + 1, y + 1, (cellWidth[idx] >> 1) - 1, lineHeight[idx] - 1);
                    x += cellWidth[idx] >> 1;
                    continue;
                }
                Sprite glyph = glyphs[idx][glyphIndex];
                g.clipRect(x, y, glyph.width, lineHeight[idx]);
                // Drawn offset by the glyph's anchor, with the clip above limiting the output to
                // glyph.width by lineHeight at x, y.
                g.drawImage(glyph.image, x - glyph.anchorX, y - glyph.anchorY, 20);
                g.setClip(clipX, clipY, clipW, clipH);
                x += glyph.width + spacing[idx];
            }

        } else {
            // This branch also serves bitmap slots when bitmapFontsEnabled is false.
            int textIdx = Screen.fontPalettePairs[idx << 1];
            Font f = Screen.fonts[textIdx];
            if ((flags & 1) > 0) {
                x -= f.stringWidth(str) >> 1;
            } else if ((flags & 8) > 0) {
                x -= f.stringWidth(str);
            }
            if ((flags & 32) > 0)
                y -= lineHeight[idx];
            if ((flags & 64) > 0) {
                y -= baseline[idx];
            } else if ((flags & 2) > 0) {
                y -= lineHeight[idx] >> 1;
            }
            if (color == -1) {
                g.setColor(Drawable.colors[idx]);
            } else {
                g.setColor(color);
            }

            g.setFont(f);
            // Drawn top-left after the anchor math above, shifted down by the font's second pad,
            // the same pad the static initializer adds to baseline.
            g.drawString(str, x, y + Screen.fontPads[(textIdx << 1) + 1], 20);
        }
    }

    public static int fontHeight(int styleId) {
        // Takes a style id rather than a slot and resolves it through styleSlots, like
        // getBaseline.
        return lineHeight[Screen.styleSlots[styleId]];
    }

    public static int getBaseline(int styleId) {
        return baseline[Screen.styleSlots[styleId]];
    }

    public static void drawString(Graphics gfx, String txt, int x, int y, int anchor) {
        // Always uses style 1, and with the color left at -1 the slot's default color applies.
        drawString(1, gfx, txt, x, y, anchor);
    }
}
