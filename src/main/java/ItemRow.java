import javax.microedition.lcdui.Graphics;

// A single row in a menu/list: either a lozenge button or a text box with
// wrapped lines.
public final class ItemRow implements Drawable {

    // Row types.
    static final byte TYPE_BUTTON = 0;
    static final byte TYPE_TEXT = 1;
    static final byte TYPE_ICON_TEXT = 2;
    static final byte TYPE_ITEM_MENU = 3;

    // Sprite frame sequence per animation state, indexed by animState.
    static private byte[][] frames = {{2}, {2}, {5}, {4}, {3, 3, 2, 2}, {3}, {2}, {0}, {4, 4, 2, 2},    {4}};
    // Body text colors, indexed by the current sprite frame.
    static private int[] colors = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0x0, 0x0, 0xFFFFFF};
    // Label text colors, indexed by the current sprite frame.
    static private int[] textColors =      {0xF2BC0E, 0xF2BC0E, 0xF2BC0E, 0xFFFFFF, 0xFFFFFF, 0xF2BC0E};
    // Per-frame sub-image index of the small icon drawn next to the label.
    static private byte[] iconIndex = {0, 0, 0, 0, 0, 0};

    // Tick counter of the selection animation.
    private int animFrame;
    // One of the TYPE_* values.
    private byte itemType;

    // Current animation state; 7 is idle, 0 animates in, 6 animates out.
    public byte animState = 7;
    public int x, y;
    // Label text.
    public String prefix;
    // Label with an appended colon, as it is drawn.
    private String displayLabel;
    // Wrapped body text.
    public String[] lines;

    static public SpriteSequence spriteSheet;
    // Icons drawn beside the label.
    static public SpriteSequence bulletSprite;
    // Line image drawn along the row edges.
    static public Sprite lineImage;

    private int width;
    public int height;
    public SpriteSequence sprite;

    // Extra spacing between text lines.
    private int lineSpacing;
    public int visibleLines;
    // x anchor for the text: 0 centre, 2 right, otherwise left.
    public int alignment;
    // Pixel width reserved at the left of the row for the icon.
    private int labelIndent;

    // Index of the first visible line in a multi-line text row.
    public int firstLine;
    // Vertical offset of the first text line within the row.
    private int linesTop;
    public boolean selected;
    public boolean hidden;
    public boolean iconHidden;
    public boolean focused;

    // Horizontal offset of a scrolling over-long single line.
    public int scrollOffset;
    // True while a long single-line text scrolls horizontally inside the row.
    private boolean scrolling;
    public int baselineOffset = -1;
    static public boolean useAltSprites;

    // Draws only two outline lines at fixed positions instead of the filled box.
    public boolean compact = false;

    public ItemRow(String label, String text, int x, int y, int alignment, byte type, int textHeight, ItemListener menu) {
        this.alignment = alignment;
        itemType = type;
        sprite = new SpriteSequence(spriteSheet);
        if ((type == TYPE_TEXT) || (type == TYPE_ITEM_MENU)) {
            this.width = Screen.screenWidth;
            this.height = textHeight;
        } else {
            this.visibleLines = 1;
            this.width = sprite.getWidth();
            this.height = sprite.getHeight();
        }
        setText(label, text, 0);
        setPosition(0, y);
        labelIndent = 12 + bulletSprite.getWidth() + 4;
    }

    static public void loadSprites() {
        if (spriteSheet == null) {
            if (GameCanvas.texts == null) {
                spriteSheet = new SpriteSequence("lozenge");
                Settings.lozengeStyle = 0;
            } else {
                if (GameCanvas.texts[0].equals("0")) {

                    spriteSheet = new SpriteSequence("lozenge");
                    Settings.lozengeStyle = 0;
                    spriteSheet.images[2] = null;
                    spriteSheet.images[2] = new Sprite(GameCanvas.loadResource(65593));
                    spriteSheet.images[3] = null;
                    spriteSheet.images[3] = new Sprite(GameCanvas.loadResource(65608));
                    spriteSheet.images[4] = new Sprite(GameCanvas.loadResource(65593));
                    spriteSheet.images[5] = null;
                    spriteSheet.images[5] = new Sprite(GameCanvas.loadResource(65563));
                    spriteSheet.images[6] = null;
                    spriteSheet.images[6] = new Sprite(GameCanvas.loadResource(65562));
                } else {

                    spriteSheet = new SpriteSequence("lozenge_classic");
                    Settings.lozengeStyle = 1;
                }
            }

            lineImage = new Sprite("line.png");
        }
    }

    static public void setSprite(int index, int type) {
        switch (type) {

            case 0:
                spriteSheet.images[index] = new Sprite(GameCanvas.loadResource(65593));
                break;
            case 1:
                spriteSheet.images[index] = new Sprite(GameCanvas.loadResource(65608));
                break;
            case 2:
                spriteSheet.images[index] = new Sprite(GameCanvas.loadResource(65607));
                break;
            case 3:
                spriteSheet.images[index] = new Sprite(GameCanvas.loadResource(65563));
                break;
            case 4:
                spriteSheet.images[index] = new Sprite(GameCanvas.loadResource(65562));
                break;
        }

    }

    // Places the row and its sprite at the given (x, y) position.
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        sprite.setPosition(x, y);
    }

    // Stores the row's label and a colon-suffixed display copy, then splits
    // the (possibly null) body text for the row. Text rows wrap to multiple
    // lines spread evenly over the row height.
    public final void setText(String label, String text, int offset) {
        this.prefix = label;
        displayLabel = label;
        if (displayLabel != null) {
            displayLabel = displayLabel + ":";
        }
        if (text == null) {
            lines = null;
            return;
        }

        if ((itemType == TYPE_TEXT || itemType == TYPE_ITEM_MENU)) {
            visibleLines = height / TextUtil.fontHeight(4);
            lineSpacing = (height - (visibleLines * TextUtil.fontHeight(4))) / (visibleLines + 1);

            if ((GameCanvas.game.helpText != null && GameCanvas.game.helpText.numbered)) {
                lines = GameCanvas.wrapText(text, (width - (8 + (GameCanvas.helpImages[0].width << 1))) - 20, 4);
            } else {
                if (itemType == TYPE_ITEM_MENU) {
                    lines = GameCanvas.wrapText(text, (width - (8 + 52 + 12)) - 20, 4);
                } else {
                    lines = GameCanvas.wrapText(text, width - 8, 4);
                }
            }

            if (lines.length < visibleLines) {
                visibleLines = lines.length;
            }

            // centre the visible lines vertically
            linesTop = ((height - (visibleLines * (TextUtil.fontHeight(4) + lineSpacing))) + lineSpacing) / 2;
        } else {

            lines = new String[1];
            lines[0] = text;

            // text wider than the row scrolls horizontally
            scrolling = false;
            if (TextUtil.stringWidth(0, lines[0]) > (width - (12 + 12))) {
                scrolling = true;
            }
        }
    }

    // Switches the row to animation state 9; the argument is not used.
    public final void setOverlay(byte animState) {
        this.animState = 9;

        sprite.setFrames(frames[this.animState]);
        sprite.setFrame(0);
    }

    // Transitions to animState and restarts the sprite's frame sequence.
    // State 6 starts the selection animation out from its last frame; states
    // 0 and 7 reset the counter and hide the sprite.
    public final void setAnimState(byte animState) {
        if (this.animState == 7 && animState == 6) {
            return;
        }
        this.animState = animState;
        sprite.setFrames(frames[this.animState]);
        sprite.setFrame(0);

        if (this.animState != 0 && this.animState != 7) {

            if (this.animState == 6) {
                animFrame = 10 + frames[6].length;
                sprite.setFrame(frames[6].length - 1);
            }
        } else {
            animFrame = 0;
            sprite.visible = false;
        }
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    // Advances the selection animation by one tick.
    public final void updateAnimation() {
        sprite.advance();

        switch (animState) {
            case 6:
                // Selection animation out, back to idle
                animFrame--;

                int outFrame;
                if ((outFrame = animFrame - 10) == -1) {
                    sprite.visible = false;
                } else if (outFrame >= 0) {
                    sprite.setFrame(outFrame);
                }

                if (animFrame < 0) {
                    setAnimState((byte) 7);
                }

                break;

            case 0:
                // Selection animation in
                animFrame++;
                int frame;

                if ((frame = animFrame - 10) == 0) {
                    sprite.visible = true;
                }

                if (frame >= frames[0].length - 1) {
                    setAnimState((byte) 1);
                } else if (frame >= 0) {
                    sprite.setFrame(frame);
                }
                break;
        }

    }

    // Draws the row: the selection line animation, the lozenge sprite or text
    // box, the small icon and label, and the body lines with scrolling
    // support for an over-long single line.
    public final void paint(Graphics g) {
        int glowWidth, midY = (height >> 1) + y;
        int boxHeight = Screen.frameHeights[frames[animState][sprite.frame]];
        if (((animState == 0) || (animState == 6)) && animFrame > 0 && animFrame <= 10) {

            glowWidth = (width * animFrame) / 10;
            g.setClip(x + ((width - glowWidth) / 2), midY, glowWidth, 1);
            lineImage.draw(g, x, midY);
            g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
        GameCanvas.setColor(g, 0xFFFFFF);
        if (sprite.visible) {
            if (itemType == TYPE_BUTTON) {
                if (!hidden) {
                    g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                    if (selected && Settings.lozengeStyle == 0) {
                        // selected rows draw frame 6
                        sprite.drawFrame(g, 6, 0, 0);
                    } else {
                        sprite.draw(g, 0, 0);
                    }
                }

            } else {
                // scale the box height to the row height
                boxHeight = ((boxHeight * height) / Screen.frameHeights[2]);
                int lineTop = y + ((height - boxHeight) / 2);

                if (itemType == TYPE_ICON_TEXT) {
                    GameCanvas.setColor(g, 0x0);
                } else {
                    if (animState == 2) {
                        GameCanvas.setColor(g, 0x2880B8);

                    } else if (animState == 3) {
                        GameCanvas.setColor(g, 0xEFA400);
                    } else {
                        GameCanvas.setColor(g, 0x0);
                    }
                }
                if (!compact) {
                    g.fillRect(x, lineTop, width, boxHeight);
                    lineImage.draw(g, x, lineTop);
                    lineImage.draw(g, x, lineTop + boxHeight);
                    g.setClip(x, y + ((height - boxHeight) / 2), width, boxHeight);
                } else {
                    lineImage.draw(g, x, 19);
                    lineImage.draw(g, x, 20 + ((Sprite) null).height);
                }
            }
            int styleId, lineY, startx = x;
            if (itemType == TYPE_TEXT || itemType == TYPE_ITEM_MENU) {
                lineY = y + linesTop;

            } else {
                lineY = midY - TextUtil.fontHeight(4) / 2 + 1;
            }
            int align;
            if (alignment == 0) {
                startx += (width / 2);
                align = Graphics.HCENTER | Graphics.TOP;
            } else if (alignment == 2) {
                align = Graphics.RIGHT | Graphics.TOP;
                startx = (x + width) - labelIndent;
            } else {
                align = Graphics.LEFT | Graphics.TOP;
                startx += labelIndent;
            }
            if (itemType == TYPE_ITEM_MENU) {
                align = Graphics.LEFT | Graphics.TOP;
                startx = 84;
            }
            if (itemType == TYPE_ICON_TEXT) {
                ((Sprite) null).drawAnchored(g, startx, midY, Graphics.HCENTER | Graphics.VCENTER);

            }
            if (displayLabel != null) {
                byte sub = frames[animState][sprite.frame];
                if (!iconHidden) {
                    bulletSprite.drawFrame(g, iconIndex[sub], this.x + 12, ((this.y + (height - bulletSprite.getHeight()) / 2) + 1));
                }
                GameCanvas.setColor(g, textColors[sub]);
                styleId = textStyle(sub, true);
                TextUtil.drawString(styleId, g, displayLabel, this.x + labelIndent, lineY + baselineOffset, Graphics.LEFT | Graphics.TOP);
                if (alignment == 1) {
                    startx += (TextUtil.stringWidth(4, displayLabel) + 4);
                }
            }
            if (lines != null) {
                byte sub = frames[animState][sprite.frame];
                GameCanvas.setColor(g, colors[frames[animState][sprite.frame]]);
                styleId = textStyle(sub, false);
                if (selected)
                    styleId = textStyle(6, false);
                for (int i = firstLine, count = firstLine + visibleLines; i < count
                && i < lines.length; i++) {
                    if (GameCanvas.currentScreen != null) {
                        if (scrolling) {
                            scrollOffset += 3;
                            if (scrollOffset >= ((TextUtil.stringWidth(0, lines[0]) << 1) - 6) + 3) {
                                scrollOffset = 0;
                            }
                            g.setClip(12, lineY - 1, width - 24, boxHeight);

                            TextUtil.drawString(styleId, g, (lines[i]), (Screen.screenWidth - 12) - scrollOffset, lineY + baselineOffset, Graphics.LEFT | Graphics.TOP);

                        } else {
                            if (!scrolling) {
                                TextUtil.drawString(styleId, g, (lines[i]), startx, lineY + baselineOffset, align);
                            }
                        }
                    } else {
                        TextUtil.drawString(styleId, g, (lines[i]), startx, lineY + baselineOffset, align);
                    }
                    if (itemType == TYPE_ITEM_MENU) {
                        int top = y + (height - boxHeight) / 2;
                        int panelOffset = (top + boxHeight - top - 70) / 2;
                        IconCache.drawPanel(g, (12), top + panelOffset, (52), 70);
                        IconCache.getIcon(0).draw(g, (12), top + panelOffset);
                    }
                    lineY += TextUtil.fontHeight(4) + lineSpacing;

                }
            }
            g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
    }

    // Font used for text in frame state 5.
    public final int measureLabel() {
        return textStyle(5, false);
    }

    // Picks the font for text drawn in the given frame state; bold selects the
    // label variant.
    private int textStyle(int subindex, boolean bold) {
        if (GameCanvas.texts == null) {
            switch (subindex) {
                case 0:
                case 1:
                case 2:
                    return 4;

                case 3:
                    return 6;

                case 4:
                    return 5;
                case 5:
                    return 4;

                default:
                    return 0;

            }
        } else {
            if (Settings.lozengeStyle == 1) {
                return 4;
            } else {
                switch (subindex) {
                    case 0:
                    case 1:
                    case 2:
                        return styleForFont(itemType != TYPE_TEXT && itemType != TYPE_ITEM_MENU ? Integer.parseInt(GameCanvas.getText(1)) : 0, bold);

                    case 3:

                        return styleForFont(Integer.parseInt(GameCanvas.getText(2)), bold);

                    case 4:
                        return styleForFont(Integer.parseInt(GameCanvas.getText(3)), bold);

                    case 5:
                        return styleForFont(Integer.parseInt(GameCanvas.getText(4)), bold);
                    case 6:
                        return styleForFont(Integer.parseInt(GameCanvas.getText(5)), bold);
                    default:
                        return 0;

                }

            }
        }
    }

    private static int styleForFont(int fontId, boolean bold) {
        if (!bold) {
            switch (fontId) {
                case 0:
                    return 4;

                case 1:
                    return 6;

                case 2:
                    return 5;

                case 3:
                case 4:
                    return 7;

                case 5:
                    return 15;

                default:

                    return 4;
            }
        } else {
            switch (fontId) {
                case 0:
                    return 8;

                case 1:
                    return 10;

                case 2:

                    return 9;
                case 3:
                case 4:
                    return 7;

                case 5:
                    return 15;

                default:

                    return 4;
            }
        }
    }
}
