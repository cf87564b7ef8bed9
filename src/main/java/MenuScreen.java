/*
 * Runs one menu screen that is laid out either as a vertical list of ItemRow entries or as a
 * single scrolling text panel. A setup method (setItems, setPauseItems, layoutCompactList,
 * setText, setMessage or setInputMessage) builds the rows and computes contentTop, contentBottom,
 * visibleCount and itemCount, and it must run before update or paint. update advances a phase
 * machine each frame: opening until every row finishes its entry animation, interactive key
 * handling, a short key-hold, then closing, after which the listener gets onMenuEvent and a back
 * press may switch to nextScreen. paint redraws backdrop, title, headers, rows, scroll arrows,
 * soft keys and screen-specific icons. Two instances can be linked as parentMenu and subMenu and
 * pass key input between them through scrollEdgeReached; the key bar sprites, backdrop and
 * busyFlag are static and shared by every instance.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Because it extends ItemListener, a MenuScreen can itself serve as another screen's listener or
 * nextScreen, and GameCanvas.setScreen accepts it.
 */
public class MenuScreen extends ItemListener implements Drawable {

    /**
     * enabled soft keys: 0 = select key, 1 = back key
     */
    private boolean[] softKeyEnabled = {
        false, false
    };
    /** 
     * key that closed the screen (0 = select, 1 = back)
     */
    private byte pressedSoftKey;
    /**
     * screen control mode (0 = vertical list, 1 = single text panel)
     */
    private byte layoutMode;
    /**
     * check-state flags for selectable entries
     */
    public boolean[] itemChecked;
    /**
     * per-entry flags; an enabled entry closes the screen when selected
     */
    public boolean[] itemEnabled;
    /**
     * screen phase (0 = opening, 1 = interactive, 2 = key held, 3 = closing, 5 = focus delay)
     */
    private byte state;
    /**
     * background painted behind the screen
     */
    public static Settings backdrop;
    /**
     * Shared left soft key sprite; it shows frame 1 while select is held and frame 0 otherwise,
     * and setItems subtracts its height from the list's height budget.
     */
    public static SpriteSequence leftKeyBar;
    /**
     * Shared right soft key sprite; it shows frame 1 while back is held, and layoutPanel subtracts
     * its height when computing contentBottom.
     */
    public static SpriteSequence rightKeyBar;
    /**
     * May be null; paint draws it in place of leftKeyBar while Settings.inOptions is set.
     */
    public static SpriteSequence centerKeyBar;
    /**
     * Cursor row in items; it wraps at both ends and is passed to the listener with every event.
     */
    public int selectedIndex;
    /**
     * In list mode this is the first visible row. In panel mode it is the first visible text line,
     * which update copies into items[0].firstLine.
     */
    public int scrollOffset;
    public ItemRow[] items;
    /**
     * Only setPauseItems fills this, with two rows; paint draws headerTexts above them.
     */
    private ItemRow[] headerItems;
    public ItemRow titleItem;
    public ItemRow footerItem;
    /**
     * captions drawn above {@link #headerItems}
     */
    private String[] headerTexts;
    /**
     * number of rows visible at once
     */
    public int visibleCount;
    /**
     * vertical gap between rows
     */
    private int itemGap;
    /**
     * Row count in list mode and wrapped line count in panel mode; every scroll bound is checked
     * against it.
     */
    private int itemCount;
    /**
     * Top of the list area. The first row is painted at contentTop + itemGap and the up arrow
     * directly above it; a parent overwrites its subMenu's value on each paint.
     */
    public int contentTop;
    /**
     * Bottom of the list area, where paint draws the down arrow.
     */
    private int contentBottom;
    /**
     * Receives onMenuEvent with key code 0 for select, 1 for back, 2 for left and 3 for right.
     */
    private ItemListener listener;
    /**
     * When non-null, paint draws its lifelines under the title.
     */
    private Settings detailsView;
    /**
     * Set by setParent. After the close animation that follows a back press it becomes the current
     * screen and is then cleared, so the switch happens only once.
     */
    public ItemListener nextScreen;
    /**
     * frames left before the screen closes after a key press
     */
    private int holdFrames;
    /**
     * true moves a highlighted cursor row; false makes up and down scroll the view by scrollStep
     * instead.
     */
    public boolean scrollable;
    /**
     * Set by layoutCompactList: ten rows with no gap, and after opening every even-indexed row is
     * shown selected.
     */
    private boolean compact;
    public static boolean pressedFlag;
    /**
     * Rows (or text lines in panel mode) moved per key press when there is no cursor; layoutPanel
     * sets it to 5 and singleRow sets it to 2.
     */
    public int scrollStep = 1;
    public boolean needsRepaint;
    /**
     * Set whenever scrollOffset moves, so paint redraws the arrows and soft keys.
     */
    public boolean scrollChanged;
    /**
     * Set when a key bar changes frame, so paint redraws the soft keys.
     */
    private boolean keyBarDirty;
    /**
     * Child screen that update drives before this screen's own input and that paint draws 3 pixels
     * below items[0].
     */
    public MenuScreen subMenu = null;
    /**
     * Non-null on a child screen; the child then skips its title and scroll arrows, and takes keys
     * only while the parent's scrollEdgeReached is true.
     */
    public MenuScreen parentMenu = null;
    /**
     * {@code true} = the backdrop is not painted
     */
    public boolean hidden = false;
    /**
     * Set on a parent when the down key runs past its last row while a subMenu exists. From then
     * on the parent returns right after subMenu.update, and the child handles keys. The child
     * clears it again when it wraps upwards and the parent has more rows than fit.
     */
    public boolean scrollEdgeReached = false;
    /**
     * While true, up and down do not move the cursor, select does not animate the row, and paint
     * drives animTick and tickStats.
     */
    public boolean editing = false;
    /**
     * When true, DemoScreen.infoBox is advanced in update and painted over the backdrop.
     */
    public boolean hasTicker = false;
    /**
     * Added to the panel height when setMessage fits the panel to its text.
     */
    public int extraPadding = 0;
    /**
     * Vertical position of the blinking side arrows, recomputed in paint each time they are drawn.
     */
    private int arrowY;
    /**
     * Distance of the side arrows from the screen edges, recomputed with arrowY.
     */
    private int arrowInset;
    /**
     * Frames counted from 0 to 39 while editing; at 40 the periodic edit event fires.
     */
    public int animTick;
    /**
     * Cleared whenever select is pressed.
     */
    public static boolean keyPressedFlag = false;
    public static boolean resetPending = false;
    public static boolean checkFlag = false;
    /**
     * fixed list top, or -1 to compute it from the screen height
     */
    public int fixedTop = -1;
    /**
     * Set from the moment back is pressed until the hold frames run out, and during holds that
     * lead to closing.
     */
    public static boolean busyFlag = false;
    private boolean scrollLocked = false;
    public boolean wrap = false;
    /**
     * Rows are built with 2 in place of 0 as the fifth ItemRow argument, the back key works even
     * when its soft key is disabled, and the side arrows show while interactive.
     */
    public boolean numbered = false;
    /**
     * Forces two visible rows and a step of 2, resets the leaving row's own scrollOffset when
     * scrolling, and keeps both scroll arrows visible.
     */
    public boolean singleRow = false;
    private boolean dismissOnBack = false;
    /**
     * When set, the blinking side arrows are drawn on any interactive screen.
     */
    public static boolean showSoftKeys = false;
    // Touch state of the list; there is no pointer input, so both stay false.
    public static boolean touchHeld;
    public static boolean touchMoved;
    public int itemHeight;
    /**
     * columns 2 makes the value rows alternate: column counts frames from 0 to 39, and the
     * listener refills the rows at 0 (labels) and 20 (values).
     */
    public int columns;
    /**
     * Frame counter for the alternating columns; paint increments it and wraps it from 39 back to
     * 0.
     */
    public int column;
    /**
     * Read only inside layoutPanel and setItems, so it must be set before the setup method runs
     * for it to take effect.
     */
    private boolean bottomAligned = false;
    private boolean pendingRelayout = false;
    
    /**
     * contentTop before the centring padding is added; paint centres the avatar icon in the gap
     * between this value and contentTop.
     */
    private int unpaddedTop = 0;

    /**
     * Only passes the canvas up. items stays null until a setup method runs, and update and paint
     * dereference it.
     */
    public MenuScreen(GameCanvas gameCore) {
        super(gameCore);
	}

	/**
     * Resets the screen to its opening state.
     */
    public final void reset() {
        if (titleItem != null) {
            titleItem.setAnimState((byte) 0);
        }
        if (headerItems != null) {
            for (int i = 0; i < headerItems.length; i++) {
                headerItems[i].setAnimState((byte) 0);
            }
        }
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i].setAnimState((byte) 0);
            }
        }
        if (footerItem != null) {
            footerItem.setAnimState((byte) 0);
        }
        state = 0;
        needsRepaint = true;
    }

    /**
     * Same effect as reset, so showing the screen again replays its opening animation.
     */
    public final void activate() {
        reset();
    }

    public final void setActive(boolean active) {
    }

    /**
     * Sets an entry to checked or unchecked and updates its label
     * @param index index of the entry
     */
    public final void setItemChecked(int index,String title, boolean checked) {
        itemChecked[index] = checked;
        if (this.itemChecked[index]) {
            this.items[index].setText(null, title + " " + GameCanvas.texts[35], 0);
        } else {
            this.items[index].setText(null, title + " " + GameCanvas.texts[36], 0);
        }
        this.items[index].setAnimState((byte) 2);
    }

    /**
     * Enables or disables a soft key
     * @param softKey soft key index
     * @param enabled true to enable it
     */
    public final void setSoftKey(byte softKey, boolean enabled) {
        // Only indexes 0 (select) and 1 (back) exist; any other value throws
        // ArrayIndexOutOfBoundsException.
        this.softKeyEnabled[softKey] = enabled;
    }

    /**
     * The displayable argument is not used. A non-null callback enables the back key, but passing
     * null does not disable a key that is already enabled.
     */
    public final void setParent(ItemListener callback, Displayable displayable) {
        this.nextScreen = callback;
        if (nextScreen != null) {
            this.softKeyEnabled[1] = true;
        }
    }

    /**
     * Creates this screen as a single text panel instead of a selection list.
     * @param title title text or null
     * @param text text
     * @param callback listener notified on key events
     */
    public final void setText(String title, String text, ItemListener callback) {
        setMessage(title, text, callback, false);
    }

    public final void setMessage(String title, String text, ItemListener callback, boolean fitHeight) {
        layoutPanel(title, text, callback, fitHeight, ItemRow.TYPE_TEXT);
    }
    
    /**
     * Sets up a text panel using item type 0.
     */
    public final void setInputMessage(String title, String text, ItemListener callback, boolean bold) {
        // Same layout as setMessage without height fitting, but the text row is built with
        // TYPE_BUTTON rather than TYPE_TEXT.
        layoutPanel(title, text, callback, false, ItemRow.TYPE_BUTTON);
    }

    /**
     * Shared implementation for panel-style screens.
     * @param type item type passed to the text row
     */
    private void layoutPanel(String title, String text, ItemListener callback, boolean fitHeight, byte type) {
        this.listener = callback;
        // With a title, contentTop becomes the title row's sprite height plus 8. Without one,
        // contentTop keeps its current value and only the arrow height is added below.
        if (title != null) {
            this.titleItem = new ItemRow(null, title, 0, 4, 0, ItemRow.TYPE_BUTTON, 0, this);
            this.contentTop = ItemRow.spriteSheet.getHeight() + 8;
            this.titleItem.setAnimState((byte) 0);
        }
        // Reserves room for the up arrow image, which paint draws just above contentTop.
        this.contentTop += GameCanvas.softKeyImages[3].height;
        // Leaves room at the bottom for the right key bar and for one arrow image height.
        this.contentBottom = screenHeight - rightKeyBar.getHeight() - GameCanvas.softKeyImages[3].height;
        this.visibleCount = 1;
        this.items = new ItemRow[1];
        // The text row starts 4 pixels below contentTop and is given the area height minus 8,
        // keeping a 4-pixel margin at both ends. It reports how many lines it wrapped the text
        // into and how many of them fit.
        this.items[0] = new ItemRow(null, text, 0, contentTop + 4, 0, type, contentBottom - contentTop - 8, this);
        // From here on, visibleCount and itemCount count text lines, so the scrolling code in
        // update moves by lines.
        this.visibleCount = this.items[0].visibleLines;
        this.itemCount = this.items[0].lines.length;
        // Fitting applies only when all lines fit. The new height is 16 + (fontHeight(4) + 4) ×
        // lines + extraPadding, and the row is re-centred on its old centre. For example, a font
        // height of 12 and 3 lines give 64, so a centre at 100 puts the top at 68.
        if (fitHeight && this.visibleCount >= this.itemCount) {
            int centerY = this.items[0].y + this.items[0].height / 2;
            this.items[0].height = 16 + (TextUtil.fontHeight(4) + 4) * this.itemCount + this.extraPadding;
            this.items[0].setText(null, text, 0);
            this.items[0].setPosition(this.items[0].x, centerY - this.items[0].height / 2);
        }
        // The panel's bottom edge is placed two soft key image heights above the screen bottom.
        if (this.bottomAligned) {
            this.items[0].setPosition(this.items[0].x, screenHeight - GameCanvas.softKeyImages[0].height * 2 - this.items[0].height);
        }
        // Each up or down press in the panel moves five lines.
        this.scrollStep = 5;
        this.state = 0;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        // Mode 1 makes paint draw only items[0], and makes update sync scrollOffset into its
        // firstLine.
        this.layoutMode = 1;
    }

    /**
     * Creates this screen as two header rows above a selection list
     * @param labels texts of the selection list
     * @param details settings element whose value is shown in the second header row
     * @param callback listener notified on key events
     */
    public final void setPauseItems(String[] labels, Settings details, ItemListener callback) {
        this.detailsView = details;

        // The shift binds after the additions, so the whole sum is doubled to make room for two
        // header rows. For example, baseline 10 and sprite height 14 give (10 + 14 + 4) << 1 = 56.
        int headerHeight = TextUtil.getBaseline(0) + ItemRow.spriteSheet.getHeight() + 4 << 1;
        // Headers start 2 pixels below the timer sprite.
        int headerTop = Settings.timerSprite.getHeight() + 2;

        int listTop = headerTop + headerHeight;
        // The first header row sits one baseline plus 2 below headerTop, leaving space for the
        // caption that paint draws fontHeight(0) + 2 above each header row.
        int headerY = headerTop + (TextUtil.getBaseline(0) + 2);

        // When the inherited minimum list top is lower, the list starts there and the headers are
        // pushed down by half the extra space. For example, timer height 20 and headerHeight 56
        // give listTop 78; with minListTop 100 the shift is (100 - 20 - 2 - 56) / 2 = 11.
        if (minListTop > listTop) {
            listTop = minListTop;
            headerY += (minListTop - Settings.timerSprite.getHeight() - 2 - headerHeight) / 2;
        }

        this.headerItems = new ItemRow[2];
        this.headerTexts = new String[2];

        this.headerTexts[0] = "";
        // Level 15 shows the name stored at index 0; every other level is looked up by its own
        // number.
        if (Settings.currentLevel == 15) {
            this.headerItems[0] = new ItemRow(null, Settings.levelNames[0], 0, headerY, 0, ItemRow.TYPE_BUTTON, 0, this);
        } else {
            this.headerItems[0] = new ItemRow(null, Settings.levelNames[Settings.currentLevel], 0, headerY, 0, ItemRow.TYPE_BUTTON, 0, this);
        }

        this.headerTexts[1] = "";

        // The second header row sits one sprite height plus one baseline plus 4 below the first.
        int scoreY = headerY + ItemRow.spriteSheet.getHeight() + TextUtil.getBaseline(0) + 4;

        // Shows text 43 as its caption and the score of details as its value, built with 2 as the
        // fifth argument like numbered rows.
        this.headerItems[1] = new ItemRow(GameCanvas.texts[43], "" + details.score, 0, scoreY, 2, ItemRow.TYPE_BUTTON, 0, this);

        for (int i = 0; i < this.headerItems.length; i++) {
            this.headerItems[i].setAnimState((byte) 0);
        }

        // setItems resets contentTop to 0 and then adds this offset, so the list begins 5 pixels
        // above listTop.
        this.setItems(null, null, labels, true, listTop - 5, callback);
    }

    /**
     * Creates a selection list from the given items
     * @param title title text or null
     * @param tabs optional captions of the rows
     * @param texts texts of the rows
     * @param scrollable true = rows can be selected with the cursor
     * @param topOffset space reserved above the list
     * @param callback listener notified on key events
     */
    public final void setItems(String title, String[] tabs, String[] texts, boolean scrollable, int topOffset, ItemListener callback) {
        // Passes a pending idle-skip request on to the next idle check when ignoreIdleOnLoad is
        // set.
        if (GameCanvas.ignoreIdleOnLoad) {
            GameCanvas.ignoreNextIdle = true;
        }
        this.listener = callback;
        this.scrollable = scrollable;
        this.contentTop = 0;
        // The height budget is the screen height minus the reserved top area, unless fixedTop is
        // set, in which case fixedTop is used as the budget directly.
        int topY = this.fixedTop == -1 ? screenHeight - topOffset : this.fixedTop;
        if (title != null) {
            this.titleItem = new ItemRow(null, title, 0, 4, 0, ItemRow.TYPE_BUTTON, 0, this);
            this.contentTop = ItemRow.spriteSheet.getHeight() + 8;
            this.titleItem.setAnimState((byte) 0);
            // The title's height comes out of the budget as well as being added to contentTop.
            topY -= this.contentTop;
        }
        this.contentTop += topOffset;
        int availableHeight = topY - GameCanvas.softKeyImages[3].height;
        // Removes the up arrow image and the left key bar from the budget; what remains is shared
        // out among the rows.
        int listHeight = availableHeight - leftKeyBar.getHeight();
        if (this.titleItem != null && this.titleItem.lines[0].equals(GameCanvas.texts[15])) {
        }
        this.contentTop += GameCanvas.softKeyImages[3].height;
        // Recorded before the centring padding is added below.
        this.unpaddedTop = this.contentTop;
        if (this.compact) {
            this.visibleCount = 10;
            this.itemGap = 0;
        } else {
            // Each row takes its sprite height plus a 4-pixel gap, plus one leading gap. For
            // example, listHeight 200 and sprite height 16 give (200 - 4) / 20 = 9 rows.
            this.visibleCount = (listHeight - 4) / (ItemRow.spriteSheet.getHeight() + 4);
            this.itemGap = 4;
        }
        // texts must be non-null, since texts.length is read here before the null check further
        // down. It must also be non-empty, because texts[0] is read at the end.
        if (this.visibleCount > texts.length) {
            this.visibleCount = texts.length;
        }
        // Applied after the cap, so singleRow always shows two rows.
        if (this.singleRow) {
            this.visibleCount = 2;
            this.scrollStep = 2;
        }
        // Half of the unused height goes above the list, centring it in the budget. With 9 rows of
        // 20 in a 200-pixel budget, that is (200 - 180) / 2 = 10.
        int topAndBottomPadding = (listHeight - this.visibleCount * (ItemRow.spriteSheet.getHeight() + this.itemGap)) / 2;
        this.contentTop += topAndBottomPadding;
        // Ends one gap below the last visible row. For example, 9 rows of 16 + 4 plus 4 give a
        // bottom 184 pixels below contentTop.
        this.contentBottom = this.contentTop + this.visibleCount * (ItemRow.spriteSheet.getHeight() + this.itemGap) + this.itemGap;

        // Keeps the list's height but moves it so its bottom sits one soft key image height above
        // the screen bottom (two in compact mode), shifting contentBottom by the same amount.
        // unpaddedTop is not moved.
        if (this.bottomAligned) {
            int usedHeight = this.contentTop;
            this.contentTop = screenHeight - (this.contentBottom - usedHeight) - GameCanvas.softKeyImages[0].height;
            if (this.compact) {
                this.contentTop -= GameCanvas.softKeyImages[0].height;
            }
            this.contentBottom += this.contentTop - usedHeight;
        }
        this.items = new ItemRow[texts.length];
        this.itemEnabled = new boolean[texts.length];
        // Rows are created at the origin; paint places the visible ones every frame.
        for (int i = 0; i < texts.length; i++) {
            String caption = null;
            if (tabs != null) {
                caption = tabs[i];
            }
            if (this.numbered) {
                this.items[i] = new ItemRow(caption, texts[i], 0, 0, 2, ItemRow.TYPE_BUTTON, 0, this);
            } else {
                this.items[i] = new ItemRow(caption, texts[i], 0, 0, 0, ItemRow.TYPE_BUTTON, 0, this);
            }
            this.items[i].setAnimState((byte) 0);
            // Every entry starts enabled, so select closes the screen. The caller may clear
            // entries afterwards, so that select on them notifies the listener and keeps the
            // screen open.
            this.itemEnabled[i] = true;
        }
        this.itemCount = this.items.length;
        // Only cursor lists enable the select key here; a list without a cursor needs setSoftKey
        // to get one.
        if (this.scrollable) {
            this.softKeyEnabled[0] = true;
        }
        this.state = 0;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.layoutMode = 0;
        // If the first text is text 138, the cursor starts on the second row.
        if (texts != null && GameCanvas.texts != null && texts[0].equals(GameCanvas.texts[138])) {
            this.selectedIndex = 1;
        }
    }

    /**
     * Creates a compact selection list of up to 10 rows without captions
     * @param title title text or null
     * @param texts texts of the rows
     * @param callback listener notified on key events
     */
    public final void layoutCompactList(String title, String[] tabs, String[] texts, boolean scrollable, int topOffset, ItemListener callback, boolean unused) {
        // compact stays set for later setups. This call passes no tabs, no cursor and a zero top
        // offset, whatever tabs, scrollable and topOffset hold.
        this.compact = true;
        this.setItems(title, null, texts, false, 0, callback);
    }

    /**
     * Update animations
     */
    private void updateItemAnimations() {
        if (this.titleItem != null) {
            this.titleItem.updateAnimation();
        }
        if (this.headerItems != null) {
            for (int i = 0; i < this.headerItems.length; i++) {
                this.headerItems[i].updateAnimation();
            }
        }
        for (int i = 0; i < this.items.length; i++) {
            this.items[i].updateAnimation();
        }
        if (this.footerItem != null) {
            this.footerItem.updateAnimation();
        }
        if (this.subMenu != null) {
            for (int i = 0; i < this.subMenu.items.length; i++) {
                this.subMenu.items[i].updateAnimation();
            }
        }

    }

    /**
     * Per-frame phase machine. Phase 0 plays the opening animation, 1 handles keys, 2 holds a
     * pressed key for a few frames, 3 waits for the close animation and then notifies, and 5
     * returns the cursor row to normal.
     */
    public final void update() {
        int i;
        // The ticker animates in every phase.
        if (this.hasTicker) {
            DemoScreen.infoBox.updateAnimation();
        }
        // Only the list rows are checked for state 1; title and headers may still be animating.
        // Focused rows are set to 5 after the cursor row is set to 2, so a focused cursor row ends
        // in 5. In compact mode rows 0, 2, 4 and so on are highlighted and marked selected.
        if (this.state == 0) {
            int allAlive = 1;
            this.updateItemAnimations();
            for (i = 0; i < this.items.length; i++) {
                if (this.items[i].animState != 1) {
                    allAlive = 0;
                }
            }
            if (allAlive != 0) {
                if (this.scrollable) {
                    this.items[this.selectedIndex].setAnimState((byte) 2);
                }
                for (i = 0; i < this.items.length; i++) {
                    if (this.items[i].focused) {
                        this.items[i].setAnimState((byte) 5);
                    }
                }
                if (this.compact) {
                    for (i = 0; i < this.items.length; i += 2) {
                        this.items[i].setAnimState((byte) 2);
                        this.items[i].selected = true;
                    }
                }
                this.state = 1;
            }
            this.needsRepaint = true;
        } else if (this.state == 3) {
            // Only list rows are checked for closing state 7. The phase is left at 3, so what
            // follows the notification depends on how the listener handles it.
            int allClosed = 1;
            for (i = 0; i < this.items.length; i++) {
                if (this.items[i].animState != 7) {
                    allClosed = 0;
                }
            }
            if (allClosed != 0) {
                if (this.pressedSoftKey == 1) {
                    if (this.nextScreen != null) {
                        GameCanvas.setScreen(this.nextScreen);
                        this.nextScreen = null;
                    }
                }
                if (this.listener != null) {
                    // The listener receives the cursor index, the first text line of that row and
                    // the key that closed the screen (0 or 1).
                    this.listener.onMenuEvent(this, this.selectedIndex, this.items[this.selectedIndex].lines[0], this.pressedSoftKey);
                }
            }
            this.updateItemAnimations();
            this.needsRepaint = true;
        } else if (this.state == 2) {
            // Back always closes, and so does any press in panel mode. In list mode, select closes
            // only on an enabled entry.
            if (this.pressedSoftKey == 1 || this.layoutMode == 1 || (layoutMode == 0 && itemEnabled[selectedIndex])) {
                MenuScreen.busyFlag = true;
                this.needsRepaint = true;
                // Repaints on every hold frame so the pressed key bar frame stays visible.
                ItemListener.canvas.repaint();
                // holdFrames starts at 4, so the close begins on the fourth frame: 4 becomes 3, 2,
                // 1 and then 0.
                --this.holdFrames;
                if (this.holdFrames <= 0) {
                    MenuScreen.busyFlag = false;
                    // Every row, including the subMenu's rows, starts the closing animation (state
                    // 6), and the subMenu jumps straight to its closing phase.
                    if (this.titleItem != null) {
                        this.titleItem.setAnimState((byte) 6);
                    }
                    if (this.headerItems != null) {
                        for (i = 0; i < this.headerItems.length; i++) {
                            this.headerItems[i].setAnimState((byte) 6);
                        }
                    }
                    for (i = 0; i < this.items.length; i++) {
                        this.items[i].setAnimState((byte) 6);
                    }
                    if (this.subMenu != null) {
                        for (i = 0; i < this.subMenu.items.length; i++) {
                            this.subMenu.items[i].setAnimState((byte) 6);
                        }
                        this.subMenu.state = 3;
                    }
                    if (this.footerItem != null) {
                        this.footerItem.setAnimState((byte) 6);
                    }
                    this.state = 3;
                    // Key bars return to their released frame.
                    leftKeyBar.setFrame(0);
                    if (centerKeyBar != null) {
                        centerKeyBar.setFrame(0);
                    }
                    rightKeyBar.setFrame(0);
                    if (Settings.altRightKeyBar != null) {
                        Settings.altRightKeyBar.setFrame(0);
                    }
                    this.keyBarDirty = true;
                    this.needsRepaint = true;
                }
            } else {
                // A disabled entry is reported to the listener right away, with no closing
                // animation, and the screen returns to interactive.
                if (this.listener != null) {
                    this.listener.onMenuEvent(this, this.selectedIndex, this.items[this.selectedIndex].lines[0], this.pressedSoftKey);
                }
                leftKeyBar.setFrame(0);
                if (centerKeyBar != null) {
                    centerKeyBar.setFrame(0);
                }
                rightKeyBar.setFrame(0);
                if (Settings.altRightKeyBar != null) {
                    Settings.altRightKeyBar.setFrame(0);
                }
                this.keyBarDirty = true;
                this.state = 1;
            }
        } else if (this.state == 5) {
            long now = System.currentTimeMillis();
            if (now > 300) {
                // The cursor row returns to animation state 1 and input resumes.
                this.items[this.selectedIndex].setAnimState((byte) 1);
                this.state = 1;
            }
        } else {
            // With a sub menu, the sub menu handles input first; once this screen has reached its
            // scroll edge the keys belong to the sub menu and this screen takes none.
            if (this.subMenu != null) {
                this.subMenu.update();
                if (this.scrollEdgeReached) {
                    return;
                }
            }
            // While text input is active, keys are left to it.
            if (TextInput.mode != -1) {
                return;
            }
            // A child menu takes no keys until the parent hands them over through
            // scrollEdgeReached.
            if (this.parentMenu != null && !this.parentMenu.scrollEdgeReached) {
                return;
            }
            // Only one of up, down, select or back is handled per frame, because each branch is
            // tried only when the earlier keys were not consumed.
            if (GameCanvas.consumeKey(Screen.KEY_UP)) {
                if (this.scrollable && !this.editing) {
                    // The old cursor row returns to state 1, or to 5 if it is focused.
                    this.items[this.selectedIndex].setAnimState((byte) 1);
                    if (this.items[this.selectedIndex].focused) {
                        this.items[this.selectedIndex].setAnimState((byte) 5);
                    }
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        // Wrapping above the first row selects the last one and scrolls to the
                        // final page. For example, with 12 rows and 5 visible, the cursor moves to
                        // 11 and rows 7 to 11 are shown.
                        this.selectedIndex = this.items.length - 1;
                        if (this.items.length > this.visibleCount) {
                            this.scrollOffset = this.items.length - this.visibleCount;
                            if (this.scrollOffset < 0) {
                                this.scrollOffset = 0;
                            }
                            this.scrollChanged = true;
                        }
                        // A child that wraps upwards gives keys back to its parent when the parent
                        // has rows out of view.
                        if (this.parentMenu != null && this.parentMenu.itemCount != this.parentMenu.visibleCount) {
                            this.parentMenu.scrollEdgeReached = false;
                        }
                    } else if (this.selectedIndex < this.scrollOffset) {
                        this.scrollOffset = this.selectedIndex;
                        this.scrollChanged = true;
                    }
                    this.items[this.selectedIndex].setAnimState((byte) 2);
                } else if (this.scrollOffset > 0) {
                    if (this.singleRow) {
                        this.items[this.scrollOffset].scrollOffset = 0;
                    }
                    this.scrollOffset -= this.scrollStep;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                    this.scrollChanged = true;
                } else if (this.layoutMode == 0) {
                    this.scrollOffset = this.itemCount - this.visibleCount;
                }
            } else if (GameCanvas.consumeKey(Screen.KEY_DOWN)) {
                if (this.scrollable && !this.editing) {
                    this.items[this.selectedIndex].setAnimState((byte) 1);
                    if (this.items[this.selectedIndex].focused) {
                        this.items[this.selectedIndex].setAnimState((byte) 5);
                    }
                    ++this.selectedIndex;
                    if (this.selectedIndex >= this.items.length) {
                        // Wrapping past the last row returns the cursor to row 0 and the view to
                        // the top.
                        this.selectedIndex = 0;
                        if (this.items.length > this.visibleCount) {
                            this.scrollOffset = 0;
                            this.scrollChanged = true;
                        }
                    } else if (this.selectedIndex >= this.scrollOffset + this.visibleCount) {
                        this.scrollOffset = this.selectedIndex - this.visibleCount + 1;
                        this.scrollChanged = true;
                    }
                    this.items[this.selectedIndex].setAnimState((byte) 2);
                } else if (this.scrollOffset + this.visibleCount < this.itemCount) {
                    if (this.singleRow) {
                        this.items[this.scrollOffset].scrollOffset = 0;
                    }
                    // The step is clamped so that the last page fills the view. For example, with
                    // 23 lines, 8 visible and offset 12, a step of 5 gives 17, which is clamped to
                    // 15.
                    this.scrollOffset += this.scrollStep;
                    if (this.scrollOffset + this.visibleCount > this.itemCount) {
                        this.scrollOffset = this.itemCount - this.visibleCount;
                    }
                    this.scrollChanged = true;
                } else {
                    // At the end, list mode wraps the view back to the top, and a parent with a
                    // subMenu hands the keys to it.
                    if (this.layoutMode == 0) {
                        this.scrollOffset = 0;
                    }
                    if (this.subMenu != null) {
                        this.scrollEdgeReached = true;
                    }
                }
            } else if (!GameCanvas.consumeKey(Screen.KEY_FIRE) && !GameCanvas.consumeKey(Screen.KEY_SOFT_LEFT)) {
                if (GameCanvas.consumeKey(Screen.KEY_SOFT_RIGHT)) {
                    if (softKeyEnabled[1] || numbered) {
                        // Other pending keys are dropped so they cannot act during the hold.
                        GameCanvas.clearInput();
                        rightKeyBar.setFrame(1);
                        if (Settings.altRightKeyBar != null) {
                            Settings.altRightKeyBar.setFrame(1);
                        }
                        this.keyBarDirty = true;
                        this.state = 2;
                        this.holdFrames = 4;
                        this.pressedSoftKey = 1;
                        MenuScreen.busyFlag = true;
                    }
                } else {
                    // Left and right are ignored while a popup is open. They reach the listener as
                    // keys 2 and 3 with a single space as the text. The return skips the panel
                    // line sync below.
                    if (GameCanvas.consumeKey(Screen.KEY_LEFT) && Settings.activePopup == null) {
                        if (this.listener != null) {
                            this.listener.onMenuEvent(this, this.selectedIndex, " ", (byte) 2);
                        }
                        return;
                    }
                    if (GameCanvas.consumeKey(Screen.KEY_RIGHT) && Settings.activePopup == null) {
                        if (this.listener != null) {
                            this.listener.onMenuEvent(this, this.selectedIndex, " ", (byte) 3);
                        }
                        return;
                    }
                }
            } else if (this.softKeyEnabled[0]) {
                GameCanvas.clearInput();
                leftKeyBar.setFrame(1);
                if (centerKeyBar != null) {
                    centerKeyBar.setFrame(1);
                }
                this.keyBarDirty = true;
                if (this.scrollable && !this.editing) {
                    this.items[this.selectedIndex].setAnimState((byte) 3);
                }
                this.state = 2;
                this.holdFrames = 4;
                this.pressedSoftKey = 0;
                keyPressedFlag = false;
            }
            // In panel mode, scrollOffset picks the first text line to draw, and it is copied only
            // when it has changed.
            if (this.layoutMode == 1 && this.items[0].firstLine != this.scrollOffset) {
                this.scrollChanged = true;
                this.items[0].firstLine = this.scrollOffset;
            }
        }
        this.needsRepaint = true;
    }

    /**
     * Draws in layers: backdrop, ticker, title, details, footer and headers, then screen-specific
     * icons, rows, scroll arrows, soft keys, the subMenu and side arrows. It also drives the
     * editing and column counters.
     */
    public final void paint(Graphics g) {
        this.needsRepaint = true;
        if (this.needsRepaint) {
            // The backdrop is skipped when this screen is hidden or Settings.hideBackdrop is set.
            if (!this.hidden && !Settings.hideBackdrop) {
                backdrop.drawBackground(g);
            }
            if (this.hasTicker) {
                DemoScreen.infoBox.paint(g);
            }
            // A child menu does not paint its title; the parent's title covers both.
            if (this.titleItem != null && this.parentMenu == null) {
                this.titleItem.paint(g);
            }
            if (this.detailsView != null) {
                this.detailsView.drawLifelines(g, 0);
            }
            if (this.footerItem != null) {
                this.footerItem.paint(g);
            }
            if (this.headerItems != null) {
                for (int i = 0; i < this.headerItems.length; i++) {
                    // Captions are shown only while interactive or holding a key. They are centred
                    // on centerX, fontHeight(0) + 2 above each header row; anchor 17 is HCENTER |
                    // TOP.
                    if (this.state == 1
                            || this.state == 2) {
                        TextUtil.drawString(0, g, this.headerTexts[i],
                                centerX, this.headerItems[i].y - TextUtil.fontHeight(0) - 2, 17);
                    }
                    this.headerItems[i].paint(g);
                }
            }
        } else if (this.scrollChanged) {
            if (!this.hidden) {
                // The clip covers the list area plus one arrow image height above and below it.
                g.setClip(0, this.contentTop - GameCanvas.softKeyImages[3].height, screenWidth, this.contentBottom - this.contentTop + (GameCanvas.softKeyImages[3].height << 1));
                backdrop.drawBackground(g);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        if (GameCanvas.currentScreen == Settings.avatarMenu) {
            Sprite sprite = IconCache.getIcon(0);
            // The avatar icon is centred horizontally and framed before it is drawn.
            int iconX = (screenWidth - sprite.width) / 2;
            // The icon is centred in the space between the unpadded top and the content top.
            int iconY = this.unpaddedTop + (this.contentTop - this.unpaddedTop - sprite.height) / 2;
            IconCache.drawFrame(g, iconX, iconY, sprite.width, sprite.height, true);
            sprite.draw(g, iconX, iconY);
        }

        // draw the screen icon (the placeholder art for an unused profile slot); nothing is drawn
        // when it is null
        if (GameCanvas.currentScreen == IconCache.profileMenu
                || GameCanvas.currentScreen == Settings.secondaryIconScreen
                || GameCanvas.currentScreen == Settings.primaryIconScreen) {
            Sprite sprite;
            if ((sprite = IconCache.getIcon(0)) != null) {
                // Outside demo mode 0, the current avatar's sprite set is applied before the icon
                // is drawn.
                if (DemoScreen.mode != 0) {
                    IconCache.spriteSet = IconCache.avatars[IconCache.current];
                    IconCache.applyAvatar();
                }

                // The profile menu keeps icon 0. On the other screens, a used slot switches to
                // icon 1 or 2. On the toggle screen, a zero backdrop score picks icon 2 and any
                // other score picks icon 1.
                if (GameCanvas.currentScreen != IconCache.profileMenu) {
                    if (GameCanvas.currentScreen == Settings.toggleIconScreen) {
                        if (backdrop.score == 0) {
                            if (!IconCache.slotUnused[IconCache.current]) {
                                sprite = IconCache.getIcon(2);
                            }
                        } else if (!IconCache.slotUnused[IconCache.current]) {
                            sprite = IconCache.getIcon(1);
                        }
                    } else if (GameCanvas.currentScreen == Settings.primaryIconScreen) {
                        if (!IconCache.slotUnused[IconCache.current]) {
                            sprite = IconCache.getIcon(1);
                        }
                    } else if (GameCanvas.currentScreen == Settings.secondaryIconScreen) {
                        if (!IconCache.slotUnused[IconCache.current]) {
                            sprite = IconCache.getIcon(2);
                        }
                    } else if (GameCanvas.currentScreen == Settings.centeredIconScreen && !IconCache.slotUnused[IconCache.current]) {
                        sprite = IconCache.getIcon(0);
                    }
                }

                // By default the icon is centred in the area above the soft key bar; the
                // centred-icon screen uses the full screen height instead.
                int rx = (screenWidth - sprite.width) / 2;
                int ry = (screenHeight - GameCanvas.softKeyImages[0].height - sprite.height) / 2;
                if (this.compact) {
                    ry = (screenHeight - GameCanvas.softKeyImages[0].height - sprite.height) / 2;
                }

                if (GameCanvas.currentScreen == Settings.toggleIconScreen) {
                    ry = (screenHeight - GameCanvas.softKeyImages[0].height - sprite.height) / 2;

                }
                if (GameCanvas.currentScreen == Settings.centeredIconScreen) {
                    ry = (screenHeight - sprite.height) / 2;

                }

                IconCache.drawFrame(g, rx, ry, sprite.width, sprite.height, true);
                sprite.draw(g, rx, ry);
            }

        }

        // The cheque screen draws its label, then the cheque sprite at the origin, then its text.
        if (GameCanvas.currentScreen == Settings.chequeMenu) {
            Settings.pressKeyLabel.paint(g);
            Settings.chequeSprite.draw(g, 0, 0);
            Settings.drawChequeText(g);
        }
        if (this.layoutMode == 0) {
            int offset = 0;
            // Visible rows are repositioned every frame, stepping by each row's own height plus
            // the gap. For example, contentTop 40, gap 4 and height 16 place rows at 44, 64 and
            // 84. Drawing stops early when the rows run out.
            int ypos = this.contentTop + this.itemGap;
            int row = 0;
            while (row < this.visibleCount) {
                int index = row + this.scrollOffset;
                if (index >= this.items.length) {
                    break;
                }
                this.items[index].setPosition(offset, ypos);
                this.items[index].paint(g);
                ypos += this.items[index].getHeight() + this.itemGap;
                ++row;
            }
        } else {
            if (this.subMenu != null) {
                // With a subMenu, the panel row is moved just under the title, so a title must
                // exist in this case.
                this.items[0].y = this.titleItem.y + this.titleItem.getHeight() + GameCanvas.softKeyImages[3].height + 2;
            }
            this.items[0].paint(g);
        }
        if (this.needsRepaint || this.scrollChanged) {
            // Scroll arrows appear only on an interactive screen with no parent and no child.
            // Compact lists nudge the up arrow 4 pixels and the down arrow 6 pixels lower.
            if (this.state == 1 && this.parentMenu == null && this.subMenu == null) {
                int upArrowOffset = 0;
                int downArrowOffset = 0;
                if (this.compact) {
                    upArrowOffset = 4;
                    downArrowOffset = 6;
                }
                // scroll arrows
                if (this.scrollOffset > 0 || this.singleRow || this.layoutMode == 0 && this.visibleCount < this.itemCount) {
                    GameCanvas.softKeyImages[3].draw(g, (screenWidth - GameCanvas.softKeyImages[3].width) / 2, this.contentTop - GameCanvas.softKeyImages[3].height + upArrowOffset);
                }
                if (this.scrollOffset + this.visibleCount < this.itemCount || this.singleRow || this.layoutMode == 0 && this.visibleCount < this.itemCount) {
                    GameCanvas.softKeyImages[2].draw(g, (screenWidth - GameCanvas.softKeyImages[3].width) / 2, this.contentBottom + downArrowOffset);
                }
            }
        }
        if (this.needsRepaint || this.keyBarDirty || this.scrollChanged) {
            // Soft keys are not drawn during opening or closing. The left key is hidden during
            // text input. The right key uses the alternate bar while a dialog is active or on the
            // main menu.
            if (this.state != 0 && this.state != 3) {
                if (this.softKeyEnabled[0]) {
                    if (Settings.inOptions) {
                        Settings.drawSoftKey(g, Screen.KEY_SOFT_LEFT, centerKeyBar);
                    } else if (TextInput.mode == -1) {
                        Settings.drawSoftKey(g, Screen.KEY_SOFT_LEFT, leftKeyBar);
                    }
                }
                if (this.softKeyEnabled[1]) {
                    Settings.drawSoftKey(g, Screen.KEY_SOFT_RIGHT, !DemoScreen.dialogActive && GameCanvas.currentScreen != Settings.mainMenu ? rightKeyBar : Settings.altRightKeyBar);
                }
            }
        }
        if (this.subMenu != null) {
            // The child menu's list follows 3 pixels below the parent's first row, and the child
            // is painted over the parent.
            this.subMenu.contentTop = this.items[0].y + this.items[0].height + 3;
            this.subMenu.paint(g);
        }
        // prepareLabels runs only when the side arrows are drawn.
        if (MenuScreen.showSoftKeys && this.state == 1 || this.numbered && this.state == 1) {
            // On screens 130 pixels wide or narrower, the arrows sit 2 pixels higher.
            this.arrowY = GameCanvas.toPercent(8);
            if (screenWidth <= 130) {
                this.arrowY -= 2;
            }
            GameCanvas.game.prepareLabels();
            if (this.editing) {
                this.arrowY -= 2;
                this.arrowInset = GameCanvas.toPercent(23);
            } else if (MenuScreen.showSoftKeys) {
                // Centres the arrows vertically in the area above the soft key bar, then raises
                // them by one arrow image height.
                this.arrowY = (screenHeight - GameCanvas.softKeyImages[0].height) / 2 - GameCanvas.helpImages[0].height / 2 - GameCanvas.helpImages[0].height / 2;
                this.arrowInset = GameCanvas.toPercent(38);
            } else {
                // This case reads the title's height, so a numbered screen needs a title.
                this.arrowY += 60 - (this.titleItem.getHeight() >> 1);
                this.arrowInset = GameCanvas.toPercent(5);
            }
            // blinking horizontal offset of the side arrows
            int x = (GameCanvas.frameCounter & 8) > 0 ? GameCanvas.toPercent(2) : 0;
            // The left arrow moves left by x and the right one moves right by x, so they step
            // outwards together: offset 0 for 8 frames, then toPercent(2) for 8.
            GameCanvas.helpImages[0].draw(g, this.arrowInset - x, this.arrowY);
            GameCanvas.helpImages[1].draw(g, x + screenWidth - (GameCanvas.helpImages[1].width + this.arrowInset), this.arrowY);
        }
        if (this.editing) {
            ++this.animTick;
            // On frames 1 to 39 tickStats runs. On the 40th the counter resets, and either a
            // right-key event goes to the listener (editState 0) or tickStats runs (editState 1).
            // Exceptions thrown by either call are swallowed.
            if (this.animTick >= 40) {
                this.animTick = 0;
                try {
                    if (this.listener != null && GameCanvas.game.editState == 0) {
                        this.listener.onMenuEvent(this, this.selectedIndex, " ", (byte) 3);
                    } else if (this.listener != null && GameCanvas.game.editState == 1) {
                        GameCanvas.game.tickStats();
                    }
                } catch (Exception exc) {
                }
            } else {
                GameCanvas.game.tickStats();
            }
        }
        if (this.columns == 2) {
            // The counter advances before the refresh, so the listener sees 0 right after 39.
            if (++this.column >= 40) {
                this.column = 0;
            }
            GameCanvas.game.refreshScoreColumn();
        }
        // update sets these again each frame.
        this.needsRepaint = false;
        this.scrollChanged = false;
        this.keyBarDirty = false;
    }

    // Moves the list down one row, as the down key does on a list without a cursor.
    public final void scrollDown() {
        // The offset stops when the last row reaches the bottom of the view; selectedIndex is not
        // changed.
        if (this.scrollOffset + this.visibleCount < this.itemCount) {
            this.scrollOffset++;
            this.scrollChanged = true;
        }
    }

    /**
     * Equivalent to setBottomAligned(true), and like it, it must come before the setup method.
     */
    public final void alignBottom() {
        this.bottomAligned = true;
    }

    public final void setBottomAligned(boolean aligned) {
        this.bottomAligned = aligned;
    }

}
