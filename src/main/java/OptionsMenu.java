/*
 * Runs a paged menu on a MIDP screen. It keeps a table of label pages, a cursor and a scroll
 * window for each page, draws the current page on every frame, and turns key presses into page
 * changes or command strings for the host. The constructor copies the host's label table through
 * loadItems, hides rows by overwriting them with "!!!", loads the images and sizes the rows to the
 * screen. The input handlers (moveUp, moveDown, handleFire, handleLeft, handleRight,
 * selectCommand) change selected, currentPage and the window fields, and paint reads those fields
 * on the next frame. Paint draws a menu page, a pending message, or on page 30 a scrolling text
 * view. saveState stores each page's cursor when the page is left and restores it when the page is
 * entered again, and the screen ids "st0" and "st1" choose different tables and action maps.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionsMenu {
    /**
     * Motion state from createBoundedMotion, started at the title image height. Paint subtracts
     * element 0 from the title image's y and steps it with stepDecay on each frame.
     */
    short[] titleOffsets;
    /**
     * While nonzero, this moves one unit toward zero on each paint and is then clamped to plus or
     * minus the font line height.
     */
    int scrollOffset;
    /**
     * Slider layout built in refreshLayout from images 4, 3 and 2. Its size sets rightMargin, and
     * drawSlider uses it on the text page.
     */
    short[] scrollHandle;
    /**
     * Page length minus pageSize, the first row at which the last row would fill the window.
     * loadItems takes one off for some rows it hides, but paint recomputes it from the current
     * page length on every frame.
     */
    short maxFirst;
    /**
     * Added to every row's x and to the list clip origin in paint. It is left at 0 here.
     */
    short offsetX;
    private short height;
    /**
     * Added to every row's y in paint. It is left at 0 here.
     */
    short offsetY;
    /** Menu pages; an entry "!!!" is hidden, an entry "!" is a non-selectable header row. */
    public String[][] items;
    private short width;
    /**
     * Set on every paint. The first handleFire or selectCommand after that clears it and rebuilds
     * the motion of its soft-key image.
     */
    boolean needsRedraw;
    /**
     * Loaded only for "st0". A missing image also clears game.linkAvailable.
     */
    Image logoImage;
    private BitmapFont font;
    private short fontHeight;
    public String screenId;
    /** Vertical text offset: -2 when AppHost.platformMode is 1, -1 when it is 2, otherwise 0. */
    final int keyMode;
    /**
     * Motion for the right soft-key image. Paint draws the image at screenHeight minus element 0
     * and steps it with stepDecay.
     */
    short[] rightArrowPos;
    private AppHost game;
    /**
     * Seven slots loaded from cm0.png to cm6.png: 0 and 1 are soft-key images, 2 to 4 are the
     * slider images, 5 is the title image and 6 is the background, which refreshLayout can replace
     * with cm6r.png. Only "st0" loads slots 2 to 6.
     */
    Image[] arrowImages;
    /**
     * Cursor row index into items[currentPage]. Hidden rows are counted, so the index can differ
     * from the row's position on screen.
     */
    public short selected;
    /**
     * One saved cursor per page, indexed by page number, written and read only by saveState.
     */
    byte[] savedCursors;
    short[] leftArrowPos;
    /**
     * Copied from game.padText. When true, wrapMessage surrounds the text with blank lines.
     */
    boolean wrapEnabled;
    /**
     * Index into items for menu pages. The value 30 selects the scrolling text view instead of a
     * list.
     */
    public short currentPage;
    /**
     * Key of the text shown on page 30: "cr", "hb", or "hl" followed by a row number. The "hl"
     * prefix also makes leaving page 30 return to page 17 rather than page 1.
     */
    String pendingAction;
    /**
     * Label of the row that opened the current sub-page. It is drawn on header rows and as the
     * text view's title, and it is set to null when returning.
     */
    private String pendingTitle;
    /**
     * Equals game.gap. It is added once per row to the row pitch and halved above each row's text.
     */
    private short padding;
    /**
     * Horizontal room kept for the slider on the text page, taken from the size of scrollHandle.
     */
    int rightMargin;
    /**
     * Counted once in the constructor: non-hidden rows of page 0 for "st1" and of page 1
     * otherwise. moveUp and moveDown use the smaller of this and the current page length as the
     * window height.
     */
    private short visibleCount;
    byte[] savedScrollOffsets;
    /**
     * Top edge of the text area on page 30: the font line height plus gap, plus 2 more when
     * platformMode is 1.
     */
    int contentTop;
    /**
     * Motion state of the text view. Its range is the wrapped text height minus the visible text
     * height. moveUp, moveDown and stopScroll step it, and drawTextList reads it.
     */
    short[] scrollBar;
    /**
     * Grows by one per frame, up to twice the gap, on screens at least 240 wide. resetHighlight
     * sets it back to zero on every cursor move.
     */
    private byte highlightShift;
    /**
     * Lines shown on page 30, built by wrapMessage. The field is null outside the text view, and
     * refreshLayout then sizes the scroll range for 10 lines.
     */
    private String[] wrappedLines;
    /**
     * Set just before returning a command that starts or ends play. Paint then draws nothing.
     */
    boolean exiting;
    /**
     * Y of the first menu row. Paint recomputes it on every frame so the drawn rows are centred
     * below the title image.
     */
    private short listTop;
    /**
     * True when the level list was reached through page 1 row 1 (page 9), false when it was
     * reached through row 0 (page 14). It decides which command page 3 returns and which page it
     * goes back to.
     */
    boolean useSecondBranch;
    /**
     * Window start as tracked by the movement methods. Paint advances it past hidden rows while
     * drawing and then subtracts the skips, so after a paint it equals firstVisible again.
     */
    short windowStart;
    /**
     * Oscillator stepped once per paint. Element 0 bobs the scroll arrows, the side arrows and the
     * wavy selected label, and it swings over a wider range on screens at least 176 wide.
     */
    byte[] markerOffsets;
    int sideMargin;
    /**
     * Drawn only in compact mode, centred in the area where the list would otherwise go.
     */
    String bottomText;
    /**
     * When non-null, paint draws only this text and every input handler returns at once. The
     * constructor copies game.helpText into it.
     */
    String message;
    /**
     * Largest number of rows drawn at once. It stays 10 until the constructor sizes it to the
     * screen, so the first maxFirst in loadItems is based on 10.
     */
    short pageSize;
    /**
     * Row that opened a confirmation page. Paired with returnScreen, it picks the action when the
     * confirmation is accepted.
     */
    byte returnRow;
    /**
     * Title image height plus the taller soft-key image. This is taken off the height before the
     * rows are centred.
     */
    int titleHeight;
    /**
     * Page that opened a confirmation page. Cancelling goes back to it.
     */
    byte returnScreen;
    /**
     * Widest label plus twice the gap plus the width of a fixed suffix string, set at the end of
     * loadItems.
     */
    private short maxTextWidth;
    /**
     * Counts from 0 up to gap and then wraps to 0, one step per paint.
     */
    byte blinkTimer;
    /**
     * Holds the taller soft-key image height. The text view ends this far above the bottom edge.
     */
    int arrowWidth;
    /**
     * Starts at 7 and counts down once per paint, stopping at 0.
     */
    short animTicks;
    /**
     * First row the list draws from. clampWindow keeps the cursor within pageSize visible rows of
     * it, and saveState resets or restores it.
     */
    short firstVisible;
    RenderUtil gfx;

    public OptionsMenu(short menuWidth, short menuHeight, String screenName, AppHost app) {
        needsRedraw = false;
        message = null;
        keyMode = AppHost.platformMode == 1 ? -2 : AppHost.platformMode == 2 ? -1 : 0;
        exiting = false;
        pageSize = 10;
        firstVisible = 0;
        wrapEnabled = false;
        highlightShift = 0;
        currentPage = 0;
        animTicks = 7;
        offsetX = 0;
        useSecondBranch = false;
        resetHighlight();
        this.screenId = screenName;
        this.game = app;
        gfx = this.game.renderUtil;
        // Wider screens get an oscillator that swings below zero as well as above it.
        if (this.game.screenWidth >= 176) {
            markerOffsets = RenderUtil.createOscillator(-1, 1, 2, 1, false, 2);
        } else {
            markerOffsets = RenderUtil.createOscillator(0, 1, 1, 1, false, 2);
        }
        message = this.game.helpText;
        font = this.game.font;
        width = menuWidth;
        height = menuHeight;
        // Runs while pageSize is still 10. The sizing below also needs the images, which are
        // loaded after this call.
        loadItems();
        arrowImages = new Image[7];
        // Only "st0" has a logo. If nl.png is missing, the link is marked unavailable.
        if (this.screenId.equals("st0")) {
            logoImage = gfx.loadImage("nl.png", false);
            if (logoImage == null) {
                this.game.linkAvailable = false;
            }
        }
        for (int i = 0; i < arrowImages.length; i++) {
            // Other screens load only the two soft-key images, so slots 2 to 6 stay null for them.
            if (this.screenId.equals("st0") || i < 2) {
                arrowImages[i] = gfx.loadImage(new StringBuffer().append("cm").append(i).append(".png").toString(), false);
            }
        }
        // One slot per page, so saveState can index these arrays directly by page number.
        savedCursors = new byte[items.length];
        savedScrollOffsets = new byte[items.length];
        selected = (short) 0;
        currentPage = (short) 0;
        windowStart = (short) 0;
        fontHeight = (short) Math.max(font.getLineHeight(), 0);
        // "st1" counts page 0's rows. Other screens put the cursor on row 1 and count page 1's
        // rows.
        if (this.screenId == "st1") {
            offsetX = (short) 0;
            visibleCount = (short) items[0].length;
            for (byte i = (byte) 0; i < items[0].length; i = (byte) (i + 1)) {
                if (items[0][i].equals("!!!")) {
                    visibleCount = (short) (visibleCount - 1);
                }
            }
        } else {
            selected = (short) 1;
            visibleCount = (short) items[1].length;
            for (byte i = (byte) 0; i < items[1].length; i = (byte) (i + 1)) {
                if (items[1][i].equals("!!!")) {
                    visibleCount = (short) (visibleCount - 1);
                }
            }
        }
        // Missing images add nothing to the height, because null slots count as 0.
        titleHeight = arrowImages[5] != null ? arrowImages[5].getHeight() : 0;
        titleHeight += gfx.maxImageHeight(arrowImages[0], arrowImages[1]);
        padding = (short) this.game.gap;
        // Roughly five eighths of the screen height divided by the row pitch. For example, a
        // 320-pixel screen with a line height of 14 and a gap of 4 gives (160 + 40) / 18 = 11
        // rows.
        pageSize = (short) (((this.game.screenHeight >> 1) + (this.game.screenHeight >> 3)) / (font.getLineHeight() + padding));
        // Also caps the count to what fits in the menu height below the title, minus one row. For
        // example, (320 - 4 - 40) / 18 - 1 = 14 keeps 11.
        pageSize = (short) Math.min((int) pageSize, (menuHeight - padding - titleHeight) / (padding + fontHeight) - 1);
        // Centres pageSize rows in the height left under the title. For example, (320 - 40 - 44 -
        // 154) >> 1 = 41, before the title image height is added below.
        listTop = (short) ((height - titleHeight - padding * pageSize - fontHeight * pageSize) >> 1);
        listTop = (short) (listTop + (arrowImages[5] != null ? arrowImages[5].getHeight() : 0));
        titleOffsets = gfx.createBoundedMotion(arrowImages[5] != null ? arrowImages[5].getHeight() : 0, arrowImages[5] != null ? arrowImages[5].getHeight() : 0);
        short arrowHeight = gfx.maxImageHeight(arrowImages[0], arrowImages[1]);
        leftArrowPos = gfx.createBoundedMotion(0, arrowHeight);
        rightArrowPos = gfx.createBoundedMotion(0, arrowHeight);
        offsetX = 0;
        offsetY = 0;
        wrapEnabled = this.game.padText;
        // wrapMessage needs contentTop, the margins and the slider that refreshLayout sets, so
        // "st0" computes them here. The two false flags keep the cm6 image already loaded.
        if (this.screenId.equals("st0")) {
            refreshLayout(false, false);
        }
    }

    /**
     * Restarts the per-frame growth of highlightShift after a cursor move.
     */
    private final void resetHighlight() {
        highlightShift = (short) 0;
    }

    /**
     * Recomputes the text-view layout. With startSecond it only reloads the menu background
     * cm6.png and returns, which is how leaving page 30 undoes the swap. With startThird it loads
     * cm6r.png and then recomputes. The scroll range is based on wrappedLines, so wrapMessage must
     * run before this when the text view opens.
     */
    final void refreshLayout(boolean startThird, boolean startSecond) {
        if (startSecond) {
            arrowImages[6] = null;
            arrowImages[6] = gfx.loadImage("cm6.png", false);
            return;
        }
        if (startThird) {
            arrowImages[6] = null;
            arrowImages[6] = gfx.loadImage("cm6r.png", false);
        }
        // The right soft-key motion is restarted from zero here, so opening the text view replays
        // that image's motion.
        short arrowHeight = gfx.maxImageHeight(arrowImages[0], arrowImages[1]);
        rightArrowPos = gfx.createBoundedMotion(0, arrowHeight);
        contentTop = font.getLineHeight() + game.gap;
        if (AppHost.platformMode == 1) {
            contentTop = contentTop + 2;
        }
        // Uses the taller soft-key image height, so the text area stops above both soft keys.
        arrowWidth = gfx.maxImageHeight(arrowImages[0], arrowImages[1]);
        sideMargin = game.gap * 2;
        scrollHandle = gfx.createSliderLayout(arrowImages[4], arrowImages[3], arrowImages[2], 1, this.contentTop, arrowWidth, true, this.game.gap);
        // The range is the full text height minus the visible height. For example, 30 lines at a
        // body line height of 12 on a 320-pixel screen, with contentTop 18 and arrowWidth 20,
        // gives 360 - 282 = 78.
        scrollBar = RenderUtil.createMotionState(0, 0, (wrappedLines == null ? 10 : wrappedLines.length) * this.game.bodyFont.getLineHeight() - (game.screenHeight - contentTop - arrowWidth), 0, -15, 15, 1);
        rightMargin = RenderUtil.getSize(scrollHandle);
    }

    /**
     * Builds items from game.altItems for "st1" and from game.mainItems otherwise. Each page gets
     * a new array, so marking an entry "!!!" leaves the host's arrays as they were. The method
     * then hides rows according to host flags and measures the widest label.
     */
    public final void loadItems() {
        String[][] srcMenu;
        if (screenId == "st1") {
            srcMenu = game.altItems;
        } else {
            srcMenu = game.mainItems;
        }
        items = new String[srcMenu.length][];
        for (int i = 0; i < srcMenu.length; i++) {
            items[i] = new String[srcMenu[i].length];
            for (int j = 0; j < srcMenu[i].length; j++) {
                items[i][j] = srcMenu[i][j];
            }
        }
        // Uses pageSize as it stands when called, which is 10 during construction.
        maxFirst = (short) (items[0].length - pageSize);
        if (screenId == "st0") {
            // Page 3 becomes one numbered row per level with the old second entry as the last row.
            // For example, with levelCount 3 and entries "A" and "B", it becomes "A1", "A2", "A3",
            // "B". Both entries are read before the page is replaced.
            String fillerText = items[3][0];
            String dividerText = items[3][1];
            items[3] = null;
            items[3] = new String[game.levelCount + 1];
            for (byte i = (byte) 1; i < game.levelCount + 1; i = (byte) (i + 1)) {
                items[3][i - 1] = new StringBuffer().append(fillerText).append(i).toString();
            }
            items[3][game.levelCount] = dividerText;
            AppHost.levelNames = null;
            // The shared level names are rebuilt for all levelTotal levels as the first entry, a
            // space and the 1-based number.
            AppHost.levelNames = new String[AppHost.levelTotal];
            for (int i = 0; i < AppHost.levelTotal; i++) {
                AppHost.levelNames[i] = new StringBuffer().append(fillerText).append(" ").append(i + 1).toString();
            }
        }
        // Each of the following tests hides a row on "st0" by writing "!!!". Several tests can
        // hide the same row.
        if (screenId == "st0") {
            if (game.hasProgress) {
                items[1][1] = "!!!";
            }
            if (!game.submenuEnabled) {
                items[16][2] = "!!!";
            }
            if (!game.optionEnabled) {
                items[1][5] = "!!!";
            }
            if (!game.audioOn) {
                items[1][1] = "!!!";
            }
            if (game.hasProgress) {
                items[14][1] = "!!!";
                items[14][2] = "!!!";
            }
            // Hides rows 1 and 2 of page 14 when there are no levels or the intro is skipped, and
            // takes one off maxFirst for each.
            if (game.levelCount <= 0 || game.skipIntro) {
                items[14][1] = "!!!";
                maxFirst = (short) (maxFirst - 1);
            }
            if (game.levelCount <= 0 || game.skipIntro) {
                items[14][2] = "!!!";
                maxFirst = (short) (maxFirst - 1);
            }
            if (!game.hasExtra) {
                items[1][3] = "!!!";
                maxFirst = (short) (maxFirst - 1);
            }
            if (!game.hasExtra2) {
                items[1][4] = "!!!";
                maxFirst = (short) (maxFirst - 1);
            }
            if (!game.flagA || !game.flagB) {
                items[2][2] = "!!!";
            }
            if (!AppHost.featureOn) {
                items[2][0] = "!!!";
                items[2][1] = "!!!";
                items[2][2] = "!!!";
            }
            // Scans page 2 except its last entry. If all of those entries are hidden, row 6 of
            // page 1, which opens page 2, is hidden as well.
            boolean allLocked = true;
            for (int i = 0; i < items[2].length - 1; i++) {
                if (!items[2][i].equals("!!!")) {
                    allLocked = false;
                    break;
                }
            }
            if (allLocked) {
                items[1][6] = "!!!";
            }
        } else {
            // Other screens hide page 0 row 4 when levelIndex is at most 1, hide row 1 when the
            // feature is off, and always hide row 3.
            if (game.levelIndex <= 1) {
                items[0][4] = "!!!";
            }
            if (game.levelIndex <= 1) {
                items[0][4] = "!!!";
            }
            if (!AppHost.featureOn) {
                items[0][1] = "!!!";
            }
            if (game.levelIndex == 0) {
                items[0][4] = "!!!";
            }
            items[0][3] = "!!!";
        }
        maxTextWidth = width;
        short maxLabelWidth = 0;
        // Twice the gap is added to each label width before the widest one is kept.
        short extraWidth = (short) (game.gap * 2);
        for (byte page = 0; page < items.length; page = (byte) (page + 1)) {
            for (byte row = 0; row < items[page].length; row = (byte) (row + 1)) {
                if (font.stringWidth(items[page][row]) + extraWidth + 0 > maxLabelWidth) {
                    maxLabelWidth = (short) (font.stringWidth(items[page][row]) + extraWidth + 0);
                }
            }
        }
        maxTextWidth = maxLabelWidth;
        // A fixed suffix string, different for "st1", is added to the widest label.
        if (screenId == "st1") {
            maxTextWidth = (short) (maxTextWidth + font.stringWidth("вкл"));
        } else {
            maxTextWidth = (short) (maxTextWidth + font.stringWidth("?"));
        }
    }

    /**
     * Fills wrappedLines for the text view. An empty argument takes the text from ResourceManager
     * for pendingAction, and "hb" then appends game.url. The width is the screen minus sideMargin
     * and rightMargin, and a negative character spacing of the menu font narrows it further. Other
     * screens than "st1" also refresh the host menu and release several host slots.
     */
    private final void wrapMessage(String text) {
        String actionText;
        if (!screenId.equals("st1")) {
            game.refreshMenu(true);
        }
        if (text != "") {
            actionText = text;
        } else {
            actionText = ResourceManager.instance.wrapText(pendingAction);
            if (pendingAction == "hb") {
                actionText = new StringBuffer().append(actionText).append(game.url).toString();
            }
        }
        String wrappedText = gfx.padTaggedText(actionText, game.bodyFont, game.textTags);
        String[] sourceLines = ResourceManager.instance.wrapLines(wrappedText, game.bodyFont, game.screenWidth - sideMargin - rightMargin + (font.charSpacing < 0 ? font.charSpacing : 0), true);
        if (wrapEnabled) {
            // The visible text height is multiplied by the reciprocalTable entry for the line
            // height and shifted right 16 bits, so the entry acts as a 16.16 fixed-point factor.
            int padLines = (game.screenHeight - contentTop - arrowWidth) * AppHost.reciprocalTable[font.getLineHeight()] >> 16;
            // Blank lines pad both ends. For example, 20 source lines with padLines 14 give 48
            // lines, with the real text at indexes 14 to 33.
            wrappedLines = new String[sourceLines.length + padLines * 2];
            for (short i = 0; i < padLines; i = (short) (i + 1)) {
                wrappedLines[i] = new String(" ");
            }
            for (int i = padLines; i < (wrappedLines.length - padLines); i++) {
                wrappedLines[i] = new String(sourceLines[i - padLines]);
            }
            for (int i = (wrappedLines.length - padLines); i < wrappedLines.length; i++) {
                wrappedLines[i] = new String(" ");
            }
        } else {
            wrappedLines = new String[sourceLines.length];
            for (short i = 0; i < wrappedLines.length; i = (short) (i + 1)) {
                wrappedLines[i] = new String(sourceLines[i]);
            }
        }
        // The tagged lines are passed through the body font wrapper once more before display.
        wrappedLines = gfx.wrapText(game.bodyFont, wrappedLines, game.textTags);
        if (!screenId.equals("st1")) {
            // Host images are loaded only when loading is pending and slot 10 of textImages is
            // still empty.
            if (game.needsLoad && game.textImages[10] == null) {
                game.loadAll();
            }
            game.clearSlot(5);
            game.clearSlot(6);
            game.clearSlot(9);
            game.clearSlot(10);
            game.clearSlot(12);
            game.clearSlot(13);
            game.clearSlot(14);
        }
    }

    /**
     * Steps the text view's scroll motion once. It does nothing on menu pages.
     */
    final void stopScroll() {
        if (currentPage == 30) {
            RenderUtil.stepMotion(scrollBar);
        }
    }

    /**
     * Draws one frame. It first updates the per-frame counters. Page 30 draws the title, the
     * clipped text list and the slider and then returns. Otherwise it draws the background, then
     * either the message or the soft keys, and, outside compact mode, up to pageSize rows starting
     * at firstVisible while skipping hidden ones. Any exception raised while drawing the list ends
     * the frame's drawing without being reported.
     */
    public final void paint(Graphics gc) {
        if (exiting) {
            return;
        }
        boolean compact = game.compact;
        // Every drawn frame sets this, so the next fire or select press rebuilds its soft-key
        // motion.
        needsRedraw = true;
        // Moves the cursor forward off hidden rows on pages 0 to 2 before drawing.
        if (currentPage <= 2 && currentPage < items.length && selected < items[currentPage].length) {
            while (items[currentPage][selected].equals("!!!")) {
                selected = (short) (selected + 1);
            }
        }
        gc.setClip(0, 0, game.screenWidth, game.screenHeight);
        gc.setColor(0);
        // Only "st0" clears the whole screen to black. "st1" draws a translucent or striped layer
        // over what is already there.
        if (screenId.equals("st0")) {
            gc.fillRect(0, 0, game.screenWidth, game.screenHeight);
        }
        // Moves the offset one step toward zero per frame, then keeps it within one line height
        // either way.
        if (scrollOffset != 0) {
            if (scrollOffset > 0) {
                scrollOffset--;
            }
            if (scrollOffset < 0) {
                scrollOffset++;
            }
            if (scrollOffset > font.getLineHeight()) {
                scrollOffset = font.getLineHeight();
            }
            if (scrollOffset < -font.getLineHeight()) {
                scrollOffset = -font.getLineHeight();
            }
        }
        if (animTicks > 0) {
            animTicks--;
        }
        // Text view: background image, the pendingTitle centred above contentTop, and the lines
        // clipped to the area between the margins and above the soft keys.
        if (currentPage == 30) {
            gc.setClip(0, 0, game.screenWidth, game.screenHeight);
            gfx.drawImage(gc, arrowImages[6], game.screenWidth >> 1, 0, 2, false);
            gfx.drawCenteredTextSimple(gc, font, pendingTitle, 0, 0, game.screenWidth, contentTop - titleOffsets[0]);
            gc.setClip(sideMargin, contentTop, game.screenWidth - sideMargin - rightMargin, game.screenHeight - arrowWidth - contentTop);
            gfx.drawTextList(gc, game.bodyFont, 4, wrappedLines, sideMargin, contentTop, game.screenWidth - sideMargin - rightMargin, game.screenHeight - arrowWidth - contentTop, scrollBar, game.textTags, game.textImages);
            gc.setClip(0, 0, game.screenWidth, game.screenHeight);
            gfx.drawImageOrPlaceholder(gc, arrowImages[1], 0, game.screenHeight - leftArrowPos[0], 7, false, 1);
            gfx.drawSlider(gc, arrowImages[4], arrowImages[3], arrowImages[2], scrollBar, scrollHandle);
            // The three motions are stepped after drawing, so each frame shows the previous step.
            RenderUtil.stepDecay(titleOffsets);
            RenderUtil.stepDecay(rightArrowPos);
            RenderUtil.stepDecay(leftArrowPos);
            return;
        }
        // Half the font's character spacing, added to every label x to balance the spacing.
        int spacingPad = font.charSpacing / 2;
        if (blinkTimer < game.gap) {
            blinkTimer = (byte) (blinkTimer + 1);
        } else {
            blinkTimer = (byte) 0;
        }
        // Recomputed for the page being drawn, because the value from loadItems belongs to page 0.
        maxFirst = (short) (items[currentPage].length - pageSize);
        if (game.screenWidth >= 240 && highlightShift < game.gap * 2) {
            highlightShift = (byte) (highlightShift + 1);
        }
        try {
            gc.setClip(0, 0, width, height);
            // Screens other than "st1" draw the background and the title, which is lifted by
            // titleOffsets[0]. "st1" uses a translucent fill where probeMidGray allows one, and
            // stripes otherwise.
            if (screenId != "st1") {
                gc.setClip(0, 0, game.screenWidth, game.screenHeight);
                gfx.drawImage(gc, arrowImages[6], game.screenWidth >> 1, 0, 2, false);
                gfx.drawImage(gc, arrowImages[5], game.screenWidth >> 1, 0 - titleOffsets[0], 2, false);
                RenderUtil.stepDecay(titleOffsets);
            } else {
                if (RenderUtil.probeMidGray()) {
                    TranslucentCanvas.fillTranslucentRect(gc, 0, 0, width, height, 0, 50);
                } else {
                    gfx.drawStripedBackground(gc);
                }
            }
            // A pending message replaces the whole menu, with one eighth of the screen width kept
            // free at each side.
            if (message != null) {
                gfx.drawCenteredTextSimple(gc, game.bodyFont, message, 0 + (game.screenWidth >> 3), 0, game.screenWidth - (game.screenWidth >> 3) * 2, game.screenHeight);
                return;
            }
            if (screenId != "st1") {
                if (logoImage != null) {
                    try {
                        gc.setClip(0, 0, game.screenWidth, game.screenHeight);
                        if (RenderUtil.probeMidGray()) {
                            TranslucentCanvas.fillTranslucentRect(gc, 0, height - logoImage.getHeight() - game.gap, width, height, 12582810, 80);
                        }
                        // Anchor 20 is TOP | LEFT. The logo is centred horizontally and sits half
                        // a gap above the bottom edge.
                        gc.drawImage(logoImage, (width >> 1) - (logoImage.getWidth() >> 1), height - logoImage.getHeight() - (game.gap >> 1), 20);
                    } catch (Exception e) {
                    }
                }
            }
            // Compact mode leaves out the left soft key, but the right one is always drawn.
            if (!compact) {
                gfx.drawImageOrPlaceholder(gc, arrowImages[0], 0, game.screenHeight - leftArrowPos[0], 7, false, 0);
            }
            gfx.drawImageOrPlaceholder(gc, arrowImages[1], game.screenWidth, game.screenHeight - rightArrowPos[0], 9, false, 1);
            RenderUtil.stepDecay(leftArrowPos);
            RenderUtil.stepDecay(rightArrowPos);
            if (compact && bottomText != null) {
                gfx.drawCenteredTextSimple(gc, game.bodyFont, bottomText, 0, listTop, game.screenWidth, height - listTop - gfx.maxImageHeight(arrowImages[0], arrowImages[1]));
            }
            if (compact) {
                return;
            }
            // Counts the non-hidden rows from firstVisible to the end of the page, so a short tail
            // draws fewer rows than pageSize.
            int skippedCount = 0;
            int visibleRowCount = items[currentPage].length - firstVisible;
            for (int index = firstVisible; index < items[currentPage].length; index++) {
                if (items[currentPage][index].equals("!!!")) {
                    visibleRowCount--;
                }
            }
            short menuRows = (short) (pageSize < visibleRowCount ? pageSize : visibleRowCount);
            // Centres only the rows actually drawn. For example, a height of 320, titleHeight 40,
            // padding 4, fontHeight 14 and 5 rows give (320 - 40 - 20 - 70) >> 1 = 95, before the
            // title image height is added.
            listTop = (short) ((height - titleHeight - padding * menuRows - fontHeight * menuRows) >> 1);
            listTop = (short) (listTop + (arrowImages[5] != null ? arrowImages[5].getHeight() : 0));
            gc.setClip(offsetX, 0, width, height);
            // windowStart serves as a cursor while drawing, is pushed past hidden rows, and is
            // restored after the loop.
            windowStart = firstVisible;
            RenderUtil.stepOscillator(markerOffsets);
            for (short row = 0; row < menuRows; row = (short) (row + 1)) {
                // Advances past hidden rows. Each skip is counted so it can be undone after the
                // loop.
                while (items[currentPage][windowStart + row].equals("!!!") && items[currentPage].length > windowStart + row) {
                    windowStart = (short) (windowStart + 1);
                    skippedCount++;
                }
                // Some rows show a current setting after the label. For "st1" page 0 these are
                // rows 1, 2, 4 and 6, taken from pages 2 and 6. For other screens they are rows 0
                // to 3 of page 2, taken from pages 5, 12 and 13.
                String rowValue = "";
                if (screenId == "st1") {
                    if (currentPage == 0) {
                        if (windowStart + row == 1) {
                            rowValue = new StringBuffer().append("").append(items[2][AppHost.musicOn ? 0 : 1]).toString();
                        }
                        if (windowStart + row == 2) {
                            rowValue = new StringBuffer().append("").append(items[2][AppHost.vibrateOn ? 0 : 1]).toString();
                        }
                        if (windowStart + row == 4) {
                            rowValue = new StringBuffer().append("").append(items[6][game.colorIndex]).toString();
                        }
                        if (windowStart + row == 6) {
                            rowValue = new StringBuffer().append("").append(items[6][game.menuStateU]).toString();
                        }
                    }
                } else if (currentPage == 2) {
                    if (windowStart + row == 2) {
                        rowValue = new StringBuffer().append("").append(items[13][game.flagC ? 0 : 1]).toString();
                    }
                    if (windowStart + row == 3) {
                        rowValue = new StringBuffer().append("").append(items[5][AppHost.vibrateOn ? 0 : 1]).toString();
                    }
                    if (windowStart + row == 1) {
                        rowValue = new StringBuffer().append("").append(items[12][game.countIndex - 1]).toString();
                    }
                    if (windowStart + row == 0) {
                        rowValue = new StringBuffer().append("").append(items[5][AppHost.musicOn ? 0 : 1]).toString();
                    }
                }
                // When a value is present, the label is followed by items[4][0] and the value.
                // Otherwise the label is drawn alone.
                String displayText = rowValue != "" ? new StringBuffer().append(items[currentPage][windowStart + row]).append(rowValue.equals("") ? "" : new StringBuffer().append(items[4][0]).append(rowValue).toString()).toString() : items[currentPage][windowStart + row];
                // Centres the text on the screen, shifted by offsetX.
                short x = (short) (offsetX + (game.screenWidth >> 1) - (font.stringWidth(displayText) >> 1));
                // Row pitch is padding plus fontHeight, and the text is centred within its row.
                // For example, with padding 4, fontHeight 14 and listTop 95, row 2 is drawn at y =
                // 2 + 95 + 36 = 133.
                short y = (short) (offsetY + (padding >> 1) + listTop + (padding + fontHeight) * row + (fontHeight >> 1) - (font.getLineHeight() >> 1));
                // An up marker above the first row shows that rows exist before firstVisible. It
                // bobs by markerOffsets[0].
                if (row == 0 && firstVisible > 0) {
                    short arrowY = (short) (y + (font.getLineHeight() >> 1));
                    int lead = game.gap * 2;
                    gc.setClip(0, 0, game.screenWidth, game.screenHeight);
                    RenderUtil.drawArrow(gc, game.screenWidth >> 1, (arrowY - (font.getLineHeight() >> 1)) - lead - markerOffsets[0], 16771584, lead, 2);
                }
                // Counts hidden rows from firstVisible. The loop bound, maxFirst + pageSize minus
                // the count, equals the page length minus the count, so it shrinks as hidden rows
                // are found.
                int hiddenAhead = 0;
                for (int index = firstVisible; index < items[currentPage].length && index < maxFirst + pageSize - hiddenAhead; index++) {
                    if (items[currentPage][index].equals("!!!")) {
                        hiddenAhead++;
                    }
                }
                // A down marker below the last row shows while firstVisible is below maxFirst
                // reduced by the hidden rows ahead. For example, with 12 rows, pageSize 8 and one
                // hidden row, it shows while firstVisible is below 3.
                if (row == pageSize - 1 && firstVisible < maxFirst - hiddenAhead) {
                    short arrowY2 = (short) (y + font.getLineHeight() - (font.getLineHeight() >> 1));
                    int trailing = game.gap * 2;
                    gc.setClip(0, 0, game.screenWidth, game.screenHeight);
                    RenderUtil.drawArrow(gc, game.screenWidth >> 1, (arrowY2 + (font.getLineHeight() >> 1)) + trailing + markerOffsets[0], 16771584, trailing, 8);
                }
                // Single-character entries such as "!" are header rows. Every other row is drawn
                // as a label.
                if (items[currentPage][windowStart + row].length() != 1) {
                    gc.setClip(0, 0, width, height);
                    if (windowStart + row == selected) {
                        // The selected label is drawn with the wavy effect, and small arrows are
                        // repeated outward from both of its sides to the screen edges.
                        gfx.drawWavyText(gc, font, displayText, x + spacingPad, y + keyMode, markerOffsets);
                        int arrowStep = font.stringWidth(".") >> 1;
                        int dotY = y + ((font.getLineHeight() - game.gap * 2) >> 1);
                        // The step is half the width of ".". For example, a width of 6 gives a
                        // step of 3, so the arrows start 6 pixels left of the text, minus the bob,
                        // and repeat every 9 pixels while x stays above -9 plus spacingPad.
                        for (int arrowX = x - arrowStep * 2 - markerOffsets[0]; arrowX > (-arrowStep) * 3 + spacingPad; arrowX -= arrowStep * 3) {
                            RenderUtil.drawArrow(gc, arrowX, dotY, 16771584, arrowStep, 6);
                        }
                        // Right side: the arrows start 9 pixels past the text end, plus the bob
                        // and spacing, and repeat until they pass the screen width by two steps.
                        for (int arrowX = x + font.stringWidth(displayText) + arrowStep * 3 + markerOffsets[0] + font.charSpacing + spacingPad; arrowX < game.screenWidth + arrowStep * 2; arrowX += arrowStep * 3) {
                            RenderUtil.drawArrow(gc, arrowX, dotY, 16771584, arrowStep, 4);
                        }
                    } else {
                        font.drawString(gc, displayText, x + spacingPad + (windowStart + row == selected ? highlightShift : (byte) 0), y + keyMode, 20);
                    }
                } else {
                    // Header row: shows the pending title and the question text
                    gc.setClip(0, 0, width, height);
                    font.drawString(gc, new StringBuffer().append(pendingTitle).append(screenId == "st1" ? items[5][0] : items[10][0]).toString(), offsetX + (game.screenWidth >> 1) + spacingPad - (font.stringWidth(new StringBuffer().append(pendingTitle).append(screenId == "st1" ? items[5][0] : items[10][0]).toString()) >> 1), y + keyMode, 20);
                }
            }
            // Undoes the skips from the draw loop, so the movement methods see the window start
            // they set.
            windowStart = (short) (windowStart - skippedCount);
        } catch (Exception e) {
        }
    }

    /** Keeps the selected row inside the visible window, accounting for hidden rows. */
    private void clampWindow() {
        int hiddenBefore = 0;
        while (selected < firstVisible) {
            firstVisible = (short) (firstVisible - 1);
        }
        while (selected >= firstVisible + pageSize) {
            firstVisible = (short) (firstVisible + 1);
            hiddenBefore++;
        }
        // Every step the window moved down is matched against hidden rows from the cursor back to
        // firstVisible, and each hidden row found lets the window move back one. For example, with
        // pageSize 5, the cursor on row 6 and row 2 hidden, the window first moves to 2 and is
        // then pulled back to 1, which shows rows 1, 3, 4, 5 and 6.
        int i = selected;
        if (hiddenBefore > 0) {
            while (i >= firstVisible && firstVisible > 0 && hiddenBefore > 0) {
                if (items[currentPage][i].equals("!!!")) {
                    firstVisible = (short) (firstVisible - 1);
                    hiddenBefore--;
                }
                i--;
            }
        }
    }

    /**
     * Moves the cursor to the next non-hidden row, wrapping from the last row to row 0, and steps
     * over a header row. It then updates windowStart and lets clampWindow settle firstVisible. On
     * page 30 it scrolls the text instead.
     */
    public final void moveDown() {
        if (message != null) {
            return;
        }
        if (currentPage == 30) {
            // A manual scroll turns off the host's automatic scrolling.
            game.autoScroll = false;
            RenderUtil.advanceMotion(scrollBar, 1);
        } else {
            resetHighlight();
            // Window height: the non-hidden row count from construction, capped at this page's
            // length.
            short menuRows = (short) (visibleCount < items[currentPage].length ? visibleCount : items[currentPage].length);
            selected = (short) (selected + 1 == items[currentPage].length ? 0 : selected + 1);
            byte hiddenBefore = (byte) 0;
            while (items[currentPage][selected].equals("!!!") && items[currentPage].length > selected) {
                selected = (short) (selected + 1);
            }
            // Counts the hidden rows before the cursor, so the cursor's screen position is
            // selected minus that count.
            for (byte i = (byte) 0; i < selected; i = (byte) (i + 1)) {
                if (items[currentPage][i].equals("!!!")) {
                    hiddenBefore = (byte) (hiddenBefore + 1);
                }
            }
            // Wrapping back to row 0 resets the window. Otherwise the window follows once the
            // cursor's screen position passes its last row.
            if (selected == 0) {
                windowStart = (short) 0;
            } else if (selected - hiddenBefore > windowStart + (menuRows - 1)) {
                windowStart = (short) ((selected - hiddenBefore) - (menuRows - 1));
            }
            // Header rows cannot be selected, so the cursor moves one more row.
            if (items[currentPage][selected].equals("!")) {
                selected = (short) (selected + 1);
            }
            clampWindow();
        }
    }

    /**
     * Acts on the selected row of the current page. It returns a command string for the host, or
     * "" when the press only changed pages. Page changes save the cursor of the page being left
     * with saveState(true) and restore the destination's cursor with saveState(false), so a value
     * written to selected or windowStart just before saveState(false) is replaced whenever the
     * destination page is below items.length.
     */
    public final String handleFire() {
        if (message != null) {
            return "";
        }
        // The first press after a paint restarts the left soft-key motion.
        if (needsRedraw) {
            needsRedraw = false;
            leftArrowPos = gfx.createBoundedMotion(0, gfx.maxImageHeight(arrowImages[0], arrowImages[1]));
        }
        // Skips hidden rows on pages 0 to 2 as paint does, in case this press comes before a
        // paint.
        if (currentPage <= 2 && currentPage < items.length && selected < items[currentPage].length) {
            while (items[currentPage][selected].equals("!!!")) {
                selected = (short) (selected + 1);
            }
        }
        try {
            // If the cursor still rests on a hidden row, moveUp moves it back to a visible one
            // before acting.
            if (currentPage < items.length && selected < items[currentPage].length && items[currentPage][selected] != null && items[currentPage][selected].startsWith("!!!")) {
                moveUp();
            }
        } catch (Exception e) {
        }
        windowStart = firstVisible;
        game.pendingRedraw = true;
        // "st0" actions follow. Other screens use the page 0 and page 3 actions at the end.
        if (screenId == "st0") {
            resetHighlight();
            // Page 16 actions, also reached from unhandled rows of page 1
            soundPage: {
                // Page 2 actions, also reached from page 17
                settingsPage: {
                    switch (currentPage) {
                        // Page 0 switches music on and goes to page 1. Row 1 returns a command,
                        // and any other row stops the music and returns "".
                        case 0: {
                            currentPage = (short) 1;
                            AppHost.musicOn = true;
                            String result = selected == 1 ? "muz_on_of_s" : "";
                            if (result == "") {
                                AppHost.stopMusic();
                            }
                            selected = (short) 0;
                            return result;
                        }
                        case 1:
                            // Row 0 opens page 14 with useSecondBranch false. The cursor starts on
                            // row 1 when that row is shown, and on row 0 otherwise.
                            if (selected == 0) {
                                useSecondBranch = false;
                                saveState(true);
                                windowStart = (short) 0;
                                currentPage = (short) 14;
                                selected = (short) 0;
                                if (!items[14][1].equals("!!!")) {
                                    selected = (short) 1;
                                }
                                return "";
                            }
                            if (selected == 1) {
                                useSecondBranch = true;
                                saveState(true);
                                windowStart = (short) 0;
                                currentPage = (short) 9;
                                selected = (short) 0;
                                return "";
                            }
                            if (selected == 3) {
                                openRecords();
                                return "";
                            }
                            // Row 6 opens page 2. With the feature off, the host is also given
                            // "UpDown".
                            if (selected == 6) {
                                saveState(true);
                                windowStart = (short) 0;
                                currentPage = (short) 2;
                                selected = (short) 0;
                                if (!AppHost.featureOn) {
                                    return "UpDown";
                                }
                                return "";
                            }
                            // Row 5 toggles sound directly when page 16's row 2 is hidden, and
                            // otherwise opens page 16 titled with this row's label.
                            if (selected == 5) {
                                if (items[16][2].equals("!!!")) {
                                    game.toggleSound();
                                    return "";
                                }
                                pendingTitle = items[1][5];
                                saveState(true);
                                windowStart = (short) 0;
                                currentPage = (short) 16;
                                selected = (short) 0;
                                return "";
                            }
                            if (selected == 7) {
                                pendingTitle = items[1][7];
                                saveState(true);
                                windowStart = (short) 0;
                                currentPage = (short) 17;
                                selected = (short) 0;
                                return "";
                            }
                            // Rows 8 and 4 fall through to open the text page. Row 9 opens the
                            // confirmation page 7, and any other row runs the page 16 actions.
                            if (selected != 8 && selected != 4) {
                                if (selected == 9) {
                                    saveState(true);
                                    pendingTitle = items[currentPage][selected];
                                    windowStart = (short) 0;
                                    returnRow = (byte) selected;
                                    returnScreen = (byte) currentPage;
                                    currentPage = (short) 7;
                                    selected = (short) 2;
                                    return "";
                                }
                                break soundPage;
                            }
                            if (selected == 8) {
                                pendingAction = "cr";
                                pendingTitle = items[1][8];
                            }
                            if (selected == 4) {
                                // openUrl returns false when the platform accepted the request,
                                // and the menu stays put. It returns true only when the request
                                // failed, and the text, with the URL appended, is shown instead.
                                if (!openUrl()) {
                                    return "";
                                }
                                pendingAction = "hb";
                                pendingTitle = items[1][4];
                            }
                            // The page 1 cursor is saved before the text is built, and the text is
                            // built before refreshLayout, so the scroll range matches the new
                            // lines.
                            saveState(true);
                            wrapMessage("");
                            windowStart = (short) 0;
                            currentPage = (short) 30;
                            refreshLayout(true, false);
                            return "";
                        case 2:
                            break settingsPage;
                        case 3:
                            // Every row except the last is a level, and levelChoice is 1-based.
                            // For example, with 3 levels, row 2 gives levelChoice 3, while row 3
                            // goes back.
                            if (selected + 1 < items[3].length) {
                                game.levelChoice = (byte) (selected + 1);
                                // The first branch starts play at once. The second branch starts
                                // the blue save if one exists, or falls back to page 9.
                                if (!useSecondBranch) {
                                    return "start_game";
                                }
                                if (game.hasBlueSave()) {
                                    return "start_game_blue";
                                }
                                currentPage = (short) 9;
                            } else if (useSecondBranch) {
                                currentPage = (short) 9;
                            } else {
                                currentPage = (short) 14;
                            }
                            windowStart = (short) 0;
                            selected = (short) 0;
                            pendingTitle = null;
                            saveState(false);
                            return "";
                        case 4:
                            switch (selected) {
                                case 0:
                                    return "";
                                case 2:
                                    windowStart = (short) 0;
                                    currentPage = (short) 3;
                                    selected = (short) 0;
                                    saveState(false);
                                    clampWindow();
                                    return "";
                                default:
                                    return "";
                            }
                        case 7:
                            switch (selected) {
                                case 1:
                                    pendingTitle = null;
                                    // Confirming after page 14 row 0 starts at level 1 and raises
                                    // levelCount to at least 1. For example, a levelCount of 0
                                    // becomes 1.
                                    if (returnRow == 0 && returnScreen == 14) {
                                        game.levelChoice = (byte) 1;
                                        if (game.levelChoice > game.levelCount) {
                                            game.levelCount = game.levelChoice;
                                        }
                                        exiting = true;
                                        return "start_game";
                                    }
                                    // Confirming after page 14 row 1 continues, and resets
                                    // levelChoice to 1 only when progress exists.
                                    if (returnRow == 1 && returnScreen == 14) {
                                        if (game.hasProgress) {
                                            game.levelChoice = (byte) 1;
                                        }
                                        exiting = true;
                                        return "continue";
                                    }
                                    if (returnRow == 9 && returnScreen == 1) {
                                        exiting = true;
                                        return "end";
                                    }
                                    // A confirmation opened from page 20 leads to page 4 row 2.
                                    if (returnScreen == 20) {
                                        pendingTitle = null;
                                        windowStart = (short) 0;
                                        currentPage = (short) 4;
                                        selected = (short) 2;
                                        saveState(false);
                                    }
                                    return "";
                                // Row 2 cancels and returns to the page that opened the
                                // confirmation.
                                case 2:
                                    windowStart = (short) 0;
                                    currentPage = (short) returnScreen;
                                    selected = (short) 0;
                                    pendingTitle = null;
                                    saveState(false);
                                    return "";
                                default:
                                    break;
                            }
                            break;
                        case 9:
                            switch (selected) {
                                case 0:
                                case 1:
                                    // Rows 0 and 1 record the choice in game.menuState. Row 1
                                    // starts the blue save when there is one and otherwise drops
                                    // to the page 1 return below. Row 0 opens the level list at
                                    // the last chosen level.
                                    if (selected == 0) {
                                        game.menuState = 0;
                                    } else {
                                        game.menuState = 1;
                                    }
                                    if (selected == 1) {
                                        if (game.hasBlueSave()) {
                                            exiting = true;
                                            return "start_game_blue";
                                        }
                                        break;
                                    }
                                    saveState(true);
                                    windowStart = (short) 0;
                                    currentPage = (short) 3;
                                    selected = (byte) (game.levelChoice - 1);
                                    clampWindow();
                                    return "";
                                case 2:
                                    break;
                                default:
                                    return "";
                            }
                            // Reached from row 2 and from row 1 without a blue save. It returns to
                            // page 1 with the saved cursor.
                            windowStart = (short) 0;
                            currentPage = (short) 1;
                            selected = (short) 0;
                            saveState(false);
                            return "";
                        case 14:
                            break;
                        case 15:
                            // Every row except the last opens the level list on the current
                            // levelChoice. The last row goes back to page 9.
                            if (selected < items[currentPage].length - 1) {
                                saveState(true);
                                windowStart = (short) 0;
                                currentPage = (short) 3;
                                selected = (short) (game.levelChoice - 1);
                                clampWindow();
                                return "UpDown";
                            }
                            windowStart = (short) 0;
                            currentPage = (short) 9;
                            saveState(false);
                            return "";
                        case 16:
                            break soundPage;
                        case 17:
                            if (selected >= 0 && selected <= 2) {
                                // Rows 0 to 2 show the text keyed "hl1" to "hl3" under page 1 row
                                // 7's label.
                                pendingAction = new StringBuffer().append("hl").append(selected + 1).toString();
                                pendingTitle = items[1][7];
                                saveState(true);
                                wrapMessage("");
                                windowStart = (short) 0;
                                currentPage = (short) 30;
                                refreshLayout(true, false);
                                return "";
                            }
                            if (selected == 3) {
                                windowStart = (short) 0;
                                currentPage = (short) 1;
                                selected = (short) 0;
                                saveState(false);
                            }
                            break settingsPage;
                        case 20:
                            return handleRight();
                        // Leaving the text view goes back to page 17 for "hl" texts and to page 1
                        // otherwise. It drops the lines, turns padding off for this menu and for
                        // the host, and reloads the menu background.
                        case 30:
                            game.pendingRedraw = true;
                            windowStart = (short) 0;
                            wrappedLines = null;
                            currentPage = (byte) (pendingAction.startsWith("hl") ? 17 : 1);
                            selected = (short) 0;
                            pendingTitle = null;
                            saveState(false);
                            wrapEnabled = false;
                            game.padText = false;
                            resetHighlight();
                            refreshLayout(false, true);
                            return "";
                        default:
                            return "";
                    }
                    // Page 14 actions, also reached from other rows of page 7
                    if (selected == 0) {
                        // Row 0 opens confirmation page 7. The cursor defaults to row 1 and moves
                        // to row 2 when levels exist, the intro is not skipped and there is no
                        // progress.
                        saveState(true);
                        pendingTitle = items[currentPage][selected];
                        windowStart = (short) 0;
                        returnRow = (byte) selected;
                        returnScreen = (byte) currentPage;
                        currentPage = (short) 7;
                        selected = (short) 1;
                        if (game.levelCount > 0) {
                            if (!game.skipIntro) {
                                if (!game.hasProgress) {
                                    selected = (short) 2;
                                }
                            }
                        }
                        return "";
                    }
                    if (selected == 1) {
                        saveState(true);
                        pendingTitle = items[currentPage][selected];
                        windowStart = (short) 0;
                        returnRow = (byte) selected;
                        returnScreen = (byte) currentPage;
                        currentPage = (short) 7;
                        selected = (short) 1;
                        return "";
                    }
                    // Row 2 opens the level list on the current levelChoice and asks the host for
                    // "UpDown".
                    if (selected == 2) {
                        saveState(true);
                        windowStart = (short) 0;
                        currentPage = (short) 3;
                        selected = (byte) (game.levelChoice - 1);
                        clampWindow();
                        return "UpDown";
                    }
                    if (selected == 3) {
                        windowStart = (short) 0;
                        currentPage = (short) 1;
                        saveState(false);
                        return "";
                    }
                    return "";
                }
                // Page 2 rows 0 to 3 each return a command for the host to act on, and row 4 goes
                // back to page 1.
                switch (selected) {
                    case 0:
                        return "muz_on_of_m";
                    case 1:
                        return "muz++(-)";
                    case 2:
                        return "Sound_global_on_of";
                    case 3:
                        return "vibrator_on_of";
                    case 4:
                        windowStart = (short) 0;
                        currentPage = (short) 1;
                        selected = (short) 0;
                        saveState(false);
                        return "";
                    default:
                        return "";
                }
            }
            // Page 16: row 0 toggles sound, row 1 toggles vibration and row 2 goes back to page 1.
            if (selected == 0) {
                game.toggleSound();
            }
            if (selected == 1) {
                game.toggleVibrate();
            }
            if (selected == 2) {
                windowStart = (short) 0;
                currentPage = (short) 1;
                selected = (short) 0;
                saveState(false);
            }
            return "";
        }
        // Other screens, page 0: rows 0 to 6 map to host commands, and rows 7 to 9 open
        // confirmation page 3 with the cursor on row 2 and the row remembered.
        if (currentPage == 0) {
            if (selected == 0) {
                return "exit_menu";
            }
            if (selected == 1) {
                return "muz_on_of";
            }
            if (selected == 2) {
                return "vibrator_on_of";
            }
            if (selected == 3) {
                return "dialog++(-)";
            }
            if (selected == 4) {
                return "graph++(-)";
            }
            if (selected == 5) {
                return "disp_size--";
            }
            if (selected == 6) {
                return "acs_scr";
            }
            if (selected == 7) {
                saveState(true);
                pendingTitle = items[currentPage][selected];
                windowStart = (short) 0;
                returnScreen = (byte) currentPage;
                currentPage = (short) 3;
                returnRow = (byte) selected;
                selected = (short) 2;
                return "";
            }
            if (selected == 8) {
                saveState(true);
                pendingTitle = items[currentPage][selected];
                windowStart = (short) 0;
                returnScreen = (byte) currentPage;
                currentPage = (short) 3;
                returnRow = (byte) selected;
                selected = (short) 2;
                return "";
            }
            if (selected == 9) {
                saveState(true);
                pendingTitle = items[currentPage][selected];
                windowStart = (short) 0;
                returnScreen = (byte) currentPage;
                currentPage = (short) 3;
                returnRow = (byte) selected;
                selected = (short) 2;
                return "";
            }
        }
        // Page 3 is the confirmation for those rows. Row 1 confirms and row 2 goes back.
        if (currentPage == 3) {
            switch (selected) {
                case 1:
                    // The three rows are matched by position from the end of page 0. For example,
                    // with 10 rows, row 7 starts play, row 8 saves and opens the start menu, and
                    // row 9 ends.
                    if (returnRow == items[returnScreen].length - 2 && returnScreen == 0) {
                        saveState(false);
                        if (AppHost.musicOn) {
                            AppHost.stopMusic();
                        }
                        game.saveProgress();
                        if (game.audioOn) {
                            AudioPlayer.shutdown();
                        }
                        return "open_start_menu";
                    }
                    if (returnRow == items[returnScreen].length - 3 && returnScreen == 0) {
                        saveState(false);
                        exiting = true;
                        return "start_game";
                    }
                    if (returnRow == items[returnScreen].length - 1 && returnScreen == 0) {
                        saveState(false);
                        exiting = true;
                        if (game.audioOn) {
                            AudioPlayer.shutdown();
                        }
                        return "end";
                    }
                    break;
                case 2:
                    break;
                default:
                    return "";
            }
            windowStart = (short) 0;
            currentPage = (short) returnScreen;
            selected = (short) 0;
            saveState(false);
            return "";
        }
        return "";
    }

    /**
     * Handles the command that jumps to a page's last row. On page 0 and on the sub-pages, it puts
     * the cursor on the last row and returns "SelectedEnter". Page 20 opens confirmation page 7
     * instead, with page 20 as the return page.
     */
    public final String selectCommand() {
        if (needsRedraw) {
            needsRedraw = false;
            // The first press after a paint restarts the right soft-key motion.
            rightArrowPos = gfx.createBoundedMotion(0, gfx.maxImageHeight(arrowImages[1], arrowImages[0]));
        }
        switch (currentPage) {
            case 0:
                if (screenId == "st0") {
                    // On page 0, "st0" jumps to the last row while other screens jump to row 0.
                    selected = (byte) (items[0].length - 1);
                } else {
                    selected = (short) 0;
                }
                return "SelectedEnter";
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 14:
            case 15:
            case 16:
            case 17:
                // moveUp and then moveDown run the usual skipping and window logic from the last
                // row, so windowStart and firstVisible end up set for the cursor's new row.
                selected = (byte) (items[currentPage].length - 1);
                moveUp();
                moveDown();
                return "SelectedEnter";
            case 20:
                pendingTitle = items[8][0];
                windowStart = (short) 0;
                returnScreen = (byte) currentPage;
                currentPage = (short) 7;
                selected = (short) 1;
                return "";
            case 30:
                return "";
            default:
                return "";
        }
    }

    /**
     * Returns decrement commands for the adjustable rows: page 0 rows 3 to 6 on "st1", and page 2
     * row 1 on "st0". On page 30 it scrolls the text back three steps.
     */
    public final String handleLeft() {
        if (message != null) {
            return "";
        }
        switch (currentPage) {
            case 0:
                if (selected == 4 && screenId == "st1") {
                    return "graph--";
                }
                if (selected == 6 && screenId == "st1") {
                    return "acs_scr--";
                }
                if (selected == 3 && screenId == "st1") {
                    return "dialog--";
                }
                if (selected == 5 && screenId == "st1") {
                    return "disp_size--";
                }
                return "";
            case 2:
                if (selected == 1 && screenId == "st0") {
                    return "muz--";
                }
                return "";
            case 30:
                moveUp();
                moveUp();
                moveUp();
                return "";
            default:
                return "";
        }
    }

    /**
     * Returns increment commands for the same rows that handleLeft decrements. On page 30 it
     * scrolls the text forward three steps. handleFire also calls it for page 20.
     */
    public final String handleRight() {
        if (message != null) {
            return "";
        }
        switch (currentPage) {
            case 0:
                if (selected == 4 && screenId == "st1") {
                    return "graph++";
                }
                if (selected == 6 && screenId == "st1") {
                    return "acs_scr++";
                }
                if (selected == 3 && screenId == "st1") {
                    return "dialog++";
                }
                if (selected == 5 && screenId == "st1") {
                    return "disp_size++";
                }
                return "";
            case 2:
                if (selected == 1 && screenId == "st0") {
                    return "muz++";
                }
                return "";
            case 30:
                moveDown();
                moveDown();
                moveDown();
                return "";
            default:
                return "";
        }
    }

    /**
     * Moves the cursor to the previous non-hidden row, wrapping to the last row, and updates the
     * window the same way moveDown does. On page 30 it scrolls the text back instead.
     */
    public final void moveUp() {
        if (message != null) {
            return;
        }
        if (currentPage == 30) {
            game.autoScroll = false;
            RenderUtil.advanceMotion(scrollBar, -1);
            return;
        }
        resetHighlight();
        short menuRows = (short) (visibleCount < items[currentPage].length ? visibleCount : items[currentPage].length);
        // Wrapping starts from row 1 when row 0 is a header, because the cursor can never rest on
        // the header.
        boolean wrapWithMarker = items[currentPage][0].equals("!") ? selected == 1 : selected == 0;
        selected = (short) (wrapWithMarker ? items[currentPage].length - 1 : selected - 1);
        // Each step back that goes below 0 wraps to the last row again.
        while (items[currentPage][selected].equals("!!!") && items[currentPage].length > selected) {
            selected = (short) (selected - 1);
            if (selected < 0) {
                selected = (byte) (items[currentPage].length - 1);
            }
        }
        byte hiddenBefore = (byte) 0;
        for (byte i = (byte) 0; i < selected; i = (byte) (i + 1)) {
            if (items[currentPage][i].equals("!!!")) {
                hiddenBefore = (byte) (hiddenBefore + 1);
            }
        }
        if (selected == items[currentPage].length - 1) {
            // Wrapping to the last row puts the window at the end, less the hidden rows. For
            // example, 12 rows, a window of 8 and one hidden row give windowStart 3.
            windowStart = (short) ((items[currentPage].length - menuRows) - hiddenBefore);
        } else if (selected < windowStart) {
            windowStart = (short) selected;
        }
        clampWindow();
    }

    /**
     * Saves or restores the cursor and window start of the current page. Pages numbered at or past
     * items.length, such as the text page 30, are neither saved nor restored. Values are stored as
     * bytes, so a row index above 127 would come back negative. Saving is done on leaving a page,
     * so the next page's window starts at its top.
     */
    private void saveState(boolean saving) {
        if (currentPage < items.length) {
            if (saving) {
                savedCursors[currentPage] = (byte) selected;
                savedScrollOffsets[currentPage] = (byte) windowStart;
                firstVisible = 0;
                return;
            }
            selected = (short) savedCursors[currentPage];
            windowStart = (short) savedScrollOffsets[currentPage];
            // Restoring also sets firstVisible, so the next paint draws the restored window.
            firstVisible = windowStart;
        }
    }

    /**
     * Stops all audio and raises the host's recordsOpen flag. The page and the cursor are left
     * unchanged.
     */
    private final void openRecords() {
        AudioPlayer.stopAll();
        game.recordsOpen = true;
    }

    /**
     * Asks the platform to open game.url through platformRequest. It returns false when the
     * request is accepted, after marking the link unavailable, and true when the request throws.
     */
    private final boolean openUrl() {
        try {
            NET_Lizard.instance.platformRequest(game.url);
            game.linkAvailable = false;
            return false;
        } catch (Exception ex) {
            return true;
        }
    }
}
