import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pages and forms through the operator's gateway, directly and through the program's
 * proxy over HTTP and over a socket, each route chosen in the preferences; the version check and
 * the connection test with each of their answers; and the wire rules these rest on.
 */
public class RoutesTest {

    /**
     * Set once in start and shared by every test; the MIDlet keeps its state between tests, so
     * each test begins on whatever screen the previous one left.
     */
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // The preference labelled by string 50 is turned off here so that no page is answered
        // without a request, and each route therefore leaves an entry in the log.
        canvas = Phone.startWithServer();
        // every page from the network, so that each route is seen at the server
        choose(GameCanvas.loadString(50), Boolean.FALSE);
    }

    // ------------------------------------------------------------------ the routes

    @Test
    public void browsesThroughTheOperatorsGateway() {
        // Each pair is a setting's label and the state wanted; the null after string 123 follows
        // that link and dismisses its message, as choose does for a null state.
        choose(GameCanvas.loadString(52), Boolean.TRUE, GameCanvas.loadString(151), Boolean.FALSE, "Http", Boolean.TRUE,
                GameCanvas.loadString(123), null);
        // Only log entries added from this index on are searched, so lines left by earlier tests
        // cannot satisfy the assertions.
        int from = Phone.server.log.size();
        visitSamples();
        assertTrue(logged(from, "POST /echo -> 200 via gateway to " + Phone.site("echo")));
    }

    @Test
    public void browsesDirectly() {
        choose(GameCanvas.loadString(53), Boolean.TRUE, GameCanvas.loadString(151), Boolean.FALSE, "Http", Boolean.TRUE,
                GameCanvas.loadString(123), null);
        int from = Phone.server.log.size();
        visitSamples();
        assertTrue(logged(from, "POST /echo -> 200 fields 2"));
        // The absence of both "via gateway" and the proxy path "/p " shows that the form went
        // straight to the site.
        assertTrue(!logged(from, "via gateway") && !logged(from, "/p "));
    }

    @Test
    public void browsesThroughTheProxyOverHttp() {
        choose(GameCanvas.loadString(53), Boolean.TRUE, GameCanvas.loadString(151), Boolean.TRUE, "Http", Boolean.TRUE,
                GameCanvas.loadString(123), null);
        int from = Phone.server.log.size();
        visitSamples();
        assertTrue(logged(from, "POST /p -> 200 proxy POST " + Phone.site("echo") + " -> 200"));
    }

    @Test
    public void browsesThroughTheProxyOverASocket() {
        choose(GameCanvas.loadString(53), Boolean.TRUE, GameCanvas.loadString(151), Boolean.TRUE, "Socket", Boolean.TRUE,
                GameCanvas.loadString(123), null);
        // The "Socket" toggle is expected to have set connectionMode to 1; the wire-rule tests set
        // the mode directly and never check the toggle.
        assertEquals(1, CachingHttpLoader.connectionMode);
        int from = Phone.server.log.size();
        visitSamples();
        assertTrue(logged(from, "POST /p -> 200 proxy POST " + Phone.site("echo") + " -> 200"));
    }

    /**
     * The sample deck, its form (POST) and the cookie page, as a user follows them from the start;
     * the cookies the cookie page set come back with the next request.
     */
    static void visitSamples() {
        Phone.load(Phone.site("index.wml"));
        assertTrue(Phone.text(follow("Second card")).indexOf("This is the second card of the deck.") >= 0);
        String echo = Phone.text(follow("Send to echo"));
        assertTrue(echo, echo.indexOf("method: POST") >= 0 && echo.indexOf("who=tester") >= 0 && echo.indexOf("card=second") >= 0);
        follow("home");
        follow("Cookie page");
        echo = Phone.text(follow("Show the cookies sent back"));
        // Only the header line from "cookie: " up to the next newline is searched, so a value that
        // appears elsewhere in the echo page is not counted; indexOf must be above 0 because
        // position 0 holds the label itself.
        String cookies = echo.substring(echo.indexOf("cookie: "), echo.indexOf('\n', echo.indexOf("cookie: ")));
        assertTrue(echo, cookies.indexOf("visit=1") > 0 && cookies.indexOf("user=tester") > 0);
    }

    // ------------------------------------------------------------------ version check, connection test

    @Test
    public void versionCheckSaysUpToDate() throws Exception {
        // Both sides are squeezed because dialog removes all whitespace; a null host leaves the
        // current proxy address unchanged while the check runs.
        assertEquals(squeeze(GameCanvas.formatString(201, "TSunami")), settingsLink(GameCanvas.loadString(199), null));
    }

    @Test
    public void versionCheckNamesANewerVersion() throws Exception {
        // Port 0 lets the system choose a free port; this server answers from the
        // stubs/site/routes directory, and the expected dialog names version 1.2.5.
        StubServer newer = StubServer.start(0, "stubs/site/routes");
        try {
            assertEquals(squeeze(GameCanvas.formatString(200, "TSunami V1.2.5")),
                    settingsLink(GameCanvas.loadString(199), "127.0.0.1:" + newer.getPort()));
        } finally {
            newer.stop();
        }
    }

    @Test
    public void connectionTestSaysTheServerAnswered() throws Exception {
        assertEquals(squeeze(GameCanvas.loadString(95)), settingsLink(GameCanvas.loadString(66), null));
    }

    @Test
    public void connectionTestReportsAFailure() throws Exception {
        // Binding and then closing gives a loopback port with nothing listening, so the connection
        // is refused.
        ServerSocket closed = new ServerSocket(0, 1, loopback());
        closed.close();
        // The same failure message is expected for a refused connection and for a port that cannot
        // be parsed.
        assertEquals(squeeze(GameCanvas.loadString(96)), settingsLink(GameCanvas.loadString(66), "127.0.0.1:" + closed.getLocalPort()));
        // a port that is no number fails before any status is read
        assertEquals(squeeze(GameCanvas.loadString(96)), settingsLink(GameCanvas.loadString(66), "127.0.0.1:x"));
    }

    @Test
    public void versionCheckCanBeCancelled() throws Exception {
        // This server accepts the connection and never answers, so the check stays in progress
        // until it is cancelled.
        final ServerSocket silent = new ServerSocket(0, 5, loopback());
        final Socket[] held = new Socket[1];
        new Thread() {
            public void run() {
                try {
                    held[0] = silent.accept();
                } catch (IOException e) {
                }
            }
        }.start();
        String host = CachingHttpLoader.proxyAddress;
        CachingHttpLoader.proxyAddress = "127.0.0.1:" + silent.getLocalPort();
        try {
            openSettings();
            Phone.focusLink(GameCanvas.loadString(199));
            Phone.key(-5);
            Phone.waitUntil("the check runs", new Phone.Check() {
                public boolean ok() {
                    // The right soft key shows Cancel only while the check is waiting.
                    return canvas.rightSoftKey == GameCanvas.cancelKey;
                }
            });
            // The right soft key cancels; after that the key must be Back again and the settings
            // screen (type 6) must still be showing.
            Phone.key(-7);
            assertSame(GameCanvas.menuCommandBack, canvas.rightSoftKey);
            assertEquals(6, canvas.getCurrentScreen().screenType);
        } finally {
            // The address is restored and the sockets are closed before waiting, so the background
            // task's read ends and later tests use the usual server.
            CachingHttpLoader.proxyAddress = host;
            silent.close();
            if (held[0] != null)
                held[0].close();
        }
        // The answer could still arrive after the cancel, so the test waits for the timer task to
        // finish before checking that no dialog appeared.
        Phone.waitUntil("the check has ended", new Phone.Check() {
            public boolean ok() {
                return !Phone.busy("ActionTimerTask.run");
            }
        });
        Phone.idle();
        assertNull("no answer is shown", dialog());
        assertTrue(!GameCanvas.updateCheckRunning);
    }

    /**
     * Follows a link of the settings menu (Options, View, Settings) or of the welcome page reached
     * from it, with the version server at host when given, and returns the answer shown.
     */
    static String settingsLink(String link, String host) throws Exception {
        // The proxy address is swapped because these checks contact the host held in proxyAddress.
        String old = CachingHttpLoader.proxyAddress;
        if (host != null)
            CachingHttpLoader.proxyAddress = host;
        try {
            openSettings();
            // The connection-test link sits on the page reached by link 43 from the settings, not
            // on the settings screen itself.
            if (link.equals(GameCanvas.loadString(66)))
                follow(GameCanvas.loadString(43));
            Phone.focusLink(link);
            Phone.key(-5);
            Phone.waitUntil("an answer is shown", new Phone.Check() {
                public boolean ok() {
                    return dialog() != null;
                }
            });
        } finally {
            // Restored in finally, so a timed-out wait does not leave the stub host in place for
            // later tests.
            CachingHttpLoader.proxyAddress = old;
        }
        String text = dialog();
        // The left soft key closes the message so the next test starts without an overlay.
        Phone.key(-6);
        // The title must be string 0; the text after the first colon is returned, so a squeezed
        // dialog "T:abc" gives "abc".
        assertTrue(text, text.startsWith(GameCanvas.loadString(0) + ":"));
        return text.substring(text.indexOf(':') + 1);
    }

    /** To the start page (#0 from a page, Back from a menu page), then Options, View, Settings. */
    static void openSettings() throws Exception {
        // On a page (menuKind 1), #0 jumps to the start page first.
        if (canvas.getCurrentScreen().menuKind == 1) {
            Phone.key('#');
            Phone.key('0');
        }
        // At most three Back presses, stopping once the start page (type 0) shows.
        for (int i = 0; i < 3 && canvas.getCurrentScreen().screenType != 0; i++)
            Phone.key(-7);
        // The right soft key opens the menu, and then items 124 and 44 lead to the settings
        // screen.
        Phone.key(-7);
        Phone.menu(GameCanvas.loadString(124));
        Phone.menu(GameCanvas.loadString(44));
        assertEquals(6, canvas.getCurrentScreen().screenType);
    }

    // ------------------------------------------------------------------ the wire rules

    @Test
    public void proxyFormBodyIsBase64AfterItsEncodedLength() throws Exception {
        // A 57-byte form encodes to 76 Base64 characters; the CRLF added after 60 characters makes
        // 78, so the prefix is the Base64 of "0078".
        String data = "note=xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
        String enc = java.util.Base64.getEncoder().encodeToString(data.getBytes("ISO-8859-1"));
        enc = enc.substring(0, 60) + "\r\n" + enc.substring(60);
        String prefix = java.util.Base64.getEncoder().encodeToString(String.format("%04d", enc.length()).getBytes("ISO-8859-1"));
        assertEquals("MDA3OA==", prefix);
        // Mode 0 (HTTP) and mode 1 (socket) must send the same request byte for byte.
        for (int mode = 0; mode < 2; mode++) {
            Wire w = new Wire("HTTP/1.1 200 OK\r\nWAProxResponseCode: 200\r\nWAProxContentType: text/plain\r\n\r\nok");
            CachingHttpLoader l = fetch(w, true, mode, "http://127.0.0.1:9/echo", data);
            assertEquals("200", l.getStatus());
            String req = w.request();
            assertTrue(req, req.startsWith("POST /p HTTP/1.1\r\n"));
            assertTrue(req, req.indexOf("\r\nWAProxMethod: POST\r\n") > 0 && req.indexOf("\r\nWAProxTarget: http://127.0.0.1:9/echo\r\n") > 0);
            assertTrue(req, req.indexOf("\r\nWAProxEncode: true\r\n") > 0 && req.indexOf("\r\nContent-Type: application/xml\r\n") > 0);
            assertTrue(req, req.indexOf("\r\nWAProxContentType: application/x-www-form-urlencoded\r\n") > 0);
            // Content-Length counts the Base64 prefix plus the encoded body, including the
            // inserted CRLF.
            assertTrue(req, req.indexOf("\r\nContent-Length: " + (prefix + enc).length() + "\r\n") > 0);
            assertTrue(req, req.endsWith("\r\n\r\n" + prefix + enc));
        }
    }

    @Test
    public void proxyStatusComesFromWAProxResponseCode() throws Exception {
        // Over HTTP the status comes from WAProxResponseCode, not from the 200 on the status line.
        Wire w = new Wire("HTTP/1.1 200 OK\r\nWAProxResponseCode: 404\r\nWAProxResponseMessage: Not Found\r\n\r\n");
        assertEquals("404", fetch(w, true, 0, "http://127.0.0.1:9/gone.wml", null).getStatus());
        // over a socket the header wins over the status line
        w = new Wire("HTTP/1.1 502 Bad Gateway\r\nWAProxResponseCode: 200\r\nWAProxContentType: text/plain\r\n\r\nfine");
        CachingHttpLoader l = fetch(w, true, 1, "http://127.0.0.1:9/fine.txt", null);
        assertEquals("200", l.getStatus());
        assertEquals("fine", new String(l.getBody(), "UTF-8"));
        // without it there is no status at all, so the load cannot succeed
        w = new Wire("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\nplain");
        // fetch is called on a fresh loader so that the null status can be read afterwards; the
        // constructor is not used for this case.
        l = new CachingHttpLoader();
        String host = CachingHttpLoader.proxyAddress;
        setRoute(w, true, 0);
        try {
            l.fetch("", "http://127.0.0.1:9/plain.txt", null, 0, 2, 0, false);
        } finally {
            CachingHttpLoader.proxyAddress = host;
        }
        // Without WAProxResponseCode no status is set at all.
        assertNull(l.getStatus());
    }

    @Test
    public void socketModeReadsTheStatusLineAndHeaderLines() throws Exception {
        // In socket mode the status line is parsed, and the Location header replaces the loader's
        // url.
        Wire w = new Wire("HTTP/1.1 302 Found\r\nLocation: http://127.0.0.1:9/next.wml\r\n\r\n");
        CachingHttpLoader l = fetch(w, true, 1, "http://127.0.0.1:9/old.wml", null);
        assertEquals("302", l.getStatus());
        assertEquals("http://127.0.0.1:9/next.wml", l.url);
        String deck = "<wml><card id=\"c\"><p>socket deck</p></card></wml>";
        // The header has no space after its colon, the status line is HTTP/1.0, and WAProxCookie
        // separates cookies with ";--".
        w = new Wire("HTTP/1.0 200 OK\r\nContent-Type:text/vnd.wap.wml; charset=utf-8\r\nWAProxCookie: a=1;--b=2;--\r\n\r\n" + deck);
        l = fetch(w, true, 1, "http://127.0.0.1:9/deck.wml", null);
        assertEquals("200", l.getStatus());
        assertEquals("text/vnd.wap.wml; charset=utf-8", l.contentType);
        assertEquals("utf-8", l.charset);
        // No Content-Length is sent, so the body is read until Wire closes the socket.
        assertEquals("the body runs until the server closes", deck, new String(l.altBody, "UTF-8"));
        // The cookie jar is keyed by host name, and each entry maps cookie names to values.
        Hashtable jar = (Hashtable) CachingHttpLoader.cookieJar.get("127.0.0.1");
        assertEquals("1", jar.get("a"));
        assertEquals("2", jar.get("b"));
    }

    @Test
    public void redirectsX01ToX03DropTheFormBody() throws Exception {
        setRoute(null, true, 0);
        // For a POST, codes 301 to 303 are reported as X01 to X03 and the form body is dropped;
        // 307 keeps its code and its body.
        String[][] cases = {{"301", "X01"}, {"302", "X02"}, {"303", "X03"}, {"307", "307"}};
        for (int i = 0; i < cases.length; i++) {
            CachingHttpLoader l = new CachingHttpLoader("", Phone.site("redirect?to=/echo&code=" + cases[i][0]), "a=1".getBytes(), 0, 2, 0, false);
            assertEquals(cases[i][1], l.getStatus());
            assertEquals(Phone.site("echo"), l.url);
        }
        // The same 302 reached by a GET keeps its status.
        assertEquals("a GET keeps its 302", "302", fetch(null, true, 0, Phone.site("redirect?to=/echo"), null).getStatus());
        Phone.load(Phone.site("routes/moved.wml"));
        String echo = Phone.text(follow("Post to a 303"));
        // After the 303 the echo shows a GET with no "sent=" field, so the form data was not sent
        // again.
        assertTrue(echo, echo.indexOf("method: GET") >= 0 && echo.indexOf("after=303") >= 0 && echo.indexOf("sent=") < 0);
        Phone.load(Phone.site("routes/moved.wml"));
        echo = Phone.text(follow("Post to a 307"));
        assertTrue(echo, echo.indexOf("method: POST") >= 0 && echo.indexOf("sent=307") >= 0);
    }

    // ------------------------------------------------------------------ helpers

    /** Routes the next requests: through the proxy at w (the server stand-in when null), directly. */
    static void setRoute(Wire w, boolean proxy, int mode) {
        CachingHttpLoader.proxyAddress = w != null ? w.host() : "127.0.0.1:" + Phone.server.getPort();
        CachingHttpLoader.useProxy = proxy;
        CachingHttpLoader.retrievalMode = 1;
        CachingHttpLoader.connectionMode = (byte) mode;
    }

    /** One page request (a form POST when data is given) on this route; the proxy host is restored. */
    static CachingHttpLoader fetch(Wire w, boolean proxy, int mode, String url, String data) {
        // Only proxyAddress is restored; useProxy and both modes keep the values setRoute set.
        String host = CachingHttpLoader.proxyAddress;
        setRoute(w, proxy, mode);
        try {
            // The constructor performs the request, so the loader returned already holds the
            // status, the url and the body.
            return new CachingHttpLoader("", url, data == null ? null : data.getBytes(), 0, 2, 0, false);
        } finally {
            CachingHttpLoader.proxyAddress = host;
        }
    }

    /** A one-request server for the wire rules: keeps the request and answers with the given text. */
    static final class Wire extends Thread {
        private final ServerSocket socket;
        private final String answer;
        private String request;

        Wire(String answer) throws IOException {
            this.answer = answer;
            // Backlog 1 on loopback port 0: one connection on a port the system chooses.
            socket = new ServerSocket(0, 1, loopback());
            // A daemon thread, so a Wire that is never connected to does not keep the JVM running.
            setDaemon(true);
            start();
        }

        String host() {
            return "127.0.0.1:" + socket.getLocalPort();
        }

        String request() throws InterruptedException {
            // Waits up to 5 s for run to finish; if the request has not arrived by then, null is
            // returned.
            join(5000);
            return request;
        }

        public void run() {
            try {
                Socket s = socket.accept();
                InputStream in = s.getInputStream();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                // Reads one byte at a time until the blank line, so no body bytes are consumed
                // before Content-Length is known.
                while (b.toString("ISO-8859-1").indexOf("\r\n\r\n") < 0)
                    b.write(in.read());
                String head = b.toString("ISO-8859-1").toLowerCase();
                int at = head.indexOf("\r\ncontent-length:");
                // 17 is the length of "\r\ncontent-length:"; the number runs up to the next CR.
                // With no header, no body is read.
                int n = at < 0 ? 0 : Integer.parseInt(head.substring(at + 17, head.indexOf('\r', at + 2)).trim());
                for (int i = 0; i < n; i++)
                    b.write(in.read());
                request = b.toString("ISO-8859-1");
                // The answer is written and the socket is closed, so a reader that waits for end
                // of stream ends the body there.
                s.getOutputStream().write(answer.getBytes("ISO-8859-1"));
                s.close();
                socket.close();
            } catch (IOException e) {
                // The failure text is stored in place of the request, so assertions on it show the
                // exception.
                request = "failed: " + e;
            }
        }
    }

    static InetAddress loopback() throws IOException {
        // Built from address bytes, so no name lookup happens.
        return InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
    }

    /** True when the server stand-in logged a line containing text since entry from. */
    static boolean logged(int from, String text) {
        // Synchronized because the server thread appends to the log while the test reads it.
        synchronized (Phone.server.log) {
            for (int i = from; i < Phone.server.log.size(); i++)
                if (Phone.server.log.get(i).indexOf(text) >= 0)
                    return true;
        }
        return false;
    }

    /**
     * Opens the preferences (#8) and, in screen order, sets each named toggle to the state given
     * after it (FIRE when it differs) or follows the named link (a null state) and closes its
     * message; then leaves them with Back, which applies them.
     */
    static void choose(Object... settings) {
        // #8 opens the preferences.
        Phone.key('#');
        Phone.key('8');
        for (int p = 0; p < settings.length; p += 2) {
            // Presses down until the focused element's label equals the name, giving up after 61
            // presses.
            for (int n = 0; !settings[p].equals(Phone.label(canvas.getCurrentScreen().display.getCurrentNode())); n++) {
                if (n > 60)
                    throw new AssertionError("no setting " + settings[p]);
                Phone.key(-2);
            }
            LayoutElement e = canvas.getCurrentScreen().display.getCurrentNode();
            // A null state means that the name is a link: it is fired, and the message it shows is
            // closed with the left soft key.
            if (settings[p + 1] == null) {
                Phone.key(-5);
                Phone.waitUntil("the message", new Phone.Check() {
                    public boolean ok() {
                        return dialog() != null;
                    }
                });
                Phone.key(-6);
            } else if (((FormItem) e).checked != ((Boolean) settings[p + 1]).booleanValue()) {
                Phone.key(-5);
                Phone.idle();
                assertEquals((String) settings[p], settings[p + 1], Boolean.valueOf(((FormItem) e).checked));
            }
        }
        // Back applies the settings and must return to the start page (type 0).
        Phone.key(-6);
        assertEquals(0, canvas.getCurrentScreen().screenType);
    }


    static BrowserScreen follow(String text) {
        Phone.focusLink(text);
        Phone.key(-5);
        // Returns the screen once it has loaded, so callers can read its text at once.
        return Phone.waitLoaded();
    }

    /** The message shown (title, a colon, the text without its line breaks and spaces), or null. */
    static String dialog() {
        // Messages are ListMenu overlays; any other overlay, or none, counts as no message.
        if (!(canvas.overlay instanceof ListMenu))
            return null;
        ListMenu m = (ListMenu) canvas.overlay;
        StringBuffer b = new StringBuffer(m.titleText).append(':');
        // lines can be null for a message that has only a title.
        for (int i = 0; m.lines != null && i < m.lines.length; i++)
            b.append(m.lines[i]);
        return squeeze(b.toString());
    }

    static String squeeze(String s) {
        // Removes every whitespace character, so line wrapping in the dialog cannot affect
        // comparisons.
        return s.replaceAll("\\s", "");
    }
}
