/*
 * Builds the browser's own menu pages (start page, sub menu, settings, preferences, bookmark
 * editor, window, page and recent lists, info, credits and key help) as trees of layout elements.
 * Every builder follows one order: set screenType, the two soft keys and the title, call
 * newMenuList for a fresh frame and render state, append elements through the add helpers, then
 * call display.resetState and often display.pageDown. The helpers share the one RenderState, and
 * builders change it between adds (bold, scroll, tab index, alignment, colour), so later items
 * take whatever settings are left on it. The superclass constructor runs build, which picks the
 * start page or the sub menu, and the other builders replace that frame when called later. Clicks
 * and selections reach the elements as TaggedValue messages of kind 12.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Passes menu kind 3 to BaseScreen, so getTitle never uses the frame label: it returns the text
 * last given to setTitle, falling back to the constructor title.
 */
final class MenuScreen extends BaseScreen {
    
    
    /**
     * Reports the shared GameCanvas.ready flag, so every MenuScreen gives the same answer at a
     * given moment, whatever its own frame holds.
     */
    public final boolean isReady() {
        return GameCanvas.ready;
    }

    /**
     * The BaseScreen constructor registers this screen as the owner's display and then calls
     * build, so a first frame exists as soon as construction returns.
     */
    protected MenuScreen(String title, PageView owner) {
        super(title, owner, 3);
    }
    
    /**
     * Decided once, at construction, from GameCanvas.startPage; any other builder called later
     * discards this frame and builds a new one.
     */
    protected final void build() {
        if (GameCanvas.startPage) {
            buildMainScreen();
        } else {
            buildSubMenu();
        }
    }
    
    /**
     * Starts a new frame and returns the render state used to fill it.
     */
    private final RenderState newMenuList() {
        // Each call replaces the previous frame: setDisplay also points root at the new
        // FrameHandler, so elements added by an earlier builder are no longer reached from this
        // screen.
        RenderState state = new RenderState();
        setDisplay(new FrameHandler(this, ""));
        // The document gets the same state object that is returned, and every helper hands that
        // object to the items it creates.
        display.document = new DisplayItem(display, state);
        return state;
    }
    
    /**
     * Adds a text item.
     */
    private final PlainText addTextItem(String text, boolean newline, RenderState state) {
        PlainText item;
        (item = new PlainText(text, display.document, state, 0)).setEndsWithNewline(newline);
        display.document.addChild(item);
        return item;
    }
    
    /**
     * Adds a separator line.
     */
    private final void addSeparator(RenderState state) {
        Divider divider = new Divider(display.document, state);
        display.document.addChild(divider);
    }

    /**
     * Adds an editable text field.
     */
    private final FormItem addTextField(String text, RenderState state, int width, String constraints) {
        // The width -1 reserves nothing; the numeric preference fields pass 10, and constraints go
        // through unchanged ("" for free text, "BB" for addresses, "*N" for the numeric settings).
        FormItem field;
        (field = new FormItem(display.document, state, "", text, 
                -318183476, true, constraints, 255, false, false, true, 0, false, true, -1, null))
                .setAutoAdvance(true);
        if (width != -1) {
            field.reserveWidth(width);
        }
        field.setEndsWithNewline(true);
        display.document.addChild(field);
        return field;
    }
    
    /**
     * Adds a check box or radio button with a label.
     */
    private final FormItem addToggleField(boolean checked, boolean standalone, String label, RenderState state, String group) {
        // Options of one setting share the group string and pass standalone as false: colorMode
        // uses "5", retrievalMode "1" and connectionMode "2". Standalone flags pass "" and true.
        FormItem toggle;
        (toggle = new FormItem(display.document, state, group, "", 
                -2132285880, false, "*M", 550, standalone, checked, false, 0, true, true, 1, null))
                .addChild(new PlainText(label, toggle, toggle.style, toggle.index));
        // The label child is built from the toggle's own style and index rather than from the
        // passed state.
        toggle.setEndsWithNewline(true);
        display.document.addChild(toggle);
        return toggle;
    }
    
    /**
     * Adds an image.
     */
    private final TextField addImage(Image image, RenderState state) {
        TextField item;
        (item = new TextField(new Sprite(image, 0, 0), display.document, state, null, 0)).setEndsWithNewline(true);
        display.document.addChild(item);
        return item;
    }
    
    /**
     * Adds a link with the given text and target.
     */
    private final LinkItem addLink(String text, String url, RenderState state, boolean present) {
        // With present false the link alone gets alignMode 0 and the offset shifted; both are put
        // back once it is built.
        int align = state.alignMode;
        if (!present) {
            state.alignMode = 0;
            state.shiftUnderline(-1);
        }
        // The colour is swapped before the link is constructed, so the link and its text are
        // created while 13209 is set; the swap back to 0 comes only after both exist.
        state.swapTextColor(13209);
        LinkItem link;
        (link = new LinkItem(display.document, url, state, "", 0)).addChild(new PlainText(text, link, state, 0));
        if (!present) {
            state.alignMode = align;
            state.shiftUnderline(1);
        }
        // Colour returns to 0, not to the colour set before, so any earlier swapTextColor ends at the
        // first link.
        state.swapTextColor(0);
        link.setEndsWithNewline(true);
        display.document.addChild(link);
        return link;
    }
  
    
    // list of the open windows, newest first
    protected final void buildWindowList() {
        // Window entries link to targets "d:" plus the index, and the select key acts on the
        // chosen entry.
        screenType = 13;
        setTitle(GameCanvas.loadString(131));
        leftKey = GameCanvas.selectKey;
        rightKey = GameCanvas.emptyKey;
        
        RenderState state = newMenuList();
        
        // With no windows, or a null list, the frame stays empty: only the title and keys are set,
        // and no blank trailing item is added.
        if (WindowManager.windows != null && WindowManager.windows.size() > 0) {
            int count = WindowManager.windows.size();
            state.tabIndex = 7;
            state.alignMode = 0;
            // Walks from the last index down, so the newest window comes first. With three windows
            // the order is 2, 1, 0. The target "d:"+index still carries each window's own index.
            for (int index = count - 1; index >= 0; index--) {
                FileTransfer transfer = WindowManager.getWindow(index);
                // The last argument is 10 plus the transfer's state, so a transfer in state 2
                // gives 12.
                IconAlertScreen entry = new IconAlertScreen(transfer.fileName, display.document, "d:"+index, state, 96, 10+transfer.getState());
                display.document.addChild(entry);
            }
            // A blank item with a newline closes the list after its last entry.
            addTextItem("", true, state);
        }
        // Every builder ends with resetState once all children are added; adding elements after it
        // would leave them out of the reset.
        display.resetState();
    }
    
    protected final void buildInputScreen() {
        screenType = 10;
        setTitle(GameCanvas.loadString(21));
        leftKey = GameCanvas.optionsKey;
        rightKey = GameCanvas.emptyKey;
        
        RenderState state = newMenuList();
        
        // This scroll shift stays on the state, so both text items and the input field below are
        // created with it.
        state.shiftScrollA(3);
        addTextItem("  "+GameCanvas.loadString(22), true, state);

        addTextItem("  "+GameCanvas.loadString(23), true, state);

        addTextField("", state, -1, "");
        

        display.resetState();
        // The frame is paged down only after resetState, here and in the other builders that call
        // it.
        display.pageDown();
    }
    
    
    /**
     * The parameter title is the value shown under the label of string 26, while the screen's own
     * title is string 24.
     */
    protected final void buildInfoScreen(final String title,final String url,final int size) {
        screenType = 10;
        setTitle(GameCanvas.loadString(24));
        leftKey = GameCanvas.emptyKey;
        rightKey = GameCanvas.emptyKey;
        
        RenderState state = newMenuList();
        
        // Each label is made bold one step and the step is undone before its value, so
        // the pairs leave the state balanced.
        state.shiftPadTop(3);
        state.shiftBold(1);
        addTextItem(GameCanvas.loadString(25), true, state);
        addSeparator(state);
        addTextItem(GameCanvas.loadString(26)+ ": ", false, state);
        // Removing bold before the value keeps the value plain; without the -1 every later label
        // and value would stay bold.
        state.shiftBold(-1);
        addTextItem(title, true, state);
        
        state.shiftBold(1);
        addTextItem(GameCanvas.loadString(27)+ ": ", true, state);
        state.shiftBold(-1);
        addTextItem(url, true, state);
        
        state.shiftBold(1);
        addTextItem(GameCanvas.loadString(28)+ ": ", false, state);
        state.shiftBold(-1);
        // The size is shown in units, e.g. 2048 gives "2 KB".
        addTextItem(formatSize(size), true, state);
        
        display.resetState();
    }
    
    
    // credits with version and traffic counters
    protected final void buildCreditsScreen() {
        screenType = 9;
        leftKey = GameCanvas.emptyKey;
        rightKey = GameCanvas.emptyKey;
        
        setTitle(GameCanvas.loadString(29));
        
        RenderState state = newMenuList();
        
        // The logo sits inside a TreeLayout group, which at layout time moves the boxes of its
        // descendants by half the free width on lines narrower than the given width.
        ComponentGroup creditGroup = new TreeLayout(display.document, state, 0);
        TextField logo = new TextField(
                new Sprite(GameCanvas.loadImage((byte) 4), 0, 0), display.document, state, null, 0);
        logo.setEndsWithNewline(true);
        creditGroup.addChild(logo);
        display.document.addChild(creditGroup);
        addTextItem("TSunami cn V1.2.5, 20080510", true, state);
        addTextItem("Copyright (c) 2005-2008 Examplesoft, All rights reserved.\n--------------------\n\u041f\u0435\u0440\u0435\u0432\u0451\u043b: jdoe",
                true, state);
        addTextItem("",true,state);
        state.shiftBold(1);
        addTextItem(GameCanvas.loadString(30)+ " ", false, state);
        state.shiftBold(-1);
        // The totals come from CachingHttpLoader's counters and are read once here, so the screen
        // shows them as they were when it was built.
        addTextItem(formatSize(CachingHttpLoader.totalBytesReceived), true,state);
        state.shiftBold(1);
        addTextItem(GameCanvas.loadString(31)+ " ", false, state);
        state.shiftBold(-1);
        // This value ends with a space and no newline, so the link added next follows on the same
        // line.
        addTextItem(formatSize(CachingHttpLoader.sessionBytes) + " ", false,state);
        // With present false, addLink sets alignMode to 0 for this link alone and restores it
        // afterwards.
        addLink("[" +
                GameCanvas.loadString(32) + "]", "o:108",
                state, false);
                display.resetState();
                display.pageDown();
    }
    
    // key help
    protected final void buildKeysScreen() {
        screenType = 8;
        leftKey = GameCanvas.emptyKey;
        rightKey = GameCanvas.emptyKey;
        
        setTitle(GameCanvas.loadString(33));
        
        RenderState state = newMenuList();
        
        // The whole key list is one text item, with a line break between entries; the first line
        // depends on whether the canvas reports pointer events.
        addTextItem(GameCanvas.loadString(118) +
                "." + GameCanvas.loadString(118) +
                ": " + (TSunami.gameCanvas.hasPointerEvents() ?
                    GameCanvas.loadString(42) : GameCanvas.loadString(119)) + "\n" +
                "#." + GameCanvas.loadString(153) +
                ": " + GameCanvas.loadString(150) + "\n" +
                "#." + GameCanvas.loadString(154) +
                ": " + GameCanvas.loadString(140) + "\n" +
                "#.1: " + GameCanvas.loadString(136) + "\n" +
                "#.2: " + GameCanvas.loadString(137) + "\n" +
                "#.3: " + GameCanvas.loadString(160) + "\n" +
                "#.4: " + GameCanvas.loadString(138) + "\n" + 
                "#.5: " + GameCanvas.loadString(37) + "\n" +
                "#.6: " + GameCanvas.loadString(24) + "\n" +
                "#.7: " + GameCanvas.loadString(38) + "\n" +
                "#.8: " + GameCanvas.loadString(39) + "\n" +
                "#.9: " + GameCanvas.loadString(161) + "\n" +
                "#.0: " + GameCanvas.loadString(40) + "\n" +
                "#.#: " + GameCanvas.loadString(41) + "\n" +
                "*.*: " + GameCanvas.loadString(42)
                ,false, state);
        display.resetState();
    }
    
    
   
    // the sub menu under its own title
    protected final void buildSubMenuPage() {
        // Order matters: buildSubMenu sets leftKey and the title, and the next lines override
        // both.
        buildSubMenu();
        leftKey = GameCanvas.emptyKey;
        setTitle(GameCanvas.loadString(43));
        // buildSubMenu has already paged down; this second call runs after the title and left key
        // are replaced.
        display.pageDown();
    }
    
    
    
    
    /**
     * The four links carry "o:" targets; present is true, so they keep the alignment and underline
     * settings already on the state.
     */
    protected final void buildSettingsMenu() {
        screenType = 6;
        leftKey = GameCanvas.emptyKey;
        rightKey = GameCanvas.emptyKey;
        
        setTitle(GameCanvas.loadString(44));
        
        RenderState state = newMenuList();
        
        state.shiftScrollA(3);
        addLink(GameCanvas.loadString(43), "o:7",
                state, true);
        addLink(GameCanvas.loadString(199), "o:81",
                state, true);
        addLink(GameCanvas.loadString(33), "o:8",
                state, true);
        addLink(GameCanvas.loadString(29), "o:9",
                state, true);
        display.resetState();
        display.pageDown();
    }
    
    
    // bookmark editor: a name; type 1 (a bookmark) also asks for the address and the start page flag
    protected final void buildBookmarkEditor(int type) {
        // screenType 5 is set even though the fields below differ with type.
        this.screenType = 5;
        
        leftKey = GameCanvas.menuCommandBack;
        rightKey = GameCanvas.menuCommandNext;
        // Any nonzero type gets the second title, but only type 1 adds the address and start page
        // fields.
        if (type == 0)
            setTitle(GameCanvas.loadString(189));
        else
            setTitle(GameCanvas.loadString(137));
        
        RenderState state = newMenuList();
        
        state.shiftBold(1);
        addTextItem(" "+GameCanvas.loadString(26), true, state);
        state.shiftBold(-1);
        addSeparator(state);
        state.shiftScrollA(3);
        
        // The name field is filled from editName, so callers must set it before building.
        addTextField(TSunami.gameCanvas.editName, state, -1, "");
        
        if (type == 1) {
            state.shiftBold(1);
            addTextItem(" "+GameCanvas.loadString(27), true, state);
            state.shiftBold(-1);
            addSeparator(state);
            
            // The address gets the same "BB" constraint as the address field on the start page.
            addTextField(TSunami.gameCanvas.editUrl, state, -1, "BB");
            
            addToggleField(TSunami.gameCanvas.editOnStartPage, true,
                    GameCanvas.loadString(45), state, "");
            
            // The grey colour is not swapped back here, but it is the last item, and the next
            // builder starts with a fresh state from newMenuList.
            state.swapTextColor(8421504);
            addTextItem(GameCanvas.loadString(46), false, state);
            
        }
        
        display.resetState();
        display.pageDown();
    }
    
    
    // preferences form
    protected final void buildPreferencesScreen() {
        this.screenType = 3;
        
        leftKey = GameCanvas.menuCommandBack;
        rightKey = GameCanvas.emptyKey;
        
        setTitle(GameCanvas.loadString(39));
       
        RenderState state = newMenuList();
        
        state.shiftBold(1);
        addTextItem(GameCanvas.loadString(47), true, state);
        state.shiftBold(-1);
        // Each separator is built with tabIndex -3, and tabIndex is set back to 3 straight after,
        // so the following toggles and fields are made with 3.
        state.tabIndex = -3;
        addSeparator(state);
        state.tabIndex = 3;
        addToggleField(ImageLoader.enabled, true,
                GameCanvas.loadString(48), state, "");
        addToggleField(GameCanvas.optionEnabled, true,
                GameCanvas.loadString(49), state, "");
        
        state.shiftBold(1);
        addTextItem(GameCanvas.loadString(145), true, state);
        state.shiftBold(-1);
        state.tabIndex = -3;
        addSeparator(state);
        state.tabIndex = 3;
        // Exactly one of the three options starts checked when colorMode is 0, 1 or 2; with any
        // other value none is checked.
        addToggleField(GameCanvas.colorMode == 0, false,
                GameCanvas.loadString(146), state, "5");
        addToggleField(GameCanvas.colorMode == 1, false,
                GameCanvas.loadString(147), state, "5");
        addToggleField(GameCanvas.colorMode == 2, false,
                GameCanvas.loadString(148), state, "5");
        
        state.shiftBold(1);
        addTextItem(GameCanvas.loadString(156), true, state);
        state.shiftBold(-1);
        state.tabIndex = -3;
        addSeparator(state);
        state.tabIndex = 3;
        addTextItem(GameCanvas.loadString(157), true, state);
        // The number is turned into text for the field, e.g. a lineLimit of 40 shows "40"; the
        // reserved width is 10.
        addTextField(""+GameCanvas.lineLimit, state, 10, "*N");
        addTextItem(GameCanvas.loadString(158), true, state);
        addTextField(""+GameCanvas.pageSize, state, 10, "*N");
        
        addToggleField(GameCanvas.autoSave, true,
                GameCanvas.loadString(159), state, "");
        
        state.shiftBold(1);
        addTextItem(GameCanvas.loadString(68), true, state);
        state.shiftBold(-1);
        state.tabIndex = -3;
        addSeparator(state);
        state.tabIndex = 3;
        addToggleField(CachingHttpLoader.useCache, true,
                GameCanvas.loadString(50), state, "");
        addToggleField(CachingHttpLoader.saveToCache, true,
                GameCanvas.loadString(51), state, "");
        addTextItem(GameCanvas.loadString(162), true, state);
        addTextField(""+CachingHttpLoader.cacheLimit, state, 10, "*N");
        // After this link the text colour is 0 again, whatever it was before addLink.
        addLink(GameCanvas.loadString(120), "o:91", state, false);
        
        state.shiftBold(1);
        addTextItem(GameCanvas.loadString(69), true, state);
        state.shiftBold(-1);
        state.tabIndex = -3;
        addSeparator(state);
        state.tabIndex = 3;
        
        // retrieval mode
        addToggleField(CachingHttpLoader.retrievalMode == 0, false,
                GameCanvas.loadString(52), state, "1");
        addToggleField(CachingHttpLoader.retrievalMode == 1, false,
                GameCanvas.loadString(53), state, "1");
        
        addToggleField(CachingHttpLoader.useProxy, true,
                GameCanvas.loadString(151), state, "");
        addToggleField(GameCanvas.showBorder, true,
                GameCanvas.loadString(196), state, "");
        
        // The hint is grey, and the colour is set back to 0 right after so the next section's
        // header is not grey.
        state.swapTextColor(8421504);
        addTextItem(GameCanvas.loadString(152), true, state);
        state.swapTextColor(0);
        
        state.shiftBold(1);
        addTextItem(GameCanvas.loadString(70), true, state);
        state.shiftBold(-1);
        state.tabIndex = -3;
        addSeparator(state);
        state.tabIndex = 3;
        // connection type
        addToggleField(CachingHttpLoader.connectionMode == 0, false,
                "Http", state, "2");
        addToggleField(CachingHttpLoader.connectionMode == 1, false,
                "Socket", state, "2");
        
        state.shiftBold(1);
        addTextItem(GameCanvas.loadString(122), true, state);
        state.shiftBold(-1);
        state.tabIndex = -3;
        addSeparator(state);
        state.tabIndex = 3;
        addToggleField(CachingHttpLoader.useCookies, true,
                GameCanvas.loadString(121), state, "");
        addLink(GameCanvas.loadString(123), "o:92" , state, false);
        state.shiftBold(1);
        addTextItem(GameCanvas.loadString(182), true, state);
        state.shiftBold(-1);
        state.tabIndex = -3;
        // Unlike the other sections, tabIndex is not set back to 3 after this separator, so the
        // folder field below is created with -3.
        addSeparator(state);
        
        LayoutElement folderField;
        (folderField = new FormItem(
                display.document, state, "",
                GameCanvas.filePrefix,
                -375382907, true, "255M", 255, false, false, true, 0, false, true, -1, null)).setActive(true);
        folderField.setEndsWithNewline(true);
        display.document.addChild(folderField);

        display.resetState();
        display.pageDown();
    }
    
    
    
    
    
    
    // list of the open pages
    protected final void buildPageList() {
        screenType = 12;
        leftKey = GameCanvas.pagesCommand;
        rightKey = GameCanvas.emptyKey;
        setTitle(GameCanvas.loadString(141));
        
        RenderState state = newMenuList();
        
        int i = 0;
        state.tabIndex = 7;
        state.alignMode = 0;
        // The loop starts at 1, so page 0 never gets an entry; with pageCount of 1 or less only
        // the blank trailing item is added.
        for (i = 1; i < TSunami.gameCanvas.pageCount; i++) {
            String title = null;
            String pageTitle;
            // A null or empty page title falls back to string 115, so every entry has a visible
            // label.
            if ((pageTitle = TSunami.gameCanvas.pages[i].getTitle()) != null && pageTitle.length() > 0)
                title = pageTitle;
            else
                title = GameCanvas.loadString(115);
            // The target "b:" plus the page index lets a selection name the page, e.g. "b:2" for
            // the third page.
            IconAlertScreen entry = new IconAlertScreen(title, display.document, "b:"+i, state,
                    96, 7);
            display.document.addChild(entry);
        }
        
        addTextItem("", true, state);
        
        display.resetState();
    }
    
    protected final void buildRecentScreen() {
        screenType = 1;
        leftKey = GameCanvas.deleteCommand;
        rightKey = GameCanvas.emptyKey;
        setTitle(GameCanvas.loadString(37));
        RenderState state = newMenuList();
        // Passes false where the start page passes true for the same recent list.
        GameCanvas.addRecentItems(display, state, false);
        display.resetState();
    }
    
    protected final void buildItemList(final Vector items, int screen) {
        // The caller's screen value becomes screenType, so one builder serves several list kinds.
        screenType = screen;
        leftKey = GameCanvas.menuCommandOk;
        rightKey = GameCanvas.emptyKey;
        setTitle(GameCanvas.loadString(137));
        RenderState state = newMenuList();
        state.tabIndex = 7;
        state.alignMode = 0;
        TSunami.gameCanvas.addItems(items, display, state, false, 0);
        addTextItem("", true, state);
        display.resetState();
    }
    
    // start page
    protected final void buildMainScreen() {
        screenType = 0;
        leftKey = GameCanvas.newPageCommand;
        rightKey = GameCanvas.emptyKey;
        setTitle("TSunami");
        RenderState state = newMenuList();
        
        state.tabIndex = 3;
        addImage(GameCanvas.logoImage, state);
        state.shiftScrollA(3);
        // The address field starts with "wap." and uses the same "BB" constraints as the bookmark
        // editor's address field.
        addTextField("wap.", state, -1, "BB");
        
        state.tabIndex = -3;
        addSeparator(state);
        state.tabIndex = 3;
        addImage(GameCanvas.iconImage, state);
        addTextField(GameCanvas.loadString(54), state, -1, ""); 
        
        state.tabIndex = -3;
        // This cancels the +3 made before the address field, so the separator and entries below
        // are built with the scroll value restored.
        state.shiftScrollA(-3);
        addSeparator(state);
        
        state.tabIndex = 7;
        state.alignMode = 0;
        IconAlertScreen entry = new IconAlertScreen(GameCanvas.loadString(55),
                display.document, TextUtil.unmaskString(GameCanvas.loadString(169)), state,
                96, 1);
        display.document.addChild(entry);
        entry = new IconAlertScreen(GameCanvas.loadString(56),
                display.document, 
                "http://wap.example/fbm.php",
                state,
                96, 2);
        display.document.addChild(entry);
        entry = new IconAlertScreen(GameCanvas.loadString(57), 
                display.document, 
                "o:11",
                state, 96, 3);
        display.document.addChild(entry);
        
        state.tabIndex = -3;
        state.shiftScrollA(3);
        state.shiftBold(1);
        // The bold step is undone right after the link, so the favourites listed next are plain.
        addLink((GameCanvas.loadString(137) + "..."), "o:4", state, false);
        state.shiftBold(-1);
        
        addSeparator(state);
        state.shiftScrollA(-3);
        
        state.tabIndex = 7;
        state.alignMode = 0;
        // The favourites go in with tabIndex 7 and alignMode 0, the same settings the window and
        // page lists use for their entries.
        TSunami.gameCanvas.addItems(GameCanvas.favorites, display, state, true, 0);
        
        state.shiftScrollA(3);
        state.shiftBold(1);
        addLink((GameCanvas.loadString(37) + "..."), "o:1", state, false);
        state.shiftBold(-1);
        
        state.tabIndex = -3;
        addSeparator(state);
        
        state.shiftScrollA(-3);
        // The recent items are added after the scroll shift is undone, and the blank item after
        // them closes the page.
        GameCanvas.addRecentItems(display, state, true);
        
        addTextItem("", true, state);
       
        display.resetState();
        display.pageDown();
    }
    
    // sub menu with device information
    protected final void buildSubMenu() {
        // Sets the left key and the title that buildSubMenuPage overrides after calling this
        // method.
        screenType = 2;
        leftKey = GameCanvas.subMenuKey;
        rightKey = GameCanvas.emptyKey;
        
        setTitle("TSunami");
        
        RenderState state = newMenuList();
        
        addTextItem(GameCanvas.loadString(59), true, state);
        
        state.shiftBold(1);
        addTextItem(GameCanvas.loadString(61), true, state);
        state.shiftBold(-1);
        
        addSeparator(state);
        addTextItem(GameCanvas.loadString(60), true, state);
        addLink(GameCanvas.loadString(66), "o:80", state, true);
        
        state.shiftBold(1);
        addTextItem(GameCanvas.loadString(62), true, state);
        state.shiftBold(-1);
        
        addSeparator(state);
        addTextItem(GameCanvas.loadString(63), true, state);
        addTextItem(GameCanvas.loadString(67), true, state);
        addTextItem(GameCanvas.loadString(64), true, state);
        // Loaded string 65 is formatted with the unmasked text of string 168.
        addTextItem(GameCanvas.formatString(
                65, TextUtil.unmaskString(GameCanvas.loadString(168))), true, state);
        
        display.resetState();
        display.pageDown();
    }
    
    /**
     * Each step drops 10 bits, rounding down: 1536 gives "1 KB" and 5000000 gives 4882 then "4
     * MB". Negative input stays in the first branch, e.g. -5 gives "-5 B", and since GB is the
     * largest unit 1 TB gives "1024 GB".
     */
    private static String formatSize(long num) {
        if (num < 1024) {
            return num + " B"; // bytes
        }
        num = num >> 10; // kilos
        if (num < 1024) {
            return num + " KB";
        }
        num = num >> 10; // megs
        if (num < 1024) {
            return num + " MB";
        }
        String val = String.valueOf((num >> 10)); // gigs
        return val + " GB";
    }
    
    
    protected final void selectElement(LayoutElement selected, int x, int y) {
        // The old node is read before the switch, so propagateChange reaches the element that lost
        // the selection, with the click coordinates.
        if (display.getCurrentNode() != selected && selected.isSelected()) {
            LayoutElement currentNode = display.getCurrentNode();
            display.setCurrentNode(selected);
            currentNode.propagateChange(x, y);
        }
        // The click message goes to the selected element every time, even when the selection did
        // not change, and carries the point as x, y with zero width and height.
        TaggedValue click = new TaggedValue(12);
        click.setPayload(new Point(x, y, 0, 0));
        selected.resolve(click);
    }
    

    protected final boolean click(int x, int y) {
        // Hold handling runs only for points the owner contains.
        if (owner.contains(x, y)) {
            // Hold handling runs only for points inside the owner, but the message to root and the
            // true result follow for every point.
            owner.handleHold(x, y);
        }
        root.resolve(new TaggedValue(12));
        // Every click is reported as handled.
        return true;
    }
}
