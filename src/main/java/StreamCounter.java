import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a response body through and counts the bytes read from it.
 */
final class StreamCounter extends InputStream {

    private final InputStream in;

    /** Bytes handed out so far. */
    protected int bytesRead;

    protected StreamCounter(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        int b = in.read();
        if (b >= 0)
            bytesRead++;
        return b;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        int n = in.read(buf, off, len);
        if (n > 0)
            bytesRead += n;
        return n;
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }
}
