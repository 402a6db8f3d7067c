import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.nokia.mid.ui.DeviceControl;

/**
 * Calls (tel: and WTAI), SMS, backlight, touch and the virtual cursor, on the pages of
 * stubs/site/phone.
 *
 * MicroEmulator answers MIDlet.platformRequest by reporting "MIDlet requests that the device handle
 * the following URL: ..." through its message listeners (org.microemu.app.ui.Message), on its own
 * thread; that is the window's pop-up under org.microemu.app.Main, and the test listens there to
 * see what the phone was asked to dial.
 */
public class PhoneTest {

    static GameCanvas canvas;
    /** Every URL handed to the phone by platformRequest, oldest first. */
    static final Vector requested = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.startWithServer();
        CachingHttpLoader.useProxy = false;
        CachingHttpLoader.retrievalMode = 1;
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                String head = "MIDlet requests that the device handle the following URL: ";
                if (text != null && text.startsWith(head))
                    requested.addElement(text.substring(head.length()));
            }
        });
    }

    @Before
    public void forgetRequests() {
        requested.removeAllElements();
    }

    // ------------------------------------------------------------------ what the user does

    /** Links to tel: and wtai://wp/mc ask first; yes hands "tel:<number>" to the phone, no dials nothing. */
    @Test
    public void callsFromTelAndWtaiLinksAfterConfirmation() {
        BrowserScreen b = Phone.load(Phone.site("phone/call.wml"));
        Phone.focusLink("Call the desk");
        Phone.key(-5);
        assertEquals("Call", dialog().titleText);
        assertEquals("Call +1 555 0100?", dialogText());
        Phone.key(-7);
        assertNull(canvas.overlay);
        assertEquals(0, requested.size());
        Phone.key(-5);
        Phone.key(-6);
        assertEquals("tel:+1 555 0100", nextRequest());

        Phone.focusLink("Call by WTAI");
        Phone.key(-5);
        assertEquals("Call 5550199?", dialogText());
        assertEquals("newValue", b.lookup("called"));
        Phone.key(-7);
        Phone.pause(300);
        assertEquals(0, requested.size());
    }

    /** Actions, Send by SMS: the number typed in the editor gets the page's address. */
    @Test
    public void sendsThePageAddressBySms() throws Exception {
        Phone.load(Phone.site("phone/share.html"));
        int sent = Connection.SENT.size();
        Phone.key(-6);
        Phone.menu("Actions");
        Phone.menu("Send by SMS");
        Item editor = (Item) canvas.display.getCurrent();
        type(editor, "**5550100");
        softButton(Command.OK);
        waitSent(sent);
        Connection.Sent sms = (Connection.Sent) Connection.SENT.get(sent);
        assertEquals("sms://5550100", sms.address);
        assertEquals(Phone.site("phone/share.html"), sms.text);
        assertTrue(canvas.isShown());
        assertEquals("SMS", dialog().titleText);
        assertEquals("Message sent.", dialogText());
        Phone.key(-6);
        assertNull(canvas.overlay);
    }

    /** By default a key press keeps the light on through DeviceControl for 30 s, then off. */
    @Test
    public void keepsTheBacklightOnForTheDefaultDuration() {
        Phone.load(Phone.site("phone/share.html"));
        canvas.setBacklight(false);
        DeviceControl.lightLevel = -1;
        long on = System.currentTimeMillis();
        Phone.key(-2);
        assertEquals(100, DeviceControl.lightLevel);
        while (DeviceControl.lightLevel != 0 && System.currentTimeMillis() - on < 40000)
            Phone.pause(100);
        assertEquals(0, DeviceControl.lightLevel);
        assertTrue(System.currentTimeMillis() - on >= 29500);
        Phone.idle();
        Phone.key(-2);
        assertEquals(100, DeviceControl.lightLevel);
    }

    /** A tap focuses and follows a link, a hold focuses it and opens the link menu, a drag scrolls. */
    @Test
    public void tapFollowsHoldSelectsAndDragScrolls() {
        Phone.load(Phone.site("phone/long.html"));
        int[] p = linkPoint("Page to share");
        Phone.tap(p[0], p[1]);
        assertEquals(Phone.site("phone/share.html"), Phone.waitLoaded().defaultUrl);

        BrowserScreen b = Phone.load(Phone.site("phone/long.html"));
        p = linkPoint("Phone links");
        canvas.pointerPressed(p[0], p[1]);
        Phone.pause(1200);
        assertEquals("Phone links", ((LinkItem) b.display.getCurrentNode()).getPlainText());
        assertTrue(canvas.overlay instanceof OptionMenu);
        canvas.pointerReleased(p[0], p[1]);
        Phone.key(-7);
        assertNull(canvas.overlay);

        LayoutContext view = b.owner.view;
        canvas.pointerPressed(80, 150);
        canvas.pointerDragged(80, 120);
        canvas.pointerDragged(80, 60);
        canvas.pointerReleased(80, 60);
        Phone.idle();
        assertEquals(90, view.depth);
        assertEquals(Phone.site("phone/long.html"), b.defaultUrl);

        // The scroll bar dragged to the end of its track (6 px longer than the view) scrolls the
        // page with it.
        Phone.paint();
        ScrollBar bar = b.owner.buttons[0];
        int x = canvas.getViewWidth() - GameCanvas.scrollBarWidth / 2 - 1;
        assertTrue(bar.contains(x, bar.trackY + 20));
        canvas.pointerPressed(x, bar.trackY + 20);
        canvas.pointerDragged(x, bar.trackY + bar.trackLength);
        canvas.pointerReleased(x, bar.trackY + bar.trackLength);
        Phone.idle();
        assertEquals(view.getCurrentHeight() - bar.trackLength, view.depth);
    }

    /** Double select toggles text mode on a touch screen; on a phone without one it shows the cursor. */
    @Test
    public void doubleSelectTogglesTextModeOrShowsTheCursor() throws Exception {
        Phone.load(Phone.site("phone/call.wml"));
        boolean images = ImageLoader.enabled;
        doubleSelect();
        assertEquals(!images, ImageLoader.enabled);
        doubleSelect();
        assertEquals(images, ImageLoader.enabled);

        Field pointer = DeviceImpl.class.getDeclaredField("hasPointerEvents");
        pointer.setAccessible(true);
        pointer.setBoolean(DeviceFactory.getDevice(), false);
        try {
            doubleSelect();
            assertTrue(TouchHandler.cursorVisible);
            assertEquals(images, ImageLoader.enabled);
            // From the middle of the view, 10 px a key, up and left onto the first link: the link
            // under the cursor takes the focus.
            int[] p = linkPoint("Call the desk");
            for (int i = (canvas.getViewHeight() / 2 - p[1] + 2) / 10; i > 0; i--)
                Phone.key(-1);
            for (int i = (canvas.getViewWidth() / 2 - p[0] + 2) / 10; i > 0; i--)
                Phone.key(-3);
            assertEquals("Call the desk", ((LinkItem) canvas.getCurrentScreen().display.getCurrentNode()).getPlainText());
            Phone.key(-5);
            assertEquals("Call +1 555 0100?", dialogText());
            Phone.key(-7);
            // Right, far enough to pass the right limit: the cursor stops at it.
            for (int i = 0; i < canvas.getViewWidth() / 10; i++)
                Phone.key(-4);
            Field touch = GameCanvas.class.getDeclaredField("touch");
            touch.setAccessible(true);
            Field x = TouchHandler.class.getDeclaredField("cursorX");
            x.setAccessible(true);
            assertEquals(canvas.getViewWidth() - GameCanvas.scrollBarWidth, x.getInt(touch.get(canvas)));
            doubleSelect();
            assertFalse(TouchHandler.cursorVisible);
        } finally {
            pointer.setBoolean(DeviceFactory.getDevice(), true);
        }
        assertEquals(0, requested.size());
    }

    /** Taps in the pop-up menus, a dialog, the address bar and the file browser. */
    @Test
    public void pointerWorksInMenusDialogsAddressBarAndFileBrowser() throws Exception {
        Phone.load(Phone.site("phone/share.html"));
        BrowserScreen b = Phone.load(Phone.site("phone/call.wml"));

        // Menus: a tap opens the item's sub menu, a tap beside the menu closes it.
        Phone.key(-6);
        tap(menuItem("Actions"));
        assertNotNull(menuItem("Send by SMS"));
        Phone.tap(canvas.getViewWidth() / 2, canvas.topBarHeight + 4);
        assertNull(canvas.overlay);

        // Dialogs: the call dialog answered with a tap on OK.
        int[] p = linkPoint("Call the desk");
        Phone.tap(p[0], p[1]);
        tap((SoftKey) dialog().items.elementAt(0));
        assertEquals("tel:+1 555 0100", nextRequest());

        // Address bar: a tap on the title bar opens it, a tap in it shows the list, two taps on a
        // history row open that address.
        Phone.tap(canvas.getViewWidth() / 2, 2);
        assertNotNull(canvas.addressBar);
        int h = GameCanvas.normalFont.getHeight();
        Phone.tap(canvas.getViewWidth() / 2, h / 2 + 5);
        int row = 2 + GameCanvas.history.size() - 1 - GameCanvas.history.indexOf(Phone.site("phone/share.html"));
        Phone.tap(20, h + 7 + row * h + h / 2);
        Phone.tap(20, h + 7 + row * h + h / 2);
        assertEquals(Phone.site("phone/share.html"), Phone.waitLoaded().defaultUrl);
        assertNull(canvas.addressBar);
        // The release of that tap does not also click the page under it.
        assertNull(canvas.overlay);

        // File browser: Actions, More, Open file; a tap on Cancel closes it.
        Phone.key(-6);
        Phone.menu("Actions");
        Phone.menu("More");
        Phone.menu("Open file");
        assertTrue(canvas.overlay instanceof FileBrowser);
        tap((SoftKey) dialog().items.elementAt(1));
        assertNull(canvas.overlay);

        // Soft keys: the first pixel of the right half is the right soft key (Back).
        Phone.tap(canvas.getViewWidth() / 2, canvas.getViewHeight() - 2);
        assertNull(canvas.overlay);
        assertEquals(Phone.site("phone/call.wml"), Phone.waitLoaded().defaultUrl);
        assertEquals(0, requested.size());
    }

    // ------------------------------------------------------------------ rules

    /** SMS recipients keep their digits and a '+' only as the very first character. */
    @Test
    public void smsNumberKeepsDigitsAndALeadingPlus() {
        assertEquals("sms://+15550100", smsTo("+1 (555) 0100"));
        assertEquals("sms://1555", smsTo(" +1 555"));
        assertEquals("sms://5550100", smsTo("555+0100"));
        assertEquals("sms://", smsTo("desk"));
    }

    /** wtai://service/action;params!result: only wp/mc with a number calls, the result name is stored. */
    @Test
    public void wtaiUrlsAreParsedIntoServiceActionParametersAndResult() {
        BrowserScreen b = Phone.load(Phone.site("phone/call.wml"));
        assertEquals("Call 5550199?", wtai("wtai://wp/mc;5550199!r1", b));
        assertEquals("newValue", b.lookup("r1"));
        assertEquals("Call 5550100?", wtai("wtai://wp/mc;5550100;5550111", b));
        assertEquals("Call 5550199?", wtai("wtai://wp/mc;5550199!r;5", b));
        assertEquals("newValue", b.lookup("r;5"));
        assertNull(wtai("wtai://wp/mc!r;6", b));
        assertEquals("newValue", b.lookup("r;6"));
        assertNull(wtai("wtai://wp/ap;5550123;Desk!r2", b));
        assertEquals("newValue", b.lookup("r2"));
        assertNull(wtai("wtai://wp/mc", b));
        assertNull(wtai("wtai://wp/mc!r3", b));
        assertEquals("newValue", b.lookup("r3"));
        assertEquals("Call 5550199?", wtai("wtai://wp/mc;5550199!r4", null));
        assertEquals("", b.lookup("r4"));
        assertEquals(0, requested.size());
    }

    /** Two selects within 250 ms are one double select; further apart each acts on its own. */
    @Test
    public void twoSelectsWithin250msAreADoubleSelect() {
        BrowserScreen b = Phone.load(Phone.site("phone/call.wml"));
        Phone.focusLink("Add to phone book");
        boolean images = ImageLoader.enabled;
        doubleSelect();
        assertEquals(!images, ImageLoader.enabled);
        assertEquals("", b.lookup("added"));
        doubleSelect();
        assertEquals(images, ImageLoader.enabled);

        canvas.keyPressed(-5);
        canvas.keyReleased(-5);
        Phone.pause(400);
        canvas.keyPressed(-5);
        canvas.keyReleased(-5);
        Phone.pause(400);
        assertEquals(images, ImageLoader.enabled);
        assertEquals("newValue", b.lookup("added"));
    }

    // ------------------------------------------------------------------ helpers


    /** A point on the screen inside the text of the link with this text. */
    static int[] linkPoint(String text) {
        BaseScreen s = canvas.getCurrentScreen();
        DisplayItem doc = s.display.document;
        LayoutContext v = s.owner.view;
        for (int i = 0; i < doc.flatCount(); i++) {
            LayoutElement e = doc.flatAt(i);
            if (e instanceof LinkItem && text.equals(((LinkItem) e).getPlainText())) {
                Point box = ((LinkItem) e).getChild(((LinkItem) e).childCount() - 1).boxes[0];
                return new int[] {v.getLeft() + box.x + 2, v.getTop() + box.y - v.depth + 2};
            }
        }
        throw new AssertionError("no link " + text);
    }

    /** Two presses of select in quick succession, then time for both to act. */
    static void doubleSelect() {
        canvas.keyPressed(-5);
        canvas.keyReleased(-5);
        Phone.pause(100);
        canvas.keyPressed(-5);
        canvas.keyReleased(-5);
        Phone.pause(500);
    }

    static ListMenu dialog() {
        assertTrue("a dialog is shown", canvas.overlay instanceof ListMenu);
        return (ListMenu) canvas.overlay;
    }

    static String dialogText() {
        StringBuffer b = new StringBuffer();
        String[] lines = dialog().lines;
        for (int i = 0; i < lines.length; i++)
            b.append(lines[i]);
        return b.toString();
    }

    /** The next URL the phone was asked to handle. */
    static String nextRequest() {
        Phone.waitUntil("the phone is asked to call", new Phone.Check() {
            public boolean ok() {
                return requested.size() > 0;
            }
        });
        String url = (String) requested.elementAt(0);
        requested.removeElementAt(0);
        return url;
    }

    /** The item of the open pop-up menu with this label, or null. */
    static SoftKey menuItem(String label) throws Exception {
        Field f = OptionMenu.class.getDeclaredField("items");
        f.setAccessible(true);
        Vector items = (Vector) f.get(canvas.overlay);
        for (int i = 0; i < items.size(); i++)
            if (label.equals(((SoftKey) items.elementAt(i)).getLabel()))
                return (SoftKey) items.elementAt(i);
        return null;
    }

    /** Taps the middle of an on-screen key, where the last paint put it. */
    static void tap(SoftKey k) {
        Phone.paint();
        for (int y = 0; y < canvas.getHeight(); y++)
            for (int x = 0; x < canvas.getWidth(); x++)
                if (k.containsPoint(x, y)) {
                    Phone.tap(x + k.width / 2, y + 3);
                    return;
                }
        throw new AssertionError("key not on screen: " + k.getLabel());
    }

    /** Types on the text editor's keypad. */
    static void type(Item editor, String keys) {
        for (int i = 0; i < keys.length(); i++) {
            editor.keyPressed(keys.charAt(i));
            editor.keyReleased(keys.charAt(i));
        }
    }

    /** Presses the emulator's soft button that holds a command of this type (the editor's OK, Cancel). */
    static void softButton(int type) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        Vector buttons = DeviceFactory.getDevice().getSoftButtons();
        for (int i = 0; i < buttons.size(); i++) {
            SoftButton b = (SoftButton) buttons.elementAt(i);
            if (b.getCommand() != null && b.getCommand().getCommandType() == type) {
                input.buttonPressed((J2SEButton) b, '\0');
                input.buttonReleased((J2SEButton) b, '\0');
                Phone.idle();
                return;
            }
        }
        throw new AssertionError("no soft button for command type " + type);
    }

    static void waitSent(final int before) {
        Phone.waitUntil("the message is sent", new Phone.Check() {
            public boolean ok() {
                return Connection.SENT.size() > before;
            }
        });
        Phone.idle();
    }

    /** Sends a message to this number and answers the result dialog; returns the recipient. */
    static String smsTo(String number) {
        int before = Connection.SENT.size();
        new Thread(new SmsSender(canvas, number, "hello", false)).start();
        waitSent(before);
        assertEquals("Message sent.", dialogText());
        Phone.key(-6);
        return ((Connection.Sent) Connection.SENT.get(before)).address;
    }

    /** Opens a WTAI address; returns the call dialog's text (then answered no), or null when none. */
    static String wtai(final String url, final BrowserScreen owner) {
        final Thread t = new Thread() {
            public void run() {
                new WtaiUrl(url, owner);
            }
        };
        t.start();
        Phone.waitUntil("a dialog or the end", new Phone.Check() {
            public boolean ok() {
                return !t.isAlive() || canvas.overlay instanceof ListMenu;
            }
        });
        if (!t.isAlive() && !(canvas.overlay instanceof ListMenu))
            return null;
        String text = dialogText();
        Phone.key(-7);
        return text;
    }
}
