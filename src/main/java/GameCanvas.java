/*
 * Runs the browser's single full-screen canvas. attach must run first: it loads the shared fonts,
 * palette, blank placeholder images, string table and saved settings that the constructor reads to
 * build the soft keys, bars and colour ramps. The first run call shows the canvas, builds the
 * first screens and starts the clock, the backlight and the input worker. Key, pointer, hold and
 * editor events are queued on the event thread by enqueue and handled one at a time by
 * processInput, which sends each to a pending '#' shortcut, the open menus, the overlay, the
 * address bar or the page, in that order. Menu items and shortcuts all end in runItem, keyed by
 * string-table index, while settings, history and bookmarks each live in one record-store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The application's single main canvas. It holds the string table, fonts, palette, images and
 * settings (statics set up by {@link #attach(TSunami)}), the open pages (page 0 is the menu
 * screen, pages 1.. are browser pages), the soft key bar, the pop-up menus and dialogs, and it
 * dispatches key and pointer input.
 *
 * <p>Input is queued by the event thread and handled by one input worker thread, so a handler may
 * block in {@link #showDialog} while the user answers the dialog: a blocked worker hands the queue
 * to a new worker. Painting stays on the event thread.</p>
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {

    // ------------------------------------------------------------------
    // Statics: strings, fonts, colours, images
    // ------------------------------------------------------------------

    /** The string table, line n of "/strings.txt" is entry n. */
    private static String[] strings = new String[0];

    /** The user interface font. */
    public static Font normalFont;
    /** Dialog title font. */
    public static Font boldFont;
    /** Font last set by applyFont or setDefaultFont; measures fontHeight/stringWidth/charWidth. */
    public static Font currentFont;

    /** Current page background colour. */
    public static int defaultColor = 0xFFFFFF;
    /** "No colour set" sentinel. */
    public static int blackColor = 0x000000;
    /** User interface colours (soft keys, scroll bar, progress bars, bars). */
    public static int[] palette;
    /** Colour scheme flags, set from colorMode. */
    public static boolean inverted;
    /**
     * Both flags are recomputed from colorMode at the end of loadSettings and in readPreferences,
     * so a value set directly lasts only until one of those runs.
     */
    public static boolean highContrast;
    /** Colour scheme chosen on the preferences screen: 0 normal, 1 inverted, 2 high contrast. */
    public static int colorMode;
    /** Width of the scroll bar. */
    public static int scrollBarWidth = 8;

    /** Placeholder images. */
    public static Image logoImage;
    /**
     * Like the other placeholders, each is a blank mutable image that attach creates at a fixed
     * size. The icons are 16 by 16, the logo 120 by 32, the cursor 9 by 13, the file, folder and
     * root icons 12 by 12, and the four state images 10 by 10.
     */
    public static Image iconImage;
    public static Image iconImage1;
    public static Image iconImage2;
    public static Image iconImage3;
    public static Image iconImage7;
    public static Image iconImage8;
    public static Image[] iconImages;
    public static Image cursorImage;
    public static Image fileIcon;
    public static Image folderIcon;
    public static Image rootIcon;
    public static Image[] stateImages;

    // ------------------------------------------------------------------
    // Statics: soft keys
    // ------------------------------------------------------------------

    public static SoftKey emptyKey;
    /**
     * These keys are created once in the constructor. commandAction tells them apart by object
     * identity, so a handler only fires for these exact instances, never for another SoftKey that
     * has the same label.
     */
    public static SoftKey selectKey;
    public static SoftKey optionsKey;
    public static SoftKey menuCommandBack;
    public static SoftKey menuCommandNext;
    public static SoftKey menuCommandOk;
    public static SoftKey newPageCommand;
    public static SoftKey pagesCommand;
    public static SoftKey deleteCommand;
    /**
     * It has the same label string as menuCommandNext, but commandAction compares identity, so the
     * two stay separate. Next saves the bookmark editor, while this key sets startPage, saves the
     * settings and opens the main screen.
     */
    public static SoftKey subMenuKey;
    /** Replaces menuCommandBack on the address bar once text was typed. */
    public static SoftKey goSoftKey;
    /** Replaces the right soft key while a version check or connection test runs: stops it. */
    public static SoftKey cancelKey;
    /** The hardware soft key being held, drawn pressed. */
    public static SoftKey activeKey;

    // ------------------------------------------------------------------
    // Statics: state and settings
    // ------------------------------------------------------------------

    /** Set when another Displayable took the screen; the next startApp shows the canvas again. */
    public static boolean needsRedisplay;
    /** Set once the first screens are built. */
    public static boolean ready;
    /** true: start page, false: the welcome page (first start). */
    public static boolean startPage = false;
    public static boolean settingsSaved;
    /** Preferences. */
    public static boolean autoSave = true;
    /**
     * These preferences are written and read back in the exact order used by saveSettings and
     * loadSettings. readPreferences fills most of them from the preferences form.
     */
    public static boolean optionEnabled = true;
    /**
     * rememberUrl also uses this as the most visited addresses kept, at least 1.
     */
    public static int lineLimit = 10;
    /**
     * addRecentItems shows at most this many history links on the start page.
     */
    public static int pageSize = 5;
    public static boolean showBorder;
    /** Full screen: no title bar. */
    public static boolean showAlternate;
    public static int displayMode;
    public static boolean offlineMode;
    public static boolean use24HourClock = true;
    public static int backlightMode;
    /**
     * This is in seconds. When it is 0, setBacklight starts no timer.
     */
    public static int lightDuration = 30;
    public static int lightLevel = 100;
    public static boolean useNokiaLights;
    public static boolean acceleratedScrolling = true;
    public static int alignFlag;
    public static String filePrefix = "file:///root1/";
    /**
     * attach fills this from the microedition.platform system property and leaves it empty when
     * that property is absent.
     */
    public static String proxyAgent = "";
    /** The shared warm-up connection stays off. */
    public static boolean sharedEnabled = false;
    /** Operator WAP gateway, from the descriptor's Gateway-Host when given. */
    public static String gatewayHost = "10.0.0.172:80";
    /**
     * While this is true, updateSoftKeys puts cancelKey on the right. Pressing cancelKey clears
     * it.
     */
    public static boolean updateCheckRunning;
    /** Result of the last dialog: -1 cancel, 0, 1, 2 (see finishDialog). */
    public static int dialogChoice = -1;
    /** The bookmark folder shown (-1 = top level), or the amount picked in a FileBrowser list. */
    public static int savedIndex = -1;
    /** Folder index of the last "m:" link. */
    public static int menuPage;

    /** Visited URLs, kept sorted ascending. */
    public static Vector history = new Vector();
    /** Bookmarks: String[3] {title, url, "1"/"0" on start page} or a folder Vector (name, bookmarks...). */
    public static Vector favorites = new Vector();
    /**
     * Menu item 128 fills this with the focused address, and item 173 opens the address bar with
     * it. clearClipboard empties it.
     */
    private static String clipboard;

    // ------------------------------------------------------------------
    // Instance state
    // ------------------------------------------------------------------

    TSunami midlet;
    /**
     * The first run call fetches this again before it shows the canvas.
     */
    Display display;

    /** Page 0 is the menu screen; 1.. are browser pages. */
    BaseScreen[] pages = new BaseScreen[4];
    /**
     * This is the number of slots used in pages. addPage doubles the array when it is full, and
     * closePageAt shifts the later pages down and nulls the freed slot.
     */
    int pageCount;
    /** The browser page in use. */
    int activePageIndex = 1;
    /** The page on screen. */
    private int currentPage;

    /** Soft keys on display. */
    SoftKey leftSoftKey;
    SoftKey rightSoftKey;
    /**
     * Each panel covers half the bar width at the bottom of the screen. layoutBars positions them
     * again on every soft key update and size change.
     */
    Widget leftPanel;
    Widget rightPanel;
    /**
     * This is the height of the soft key bar, the font height plus 6. The page views end above it,
     * and any press below its top goes to the soft keys.
     */
    int bottomMargin;
    int bottomBarHeight;
    boolean hasTopBar = true;
    /**
     * This is the font height plus 2 while the title bar is shown, and 0 in full screen.
     * layoutView starts every page view at this y.
     */
    int topBarHeight;
    boolean buttonsHidden;
    boolean landscape;
    int lineHeight;
    /** Where the link pop-up opens. */
    int popupX;
    /**
     * This is set at every pointer press, so the hold menu opens where the finger went down.
     */
    int popupY;

    /**
     * Each ramp holds one colour per pixel row and is computed once in the constructor from two
     * fixed colours, starting at the first and ending exactly at the second.
     */
    int[] gradientColors;
    int[] highlightColors;
    int[] shadeColors;
    Image arrowImage;

    /** The dialog, file browser, pop-up menu or progress bar shown over the page. */
    Widget overlay;
    /**
     * These two are set together with a FileBrowser overlay. After each key or press the browser
     * handles, dispatchKey and pointerDown close it unless both are still true, so the browser
     * ends itself by clearing either one.
     */
    boolean menuShown;
    boolean inputLocked;
    /** The address bar while it is open. */
    AddressBar addressBar;

    /** Key repeat state, driven by ActionTimerTask type 2. */
    boolean keyPressed;
    int heldKey;
    long keyPressTime;
    long lastKeyTime;
    long lastRepeatTime;
    boolean repeatDelay;
    /**
     * This is true for every key except the four directions and 2, 4, 6 and 8, so only scrolling
     * keys repeat while held.
     */
    boolean repeatSuppressed;
    /**
     * This is created on the first key press and runs task type 2 every 100 ms. It is only created
     * while the field is null.
     */
    Timer repeatTimer;
    /**
     * speed sets how many page steps one repeat takes, 1 + speed / 10, and keyReleased resets it
     * to 0.
     */
    Scroller scroller = new Scroller();

    /**
     * This text is drawn right-aligned in the title bar, and the title is truncated to leave room
     * for it.
     */
    String timeText = "";
    /**
     * sizeChanged sets this and schedules task type 12 after 100 ms. refresh(false) lays the page
     * out again only while this is set.
     */
    boolean refreshPending;
    String pendingUrl;
    /**
     * This is the WML template frame waiting for flushPending, which takes it once and clears it
     * before using it.
     */
    FrameHandler pendingFrame;
    LayoutElement focusedElement;

    /** Bookmark editor fields (buildBookmarkEditor): name, address, shown on the start page. */
    String editName = "";
    String editUrl = "";
    boolean editOnStartPage;

    /** The open text editor and what its result is for. */
    EditRequest editRequest = new EditRequest();

    /**
     * This is the virtual cursor. pageKey offers each page key to it before the frame, and paint
     * draws its cursor last, above everything.
     */
    private TouchHandler touch;
    /**
     * menus and menuTypes are parallel stacks that openMenu, popMenu and closeMenus always change
     * together. The last entry is the menu that takes input.
     */
    private Vector menus = new Vector();
    private Vector menuTypes = new Vector();
    /**
     * This is the dialog that showDialog opened, guarded by dialogLock. While it is not null, a
     * second showDialog waits, and finishDialog clears it.
     */
    private ListMenu dialog;
    private int dialogResult;
    private final Object dialogLock = new Object();
    /**
     * This is a queue of Object[] {int[] {kind, a, b}, command} entries. The worker always takes
     * the first one, so events run in the order the event thread queued them.
     */
    private final Vector events = new Vector();
    /**
     * This is the worker that owns the queue. showDialog can replace it, and a worker that finds
     * it changed leaves its loop after its current event.
     */
    private Thread inputThread;
    private boolean started;
    private Timer clockTimer;
    private Timer loadTimer;
    private Timer lightTimer;
    private Timer holdTimer;
    private boolean pointerDown;
    private boolean pointerMoved;
    private boolean holdFired;
    /** The press fell on the page, not on a menu, dialog, address bar, bar or soft key. */
    private boolean pagePress;
    /**
     * This is set when the press fell on the page owner's buttons[0], so drags and the release go
     * to that button instead of scrolling the page.
     */
    private boolean dragBar;
    private int pressX;
    private int pressY;
    /**
     * The scroll updates lastY at every drag, so each drag scrolls by the movement since the last
     * event rather than since the press.
     */
    private int lastY;
    /**
     * After '#', the next key is taken by runShortcut instead of the usual dispatch.
     */
    private boolean shortcutPending;
    /**
     * Two '*' presses within 400 ms toggle text mode. Resetting the value to 0 makes a third press
     * start a new pair.
     */
    private long lastStarTime;
    /**
     * okCommand and cancelCommand are added to every editor, and finishEdit is told which one was
     * pressed by identity with okCommand.
     */
    private Command okCommand;
    private Command cancelCommand;
    /** Bookmark editor: type 0 folder, 1 bookmark; index in editList or -1 for a new one. */
    private int editType;
    private int editIndex = -1;
    /**
     * This is the list the bookmark editor and list actions work on: either favorites itself or
     * one folder Vector, whose element 0 is the folder name.
     */
    private Vector editList;
    /** Bookmark being moved to a folder, or -1. */
    private int moveSource = -1;

    /** Holder of the accelerated scroll speed. */
    static final class Scroller {
        int speed;
    }

    /** The text editor request: mode 0 form field, 1 open URL, 3 rename download, 4 save as, 5 SMS. */
    static final class EditRequest {
        /**
         * mode picks the branch in finishEdit. index and url are filled by the caller after
         * openEditor, which replaces the whole request.
         */
        int mode;
        String url;
        int index;
        FormItem target;
        Item editor;
    }

    /** A soft key area of the bottom bar. */
    final class BarPanel extends Widget {
        private final boolean left;

        BarPanel(boolean left) {
            this.left = left;
        }

        /**
         * The paint draws nothing when the key is missing or its label is empty. The left key sits
         * 2 px from the left edge and the right key 2 px from the right, and the key held on the
         * keypad is drawn pressed.
         */
        protected final void paint(Graphics g) {
            SoftKey k = left ? leftSoftKey : rightSoftKey;
            if (k == null || k.getLabel().length() == 0) {
                return;
            }
            k.setPosition(left ? x + 2 : x + width - k.width - 2, y + 1);
            k.paintKey(g, k == activeKey);
        }
    }

    // ------------------------------------------------------------------
    // Start
    // ------------------------------------------------------------------

    /**
     * Sets up the statics the constructor and the first screens read: fonts, palette, images,
     * string table, descriptor addresses and the saved settings.
     */
    public static void attach(TSunami m) {
        // This must run before the constructor, which measures these fonts, reads the string table
        // and uses fileIcon's height for its colour ramps.
        normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        currentFont = normalFont;
        // Entries not set here stay 0, which is black. paint reads entries 3 to 8 for the bars and
        // the menu boxes.
        palette = new int[40];
        palette[0] = 0xFFFFFF;
        palette[1] = 0x000000;
        palette[2] = 0x000000;
        palette[3] = 0xDDE3EE;
        palette[4] = 0x8090B0;
        palette[5] = 0x4464AC;
        palette[6] = 0xFFFFFF;
        palette[7] = 0xF4F4F4;
        palette[8] = 0x404060;
        palette[16] = 0x808080;
        palette[17] = 0xFFFFFF;
        palette[18] = 0x404040;
        palette[19] = 0xA0B4DC;
        palette[20] = 0x6070A0;
        palette[21] = 0xC8C8C8;
        palette[22] = 0xD0D8E8;
        palette[23] = 0xE8ECF4;
        palette[24] = 0xF0F0F0;
        palette[26] = 0x404040;
        palette[28] = 0x000000;
        palette[29] = 0xE0E0E0;
        palette[30] = 0xFFFFFF;
        palette[38] = 0x4464AC;
        palette[39] = 0x8CA4DC;

        logoImage = Image.createImage(120, 32);
        iconImage = Image.createImage(16, 16);
        iconImage1 = Image.createImage(16, 16);
        iconImage2 = Image.createImage(16, 16);
        iconImage3 = Image.createImage(16, 16);
        iconImage7 = Image.createImage(16, 16);
        iconImage8 = Image.createImage(16, 16);
        iconImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            iconImages[i] = Image.createImage(16, 16);
        }
        cursorImage = Image.createImage(9, 13);
        fileIcon = Image.createImage(12, 12);
        folderIcon = Image.createImage(12, 12);
        rootIcon = Image.createImage(12, 12);
        stateImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            stateImages[i] = Image.createImage(10, 10);
        }

        // The string table is read before the settings. The constructor builds every soft key
        // label with loadString, so if this load fails every label stays empty.
        loadStrings(m);

        // A non-blank Gateway-Host descriptor property replaces the built-in gateway after
        // trimming. A missing or blank property keeps the default.
        String s = m.getAppProperty("Gateway-Host");
        if (s != null && s.trim().length() > 0) {
            gatewayHost = s.trim();
        }
        // Proxy-Host follows the same rule, but it is stored on the loader class.
        s = m.getAppProperty("Proxy-Host");
        if (s != null && s.trim().length() > 0) {
            CachingHttpLoader.proxyAddress = s.trim();
        }
        s = System.getProperty("microedition.platform");
        if (s != null) {
            proxyAgent = s;
        }
        // This loads the light-control class by name only to test whether it exists. If the load
        // throws, useNokiaLights keeps its current value.
        try {
            Class.forName("com.nokia.mid.ui.DeviceControl");
            useNokiaLights = true;
        } catch (Throwable e) {
        }
        // Settings are loaded last. A saved record overrides the defaults, including the
        // useNokiaLights probe result. gatewayHost and the proxy address are not in that record,
        // so they keep the descriptor values.
        loadSettings();
    }

    /**
     * Builds the instance state: soft keys, bars, colour ramps, the touch handler.
     */
    public GameCanvas(TSunami m) {
        midlet = m;
        display = Display.getDisplay(m);
        setFullScreenMode(true);
        // Each label is looked up here once. These exact objects are what updateSoftKeys assigns
        // and commandAction compares.
        emptyKey = new SoftKey(this, "");
        selectKey = new SoftKey(this, loadString(118));
        optionsKey = new SoftKey(this, loadString(79));
        menuCommandBack = new SoftKey(this, loadString(71));
        menuCommandNext = new SoftKey(this, loadString(17));
        menuCommandOk = new SoftKey(this, loadString(192));
        newPageCommand = new SoftKey(this, loadString(78));
        pagesCommand = new SoftKey(this, loadString(139));
        deleteCommand = new SoftKey(this, loadString(75));
        subMenuKey = new SoftKey(this, loadString(17));
        goSoftKey = new SoftKey(this, loadString(80));
        cancelKey = new SoftKey(this, loadString(18));
        okCommand = new Command(loadString(17), Command.OK, 1);
        cancelCommand = new Command(loadString(18), Command.CANCEL, 1);
        // The options key starts on the left and back on the right, until updateSoftKeys reads the
        // first screen's keys.
        leftSoftKey = optionsKey;
        rightSoftKey = menuCommandBack;
        leftPanel = new BarPanel(true);
        rightPanel = new BarPanel(false);
        lineHeight = normalFont.getHeight();
        // The bar is the font height plus 6. For a 12 px font that makes an 18 px bar, and both
        // bottomMargin and bottomBarHeight start there.
        bottomMargin = heightOf(normalFont) + 6;
        bottomBarHeight = bottomMargin;
        // hasTopBar is taken from the loaded showAlternate setting, so attach must already have
        // run. Item 194 or 195 flips both at run time.
        hasTopBar = !showAlternate;
        topBarHeight = hasTopBar ? normalFont.getHeight() + 2 : 0;
        // ramp returns one colour per row. A 12 px bold font gives 14 entries from the first
        // colour to the second.
        gradientColors = ramp(boldFont.getHeight() + 2, 0x5C7CC4, 0x2C4488);
        // The row height is the larger of the font height and the file icon height (12), plus 2.
        int rows = normalFont.getHeight();
        if (fileIcon.getHeight() > rows) {
            rows = fileIcon.getHeight();
        }
        highlightColors = ramp(rows + 2, 0x5C7CC4, 0x3C5498);
        shadeColors = ramp(heightOf(normalFont) + 3, 0x5C7CC4, 0x3C5498);
        arrowImage = Image.createImage(4, 7);
        touch = new TouchHandler(this);
        // sizeChanged repeats this layout whenever the canvas size changes.
        layoutBars();
    }

    /**
     * First call (queued by TSunami.startApp with callSerially): shows the canvas, builds the
     * first screens through ParsedNode.startApp, shows the start page and starts the timers and
     * the input worker. Later calls are input worker threads.
     */
    public void run() {
        // started tells the first call apart. Every later call runs on an input worker thread,
        // started here or by showDialog, and stays in processInput until it is replaced.
        if (started) {
            processInput();
            return;
        }
        started = true;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        // This builds the first screens and, as the doc above startup says, calls startup. Those
        // screens register pages through show and addPage, which is why pageCount is checked next.
        ParsedNode.startApp();
        // The screens' isReady methods read this flag, so it is only set after the first screens
        // exist.
        ready = true;
        if (pageCount > 0) {
            showPage(0);
        }
        // The clock task type 3 runs at once and then every 30 seconds.
        clockTimer = new Timer();
        clockTimer.schedule(new ActionTimerTask(this, 3), 0L, 30000L);
        setBacklight(true);
        // The worker starts only after the screens exist, so no queued event reaches a page before
        // it is built.
        inputThread = new Thread(this);
        inputThread.start();
        repaint();
    }

    /**
     * Loads the history and the bookmarks (called by ParsedNode.startApp).
     */
    public void startup() {
        // The history record is an int count followed by that many UTF strings. insertSorted keeps
        // them in order and drops duplicates. If the record breaks partway, the entries read so
        // far are kept.
        byte[] data = readRecord("history");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                int n = in.readInt();
                history.removeAllElements();
                for (int i = 0; i < n; i++) {
                    insertSorted(in.readUTF());
                }
            } catch (Throwable e) {
            }
        }
        // If the bookmarks record cannot be read, the bookmarks become an empty list. A missing
        // record leaves favorites untouched.
        data = readRecord("bookmarks");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                favorites = readEntries(in, true);
            } catch (Throwable e) {
                favorites = new Vector();
            }
        }
    }

    /**
     * Registers a screen as the next page and shows it.
     */
    public void show(BaseScreen s) {
        int i = addPage(s);
        showPage(i);
    }

    /**
     * When all slots are used the capacity doubles, 4 to 8 to 16. layoutView sizes the new page's
     * view, and the returned index is the slot used before pageCount grows.
     */
    private int addPage(BaseScreen s) {
        if (pageCount == pages.length) {
            BaseScreen[] p = new BaseScreen[pages.length * 2];
            System.arraycopy(pages, 0, p, 0, pageCount);
            pages = p;
        }
        pages[pageCount] = s;
        layoutView(s);
        return pageCount++;
    }

    // ------------------------------------------------------------------
    // Strings
    // ------------------------------------------------------------------

    private static void loadStrings(TSunami m) {
        // Any failure, or a missing resource, leaves strings as it was, the empty array at start.
        // In that case every loadString returns "".
        try {
            InputStream in = m.getClass().getResourceAsStream("/strings.txt");
            if (in == null) {
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            String all = new String(out.toByteArray(), "UTF-8");
            char[] c = all.toCharArray();
            Vector lines = new Vector(210);
            // A leading U+FEFF byte order mark is skipped, so it does not become part of entry 0.
            int start = (c.length > 0 && c[0] == '\uFEFF') ? 1 : 0;
            // The loop also runs at i == c.length, so that a last line without a newline is still
            // added. A trailing "\r" is removed from each line.
            for (int i = start; i <= c.length; i++) {
                if (i == c.length || c[i] == '\n') {
                    int end = i;
                    if (end > start && c[end - 1] == '\r') {
                        end--;
                    }
                    // An empty line in the middle is kept so that later entries keep their
                    // numbers. Only the empty piece after a final newline is dropped. For example,
                    // "a\n\nb\n" gives the entries "a", "" and "b".
                    if (i < c.length || end > start) {
                        lines.addElement(new String(c, start, end - start));
                    }
                    start = i + 1;
                }
            }
            strings = new String[lines.size()];
            lines.copyInto(strings);
        } catch (Throwable e) {
        }
    }

    /**
     * Entry n of the string table; the same String object on every call, "" when missing.
     */
    public static String loadString(int n) {
        // This returns the stored object itself, not a copy. indexOfLabel's first pass depends on
        // that identity.
        if (n < 0 || n >= strings.length) {
            return "";
        }
        return strings[n];
    }

    /**
     * Entry n with its first "%s" replaced by arg.
     */
    public static String formatString(int n, String arg) {
        // Only the first "%s" is replaced. For example, an entry "Saved %s of 3" with arg "2"
        // gives "Saved 2 of 3". An entry without "%s" is returned unchanged.
        String s = loadString(n);
        int i = s.indexOf("%s");
        if (i == -1) {
            return s;
        }
        return s.substring(0, i) + arg + s.substring(i + 2);
    }

    /**
     * Placeholder image number n (4 is the about screen's logo).
     */
    public static Image loadImage(byte n) {
        // Every number returns a new blank mutable image, 48 by 48 for 4 and 16 by 16 for any
        // other value.
        if (n == 4) {
            return Image.createImage(48, 48);
        }
        return Image.createImage(16, 16);
    }

    // ------------------------------------------------------------------
    // Fonts and drawing helpers
    // ------------------------------------------------------------------

    public static int heightOf(Font f) {
        return f.getHeight();
    }

    public static int fontHeight() {
        return currentFont.getHeight();
    }

    /** The width of s; 0 for an element without text (an image not loaded yet). */
    public static int stringWidth(String s) {
        return s == null ? 0 : currentFont.stringWidth(s);
    }

    public static int charWidth(char c) {
        return currentFont.charWidth(c);
    }

    /**
     * The font for a style (bit 1 bold, bit 2 italic) and a size (12 normal, larger = bigger).
     */
    public static Font fontForSize(int style, int size) {
        // Sizes up to 12 map to SMALL, 13 to 15 to MEDIUM, and larger sizes to LARGE. For example,
        // style 3 at size 14 gives a medium bold italic font.
        int st = Font.STYLE_PLAIN;
        if ((style & 1) != 0) {
            st |= Font.STYLE_BOLD;
        }
        if ((style & 2) != 0) {
            st |= Font.STYLE_ITALIC;
        }
        int sz = size <= 12 ? Font.SIZE_SMALL : (size <= 15 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        return Font.getFont(Font.FACE_PROPORTIONAL, st, sz);
    }

    public static void applyFont(Graphics g, int style, int size) {
        // currentFont changes even when g is null, so layout code can measure text with fontHeight
        // and stringWidth without a Graphics.
        currentFont = fontForSize(style, size);
        if (g != null) {
            g.setFont(currentFont);
        }
    }

    public static void setDefaultFont(Graphics g) {
        currentFont = normalFont;
        if (g != null) {
            g.setFont(normalFont);
        }
    }

    public static void drawText(Graphics g, String s, int x, int y) {
        g.setFont(currentFont);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The text is anchored at its top left; style 3 draws it with the current font.
     */
    public static void drawTextStyled(Graphics g, String s, int x, int y, int style) {
        // Other styles draw with the font that g already has.
        if (style == 3) {
            g.setFont(currentFont);
        }
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawTextWithFont(Graphics g, Font f, String s, int x, int y, int anchor) {
        g.setFont(f);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Mode 0 fills with the current colour, 4 with defaultColor, a colour with alpha is blended.
     */
    public static void fillRectWithStyle(Graphics g, int x, int y, int w, int h, int mode) {
        // Mode 0 fills with g's colour and mode 4 with defaultColor. A value with a non-zero top
        // byte is drawn as ARGB with blending. Any other value is used as an opaque RGB colour,
        // and g's colour is restored afterwards.
        if (w <= 0 || h <= 0) {
            return;
        }
        if (mode == 0) {
            g.fillRect(x, y, w, h);
        } else if (mode == 4) {
            int c = g.getColor();
            g.setColor(defaultColor);
            g.fillRect(x, y, w, h);
            g.setColor(c);
        } else if ((mode >>> 24) != 0) {
            // This builds one row of w pixels and draws it h times with processAlpha set, so the
            // colour is blended over what is already drawn.
            int[] row = new int[w];
            for (int i = 0; i < w; i++) {
                row[i] = mode;
            }
            for (int j = 0; j < h; j++) {
                g.drawRGB(row, 0, w, x, y + j, w, 1, true);
            }
        } else {
            int c = g.getColor();
            g.setColor(mode);
            g.fillRect(x, y, w, h);
            g.setColor(c);
        }
    }

    /**
     * A line in the given mode (see fillRectWithStyle).
     */
    public static void drawLineStyled(Graphics g, int x1, int y1, int x2, int y2, int mode) {
        // A blended line works only when it is horizontal or vertical, by filling a 1-px
        // rectangle. For example, (2,5) to (7,5) becomes a 6 by 1 fill. A diagonal line in an ARGB
        // mode is drawn opaque using the colour's low 24 bits.
        if (mode == 0) {
            g.drawLine(x1, y1, x2, y2);
        } else if ((mode >>> 24) != 0 && (x1 == x2 || y1 == y2)) {
            fillRectWithStyle(g, Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1) + 1, Math.abs(y2 - y1) + 1, mode);
        } else {
            int c = g.getColor();
            g.setColor(mode == 4 ? defaultColor : (mode & 0xFFFFFF));
            g.drawLine(x1, y1, x2, y2);
            g.setColor(c);
        }
    }

    /**
     * The outline of a rectangle in an ARGB colour (blended when it has alpha).
     */
    public static void drawOutlineRect(Graphics g, int x, int y, int w, int h, int argb) {
        // The top and bottom rows take the full width, while the sides skip the first and last
        // rows. This way no corner pixel is blended twice.
        fillRectWithStyle(g, x, y, w, 1, argb);
        fillRectWithStyle(g, x, y + h - 1, w, 1, argb);
        fillRectWithStyle(g, x, y + 1, 1, h - 2, argb);
        fillRectWithStyle(g, x + w - 1, y + 1, 1, h - 2, argb);
    }

    /**
     * A vertical gradient from colorFrom (top) to colorTo (bottom).
     */
    public static void drawGradientBar(Graphics g, int x, int y, int w, int h, int colorFrom, int colorTo) {
        // This draws one horizontal line per row, in the colour of that row of the ramp, and then
        // restores g's colour.
        if (w <= 0 || h <= 0) {
            return;
        }
        int c = g.getColor();
        int[] r = ramp(h, colorFrom, colorTo);
        for (int j = 0; j < h; j++) {
            g.setColor(r[j]);
            g.drawLine(x, y + j, x + w - 1, y + j);
        }
        g.setColor(c);
    }

    /** Draws an image at its top-left corner; a null image draws nothing. */
    public static void drawImageSafe(Graphics g, int x, int y, Image img) {
        if (img != null) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public void setClipToScreen(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /** Sets the page background colour and returns the previous one. */
    public static int setBackgroundColor(int c) {
        // The returned value lets a caller put back the previous page background after drawing.
        int old = defaultColor;
        defaultColor = c;
        return old;
    }

    public static int setColorReturnOld(Graphics g, int c) {
        int old = g.getColor();
        g.setColor(c);
        return old;
    }

    /** The default text colour. */
    public static int resolveColor() {
        return 0x252525;
    }

    private static int[] ramp(int n, int from, int to) {
        // Fewer than 1 entry is raised to 1. Each channel is interpolated with integer division by
        // n - 1, so the first entry is from and the last is exactly to. For example, ramp(3,
        // 0x000000, 0x0000FF) gives 0x000000, 0x00007F and 0x0000FF.
        int[] r = new int[n < 1 ? 1 : n];
        for (int i = 0; i < r.length; i++) {
            int d = r.length > 1 ? r.length - 1 : 1;
            int rr = ((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * i / d;
            int gg = ((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * i / d;
            int bb = (from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * i / d;
            r[i] = (rr << 16) | (gg << 8) | bb;
        }
        return r;
    }

    public static int maxImageWidth() {
        // Without a canvas the width is taken as 176. With a 240 px wide canvas the limit is 240 -
        // 8 - 8 = 224.
        return (TSunami.gameCanvas != null ? TSunami.gameCanvas.getViewWidth() : 176) - scrollBarWidth - 8;
    }

    public static int maxImageHeight() {
        return (TSunami.gameCanvas != null ? TSunami.gameCanvas.getViewHeight() : 208) - 8;
    }

    // ------------------------------------------------------------------
    // Pages and screens
    // ------------------------------------------------------------------

    public BaseScreen getCurrentScreen() {
        // This returns null until the first page is registered. After that, currentPage always
        // indexes a filled slot.
        return pageCount == 0 ? null : pages[currentPage];
    }

    public BrowserScreen getBrowserScreen() {
        // activePageIndex is only ever given values of 1 or more, so the cast never meets the menu
        // page at index 0.
        return (BrowserScreen) pages[activePageIndex];
    }

    public BaseScreen getPage(int i) {
        return pages[i];
    }

    /** The frame shown, null while none is. */
    public FrameHandler getCurrentFrame() {
        BaseScreen s = getCurrentScreen();
        return s == null ? null : s.display;
    }

    public int getViewWidth() {
        return getWidth();
    }

    public int getViewHeight() {
        return getHeight();
    }

    /**
     * Shows page i; a browser page also becomes the active one.
     */
    public void showPage(int i) {
        // An index out of range is ignored. Leaving page 0 calls leaveMenu first, so the
        // preferences form is read before the page is hidden.
        if (i < 0 || i >= pageCount) {
            return;
        }
        if (i != currentPage) {
            leaveMenu();
            pages[currentPage].onHidden();
        }
        currentPage = i;
        // Showing page 0 keeps the last browser page as the active one, so menu actions still work
        // on that page.
        if (i > 0) {
            activePageIndex = i;
        }
        layoutView(pages[i]);
        updateSoftKeys();
        repaint();
    }

    /**
     * Page 0 rebuilt by the builder for menuId, or (page > 0) that browser page.
     */
    public void moveToPage(int page, int menuId, boolean flag) {
        // A page number above 0 just shows that browser page. Page 0 is rebuilt in place by the
        // builder that matches menuId.
        if (page > 0) {
            showPage(page);
            return;
        }
        leaveMenu();
        MenuScreen m = (MenuScreen) pages[0];
        switch (menuId) {
            case 0:
                m.buildMainScreen();
                break;
            case 1:
                m.buildRecentScreen();
                break;
            case 2:
                m.buildSubMenu();
                break;
            case 3:
                m.buildPreferencesScreen();
                break;
            case 4:
                // savedIndex goes back to -1, so the list actions that follow work on the
                // top-level bookmarks.
                savedIndex = -1;
                m.buildItemList(favorites, 4);
                break;
            case 5:
                m.buildBookmarkEditor(editType);
                break;
            case 6:
                m.buildSettingsMenu();
                break;
            case 7:
                m.buildSubMenuPage();
                break;
            case 8:
                m.buildKeysScreen();
                break;
            case 9:
                m.buildCreditsScreen();
                break;
            case 10: {
                BrowserScreen b = getBrowserScreen();
                // A page with no card shown passes an empty title. The URL and byte size come from
                // the active browser page, not from page 0.
                String t = b.display != null ? b.getTitle() : null;
                m.buildInfoScreen(t == null ? "" : t, currentUrl(), b.documentSize);
                break;
            }
            case 11:
                m.buildInputScreen();
                break;
            case 12:
                m.buildPageList();
                break;
            case 13:
                m.buildWindowList();
                break;
            case 14:
                // menuPage must name a folder. Any other value falls back to the top-level list,
                // and menu type 4 is stored in its place.
                if (menuPage >= 0 && menuPage < favorites.size() && favorites.elementAt(menuPage) instanceof Vector) {
                    savedIndex = menuPage;
                    m.buildItemList((Vector) favorites.elementAt(menuPage), 14);
                } else {
                    savedIndex = -1;
                    m.buildItemList(favorites, 4);
                }
                break;
            default:
                break;
        }
        // onHidden runs only when another page was on screen. Rebuilding page 0 while it is shown
        // does not call it.
        if (currentPage != 0) {
            pages[currentPage].onHidden();
        }
        currentPage = 0;
        layoutView(m);
        updateSoftKeys();
        repaint();
    }

    /**
     * Cancels the card timer of the screen being left.
     */
    public static void releasePage(BaseScreen s) {
        // This marks the card timer as cancelled and drops the reference. Dropping it lets
        // BrowserScreen.handleResponse, which checks for a null observer, start a fresh timer
        // after the next load.
        if (s != null && s.display != null && s.display.observer != null) {
            s.display.observer.cancelled = true;
            s.display.observer = null;
        }
    }

    /** Reads the preferences back when the preferences screen is left. */
    private void leaveMenu() {
        // This runs before page 0 is left, rebuilt, or the program exits. Screen type 3 is the
        // preferences screen, whose form values are read back into the settings.
        if (pageCount > 0 && currentPage == 0 && pages[0].screenType == 3) {
            readPreferences();
        }
    }

    private void layoutView(BaseScreen s) {
        if (s == null || s.owner == null) {
            return;
        }
        // For example, on a 240 by 320 canvas with a 14 px title bar and an 18 px soft key bar,
        // the view starts at y 14 and is 232 wide and 288 high.
        LayoutContext v = s.owner.view;
        v.setLeft(0);
        v.setTop(topBarHeight);
        v.setWidth(getViewWidth() - scrollBarWidth);
        v.setHeight(getViewHeight() - topBarHeight - bottomMargin);
    }

    private void layoutBars() {
        // With an odd width the right panel gets the extra pixel. At 175 px, the left panel is 87
        // wide and the right is 88 wide starting at x 87.
        int w = getViewWidth();
        int top = getViewHeight() - bottomMargin;
        leftPanel.x = 0;
        leftPanel.y = top;
        leftPanel.width = w / 2;
        leftPanel.height = bottomMargin;
        rightPanel.x = w / 2;
        rightPanel.y = top;
        rightPanel.width = w - w / 2;
        rightPanel.height = bottomMargin;
    }

    private BrowserScreen newPage(boolean showIt) {
        // The new browser page gets an empty title and a view the size of the canvas with a white
        // background. layoutView, called through addPage, resizes that view right away.
        BrowserScreen b = new BrowserScreen("", new PageView(getWidth(), getHeight(), 0xFFFFFF));
        int i = addPage(b);
        if (showIt) {
            showPage(i);
        }
        return b;
    }

    private void closePageAt(int i) {
        // Page 0 is never closed, nor is a page out of range, nor the only browser page (pageCount
        // <= 2). For example, closing 1 of [menu, A, B, C] leaves [menu, B, C], and an active
        // index of 3 becomes 2.
        if (i < 1 || i >= pageCount || pageCount <= 2) {
            return;
        }
        releasePage(pages[i]);
        System.arraycopy(pages, i + 1, pages, i, pageCount - i - 1);
        pageCount--;
        pages[pageCount] = null;
        if (activePageIndex >= pageCount) {
            activePageIndex = pageCount - 1;
        }
        if (currentPage >= pageCount) {
            currentPage = pageCount - 1;
        }
    }

    private void switchPage(int d) {
        if (pageCount < 2) {
            return;
        }
        // The index wraps within the browser pages 1 to pageCount - 1. Going left from 1 reaches
        // the last page, and going right from the last reaches 1.
        int i = activePageIndex + d;
        if (i < 1) {
            i = pageCount - 1;
        }
        if (i >= pageCount) {
            i = 1;
        }
        showPage(i);
    }

    private boolean onBrowser() {
        BaseScreen s = getCurrentScreen();
        // Menu kind 1 marks a browser page, which is the kind BrowserScreen passes to its base
        // class.
        return s != null && s.menuKind == 1;
    }

    private String currentUrl() {
        if (pageCount <= activePageIndex) {
            return "";
        }
        BrowserScreen b = getBrowserScreen();
        String u = b.getCurrentUrl();
        // If the page has no current URL, its document URL is used, and missing values become "".
        if (u == null) {
            u = b.defaultUrl;
        }
        return u == null ? "" : u;
    }

    /** The address of the focused link, or of the page when no link is focused. */
    private String focusedUrl() {
        FrameHandler f = getCurrentFrame();
        LayoutElement e = f == null ? null : f.getCurrentNode();
        // The loop climbs the parents from the focused node, so focus on text or an image inside a
        // link still finds that link.
        while (e != null && !(e instanceof LinkItem)) {
            e = e.parent;
        }
        if (e != null) {
            String u = ((LinkItem) e).url;
            // menu links ("o:", "b:", "m:", "d:") are no addresses
            if (u != null && u.length() > 0 && u.indexOf(':') != 1) {
                return onBrowser() ? TextUtil.resolveUrl(getBrowserScreen().defaultUrl, u) : u;
            }
        }
        return currentUrl();
    }

    /**
     * The address for the editor, the address bar or a link, with "http://" added when no scheme
     * is given.
     */
    public void openUrl(String url, boolean inNewPage) {
        // An open address bar is closed first, and empty or blank text is ignored.
        if (addressBar != null) {
            closeAddressBar();
        }
        if (url == null || url.trim().length() == 0) {
            return;
        }
        url = url.trim();
        if (url.indexOf("://") == -1 && !url.startsWith("file:")) {
            url = "http://" + url;
        }
        url = TextUtil.addTrailingSlash(url);
        // A new page is created and shown before it loads. Otherwise the active page is brought to
        // the front.
        BrowserScreen b = inNewPage ? newPage(true) : getBrowserScreen();
        showPage(activePageIndex);
        // The GET flag with no source link expands the $variables in the address, URL-escaped, but
        // adds no query. 12 is the event passed on to the loader.
        b.navigate(url, null, false, null, null, true, 12, 0, null, null, false);
    }

    /**
     * The address bar's hint row and the start page's search field: the words, URL-encoded, are
     * searched on the program's own service host (the Feedback link's) in the current page.
     */
    public void searchText(String text) {
        // The words are URL-encoded into the q parameter of a fixed search address and opened in
        // the active page.
        openUrl("http://wap.example/search?q=" + HtmlUrlCodec.urlEncode(text), false);
    }

    private void openLinkInNewPage(boolean showIt) {
        // When no link is focused, the page's own address is used. When neither exists, nothing
        // opens.
        String u = focusedUrl();
        if (u.length() == 0) {
            return;
        }
        BrowserScreen b = newPage(showIt);
        b.navigate(u, null, false, null, null, true, 12, 0, null, null, false);
    }

    private static final String[] FILE_TYPES = {
        ".wml", "text/vnd.wap.wml", ".wmlc", "application/vnd.wap.wmlc", ".html", "text/html", ".htm", "text/html",
        ".xhtml", "application/xhtml+xml", ".txt", "text/plain", ".css", "text/css", ".png", "image/png",
        ".gif", "image/gif", ".jpg", "image/jpeg", ".jpeg", "image/jpeg", ".wbmp", "image/vnd.wap.wbmp",
    };

    /** The content type of a phone file, by the end of its name; other files cannot be shown. */
    public static String fileType(String name) {
        // The name is lowercased first, so "Index.HTM" gives text/html. A name with no listed
        // suffix gets application/octet-stream.
        name = name.toLowerCase();
        for (int i = 0; i < FILE_TYPES.length; i += 2) {
            if (name.endsWith(FILE_TYPES[i])) {
                return FILE_TYPES[i + 1];
            }
        }
        return "application/octet-stream";
    }

    /** Opens a local file (file://...) in the active browser page. */
    public void openPath(String fileUrl) {
        closeOverlay();
        showPage(activePageIndex);
        getBrowserScreen().navigate(fileUrl, null, false, null, null, true, 12, 0, null, null, false);
    }

    /** Mode 12 list result: the bookmark moveSource of folder previous goes to the list savedIndex. */
    public void moveBookmarkFromFolder(int previous) {
        moveBookmark(previous);
    }

    /** Mode 11 list result: the bookmark moveSource of the top level goes into folder savedIndex. */
    public void moveBookmarkFromTop() {
        moveBookmark(-1);
    }

    private void moveBookmark(int from) {
        // A bookmark moves only when moveSource is a valid index and the target is a different
        // list. It is appended to the target, and the record is saved. The list it came from is
        // then shown again, and moveSource is reset either way.
        closeOverlay();
        Vector list = listAt(from);
        Vector target = listAt(savedIndex);
        if (moveSource >= 0 && moveSource < list.size() && target != list) {
            target.addElement(list.elementAt(moveSource));
            list.removeElementAt(moveSource);
            saveBookmarks();
        }
        moveSource = -1;
        showList(list);
    }

    /** Lays the current page out again. */
    public void refresh(boolean force) {
        // refresh(false) does nothing unless a size change set refreshPending. refresh(true)
        // always lays out the current page again.
        if (force || refreshPending) {
            refreshPending = false;
            BaseScreen s = getCurrentScreen();
            if (s != null && s.owner != null) {
                s.owner.refresh(true);
            }
            repaint();
        }
    }

    /** A download changed state: rebuilds the download list when it is shown. */
    public void refreshView() {
        // The download list is rebuilt only when it is the page shown and nothing covers it.
        // Otherwise a rebuild would close an open menu or dialog, so the code only repaints.
        if (pageCount > 0 && currentPage == 0 && pages[0].screenType == 13 && overlay == null && menus.size() == 0) {
            moveToPage(0, 13, false);
        } else {
            repaint();
        }
    }

    /** Repaints the page area. */
    public void repaintRegion() {
        repaint();
    }

    public void repaintAll() {
        repaint();
    }

    /** Re-labels the soft keys for the current screen and overlay. */
    public void updateSoftKeys() {
        // While the address bar is open, it keeps the keys it set, and only the bars are laid out
        // again.
        if (addressBar == null) {
            if (menus.size() > 0 || overlay instanceof ListMenu) {
                leftSoftKey = selectKey;
                rightSoftKey = menuCommandBack;
            } else {
                BaseScreen s = getCurrentScreen();
                SoftKey p = s == null ? null : s.leftKey;
                SoftKey q = s == null ? null : s.rightKey;
                // A missing or empty left key becomes options. A missing right key becomes back
                // when the left is options, and options otherwise, so both keys are always filled.
                // For example, a screen with only selectKey on the left gets options on the right.
                leftSoftKey = (p == null || p == emptyKey) ? optionsKey : p;
                if (q == null || q == emptyKey) {
                    rightSoftKey = leftSoftKey == optionsKey ? menuCommandBack : optionsKey;
                } else {
                    rightSoftKey = q;
                }
                // A running check always shows cancelKey on the right, whatever the screen set.
                if (updateCheckRunning) {
                    rightSoftKey = cancelKey;
                }
            }
        }
        layoutBars();
        repaint();
    }

    /** Page tab band (the title bar). */
    public boolean isPageScroll(int y) {
        return hasTopBar && y < topBarHeight;
    }

    /** Images on or off (text mode), then the page is laid out again. */
    public void toggleTextMode() {
        // This flips image loading for every page and forces a layout, which the double '*' press
        // and item 155 both use.
        ImageLoader.enabled = !ImageLoader.enabled;
        refresh(true);
    }

    public void focusAt(int x, int y, boolean b) {
        BaseScreen s = getCurrentScreen();
        // A point outside the page view is ignored by both focusAt and clickAt.
        if (s != null && s.owner != null && s.owner.contains(x, y)) {
            s.owner.handleTap(x, y);
        }
    }

    public void clickAt(int x, int y, boolean b) {
        BaseScreen s = getCurrentScreen();
        if (s != null && s.owner != null && s.owner.contains(x, y)) {
            s.click(x, y);
        }
        repaint();
    }

    /**
     * Applies the WML template frame's tasks and events to every card of its page.
     */
    public void flushPending() {
        // The template is taken and cleared first, so it is applied once. Only a template that
        // belongs to a browser page is applied.
        FrameHandler p = pendingFrame;
        pendingFrame = null;
        if (p == null || !(p.owner instanceof BrowserScreen)) {
            return;
        }
        BrowserScreen bs = (BrowserScreen) p.owner;
        for (int i = 0; i < bs.frameCount; i++) {
            FrameHandler fh = bs.frames[i];
            if (fh == null || fh == p) {
                continue;
            }
            // The template's tasks and alternate tasks are appended to each card of the page,
            // skipping the template itself.
            for (int j = 0; j < p.frameCount; j++) {
                if (p.frames[j] != null) {
                    fh.addFrame(p.frames[j]);
                }
            }
            for (int j = 0; j < p.altFrameCount; j++) {
                if (p.altFrames[j] != null) {
                    fh.addAltFrame(p.altFrames[j]);
                }
            }
            // The enter-forward and enter-backward tasks and the timer come from the template only
            // where the card lacks its own. Card values therefore win.
            if (fh.parentFrame == null) {
                fh.parentFrame = p.parentFrame;
            }
            if (fh.cachedFrame == null) {
                fh.cachedFrame = p.cachedFrame;
            }
            if (fh.refreshFrame == null && p.refreshFrame != null) {
                fh.refreshFrame = p.refreshFrame;
                fh.refreshDelay = p.refreshDelay;
            }
        }
    }

    // ------------------------------------------------------------------
    // Painting
    // ------------------------------------------------------------------

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        BaseScreen s = getCurrentScreen();
        // Before any page exists, the screen is just cleared to white.
        if (s == null) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, w, h);
            return;
        }
        // A progress bar whose load has finished is removed here, and the load timer is stopped.
        if (overlay instanceof ProgressWidget && !((ProgressWidget) overlay).loader.running) {
            overlay = null;
            stopRepeatTimer();
        }
        // A failure in the page's own paint is swallowed, so the bars, menus and overlay are still
        // drawn.
        try {
            s.paint(g);
        } catch (Throwable e) {
        }
        // The page may have left a smaller clip area, so the clip is reset to the whole screen
        // before the bars are drawn.
        setClipToScreen(g);
        g.setFont(normalFont);
        if (hasTopBar) {
            g.setColor(palette[5]);
            g.fillRect(0, 0, w, topBarHeight);
            g.setColor(palette[6]);
            int tw = normalFont.stringWidth(timeText);
            String t = s.getTitle();
            if (t != null) {
                // The title is truncated to the width that remains after the clock text and 8 px.
                g.drawString(TextUtil.truncateText(normalFont, t, w - tw - 8), 2, 1, Graphics.TOP | Graphics.LEFT);
            }
            g.drawString(timeText, w - 2, 1, Graphics.TOP | Graphics.RIGHT);
        }
        int top = h - bottomMargin;
        g.setColor(palette[3]);
        g.fillRect(0, top, w, bottomMargin);
        g.setColor(palette[4]);
        g.drawLine(0, top, w, top);
        leftPanel.paint(g);
        rightPanel.paint(g);
        if (addressBar != null) {
            addressBar.paint(g);
        }
        // Drawing order sets what is on top: the page, then the bars, the address bar, the stacked
        // menus from bottom to top, the overlay, and the cursor last.
        for (int i = 0; i < menus.size(); i++) {
            Widget m = (Widget) menus.elementAt(i);
            paintBox(g, m);
            m.paint(g);
        }
        Widget o = overlay;
        // An overlay that is also one of the menus was already drawn. A progress bar is drawn
        // without a box.
        if (o != null && menus.indexOf(o) == -1) {
            if (!(o instanceof ProgressWidget)) {
                paintBox(g, o);
            }
            o.paint(g);
        }
        setClipToScreen(g);
        touch.paintCursor(g);
    }

    private void paintBox(Graphics g, Widget m) {
        // The box is filled 1 px outside the widget, and its border is drawn 2 px outside it.
        g.setColor(palette[7]);
        g.fillRect(m.x - 1, m.y - 1, m.width + 2, m.height + 2);
        g.setColor(palette[8]);
        g.drawRect(m.x - 2, m.y - 2, m.width + 3, m.height + 3);
    }

    protected void sizeChanged(int w, int h) {
        // This returns early when called before the constructor has created the panels.
        if (leftPanel == null) {
            return;
        }
        layoutBars();
        for (int i = 0; i < pageCount; i++) {
            layoutView(pages[i]);
        }
        // The views are resized at once, but the page layout itself is deferred to the task that
        // runs 100 ms later.
        refreshPending = true;
        new Timer().schedule(new ActionTimerTask(this, 12), 100L);
    }

    // ------------------------------------------------------------------
    // Timers
    // ------------------------------------------------------------------

    /** Starts the repaint (type 0) and progress (type 16) tasks while a page loads. */
    public void startRepeatTimer() {
        // One timer carries both tasks: type 0 every 500 ms after 500 ms, and type 16 every 500 ms
        // after 100 ms. A second call while it runs adds nothing.
        if (loadTimer == null) {
            loadTimer = new Timer();
            loadTimer.schedule(new ActionTimerTask(this, 0), 500L, 500L);
            loadTimer.schedule(new ActionTimerTask(this, 16), 100L, 500L);
        }
    }

    public void stopRepeatTimer() {
        if (loadTimer != null) {
            loadTimer.cancel();
            loadTimer = null;
        }
    }

    /** Shows the progress bar of the current page's running load, or stops the load timer. */
    public void updateStatus() {
        // The progress bar appears only when nothing else covers the page. With no running load,
        // the load timer stops.
        CachingHttpLoader l = runningLoader();
        if (l != null) {
            if (overlay == null && menus.size() == 0) {
                overlay = new ProgressWidget(l);
            }
        } else {
            stopRepeatTimer();
        }
    }

    private CachingHttpLoader runningLoader() {
        // Only a browser page on screen whose last load has a running connection counts.
        BaseScreen s = getCurrentScreen();
        if (s instanceof BrowserScreen) {
            PageLoader r = ((BrowserScreen) s).request;
            if (r != null && r.connection != null && r.connection.running) {
                return r.connection;
            }
        }
        return null;
    }

    /** Removes a wait/progress overlay; safe when none is shown. */
    public void hideWaitScreen() {
        if (overlay instanceof ProgressWidget) {
            overlay = null;
        }
        repaint();
    }

    /** Keeps the backlight on (ActionTimerTask type 15) for lightDuration seconds, or stops. */
    public void setBacklight(boolean on) {
        // Any earlier timer is cancelled first. Switching on schedules task type 15 at once and
        // then every 5 seconds, unless lightDuration is 0.
        if (lightTimer != null) {
            lightTimer.cancel();
            lightTimer = null;
        }
        if (on && lightDuration > 0) {
            lightTimer = new Timer();
            lightTimer.schedule(new ActionTimerTask(this, 15), 0L, 5000L);
        }
    }

    /** Pointer held still (ActionTimerTask type 103): the link pop-up. */
    public void handleTimer() {
        // The hold is queued as kind 4, so it runs on the worker after the press and drags that
        // came before it.
        enqueue(4, 0, 0, null);
    }

    /** The held key again (ActionTimerTask type 2). */
    public void repeatKey(int key) {
        enqueue(5, key, 0, null);
    }

    // ------------------------------------------------------------------
    // Input: event thread side
    // ------------------------------------------------------------------

    /**
     * Raw key to the codes the handlers use: digits, '*' and '#' as themselves, soft keys -6/-7,
     * clear -8, otherwise the game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8).
     */
    public int mapKeyCode(int raw) {
        // Digits, '*', '#' and the soft and clear keys are kept raw, so '2' is never turned into
        // UP here and pageKey maps it itself. Codes with no game action also stay raw.
        if ((raw >= '0' && raw <= '9') || raw == '*' || raw == '#' || raw == -6 || raw == -7 || raw == -8) {
            return raw;
        }
        int ga = 0;
        try {
            ga = getGameAction(raw);
        } catch (Throwable e) {
        }
        return ga != 0 ? ga : raw;
    }

    protected void keyPressed(int raw) {
        // This runs on the event thread, so it only records the repeat state and queues the key.
        int key = mapKeyCode(raw);
        long now = System.currentTimeMillis();
        keyPressed = true;
        heldKey = key;
        keyPressTime = now;
        lastKeyTime = now;
        lastRepeatTime = now;
        repeatDelay = true;
        repeatSuppressed = !(key == Canvas.UP || key == Canvas.LEFT || key == Canvas.RIGHT || key == Canvas.DOWN || key == '2' || key == '8' || key == '4' || key == '6');
        // The pressed soft key is remembered so BarPanel draws it pressed until release.
        if (key == -6) {
            activeKey = leftSoftKey;
        } else if (key == -7) {
            activeKey = rightSoftKey;
        }
        if (repeatTimer == null) {
            repeatTimer = new Timer();
            repeatTimer.schedule(new ActionTimerTask(this, 2), 100L, 100L);
        }
        // The backlight timer is restarted if it is not running.
        if (lightTimer == null) {
            setBacklight(true);
        }
        enqueue(0, key, 0, null);
    }

    protected void keyReleased(int raw) {
        keyPressed = false;
        scroller.speed = 0;
        if (activeKey != null) {
            activeKey = null;
            repaint();
        }
    }

    protected void pointerPressed(int x, int y) {
        // Each press cancels the previous hold timer and starts an 800 ms one. The release cancels
        // it, so only a still press of 800 ms opens the hold menu.
        pointerDown = true;
        if (holdTimer != null) {
            holdTimer.cancel();
        }
        holdTimer = new Timer();
        holdTimer.schedule(new ActionTimerTask(this, 103), 800L);
        enqueue(1, x, y, null);
    }

    protected void pointerDragged(int x, int y) {
        enqueue(2, x, y, null);
    }

    protected void pointerReleased(int x, int y) {
        pointerDown = false;
        if (holdTimer != null) {
            holdTimer.cancel();
            holdTimer = null;
        }
        enqueue(3, x, y, null);
    }

    protected void hideNotify() {
        keyPressed = false;
    }

    /**
     * Soft keys and menu items (d == this) and the text editor's commands.
     */
    public void commandAction(Command c, Displayable d) {
        // Commands from the text editor are queued as kind 6, so finishEdit runs on the worker.
        // The calls with this canvas as d come from dispatchKey on the worker.
        if (d != this) {
            enqueue(6, 0, 0, c);
            return;
        }
        SoftKey k = (SoftKey) c;
        // The menu type is read before the menus close, so the label search below looks in the
        // menu the item came from. It is 0 when no menu is open.
        int menu = menus.size() > 0 ? ((Integer) menuTypes.lastElement()).intValue() : 0;
        if (menus.size() > 0) {
            closeMenus();
        }
        if (k == emptyKey) {
            return;
        } else if (k == optionsKey) {
            BaseScreen s = getCurrentScreen();
            // The options key opens menu type 2 on the bookmark lists (screen types 4 and 14),
            // type 3 on the download list (screen type 13), and type 1 everywhere else.
            int t = s.menuKind == 3 && (s.screenType == 4 || s.screenType == 14) ? 2
                    : (s.menuKind == 3 && s.screenType == 13 ? 3 : 1);
            openMenu(t);
        } else if (k == menuCommandBack) {
            if (addressBar != null) {
                closeAddressBar();
            } else {
                goBack();
            }
        } else if (k == menuCommandNext) {
            saveEditor();
        } else if (k == menuCommandOk) {
            openFocused();
        } else if (k == newPageCommand) {
            newPage(true);
            openAddressBar("");
        } else if (k == pagesCommand) {
            // The focused row's link "b:n" names a page. Only a browser page, n above 0, is
            // closed, and the page list is rebuilt.
            int i = focusedCaptionIndex("b:");
            if (i > 0) {
                closePageAt(i);
                moveToPage(0, 12, false);
            }
        } else if (k == deleteCommand) {
            FrameHandler f = getCurrentFrame();
            LayoutElement e = f == null ? null : f.getCurrentNode();
            // The focused recent link's address is removed from the history. The history is saved
            // and the recent list rebuilt only when the address was present.
            if (e instanceof LinkItem && history.removeElement(((LinkItem) e).url)) {
                saveHistory();
                moveToPage(0, 1, false);
            }
        } else if (k == selectKey) {
            // The focused row's link "d:n" names a download. Its box is shown, and a timer
            // repaints it every 500 ms, cancelling itself once another overlay replaces the box.
            int i = focusedCaptionIndex("d:");
            if (i >= 0 && i < WindowManager.windows.size()) {
                FileTransfer ft = WindowManager.getWindow(i);
                StorageUsageDialog sd = new StorageUsageDialog(ft.fileName, ft.stateLabel(), true, false, false, false, null, this);
                sd.transfer = ft;
                overlay = sd;
                menuShown = true;
                updateSoftKeys();
                final StorageUsageDialog shown = sd;
                final Timer t = new Timer();
                // the bar follows the download while the box is shown
                t.schedule(new java.util.TimerTask() {
                    public void run() {
                        if (overlay != shown) {
                            t.cancel();
                        }
                        repaint();
                    }
                }, 500L, 500L);
            }
        } else if (k == subMenuKey) {
            startPage = true;
            saveSettings();
            moveToPage(0, 0, false);
        } else if (k == goSoftKey) {
            if (addressBar != null) {
                addressBar.onKeyPressed(Canvas.FIRE);
            }
        } else if (k == cancelKey) {
            // ActionTimerTask ends the check without a result once this is cleared
            updateCheckRunning = false;
            updateSoftKeys();
        } else {
            // Any other key is a menu item, found by its label in the menu it came from. The
            // item's string index is what runItem handles.
            int n = indexOfLabel(menu, k.getLabel());
            if (n != -1) {
                runItem(n);
            }
        }
        repaint();
    }

    // ------------------------------------------------------------------
    // Input: worker side
    // ------------------------------------------------------------------

    private void enqueue(int kind, int a, int b, Object o) {
        // Each event is queued with notify under the queue's lock, which wakes the one worker that
        // waits on it.
        synchronized (events) {
            events.addElement(new Object[] {new int[] {kind, a, b}, o});
            events.notify();
        }
    }

    /** The input worker loop; ends when another worker has taken over. */
    private void processInput() {
        Thread me = Thread.currentThread();
        // The loop ends as soon as inputThread names another worker, even one that is still
        // waiting.
        while (inputThread == me) {
            Object[] e;
            synchronized (events) {
                while (events.size() == 0 && inputThread == me) {
                    try {
                        events.wait();
                    } catch (InterruptedException ex) {
                    }
                }
                if (inputThread != me) {
                    return;
                }
                e = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
            }
            int[] v = (int[]) e[0];
            // An exception from a handler is swallowed, so the worker survives a bad event, and
            // the screen is repainted after every event.
            try {
                switch (v[0]) {
                    case 0:
                        dispatchKey(v[1]);
                        break;
                    case 1:
                        pointerDown(v[1], v[2]);
                        break;
                    case 2:
                        pointerDrag(v[1], v[2]);
                        break;
                    case 3:
                        pointerUp(v[1], v[2]);
                        break;
                    case 4:
                        pointerHold();
                        break;
                    case 5:
                        dispatchRepeat(v[1]);
                        break;
                    case 6:
                        finishEdit(e[1] == okCommand);
                        break;
                    default:
                        break;
                }
            } catch (Throwable ex) {
            }
            repaint();
        }
    }

    private void dispatchKey(int key) {
        // A key that follows '#' is taken as a shortcut, whatever is shown.
        if (shortcutPending) {
            shortcutPending = false;
            runShortcut(key);
            return;
        }
        if (menus.size() > 0) {
            menuKey(key);
            return;
        }
        // This test must come before the ListMenu one, since pointerDown shows that a FileBrowser
        // is also a ListMenu.
        if (overlay instanceof FileBrowser) {
            ((FileBrowser) overlay).handleKey(key);
            if (!menuShown || !inputLocked) {
                closeOverlay();
            }
            return;
        }
        if (overlay instanceof ListMenu) {
            ListMenu lm = (ListMenu) overlay;
            // In a dialog, the right soft key cancels with -1, and the left soft key acts as the
            // fire key.
            if (key == -7) {
                finishDialog(-1);
            } else {
                lm.handleKey(key == -6 ? Canvas.FIRE : key);
            }
            return;
        }
        if (addressBar != null) {
            if (key == -8) {
                // once the text is empty the right soft key goes back to Back, which closes the bar
                if (addressBar.clearInput()) {
                    rightSoftKey = menuCommandBack;
                    updateSoftKeys();
                }
                addressBar.repaintArea();
                return;
            }
            // Keys the address bar does not take fall through, so the soft keys still work while
            // it is open.
            if (addressBar.onKeyPressed(key)) {
                return;
            }
        }
        if (key == -6) {
            commandAction(leftSoftKey, this);
            return;
        }
        if (key == -7) {
            commandAction(rightSoftKey, this);
            return;
        }
        if (key == '#') {
            shortcutPending = true;
            return;
        }
        if (key == '*') {
            // Two '*' presses within 400 ms toggle text mode. A single '*' only records its time.
            long now = System.currentTimeMillis();
            if (now - lastStarTime < 400L) {
                toggleTextMode();
                lastStarTime = 0;
            } else {
                lastStarTime = now;
            }
            return;
        }
        pageKey(key);
    }

    /** Keys on the page: through the virtual cursor first, otherwise to the frame. */
    private void pageKey(int key) {
        // t is the code offered to the virtual cursor and f the code sent to the frame. For
        // example, '3' gives the cursor 33 but the frame 3, the same code as LEFT. FIRE and '5' go
        // only to the cursor.
        int t;
        int f;
        switch (key) {
            case Canvas.FIRE:
            case '5':
                touch.handleKey(12);
                return;
            case Canvas.UP:
            case '2':
                t = 17;
                f = 17;
                break;
            case Canvas.DOWN:
            case '8':
                t = 18;
                f = 18;
                break;
            case Canvas.LEFT:
            case '4':
                t = 3;
                f = 3;
                break;
            case Canvas.RIGHT:
            case '6':
                t = 2;
                f = 2;
                break;
            case '3':
                t = 33;
                f = 3;
                break;
            case '9':
                t = 22;
                f = 2;
                break;
            default:
                return;
        }
        if (touch.handleKey(t)) {
            return;
        }
        FrameHandler fh = getCurrentFrame();
        if (fh != null && fh.document != null) {
            fh.resolve(new TaggedValue(f));
        }
    }

    private void dispatchRepeat(int key) {
        // Only scrolling keys repeat, and none repeats while a menu, dialog or address bar is
        // open. At scroller speed 25, each repeat takes 1 + 25 / 10 = 3 steps.
        if (repeatSuppressed || menus.size() > 0 || overlay instanceof ListMenu || addressBar != null) {
            return;
        }
        int n = 1 + scroller.speed / 10;
        for (int i = 0; i < n; i++) {
            pageKey(key);
        }
    }

    private void runShortcut(int key) {
        // The first group of shortcuts works on any screen. The second works only on a browser
        // page that shows a card.
        switch (key) {
            case Canvas.LEFT:
                runItem(150);
                return;
            case Canvas.RIGHT:
                runItem(140);
                return;
            case '1':
                runItem(136);
                return;
            case '2':
                runItem(137);
                return;
            case '3':
                runItem(160);
                return;
            case '4':
                runItem(138);
                return;
            case '5':
                runItem(37);
                return;
            case '8':
                runItem(39);
                return;
            case '9':
                runItem(161);
                return;
            default:
                break;
        }
        BaseScreen s = getCurrentScreen();
        if (s == null || s.menuKind != 1 || s.display == null) {
            return;
        }
        switch (key) {
            case '#':
                // '#' after '#' goes forward only when a forward entry exists.
                if (((BrowserScreen) s).canGoForward()) {
                    runItem(41);
                }
                break;
            case '6':
                runItem(24);
                break;
            case '7':
                runItem(38);
                break;
            case '0':
                runItem(40);
                break;
            default:
                break;
        }
    }

    private void pointerDown(int x, int y) {
        // The press is recorded for the drag, release and hold handlers. pagePress stays false
        // unless the press reaches the page itself.
        pressX = x;
        pressY = y;
        lastY = y;
        popupX = x;
        popupY = y;
        holdFired = false;
        pointerMoved = false;
        dragBar = false;
        pagePress = false;
        int barTop = getViewHeight() - bottomMargin;
        if (menus.size() > 0) {
            OptionMenu m = (OptionMenu) menus.lastElement();
            // A press inside the top menu is passed as a drag, so the highlight moves there. A
            // press in the bar works the soft keys, and a press anywhere else closes every menu.
            if (m.contains(x, y)) {
                m.pointerDragged(x, y);
            } else if (y >= barTop) {
                softKeyAt(x, y);
            } else {
                closeMenus();
            }
            return;
        }
        if (overlay instanceof ListMenu) {
            ((ListMenu) overlay).handlePointer(x, y);
            // A FileBrowser closes after a press that cleared either of its flags. For other
            // dialogs, a press in the bar still works the soft keys.
            if (overlay instanceof FileBrowser && (!menuShown || !inputLocked)) {
                closeOverlay();
            } else if (y >= barTop) {
                softKeyAt(x, y);
            }
            return;
        }
        if (addressBar != null) {
            // The soft key panels keep working while the address bar is open. Other presses
            // outside it go to the bar itself.
            if (addressBar.isOutside(x, y) && !leftPanel.contains(x, y) && !rightPanel.contains(x, y)) {
                addressBar.onPointerPressed(x, y);
            } else {
                softKeyAt(x, y);
            }
            return;
        }
        if (y >= barTop) {
            softKeyAt(x, y);
            return;
        }
        // A tap on the title bar of a browser page opens the address bar with the page's URL.
        if (isPageScroll(y)) {
            if (onBrowser()) {
                openAddressBar(currentUrl());
            }
            return;
        }
        pagePress = true;
        BaseScreen s = getCurrentScreen();
        // A press on the owner's buttons[0] moves that button to the point, and the drags that
        // follow go to it.
        if (s != null && s.owner != null && s.owner.buttons[0].contains(x, y)) {
            dragBar = true;
            s.owner.buttons[0].jumpTo(x, y);
        }
    }

    private void softKeyAt(int x, int y) {
        // Pointer taps on the bar go through dispatchKey, so they act like the soft keys on the
        // keypad, including cancelling a dialog.
        if (leftPanel.contains(x, y)) {
            dispatchKey(-6);
        } else if (rightPanel.contains(x, y)) {
            dispatchKey(-7);
        }
    }

    private void pointerDrag(int x, int y) {
        if (menus.size() > 0) {
            ((OptionMenu) menus.lastElement()).pointerDragged(x, y);
            return;
        }
        // Drags only matter for presses that began on the page, and not after the hold menu has
        // opened.
        if (!pagePress || overlay instanceof ListMenu || addressBar != null || holdFired) {
            return;
        }
        BaseScreen s = getCurrentScreen();
        if (s == null || s.owner == null) {
            return;
        }
        if (dragBar) {
            s.owner.buttons[0].dragTo(x, y);
            return;
        }
        // The page starts to scroll only after the finger moves more than 5 px on either axis from
        // the press. After that, small moves scroll too.
        if (Math.abs(x - pressX) > 5 || Math.abs(y - pressY) > 5) {
            pointerMoved = true;
        }
        if (pointerMoved) {
            LayoutContext v = s.owner.view;
            // The scroll depth follows the finger and is clamped between 0 and the content height
            // minus the view height. For example, depth 100 with lastY 200 and y 180 gives 120,
            // and a failing height lookup leaves the limit at 0.
            int d = v.depth + (lastY - y);
            int limit = 0;
            try {
                limit = v.getCurrentHeight() - v.getHeight();
            } catch (Throwable e) {
            }
            if (d > limit) {
                d = limit;
            }
            if (d < 0) {
                d = 0;
            }
            v.depth = d;
            lastY = y;
            repaint();
        }
    }

    private void pointerUp(int x, int y) {
        // Releases over menus and dialogs go to them. A FileBrowser already handled the press, so
        // its release is ignored.
        if (menus.size() > 0) {
            ((OptionMenu) menus.lastElement()).pointerReleased(x, y);
            return;
        }
        if (overlay instanceof ListMenu) {
            if (!(overlay instanceof FileBrowser)) {
                ((ListMenu) overlay).handlePointerRelease(x, y);
            }
            return;
        }
        BaseScreen s = getCurrentScreen();
        if (dragBar) {
            dragBar = false;
            if (s != null && s.owner != null) {
                s.owner.buttons[0].release();
            }
            return;
        }
        // A release counts as a tap only when it ends a page press that did not move or hold, and
        // it is not over the title or soft key bar. The tap first moves the focus there, then
        // clicks.
        if (!pagePress || addressBar != null || holdFired || pointerMoved || y >= getViewHeight() - bottomMargin || isPageScroll(y)) {
            return;
        }
        focusAt(x, y, true);
        clickAt(x, y, true);
    }

    private void pointerHold() {
        // The hold menu opens only while the finger is still down on the page view, with no drag
        // and nothing open. holdFired stops the release from also clicking.
        if (!pointerDown || !pagePress || pointerMoved || dragBar || menus.size() > 0 || overlay instanceof ListMenu || addressBar != null) {
            return;
        }
        BaseScreen s = getCurrentScreen();
        if (s == null || s.owner == null || !s.owner.contains(pressX, pressY)) {
            return;
        }
        holdFired = true;
        focusAt(pressX, pressY, true);
        openMenu(-1);
    }

    // ------------------------------------------------------------------
    // Menus
    // ------------------------------------------------------------------

    private void openMenu(int type) {
        try {
            // The menu is created before both stacks grow, so a constructor failure leaves the
            // stacks and the overlay unchanged.
            OptionMenu m = new OptionMenu(this, type);
            menus.addElement(m);
            menuTypes.addElement(new Integer(type));
            overlay = m;
            updateSoftKeys();
        } catch (Throwable e) {
        }
    }

    private void closeMenus() {
        menus.removeAllElements();
        menuTypes.removeAllElements();
        overlay = null;
        updateSoftKeys();
    }

    private void popMenu() {
        // The menu below, if any, becomes the overlay again.
        menus.removeElementAt(menus.size() - 1);
        menuTypes.removeElementAt(menuTypes.size() - 1);
        overlay = menus.size() > 0 ? (Widget) menus.lastElement() : null;
        updateSoftKeys();
    }

    private void menuKey(int key) {
        OptionMenu m = (OptionMenu) menus.lastElement();
        int type = ((Integer) menuTypes.lastElement()).intValue();
        // The right soft key closes only the top menu. The left soft key selects the highlighted
        // item.
        if (key == -7) {
            popMenu();
        } else if (key == -6) {
            m.handleKey(Canvas.FIRE);
        } else if ((key == Canvas.LEFT || key == Canvas.RIGHT) && type >= 10 && type <= 13) {
            // the four menus of the root menu are tabs
            int t = type + (key == Canvas.LEFT ? -1 : 1);
            if (t < 10) {
                t = 13;
            }
            if (t > 13) {
                t = 10;
            }
            popMenu();
            openMenu(t);
        } else if (key == Canvas.LEFT) {
            // LEFT closes a sub menu, but never the last menu left. RIGHT opens a sub menu only
            // for an item that accepts it.
            if (menus.size() > 1) {
                popMenu();
            }
        } else if (key == Canvas.RIGHT) {
            SoftKey k = m.selectedItem();
            if (k != null && k.accepting) {
                m.handleKey(Canvas.FIRE);
            }
        } else {
            m.handleKey(key);
        }
    }

    /** Opens the sub menu of an item with an arrow (menu type < 10): code = sub menu type. */
    public void chooseSetting(int code) {
        openMenu(code);
    }

    /** The same for menus of type >= 10 (120 opens the right panel menu). */
    public void chooseOption(int code) {
        openMenu(code);
    }

    /**
     * Each row starts with a menu type, followed by the string indices of that menu's items in
     * order. Row -1 is the hold menu opened by pointerHold.
     */
    private static final int[][] MENU_ITEMS = {
        {1, 34, 35, 36, 124, 71, 72},
        {2, 190, 192, 193, 189},
        {3, 36, 174, 186, 188, 175},
        {-1, 142, 165, 128, 203},
        {10, 136, 137, 138, 37, 166, 131, 194, 195},
        {11, 78, 139, 150, 140, 141, 142, 165},
        {12, 170, 173, 128, 143, 187},
        {13, 41, 24, 38, 40, 155, 39, 44},
        {20, 73, 74, 75, 76, 77, 191},
        {30, 135, 184, 133, 134},
        {100, 125, 126, 171, 172, 127},
    };

    /** The string index of a menu item label. */
    private static int indexOfLabel(int menu, String label) {
        // All menu types from 100 up share row 100. The first pass compares by identity, relying
        // on loadString returning the same object, and the second falls back to equals for a label
        // that is equal but not identical.
        if (menu >= 100) {
            menu = 100;
        }
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < MENU_ITEMS.length; i++) {
                if (MENU_ITEMS[i][0] != menu) {
                    continue;
                }
                for (int j = 1; j < MENU_ITEMS[i].length; j++) {
                    String s = loadString(MENU_ITEMS[i][j]);
                    if (pass == 0 ? s == label : s.equals(label)) {
                        return MENU_ITEMS[i][j];
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Runs the menu item (or '#' shortcut) with string index n.
     */
    private void runItem(int n) {
        // n is a string-table index, either a menu label's or one chosen by runShortcut. Items of
        // menus that are not shown can still run from the shortcuts.
        BaseScreen s = getCurrentScreen();
        switch (n) {
            case 71:
            case 175:
            case 193:
                goBack();
                break;
            case 72:
                exitApp();
                break;
            case 192:
                openFocused();
                break;
            case 189:
                // Type 0 with index -1 makes a new folder, which editBookmark always adds to the
                // top level.
                editBookmark(0, -1);
                break;
            case 174: {
                int i = focusedCaptionIndex("d:");
                if (i >= 0) {
                    openEditor(loadString(174), WindowManager.getTitle(i), 255, 0, null, 3);
                    // openEditor replaces editRequest, so the download index has to be set after
                    // it.
                    editRequest.index = i;
                }
                break;
            }
            case 186: {
                int i = focusedCaptionIndex("d:");
                if (i >= 0) {
                    openPath(filePrefix + WindowManager.getWindow(i).fileName);
                }
                break;
            }
            case 188:
                WindowManager.removeAllWindows(false);
                refreshView();
                break;
            case 136:
                openAddressBar(currentUrl());
                break;
            case 137:
                moveToPage(0, 4, false);
                break;
            case 138:
                // This bookmarks the active page into the top level. Item 73 does the same for the
                // list shown.
                editList = favorites;
                addBookmarkOfPage();
                break;
            case 37:
                moveToPage(0, 1, false);
                break;
            case 166:
                openAddressBar("");
                break;
            case 131:
                moveToPage(0, 13, false);
                break;
            case 194:
            case 195:
                // Both of these items switch full screen. Each page view is laid out again with
                // the new title bar height, and the setting is saved.
                showAlternate = !showAlternate;
                hasTopBar = !showAlternate;
                topBarHeight = hasTopBar ? normalFont.getHeight() + 2 : 0;
                for (int i = 0; i < pageCount; i++) {
                    layoutView(pages[i]);
                }
                saveSettings();
                refresh(true);
                break;
            case 78:
                newPage(true);
                openAddressBar("");
                break;
            case 139:
                // After closing, activePageIndex may have moved down, so the page now active is
                // shown.
                closePageAt(activePageIndex);
                showPage(activePageIndex);
                break;
            case 150:
                switchPage(-1);
                break;
            case 140:
                switchPage(1);
                break;
            case 141:
                moveToPage(0, 12, false);
                break;
            case 142:
                openLinkInNewPage(true);
                break;
            case 165:
                openLinkInNewPage(false);
                break;
            case 173:
                openAddressBar(clipboard == null ? "" : clipboard);
                break;
            case 128:
                clipboard = focusedUrl();
                break;
            case 143:
                download(currentUrl());
                break;
            case 203:
                download(focusedUrl());
                break;
            case 187:
                openEditor(loadString(187), "", 20, 3, null, 5);
                // The SMS text may be up to 20 characters. The page URL is stored after
                // openEditor, which creates the request.
                editRequest.url = currentUrl();
                break;
            case 41: {
                BrowserScreen b = getBrowserScreen();
                // history.forward must succeed before the page loads the entry that is now on top.
                if (b.canGoForward() && b.history.forward()) {
                    showPage(activePageIndex);
                    b.navigate(b.history.getUrlAt(b.history.getSize() - 1), null, false, null, null, true, 12, 0, null, null, false);
                }
                break;
            }
            case 24:
                moveToPage(0, 10, false);
                break;
            case 38: {
                BrowserScreen b = getBrowserScreen();
                if (b.defaultUrl != null) {
                    showPage(activePageIndex);
                    // The reload passes the reload flag so the current document is fetched again.
                    b.navigate(b.defaultUrl, null, true, null, null, true, 12, 0, null, null, false);
                }
                break;
            }
            case 40:
                moveToPage(0, 0, false);
                break;
            case 155:
                toggleTextMode();
                break;
            case 39:
                moveToPage(0, 3, false);
                break;
            case 44:
                moveToPage(0, 6, false);
                break;
            case 160:
            case 161:
                // Item 160 jumps to the top. Item 161 jumps to the content height minus the view
                // height, and to 0 when that lookup fails.
                if (s != null && s.owner != null) {
                    int d = 0;
                    if (n == 161) {
                        try {
                            d = Math.max(0, s.owner.view.getCurrentHeight() - s.owner.view.getHeight());
                        } catch (Throwable e) {
                        }
                    }
                    s.owner.view.depth = d;
                }
                break;
            case 73:
                editList = getFavorites();
                addBookmarkOfPage();
                break;
            case 74: {
                Vector list = getFavorites();
                // The focused entry's position already includes the folder-name offset. -1 means
                // no bookmark row is focused.
                int i = focusedListIndex(list);
                if (i >= 0) {
                    editList = list;
                    // A Vector entry is edited as a folder (type 0), and any other entry as a
                    // bookmark.
                    editBookmark(list.elementAt(i) instanceof Vector ? 0 : 1, i);
                }
                break;
            }
            case 75: {
                Vector list = getFavorites();
                int i = focusedListIndex(list);
                if (i >= 0) {
                    list.removeElementAt(i);
                    saveBookmarks();
                    showList(list);
                }
                break;
            }
            case 76:
            case 77: {
                Vector list = getFavorites();
                int i = focusedListIndex(list);
                // Up and down swap the entry with its neighbour. The lower bound listOffset keeps
                // a folder's name at index 0 in place. For example, moving up the first bookmark
                // of a folder, index 1, is refused.
                int j = n == 76 ? i - 1 : i + 1;
                if (i >= 0 && j >= listOffset(list) && j < list.size()) {
                    Object o = list.elementAt(i);
                    list.setElementAt(list.elementAt(j), i);
                    list.setElementAt(o, j);
                    saveBookmarks();
                    showList(list);
                }
                break;
            }
            case 191: {
                Vector list = getFavorites();
                int i = focusedListIndex(list);
                if (i >= 0) {
                    moveSource = i;
                    // The target list has the top level first, with value -1, and then each
                    // top-level folder with its index. List mode 11 or 12 tells the FileBrowser
                    // which move method to call.
                    Vector v = new Vector();
                    v.addElement(new TypedValue(loadString(137), -1));
                    for (int k = 0; k < favorites.size(); k++) {
                        if (favorites.elementAt(k) instanceof Vector) {
                            v.addElement(new TypedValue((String) ((Vector) favorites.elementAt(k)).elementAt(0), k));
                        }
                    }
                    TypedValue[] e = new TypedValue[v.size()];
                    v.copyInto(e);
                    // list mode 11 moves from the top level, 12 from the folder savedIndex
                    FileBrowser fb = new FileBrowser(loadString(191), this, false, savedIndex == -1 ? 11 : 12);
                    fb.setEntries(e);
                    overlay = fb;
                    menuShown = true;
                    inputLocked = true;
                }
                break;
            }
            case 133:
            case 134:
            case 135:
            case 184: {
                int i = focusedCaptionIndex("d:");
                if (i >= 0 && i < WindowManager.windows.size()) {
                    // Each download action works on the focused "d:n" row and then rebuilds the
                    // list when it is shown.
                    if (n == 135) {
                        WindowManager.restartWindow(i);
                    } else if (n == 184) {
                        WindowManager.resumeWindow(i);
                    } else if (n == 133) {
                        WindowManager.pauseWindow(i);
                    } else {
                        WindowManager.removeWindow(i, true);
                    }
                    refreshView();
                }
                break;
            }
            case 125:
                openFileBrowser(false, 1);
                break;
            case 126:
                // The history is cleared and saved. The recent list or main screen is rebuilt only
                // when one of them is on screen.
                history.removeAllElements();
                saveHistory();
                if (currentPage == 0 && (pages[0].screenType == 1 || pages[0].screenType == 0)) {
                    moveToPage(0, pages[0].screenType, false);
                }
                break;
            case 171:
                moveToPage(0, 8, false);
                break;
            case 172:
                moveToPage(0, 9, false);
                break;
            case 127:
                // Task type 10 runs on its own thread, so the worker is not held while it runs.
                new Thread(new ActionTimerTask(this, 10)).start();
                break;
            default:
                break;
        }
    }

    /** Back: the browser history, the parent menu page, or from the start page the browser. */
    private void goBack() {
        BaseScreen s = getCurrentScreen();
        if (s == null) {
            return;
        }
        // On a browser page, Back goes back through the page's history, and with one entry or
        // fewer it opens the main menu.
        if (s.menuKind == 1) {
            BrowserScreen b = (BrowserScreen) s;
            if (b.history != null && b.history.getSize() > 1) {
                b.goBackInHistory();
            } else {
                moveToPage(0, 0, false);
            }
            return;
        }
        // On a menu screen, Back maps the screen type to its parent screen. The main screen (type
        // 0) returns to the active browser page only when that page shows a card.
        switch (s.screenType) {
            case 0:
                if (pageCount > activePageIndex && pages[activePageIndex].display != null) {
                    showPage(activePageIndex);
                }
                break;
            case 2:
                if (startPage) {
                    moveToPage(0, 6, false);
                }
                break;
            case 3:
                moveToPage(0, 0, false);
                break;
            case 5:
                showList(editList);
                break;
            case 8:
            case 9:
                moveToPage(0, 6, false);
                break;
            case 14:
                moveToPage(0, 4, false);
                break;
            default:
                moveToPage(0, 0, false);
                break;
        }
    }

    /** Activates the focused element. */
    private void openFocused() {
        FrameHandler f = getCurrentFrame();
        // The focused element is activated with the same tag 12 used for a click. Nothing happens
        // without focus.
        if (f != null && f.document != null && f.getCurrentNode() != null) {
            f.resolve(new TaggedValue(12));
        }
    }

    private void download(String url) {
        // This queues a download and opens the download list. An empty address does nothing.
        if (url != null && url.length() > 0) {
            WindowManager.addWindow(new FileTransfer(url, (String) null));
            moveToPage(0, 13, false);
        }
    }

    /** Leaves the program: destroyApp (which saves) and notifyDestroyed. */
    private void exitApp() {
        // The preferences form is read first, so values changed on that screen are saved too.
        leaveMenu();
        saveSettings();
        saveBookmarks();
        try {
            midlet.destroyApp(true);
        } catch (Throwable e) {
        }
        midlet.notifyDestroyed();
    }

    // ------------------------------------------------------------------
    // Overlays and dialogs
    // ------------------------------------------------------------------

    private void closeOverlay() {
        overlay = null;
        menuShown = false;
        inputLocked = false;
        updateSoftKeys();
    }

    /**
     * Shows a message box with the buttons flagged (Save, OK, Download, Open, Cancel). With wait it
     * blocks until the user answers and returns true for choice 1; dialogChoice holds the choice.
     */
    public boolean showDialog(String title, String text, boolean withSave, boolean withOk, boolean withDownload,
            boolean withOpen, boolean withCancel, boolean wait, SoftKey key, int kind) {
        // When called from the worker, a new worker takes over the queue first. The blocked one
        // can then wait here while the user's keys still reach the dialog.
        if (Thread.currentThread() == inputThread) {
            // this worker may block: a new one takes the input so that the dialog can be answered
            inputThread = new Thread(this);
            inputThread.start();
        }
        ListMenu d;
        synchronized (dialogLock) {
            // Only one dialog shows at a time, and a second caller waits here until finishDialog
            // clears the first.
            while (dialog != null) {
                try {
                    dialogLock.wait();
                } catch (InterruptedException e) {
                }
            }
            d = new ListMenu(title, text, withSave, withOk, withDownload, withOpen, withCancel, key, this);
            dialog = d;
        }
        // Open menus are dropped, and the dialog takes over as the overlay.
        menus.removeAllElements();
        menuTypes.removeAllElements();
        overlay = d;
        menuShown = true;
        updateSoftKeys();
        // Without wait, the call returns false at once, and the answer arrives later through
        // finishDialog and dialogChoice.
        if (!wait) {
            return false;
        }
        synchronized (dialogLock) {
            // The caller waits until finishDialog clears this dialog, and returns true only for
            // choice 1.
            while (dialog == d) {
                try {
                    dialogLock.wait();
                } catch (InterruptedException e) {
                }
            }
            return dialogResult == 1;
        }
    }

    /**
     * A dialog button was chosen: 2 (Save), 1 (OK, Download), 0 (Open), -1 other.
     */
    public void finishDialog(int choice) {
        // dialogChoice and dialogResult are set under the lock before notifyAll. This wakes both
        // the caller waiting for the answer and any caller waiting to show the next dialog.
        synchronized (dialogLock) {
            dialogChoice = choice;
            dialogResult = choice;
            if (overlay instanceof ListMenu) {
                overlay = null;
            }
            dialog = null;
            menuShown = false;
            dialogLock.notifyAll();
        }
        updateSoftKeys();
    }

    /** Opens the file browser: pick a folder (pick) or a file for a form (mode 0), or open a file. */
    public void openFileBrowser(boolean pick, int mode) {
        // Pick mode shows the title for picking a folder, and mode 1 opens a file. The overlay
        // flags stay set until the browser clears one of them.
        overlay = new FileBrowser(loadString(pick ? 182 : 183), this, pick, mode);
        menuShown = true;
        inputLocked = true;
        updateSoftKeys();
    }

    private void openAddressBar(String text) {
        // An earlier bar is dismissed first. The active browser page comes to the front, and the
        // keys become empty on the left and Back on the right until typing changes them.
        if (addressBar != null) {
            addressBar.dismiss();
        }
        showPage(activePageIndex);
        leftSoftKey = emptyKey;
        rightSoftKey = menuCommandBack;
        addressBar = new AddressBar(this, text == null ? "" : text, 0, getViewWidth());
        addressBar.onShow();
        repaint();
    }

    public void closeAddressBar() {
        if (addressBar != null) {
            addressBar.dismiss();
            addressBar = null;
        }
        updateSoftKeys();
    }

    // ------------------------------------------------------------------
    // Text editor
    // ------------------------------------------------------------------

    /** A text field was activated: the full-screen editor, the result goes back to target. */
    public void editFormItem(String text, FormItem target, int maxLength, int inputMode) {
        openTextEditor(text, target, maxLength, inputMode);
    }

    /** The full-screen editor on text; with no FormItem the result is opened as an address. */
    public void openTextEditor(String text, Object target, int maxLength, int inputMode) {
        if (addressBar != null) {
            closeAddressBar();
        }
        // A form field target gives mode 0. With any other target the text is opened as an
        // address, mode 1.
        FormItem f = target instanceof FormItem ? (FormItem) target : null;
        BaseScreen s = getCurrentScreen();
        openEditor(s == null ? "" : s.getTitle(), text, maxLength, inputMode, f, f == null ? 1 : 0);
    }

    /** The editor for a file name; the caller sets editRequest.mode (4) and url. */
    public void openSaveDialog(String name, String title, int maxLength, int inputMode) {
        // The caller must set editRequest.url after this call, since openEditor replaces the
        // request.
        openEditor(title != null ? title : loadString(202), name, maxLength, inputMode, null, 4);
    }

    private void openEditor(String title, String text, int maxLength, int inputMode, FormItem target, int mode) {
        // The low 16 bits give the field constraint, where any value above 4 becomes 0, and the
        // 0x10000 bit is kept. For example, 0x10002 keeps both the 2 and the 0x10000 bit.
        int cons = inputMode & 0xFFFF;
        if (cons > 4) {
            cons = 0;
        }
        cons |= inputMode & 0x10000;
        // A length of 0 or less means 255, and longer text is cut to the limit.
        int cap = maxLength > 0 ? maxLength : 255;
        if (text == null) {
            text = "";
        }
        if (text.length() > cap) {
            text = text.substring(0, cap);
        }
        ItemLink ed = new ItemLink(title == null ? "" : title, text, cap, cons, target);
        ed.addCommand(okCommand);
        ed.addCommand(cancelCommand);
        ed.setCommandListener(this);
        editRequest = new EditRequest();
        editRequest.mode = mode;
        editRequest.target = target;
        editRequest.editor = ed;
        // needsRedisplay tells the next startApp to show the canvas again if the program was
        // paused while the editor was up.
        needsRedisplay = true;
        display.setCurrent(ed);
    }

    private void finishEdit(boolean ok) {
        EditRequest r = editRequest;
        // The canvas comes back even on Cancel. r.editor is cleared, so a second command for the
        // same editor does nothing.
        needsRedisplay = false;
        display.setCurrent(this);
        if (!ok || r.editor == null) {
            return;
        }
        String text = r.editor.getText();
        r.editor = null;
        switch (r.mode) {
            case 0: {
                BaseScreen s = getCurrentScreen();
                r.target.setText(text);
                // On the start page (menu kind 3, screen type 0), a field with input mode 524292
                // opens its text as an address. Any other field with text searches for it.
                if (s != null && s.menuKind == 3 && s.screenType == 0) {
                    if (r.target.inputMode == 524292) {
                        openUrl(text, false);
                    } else if (text.length() > 0) {
                        searchText(text);
                    }
                }
                repaintRegion();
                break;
            }
            case 1:
                openUrl(text, false);
                break;
            case 3:
                // The download is renamed, then the list is rebuilt when it is shown.
                WindowManager.setTitle(r.index, text);
                refreshView();
                break;
            case 4:
                if (r.url != null && text.length() > 0) {
                    // Saving needs both an address and a non-empty name.
                    WindowManager.addWindow(new FileTransfer(r.url, text));
                }
                break;
            case 5:
                if (text.length() > 0) {
                    new Thread(new SmsSender(this, text, r.url, false)).start();
                }
                break;
            default:
                break;
        }
    }

    // ------------------------------------------------------------------
    // Bookmarks and history
    // ------------------------------------------------------------------

    /** The bookmark list shown: the folder savedIndex (its name first) or the top level. */
    public static Vector getFavorites() {
        return listAt(savedIndex);
    }

    /** Folder i of the bookmarks, or the top level for -1. */
    private static Vector listAt(int i) {
        // An index that is invalid or not a folder falls back to the top level.
        if (i >= 0 && i < favorites.size() && favorites.elementAt(i) instanceof Vector) {
            return (Vector) favorites.elementAt(i);
        }
        return favorites;
    }

    private static int listOffset(Vector list) {
        // A folder's element 0 is its name, so its entries start at 1.
        return list == favorites ? 0 : 1;
    }

    private int focusedListIndex(Vector list) {
        // The focused row's position among the bookmark rows plus the offset gives the list index.
        // For example, the second row in a folder is index 2, and a result past the list end is
        // -1.
        FrameHandler f = getCurrentFrame();
        int i = f == null || f.getCurrentNode() == null ? -1 : indexOfItem(f.getCurrentNode());
        if (i < 0) {
            return -1;
        }
        i += listOffset(list);
        return i < list.size() ? i : -1;
    }

    private void showList(Vector list) {
        // menuPage is set from the folder's own position before the folder page is built.
        if (list != favorites) {
            menuPage = favorites.indexOf(list);
            moveToPage(0, 14, false);
        } else {
            moveToPage(0, 4, false);
        }
    }

    /** The bookmark editor for the active page (title, address), added to editList. */
    private void addBookmarkOfPage() {
        editType = 1;
        editIndex = -1;
        // The title and address come from the active browser page, and the entry is new (index
        // -1), not marked for the start page.
        BrowserScreen b = pageCount > activePageIndex ? getBrowserScreen() : null;
        String t = b != null && b.display != null ? b.getTitle() : null;
        editName = t == null ? "" : t;
        editUrl = currentUrl();
        editOnStartPage = false;
        moveToPage(0, 5, false);
    }

    /** The bookmark editor: type 0 folder name, 1 title and address; index -1 adds. */
    private void editBookmark(int type, int index) {
        editType = type;
        editIndex = index;
        if (index < 0) {
            if (type == 0) {
                editList = favorites;
            }
            editName = "";
            editUrl = "";
            editOnStartPage = false;
        } else {
            // The entry is read from editList, so the caller must set editList before it passes an
            // index.
            Object o = editList.elementAt(index);
            if (o instanceof Vector) {
                editName = (String) ((Vector) o).elementAt(0);
                editUrl = "";
                editOnStartPage = false;
            } else {
                String[] b = (String[]) o;
                editName = b[0];
                editUrl = b[1];
                editOnStartPage = "1".equals(b[2]);
            }
        }
        moveToPage(0, 5, false);
    }

    /** Next on the bookmark editor: stores the entry and shows its list. */
    private void saveEditor() {
        Vector f = formItems();
        if (f.size() == 0 || editList == null) {
            return;
        }
        // Fields 0 to 2 are the name, the address and the start page check box. An empty name or
        // address returns without saving and leaves the editor open.
        String name = ((FormItem) f.elementAt(0)).getCaption().trim();
        if (editType == 0) {
            if (name.length() == 0) {
                return;
            }
            if (editIndex < 0) {
                Vector folder = new Vector();
                folder.addElement(name);
                editList.addElement(folder);
            } else {
                ((Vector) editList.elementAt(editIndex)).setElementAt(name, 0);
            }
        } else if (f.size() >= 3) {
            String url = ((FormItem) f.elementAt(1)).getCaption().trim();
            if (url.length() == 0) {
                return;
            }
            String[] b = new String[] {name, url,
                ((FormItem) f.elementAt(2)).checked ? "1" : "0"};
            if (editIndex < 0) {
                editList.addElement(b);
            } else {
                editList.setElementAt(b, editIndex);
            }
        }
        saveBookmarks();
        showList(editList);
    }

    /** The form fields of the menu screen, without hidden companions. */
    private Vector formItems() {
        Vector v = new Vector();
        FrameHandler f = pages[0].display;
        if (f == null || f.document == null) {
            return v;
        }
        for (int i = 0; i < f.document.childCount(); i++) {
            LayoutElement e = f.document.getChild(i);
            // Fields whose key starts with this prefix are companions, so the positions
            // readPreferences and saveEditor use count only the real fields.
            if (e instanceof FormItem && !((FormItem) e).key.startsWith("minisoyo_bb_")) {
                v.addElement(e);
            }
        }
        return v;
    }

    /** The preferences screen's values back into the settings, then saved. */
    private void readPreferences() {
        Vector f = formItems();
        // The preferences read fields by fixed position, and a form with fewer than 19 fields
        // changes nothing. Positions 11 and 15 are not read.
        if (f.size() < 19) {
            return;
        }
        ImageLoader.enabled = sel(f, 0);
        optionEnabled = sel(f, 1);
        // Fields 2 to 4 are the three colour scheme choices. When none is checked, the old mode
        // stays.
        colorMode = sel(f, 2) ? 0 : (sel(f, 3) ? 1 : (sel(f, 4) ? 2 : colorMode));
        inverted = colorMode == 1;
        highContrast = colorMode == 2;
        lineLimit = num(f, 5, lineLimit);
        pageSize = num(f, 6, pageSize);
        autoSave = sel(f, 7);
        CachingHttpLoader.useCache = sel(f, 8);
        CachingHttpLoader.saveToCache = sel(f, 9);
        CachingHttpLoader.cacheLimit = num(f, 10, CachingHttpLoader.cacheLimit);
        CachingHttpLoader.retrievalMode = (byte) (sel(f, 12) ? 1 : 0);
        CachingHttpLoader.useProxy = sel(f, 13);
        showBorder = sel(f, 14);
        CachingHttpLoader.connectionMode = (byte) (sel(f, 16) ? 1 : 0);
        CachingHttpLoader.useCookies = sel(f, 17);
        FormItem file = (FormItem) f.elementAt(18);
        // A field with a hidden companion keeps its value there rather than in its caption.
        String p = file.hiddenField != null ? file.hiddenField.getCaption() : file.getCaption();
        if (p != null && p.startsWith("file://")) {
            filePrefix = p.endsWith("/") ? p : p + "/";
        }
        saveSettings();
    }

    private static boolean sel(Vector f, int i) {
        return ((FormItem) f.elementAt(i)).checked;
    }

    private static int num(Vector f, int i, int old) {
        // A caption that is not a number keeps the old value.
        try {
            return Integer.parseInt(((FormItem) f.elementAt(i)).getCaption().trim());
        } catch (Throwable e) {
            return old;
        }
    }

    /**
     * Adds the bookmark entries of items from index x; on the start page only those marked for it.
     */
    public void addItems(Vector items, FrameHandler display, RenderState st, boolean mainScreen, int x) {
        // Folders appear only on the full top-level list, as "m:" links to their index. The start
        // page shows only bookmarks marked "1". A bookmark with an empty title is labelled with
        // its address.
        for (int i = x; i < items.size(); i++) {
            Object o = items.elementAt(i);
            if (o instanceof Vector) {
                if (!mainScreen && items == favorites) {
                    display.document.addChild(new IconAlertScreen((String) ((Vector) o).elementAt(0), display.document, "m:" + i, st, 96, 8));
                }
            } else if (o instanceof String[]) {
                String[] b = (String[]) o;
                if (!mainScreen || "1".equals(b[2])) {
                    display.document.addChild(new IconAlertScreen(b[0].length() > 0 ? b[0] : b[1], display.document, b[1], st, 96, 8));
                }
            }
        }
    }

    /**
     * Position of an entry in the list shown, or for a download row its window index; -1 if none.
     */
    public int indexOfItem(LayoutElement e) {
        // A download row answers with the number in its "d:" link. Any other row counts only
        // IconAlertScreen rows of the card, so text between rows does not shift the index.
        String c = e.getCaption();
        if (c != null && c.startsWith("d:")) {
            try {
                return Integer.parseInt(c.substring(2));
            } catch (Throwable ex) {
                return -1;
            }
        }
        FrameHandler f = getCurrentFrame();
        if (f == null || f.document == null || !(e instanceof IconAlertScreen)) {
            return -1;
        }
        int n = 0;
        for (int i = 0; i < f.document.childCount(); i++) {
            LayoutElement x = f.document.getChild(i);
            if (x == e) {
                return n;
            }
            if (x instanceof IconAlertScreen) {
                n++;
            }
        }
        return -1;
    }

    /** The number after prefix in the focused element's link, or -1. */
    private int focusedCaptionIndex(String prefix) {
        // A missing node, caption or prefix, or a bad number, gives -1.
        FrameHandler f = getCurrentFrame();
        LayoutElement e = f == null ? null : f.getCurrentNode();
        String c = e == null ? null : e.getCaption();
        if (c != null && c.startsWith(prefix)) {
            try {
                return Integer.parseInt(c.substring(prefix.length()));
            } catch (Throwable ex) {
            }
        }
        return -1;
    }

    /** Adds a visited address to the history (saved at once with autoSave). */
    public static void rememberUrl(String url, String currentUrl) {
        // Empty addresses and local files are never recorded.
        if (url == null || url.length() == 0 || url.startsWith("file:")) {
            return;
        }
        boolean changed = insertSorted(url);
        // Max. entries: the address that sorts first goes (the last one the lists show), never
        // the one just visited.
        while (history.size() > Math.max(lineLimit, 1)) {
            history.removeElementAt(url.equals(history.elementAt(0)) ? 1 : 0);
            changed = true;
        }
        if (changed && autoSave) {
            saveHistory();
        }
    }

    private static boolean insertSorted(String url) {
        // A binary search keeps the list sorted by String.compareTo. An address already present
        // returns false, so it is never stored twice.
        int lo = 0;
        int hi = history.size() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int c = ((String) history.elementAt(mid)).compareTo(url);
            if (c == 0) {
                return false;
            }
            if (c < 0) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        history.insertElementAt(url, lo);
        return true;
    }

    /** History links, last first; on the start page at most pageSize of them. */
    public static void addRecentItems(FrameHandler display, RenderState st, boolean mainScreen) {
        int n = 0;
        // The list is walked from the end, so the addresses that sort last come first. The start
        // page stops after pageSize of them.
        for (int i = history.size() - 1; i >= 0; i--) {
            if (mainScreen && n >= pageSize) {
                break;
            }
            String u = (String) history.elementAt(i);
            display.document.addChild(new IconAlertScreen(u, display.document, u, st, 96, 4));
            n++;
        }
    }

    // ------------------------------------------------------------------
    // Persistence
    // ------------------------------------------------------------------

    private static byte[] readRecord(String name) {
        RecordStore rs = null;
        try {
            // Each store holds its data in record 1 alone. The store is created when missing, and
            // every failure gives null.
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                return rs.getRecord(1);
            }
        } catch (Throwable e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Throwable e) {
            }
        }
        return null;
    }

    private static void writeRecord(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // The first write adds record 1, and later writes replace it. Failures are dropped
            // silently.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Throwable e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Throwable e) {
            }
        }
    }

    private static void loadSettings() {
        // Fields are read in exactly the order saveSettings writes them. A short or broken record
        // keeps the values read so far and the defaults for the rest.
        byte[] data = readRecord("settings");
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            startPage = in.readBoolean();
            optionEnabled = in.readBoolean();
            colorMode = in.readInt();
            lineLimit = in.readInt();
            pageSize = in.readInt();
            autoSave = in.readBoolean();
            showBorder = in.readBoolean();
            showAlternate = in.readBoolean();
            displayMode = in.readInt();
            offlineMode = in.readBoolean();
            use24HourClock = in.readBoolean();
            backlightMode = in.readInt();
            lightDuration = in.readInt();
            lightLevel = in.readInt();
            useNokiaLights = in.readBoolean();
            acceleratedScrolling = in.readBoolean();
            alignFlag = in.readInt();
            filePrefix = in.readUTF();
            ImageLoader.enabled = in.readBoolean();
            CachingHttpLoader.useCache = in.readBoolean();
            CachingHttpLoader.saveToCache = in.readBoolean();
            CachingHttpLoader.cacheLimit = in.readInt();
            CachingHttpLoader.retrievalMode = in.readByte();
            CachingHttpLoader.connectionMode = in.readByte();
            CachingHttpLoader.useProxy = in.readBoolean();
            CachingHttpLoader.useCookies = in.readBoolean();
            CachingHttpLoader.totalBytesReceived = in.readLong();
        } catch (Throwable e) {
        }
        // This runs even after a failed read, so the scheme flags always match colorMode.
        inverted = colorMode == 1;
        highContrast = colorMode == 2;
    }

    /** Writes the settings and the traffic counter to the "settings" record store. */
    public static void saveSettings() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            // The field order here and in loadSettings must stay the same. A field added to one
            // and not the other shifts every value after it.
            out.writeBoolean(startPage);
            out.writeBoolean(optionEnabled);
            out.writeInt(colorMode);
            out.writeInt(lineLimit);
            out.writeInt(pageSize);
            out.writeBoolean(autoSave);
            out.writeBoolean(showBorder);
            out.writeBoolean(showAlternate);
            out.writeInt(displayMode);
            out.writeBoolean(offlineMode);
            out.writeBoolean(use24HourClock);
            out.writeInt(backlightMode);
            out.writeInt(lightDuration);
            out.writeInt(lightLevel);
            out.writeBoolean(useNokiaLights);
            out.writeBoolean(acceleratedScrolling);
            out.writeInt(alignFlag);
            out.writeUTF(filePrefix);
            out.writeBoolean(ImageLoader.enabled);
            out.writeBoolean(CachingHttpLoader.useCache);
            out.writeBoolean(CachingHttpLoader.saveToCache);
            out.writeInt(CachingHttpLoader.cacheLimit);
            out.writeByte(CachingHttpLoader.retrievalMode);
            out.writeByte(CachingHttpLoader.connectionMode);
            out.writeBoolean(CachingHttpLoader.useProxy);
            out.writeBoolean(CachingHttpLoader.useCookies);
            out.writeLong(CachingHttpLoader.totalBytesReceived);
            out.close();
            writeRecord("settings", b.toByteArray());
        } catch (Throwable e) {
        }
    }

    /** Writes the history to the "history" record store. */
    public static void saveHistory() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            // The count comes first and then each address, the layout that startup reads back.
            out.writeInt(history.size());
            for (int i = 0; i < history.size(); i++) {
                out.writeUTF((String) history.elementAt(i));
            }
            out.close();
            writeRecord("history", b.toByteArray());
        } catch (Throwable e) {
        }
    }

    /** Writes the bookmarks to the "bookmarks" record store. */
    private static void saveBookmarks() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            writeEntries(out, favorites, 0);
            out.close();
            writeRecord("bookmarks", b.toByteArray());
        } catch (Throwable e) {
        }
    }

    private static void writeEntries(DataOutputStream out, Vector list, int from) throws java.io.IOException {
        // Each list writes its count of entries from index from, then each entry. A folder is tag
        // 1, its name, and its entries from index 1 written the same way. A bookmark is tag 0 and
        // its three strings.
        out.writeInt(list.size() - from);
        for (int i = from; i < list.size(); i++) {
            Object o = list.elementAt(i);
            if (o instanceof Vector) {
                Vector f = (Vector) o;
                out.writeByte(1);
                out.writeUTF((String) f.elementAt(0));
                writeEntries(out, f, 1);
            } else {
                String[] e = (String[]) o;
                out.writeByte(0);
                out.writeUTF(e[0]);
                out.writeUTF(e[1]);
                out.writeUTF(e[2]);
            }
        }
    }

    private static Vector readEntries(DataInputStream in, boolean top) throws java.io.IOException {
        Vector v = new Vector();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            // A folder's nested entries are read in full, so the stream stays aligned. The folder
            // itself is kept only at the top level.
            if (in.readByte() == 1) {
                Vector f = new Vector();
                f.addElement(in.readUTF());
                Vector c = readEntries(in, false);
                for (int k = 0; k < c.size(); k++) {
                    f.addElement(c.elementAt(k));
                }
                if (top) {
                    v.addElement(f);
                }
            } else {
                v.addElement(new String[] {in.readUTF(), in.readUTF(), in.readUTF()});
            }
        }
        return v;
    }

    public static void clearCache() {
        CachingHttpLoader.clearCache();
    }

    public static void clearClipboard() {
        clipboard = null;
    }
}
