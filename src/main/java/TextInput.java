import javax.microedition.lcdui.Graphics;

public final class TextInput {

    private static final int[] digitKeys = {
            49, 50, 51,
            52, 53, 54,
            55, 56, 57
    };

    private static String text;
    private boolean masked = false;
    private boolean reversed = false;

    private char[] chars;
    private int charCount;
    public static int cursor;
    private int letterIndex;
    private int timeout;
    private int lastKey;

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
        letterIndex = lastKey = timeout = 0;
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
        if (GameCanvas.consumeKey(64) && !done) {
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
            int i = 0;
            for (i = digitKeys.length; --i >= 0; ) {
                boolean bl = false;
                if (GameCanvas.texts[149 + i].length() <= 0) {
                    bl = true;
                }
                if (GameCanvas.lastKey != digitKeys[i] || bl) continue;
                int digit = i;
                if (this.timeout <= 0 || digit != this.lastKey) {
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
                this.lastKey = digit;
                this.timeout = 600;
                this.lastKeyTime = System.currentTimeMillis();
                break;
            }
            this.dirty = true;
            GameCanvas.lastKey = 0;
        }
        if (GameCanvas.consumeKey(128)) {
            Settings.deleteSprite.setFrame(1);
            if (cursor <= 0 && charCount <= 0) {
                reset();
                if (IconCache.slotUnused[IconCache.current]) {
                    GameCanvas.setScreen((ItemListener) null);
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
                            String s = "inputStringCursor " + cursor;
                            s = "inputString.length " + chars.length;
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

    private static char[] reverse(char[] arrc) {
        char[] arrc2 = new char[arrc.length];
        for (int i = arrc.length - 1; i >= 0; --i) {
            arrc2[arrc.length - 1 - i] = arrc[i];
        }
        return arrc2;
    }

    public final void paint(Graphics g, int y) {
        int textX;
        String in = null;
        if (!reversed) {
            in = new String(chars).trim();
        } else {
            char[] r = reverse(chars);
            in = new String(r).trim();
        }
        int x = Screen.screenWidth >> 1;
        int n2 = 1;
        int cursorOffsetX = TextUtil.stringWidth2(0, in) >> 1;
        int n3 = x - cursorOffsetX;
        int n4 = y;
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
        int charCursorX = 0;
        if (cursor >= 8) {
            textX = TextUtil.stringWidth2(0, in);
        } else {
            textX = TextUtil.prefixWidth(0, in, 0, cursor);
        }
        g.setColor(16777215);
        TextUtil.drawString(Screen.fonts[0].getFace(), g, in, n3, n4 - 2, 20);
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        if ((GameCanvas.frameCounter & 8) > 0) {
            int italic = 1;
            if (italic == Screen.fonts[0].getStyle()) {
                g.setColor(16777215);
                g.fillRect(n3 + textX, n4 + TextUtil.getHeight2(0) - 1 - 2, TextUtil.cellWidth[0], 2);
            }
        }
    }

    public static String getText() {
        return text;
    }
}
