import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in this JVM under MicroEmulator (Headless) from a descriptor, and drives it
 * the way a user does: keys and pointer events on the canvas. The classes come from the test class
 * path (--appclassloader system), so a test reads the program's own state directly.
 */
final class Phone {

    private Phone() {
    }

    /** The local server stand-in, when a test started one. */
    static StubServer server;

    /**
     * Starts the server stand-in on a free loopback port and the MIDlet from a descriptor that
     * points the gateway and the proxy at it, then leaves the welcome page for the start page.
     */
    static GameCanvas startWithServer() throws Exception {
        server = StubServer.start(0, "stubs/site");
        File jad = File.createTempFile("TSunami", ".jad");
        jad.deleteOnExit();
        String host = "127.0.0.1:" + server.getPort();
        Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(descriptor()), "UTF-8"));
        for (String line; (line = r.readLine()) != null;)
            w.write(line + "\n");
        r.close();
        w.write("Gateway-Host: " + host + "\nProxy-Host: " + host + "\n");
        w.close();
        GameCanvas c = start(jad.getPath());
        key(-6);
        return c;
    }

    /** How many times the server stand-in was asked for this address. */
    static int requests(String url) {
        String line = "GET " + url.substring(url.indexOf('/', 8)) + " ";
        int n = 0;
        synchronized (server.log) {
            for (int i = 0; i < server.log.size(); i++)
                if (((String) server.log.get(i)).startsWith(line))
                    n++;
        }
        return n;
    }

    /** The program's descriptor, as the build wrote it. */
    static String descriptor() {
        return System.getProperty("jad", "target/TSunami.jad");
    }

    /** The address of a file of the sample site on the server stand-in. */
    static String site(String path) {
        return "http://127.0.0.1:" + server.getPort() + "/" + path;
    }

    /** Opens an address in the current browser page and waits until the load has ended. */
    static BrowserScreen load(String url) {
        TSunami.gameCanvas.openUrl(url, false);
        return waitLoaded();
    }

    static BrowserScreen waitLoaded() {
        pause(200);
        waitUntil("the page has loaded", new Check() {
            public boolean ok() {
                return !busy("PageLoader.run") && !busy("ImageLoader");
            }
        });
        idle();
        return TSunami.gameCanvas.getBrowserScreen();
    }

    /** True while a thread runs the named code and is not waiting for a dialog's answer. */
    static boolean busy(String frame) {
        java.util.Iterator it = Thread.getAllStackTraces().values().iterator();
        while (it.hasNext()) {
            String stack = java.util.Arrays.toString((StackTraceElement[]) it.next());
            if (stack.indexOf(frame) >= 0 && stack.indexOf("GameCanvas.showDialog") < 0)
                return true;
        }
        return false;
    }

    /** The text of the shown card or page, element by element, one line each. */
    static String text(BaseScreen s) {
        StringBuffer b = new StringBuffer();
        DisplayItem doc = s.display.document;
        for (int i = 0; i < doc.flatCount(); i++) {
            LayoutElement e = doc.flatAt(i);
            String t = e instanceof FormItem ? ((FormItem) e).getCaption() : e.getText();
            if (t != null && t.length() > 0)
                b.append(t).append('\n');
        }
        return b.toString();
    }

    /** Starts the MIDlet from the descriptor and waits until the first screens are shown. */
    static GameCanvas start(String jad) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "TSunami", "--propertiesjad", jad});
        waitUntil("the canvas is ready", new Check() {
            public boolean ok() {
                return TSunami.gameCanvas != null && GameCanvas.ready && TSunami.gameCanvas.pageCount >= 2;
            }
        });
        idle();
        return TSunami.gameCanvas;
    }

    interface Check {
        boolean ok();
    }

    static void waitUntil(String what, Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting until " + what);
            pause(50);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the input and event threads finish what a key started. */
    static void idle() {
        pause(300);
    }

    /** Presses and releases a key given as a raw key code (digits, '*', '#', or -1..-7). */
    static void key(int raw) {
        TSunami.gameCanvas.keyPressed(raw);
        TSunami.gameCanvas.keyReleased(raw);
        idle();
    }

    static void tap(int x, int y) {
        TSunami.gameCanvas.pointerPressed(x, y);
        TSunami.gameCanvas.pointerReleased(x, y);
        idle();
    }

    /** Paints the canvas into an off-screen image, as the phone does on its display. */
    static Image paint() {
        GameCanvas c = TSunami.gameCanvas;
        Image img = Image.createImage(c.getWidth(), c.getHeight());
        Graphics g = img.getGraphics();
        c.paint(g);
        return img;
    }

    /**
     * In the open menu, moves down to the item with this label and selects it, as a user does
     * with the down and select keys.
     */
    static void menu(String label) throws Exception {
        Object m = TSunami.gameCanvas.overlay;
        java.lang.reflect.Field items = OptionMenu.class.getDeclaredField("items");
        java.lang.reflect.Field selected = OptionMenu.class.getDeclaredField("selected");
        items.setAccessible(true);
        selected.setAccessible(true);
        java.util.Vector v = (java.util.Vector) items.get(m);
        for (int i = 0; i <= v.size(); i++) {
            int at = selected.getInt(m);
            if (at >= 0 && label.equals(((SoftKey) v.elementAt(at)).getLabel())) {
                key(-5);
                return;
            }
            key(-2);
        }
        throw new AssertionError("no menu item " + label);
    }

    /** The text a link or a toggle shows, or null for other elements. */
    static String label(LayoutElement e) {
        if (e instanceof LinkItem)
            return ((LinkItem) e).getPlainText();
        if (e instanceof FormItem)
            for (int i = 0; i < ((FormItem) e).childCount(); i++)
                if (((FormItem) e).getChild(i) instanceof PlainText)
                    return ((FormItem) e).getChild(i).getText();
        return null;
    }
    /** Moves the focus down to the link or toggle with this text; fails when there is none. */
    static void focusLink(String text) {
        for (int i = 0; i < 40; i++) {
            if (text.equals(label(TSunami.gameCanvas.getCurrentScreen().display.getCurrentNode())))
                return;
            key(-2);
        }
        throw new AssertionError("no link " + text);
    }
}
