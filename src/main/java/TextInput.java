import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextInput {

    private static final int[] digitKeys = {
            Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3,
            Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6,
            Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9
    };

    private static String text;
    private boolean masked = false;
    private boolean reversed = false;

    private char[] chars;
    private int charCount;
    public static int cursor;
    private int letterIndex;
    private int timeout;
    private int lastDigit;

    public static int mode = -1;

    private long lastKeyTime;

    private boolean done = false;
    private boolean dirty = false;
    private boolean confirmed = false;

    public TextInput(boolean masked) {
        this.masked = masked;
        this.reversed = "il".equals(GameCanvas.getAppProperty2("Glu-Locale"));
    }

    public final void reset() {
        mode = -1;
        text = null;
        chars = new char[8];
        dirty = true;
        done = true;
        MenuScreen.checkFlag = false;
        cursor = charCount = 0;
        letterIndex = lastDigit = timeout = 0;
        GameCanvas.clearInput();
    }

    public final String update() {
        if (dirty) {
            if (!reversed) {
                text = new String(chars).trim();
            } else {
                char[] r = reverse(chars);
                text = new String(r).trim();
            }
        }
        if (dirty && (charCount == 0 || text.equals(GameCanvas.texts[173]))) {
            done = true;
            if (text.equals(GameCanvas.texts[173])) {
                confirmed = true;
            } else {
                confirmed = false;
            }
        } else {
            done = false;
        }
        if (GameCanvas.consumeKey(Screen.KEY_SOFT_LEFT) && !done) {
            chars = null;
            return text;
        }
        if (masked
                && System.currentTimeMillis() - lastKeyTime >= 600L
                && cursor > 0) {
            chars[cursor - 1] = '*';
        }
        timeout -= 50;
        Settings.deleteSprite.setFrame(0);
        if (timeout <= 0) {
            if (cursor < charCount && cursor < 8) {
                cursor++;
            }
            timeout = 0;
        }
        // multi-tap entry: repeated presses of the same digit cycle through its letters
        if (cursor < 8 && GameCanvas.lastKey != 0) {
            for (int i = digitKeys.length; --i >= 0; ) {
                boolean noLetters = false;
                if (GameCanvas.texts[149 + i].length() <= 0) {
                    noLetters = true;
                }
                if (GameCanvas.lastKey != digitKeys[i] || noLetters) continue;
                int digit = i;
                if (this.timeout <= 0 || digit != this.lastDigit) {
                    this.letterIndex = 0;
                    if (this.cursor < this.charCount && this.cursor < 8) {
                        ++this.cursor;
                        if (this.masked) {
                            this.chars[this.cursor - 1] = 42;
                        }
                    }
                    if (this.charCount < 8) {
                        ++this.charCount;
                    }
                    if (this.cursor >= 8) {
                        this.timeout = 600;
                        break;
                    }
                } else {
                    if (++this.letterIndex >= GameCanvas.texts[149 + digit].length()) {
                        this.letterIndex = 0;
                    }
                }
                this.chars[this.cursor] = GameCanvas.texts[149 + digit].charAt(this.letterIndex);
                this.lastDigit = digit;
                this.timeout = 600;
                this.lastKeyTime = System.currentTimeMillis();
                break;
            }
            this.dirty = true;
            GameCanvas.lastKey = 0;
        }
        if (GameCanvas.consumeKey(Screen.KEY_SOFT_RIGHT)) {
            Settings.deleteSprite.setFrame(1);
            if (cursor <= 0 && charCount <= 0) {
                reset();
                if (IconCache.slotUnused[IconCache.current]) {
                    GameCanvas.setScreen(null);
                } else {
                    MenuScreen.showSoftKeys = true;
                    GameCanvas.setScreen(Settings.avatarMenu);
                }
                return null;
            }
            if (cursor >= 0) {
                if (this.timeout == 0) {
                    if (cursor == this.chars.length - 1) {
                        if (this.chars[cursor] != '\u0000') {
                            this.chars[cursor] = 0;
                        } else {
                            --cursor;
                            --this.charCount;
                            this.chars[cursor] = 0;
                        }
                    } else {
                        if (cursor > 0) {
                            --cursor;
                            this.chars[cursor] = 0;
                        }
                        if (this.charCount > 0) {
                            --this.charCount;
                        }
                    }
                }
                dirty = true;
            }
        }
        return null;
    }

    private static char[] reverse(char[] src) {
        char[] result = new char[src.length];
        for (int i = src.length - 1; i >= 0; --i) {
            result[src.length - 1 - i] = src[i];
        }
        return result;
    }

    public final void paint(Graphics g, int y) {
        int cursorOffset;
        String in = null;
        if (!reversed) {
            in = new String(chars).trim();
        } else {
            char[] r = reverse(chars);
            in = new String(r).trim();
        }
        int x = Screen.screenWidth >> 1;
        int halfWidth = TextUtil.stringWidth(0, in) >> 1;
        int textLeft = x - halfWidth;
        if (!done) {
            GameCanvas.drawSoftKeys(g, 2);
            GameCanvas.drawSoftKeys(g, 16);
        } else {
            if (confirmed) {
                GameCanvas.drawSoftKeys(g, 16);
            } else {
                GameCanvas.drawSoftKeys(g, 1);
            }
        }
        if (cursor >= 8) {
            cursorOffset = TextUtil.stringWidth(0, in);
        } else {
            cursorOffset = TextUtil.prefixWidth(0, in, 0, cursor);
        }
        g.setColor(16777215);
        TextUtil.drawString(Screen.fonts[0].getFace(), g, in, textLeft, y - 2, 20);
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        if ((GameCanvas.frameCounter & 8) > 0) {
            if (Font.STYLE_BOLD == Screen.fonts[0].getStyle()) {
                g.setColor(16777215);
                g.fillRect(textLeft + cursorOffset, y + TextUtil.fontHeight(0) - 1 - 2, TextUtil.cellWidth[0], 2);
            }
        }
    }

    public static String getText() {
        return text;
    }
}
