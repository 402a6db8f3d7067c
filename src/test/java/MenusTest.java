/*
 * These tests run the browser MIDlet inside the emulator and check it only from the outside. Key
 * presses and pointer events go through the Phone helper. Results are read from GameCanvas and
 * CachingHttpLoader statics, from private fields reached by reflection, and from how many requests
 * the test server counted. Menus are located by the labels they show, and screens by their
 * screenType number. Preferences live in static fields that the record store persists, so the
 * per-test reset and the save calls at the end of some tests keep tests independent of their
 * order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.cldc.sms.Connection;

/**
 * Every pop-up menu, the '#' shortcuts, leaving the program, the preferences screen, the
 * page cache, cookies, the settings menu, key help, the about screen and the notepad, driven
 * through the real MIDlet; then the rules they rest on.
 */
public class MenusTest {

    /** The phone's file system root1, where the download folder is chosen. */
    static File root1;

    @BeforeClass
    public static void start() throws Exception {
        // A fresh temporary home keeps the emulator's file system and record stores apart from the
        // real user and from earlier runs.
        File home = Files.createTempDirectory("tsunami-menus").toFile();
        root1 = new File(home, ".microemulator/filesystem/root1");
        // The dl folder must exist before any test runs, because pickFolder looks for a "dl/"
        // entry beneath root1 in the folder browser.
        new File(root1, "dl").mkdirs();
        // user.home is switched before the phone starts, so the emulator works under the temporary
        // home that holds root1/dl.
        System.setProperty("user.home", home.getPath());
        Phone.startWithServer();
    }

    /** Every test starts from the default preferences, the direct route and nothing open. */
    @Before
    public void defaults() {
        // Leftovers from a failed test are cleared in order: option menus first, then a dialog (a
        // ListMenu, dismissed with the left soft key as the tests do after dialog()), then the
        // address bar.
        close();
        if (c().overlay instanceof ListMenu)
            Phone.key(-6);
        if (c().addressBar != null)
            c().closeAddressBar();
        // Only these statics are reset here; tests that change lineLimit, pageSize, filePrefix,
        // optionEnabled or showBorder put those back themselves and save them.
        ImageLoader.enabled = true;
        GameCanvas.colorMode = 0;
        GameCanvas.inverted = false;
        GameCanvas.offlineMode = false;
        CachingHttpLoader.useCache = true;
        CachingHttpLoader.saveToCache = true;
        // 24 * 1024 is 24576 bytes, the same cache size settingsRoundTripThroughTheRecordStore
        // writes back as the default.
        CachingHttpLoader.cacheLimit = 24 * 1024;
        CachingHttpLoader.useProxy = false;
        // retrievalMode 1 is the direct route, because choosing "Via gateway" on the preferences
        // screen leaves it at 0. Likewise connectionMode 0 is Http, since choosing "Socket" makes
        // it 1.
        CachingHttpLoader.retrievalMode = 1;
        CachingHttpLoader.connectionMode = 0;
        CachingHttpLoader.useCookies = true;
    }

    // ------------------------------------------------------------------ helpers

    /** The canvas of the running program (a new one after a restart). */
    static GameCanvas c() {
        // The static is read on each call rather than kept, because a restart of the program puts
        // a new canvas there.
        return TSunami.gameCanvas;
    }

    static BaseScreen screen() {
        return c().getCurrentScreen();
    }

    static OptionMenu menu() {
        // Yields null both when nothing is open and when the overlay is another kind, such as a
        // dialog or the file browser.
        return c().overlay instanceof OptionMenu ? (OptionMenu) c().overlay : null;
    }

    static Object field(Class k, Object o, String name) {
        try {
            // getDeclaredField looks only in the given class, so k must be the class that declares
            // the field, for example MIDlet.class for "destroyed". Pass null as o for static
            // fields.
            java.lang.reflect.Field f = k.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            // Any reflection failure, including reading an instance field with a null object,
            // becomes an AssertionError, so the test fails at this point.
            throw new AssertionError(e);
        }
    }

    /** The labels of the open menu, disabled ones in brackets. */
    static String labels() {
        // The menu's private items vector holds SoftKeys in display order. For example, a disabled
        // "Move up" between two enabled items gives "Add, [Move up], Move down".
        Vector v = (Vector) field(OptionMenu.class, menu(), "items");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            SoftKey k = (SoftKey) v.elementAt(i);
            b.append(i > 0 ? ", " : "").append(k.enabled ? k.getLabel() : "[" + k.getLabel() + "]");
        }
        return b.toString();
    }

    /** Presses the soft key that carries the menu. */
    static void options() {
        // The menu hangs on whichever soft key currently carries optionsKey: the left one (-6) if
        // it does, otherwise the right one (-7).
        Phone.key(c().leftSoftKey == GameCanvas.optionsKey ? -6 : -7);
        assertNotNull("a menu opened", menu());
    }

    /** Presses a key that moves a selection or the focus, and waits only until it has moved. */
    static void move(int key) {
        // The position is taken before the press so the loop below can tell when the selection or
        // focus has changed.
        String before = position();
        // Pressing and releasing on the canvas directly avoids Phone.key's waiting. The polling
        // below then stops as soon as something moves.
        c().keyPressed(key);
        c().keyReleased(key);
        // The loop polls every 10 ms for at most 300 ms. At the end of a list nothing moves, so
        // the call simply returns after the 300 ms have passed.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end && position().equals(before))
            Phone.pause(10);
        Phone.pause(20);
    }

    /** The selection in the open menu or file browser, else the focus and scroll of the page. */
    static String position() {
        // The menu object is part of the string, so opening another menu also counts as a change.
        if (menu() != null)
            return menu() + " " + menu().selectedItem();
        if (c().overlay instanceof FileBrowser)
            return "" + field(FileBrowser.class, c().overlay, "selectedIndex");
        // For a page, the scroll depth is included so that a press which only scrolls, without
        // changing the focused node, still counts as movement.
        return screen().display.getCurrentNode() + " " + screen().owner.view.depth;
    }

    /** Closes the open menus one by one with the right soft key. */
    static void close() {
        // Each right soft key press closes the innermost open menu. The loop stops once no
        // OptionMenu is the overlay.
        while (menu() != null)
            Phone.key(-7);
    }

    /** Moves the menu selection down to the item and selects it. */
    static void choose(String label) {
        // The selection is checked before each move, so the item already selected counts. After 12
        // moves down the assertion below fails if the label was not reached.
        for (int i = 0; i < 12 && !label.equals(menu().selectedItem().getLabel()); i++)
            move(-2);
        assertEquals(label, menu().selectedItem().getLabel());
        // The select key on a sub menu item opens that sub menu, and the next choose then works
        // inside it.
        Phone.key(-5);
    }

    /** Opens the menu and chooses the items along the path (sub menus first). */
    static void menu(String... path) {
        // For ("Actions", "More", "Keys") this opens the root menu, chooses Actions, then More
        // inside it, then Keys inside that.
        options();
        for (int i = 0; i < path.length; i++)
            choose(path[i]);
    }

    /** Presses '#' and then the key. */
    static void shortcut(int key) {
        // Each shortcut is '#' followed by one more key press, for example '#' then '9' for the
        // end of the page.
        Phone.key('#');
        Phone.key(key);
    }

    static String barText() {
        // The address bar must be open. With it closed, field() reads an instance field from null
        // and fails the test.
        return (String) field(AddressBar.class, c().addressBar, "text");
    }

    static String text() {
        return Phone.text(screen());
    }

    /** The label a user reads beside the element: a toggle's or link's own text, else the line above. */
    static String labelOf(LayoutElement e) {
        // For a group, the first child holding text is its label. A form item's own editor child
        // is skipped, so a field's contents are never mistaken for its label.
        if (e instanceof ComponentGroup) {
            ComponentGroup g = (ComponentGroup) e;
            for (int i = 0; i < g.childCount(); i++)
                if (g.getChild(i) instanceof PlainText && g.getChild(i).getText() != null
                        && !(g instanceof FormItem && g.getChild(i) == ((FormItem) g).editor))
                    return g.getChild(i).getText();
        }
        DisplayItem doc = e.getRoot().document;
        // Otherwise the code walks backwards through the document in flat order to the nearest
        // plain text that sits directly under the document, which is the line above the element.
        for (int i = doc.indexOfFlat(e) - 1; i >= 0; i--) {
            LayoutElement p = doc.flatAt(i);
            if (p instanceof PlainText && p.parent == doc)
                return p.getText();
        }
        return null;
    }

    /** Moves the focus down to the element labelled so; fails when there is none. */
    static LayoutElement focus(String label) {
        // The current focus is checked before every move, so an element that already has focus is
        // returned at once. At most 60 moves down are tried, and labels are compared trimmed.
        for (int i = 0; i < 60; i++) {
            LayoutElement e = screen().display.getCurrentNode();
            if (e != null && labelOf(e) != null && label.equals(labelOf(e).trim()))
                return e;
            move(-2);
        }
        throw new AssertionError("nothing labelled " + label + "\n" + text());
    }

    /** Focuses the element labelled so and activates it. */
    static void select(String label) {
        focus(label);
        Phone.key(-5);
        // a press on a page acts after the double-press time
        Phone.idle();
    }

    /** The full-screen editor: replaces its text and presses its OK command. */
    static void type(String s) {
        // The wait is needed because the editor is shown as a separate displayable, an ItemLink,
        // which appears after the key press that opens it.
        Phone.waitUntil("the editor is shown", new Phone.Check() {
            public boolean ok() {
                return c().display.getCurrent() instanceof ItemLink;
            }
        });
        ItemLink d = (ItemLink) c().display.getCurrent();
        d.setText(s);
        // This calls the canvas's command handler with its private OK command, exactly as if the
        // user had pressed OK in the editor.
        c().commandAction((Command) field(GameCanvas.class, c(), "okCommand"), d);
        Phone.idle();
    }

    /** Closes the address bar: its right soft key is Back while empty, Go once it holds text. */
    static void closeBar() {
        // An empty bar, as after "Enter address", takes the Back branch. A filled bar, as after
        // "Edit address", shows Go, so it is closed directly instead of loading the address.
        if (c().rightSoftKey == GameCanvas.menuCommandBack) {
            Phone.key(-7);
        } else {
            assertEquals(GameCanvas.goSoftKey, c().rightSoftKey);
            c().closeAddressBar();
        }
        assertNull(c().addressBar);
    }

    /** Shows the active browser page again with the '#' shortcuts for the previous and next page. */
    static void toBrowser() {
        // Going to the previous page and then the next leaves the same page index active, but
        // brings the browser view back in front of whatever screen was shown. menuKind 1 is what
        // the tests see on a browser page.
        shortcut(-3);
        shortcut(-4);
        assertEquals(1, screen().menuKind);
    }

    /** The dialog shown: its title and text. */
    static String dialog() {
        assertTrue("a dialog is shown", c().overlay instanceof ListMenu);
        ListMenu d = (ListMenu) c().overlay;
        // The result is the title, a colon, then each line after a space, for example "Clear
        // cache" with the line "Done." gives "Clear cache: Done.".
        StringBuffer b = new StringBuffer(d.titleText).append(":");
        for (int i = 0; i < d.lines.length; i++)
            b.append(' ').append(d.lines[i]);
        return b.toString();
    }

    static String localhost(String path) {
        return "http://localhost:" + Phone.server.getPort() + "/" + path;
    }

    /**
     * A counter appended as "?n=" gives every echo request a new address, so the page cache can
     * never answer in the server's place.
     */
    static int echoes;

    /** The cookies the server got for a fresh (uncached) address of its echo page, sorted. */
    static String echo(String url) {
        // The echo page lists the request headers. The text after "cookie: " up to the end of the
        // line is split at each ';'.
        String t = Phone.text(Phone.load(url + "?n=" + echoes++));
        int i = t.indexOf("cookie: ");
        String[] c = t.substring(i + 8, t.indexOf('\n', i)).split(";");
        // Blank pieces are dropped and the rest sorted, so "menu=yes; flavour=mint" becomes
        // "[flavour=mint, menu=yes]". A request without cookies echoes "null", which gives
        // "[null]".
        java.util.TreeSet set = new java.util.TreeSet();
        for (int k = 0; k < c.length; k++)
            if (c[k].trim().length() > 0)
                set.add(c[k].trim());
        return set.toString();
    }

    // ------------------------------------------------------------------ the menus

    @Test
    public void rootMenuAndGoToMenu() {
        // Following Page B from a.html puts a.html behind it, which gives the root menu's Back
        // item something to return to.
        Phone.load(Phone.site("menus/a.html"));
        focus("Page B");
        Phone.key(-5);
        assertEquals(Phone.site("menus/b.html"), Phone.waitLoaded().defaultUrl);
        options();
        assertEquals("Go to, Pages, Actions, View, Back, Exit", labels());
        choose("Back");
        assertEquals(Phone.site("menus/a.html"), Phone.waitLoaded().defaultUrl);

        menu("Go to");
        assertEquals("Edit address, Bookmarks, Add bookmark, History, Enter address, Downloads, Full screen", labels());
        choose("Edit address");
        // "Edit address" fills the bar with the current page's address, while "Enter address"
        // opens it empty.
        assertEquals(Phone.site("menus/a.html"), barText());
        closeBar();
        menu("Go to", "Enter address");
        assertEquals("", barText());
        closeBar();
        menu("Go to", "Bookmarks");
        // Screen type 4 is the one Bookmarks opens; '#' 2 leads to the same type in the shortcut
        // test.
        assertEquals(4, screen().screenType);
        toBrowser();
        menu("Go to", "History");
        assertEquals(1, screen().screenType);
        // History lists the addresses loaded so far, beginning with the site's numeric host.
        assertTrue(text().startsWith(" http://127.0.0.1"));
        menu("Go to", "Downloads");
        assertEquals(13, screen().screenType);
        toBrowser();
        menu("Go to", "Add bookmark");
        assertEquals(5, screen().screenType);
        assertEquals("Menus A", ((FormItem) focus("Title")).getCaption());
        toBrowser();
        menu("Go to", "Full screen");
        // Full screen sets the static showAlternate flag and removes the top bar. The menu item
        // then reads "Normal screen", which switches both back.
        assertTrue(GameCanvas.showAlternate);
        assertEquals(0, c().topBarHeight);
        menu("Go to", "Normal screen");
        assertFalse(GameCanvas.showAlternate);
        assertTrue(c().topBarHeight > 0);
    }

    @Test
    public void pagesMenu() {
        Phone.load(Phone.site("menus/a.html"));
        int pages = c().pageCount;
        menu("Pages");
        assertEquals("New page, Close page, Previous page, Next page, Page list, Open in new page, Open in background", labels());
        // New page appends a page and makes it active. With 2 pages open, pageCount becomes 3 and
        // activePageIndex becomes 2, the old count.
        choose("New page");
        assertEquals(pages + 1, c().pageCount);
        assertEquals(pages, c().activePageIndex);
        // The new page opens with the address bar, so the address is set there and the select key
        // loads it.
        c().addressBar.setText(Phone.site("menus/b.html"));
        Phone.key(-5);
        assertEquals(Phone.site("menus/b.html"), Phone.waitLoaded().defaultUrl);
        menu("Pages", "Previous page");
        assertEquals(pages - 1, c().activePageIndex);
        menu("Pages", "Next page");
        assertEquals(pages, c().activePageIndex);
        menu("Pages", "Page list");
        assertEquals(12, screen().screenType);
        assertTrue(text().indexOf("Menus B") >= 0);

        toBrowser();
        focus("Page A");
        // With the Page A link focused on b.html, "Open in background" adds a page but keeps the
        // current one active, while "Open in new page" adds one and switches to it at the last
        // index.
        menu("Pages", "Open in background");
        assertEquals(pages + 2, c().pageCount);
        assertEquals(pages, c().activePageIndex);
        menu("Pages", "Open in new page");
        assertEquals(pages + 3, c().pageCount);
        assertEquals(pages + 2, c().activePageIndex);
        assertEquals(Phone.site("menus/a.html"), Phone.waitLoaded().defaultUrl);
        // Three closes remove the three pages this test added, which restores the starting count.
        menu("Pages", "Close page");
        menu("Pages", "Close page");
        menu("Pages", "Close page");
        assertEquals(pages, c().pageCount);
    }

    @Test
    public void actionsMenuAndItsMoreMenu() {
        Phone.load(Phone.site("menus/a.html"));
        focus("Page B");
        menu("Actions");
        assertEquals("More, Paste address, Copy link, Download page, Send by SMS", labels());
        // Copy link takes the focused link's address, so pasting afterwards fills the bar with
        // b.html rather than the page's own address.
        choose("Copy link");
        menu("Actions", "Paste address");
        assertEquals(Phone.site("menus/b.html"), barText());
        closeBar();

        // Connection.SENT records each message the emulated SMS connection sends. The count taken
        // here picks out the one this test adds.
        int sent = Connection.SENT.size();
        menu("Actions", "Send by SMS");
        type("5550100");
        Phone.waitUntil("the message is sent", new Phone.Check() {
            public boolean ok() {
                return c().overlay instanceof ListMenu;
            }
        });
        assertEquals("SMS: Message sent.", dialog());
        Phone.key(-6);
        assertEquals(sent + 1, Connection.SENT.size());
        Connection.Sent sms = (Connection.Sent) Connection.SENT.get(sent);
        assertEquals("sms://5550100", sms.address);
        // The message carries the current page's address, not the focused link's.
        assertEquals(Phone.site("menus/a.html"), sms.text);

        // Each download is one entry in WindowManager.windows, so "Download page" must add exactly
        // one and show the downloads screen (type 13).
        int downloads = WindowManager.windows.size();
        menu("Actions", "Download page");
        assertEquals(13, screen().screenType);
        assertEquals(downloads + 1, WindowManager.windows.size());

        toBrowser();
        menu("Actions", "More");
        assertEquals("Open file, Clear history, Keys, About, Check for update", labels());
        choose("Open file");
        assertTrue(c().overlay instanceof FileBrowser);
        // The right soft key closes the file browser without choosing anything.
        Phone.key(-7);
        assertNull(c().overlay);
        menu("Actions", "More", "Keys");
        assertEquals(8, screen().screenType);
        menu("Actions", "More", "About");
        assertEquals(9, screen().screenType);
        menu("Actions", "More", "Check for update");
        Phone.waitUntil("the answer", new Phone.Check() {
            public boolean ok() {
                return c().overlay instanceof ListMenu;
            }
        });
        assertEquals("Info: TSunami is up to date.", dialog());
        Phone.key(-6);
        menu("Actions", "More", "Clear history");
        // "Clear history" empties the static history vector, which the Go to menu's History screen
        // lists.
        assertEquals(0, GameCanvas.history.size());
    }

    @Test
    public void viewMenu() {
        Phone.load(Phone.site("menus/a.html"));
        focus("Page B");
        Phone.key(-5);
        Phone.waitLoaded();
        // The right soft key goes back to a.html, which gives View's Forward item a page to return
        // to.
        Phone.key(-7);
        Phone.waitLoaded();
        menu("View");
        assertEquals("Forward, Page info, Reload, Start page, Text mode, Preferences, Settings", labels());
        choose("Forward");
        assertEquals(Phone.site("menus/b.html"), Phone.waitLoaded().defaultUrl);
        // Reload must reach the server rather than the cache, so the server's count for b.html has
        // to rise by exactly one.
        int before = Phone.requests(Phone.site("menus/b.html"));
        menu("View", "Reload");
        Phone.waitLoaded();
        assertEquals(before + 1, Phone.requests(Phone.site("menus/b.html")));
        // "Text mode" toggles ImageLoader.enabled, so choosing it twice restores the setting.
        menu("View", "Text mode");
        assertFalse(ImageLoader.enabled);
        menu("View", "Text mode");
        assertTrue(ImageLoader.enabled);
        menu("View", "Page info");
        assertEquals(10, screen().screenType);
        assertTrue(text(), text().indexOf("Menus B") >= 0 && text().indexOf(Phone.site("menus/b.html")) >= 0);
        toBrowser();
        menu("View", "Start page");
        assertEquals(0, screen().screenType);
        menu("View", "Settings");
        assertEquals(6, screen().screenType);
        menu("View", "Preferences");
        assertEquals(3, screen().screenType);
    }

    @Test
    public void linkMenuAtTheHeldPointer() {
        Phone.load(Phone.site("menus/a.html"));
        int pages = c().pageCount;
        hold("Page B");
        assertEquals("Open in new page, Open in background, Copy link, Download link", labels());
        choose("Open in background");
        assertEquals(pages + 1, c().pageCount);
        assertEquals(1, screen().menuKind);
        hold("Page B");
        choose("Copy link");
        menu("Actions", "Paste address");
        assertEquals(Phone.site("menus/b.html"), barText());
        closeBar();
        int downloads = WindowManager.windows.size();
        hold("Page B");
        choose("Download link");
        assertEquals(13, screen().screenType);
        assertEquals(downloads + 1, WindowManager.windows.size());
        toBrowser();
        hold("Page B");
        choose("Open in new page");
        assertEquals(Phone.site("menus/b.html"), Phone.waitLoaded().defaultUrl);
        assertEquals(pages + 2, c().pageCount);
        menu("Pages", "Close page");
        menu("Pages", "Close page");
    }

    /** Holds the pointer on the link with this text until the link menu opens. */
    static void hold(String linkText) {
        // The link is found by its plain text in the document's flat list, so the first link with
        // that text is the one held.
        DisplayItem doc = screen().display.document;
        for (int i = 0; i < doc.flatCount(); i++) {
            LayoutElement e = doc.flatAt(i);
            if (e instanceof LinkItem && linkText.equals(((LinkItem) e).getPlainText())) {
                LayoutContext v = screen().owner.view;
                // Document coordinates become screen coordinates by adding the view's left and
                // top, subtracting the scroll depth and stepping 2 pixels inside the box. For
                // example, a box at (10, 40) in a view at left 0, top 20 and depth 0 is pressed at
                // (12, 62).
                int x = e.boxes[0].x + v.getLeft() + 2;
                int y = e.boxes[0].y + v.getTop() - v.depth + 2;
                c().pointerPressed(x, y);
                // The pointer stays down for 1200 ms before release, long enough for the press to
                // count as held; the link menu must then be open.
                Phone.pause(1200);
                c().pointerReleased(x, y);
                Phone.idle();
                assertNotNull("the link menu opened", menu());
                return;
            }
        }
        throw new AssertionError("no link " + linkText);
    }

    @Test
    public void bookmarkAndDownloadMenusOpenTheirJobs() {
        // With no page loaded, this starts from the start page.
        menu("Go to", "Bookmarks");
        options();
        assertEquals("Manage, Open, Back, New folder", labels());
        choose("Manage");
        assertTrue(labels(), labels().startsWith("Add, "));
        // The right soft key closes only the Manage sub menu. The parent menu stays open, and New
        // folder is chosen there.
        Phone.key(-7);
        choose("New folder");
        // A new folder opens the same screen type, 5, as Add bookmark, titled differently.
        assertEquals(5, screen().screenType);
        assertEquals("New folder", screen().getTitle());

        toBrowser();
        menu("Go to", "Downloads");
        options();
        // The items between Actions and Clear list depend on which download row is selected, as
        // menuEnableRules checks.
        assertTrue(labels(), labels().startsWith("Actions, ") && labels().endsWith("Clear list, Back"));
        choose("Actions");
        // Each action may be disabled, and so bracketed, depending on the selected download's
        // state. The pattern accepts either form for all four.
        assertTrue(labels(), labels().matches("\\[?Restart\\]?, \\[?Resume\\]?, \\[?Pause\\]?, \\[?Delete\\]?"));
        Phone.key(-7);
        choose("Back");
        // Back from the downloads screen lands on type 0, the same screen View's Start page shows.
        assertEquals(0, screen().screenType);
    }

    @Test
    public void shortcutsListedOnTheKeyHelpScreen() {
        menu("View", "Settings");
        select("Keys");
        assertEquals(8, screen().screenType);
        String keys = text();
        String[] lines = {"#.Left: Previous page", "#.Right: Next page", "#.1: Edit address", "#.2: Bookmarks",
            "#.3: Top of page", "#.4: Add bookmark", "#.5: History", "#.6: Page info", "#.7: Reload",
            "#.8: Preferences", "#.9: End of page", "#.0: Start page", "#.#: Forward", "*.*: Text mode"};
        for (int i = 0; i < lines.length; i++)
            assertTrue(lines[i], keys.indexOf(lines[i]) >= 0);

        // long.html is loaded first so the page reached by going back can scroll. '9' and '3'
        // below then have something to move.
        Phone.load(Phone.site("menus/long.html"));
        Phone.load(Phone.site("menus/a.html"));
        Phone.key(-7);
        Phone.waitLoaded();
        LayoutContext view = screen().owner.view;
        // Scroll depth is the view's vertical offset: above 0 after '9' (end of page) and exactly
        // 0 after '3' (top of page).
        shortcut('9');
        assertTrue("at the end", view.depth > 0);
        shortcut('3');
        assertEquals(0, view.depth);
        // '#' '#' is Forward, which returns to a.html after the earlier Back.
        shortcut('#');
        assertEquals(Phone.site("menus/a.html"), Phone.waitLoaded().defaultUrl);
        shortcut('1');
        assertEquals(Phone.site("menus/a.html"), barText());
        closeBar();
        int before = Phone.requests(Phone.site("menus/a.html"));
        shortcut('7');
        Phone.waitLoaded();
        assertEquals(before + 1, Phone.requests(Phone.site("menus/a.html")));
        // The array holds pairs of a shortcut key and the screen type it opens. For example, '2'
        // gives 4 (bookmarks), '5' gives 1 (history), '6' gives 10 (page info), '8' gives 3
        // (preferences) and '0' gives 0 (start page).
        int[] keysToScreens = {'2', 4, '4', 5, '5', 1, '6', 10, '8', 3, '0', 0};
        for (int i = 0; i < keysToScreens.length; i += 2) {
            // Each of these shortcuts leaves the browser, so the browser is shown again before the
            // next key is tried.
            toBrowser();
            shortcut(keysToScreens[i]);
            assertEquals("#" + (char) keysToScreens[i], keysToScreens[i + 1], screen().screenType);
        }
        // Two presses of '*' make up the "*.*" text mode shortcut listed on the key help screen; a
        // second pair turns images back on.
        Phone.key('*');
        c().keyPressed('*');
        Phone.idle();
        assertFalse("text mode", ImageLoader.enabled);
        Phone.key('*');
        c().keyPressed('*');
        Phone.idle();
        assertTrue(ImageLoader.enabled);

        toBrowser();
        menu("Pages", "New page");
        c().addressBar.setText(Phone.site("menus/b.html"));
        Phone.key(-5);
        Phone.waitLoaded();
        int page = c().activePageIndex;
        // '#' then left moves to the previous page by exactly one index, and '#' then right moves
        // back.
        shortcut(-3);
        assertEquals(page - 1, c().activePageIndex);
        shortcut(-4);
        assertEquals(page, c().activePageIndex);
        menu("Pages", "Close page");
    }

    @Test
    public void exitThroughTheMenuSavesAndTheProgramStartsAgain() throws Exception {
        Phone.load(Phone.site("menus/b.html"));
        focus("Page A");
        menu("Actions", "Copy link");
        // A value other than the default, 10, is set before exiting, so finding 7 after the
        // restart proves it came from saved settings.
        GameCanvas.lineLimit = 7;
        long total = CachingHttpLoader.totalBytesReceived;
        TSunami midlet = c().midlet;
        GameCanvas old = c();
        menu("Exit");
        // "destroyed" is a private field declared in MIDlet itself, which is why field() is given
        // MIDlet.class.
        assertEquals(Boolean.TRUE, field(javax.microedition.midlet.MIDlet.class, midlet, "destroyed"));
        assertNull("clipboard emptied", field(GameCanvas.class, null, "clipboard"));
        assertEquals("cache emptied", 0, ((Integer) field(CachingHttpLoader.class, null, "cacheCount")).intValue());

        // what only the record stores keep
        GameCanvas.history.removeAllElements();
        GameCanvas.lineLimit = 10;
        CachingHttpLoader.totalBytesReceived = 0;
        // the phone's launcher starts the program again
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The old canvas is captured so the wait can tell when a new program instance has replaced
        // it.
        final GameCanvas gone = old;
        Phone.waitUntil("the program runs again", new Phone.Check() {
            public boolean ok() {
                // The wait ends on a new canvas with at least two pages open.
                return c() != gone && c() != null && c().pageCount >= 2;
            }
        });
        Phone.idle();
        assertEquals(0, screen().screenType);
        assertTrue(GameCanvas.history.contains(Phone.site("menus/b.html")));
        assertEquals(7, GameCanvas.lineLimit);
        assertEquals(total, CachingHttpLoader.totalBytesReceived);
    }

    // ------------------------------------------------------------------ preferences

    /** The 19 settings of the preferences screen, in screen order. */
    static Vector fields() {
        Vector v = new Vector();
        DisplayItem doc = screen().display.document;
        // Only direct children of the document count. Items whose key starts with "minisoyo_bb_"
        // are left out, so the rest line up one to one with the tokens of expected().
        for (int i = 0; i < doc.childCount(); i++)
            if (doc.getChild(i) instanceof FormItem && !((FormItem) doc.getChild(i)).key.startsWith("minisoyo_bb_"))
                v.addElement(doc.getChild(i));
        return v;
    }

    /** What the preferences screen shows: ticks as 1/0, fields as their text. */
    static String shown() {
        Vector f = fields();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < f.size(); i++) {
            FormItem e = (FormItem) f.elementAt(i);
            // Items of that type code show as 1 or 0 from their checked flag; every other item
            // shows its caption.
            b.append(i > 0 ? " " : "").append(e.type == -2132285880 ? (e.checked ? "1" : "0") : e.getCaption());
        }
        return b.toString();
    }

    @Test
    public void preferencesShowChangeReadBackAndSaveEachSetting() throws Exception {
        shortcut('8');
        assertEquals(3, screen().screenType);
        assertEquals(expected(), shown());

        // Each select toggles a tick or picks a radio button. Fields such as "Max. entries" open
        // the editor, which type() fills.
        select("Load images");
        select("Page styles");
        select("Inverted");
        select("Max. entries");
        type("20");
        select("On start page");
        type("3");
        select("Save at once");
        select("Use cache");
        select("Save to cache");
        select("Cache size (bytes)");
        type("4096");
        select("Via gateway");
        select("Use proxy");
        select("Show borders");
        select("Socket");
        select("Accept cookies");
        select("Download folder");
        assertTrue(c().overlay instanceof FileBrowser);
        pickFolder("root1/", "dl/");
        // Settings are read back only when the screen is left. The statics still hold their old
        // values here, so their negation is what the toggled ticks now show.
        boolean styles = !GameCanvas.optionEnabled;
        boolean borders = !GameCanvas.showBorder;
        // left through the Back soft key: read back and saved
        Phone.key(-6);
        assertEquals(0, screen().screenType);
        assertFalse(ImageLoader.enabled);
        assertEquals(styles, GameCanvas.optionEnabled);
        assertEquals(1, GameCanvas.colorMode);
        assertTrue(GameCanvas.inverted);
        assertEquals(20, GameCanvas.lineLimit);
        assertEquals(3, GameCanvas.pageSize);
        assertFalse(GameCanvas.autoSave);
        assertFalse(CachingHttpLoader.useCache);
        assertFalse(CachingHttpLoader.saveToCache);
        assertEquals(4096, CachingHttpLoader.cacheLimit);
        assertEquals(0, CachingHttpLoader.retrievalMode);
        assertTrue(CachingHttpLoader.useProxy);
        assertEquals(borders, GameCanvas.showBorder);
        assertEquals(1, CachingHttpLoader.connectionMode);
        assertFalse(CachingHttpLoader.useCookies);
        assertEquals("file:///root1/dl/", GameCanvas.filePrefix);
        // Opening the screen again must show exactly what the new statics say, which proves the
        // screen is built from them.
        assertEquals(expected(), shownAgain());
        // saved: the record store gives the same values back
        GameCanvas.lineLimit = 0;
        GameCanvas.filePrefix = "";
        loadSettings();
        assertEquals(20, GameCanvas.lineLimit);
        assertEquals("file:///root1/dl/", GameCanvas.filePrefix);
        // The defaults are put back and saved, so later tests and restarts do not inherit this
        // test's choices.
        GameCanvas.lineLimit = 10;
        GameCanvas.pageSize = 5;
        GameCanvas.autoSave = true;
        GameCanvas.optionEnabled = !styles;
        GameCanvas.showBorder = !borders;
        GameCanvas.filePrefix = "file:///root1/";
        GameCanvas.saveSettings();
    }

    /** What the preferences screen must show for the current settings. */
    static String expected() {
        // Each setting gives one token, in screen order. The colour mode gives three radio ticks:
        // 0 gives "1 0 0", 1 gives "0 1 0", and any other value "0 0 1". The route and connection
        // choices give two ticks each, for example retrievalMode 0 gives "1 0".
        return (ImageLoader.enabled ? "1 " : "0 ") + (GameCanvas.optionEnabled ? "1 " : "0 ")
                + (GameCanvas.colorMode == 0 ? "1 0 0 " : GameCanvas.colorMode == 1 ? "0 1 0 " : "0 0 1 ")
                + GameCanvas.lineLimit + " " + GameCanvas.pageSize + (GameCanvas.autoSave ? " 1 " : " 0 ")
                + (CachingHttpLoader.useCache ? "1 " : "0 ") + (CachingHttpLoader.saveToCache ? "1 " : "0 ")
                + CachingHttpLoader.cacheLimit + (CachingHttpLoader.retrievalMode == 0 ? " 1 0 " : " 0 1 ")
                + (CachingHttpLoader.useProxy ? "1 " : "0 ") + (GameCanvas.showBorder ? "1 " : "0 ")
                + (CachingHttpLoader.connectionMode == 0 ? "1 0 " : "0 1 ") + (CachingHttpLoader.useCookies ? "1 " : "0 ")
                + GameCanvas.filePrefix;
    }

    /** The preferences screen opened again ('#' 8) and what it shows; then left again. */
    static String shownAgain() {
        // '#' 8 rebuilds the preferences screen from the statics. The left soft key then leaves it
        // again, which saves.
        shortcut('8');
        String s = shown();
        Phone.key(-6);
        return s;
    }

    /** In the folder browser: opens each folder in turn, then confirms (OK) the one reached. */
    static void pickFolder(String... path) {
        for (int i = 0; i < path.length; i++) {
            FileBrowser fb = (FileBrowser) c().overlay;
            // If a label appears more than once, the last entry with that label is used.
            TypedValue[] e = (TypedValue[]) field(FileBrowser.class, fb, "entries");
            int at = -1;
            for (int k = 0; k < e.length; k++)
                if (path[i].equals(e[k].label))
                    at = k;
            // The match must not be the first entry, index 0.
            assertTrue(path[i], at > 0);
            while (((Integer) field(FileBrowser.class, fb, "selectedIndex")).intValue() != at)
                move(-2);
            // Select opens the folder, and its entries become the next step's list.
            Phone.key(-5);
        }
        // The left soft key confirms the folder reached and closes the browser.
        Phone.key(-6);
        assertNull(c().overlay);
    }

    static void loadSettings() throws Exception {
        // loadSettings is private and static, so it is called through reflection with a null
        // target.
        java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod("loadSettings");
        m.setAccessible(true);
        m.invoke(null);
    }

    @Test
    public void preferencesTakeEffectWhereTheProgramReadsThem() throws Exception {
        // Load images off: the page's image is not asked for
        shortcut('8');
        select("Load images");
        Phone.key(-6);
        int dots = Phone.requests(Phone.site("menus/dot.gif"));
        // The query gives a fresh address, so the page is really laid out again. The image must
        // not be requested while images are off.
        Phone.load(Phone.site("menus/a.html") + "?noimages");
        assertEquals(dots, Phone.requests(Phone.site("menus/dot.gif")));
        shortcut('8');
        select("Load images");
        // "Inverted" is one of the colour radio choices. It sets the inverted flag, and "Normal"
        // below clears it.
        select("Inverted");
        Phone.key(-6);
        assertTrue(GameCanvas.inverted);
        Phone.load(Phone.site("menus/a.html") + "?images");
        assertEquals(dots + 1, Phone.requests(Phone.site("menus/dot.gif")));

        // through the operator's gateway, then through the program's proxy over a socket
        shortcut('8');
        select("Normal");
        select("Via gateway");
        Phone.key(-6);
        Phone.load(Phone.site("menus/b.html") + "?gateway");
        // The server log records how each request arrived, so the gateway route shows up in the
        // line for this address.
        assertTrue(lastLog("menus/b.html?gateway").indexOf("via gateway") >= 0);
        shortcut('8');
        select("Use proxy");
        select("Socket");
        Phone.key(-6);
        assertEquals("Page B of the menu tests.\nPage A\n", Phone.text(Phone.load(Phone.site("menus/b.html") + "?socket")));
        // Through the proxy over a socket, the server logs a line for its proxy path ("/p ")
        // naming the full address that was asked for.
        assertTrue(lastLog("/p ").indexOf("proxy GET " + Phone.site("menus/b.html") + "?socket") >= 0);
        shortcut('8');
        // Direct, proxy off, Http and the dl folder are set again so the download below goes
        // straight to that folder.
        select("Direct");
        select("Use proxy");
        select("Http");
        select("Download folder");
        pickFolder("root1/", "dl/");
        Phone.key(-6);
        assertFalse(GameCanvas.inverted);

        // downloads go to the folder chosen
        Phone.load(Phone.site("menus/b.html"));
        menu("Actions", "Download page");
        Phone.waitUntil("the download is saved", new Phone.Check() {
            public boolean ok() {
                // b.html is 134 bytes, so the wait ends once the whole file has been written into
                // root1/dl.
                return new File(root1, "dl/b.html").length() == 134;
            }
        });
        // The download folder is put back and saved, since the per-test reset does not cover it.
        GameCanvas.filePrefix = "file:///root1/";
        GameCanvas.saveSettings();
    }

    /** The last line of the server's log that contains the text. */
    static String lastLog(String part) {
        // The log is scanned under its own lock, newest line first, so the most recent matching
        // line is returned.
        synchronized (Phone.server.log) {
            for (int i = Phone.server.log.size() - 1; i >= 0; i--)
                if (((String) Phone.server.log.get(i)).indexOf(part) >= 0)
                    return (String) Phone.server.log.get(i);
        }
        // With no match the result is empty, so callers' indexOf checks fail cleanly instead of
        // throwing.
        return "";
    }

    // ------------------------------------------------------------------ cache and cookies

    @Test
    public void pageCacheServesPagesAndStyleSheetsWhenOn() {
        shortcut('8');
        select("Clear cache");
        // Clearing the cache shows a dialog. The first left soft key closes it and the second
        // leaves preferences.
        assertEquals("Clear cache: Done.", dialog());
        Phone.key(-6);
        Phone.key(-6);
        int page = Phone.requests(Phone.site("menus/a.html"));
        int css = Phone.requests(Phone.site("menus/m.css"));
        Phone.load(Phone.site("menus/a.html"));
        Phone.load(Phone.site("menus/b.html"));
        Phone.load(Phone.site("menus/a.html"));
        // Loading a.html, then b.html, then a.html again fetches a.html and its style sheet only
        // once; the second visit is served from the cache.
        assertEquals(page + 1, Phone.requests(Phone.site("menus/a.html")));
        assertEquals(css + 1, Phone.requests(Phone.site("menus/m.css")));

        shortcut('8');
        select("Use cache");
        Phone.key(-6);
        // With the cache off, both the page and its style sheet go to the server again.
        Phone.load(Phone.site("menus/a.html"));
        assertEquals(page + 2, Phone.requests(Phone.site("menus/a.html")));
        assertEquals(css + 2, Phone.requests(Phone.site("menus/m.css")));

        shortcut('8');
        // The cache is switched back on and emptied at once, so the next visit to a.html must
        // still fetch it.
        select("Use cache");
        select("Clear cache");
        Phone.key(-6);
        Phone.key(-6);
        Phone.load(Phone.site("menus/a.html"));
        assertEquals(page + 3, Phone.requests(Phone.site("menus/a.html")));
    }

    @Test
    public void cookiesAreKeptSentBackAndCleared() {
        // cookie.html sets the cookies, and the echo page then shows what the loader sends back.
        Phone.load(Phone.site("menus/cookie.html?n=" + echoes++));
        assertEquals("[flavour=mint, menu=yes]", echo(Phone.site("echo")));
        shortcut('8');
        select("Clear cookies");
        assertEquals("Clear cookies: Done.", dialog());
        Phone.key(-6);
        Phone.key(-6);
        // After "Clear cookies" nothing is sent, which echoes as "[null]".
        assertEquals("[null]", echo(Phone.site("echo")));

        shortcut('8');
        select("Accept cookies");
        Phone.key(-6);
        // With cookies refused, loading the setting page leaves nothing to send.
        Phone.load(Phone.site("menus/cookie.html?n=" + echoes++));
        assertEquals("[null]", echo(Phone.site("echo")));
        shortcut('8');
        select("Accept cookies");
        Phone.key(-6);
        assertTrue(CachingHttpLoader.useCookies);
    }

    // ------------------------------------------------------------------ settings menu and screens

    @Test
    public void settingsMenuKeyHelpAndAboutWithTrafficCounters() throws Exception {
        // Loading a fresh address first guarantees the byte counters have something in them.
        Phone.load(Phone.site("menus/b.html") + "?traffic");
        menu("View", "Settings");
        assertEquals("Settings", screen().getTitle());
        assertEquals("Welcome\nCheck for update\nKeys\nAbout\n", text());
        select("Welcome");
        assertEquals(2, screen().screenType);
        assertEquals("Welcome", screen().getTitle());
        Phone.key(-7);
        assertEquals(6, screen().screenType);
        select("Check for update");
        Phone.waitUntil("the answer", new Phone.Check() {
            public boolean ok() {
                return c().overlay instanceof ListMenu;
            }
        });
        assertEquals("Info: TSunami is up to date.", dialog());
        Phone.key(-6);
        select("Keys");
        assertEquals("Keys", screen().getTitle());
        Phone.key(-7);
        select("About");
        assertEquals("About", screen().getTitle());
        assertTrue(CachingHttpLoader.sessionBytes > 0 && CachingHttpLoader.totalBytesReceived >= CachingHttpLoader.sessionBytes);
        String about = text();
        // The About text shows both counters in the format of size(), followed by the reset link.
        assertTrue(about, about.indexOf("Received in total: \n" + size(CachingHttpLoader.totalBytesReceived) + "\nThis session: \n"
                + size(CachingHttpLoader.sessionBytes) + " \n[Reset counters]") >= 0);
        select("[Reset counters]");
        assertEquals(0, CachingHttpLoader.totalBytesReceived);
        assertEquals(0, CachingHttpLoader.sessionBytes);
        // After the reset, both counters read "0 B".
        assertTrue(text().indexOf("Received in total: \n0 B\nThis session: \n0 B \n") >= 0);
        Phone.key(-7);
        assertEquals(6, screen().screenType);
        // the reset was saved
        CachingHttpLoader.totalBytesReceived = 99;
        loadSettings();
        assertEquals(0, CachingHttpLoader.totalBytesReceived);
    }

    static String size(long n) {
        // Sizes under 1024 show in bytes and larger ones in whole kilobytes, rounded down by the
        // shift. For example, 800 gives "800 B" and 1500 gives "1 KB".
        return n < 1024 ? n + " B" : (n >> 10) + " KB";
    }

    @Test
    public void notepadInputScreen() {
        Phone.load(Phone.site("menus/b.html"));
        // The start page, reached with '#' 0, lists Notepad among its links.
        shortcut('0');
        select("Notepad");
        assertEquals(10, screen().screenType);
        assertEquals("Notepad", screen().getTitle());
        assertTrue(text(), text().startsWith("  Write a note here.\n  Select the field to edit.\n"));
        assertEquals(GameCanvas.optionsKey, c().leftSoftKey);
        // The field's label is the line of text above it.
        LayoutElement field = focus("Select the field to edit.");
        assertTrue(field instanceof FormItem);
        Phone.key(-5);
        type("milk, bread");
        assertEquals("milk, bread", ((FormItem) field).getCaption());
        assertEquals(10, screen().screenType);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void menuEnableRules() {
        shortcut('0');
        // On the start page with nothing loaded, only three View items are present: page-bound
        // items are left out rather than bracketed.
        menu("View");
        assertEquals("Text mode, Preferences, Settings", labels());
        close();
        // A fresh address with nothing ahead of it shows every page item except Forward.
        Phone.load(Phone.site("menus/b.html") + "?rules");
        menu("View");
        assertEquals("Page info, Reload, Start page, Text mode, Preferences, Settings", labels());
        close();

        // A bookmark is a String array of title, address and a flag. A folder is a Vector holding
        // its name followed by such arrays.
        Vector folder = new Vector();
        folder.addElement("Folder");
        folder.addElement(new String[] {"Inner", Phone.site("menus/a.html"), "0"});
        // The real bookmarks are swapped out for the test and put back in the finally block, even
        // when an assertion fails.
        Vector saved = GameCanvas.favorites;
        GameCanvas.favorites = new Vector();
        GameCanvas.favorites.addElement(folder);
        GameCanvas.favorites.addElement(new String[] {"First", Phone.site("menus/a.html"), "1"});
        GameCanvas.favorites.addElement(new String[] {"Last", Phone.site("menus/b.html"), "0"});
        try {
            menu("Go to", "Bookmarks");
            focus("Folder");
            menu("Manage");
            // The first entry cannot move up, and a folder cannot be moved into a folder.
            assertEquals("Add, Edit, Delete, [Move up], Move down, [Move to folder]", labels());
            close();
            focus("Last");
            menu("Manage");
            // The last entry cannot move down.
            assertEquals("Add, Edit, Delete, Move up, [Move down], Move to folder", labels());
            close();
            for (int i = 0; i < 10 && !"Folder".equals(labelOf(screen().display.getCurrentNode()).trim()); i++)
                move(-1);
            Phone.key(-5);
            Phone.idle();
            // Opening a folder shows screen type 14, where "New folder" is disabled.
            assertEquals(14, screen().screenType);
            options();
            assertEquals("Manage, Open, Back, [New folder]", labels());
            close();
        } finally {
            GameCanvas.favorites = saved;
        }
        toBrowser();
        menu("Go to", "Downloads");
        LayoutElement row = screen().display.getCurrentNode();
        // A download row's caption is "d:" followed by its window number. Any other caption, or no
        // row at all, takes the last branch.
        String d = row == null ? null : row.getCaption();
        options();
        if (d != null && d.startsWith("d:"))
            assertEquals("Actions, Rename, " + (WindowManager.getWindow(Integer.parseInt(d.substring(2))).isDownloading()
                    ? "[Open file]" : "Open file") + ", Clear list, Back", labels());
        else
            assertEquals("Actions, [Rename], [Open file], Clear list, Back", labels());
    }

    @Test
    public void cacheKeepsTheNewestWithinItsLimitAndHonoursExpires() {
        // The cache is emptied first, so its limit starts from nothing.
        CachingHttpLoader.clearCache();
        // a.html (236 bytes) with m.css (23) and b.html (134) do not fit together in 392 bytes
        CachingHttpLoader.cacheLimit = 236 + 23 + 134 - 1;
        int a = Phone.requests(Phone.site("menus/a.html"));
        int b = Phone.requests(Phone.site("menus/b.html"));
        Phone.load(Phone.site("menus/a.html"));
        Phone.load(Phone.site("menus/b.html"));
        Phone.load(Phone.site("menus/b.html"));
        // The second b.html comes from the cache, so the server's count rises only once.
        assertEquals("b.html from the cache", b + 1, Phone.requests(Phone.site("menus/b.html")));
        Phone.load(Phone.site("menus/a.html"));
        // a.html had been dropped to make room for b.html, so it is fetched a second time.
        assertEquals("a.html made room", a + 2, Phone.requests(Phone.site("menus/a.html")));
        // a body larger than the whole cache is not kept
        CachingHttpLoader.cacheLimit = 200;
        Phone.load(Phone.site("menus/a.html?big"));
        Phone.load(Phone.site("menus/a.html?big"));
        // The address is new to the server, so exactly two requests show that neither load was
        // answered from the cache.
        assertEquals(2, Phone.requests(Phone.site("menus/a.html?big")));

        CachingHttpLoader.cacheLimit = 24 * 1024;
        String fresh = Phone.site("menus/fresh.html");
        String stale = Phone.site("menus/stale.html");
        int f = Phone.requests(fresh);
        int s = Phone.requests(stale);
        Phone.load(fresh);
        Phone.load(stale);
        Phone.load(fresh);
        Phone.load(stale);
        // The fresh page expires far in the future and is served from the cache; the stale one has
        // already expired and is fetched every time.
        assertEquals("expires in 2099", f + 1, Phone.requests(fresh));
        assertEquals("expired in 2000", s + 2, Phone.requests(stale));
        // a page fetched whole (type 0) is kept from its body
        byte[] page = new CachingHttpLoader(Phone.site("menus/b.html?whole"), null, 0).getBody();
        // A whole-page fetch (type 0) stores its body array itself: the cached value is the very
        // same array getBody returned.
        assertTrue(page != null && CachingHttpLoader.getCached(Phone.site("menus/b.html?whole")) == page);

        // offline, nothing new is stored
        GameCanvas.offlineMode = true;
        CachingHttpLoader.clearCache();
        Phone.load(Phone.site("menus/b.html"));
        Phone.load(Phone.site("menus/b.html"));
        assertEquals(b + 3, Phone.requests(Phone.site("menus/b.html")));
    }

    @Test
    public void cookiesParsedFromSetCookieAndSentToTheirHostOnly() {
        // Setting the jar to null drops every stored cookie.
        CachingHttpLoader.cookieJar = null;
        Phone.load(Phone.site("menus/cookie.html?n=" + echoes++));
        // only name=value is kept from each Set-Cookie, and only this host gets them
        assertEquals("[flavour=mint, menu=yes]", echo(Phone.site("echo")));
        // The same server reached as localhost counts as another host, so the cookies stored for
        // the site are not sent there.
        assertEquals("another host gets none", "[null]", echo(localhost("echo")));

        // through the proxy the cookies come and go in one header, separated by ";--"
        CachingHttpLoader.cookieJar = null;
        // Through the proxy, cookies set by localhost are sent only to localhost and not to the
        // site. The per-test reset turns the proxy off again.
        CachingHttpLoader.useProxy = true;
        Phone.load(localhost("menus/cookie.html?n=" + echoes++));
        assertEquals("[flavour=mint, menu=yes]", echo(localhost("echo")));
        assertEquals("[null]", echo(Phone.site("echo")));
    }

    @Test
    public void settingsRoundTripThroughTheRecordStore() throws Exception {
        // Every value here differs from the default set further on, so each assertion after the
        // load can only pass through the record store.
        GameCanvas.optionEnabled = false;
        GameCanvas.colorMode = 2;
        GameCanvas.lineLimit = 42;
        GameCanvas.pageSize = 9;
        GameCanvas.showBorder = true;
        GameCanvas.filePrefix = "file:///root1/dl/";
        ImageLoader.enabled = false;
        CachingHttpLoader.useCache = false;
        CachingHttpLoader.cacheLimit = 5000;
        CachingHttpLoader.retrievalMode = 0;
        CachingHttpLoader.connectionMode = 1;
        CachingHttpLoader.useProxy = true;
        CachingHttpLoader.useCookies = false;
        CachingHttpLoader.totalBytesReceived = 123456;
        GameCanvas.saveSettings();

        // Overwriting the statics with defaults before loading means any stored value that failed
        // to come back would show up as the default.
        GameCanvas.optionEnabled = true;
        GameCanvas.colorMode = 0;
        GameCanvas.lineLimit = 10;
        GameCanvas.pageSize = 5;
        GameCanvas.showBorder = false;
        GameCanvas.filePrefix = "file:///root1/";
        ImageLoader.enabled = true;
        CachingHttpLoader.useCache = true;
        CachingHttpLoader.cacheLimit = 24576;
        CachingHttpLoader.retrievalMode = 1;
        CachingHttpLoader.connectionMode = 0;
        CachingHttpLoader.useProxy = false;
        CachingHttpLoader.useCookies = true;
        CachingHttpLoader.totalBytesReceived = 0;
        loadSettings();

        assertFalse(GameCanvas.optionEnabled);
        // Colour mode 2 comes back with highContrast on and inverted off, as loadSettings derives
        // both flags from the mode.
        assertEquals(2, GameCanvas.colorMode);
        assertTrue(GameCanvas.highContrast);
        assertFalse(GameCanvas.inverted);
        assertEquals(42, GameCanvas.lineLimit);
        assertEquals(9, GameCanvas.pageSize);
        assertTrue(GameCanvas.showBorder);
        assertEquals("file:///root1/dl/", GameCanvas.filePrefix);
        assertFalse(ImageLoader.enabled);
        assertFalse(CachingHttpLoader.useCache);
        assertEquals(5000, CachingHttpLoader.cacheLimit);
        assertEquals(0, CachingHttpLoader.retrievalMode);
        assertEquals(1, CachingHttpLoader.connectionMode);
        assertTrue(CachingHttpLoader.useProxy);
        assertFalse(CachingHttpLoader.useCookies);
        assertEquals(123456, CachingHttpLoader.totalBytesReceived);

        // Only the settings the per-test reset leaves alone are put back before saving.
        GameCanvas.optionEnabled = true;
        GameCanvas.colorMode = 0;
        GameCanvas.highContrast = false;
        GameCanvas.lineLimit = 10;
        GameCanvas.pageSize = 5;
        GameCanvas.showBorder = false;
        GameCanvas.filePrefix = "file:///root1/";
        GameCanvas.saveSettings();
    }
}
