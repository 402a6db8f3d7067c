/*
 * Drives the whole browser through the `Phone` helper against a local test server: it loads pages,
 * presses keys, paints the screen and inspects the laid-out document or the pixels. All tests
 * share one `GameCanvas`, started once in `start`, with the proxy off, so the open pages, history,
 * cache and request counts carry over from test to test. Most tests therefore load their own
 * starting page first. Tests that open a dialog close it with a key press before they end. Request
 * counts are read before and after a load, so that earlier fetches of the same address don't
 * matter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Pages loaded from the local server stand-in, directly (no gateway, no proxy). */
public class PagesTest {

    /**
     * Shared by every test and by the anonymous `Check`s, which read its current screen.
     */
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // These settings are static and hold for every test in the class.
        canvas = Phone.startWithServer();
        CachingHttpLoader.useProxy = false;
        CachingHttpLoader.retrievalMode = 1;
    }


    @Test
    public void showsEachContentType() {
        assertTrue(Phone.text(Phone.load(Phone.site("index.wml"))).indexOf("Welcome to the local test site.") >= 0);
        String html = Phone.text(Phone.load(Phone.site("page.html")));
        assertTrue(html, html.indexOf("HTML test page") >= 0);
        assertTrue(Phone.text(Phone.load(Phone.site("page.xhtml"))).indexOf("XHTML test page") >= 0);
        assertTrue(Phone.text(Phone.load(Phone.site("page.wmlc"))).indexOf("This WMLC deck came as binary WBXML.") >= 0);
        assertTrue(Phone.text(Phone.load(Phone.site("plain.txt"))).indexOf("plain text file") >= 0);
        // An image opened on its own becomes a one-child document whose child carries the image,
        // and the page address stays the image's address.
        BrowserScreen b = Phone.load(Phone.site("pic.gif"));
        assertNotNull(((TextField) b.display.document.getChild(0)).image);
        assertEquals(Phone.site("pic.gif"), b.defaultUrl);
    }

    @Test
    public void readsUnquotedValuesAndTextAtTheEnd() {
        BrowserScreen b = Phone.load(Phone.site("pages/unquoted.html"));
        String text = Phone.text(b);
        assertTrue(text, text.indexOf("Ends without a newline") >= 0);
        TextField img = null;
        String links = "";
        // The loop keeps the last `TextField` and collects, in document order, each link whose
        // address contains `plain` after its first character.
        for (int i = 0; i < b.display.document.flatCount(); i++) {
            LayoutElement e = b.display.document.flatAt(i);
            if (e instanceof TextField)
                img = (TextField) e;
            if (e instanceof LinkItem && ((LinkItem) e).url.indexOf("plain") > 0)
                links += ((LinkItem) e).url + " ";
        }
        assertNotNull(img.image);
        // The link addresses keep the form written in the page, including the unquoted query
        // value.
        assertEquals("/plain.txt?a=b /plain.txt ", links);
    }

    @Test
    public void drawsADialogsTextBelowItsTitle() {
        Phone.load(Phone.site("missing.wml"));
        Widget d = (Widget) canvas.overlay;
        // The overlay is captured before the key press closes it, so the pixels hold the dialog.
        int[] rgb = new int[d.width * d.height];
        Phone.paint().getRGB(rgb, 0, d.width, d.x, d.y, d.width, d.height);
        Phone.key(-6);
        int i = 0;
        // The loop stops at the first black pixel in row-major order, so `i / d.width` is the row
        // where the ink first appears.
        while ((rgb[i] & 0xffffff) != 0)
            i++;
        // That first inked row must lie at least one bold-font height down, which leaves room for
        // the title above the text.
        assertTrue("the text starts at row " + i / d.width, i / d.width >= GameCanvas.boldFont.getHeight());
    }

    @Test
    public void keepsADialogsBlankLines() {
        ListMenu d = new ListMenu("T", "One\n\n\nTwo", false, true, false, false, false, null, canvas);
        // Two empty lines between One and Two survive the split as empty entries.
        assertEquals("One|||Two", d.lines[0] + "|" + d.lines[1] + "|" + d.lines[2] + "|" + d.lines[3]);
    }

    @Test
    public void leavingAPageStopsItsRefreshAndTimer() {
        Phone.load(Phone.site("index.wml"));
        Phone.load(Phone.site("pages/refresh.html"));
        Phone.key(-7);
        Phone.waitLoaded();
        Phone.load(Phone.site("pages/timer.wml"));
        Phone.load(Phone.site("index.wml"));
        Phone.pause(3500);
        // After the refresh page and the timer page are left, 3.5 s pass with no fetch of
        // `next.html`, and `index.wml` is still shown.
        assertEquals(0, Phone.requests(Phone.site("pages/next.html")));
        assertEquals(Phone.site("index.wml"), canvas.getBrowserScreen().defaultUrl);
    }

    @Test
    public void showsPlainTextAsWrittenLineByLine() {
        String text = Phone.text(Phone.load(Phone.site("pages/plain.txt")));
        assertTrue(text, text.indexOf("Plain one.\nTwo < three & four.\n<five>\nSix.\n") >= 0);
    }

    @Test
    public void laysOutABlankLineInAnIndentedBlock() {
        BrowserScreen b = Phone.load(Phone.site("pages/indent.html"));
        // Painting lays out the page; `boxCount` is read only after that.
        Phone.paint();
        LayoutElement text = b.display.document.flatAt(b.display.document.flatCount() - 1);
        assertEquals("One\n\nTwo", text.getText());
        // Three boxes: One, the blank line and Two.
        assertEquals("lines laid out", 3, text.boxCount);
    }

    @Test
    public void showsTheTextAroundEachElementOfAPreBlockOnce() {
        String text = Phone.text(Phone.load(Phone.site("pages/group.html")));
        // Comparing the first and last index of `only` proves it was emitted exactly once.
        assertTrue(text, text.indexOf("H2\nO\nOnce\nonly\n") >= 0 && text.indexOf("only") == text.lastIndexOf("only"));
    }

    @Test
    public void showsTheTextAfterAnElementInAWmlLinkOnce() {
        String text = Phone.text(Phone.load(Phone.site("pages/link.wml")));
        assertTrue(text, text.indexOf("Go\nnow\nplease\n") >= 0 && text.indexOf("please") == text.lastIndexOf("please"));
    }

    @Test
    public void aStrayClosingTagLeavesTheListItemOpen() {
        Phone.load(Phone.site("pages/nesting.html"));
        Phone.focusLink("Boldface");
    }

    @Test
    public void reportsHttpErrors() {
        Phone.load(Phone.site("missing.wml"));
        assertTrue(canvas.overlay instanceof ListMenu);
        Phone.key(-6);
        Phone.load(Phone.site("status/500"));
        assertTrue(canvas.overlay instanceof ListMenu);
        Phone.key(-6);
        Phone.load(Phone.site("status/401"));
        assertTrue(canvas.overlay instanceof ListMenu);
        Phone.key(-6);
        // The count is taken first so earlier loads of `loop` don't affect the check.
        int loops = Phone.requests(Phone.site("loop"));
        Phone.load(Phone.site("loop"));
        assertTrue(canvas.overlay instanceof ListMenu);
        assertEquals("the first request and 20 redirects", loops + 21, Phone.requests(Phone.site("loop")));
        Phone.key(-6);
    }

    @Test
    public void followsALinkAndGoesBackAndForward() {
        Phone.load(Phone.site("index.wml"));
        Phone.focusLink("HTML page");
        Phone.key(-5);
        BrowserScreen b = Phone.waitLoaded();
        assertEquals(Phone.site("page.html"), b.defaultUrl);
        Phone.key(-7);
        b = Phone.waitLoaded();
        assertEquals(Phone.site("index.wml"), b.defaultUrl);
        // After going back, these two `#` presses bring `page.html` back, which is a step forward
        // in the history.
        Phone.key('#');
        Phone.key('#');
        b = Phone.waitLoaded();
        assertEquals(Phone.site("page.html"), b.defaultUrl);
    }

    @Test
    public void scrollsByPageAndKeepsThePositionOnBack() {
        BrowserScreen b = Phone.load(Phone.site("page.html"));
        LayoutContext view = b.owner.view;
        // `#` then `9` scrolls to the end, and `#` then `3` returns to the top, as the depth
        // checks show.
        Phone.key('#');
        Phone.key('9');
        assertTrue("scrolled to the end", view.depth > 0);
        Phone.key('#');
        Phone.key('3');
        assertEquals(0, view.depth);
        Phone.focusLink("Plain text");
        // The scroll depth is recorded with the link focused, so going back must restore exactly
        // this depth.
        int depth = view.depth;
        Phone.key(-5);
        Phone.waitLoaded();
        Phone.key(-7);
        b = Phone.waitLoaded();
        assertEquals(Phone.site("page.html"), b.defaultUrl);
        assertEquals(depth, b.owner.view.depth);
    }

    @Test
    public void reloadsAndFollowsAMetaRefresh() {
        Phone.load(Phone.site("plain.txt"));
        int before = Phone.requests(Phone.site("plain.txt"));
        // `#` then `7` reloads; the request count rises by one, so the reload reached the server
        // instead of the cache.
        Phone.key('#');
        Phone.key('7');
        Phone.waitLoaded();
        assertEquals(before + 1, Phone.requests(Phone.site("plain.txt")));
        Phone.load(Phone.site("refresh.html"));
        // `waitUntil` polls this check until the meta refresh has replaced the page with
        // `index.wml`.
        Phone.waitUntil("the refresh moved on", new Phone.Check() {
            public boolean ok() {
                return Phone.site("index.wml").equals(canvas.getBrowserScreen().defaultUrl);
            }
        });
    }

    @Test
    public void loadsImagesOnEveryPageAndAppliesStyleSheets() {
        Phone.load(Phone.site("index.wml"));
        BrowserScreen b = Phone.load(Phone.site("page.xhtml"));
        TextField logo = null;
        LayoutElement note = null;
        for (int i = 0; i < b.display.document.flatCount(); i++) {
            LayoutElement e = b.display.document.flatAt(i);
            // Only the first `TextField` is kept, which is taken as the logo.
            if (e instanceof TextField && logo == null)
                logo = (TextField) e;
            if ("Styled by style.css.".equals(e.getText()))
                note = e;
        }
        assertNotNull(logo.image);
        // Grey comes from `style.css`, so the sheet was fetched and applied.
        assertEquals(0x808080, note.style.textColor);
    }

    @Test
    public void keepsTheStyleOfAGoEndingAnAnchorToItself() {
        BrowserScreen b = Phone.load(Phone.site("pages/stylego.wml"));
        LayoutElement after = null;
        for (int i = 0; i < b.display.document.flatCount(); i++)
            if ("Plain after.".equals(b.display.document.flatAt(i).getText()))
                after = b.display.document.flatAt(i);
        // Text after the anchor must fall back to the document's own colour, not keep the link's.
        assertEquals(b.display.document.style.textColor, after.style.textColor);
    }

    @Test
    public void opensSeveralPagesAndShowsPageInfo() throws Exception {
        Phone.load(Phone.site("index.wml"));
        // The page count is read before a new page is added, so the new page's index equals this
        // value.
        int pages = canvas.pageCount;
        canvas.moveToPage(0, 0, false);
        Phone.key(-6);
        assertEquals(pages + 1, canvas.pageCount);
        canvas.openUrl(Phone.site("plain.txt"), false);
        Phone.waitLoaded();
        // `openUrl` loaded into the newly added page, which became the active one.
        assertEquals(pages, canvas.activePageIndex);
        Phone.key('#');
        Phone.key(-3);
        assertEquals(Phone.site("index.wml"), ((BrowserScreen) canvas.getCurrentScreen()).defaultUrl);
        Phone.key(-6);
        Phone.menu(GameCanvas.loadString(35));
        Phone.menu(GameCanvas.loadString(141));
        // The screen reached through the two menu entries must be of type 12, and its text must
        // list the page title along with string 115.
        assertEquals(12, canvas.getCurrentScreen().screenType);
        String list = Phone.text(canvas.getCurrentScreen());
        assertTrue(list, list.indexOf("Stub home") >= 0 && list.indexOf(GameCanvas.loadString(115)) >= 0);
        // `#` then `6` on page 1 must show a text holding that page's address and title.
        canvas.showPage(1);
        Phone.key('#');
        Phone.key('6');
        String info = Phone.text(canvas.getCurrentScreen());
        assertTrue(info, info.indexOf(Phone.site("index.wml")) >= 0);
        assertTrue(info, info.indexOf("Stub home") >= 0);
    }

    @Test
    public void shortensTextToFitTheWidthGiven() {
        String t = "Mississippi wide WWW text";
        // Every width from 10 up to just under the full text width is tried; each truncated result
        // must fit its width.
        for (int w = 10; w < GameCanvas.normalFont.stringWidth(t); w++)
            assertTrue("width " + w, GameCanvas.normalFont.stringWidth(TextUtil.truncateText(GameCanvas.normalFont, t, w)) <= w);
    }

    @Test
    public void showsTheClockAndLoadProgress() {
        assertTrue(canvas.timeText.length() >= 4);
        canvas.openUrl(Phone.site("slow/index.wml"), false);
        // Once the progress widget is seen, the test waits for loading to end, so the next test
        // does not start mid-load.
        Phone.waitUntil("the progress bar shows", new Phone.Check() {
            public boolean ok() {
                return canvas.overlay instanceof ProgressWidget;
            }
        });
        Phone.waitLoaded();
    }

    @Test
    public void followsRedirectsAndKeysTheCacheByAddress() {
        // The `to` value is percent-encoded so that it carries a second redirect: `redirect` leads
        // to `redirect?to=/plain.txt`, which leads to `plain.txt`, and the page records the final
        // address.
        BrowserScreen b = Phone.load(Phone.site("redirect?to=/redirect%3Fto%3D/plain.txt"));
        assertEquals(Phone.site("plain.txt"), b.defaultUrl);
        assertTrue(Phone.text(b).indexOf("plain text file") >= 0);
        Phone.load(Phone.site("page.xhtml?cache"));
        Phone.load(Phone.site("page.xhtml?cache"));
        // The cache key is the whole address with its query, so `?cache` is fetched once and
        // `?again` is fetched on its own.
        assertEquals("the second load comes from the cache", 1, Phone.requests(Phone.site("page.xhtml?cache")));
        Phone.load(Phone.site("page.xhtml?again"));
        assertEquals(1, Phone.requests(Phone.site("page.xhtml?again")));
    }

    @Test
    public void colorsVisitedLinksWithTheirOwnColour() {
        // Loading `plain.txt` first makes the link to it count as visited on the next page.
        Phone.load(Phone.site("plain.txt"));
        Phone.load(Phone.site("pages/visited.html"));
        int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
        Phone.paint().getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        int seen = -1, never = -1;
        // Scanning from the last pixel to the first leaves `seen` and `never` at the topmost row
        // of each colour.
        for (int i = rgb.length - 1; i >= 0; i--) {
            if ((rgb[i] & 0xffffff) == 0x800080)
                seen = i / canvas.getWidth();
            if ((rgb[i] & 0xffffff) == 0x0000ff)
                never = i / canvas.getWidth();
        }
        // Purple, the visited colour, must be drawn above blue, the unvisited one.
        assertTrue("Seen before drawn from row " + seen + ", Never seen from row " + never, seen >= 0 && seen < never);
    }

    @Test
    public void drawsAWbmpOpenedAloneBlackOnWhite() {
        BrowserScreen b = Phone.load(Phone.site("pages/alone.wbmp"));
        Point at = b.display.document.getChild(0).boxes[0];
        int[] rgb = new int[3];
        // the image's second row starts with two black pixels, then white ones
        Phone.paint().getRGB(rgb, 0, 3, b.owner.view.getLeft() + at.x, b.owner.view.getTop() + at.y + 1, 3, 1);
        assertEquals(0x252525, rgb[0] & 0xffffff);
        assertEquals(0x252525, rgb[1] & 0xffffff);
        assertEquals(0xffffff, rgb[2] & 0xffffff);
        // a bitmap without columns has no image, and decoding it does not fail
        assertNull(ImageLoader.decodeImage(new byte[] {0, 0, 0, 5}, -1190429759, 0, 0xffffff, 0, 0));
    }

    @Test
    public void anImageAddressWithoutAnAnswerHoldsUpNoLaterImage() {
        Phone.load(Phone.site("pages/badimage.html"));
        // the logo of the next page is fetched and the page ends loading
        Phone.load(Phone.site("page.html"));
    }

    @Test
    public void centresByStyleSheetAndSkipsSheetsWhenPageStylesAreOff() {
        String page = Phone.site("pages/css.html");
        // The option is switched off only for this one load and restored in `finally`, so later
        // tests keep it on even if the load throws.
        GameCanvas.optionEnabled = false;
        BrowserScreen b;
        try {
            b = Phone.load(page + "?off");
        } finally {
            GameCanvas.optionEnabled = true;
        }
        // the first line is centred by the style element, the second by its align attribute
        assertEquals(0, Phone.requests(Phone.site("pages/style.css")));
        // With page styles off, `style.css` is never requested and the first Centred line starts
        // at x 0.
        assertEquals(0, xOf(b, 0));
        b = Phone.load(page);
        assertEquals(1, Phone.requests(Phone.site("pages/style.css")));
        // Centring puts the line at (view width − text width) / 2; for example, a 240-pixel view
        // and 60-pixel text give 90.
        assertEquals((b.owner.view.getWidth() - GameCanvas.stringWidth("Centred")) / 2, xOf(b, 0));
        // The align attribute must place the second line at the same x as the sheet-centred first
        // one.
        assertEquals(xOf(b, 1), xOf(b, 0));
    }

    @Test
    public void endsRightAlignedLinesAtTheRightEdge() {
        // The same check runs on the HTML page and then on the WML page.
        for (int n = 0; n < 2; n++) {
            BrowserScreen b = Phone.load(Phone.site(n == 0 ? "pages/align.html" : "pages/align.wml"));
            LayoutElement line = null;
            for (int i = 0; i < b.display.document.flatCount(); i++)
                if (String.valueOf(b.display.document.flatAt(i).getText()).startsWith("Right"))
                    line = b.display.document.flatAt(i);
            LayoutContext view = b.owner.view;
            Point at = line.boxes[0];
            int[] rgb = new int[canvas.getWidth() * at.height];
            // Only the band of screen rows covered by the line's first box is read.
            Phone.paint().getRGB(rgb, 0, canvas.getWidth(), 0, view.getTop() + at.y, canvas.getWidth(), at.height);
            int left = canvas.getWidth(), right = -1;
            for (int i = 0; i < rgb.length; i++)
                if ((rgb[i] & 0xffffff) != 0xffffff) {
                    // Any non-white pixel counts as ink; the leftmost and rightmost columns bound
                    // the drawn text.
                    left = Math.min(left, i % canvas.getWidth());
                    right = Math.max(right, i % canvas.getWidth());
                }
            // the inked run is as wide as the text and ends at the page area's right edge
            int edge = view.getLeft() + view.getWidth();
            assertTrue(line.getText() + " inked from x " + left + " to " + right + ", edge " + edge,
                    right < edge && right >= edge - 4 && right - left >= GameCanvas.stringWidth(line.getText()) - 4);
        }
    }

    @Test
    public void laysATableRowsTextSideBySide() {
        BrowserScreen b = Phone.load(Phone.site("pages/row.html"));
        int third = b.owner.view.getWidth() / 3;
        String at = "";
        for (int i = 0; i < b.display.document.flatCount(); i++)
            if (b.display.document.flatAt(i) instanceof PlainText)
                at += b.display.document.flatAt(i).getText() + "@" + b.display.document.flatAt(i).boxes[0].x + " ";
        // Three cells share the view width in thirds; for example, a 240-pixel view gives x 0, 80
        // and 160.
        assertEquals("Left@0 Mid@" + third + " Right@" + 2 * third + " ", at);
    }

    @Test
    public void aLinksNewTextReplacesAllItsLines() {
        BrowserScreen b = Phone.load(Phone.site("pages/lines.wml"));
        // The element at flat index 2 of this page is expected to be the multi-line link.
        LinkItem link = (LinkItem) b.display.document.flatAt(2);
        link.setTextInternal("New");
        assertEquals("New", link.getPlainText());
    }

    /** A white link painted with the focus keeps its colour. */
    @Test
    public void aFocusedLinkGetsItsColourBack() {
        BrowserScreen b = Phone.load(Phone.site("pages/white.html"));
        Phone.focusLink("White");
        LayoutElement link = b.display.getCurrentNode();
        // The focused link is painted with focus on; afterwards its style must still hold white.
        link.paintText(Phone.paint().getGraphics(), true);
        assertEquals(0xffffff, link.style.textColor);
    }

    /** The x of the nth line that shows "Centred". */
    static int xOf(BrowserScreen b, int n) {
        for (int i = 0; i < b.display.document.flatCount(); i++)
            if ("Centred".equals(b.display.document.flatAt(i).getText()) && n-- == 0)
                return b.display.document.flatAt(i).boxes[0].x;
        // Thrown when fewer than n + 1 Centred lines exist.
        throw new AssertionError("too few Centred lines");
    }

    @Test
    public void showsACdataSectionAsWritten() {
        String text = Phone.text(Phone.load(Phone.site("pages/cdata.wml")));
        // Markup and `&` inside the CDATA section stay literal text.
        assertTrue(text, text.indexOf("Kept as written: <b>not bold</b> & more") >= 0);
    }

    @Test
    public void decodesACdataSectionWithThePagesCharset() {
        String text = Phone.text(Phone.load(Phone.site("pages/latin.wml")));
        // The é must come through in the page's own charset rather than as UTF-8.
        assertTrue(text, text.indexOf("caf\u00e9 au lait") >= 0);
    }
}
