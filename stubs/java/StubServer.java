// Stand-in for every server the browser talks to, on 127.0.0.1 only: the web site (the files of a
// folder, /echo, /redirect, /loop, /status/NNN), the operator's WAP gateway (requests carrying
// X-Online-Host), the browser's own proxy at /p (WAProx* headers, HTTP and socket mode) and the
// version server at /d. Nothing is ever fetched from a host other than 127.0.0.1/localhost: the
// program's own service host wap.example, asked for through the gateway or the proxy, is answered
// here from the site's wap.example folder.
//   java -cp <classes> StubServer [port=8080] [site folder=stubs/site]

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class StubServer {

    private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
    private static final Charset UTF8 = StandardCharsets.UTF_8;

    private final ServerSocket server;
    private final File site;
    private final Thread acceptThread;
    private volatile boolean running = true;

    /** One line per request answered (also printed), so a test can check what the program sent. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String dir = args.length > 1 ? args[1] : "stubs/site";
        StubServer s = start(port, dir);
        System.out.println("StubServer on http://127.0.0.1:" + s.getPort() + "/ serving " + s.site.getAbsolutePath());
        s.acceptThread.join();
    }

    /** Starts listening on 127.0.0.1:port (0 picks a free port, see getPort). */
    public static StubServer start(int port, String siteDir) throws IOException {
        return new StubServer(port, siteDir);
    }

    private StubServer(int port, String siteDir) throws IOException {
        site = new File(siteDir).getCanonicalFile();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(loopback(), port));
        acceptThread = new Thread(this::acceptLoop, "StubServer-" + getPort());
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    private static InetAddress loopback() throws IOException {
        return InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "StubServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    note("accept failed: " + e);
                }
            }
        }
    }

    private void note(String line) {
        log.add(line);
        System.out.println("[stub] " + line);
    }

    // ------------------------------------------------------------------ one connection

    /** Reads one request, answers it and closes the connection (Connection: close). */
    private void serve(Socket sock) {
        try (Socket s = sock) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            Request req = readRequest(in);
            if (req == null) {
                return;
            }
            Response res;
            try {
                res = answer(req);
            } catch (Exception e) {
                res = text(500, "stub server error: " + e);
            }
            // only the answer to the phone is paced, not the stand-in's own inner hops
            writeResponse(out, res, !"HEAD".equals(req.method), req.header("X-Stub-Hop") == null);
            out.flush();
            note(req.method + " " + req.target + " -> " + res.status + res.note);
        } catch (IOException e) {
            note("connection failed: " + e);
        }
    }

    private Response answer(Request req) throws IOException {
        String gateway = req.header("X-Online-Host");
        if (gateway != null) {
            return gateway(req, gateway.trim());
        }
        switch (req.path) {
            case "/p":
                return proxy(req);
            case "/d":
                return version();
            case "/echo":
                return echo(req);
            case "/redirect":
                return redirect(req);
            case "/loop":
                // a redirect to itself, without end
                Response loop = html(302, "302 " + reason(302), "<p>again</p>");
                loop.set("Location", "/loop");
                return loop;
            default:
                if (req.path.startsWith("/status/")) {
                    return status(req.path.substring(8));
                }
                if (req.path.startsWith("/slow/")) {
                    // a slow network: the file after one second
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    req.path = req.path.substring(5);
                }
                return file(req);
        }
    }

    // ------------------------------------------------------------------ the web site

    private Response file(Request req) throws IOException {
        File f = new File(site, percentDecode(req.path, false)).getCanonicalFile();
        if (!f.equals(site) && !f.getPath().startsWith(site.getPath() + File.separator)) {
            return text(404, "Not Found: " + req.path);
        }
        if (f.isDirectory()) {
            File index = new File(f, "index.wml");
            f = index.isFile() ? index : new File(f, "index.html");
        }
        if (!f.isFile()) {
            return text(404, "Not Found: " + req.path);
        }
        byte[] data = Files.readAllBytes(f.toPath());
        Response r = new Response(200);
        r.set("Content-Type", contentType(f.getName()));
        r.set("Accept-Ranges", "bytes");
        File extra = new File(f.getPath() + ".headers");
        if (extra.isFile()) {
            for (String line : Files.readAllLines(extra.toPath(), UTF8)) {
                int colon = line.indexOf(':');
                if (colon > 0 && !line.startsWith("#")) {
                    String name = line.substring(0, colon).trim();
                    if (name.equalsIgnoreCase("Set-Cookie")) {
                        r.headers.add(new String[] {name, line.substring(colon + 1).trim()});
                    } else {
                        r.set(name, line.substring(colon + 1).trim());
                    }
                }
            }
        }
        String range = req.header("Range");
        // A range list with a comma gets the whole file with 200, which HTTP lets a server do. A
        // suffix range such as bytes=-500 leaves start at -1, so it also gets the whole file with
        // 200, where HTTP servers send the last 500 bytes with 206.
        if (range != null && range.trim().startsWith("bytes=") && range.indexOf(',') < 0) {
            String spec = range.trim().substring(6);
            int dash = spec.indexOf('-');
            try {
                long start = dash <= 0 ? -1 : Long.parseLong(spec.substring(0, dash).trim());
                long end = dash < 0 || dash == spec.length() - 1 ? data.length - 1 : Long.parseLong(spec.substring(dash + 1).trim());
                if (start >= data.length) {
                    Response bad = new Response(416);
                    bad.set("Content-Range", "bytes */" + data.length);
                    return bad;
                }
                if (start >= 0 && end >= start) {
                    end = Math.min(end, data.length - 1);
                    r.status = 206;
                    r.reason = reason(206);
                    r.set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
                    data = Arrays.copyOfRange(data, (int) start, (int) end + 1);
                }
            } catch (NumberFormatException e) {
                // an unreadable range gets the whole file
            }
        }
        r.body = data;
        return r;
    }

    static String contentType(String name) {
        String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "wml": return "text/vnd.wap.wml; charset=utf-8";
            case "wmlc": return "application/vnd.wap.wmlc";
            case "wmls": return "text/vnd.wap.wmlscript";
            case "html": case "htm": return "text/html; charset=utf-8";
            case "xhtml": return "application/xhtml+xml; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "xml": return "text/xml; charset=utf-8";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "jpg": case "jpeg": return "image/jpeg";
            case "wbmp": return "image/vnd.wap.wbmp";
            case "ico": return "image/x-icon";
            default: return "application/octet-stream";
        }
    }

    /** /status/NNN answers with that status. */
    private Response status(String code) {
        try {
            int n = Integer.parseInt(code);
            if (n >= 100 && n <= 599) {
                // Any code from 100 to 599 gets this text body and a matching Content-Length,
                // including 1xx, 204 and 304, which carry no body under HTTP.
                return text(n, "status " + n + " " + reason(n));
            }
        } catch (NumberFormatException e) {
            // falls through to 404
        }
        return text(404, "Not Found: /status/" + code);
    }

    /** /redirect?to=URL[&code=301|302|303|307] answers that redirect (302 by default). */
    private Response redirect(Request req) {
        List<String[]> params = new ArrayList<>();
        parseUrlEncoded(req.query, params);
        String to = param(params, "to");
        if (to == null || to.isEmpty()) {
            return text(400, "redirect: no 'to' parameter");
        }
        String codeText = param(params, "code");
        int code = codeText == null ? 302 : Integer.parseInt(codeText);
        if (to.startsWith("/")) {
            String host = req.header("Host");
            to = "http://" + (host != null ? host.trim() : "127.0.0.1:" + getPort()) + to;
        }
        Response r = html(code, code + " " + reason(code), "<p>Moved to <a href=\"" + escape(to) + "\">" + escape(to) + "</a></p>");
        r.set("Location", to);
        return r;
    }

    /** /echo lists the fields received (GET query, url-encoded or multipart POST body). */
    private Response echo(Request req) {
        List<String[]> fields = new ArrayList<>();
        parseUrlEncoded(req.query, fields);
        String type = req.header("Content-Type");
        String boundary = boundary(type);
        if (req.body.length > 0) {
            if (boundary != null) {
                parseMultipart(req.body, boundary, fields);
            } else {
                parseUrlEncoded(new String(req.body, LATIN1), fields);
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<p>method: ").append(escape(req.method));
        sb.append("<br/>content-type: ").append(escape(String.valueOf(type)));
        sb.append("<br/>cookie: ").append(escape(String.valueOf(req.header("Cookie"))));
        sb.append("<br/>fields: ").append(fields.size()).append("</p>\n<ul>\n");
        for (String[] f : fields) {
            if (f.length == 3) {
                sb.append("<li>file ").append(escape(f[0])).append(": ").append(escape(f[1])).append(", ").append(f[2]).append(" bytes</li>\n");
            } else {
                sb.append("<li>").append(escape(f[0])).append('=').append(escape(f[1])).append("</li>\n");
            }
        }
        sb.append("</ul>\n<p><a href=\"/index.wml\">home</a></p>");
        Response r = html(200, "Echo", sb.toString());
        r.note = " fields " + fields.size();
        return r;
    }

    // ------------------------------------------------------------------ the WAP gateway

    /** The request is fetched from the host named by X-Online-Host and the answer relayed. */
    private Response gateway(Request req, String hostPort) {
        Target t = Target.parse("http://" + hostPort + req.path + (req.query != null ? "?" + req.query : ""));
        if (t == null || !t.isLoopback() && !t.host.equalsIgnoreCase(WAP_HOST)) {
            Response r = text(502, "gateway: only 127.0.0.1/localhost hosts, not " + hostPort);
            r.note = " gateway refused " + hostPort;
            return r;
        }
        List<String[]> headers = new ArrayList<>();
        for (String[] h : req.headers) {
            if (!isOneOf(h[0], "X-Online-Host", "Host", "Connection", "Keep-Alive", "Proxy-Connection", "Content-Length", "Transfer-Encoding")) {
                headers.add(h);
            }
        }
        Response r;
        try {
            r = fetch(req.method, t, headers, req.body);
        } catch (IOException e) {
            r = text(502, "gateway: " + t.url() + ": " + e);
        }
        r.remove("Connection", "Keep-Alive", "Content-Length", "Transfer-Encoding");
        r.note = " via gateway to " + t.url();
        return r;
    }

    // ------------------------------------------------------------------ the program's proxy

    /**
     * Answers a request to /p: fetches WAProxTarget with WAProxMethod, the decoded body and the
     * cookies of WAProxCookie, and returns status 200 with the real status in WAProxResponseCode.
     * A redirect that must be followed with GET (303, or 301/302 after a POST) goes back as
     * X01/X02/X03, which PageLoader follows without the body; 301/302/307 otherwise stay as they are.
     */
    private Response proxy(Request req) {
        String method = req.header("WAProxMethod") != null ? req.header("WAProxMethod").trim() : req.method;
        String targetUrl = req.header("WAProxTarget");
        Target t = targetUrl == null ? null : Target.parse(targetUrl.trim());
        if (t == null) {
            return proxyError(400, "Bad Request", "proxy: missing or unreadable WAProxTarget: " + targetUrl);
        }
        if (!t.isLoopback() && !t.host.equalsIgnoreCase(WAP_HOST)) {
            return proxyError(502, "Bad Gateway", "proxy: only 127.0.0.1/localhost targets, not " + targetUrl);
        }
        byte[] body = req.body;
        if ("true".equalsIgnoreCase(trim(req.header("WAProxEncode")))) {
            body = decodeChunks(new ByteArrayInputStream(body), null, null);
        }
        if ("GET".equals(method)) {
            body = new byte[0];
        }
        List<String[]> headers = new ArrayList<>();
        addIf(headers, "Content-Type", req.header("WAProxContentType"));
        addIf(headers, "User-Agent", req.header("WAProxAgent"));
        addIf(headers, "Referer", req.header("Referer"));
        addIf(headers, "Range", req.header("Range"));
        String jar = req.header("WAProxCookie");
        if (jar != null) {
            StringBuilder cookie = new StringBuilder();
            for (String part : jar.split(";--")) {
                if (!part.trim().isEmpty()) {
                    cookie.append(cookie.length() > 0 ? "; " : "").append(part.trim());
                }
            }
            addIf(headers, "Cookie", cookie.length() > 0 ? cookie.toString() : null);
        }
        Response got;
        try {
            got = fetch(method, t, headers, body);
        } catch (IOException e) {
            return proxyError(502, "Bad Gateway", "proxy: " + t.url() + ": " + e);
        }

        String code = String.valueOf(got.status);
        if (got.status == 303 || ("POST".equals(method) && (got.status == 301 || got.status == 302))) {
            code = "X0" + (got.status == 301 ? 1 : got.status == 302 ? 2 : 3);
        }
        Response a = new Response(200);
        a.set("WAProxResponseCode", code);
        a.set("WAProxResponseMessage", got.reason);
        String type = got.header("Content-Type");
        if (type != null) {
            a.set("Content-Type", type);
            a.set("WAProxContentType", type);
        }
        a.set("WAProxCL", String.valueOf(got.body.length));
        a.set("xremote", t.url());
        String location = got.header("Location");
        if (location != null) {
            a.set("Location", t.resolve(location.trim()));
        }
        StringBuilder cookies = new StringBuilder();
        for (String[] h : got.headers) {
            if (h[0].equalsIgnoreCase("Set-Cookie")) {
                String nv = h[1].indexOf(';') < 0 ? h[1] : h[1].substring(0, h[1].indexOf(';'));
                if (nv.indexOf('=') > 0) {
                    cookies.append(nv.trim()).append(";--");
                }
            } else if (!isOneOf(h[0], "Content-Type", "Location", "Content-Length", "Connection", "Keep-Alive", "Transfer-Encoding", "Content-Encoding")) {
                a.headers.add(h);
            }
        }
        if (cookies.length() > 0) {
            a.set("WAProxCookie", cookies.toString());
        }
        a.body = got.body;
        a.note = " proxy " + method + " " + t.url() + " -> " + code
                + ("true".equalsIgnoreCase(trim(req.header("WAProxDownload"))) ? " (download)" : "");
        return a;
    }

    private static Response proxyError(int code, String message, String text) {
        Response a = text(200, text);
        a.set("WAProxResponseCode", String.valueOf(code));
        a.set("WAProxResponseMessage", message);
        a.set("WAProxContentType", a.header("Content-Type"));
        a.set("WAProxCL", String.valueOf(a.body.length));
        a.note = " proxy " + code + ": " + text;
        return a;
    }

    /**
     * Decodes the proxy's form body: a series of chunks, each the base64 of the decimal length of
     * what follows (four digits, so eight characters), then that many characters of base64 (with
     * CRLF after every 60, counted in the length). The decoded chunks are concatenated. Stops at
     * the end of the stream or, with a boundary, after the chunk that closes the multipart body.
     * Every byte read is copied to raw when given.
     */
    static byte[] decodeChunks(InputStream in, String boundary, ByteArrayOutputStream raw) {
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        byte[] end = boundary == null ? null : ("--" + boundary + "--\r\n").getBytes(LATIN1);
        Base64.Decoder b64 = Base64.getMimeDecoder();
        try {
            while (true) {
                byte[] prefix = readExactly(in, 8);
                if (prefix == null) {
                    break;
                }
                if (raw != null) {
                    raw.write(prefix);
                }
                int len = Integer.parseInt(new String(b64.decode(prefix), LATIN1).trim());
                byte[] chunk = readExactly(in, len);
                if (chunk == null) {
                    break;
                }
                if (raw != null) {
                    raw.write(chunk);
                }
                decoded.write(b64.decode(chunk));
                if (end != null && endsWith(decoded.toByteArray(), end)) {
                    break;
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // a broken chunk ends the body; what was decoded so far is kept
        }
        return decoded.toByteArray();
    }

    // ------------------------------------------------------------------ the version server

    /** /d: the first line of version.txt in the site folder, in DataOutputStream.writeUTF form. */
    private Response version() throws IOException {
        File f = new File(site, "version.txt");
        if (!f.isFile()) {
            return text(404, "Not Found: version.txt");
        }
        List<String> lines = Files.readAllLines(f.toPath(), UTF8);
        String v = lines.isEmpty() ? "" : lines.get(0).trim();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeUTF(v);
        Response r = new Response(200);
        r.set("Content-Type", "text/plain");
        r.body = b.toByteArray();
        r.note = " version " + v;
        return r;
    }

    // ------------------------------------------------------------------ the program's own host

    static final String WAP_HOST = "wap.example";

    /**
     * wap.example, played here and never fetched: its paths are the files of the site's
     * wap.example folder; the search page has each {q} replaced by the words of the query's q.
     */
    private Response wapHost(Target t) throws IOException {
        Request req = new Request();
        int q = t.path.indexOf('?');
        req.path = "/" + WAP_HOST + (q < 0 ? t.path : t.path.substring(0, q));
        Response r = file(req);
        if (req.path.endsWith("/search") && r.status == 200) {
            List<String[]> params = new ArrayList<>();
            parseUrlEncoded(q < 0 ? null : t.path.substring(q + 1), params);
            String words = param(params, "q") == null ? "" : param(params, "q");
            r.body = new String(r.body, UTF8).replace("{q}", escape(words)).getBytes(UTF8);
            r.note = " search " + words;
        }
        return r;
    }

    // ------------------------------------------------------------------ fetching from loopback

    /** A URL's parts, for loopback fetches. */
    static final class Target {
        String host;
        int port = 80;
        String path;

        static Target parse(String url) {
            if (!url.toLowerCase(Locale.ROOT).startsWith("http://")) {
                return null;
            }
            String rest = url.substring(7);
            int cut = rest.length();
            for (char c : new char[] {'/', '?', '#'}) {
                if (rest.indexOf(c) >= 0) {
                    cut = Math.min(cut, rest.indexOf(c));
                }
            }
            Target t = new Target();
            String hostPort = rest.substring(0, cut);
            t.path = rest.substring(cut);
            if (t.path.indexOf('#') >= 0) {
                t.path = t.path.substring(0, t.path.indexOf('#'));
            }
            if (!t.path.startsWith("/")) {
                t.path = "/" + t.path;
            }
            hostPort = hostPort.substring(hostPort.lastIndexOf('@') + 1);
            int colon = hostPort.lastIndexOf(':');
            if (colon >= 0) {
                try {
                    t.port = Integer.parseInt(hostPort.substring(colon + 1));
                } catch (NumberFormatException e) {
                    return null;
                }
                hostPort = hostPort.substring(0, colon);
            }
            t.host = hostPort;
            return t.host.isEmpty() ? null : t;
        }

        boolean isLoopback() {
            return host.equals("127.0.0.1") || host.equalsIgnoreCase("localhost");
        }

        String hostPort() {
            return port == 80 ? host : host + ":" + port;
        }

        String url() {
            return "http://" + hostPort() + path;
        }

        /** Resolves a Location value against this URL. */
        String resolve(String location) {
            if (location.matches("(?i)[a-z][a-z0-9+.-]*:.*")) {
                return location;
            }
            if (location.startsWith("//")) {
                return "http:" + location;
            }
            if (location.startsWith("/")) {
                return "http://" + hostPort() + location;
            }
            String dir = path.indexOf('?') >= 0 ? path.substring(0, path.indexOf('?')) : path;
            return "http://" + hostPort() + dir.substring(0, dir.lastIndexOf('/') + 1) + location;
        }
    }

    /**
     * Sends one HTTP/1.0 request to 127.0.0.1 (never resolving a name) and reads the whole answer;
     * wap.example is answered here.
     */
    private Response fetch(String method, Target t, List<String[]> headers, byte[] body) throws IOException {
        if (t.host.equalsIgnoreCase(WAP_HOST)) {
            return wapHost(t);
        }
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(loopback(), t.port), 5000);
            s.setSoTimeout(30000);
            StringBuilder head = new StringBuilder();
            head.append(method).append(' ').append(t.path.replace(" ", "%20")).append(" HTTP/1.0\r\n");
            head.append("Host: ").append(t.hostPort()).append("\r\n");
            head.append("X-Stub-Hop: 1\r\n");
            for (String[] h : headers) {
                head.append(h[0]).append(": ").append(h[1]).append("\r\n");
            }
            if (body.length > 0 || "POST".equals(method)) {
                head.append("Content-Length: ").append(body.length).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            out.write(head.toString().getBytes(LATIN1));
            out.write(body);
            out.flush();

            InputStream in = new BufferedInputStream(s.getInputStream());
            String status = readLine(in);
            if (status == null || !status.startsWith("HTTP/") || status.indexOf(' ') < 0) {
                throw new IOException("no HTTP answer from " + t.hostPort());
            }
            String[] parts = status.split(" ", 3);
            Response r = new Response(Integer.parseInt(parts[1].trim()));
            r.reason = parts.length > 2 ? parts[2] : reason(r.status);
            readHeaders(in, r.headers);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                b.write(buf, 0, n);
            }
            r.body = b.toByteArray();
            String len = r.header("Content-Length");
            if ("chunked".equalsIgnoreCase(trim(r.header("Transfer-Encoding")))) {
                r.body = readChunked(new ByteArrayInputStream(r.body));
            } else if (len != null && Integer.parseInt(len.trim()) < r.body.length) {
                r.body = Arrays.copyOf(r.body, Integer.parseInt(len.trim()));
            }
            return r;
        }
    }

    // ------------------------------------------------------------------ HTTP reading and writing

    static final class Request {
        String method;
        String target;
        String path;
        String query;
        final List<String[]> headers = new ArrayList<>();
        byte[] body = new byte[0];

        String header(String name) {
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase(name)) {
                    return h[1];
                }
            }
            return null;
        }
    }

    static final class Response {
        int status;
        String reason;
        final List<String[]> headers = new ArrayList<>();
        byte[] body = new byte[0];
        String note = "";

        Response(int status) {
            this.status = status;
            this.reason = reason(status);
        }

        String header(String name) {
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase(name)) {
                    return h[1];
                }
            }
            return null;
        }

        /** Replaces the header of that name, or adds it. */
        void set(String name, String value) {
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase(name)) {
                    h[1] = value;
                    return;
                }
            }
            headers.add(new String[] {name, value});
        }

        void remove(String... names) {
            headers.removeIf(h -> isOneOf(h[0], names));
        }
    }

    /**
     * Reads a request line, headers and body. The body is read by Content-Length, or chunked; an
     * encoded proxy body without Content-Length (a multipart upload in socket mode) is read chunk
     * by chunk up to the chunk that closes the multipart body.
     */
    private static Request readRequest(InputStream in) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) {
            line = readLine(in);
        }
        if (line == null) {
            return null;
        }
        int first = line.indexOf(' ');
        int last = line.lastIndexOf(' ');
        if (first < 0) {
            throw new IOException("bad request line: " + line);
        }
        Request req = new Request();
        req.method = line.substring(0, first);
        req.target = last > first && line.startsWith("HTTP/", last + 1) ? line.substring(first + 1, last) : line.substring(first + 1);
        String path = req.target;
        if (path.toLowerCase(Locale.ROOT).startsWith("http://")) {
            Target t = Target.parse(path);
            path = t == null ? "/" : t.path;
        }
        int q = path.indexOf('?');
        req.path = q < 0 ? path : path.substring(0, q);
        req.query = q < 0 ? null : path.substring(q + 1);
        readHeaders(in, req.headers);
        String length = req.header("Content-Length");
        if ("chunked".equalsIgnoreCase(trim(req.header("Transfer-Encoding")))) {
            req.body = readChunked(in);
        } else if (length != null) {
            req.body = readExactly(in, Integer.parseInt(length.trim()));
            if (req.body == null) {
                throw new IOException("body shorter than Content-Length " + length);
            }
        } else if ("true".equalsIgnoreCase(trim(req.header("WAProxEncode")))) {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            decodeChunks(in, boundary(req.header("WAProxContentType")), raw);
            req.body = raw.toByteArray();
        }
        return req;
    }

    private static void readHeaders(InputStream in, List<String[]> headers) throws IOException {
        for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.add(new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
            }
        }
    }

    private static void writeResponse(OutputStream out, Response r, boolean withBody, boolean paced) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(r.status).append(' ').append(r.reason).append("\r\n");
        for (String[] h : r.headers) {
            head.append(h[0]).append(": ").append(h[1]).append("\r\n");
        }
        head.append("Content-Length: ").append(r.body.length).append("\r\n");
        // The status line says HTTP/1.1, but every answer closes the connection after one request,
        // whereas HTTP/1.1 servers may keep a connection open for more requests.
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(LATIN1));
        // X-Stub-Pace: n (from a file's .headers) sends the body 1 KB at a time, n ms apart
        String pace = paced ? r.header("X-Stub-Pace") : null;
        for (int i = 0; withBody && i < r.body.length; i += 1024) {
            out.write(r.body, i, Math.min(1024, r.body.length - i));
            if (pace != null) {
                out.flush();
                try {
                    Thread.sleep(Long.parseLong(pace.trim()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** A line up to LF without CR, as ISO-8859-1 (bytes kept one to one); null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                b.write(c);
            }
        }
        if (c == -1 && b.size() == 0) {
            return null;
        }
        return new String(b.toByteArray(), LATIN1);
    }

    /** Exactly n bytes, or null if the stream ends first. */
    private static byte[] readExactly(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int got = 0, r; got < n; got += r) {
            if ((r = in.read(b, got, n - got)) <= 0) {
                return null;
            }
        }
        return b;
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String line; (line = readLine(in)) != null; ) {
            String size = line.indexOf(';') < 0 ? line.trim() : line.substring(0, line.indexOf(';')).trim();
            if (size.isEmpty()) {
                continue;
            }
            int n = Integer.parseInt(size, 16);
            if (n == 0) {
                readHeaders(in, new ArrayList<String[]>());
                break;
            }
            byte[] chunk = readExactly(in, n);
            if (chunk == null) {
                break;
            }
            b.write(chunk);
        }
        return b.toByteArray();
    }

    // ------------------------------------------------------------------ forms

    /** The boundary parameter of a multipart/form-data type, or null. */
    static String boundary(String type) {
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            return null;
        }
        int i = type.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (i < 0) {
            return null;
        }
        String b = type.substring(i + 9);
        if (b.indexOf(';') >= 0) {
            b = b.substring(0, b.indexOf(';'));
        }
        b = b.trim();
        return b.startsWith("\"") && b.endsWith("\"") && b.length() > 1 ? b.substring(1, b.length() - 1) : b;
    }

    /** Adds {name, value} for each pair of a query string or url-encoded body. */
    private static void parseUrlEncoded(String data, List<String[]> out) {
        if (data == null) {
            return;
        }
        for (String pair : data.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.add(new String[] {percentDecode(name, true), percentDecode(value, true)});
        }
    }

    /** Adds {name, value} for each field part and {name, filename, size} for each file part. */
    private static void parseMultipart(byte[] body, String boundary, List<String[]> out) {
        String all = new String(body, LATIN1);
        String delimiter = "--" + boundary;
        int pos = all.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (all.startsWith("--", start)) {
                break;
            }
            int next = all.indexOf("\r\n" + delimiter, start);
            if (next < 0) {
                break;
            }
            String part = all.substring(start, next);
            if (part.startsWith("\r\n")) {
                part = part.substring(2);
            }
            int split = part.indexOf("\r\n\r\n");
            String head = split < 0 ? part : part.substring(0, split);
            String content = split < 0 ? "" : part.substring(split + 4);
            String name = headerParam(head, "name");
            String filename = headerParam(head, "filename");
            if (filename != null) {
                out.add(new String[] {utf8(name), utf8(filename), String.valueOf(content.length())});
            } else {
                out.add(new String[] {utf8(name), utf8(content)});
            }
            pos = next + 2;
        }
    }

    /** The value of name="..." in a part's Content-Disposition header. */
    private static String headerParam(String head, String name) {
        for (String line : head.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                continue;
            }
            for (String p : line.split(";")) {
                p = p.trim();
                if (p.startsWith(name + "=")) {
                    String v = p.substring(name.length() + 1);
                    return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
                }
            }
        }
        return null;
    }

    private static String param(List<String[]> params, String name) {
        for (String[] p : params) {
            if (p[0].equals(name)) {
                return p[1];
            }
        }
        return null;
    }

    /** %XX sequences as UTF-8 bytes; '+' becomes a space only in form data. */
    static String percentDecode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && plusIsSpace) {
                b.write(' ');
            } else {
                // request text is read as ISO-8859-1, so each char is one byte of the wire
                byte[] raw = String.valueOf(c).getBytes(c < 256 ? LATIN1 : UTF8);
                b.write(raw, 0, raw.length);
            }
        }
        return new String(b.toByteArray(), UTF8);
    }

    // ------------------------------------------------------------------ small helpers

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    private static String utf8(String latin1) {
        return latin1 == null ? null : new String(latin1.getBytes(LATIN1), UTF8);
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    private static boolean endsWith(byte[] data, byte[] end) {
        if (data.length < end.length) {
            return false;
        }
        for (int i = 0; i < end.length; i++) {
            if (data[data.length - end.length + i] != end[i]) {
                return false;
            }
        }
        return true;
    }

    static boolean isOneOf(String name, String... names) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static void addIf(List<String[]> headers, String name, String value) {
        if (value != null) {
            headers.add(new String[] {name, value.trim()});
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Response text(int status, String text) {
        Response r = new Response(status);
        r.set("Content-Type", "text/plain; charset=utf-8");
        r.body = (text + "\n").getBytes(UTF8);
        return r;
    }

    private static Response html(int status, String title, String bodyHtml) {
        Response r = new Response(status);
        r.set("Content-Type", "text/html; charset=utf-8");
        r.body = ("<html><head><title>" + title + "</title></head><body>\n" + bodyHtml + "\n</body></html>\n").getBytes(UTF8);
        return r;
    }

    static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 303: return "See Other";
            case 304: return "Not Modified";
            case 307: return "Temporary Redirect";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 407: return "Proxy Authentication Required";
            case 416: return "Range Not Satisfiable";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            default: return "Status " + status;
        }
    }
}
