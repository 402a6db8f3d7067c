import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

/**
 * WML decks and cards, forms (WML and HTML) sent to the server stand-in's /echo,
 * and the full-screen text editor, driven with the phone's keys; then the rules they rest on.
 */
public class WmlFormsTest {

    static GameCanvas canvas;

    /** The editor's input mode as the keys pressed so far left it: 0 abc, 1 ABC, 2 123, 3 pinyin. */
    static int mode;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.startWithServer();
        CachingHttpLoader.useProxy = false;
        CachingHttpLoader.retrievalMode = 1;
    }

    // ------------------------------------------------------------------ helpers

    static BaseScreen screen() {
        return canvas.getCurrentScreen();
    }

    static String shown() {
        return Phone.text(screen());
    }

    /** Moves the focus down, then up, to the link with this text or the field with this value. */
    static LayoutElement focus(String text) {
        for (int dir = -2; dir >= -3; dir--) {
            LayoutElement before = null;
            for (int i = 0; i < 60; i++) {
                LayoutElement e = screen().display.getCurrentNode();
                if (e instanceof LinkItem && text.equals(((LinkItem) e).getPlainText())
                        || e instanceof FormItem && text.equals(((FormItem) e).getCaption()))
                    return e;
                if (e == before && i > 0)
                    break;
                before = e;
                Phone.key(dir == -2 ? -2 : -1);
            }
        }
        throw new AssertionError("nothing to focus named " + text + " in\n" + shown());
    }

    /** Focuses the link or field named text and presses FIRE. */
    static void select(String text) {
        focus(text);
        Phone.key(-5);
    }

    /** Follows the link named text and waits until the page it opens has loaded. */
    static BrowserScreen follow(String text) {
        select(text);
        return Phone.waitLoaded();
    }

    /** The field with this key (the first one, when several share it). */
    static FormItem field(String key) {
        DisplayItem doc = screen().display.document;
        for (int i = 0; i < doc.flatCount(); i++)
            if (doc.flatAt(i) instanceof FormItem && key.equals(((FormItem) doc.flatAt(i)).key))
                return (FormItem) doc.flatAt(i);
        throw new AssertionError("no field " + key);
    }

    static FormItem option(String key, String value) {
        DisplayItem doc = screen().display.document;
        for (int i = 0; i < doc.flatCount(); i++) {
            LayoutElement e = doc.flatAt(i);
            if (e instanceof FormItem && key.equals(((FormItem) e).key) && value.equals(((FormItem) e).getCaption()))
                return (FormItem) e;
        }
        throw new AssertionError("no option " + key + "=" + value);
    }

    static String var(String name) {
        return canvas.getBrowserScreen().lookup(name);
    }

    static String title() {
        return screen().getTitle();
    }

    /** The text editor when it is the displayable shown. */
    static Item editor() {
        Object d = canvas.display.getCurrent();
        return d instanceof Item ? (Item) d : null;
    }

    /** Presses FIRE on the focused field and waits for the editor. */
    static Item openEditor() {
        Phone.key(-5);
        Phone.waitUntil("the editor shows", new Phone.Check() {
            public boolean ok() {
                return editor() != null && editor().isShown();
            }
        });
        mode = 0;
        return editor();
    }

    /** A key pressed and released on the editor. */
    static void edKey(int raw) {
        Item ed = editor();
        ed.keyPressed(raw);
        ed.keyReleased(raw);
        Phone.pause(20);
        if (raw == '*')
            mode = (mode + 1) % 4;
    }

    static void toMode(int m) {
        while (mode != m)
            edKey('*');
    }

    /**
     * Types s as a user does: digits in 123 mode; letters and '.', ':', '/' by multi-tap in abc
     * mode, waiting for the commit when the next character is on the same key.
     */
    static void type(String s) {
        String[] keys = {"+0", ".,-?!'@:;/", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
        int last = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                toMode(2);
                edKey(c);
                last = -1;
                continue;
            }
            toMode(0);
            for (int k = 0; k < keys.length; k++) {
                int n = keys[k].indexOf(c);
                if (n < 0)
                    continue;
                if (k == last)
                    Phone.pause(900);
                for (int j = 0; j <= n; j++)
                    edKey('0' + k);
                last = k;
                break;
            }
        }
        Phone.pause(900);
    }

    /** Presses the soft key that carries the editor's command with this label. */
    static void edCommand(String label) {
        Vector v = DeviceFactory.getDevice().getSoftButtons();
        for (int i = 0; i < v.size(); i++) {
            Command c = ((SoftButton) v.elementAt(i)).getCommand();
            if (c != null && label.equals(c.getLabel())) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, editor());
                Phone.waitUntil("the editor has closed", new Phone.Check() {
                    public boolean ok() {
                        return editor() == null;
                    }
                });
                Phone.idle();
                return;
            }
        }
        throw new AssertionError("no soft key " + label);
    }

    static void assertShows(String part) {
        String text = shown();
        assertTrue(part + " in\n" + text, text.indexOf(part) >= 0);
    }

    // ------------------------------------------------------------------ scenarios

    /**
     * Cards and jumps, soft keys (single and summary), template, onenterforward/backward, setvar,
     * refresh, noop, prev, variables in text and addresses, go GET and POST with postfields, newcontext.
     */
    @Test
    public void wmlDeckCardsSoftKeysEventsAndGo() {
        Phone.load(Phone.site("wml/deck.wml"));
        assertEquals("First card", title());
        assertShows("First card, visits one.");
        assertShows("Help\nNext\n");
        follow("Next");
        assertEquals("Second card", title());
        // template help and accept are one kind of soft key: a summary link stands for both
        assertShows("Options\nBack\n");
        follow("Stay");
        assertEquals("Second card", title());
        follow("Go on");
        assertEquals("Third card", title());
        assertShows("Colour blue green, escaped blue+green, plain blue green, dollar $.");
        follow("Make it red");
        assertShows("Colour red,");
        follow("Previous");
        assertEquals("Second card", title());
        assertShows("Second card, back yes.");
        follow("Back");
        assertEquals("First card", title());
        follow("Help");
        assertEquals("Help", title());
        Phone.key(-7);
        Phone.waitLoaded();
        assertEquals("First card", title());
        follow("To third");
        BrowserScreen b = follow("Echo colour");
        assertEquals(Phone.site("echo?c=red&from=deck"), b.defaultUrl);
        Phone.key(-7);
        Phone.waitLoaded();
        follow("Post colour");
        assertShows("method: POST");
        assertShows("n=3\nc=red\n");
        Phone.key(-7);
        Phone.waitLoaded();
        follow("New context");
        assertShows("Fresh colour [].");
        // opened from another deck, the new context keeps the fresh card itself in the history
        Phone.load(Phone.site("pages/context.wml"));
        follow("Fresh card");
        Phone.load(Phone.site("index.wml"));
        Phone.key(-7);
        Phone.waitLoaded();
        assertEquals("Fresh", title());
    }

    /** The setvar of a do is applied when the do runs. */
    @Test
    public void doSetsItsVariableWhenItRuns() {
        Phone.load(Phone.site("pages/do.wml"));
        follow("ToB");
        assertEquals("Card B", title());
        assertShows("Set by do [d1].");
    }

    /** WML: select with optgroups, multiple with iname/ivalue, onpick, inputs with format and maxlength, delete. */
    @Test
    public void wmlSelectsInputsAndSoftKeysSendToEcho() {
        Phone.load(Phone.site("wml/form.wml"));
        assertEquals("red;blue", var("cols"));
        assertEquals("1;3", var("ci"));
        select("pear");
        select("orange");
        select("blue");
        focus("12");
        openEditor();
        edKey('#');
        edKey('#');
        type("7a89");
        assertEquals("789", editor().getText());
        edCommand("OK");
        assertEquals("789", field("code").getCaption());
        follow("Send");
        // postfields are queued last first
        assertShows("name=ab\ncode=789\nci=1;2\ncols=red;orange\nfruit=pear\n");
        Phone.key(-7);
        Phone.waitLoaded();
        follow("1-To picked");
        assertEquals("Picked", title());
        Phone.load(Phone.site("wml/form.wml"));
        follow("Delete");
        assertEquals("", field("code").getCaption());
        assertEquals("", field("name").getCaption());
        // an empty onpick leaves a plain option
        Phone.load(Phone.site("pages/onpick.wml"));
        assertShows("1-Nowhere");
        assertShows("After the select.");
    }

    /** HTML: every control of a GET form, reset, and a POST form sent by its image input. */
    @Test
    public void htmlFormsSendEveryControlByGetAndPost() {
        Phone.load(Phone.site("forms/form.html"));
        assertEquals("***", field("pw").editor.getText());
        select("l");
        select("Clear");
        assertTrue(option("size", "s").checked);
        select("tea");
        select("l");
        select("rome");
        select("fr");
        BrowserScreen b = follow("Send GET");
        assertEquals(Phone.site("echo?go=Send+GET&name=Ann&pw=pw1&hid=h+v&opt=milk%3Btea&size=l&city=rome&langs=en%3Bfr&note=a%26b"),
                b.defaultUrl);
        assertShows("opt=milk;tea\nsize=l\ncity=rome\nlangs=en;fr\nnote=a&b\n");
        b = Phone.load(Phone.site("forms/post.html"));
        select("cash");
        FormItem pic = field("pic");
        LayoutContext view = b.owner.view;
        Phone.tap(view.getLeft() + pic.boxes[0].x + 5, view.getTop() + pic.boxes[0].y - view.depth + 4);
        Phone.waitLoaded();
        assertShows("method: POST\ncontent-type: application/x-www-form-urlencoded\n");
        assertShows("word=x y&z\npay=cash\npic.x=5\npic.y=4\n");
    }

    /** The start page's address field, edited in the full-screen editor, opens the address typed. */
    @Test
    public void startPageAddressFieldOpensTheAddressTyped() {
        canvas.moveToPage(0, 0, false);
        Phone.idle();
        focus("wap.");
        Item ed = openEditor();
        assertEquals("wap.", ed.getText());
        for (int i = 0; i < 4; i++)
            edKey('#');
        String address = Phone.site("wml/deck.wml").substring(7);
        type(address);
        assertEquals(address, ed.getText());
        edCommand("OK");
        BrowserScreen b = Phone.waitLoaded();
        assertEquals(Phone.site("wml/deck.wml#first"), b.getCurrentUrl());
    }

    /** Multi-tap, case, digits, symbols, delete, cursor moves and pinyin, back into a field. */
    @Test
    public void editorTypesLettersDigitsSymbolsAndPinyin() {
        Phone.load(Phone.site("forms/form.html"));
        focus("Ann");
        Item ed = openEditor();
        edKey('#');
        type("nb");
        toMode(1);
        edKey('2');
        toMode(2);
        edKey('4');
        edKey('5');
        toMode(3);
        edKey('6');
        edKey('4');
        edKey(-5);
        toMode(0);
        edKey('1');
        Phone.pause(900);
        assertEquals("AnnbA45\u4f60.", ed.getText());
        edKey(-3);
        edKey(-3);
        edKey('#');
        edKey(-4);
        type("-");
        assertEquals("AnnbA4\u4f60-.", ed.getText());
        edCommand("OK");
        assertEquals("AnnbA4\u4f60-.", field("name").getCaption());
        assertEquals("AnnbA4\u4f60-.", var("name"));
    }

    /**
     * Pinyin: a first key with no word opens nothing; delete steps back a level to its first word.
     * Text set to null is typed into afresh.
     */
    @Test
    public void pinyinDeleteStartsTheLevelAgainAndNullTextTypesAfresh() {
        Phone.load(Phone.site("forms/form.html"));
        focus("Ann");
        Item ed = openEditor();
        toMode(3);
        edKey('8');
        edKey('#');
        edKey('9');
        edKey('4');
        edKey(-2);
        edKey('#');
        edKey(-2);
        edKey(-5);
        assertEquals("An\u4e00", ed.getText());
        ed.setText(null);
        toMode(0);
        edKey('2');
        assertEquals("a", ed.getText());
        edCommand("Cancel");
    }

    // ------------------------------------------------------------------ rules

    /** $name, $(name), $(name:escape|unesc|noesc), $$, unset names, and the default per context. */
    @Test
    public void variablesExpandAndEscape() {
        BrowserScreen b = Phone.load(Phone.site("wml/deck.wml"));
        b.store("v", "a b&c", true);
        b.store("u", "x%2By", true);
        assertEquals("a b&c|a b&c|a+b%26c|a b&c|x+y|$|[]|$ 5", b.expandVariables("$v|$(v)|$(v:escape)|$(v:noesc)|$(u:unesc)|$$|[$(none)]|$ 5", false));
        assertEquals("a+b%26c|a b&c|a+b%26c", b.expandVariables("$(v)|$(v:n)|$(v:e)", true));
        assertEquals("$v.x", b.expandVariables("$$v.x", false));
        assertEquals("cost $5", new TextSpec("n", "cost $$5", null, null, null, true, false).text);
        assertEquals("$$", new TextSpec("n", "$$$$", null, null, null, true, false).text);
    }

    /** Multi-tap: a key cycles its letters then its digit; 700 ms after release the next press starts a new character. */
    @Test
    public void multiTapTimingAndKeyCycles() {
        Phone.load(Phone.site("forms/form.html"));
        focus("Ann");
        Item ed = openEditor();
        for (int i = 0; i < 4; i++)
            edKey('#');
        edKey('7');
        edKey('7');
        edKey('7');
        assertEquals("r", ed.getText());
        edKey('7');
        edKey('7');
        assertEquals("7", ed.getText());
        Phone.pause(200);
        edKey('7');
        assertEquals("within 700 ms the same key goes on cycling", "$", ed.getText());
        edKey('7');
        assertEquals("after the digit and '$' the cycle starts again", "p", ed.getText());
        Phone.pause(900);
        edKey('7');
        assertEquals("pp", ed.getText());
        edKey('0');
        edKey('0');
        assertEquals("pp0", ed.getText());
        edKey('1');
        edKey('1');
        edKey('1');
        assertEquals("pp0-", ed.getText());
        toMode(1);
        edKey('2');
        assertEquals("pp0-A", ed.getText());
        toMode(2);
        edKey('2');
        edKey('2');
        assertEquals("pp0-A22", ed.getText());
        toMode(0);
        edCommand("Cancel");
        assertEquals("Ann", field("name").getCaption());
    }

    /**
     * Form values are sent UTF-8 and url-encoded (space as '+', the rest as %XX) after the address's
     * own query; a later value of a name replaces an earlier one, "wpknull" is not sent, and a
     * setvar is stored, not sent.
     */
    @Test
    public void formEncoding() {
        assertEquals("a+b%26c%3Bd%3D%2F.-_*%E4%BD%A0", HtmlUrlCodec.urlEncode("a b&c;d=/.-_*\u4f60"));
        assertNull(HtmlUrlCodec.urlEncode("wpknull"));
        BrowserScreen b = Phone.load(Phone.site("wml/deck.wml"));
        LinkItem source = (LinkItem) focus("To second");
        b.store("v", "x y&z;", true);
        b.addPendingLoad(new TextSpec("a", "1", "/f?k=1", null, source, true, false));
        b.addPendingLoad(new TextSpec("s", "$(v)", "/f?k=1", null, source, true, false));
        b.addPendingLoad(new TextSpec("a", "2", "/f?k=1", null, source, true, false));
        b.addPendingLoad(new TextSpec("n", "wpknull", "/f?k=1", null, source, true, false));
        b.addPendingLoad(new TextSpec("set", "on", "/f?k=1", null, source, false, true));
        assertEquals("/f?k=1&s=x+y%26z%3B&a=2", b.buildUrl("/f?k=1", null, false, source));
        assertEquals("on", b.lookup("set"));
    }

    /** Radio buttons and single selects keep one choice per name; check boxes keep a ';' list. */
    @Test
    public void radioGroupsKeepOneChoice() {
        Phone.load(Phone.site("forms/form.html"));
        select("l");
        assertFalse(option("size", "s").checked);
        assertTrue(option("size", "l").checked);
        assertEquals("l", var("size"));
        select("s");
        assertTrue(option("size", "s").checked);
        assertFalse(option("size", "l").checked);
        assertEquals("s", var("size"));
        select("tea");
        select("milk");
        assertEquals("tea", var("opt"));
        Phone.load(Phone.site("wml/form.wml"));
        select("apple");
        select("lemon");
        assertFalse(option("fruit", "apple").checked);
        assertEquals("lemon", var("fruit"));
        select("red");
        assertEquals("blue", var("cols"));
        assertEquals("3", var("ci"));
        Phone.load(Phone.site("pages/checks.html"));
        select("b");
        assertEquals("ab", var("opt"));
    }

    /** A card's timer runs its ontimer task after value tenths of a second; leaving the card stops it. */
    @Test
    public void cardTimers() {
        Phone.load(Phone.site("wml/timer.wml"));
        assertEquals("Wait", title());
        Phone.waitUntil("both timers ran", new Phone.Check() {
            public boolean ok() {
                return "Last".equals(title());
            }
        });
        Phone.load(Phone.site("wml/timer.wml"));
        follow("Stop the timer");
        Phone.pause(2500);
        assertEquals("Stay", title());
    }
}
