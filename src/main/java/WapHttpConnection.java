import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

final class WapHttpConnection {

    private SocketConnection socket;
    private DataOutputStream socketOut;
    private DataInputStream socketIn;
    private HttpConnection httpConn;
    private DataOutputStream httpOut;
    protected InputStream bodyStream;
    private boolean opened;
    private boolean useHttp;
    private static long lastConnectTime = 0L;
    private static HttpConnection sharedConnection = null;
    private static DataInputStream sharedInput = null;

    protected final void setHeader(String name, String value) {
        try {
            if (CachingHttpLoader.useProxy && name.equals("Cookie")) {
                name = "WAProxCookie";
            } else if (CachingHttpLoader.usesProxy() && name.equals("Content-Type")) {
                if (useHttp) {
                    httpConn.setRequestProperty(name, "application/xml");
                } else {
                    writeUtf(new StringBuffer().append(name).append(": ").append("application/xml").append("\r\n").toString());
                }
                name = "WAProxContentType";
            }
            if (useHttp) {
                httpConn.setRequestProperty(name, value);
            } else {
                writeUtf(new StringBuffer().append(name).append(": ").append(value).append("\r\n").toString());
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static void ensureSharedConnection(boolean viaGateway) {
        try {
            if (sharedConnection != null && sharedInput != null) {
                sharedInput.read();
            } else {
                if (viaGateway) {
                    sharedConnection = (HttpConnection) Connector.open("http://" + GameCanvas.gatewayHost, Connector.READ_WRITE, true);
                    sharedConnection.setRequestProperty("X-Online-Host", "wap.baidu.com");
                } else {
                    sharedConnection = (HttpConnection) Connector.open("http://wap.baidu.com", Connector.READ_WRITE, true);
                }
                sharedConnection.getResponseCode();
                sharedInput = sharedConnection.openDataInputStream();
                sharedInput.read();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    protected static void closeSharedConnection() {
        try {
            if (sharedInput != null) {
                sharedInput.close();
                sharedInput = null;
            }
            if (sharedConnection != null) {
                sharedConnection.close();
                sharedConnection = null;
            }
        } catch (Throwable e) {
        }
    }

    protected WapHttpConnection(String protocol, String host, int port, boolean secure, String path, String method, int timeout) {
        socket = null;
        socketOut = null;
        socketIn = null;
        useHttp = (CachingHttpLoader.connectionMode == 0);

        try {
            if (GameCanvas.sharedEnabled) {
                long now = System.currentTimeMillis();
                if (now - lastConnectTime >= 240000L) {
                    closeSharedConnection();
                }
                lastConnectTime = now;

                boolean retry = false;
                try {
                    ensureSharedConnection(CachingHttpLoader.retrievalMode == 0);
                } catch (Throwable e) {
                    retry = true;
                }
                if (retry) {
                    closeSharedConnection();
                    try {
                        ensureSharedConnection(CachingHttpLoader.retrievalMode == 0);
                    } catch (Throwable e) {
                    }
                }
            }

            if (!CachingHttpLoader.useProxy) {
                if (useHttp) {
                    if (!protocol.startsWith("http://") && !protocol.startsWith("https://")) {
                        protocol = "http://";
                    }
                    String url;
                    if (CachingHttpLoader.retrievalMode == 0) {
                        url = new StringBuffer().append(protocol).append(GameCanvas.gatewayHost).append(path).toString();
                    } else {
                        String portSuffix = port == 80 ? "" : new StringBuffer().append(":").append(port).toString();
                        url = new StringBuffer().append(protocol).append(host).append(portSuffix).append(path).toString();
                    }
                    httpConn = (HttpConnection) Connector.open(url);
                    if (CachingHttpLoader.retrievalMode == 0) {
                        String portSuffix = port == 80 ? "" : new StringBuffer().append(":").append(port).toString();
                        setHeader("X-Online-Host", new StringBuffer().append(host).append(portSuffix).toString());
                    }
                    httpConn.setRequestMethod(method);
                    opened = true;
                    return;
                }
            } else {
                if (useHttp) {
                    String url;
                    if (CachingHttpLoader.retrievalMode == 0) {
                        url = new StringBuffer().append("http://").append(GameCanvas.gatewayHost).append(CachingHttpLoader.proxyPath).toString();
                    } else {
                        url = new StringBuffer().append("http://").append(CachingHttpLoader.proxyAddress).append(CachingHttpLoader.proxyPath).toString();
                    }
                    httpConn = (HttpConnection) Connector.open(url);
                    if (CachingHttpLoader.retrievalMode == 0) {
                        setHeader("X-Online-Host", CachingHttpLoader.proxyAddress);
                    }
                    httpConn.setRequestMethod(method);
                    httpConn.setRequestProperty("WAProxMethod", method);
                    opened = true;
                } else {
                    socket = (SocketConnection) Connector.open(new StringBuffer().append("socket://").append(CachingHttpLoader.proxyAddress).toString(), Connector.READ_WRITE, true);
                    socket.setSocketOption(SocketConnection.LINGER, 0);
                    socketOut = socket.openDataOutputStream();
                    socketIn = socket.openDataInputStream();
                    writeUtf(new StringBuffer().append(method).append(" ").append(CachingHttpLoader.proxyPath).append(" HTTP/1.1\r\n").toString());
                    setHeader("WAProxMethod", method);
                }
                // The proxy is told the real destination in a header
                StringBuffer target = new StringBuffer(protocol);
                target.append(host);
                if (port != 80) {
                    target.append(':');
                    target.append(port);
                }
                target.append(path);
                setHeader("WAProxTarget", target.toString());
            }
            return;
        } catch (Throwable e) {
            close();
            return;
        }
    }

    protected final DataInputStream getInputStream() {
        return socketIn;
    }

    protected final String getContentType() {
        String type = null;
        if (CachingHttpLoader.useProxy) {
            try {
                type = httpConn.getHeaderField("WAProxContentType");
            } catch (Throwable e) {
            }
        }
        if (type == null) {
            type = httpConn.getType();
        }
        return type;
    }

    protected final String getRemoteHeader() {
        if (CachingHttpLoader.useProxy) {
            try {
                return httpConn.getHeaderField("xremote");
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    protected final int getContentLength() {
        if (useHttp) {
            int length = 0;
            try {
                if (CachingHttpLoader.useProxy) {
                    length = Integer.parseInt(httpConn.getHeaderField("WAProxCL"));
                } else {
                    length = (int) httpConn.getLength();
                }
            } catch (Throwable e) {
            }
            return length;
        }
        return 0;
    }

    protected final int readBody(byte[] buf, int len, boolean forceStream) {
        try {
            if (useHttp) {
                if (bodyStream == null) {
                    if (!forceStream) {
                        bodyStream = httpConn.openInputStream();
                    } else {
                        bodyStream = new StreamCounter(httpConn.openInputStream());
                    }
                }
                return bodyStream.read(buf, 0, len);
            }
            if (!forceStream) {
                return socketIn.read(buf, 0, len);
            }
            if (bodyStream == null) {
                bodyStream = new StreamCounter(socketIn);
            }
            return bodyStream.read(buf, 0, len);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    protected final void write(byte[] buf) throws IOException {
        try {
            if (useHttp) {
                if (httpOut == null) {
                    httpOut = httpConn.openDataOutputStream();
                }
                for (int i = 0; i < buf.length; i++) {
                    httpOut.writeByte(buf[i]);
                }
                return;
            }
            socketOut.write(buf);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    protected final void writeWithLength(byte[] buf, int len) {
        try {
            if (len == -1) {
                len = buf.length;
            }
            if (useHttp) {
                if (httpOut == null) {
                    httpOut = httpConn.openDataOutputStream();
                }
                if (CachingHttpLoader.useProxy) {
                    String encoded = TextUtil.base64Encode(buf, 0, len, null).toString();
                    String withLen = new StringBuffer().append(lengthPrefix(encoded.length())).append(encoded).toString();
                    httpOut.write(withLen.getBytes("UTF-8"));
                } else {
                    httpOut.write(buf, 0, len);
                }
                return;
            }
            if (CachingHttpLoader.useProxy) {
                String encoded = TextUtil.base64Encode(buf, 0, len, null).toString();
                String withLen = new StringBuffer().append(lengthPrefix(encoded.length())).append(encoded).toString();
                socketOut.write(withLen.getBytes("UTF-8"));
            } else {
                socketOut.write(buf, 0, len);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Zero-pads the length to four digits and encodes it
    protected static String lengthPrefix(int len) throws UnsupportedEncodingException {
        String s = Integer.toString(len);
        if (s.length() == 1) {
            s = new StringBuffer().append("000").append(s).toString();
        } else if (s.length() == 2) {
            s = new StringBuffer().append("00").append(s).toString();
        } else if (s.length() == 3) {
            s = new StringBuffer().append("0").append(s).toString();
        }
        return TextUtil.base64Encode(s.getBytes("UTF-8"));
    }

    protected final String getResponseCode() {
        try {
            if (CachingHttpLoader.useProxy) {
                return httpConn.getHeaderField("WAProxResponseCode");
            }
            return Integer.toString(httpConn.getResponseCode());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    protected final String getResponseMessage() {
        try {
            if (CachingHttpLoader.useProxy) {
                return httpConn.getHeaderField("WAProxResponseMessage");
            }
            return httpConn.getResponseMessage();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    protected final String getHeaderName(int index) {
        try {
            return httpConn.getHeaderFieldKey(index);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    protected final String getHeaderValue(int index) {
        try {
            return httpConn.getHeaderField(index);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    protected final boolean isOpen() {
        if (useHttp) {
            return opened;
        }
        if (socketOut != null) {
            return true;
        }
        return false;
    }

    protected final void flush() throws IOException {
        socketOut.flush();
    }

    protected final void close() {
        // A connection or socket opened by a constructor that failed later is closed too.
        if (!isOpen() && httpConn == null && socket == null) {
            return;
        }
        try {
            if (socketOut != null) {
                socketOut.close();
                socketOut = null;
            }
            if (socketIn != null) {
                socketIn.close();
                socketIn = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (httpConn != null) {
                httpConn.close();
                httpConn = null;
            }
            if (bodyStream != null) {
                bodyStream.close();
                bodyStream = null;
            }
            if (httpOut != null) {
                httpOut.close();
                httpOut = null;
            }
        } catch (Throwable e) {
        }
    }

    // Writes the string as modified UTF-8 without the length prefix
    protected final int writeUtf(String value) {
        try {
            int len = value.length();
            int byteCount = 0;
            char[] chars = new char[len];
            value.getChars(0, len, chars, 0);
            for (int i = 0; i < len; i++) {
                char c = chars[i];
                if (c >= '\u0001' && c <= '\u007f') {
                    byteCount++;
                } else if (c > '\u07ff') {
                    byteCount += 3;
                } else {
                    byteCount += 2;
                }
            }
            if (byteCount > 65535) {
                throw new UTFDataFormatException();
            }
            byte[] bytes = new byte[byteCount];
            int pos = 0;
            for (int i = 0; i < len; i++) {
                char c = chars[i];
                if (c >= '\u0001' && c <= '\u007f') {
                    bytes[pos++] = (byte) c;
                } else if (c > '\u07ff') {
                    bytes[pos++] = (byte) (224 | (c >> 12) & 15);
                    bytes[pos++] = (byte) (128 | (c >> 6) & 63);
                    bytes[pos++] = (byte) (128 | (c & 63));
                } else {
                    bytes[pos++] = (byte) (192 | (c >> 6) & 31);
                    bytes[pos++] = (byte) (128 | (c & 63));
                }
            }
            socketOut.write(bytes);
            return byteCount;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
