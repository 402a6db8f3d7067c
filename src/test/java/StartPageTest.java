import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Issues 5 and 12: the start page and the welcome page, the address bar, web search, history and
 * bookmarks, with restarts of the MIDlet in the same emulator (the record stores stay).
 */
public class StartPageTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.startWithServer();
        direct();
    }

    /** Pages come straight from the server stand-in. */
    static void direct() {
        CachingHttpLoader.useProxy = false;
        CachingHttpLoader.retrievalMode = 1;
    }

    static String page(String name) {
        return Phone.site("start/" + name + ".wml");
    }

    /**
     * Ends the MIDlet as the phone does at exit (destroyApp) and starts it again in the same
     * emulator. On the phone a new start is a new VM: only the record stores are left, so the
     * history, the bookmarks and the start page flag are dropped from memory first.
     */
    static void restart() throws Exception {
        GameCanvas old = canvas;
        MIDletBridge.getMIDletAccess().destroyApp(true);
        GameCanvas.history.removeAllElements();
        GameCanvas.favorites = new Vector();
        GameCanvas.startPage = false;
        Field f = Common.class.getDeclaredField("instance");
        f.setAccessible(true);
        Method m = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        m.setAccessible(true);
        m.invoke(f.get(null), TSunami.class, null);
        Phone.waitUntil("the MIDlet has started again", new Phone.Check() {
            public boolean ok() {
                return TSunami.gameCanvas != old && TSunami.gameCanvas.pageCount >= 2;
            }
        });
        Phone.idle();
        canvas = TSunami.gameCanvas;
        direct();
    }

    /** The text a user reads on an element: a link's words or a field's content. */
    static String label(LayoutElement e) {
        StringBuffer b = new StringBuffer();
        if (e instanceof FormItem && ((FormItem) e).getCaption() != null)
            b.append(((FormItem) e).getCaption());
        if (e instanceof ComponentGroup) {
            ComponentGroup g = (ComponentGroup) e;
            for (int i = 0; i < g.childCount(); i++)
                if (g.getChild(i).getText() != null)
                    b.append(g.getChild(i).getText());
        }
        return b.toString().trim();
    }

    /** Moves the focus down, then up, to the element whose text holds these words or links there. */
    static LayoutElement focus(String words) {
        StringBuffer path = new StringBuffer();
        for (int key = -2; key <= -1; key++) {
            LayoutElement last = null;
            int lastDepth = -1;
            for (int i = 0; i < 40; i++) {
                LayoutElement e = canvas.getCurrentScreen().display.getCurrentNode();
                int depth = canvas.getCurrentScreen().owner.view.depth;
                path.append(e == null ? "-" : label(e)).append(" | ");
                if (e != null && (label(e).indexOf(words) >= 0 || e instanceof LinkItem && words.equals(((LinkItem) e).url)))
                    return e;
                if (e == last && depth == lastDepth && i > 0)
                    break;
                last = e;
                lastDepth = depth;
                Phone.key(key);
            }
        }
        throw new AssertionError("nothing focusable reads " + words + " on\n" + Phone.text(canvas.getCurrentScreen()) + path);
    }

    /** The text-entry screen is open: the user writes the text and presses OK. */
    static void write(String text) throws Exception {
        final Item editor = canvas.editRequest.editor;
        Phone.waitUntil("the editor shows", new Phone.Check() {
            public boolean ok() {
                return canvas.display.getCurrent() == editor;
            }
        });
        editor.setText(text);
        Field ok = GameCanvas.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        canvas.commandAction((Command) ok.get(canvas), editor);
        Phone.idle();
    }

    /** Whether the item with this label of the open pop-up menu can be chosen. */
    static boolean enabled(String label) throws Exception {
        Field items = OptionMenu.class.getDeclaredField("items");
        items.setAccessible(true);
        Vector v = (Vector) items.get(canvas.overlay);
        for (int i = 0; i < v.size(); i++)
            if (label.equals(((SoftKey) v.elementAt(i)).getLabel()))
                return ((SoftKey) v.elementAt(i)).enabled;
        throw new AssertionError("no menu item " + label);
    }

    /** Opens the bookmark commands (menu 20) from the options of a bookmark list. */
    static void bookmarkMenu() throws Exception {
        Phone.key(-7);
        Phone.menu(GameCanvas.loadString(190));
        assertTrue(canvas.overlay instanceof OptionMenu);
    }

    static Object bar(String field) throws Exception {
        Field f = AddressBar.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(canvas.addressBar);
    }

    /** Menu "Go to", "Enter address": the address bar opens empty. */
    static void enterAddress() throws Exception {
        Phone.key(canvas.leftSoftKey == GameCanvas.optionsKey ? -6 : -7);
        Phone.menu(GameCanvas.loadString(34));
        Phone.menu(GameCanvas.loadString(166));
        assertTrue(canvas.addressBar != null);
    }

    /** Presses a key n times. */
    static void keys(int key, int n) {
        for (int i = 0; i < n; i++)
            Phone.key(key);
    }

    /** Adds a bookmark of a page with '#4' and the editor's OK key. */
    static void bookmark(String name) {
        Phone.load(page(name));
        Phone.key('#');
        Phone.key('4');
        assertEquals(5, canvas.getCurrentScreen().screenType);
        Phone.key(-7);
    }

    // ------------------------------------------------------------------ what the user does

    /** The start page lists history and bookmarks and opens the address typed in its field. */
    @Test
    public void startPageOpensItsAddressFieldAndListsHistory() throws Exception {
        Phone.load(page("alpha"));
        Phone.load(page("beta"));
        Phone.key('#');
        Phone.key('0');
        BaseScreen home = canvas.getCurrentScreen();
        assertEquals(0, home.screenType);
        String text = Phone.text(home);
        assertTrue(text, text.indexOf(GameCanvas.loadString(137) + "...") >= 0);
        assertTrue(text, text.indexOf(GameCanvas.loadString(37) + "...") >= 0);
        assertTrue(text, text.indexOf(GameCanvas.loadString(55)) >= 0 && text.indexOf(GameCanvas.loadString(57)) >= 0);
        assertEquals(page("beta"), ((LinkItem) focus(page("beta"))).url);
        focus("wap.");
        Phone.key(-5);
        assertEquals("wap.", canvas.editRequest.editor.getText());
        write(page("gamma"));
        BrowserScreen b = Phone.waitLoaded();
        assertEquals(page("gamma"), b.defaultUrl);
        Phone.key('#');
        Phone.key('0');
        focus(GameCanvas.loadString(37) + "...");
        Phone.key(-5);
        assertEquals(1, canvas.getCurrentScreen().screenType);
        Phone.key(-7);
        Phone.menu(GameCanvas.loadString(71));
        assertEquals(0, canvas.getCurrentScreen().screenType);
        focus(GameCanvas.loadString(137) + "...");
        Phone.key(-5);
        assertEquals(4, canvas.getCurrentScreen().screenType);
    }

    /** Multi-tap typing, the one-second commit, the cursor, completion, the rows, Go and Back. */
    @Test
    public void addressBarTypesCompletesAndOpens() throws Exception {
        Phone.load(page("alpha"));
        Phone.load(page("beta"));
        Phone.load(page("gamma"));
        Phone.key('#');
        Phone.key('1');
        assertEquals(page("gamma") + "#main", bar("text"));
        assertEquals(GameCanvas.loadString(80), canvas.rightSoftKey.getLabel());
        keys(-8, "gamma.wml#main".length());
        String dir = Phone.site("start/");
        Phone.key('2');
        Phone.key('2');
        assertEquals(dir + "b", bar("text"));
        assertTrue(((String) bar("suggestion")).startsWith("eta.wml"));
        Phone.pause(1200);
        assertTrue("the cursor blinks again after the commit", blinks());
        Phone.key('2');
        assertEquals("a new character after the commit", dir + "ba", bar("text"));
        assertNull(bar("suggestion"));
        Phone.key(-8);
        keys(-4, "eta.wml".length());
        assertEquals(page("beta"), bar("text"));
        Phone.key(-7);
        assertEquals(page("beta"), Phone.waitLoaded().defaultUrl);
        assertNull(canvas.addressBar);

        // rows: the search hint, the full-screen edit, then the last addresses of the history
        Phone.key('#');
        Phone.key('1');
        Vector rows = (Vector) bar("items");
        assertTrue(rows.elementAt(0).toString().startsWith(GameCanvas.loadString(197) + " '"));
        assertEquals(GameCanvas.loadString(198), rows.elementAt(1));
        assertEquals(2 + Math.min(4, GameCanvas.history.size()), rows.size());
        keys(-2, 2);
        Phone.key(-5);
        assertEquals(page("beta") + "#main", canvas.editRequest.editor.getText());
        write(page("alpha"));
        assertEquals(page("alpha"), Phone.waitLoaded().defaultUrl);
        Phone.key('#');
        Phone.key('1');
        keys(-2, 3);
        Phone.key(-5);
        assertEquals(GameCanvas.history.lastElement(), Phone.waitLoaded().defaultUrl);

        // Back once the text is deleted, and Go (or FIRE) on short text, close the bar
        enterAddress();
        assertEquals("", bar("text"));
        Phone.key('9');
        Phone.key(-8);
        assertEquals(GameCanvas.loadString(71), canvas.rightSoftKey.getLabel());
        Phone.key(-7);
        assertNull(canvas.addressBar);
        enterAddress();
        Phone.key('9');
        Phone.key(-5);
        assertNull(canvas.addressBar);
        assertEquals(GameCanvas.history.lastElement(), canvas.getBrowserScreen().defaultUrl);
    }

    /** True when the cursor shows and hides within a second. */
    static boolean blinks() throws Exception {
        boolean on = false;
        boolean off = false;
        for (int i = 0; i < 12; i++) {
            if (canvas.addressBar.cursorVisible)
                on = true;
            else
                off = true;
            Phone.pause(100);
        }
        return on && off;
    }

    /** After typing and the pause, the Search row is there and each row opens what it shows. */
    @Test
    public void rowsAfterTypingOpenWhatTheyShow() throws Exception {
        Phone.load(page("alpha"));
        enterAddress();
        Phone.key('4');
        Phone.key('4');
        Phone.pause(1200);
        Vector rows = (Vector) bar("items");
        assertEquals(GameCanvas.loadString(197) + " 'h'", rows.elementAt(0));
        assertEquals(GameCanvas.loadString(198), rows.elementAt(1));
        keys(-2, 3);
        Phone.key(-5);
        String opened = Phone.waitLoaded().defaultUrl;
        assertEquals(rows.elementAt(2), TextUtil.truncateText(GameCanvas.normalFont, opened, canvas.getViewWidth() - 10));
        assertEquals(GameCanvas.history.lastElement(), opened);
    }

    /** The start of a visited address, typed without "http://", is completed and opens. */
    @Test
    public void visitedAddressCompletesWithoutItsScheme() throws Exception {
        Phone.load(page("beta"));
        enterAddress();
        canvas.addressBar.setText(page("b").substring("http://".length(), page("b").length() - 4));
        assertEquals("eta.wml", bar("suggestion"));
        keys(-4, "eta.wml".length());
        Phone.key(-7);
        assertEquals(page("beta"), Phone.waitLoaded().defaultUrl);
    }

    /** With Max. entries 2 the history keeps 2 addresses, the one just visited among them. */
    @Test
    public void historyKeepsMaxEntries() throws Exception {
        GameCanvas.lineLimit = 2;
        Phone.load(page("gamma"));
        Phone.load(page("beta"));
        Phone.load(page("alpha"));
        Phone.key('#');
        Phone.key('5');
        assertEquals(2, rows(canvas.getCurrentScreen()));
        focus(page("alpha"));
        GameCanvas.lineLimit = 10;
    }

    /**
     * The start page's search field and the address bar's Search row search the words on
     * wap.example, which the stand-in plays behind the gateway; Feedback opens its page.
     */
    @Test
    public void searchShowsResultsForTheWordsTyped() throws Exception {
        Phone.load(page("alpha"));
        CachingHttpLoader.retrievalMode = 0;
        try {
            Phone.key('#');
            Phone.key('0');
            focus(GameCanvas.loadString(54));
            Phone.key(-5);
            write("big wave");
            String shown = Phone.text(Phone.waitLoaded());
            assertTrue(shown, shown.indexOf("Results for: big wave") >= 0);
            enterAddress();
            keys('4', 1);
            keys('6', 3);
            Phone.pause(1200);
            keys(-2, 1);
            Phone.key(-5);
            shown = Phone.text(Phone.waitLoaded());
            assertTrue(shown, shown.indexOf("Results for: go") >= 0);
            Phone.key('#');
            Phone.key('0');
            focus(GameCanvas.loadString(56));
            Phone.key(-5);
            shown = Phone.text(Phone.waitLoaded());
            assertTrue(shown, shown.indexOf("Feedback") >= 0);
        } finally {
            // the other tests load directly, which never reaches wap.example: its pages leave the history
            while (((String) GameCanvas.history.lastElement()).startsWith("http://wap.example/"))
                GameCanvas.history.removeElementAt(GameCanvas.history.size() - 1);
            GameCanvas.saveHistory();
            direct();
        }
    }

    /**
     * Pages visited are listed, an entry is deleted; with "Save at once" off the exit saves
     * the history, which is back after a restart.
     */
    @Test
    public void historyListsDeletesAndComesBackAfterARestart() throws Exception {
        Phone.load(page("alpha"));
        Phone.load(page("beta"));
        Phone.key('#');
        Phone.key('5');
        assertEquals(1, canvas.getCurrentScreen().screenType);
        focus(page("alpha"));
        Phone.key(-6);
        assertFalse(GameCanvas.history.contains(page("alpha")));
        assertEquals(GameCanvas.history.size(), rows(canvas.getCurrentScreen()));
        focus(page("beta"));
        Phone.key(-5);
        assertEquals(page("beta"), Phone.waitLoaded().defaultUrl);
        GameCanvas.autoSave = false;
        Phone.load(page("delta"));
        Vector kept = (Vector) GameCanvas.history.clone();
        assertTrue(kept.contains(page("delta")));
        restart();
        assertEquals(kept, GameCanvas.history);
        Phone.key('#');
        Phone.key('5');
        assertEquals(1, canvas.getCurrentScreen().screenType);
        assertEquals(kept.size(), rows(canvas.getCurrentScreen()));
    }

    /** Rows of a list screen. */
    static int rows(BaseScreen s) {
        int n = 0;
        DisplayItem doc = s.display.document;
        for (int i = 0; i < doc.childCount(); i++)
            if (doc.getChild(i) instanceof IconAlertScreen)
                n++;
        return n;
    }

    /** Bookmarks are added, listed, opened, edited, deleted and kept across a restart. */
    @Test
    public void bookmarksAreAddedOpenedEditedAndKeptAfterARestart() throws Exception {
        GameCanvas.favorites.removeAllElements();
        Phone.load(page("alpha"));
        Phone.key('#');
        Phone.key('4');
        assertEquals(5, canvas.getCurrentScreen().screenType);
        assertEquals("Alpha page", ((FormItem) focus("Alpha page")).getCaption());
        focus(GameCanvas.loadString(45));
        Phone.key(-5);
        Phone.key(-7);
        assertEquals(4, canvas.getCurrentScreen().screenType);
        Phone.load(page("beta"));
        Phone.key('#');
        Phone.key('2');
        bookmarkMenu();
        Phone.menu(GameCanvas.loadString(73));
        Phone.key(-7);
        String list = Phone.text(canvas.getCurrentScreen());
        assertTrue(list, list.indexOf("Alpha page") >= 0 && list.indexOf("Beta page") >= 0);

        focus("Beta page");
        Phone.key(-6);
        assertTrue(Phone.waitLoaded().defaultUrl.startsWith(page("beta")));
        Phone.key('#');
        Phone.key('0');
        String home = Phone.text(canvas.getCurrentScreen());
        assertTrue(home, home.indexOf("Alpha page") >= 0 && home.indexOf("Beta page") < 0);

        Phone.key('#');
        Phone.key('2');
        focus("Beta page");
        bookmarkMenu();
        Phone.menu(GameCanvas.loadString(74));
        focus("Beta page");
        Phone.key(-5);
        write("Second");
        Phone.key(-7);
        focus("Alpha page");
        bookmarkMenu();
        Phone.menu(GameCanvas.loadString(75));
        assertEquals("beta", order(GameCanvas.favorites));

        restart();
        Phone.key('#');
        Phone.key('2');
        assertEquals(4, canvas.getCurrentScreen().screenType);
        assertEquals("Second", label(focus("Second")));
        assertEquals(1, rows(canvas.getCurrentScreen()));
    }

    /** The welcome page's left key made the start page the first screen of later starts. */
    @Test
    public void laterStartsOpenOnTheStartPage() throws Exception {
        assertTrue(GameCanvas.startPage);
        restart();
        assertEquals(0, canvas.getCurrentScreen().screenType);
        assertEquals(GameCanvas.newPageCommand, canvas.leftSoftKey);
    }

    // ------------------------------------------------------------------ rules

    /**
     * The history stays sorted without duplicates; the address bar completes "wap." and "www.",
     * then from the history by binary search, then with a domain suffix.
     */
    @Test
    public void historyStaysSortedAndCompletesByBinarySearch() throws Exception {
        String[] visited = {page("m"), page("c"), page("x"), page("c"), page("e")};
        for (int i = 0; i < visited.length; i++)
            GameCanvas.rememberUrl(visited[i], visited[i]);
        Vector h = GameCanvas.history;
        for (int i = 1; i < h.size(); i++)
            assertTrue(h.elementAt(i - 1) + " < " + h.elementAt(i), ((String) h.elementAt(i - 1)).compareTo((String) h.elementAt(i)) < 0);
        Phone.load(page("alpha"));
        enterAddress();
        String[][] cases = {
            {"", "wap."}, {"wa", "p."}, {"ww", "w."}, {"wap.", null},
            {page("c").substring(0, page("c").length() - 4), ".wml"},
            {page("e").substring(0, page("e").length() - 4), ".wml"},
            {page("x").substring(0, page("x").length() - 4), ".wml"},
            {page("z").substring(0, page("z").length() - 4), null},
            {"tsunami.", "com"}, {"tsunami.c", "om"}, {"tsunami.n", "et"}, {"tsunami.o", "rg"},
            {"tsunami.xy", null}, {"tsunami.c/x", null},
        };
        for (int i = 0; i < cases.length; i++) {
            canvas.addressBar.setText(cases[i][0]);
            assertEquals("after " + cases[i][0], cases[i][1], bar("suggestion"));
        }
        canvas.addressBar.setText("");
        Phone.key(-5);
        assertNull(canvas.addressBar);
        // the addresses above were never visited
        for (int i = 0; i < visited.length; i++)
            GameCanvas.history.removeElement(visited[i]);
        GameCanvas.saveHistory();
    }

    /** The first bookmark cannot move up, the last one cannot move down; moves are kept. */
    @Test
    public void bookmarkMovesStopAtTheEndsOfTheList() throws Exception {
        GameCanvas.favorites.removeAllElements();
        bookmark("alpha");
        bookmark("beta");
        bookmark("gamma");
        assertEquals(4, canvas.getCurrentScreen().screenType);
        focus(page("alpha") + "#main");
        bookmarkMenu();
        assertFalse(enabled(GameCanvas.loadString(76)));
        assertTrue(enabled(GameCanvas.loadString(77)));
        Phone.menu(GameCanvas.loadString(77));
        assertEquals("beta alpha gamma", order(GameCanvas.favorites));
        focus(page("gamma") + "#main");
        bookmarkMenu();
        assertTrue(enabled(GameCanvas.loadString(76)));
        assertFalse(enabled(GameCanvas.loadString(77)));
        Phone.menu(GameCanvas.loadString(76));
        assertEquals("beta gamma alpha", order(GameCanvas.favorites));
        String list = Phone.text(canvas.getCurrentScreen());
        assertTrue(list, list.indexOf("Beta") < list.indexOf("Gamma") && list.indexOf("Gamma") < list.indexOf("Alpha"));
    }

    /** The pages a list of bookmarks points at, by their names. */
    static String order(Vector list) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            Object o = list.elementAt(i);
            if (o instanceof String[]) {
                String u = ((String[]) o)[1];
                b.append(b.length() > 0 ? " " : "").append(u.substring(u.lastIndexOf('/') + 1, u.indexOf(".wml")));
            } else if (o instanceof Vector) {
                b.append(b.length() > 0 ? " " : "").append("[").append(order(new Vector(((Vector) o).subList(1, ((Vector) o).size())))).append("]");
            }
        }
        return b.toString();
    }

    /**
     * Folders: made at the top level only, listed as "m:" rows that open the folder, never moved
     * into a folder themselves; a bookmark moves into a folder (list mode 11) and back out (mode
     * 12); folders are kept across a restart.
     */
    @Test
    public void foldersHoldBookmarks() throws Exception {
        GameCanvas.favorites.removeAllElements();
        bookmark("alpha");
        bookmark("beta");
        Phone.key(-7);
        Phone.menu(GameCanvas.loadString(189));
        assertEquals(5, canvas.getCurrentScreen().screenType);
        assertEquals(GameCanvas.loadString(189), canvas.getCurrentScreen().getTitle());
        focus("");
        Phone.key(-5);
        write("Work");
        Phone.key(-7);
        assertEquals("alpha beta []", order(GameCanvas.favorites));
        assertEquals("m:2", ((LinkItem) focus("Work")).url);
        bookmarkMenu();
        assertFalse(enabled(GameCanvas.loadString(191)));
        Phone.key(-7);
        Phone.key(-7);

        focus(page("alpha") + "#main");
        bookmarkMenu();
        Phone.menu(GameCanvas.loadString(191));
        assertEquals(11, ((FileBrowser) canvas.overlay).mode);
        Phone.key(-6);
        assertEquals("beta [alpha]", order(GameCanvas.favorites));

        focus("Work");
        Phone.key(-5);
        assertEquals(14, canvas.getCurrentScreen().screenType);
        assertEquals(1, rows(canvas.getCurrentScreen()));
        Phone.key(-7);
        assertFalse(enabled(GameCanvas.loadString(189)));
        Phone.key(-7);

        focus(page("alpha") + "#main");
        bookmarkMenu();
        Phone.menu(GameCanvas.loadString(191));
        assertEquals(12, ((FileBrowser) canvas.overlay).mode);
        Phone.key(-1);
        Phone.key(-6);
        assertEquals("beta [] alpha", order(GameCanvas.favorites));
        assertEquals(0, rows(canvas.getCurrentScreen()));

        restart();
        assertEquals("beta [] alpha", order(GameCanvas.favorites));
        assertEquals("Work", ((Vector) GameCanvas.favorites.elementAt(1)).elementAt(0));
    }

    /** Inside a folder, the last bookmark cannot move down; the one above it can. */
    @Test
    public void folderBookmarkMovesStopAtItsLastEntry() throws Exception {
        Vector work = new Vector();
        work.addElement("Work");
        work.addElement(new String[] {"Alpha", page("alpha"), "0"});
        work.addElement(new String[] {"Beta", page("beta"), "0"});
        GameCanvas.favorites.removeAllElements();
        GameCanvas.favorites.addElement(work);
        Phone.load(page("alpha"));
        Phone.key('#');
        Phone.key('2');
        focus("Work");
        Phone.key(-5);
        assertEquals(14, canvas.getCurrentScreen().screenType);
        focus("Beta");
        bookmarkMenu();
        assertFalse(enabled(GameCanvas.loadString(77)));
        Phone.key(-7);
        Phone.key(-7);
        focus("Alpha");
        bookmarkMenu();
        Phone.menu(GameCanvas.loadString(77));
        assertEquals("[beta alpha]", order(GameCanvas.favorites));
    }
}
