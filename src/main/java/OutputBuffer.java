/**
 * A buffer collecting the text written by the WmlDecoder
 *
 * @see WmlDecoder
 */
final class OutputBuffer {
    /**
     * The decoded text
     */
    StringBuffer out;

    /**
     * Sole constructor
     */
    protected OutputBuffer() {
    }

    /**
     * Writes a closing tag to the buffer
     *
     * @param nodeName The tag name
     */
    protected final void writeEndTag(String nodeName) {
        // Writes "</name>"; out must be set first, as decode does.
        out.append('<');
        out.append('/');
        out.append(nodeName);
        out.append('>');
    }

    /**
     * Appends the given characters to the buffer
     *
     * @param data  The chars to write
     * @param start Start offset of the characters
     * @param len   Number of characters to write
     */
    protected final void writeChars(char[] data, int start, int len) {
        // Characters are appended as given, without escaping.
        out.append(data, start, len);
    }

}
