import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
 * Decodes WBXML content back to plain WML text. Only code page 0 is supported; WBXML extensions,
 * opaque data and processing instructions are rejected.
 */
final class WmlDecoder {
    /**
     * Null slots mark undefined tokens, which resolveString rejects, so an unused index must stay
     * null.
     */
    private static final String[] TAG_NAMES;
    /**
     * Indexed by (token & 0x7f) - 5, e.g. "href" at 69 is token 0x4A; a part after '=' starts the
     * attribute's value.
     */
    private static final String[] ATTRIBUTE_STARTS;
    /**
     * Indexed by (token & 0x7f) - 5, so tokens start at 0x85, e.g. ".com/" at 0 is token 0x85.
     */
    private static final String[] ATTRIBUTE_VALUES;
    /**
     * The input stream to read the WBXML content from
     */
    private ByteArrayInputStream input;
    /**
     * The buffer to write the decoded output to
     */
    private OutputBuffer writer;
    /**
     * The string table contents
     */
    private char[] stringTable;
    /**
     * The document's public identifier; 0 if it is given by a string table reference
     */
    private int publicId;
    /**
     * Keeps track of the currently open nested tags
     */
    private Vector openTags = new Vector();

    static {
        // tag tokens, indexed by (token & 0x3f) - 5
        String[] tags = new String[59];
        tags[23] = "a";
        tags[24] = "td";
        tags[25] = "tr";
        tags[26] = "table";
        tags[27] = "p";
        tags[28] = "postfield";
        tags[29] = "anchor";
        tags[30] = "access";
        tags[31] = "b";
        tags[32] = "big";
        tags[33] = "br";
        tags[34] = "card";
        tags[35] = "do";
        tags[36] = "em";
        tags[37] = "fieldset";
        tags[38] = "go";
        tags[39] = "head";
        tags[40] = "i";
        tags[41] = "img";
        tags[42] = "input";
        tags[43] = "meta";
        tags[44] = "noop";
        tags[45] = "prev";
        tags[46] = "onevent";
        tags[47] = "optgroup";
        tags[48] = "option";
        tags[49] = "refresh";
        tags[50] = "select";
        tags[51] = "small";
        tags[52] = "strong";
        tags[54] = "template";
        tags[55] = "timer";
        tags[56] = "u";
        tags[57] = "setvar";
        tags[58] = "wml";
        TAG_NAMES = tags;

        // attribute start tokens, optionally carrying a value prefix after '='
        String[] starts = new String[91];
        starts[0] = "accept-charset";
        starts[1] = "align=bottom";
        starts[2] = "align=center";
        starts[3] = "align=left";
        starts[4] = "align=middle";
        starts[5] = "align=right";
        starts[6] = "align=top";
        starts[7] = "alt";
        starts[8] = "content";
        starts[10] = "domain";
        starts[11] = "emptyok=false";
        starts[12] = "emptyok=true";
        starts[13] = "format";
        starts[14] = "height";
        starts[15] = "hspace";
        starts[16] = "ivalue";
        starts[17] = "iname";
        starts[19] = "label";
        starts[20] = "localsrc";
        starts[21] = "maxlength";
        starts[22] = "method=get";
        starts[23] = "method=post";
        starts[24] = "mode=nowrap";
        starts[25] = "mode=wrap";
        starts[26] = "multiple=false";
        starts[27] = "multiple=true";
        starts[28] = "name";
        starts[29] = "newcontext=false";
        starts[30] = "newcontext=true";
        starts[31] = "onpick";
        starts[32] = "onenterbackward";
        starts[33] = "onenterforward";
        starts[34] = "ontimer";
        starts[35] = "optional=false";
        starts[36] = "optional=true";
        starts[37] = "path";
        starts[41] = "scheme";
        starts[42] = "sendreferer=false";
        starts[43] = "sendreferer=true";
        starts[44] = "size";
        starts[45] = "src";
        starts[46] = "ordered=true";
        starts[47] = "ordered=false";
        starts[48] = "tabindex";
        starts[49] = "title";
        starts[50] = "type";
        starts[51] = "type=accept";
        starts[52] = "type=delete";
        starts[53] = "type=help";
        starts[54] = "type=password";
        starts[55] = "type=onpick";
        starts[56] = "type=onenterbackward";
        starts[57] = "type=onenterforward";
        starts[58] = "type=ontimer";
        starts[64] = "type=options";
        starts[65] = "type=prev";
        starts[66] = "type=reset";
        starts[67] = "type=text";
        starts[68] = "type=vnd.";
        starts[69] = "href";
        starts[70] = "href=http://";
        starts[71] = "href=https://";
        starts[72] = "value";
        starts[73] = "vspace";
        starts[74] = "width";
        starts[75] = "xml:lang";
        starts[77] = "align";
        starts[78] = "columns";
        starts[79] = "class";
        starts[80] = "id";
        starts[81] = "forua=false";
        starts[82] = "forua=true";
        starts[83] = "src=http://";
        starts[84] = "src=https://";
        starts[85] = "http-equiv";
        starts[86] = "http-equiv=Content-Type";
        starts[87] = "content=application/vnd.wap.wmlc;charset=";
        starts[88] = "http-equiv=Expires";
        ATTRIBUTE_STARTS = starts;

        // attribute value tokens
        String[] values = new String[29];
        values[0] = ".com/";
        values[1] = ".edu/";
        values[2] = ".net/";
        values[3] = ".org/";
        values[4] = "accept";
        values[5] = "bottom";
        values[6] = "clear";
        values[7] = "delete";
        values[8] = "help";
        values[9] = "http://";
        values[10] = "http://www.";
        values[11] = "https://";
        values[12] = "https://www.";
        values[14] = "middle";
        values[15] = "nowrap";
        values[16] = "onpick";
        values[17] = "onenterbackward";
        values[18] = "onenterforward";
        values[19] = "ontimer";
        values[20] = "options";
        values[21] = "password";
        values[22] = "reset";
        values[24] = "text";
        values[25] = "top";
        values[26] = "unknown";
        values[27] = "wrap";
        values[28] = "www.";
        ATTRIBUTE_VALUES = values;
    }

    /**
     * Sole constructor; the writer has to be set before decoding
     */
    protected WmlDecoder() {
    }

    /**
     * Convenience method to write a WBXML variable to the writer
     *
     * @param name The variable name
     */
    private final void writeVariable(String name) {
        String s = "$(" + name + ")";
        writer.writeChars(s.toCharArray(), 0, s.length());
    }

    /**
     * Writes document text with '<' and '&' escaped, so the markup reader takes them as text
     *
     * @param text The text
     */
    private final void writeText(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String s = c == '<' ? "&lt;" : c == '&' ? "&amp;" : String.valueOf(c);
            writer.writeChars(s.toCharArray(), 0, s.length());
        }
    }

    /**
     * Sets the writer to direct output to
     *
     * @param w The OutputBuffer to write decoded WML content to
     */
    protected final void setWriter(OutputBuffer w) {
        writer = w;
    }

    /**
     * Reads the WBXML content from the input and returns the corresponding WML source
     *
     * @param byteInput The WBXML content
     * @return The decoded WML text as bytes
     * @throws Exception When the decoding fails: unexpected end of data, undefined tokens or unsupported WBXML features
     */
    protected final byte[] decode(ByteArrayInputStream byteInput) {
        try {
            int token;
            input = byteInput;
            // The version byte is read and not checked.
            readByte();
            // A public identifier of 0 means a string table index follows, which is read and
            // dropped.
            publicId = readMultiByteInt();
            if (publicId == 0) readMultiByteInt();
            // The charset is read and ignored; bytes are turned into chars one to one below.
            readMultiByteInt();
            int tableLength = readMultiByteInt();
            // Checking the length against the remaining bytes keeps a corrupt or negative size
            // from allocating a huge array.
            if (tableLength < 0 || tableLength > input.available()) {
                throw new Exception("Unexpected EOF");
            }
            stringTable = new char[tableLength];
            for (int i = 0; i < tableLength; i++) {
                // Each byte becomes one char with no charset decoding, so multi-byte text stays
                // split into its bytes.
                stringTable[i] = (char) readByte();
            }
            // Needs setWriter first; every decode starts a fresh buffer and no open tags, so
            // earlier output is dropped.
            writer.out = new StringBuffer();
            openTags.removeAllElements();
            // End of data is only valid here, between tokens; EOF inside a token throws from
            // readByte.
            while ((token = byteInput.read()) != -1) {
                switch (token) {
                    case 0:
                        // SWITCH_PAGE: only page 0 is accepted, so the tag tables always apply.
                        token = readByte();
                        if (token != 0) {
                            throw new Exception("Curr. only CP0 supported");
                        }
                        break;
                    case 1:
                        // END closes the innermost open tag; with none open, lastElement throws
                        // NoSuchElementException and decoding fails.
                        writer.writeEndTag(((String) openTags.lastElement()));
                        openTags.setSize(openTags.size() - 1);
                        break;
                    case 2:
                        // ENTITY: the code point is written as a character reference, so it does
                        // not depend on the document's charset.
                        String ref = "&#" + readMultiByteInt() + ';';
                        writer.writeChars(ref.toCharArray(), 0, ref.length());
                        break;
                    case 3:
                        writeText(readInlineString());
                        break;
                    case 64:
                    case 65:
                    case 66:
                    case 128:
                    case 129:
                    case 130:
                    case 192:
                    case 193:
                    case 194:
                    case 195:
                        handleExtension(token);
                        break;
                    case 67:
                        throw new Exception("PI curr. not supp.");
                    case 131:
                        // STR_T: the offset points into the string table and the text runs to the
                        // next zero.
                        int offset = readMultiByteInt();
                        int end = stringTableEnd(offset);
                        writeText(new String(stringTable, offset, end - offset));
                        break;
                    default:
                        // Tag token: the low 6 bits pick the name, and 4 takes it from the string
                        // table. E.g. 0x60 gives index 27, "p", with content following.
                        String tagName = resolveString(TAG_NAMES, token & 63);
                        writer.out.append('<').append(tagName);
                        // Bit 0x80 means an attribute list follows the tag token.
                        if ((token & 128) != 0) {
                            readAttributes();
                        }
                        writer.out.append('>');
                        // Bit 0x40 means content follows up to a matching END.
                        if ((token & 64) != 0) {
                            openTags.addElement(tagName);
                        } else {
                            // Without content the tag is closed at once, e.g. "<br></br>".
                            writer.writeEndTag(tagName);
                        }
                }
            }
            // Tags still open at the end of data make the document invalid.
            if (openTags.size() != 0) {
                throw new Exception("unclosed elements: " + openTags);
            }
            // Each char is one byte as read, so it goes back as that byte.
            byte b[] = writer.out.toString().getBytes("ISO-8859-1");
            return b;
        } catch (Throwable t) {
            // Checked exceptions pass through rethrow unchanged, although decode declares none.
            throw WmlDecoder.<RuntimeException>rethrow(t);
        }
    }

    /**
     * Handles variable and extension tokens
     *
     * @param code The token (variable, extension or opaque data)
     */
    private final void handleExtension(int code) {
        try {
            // EXT_I_0..2 (inline string) and EXT_T_0..2 (string table offset) both become a WML
            // variable "$(name)".
            switch (code) {
                case 64:
                case 65:
                case 66:
                    writeVariable(readInlineString());
                    return;
                case 128:
                case 129:
                case 130:
                    writeVariable(readStringTable());
                    return;
                case 192:
                case 193:
                case 194:
                    // EXT_0..2 carry no data and are rejected.
                    throw new Exception("EXT_" + (code - 192) + " reserved in WML");
                case 195:
                    // OPAQUE: the length is checked and the data consumed before the token is
                    // rejected.
                    int length = readMultiByteInt();
                    if (length < 0 || length > input.available()) {
                        throw new Exception("Unexpected EOF");
                    }
                    byte opaqueData[] = new byte[length];
                    for (int i = 0; i < length; i++) {
                        opaqueData[i] = (byte) readByte();
                    }
                    throw new Exception("OPAQUE invalid in WML");
                default:
                    // Callers pass only the codes above, so they never reach this.
                    return;
            }
        } catch (Throwable t) {
            throw WmlDecoder.<RuntimeException>rethrow(t);
        }
    }

    /**
     * Parses WBXML attributes and writes them to the output
     */
    private final void readAttributes() {
        String name;
        // The list ends at END (1); each start token begins one attribute, followed by any number
        // of value tokens.
        int code = readByte();
        int idx;
        while (code != 1) {
            StringBuffer prefix;
            // A start like "align=center" splits into name "align" and value prefix "center";
            // further value parts are appended.
            if ((idx = (name = resolveString(ATTRIBUTE_STARTS, code)).indexOf('=')) == -1) {
                prefix = new StringBuffer();
            } else {
                prefix = new StringBuffer(name.substring(idx + 1));
                name = name.substring(0, idx);
            }
            code = readByte();
            // Value parts are bytes of 128 or more, ENTITY, STR_I and EXT_I_0..2; any other byte
            // begins the next attribute or ends the list.
            while ((code > 128) || (code == 2) || (code == 3) || (code == 131) || ((code >= 64) && (code <= 66)) || ((code >= 128) && (code <= 130))) {
                switch (code) {
                    case 2:
                        prefix.append("&#").append(readMultiByteInt()).append(';');
                        break;
                    case 3:
                        prefix.append(readInlineString());
                        break;
                    case 64:
                    case 65:
                    case 66:
                        prefix.append("$(").append(readInlineString()).append(')');
                        break;
                    case 128:
                    case 129:
                    case 130:
                        prefix.append("$(").append(readStringTable()).append(')');
                        break;
                    case 192:
                    case 193:
                    case 194:
                    case 195:
                        handleExtension(code);
                        break;
                    case 131:
                        prefix.append(readStringTable());
                        break;
                    default:
                        // Bytes of 0x85 and above are value tokens; 0x84 reads a string table
                        // entry.
                        prefix.append(resolveString(ATTRIBUTE_VALUES, code));
                }
                code = readByte();
            }
            // Written as " name=[value]", with the value in brackets.
            writer.out.append(' ').append(name).append("=[").append(prefix.toString()).append(']');
        }
    }

    /**
     * Resolves a WBXML token to a tag name, attribute name or value
     *
     * @param table The token table to look up
     * @param b     Source byte to extract the token value from
     * @return The resolved string
     * @throws Exception The specified id could not be resolved
     */
    private final String resolveString(String[] table, int b) {
        try {
            // The high bit is cleared so attribute value tokens index from 0, e.g. 0x85 gives 0.
            int i = (b & ~128) - 5;
            // Token 4 (LITERAL) names the string table entry at the following offset instead of a
            // table slot.
            if (i == -1) {
                return readStringTable();
            }
            // Negative, too large or unassigned indexes are undefined tokens.
            if (i < 0 || table == null || i >= table.length || table[i] == null) {
                throw new Exception("id " + b + " undef.");
            }
            return table[i];
        } catch (Throwable t) {
            throw WmlDecoder.<RuntimeException>rethrow(t);
        }
    }

    /**
     * Reads a single byte value from the wbxml stream and checks for EOF
     *
     * @return The value as an integer value
     * @throws Exception The end of the stream was reached
     */
    private final int readByte() {
        try {
            int i = input.read();
            if (i == -1) {
                throw new Exception("Unexpected EOF");
            }
            return i;
        } catch (Throwable t) {
            throw WmlDecoder.<RuntimeException>rethrow(t);
        }
    }

    /**
     * Reads a multi-byte encoded integer value from the wbxml stream
     *
     * @return The integer value
     */
    private final int readMultiByteInt() {
        // Seven bits per byte, most significant first, while bit 0x80 is set; e.g. 0x81 0x20 gives
        // 160. With no byte limit, over five bytes shift bits out and the result may be negative;
        // callers using it as a length or offset reject negatives.
        int i = 0, b;
        do {
            b = readByte();
            i <<= 7;
            i |= b & 127;
        } while ((b & 128) != 0);
        return i;
    }

    /**
     * Reads an inline string value from the wbxml stream
     *
     * @return The string value
     */
    private final String readInlineString() {
        try {
            // Reads up to a zero byte, which is not included; each byte becomes one char. A
            // leading zero gives an empty string, and EOF before the zero fails.
            StringBuffer sb = new StringBuffer();
            int c;
            while (true) {
                if ((c = input.read()) == -1) {
                    throw new Exception("Unexpected EOF");
                }
                if (c == 0) {
                    return sb.toString();
                }
                sb.append((char) c);
            }
        } catch (Throwable t) {
            throw WmlDecoder.<RuntimeException>rethrow(t);
        }
    }

    /**
     * Returns the specified string of the string table; indexed by an multi-byte integer value
     *
     * @return The resolved string value
     */
    private final String readStringTable() {
        int offset = readMultiByteInt();
        int end = stringTableEnd(offset);
        return new String(stringTable, offset, end - offset);
    }

    /**
     * Returns the position of the terminating zero of the string table entry starting at the given offset
     *
     * @param offset The start offset of the entry
     * @return The index of the entry's terminating zero
     */
    private final int stringTableEnd(int offset) {
        try {
            if (offset < 0 || offset >= stringTable.length) {
                throw new Exception("string table offset " + offset + " undef.");
            }
            int end = offset;
            while (end < stringTable.length && stringTable[end] != 0) end++;
            // An entry needs a zero before the table ends. E.g. table "ab\0c\0": offset 0 gives
            // end 2, offset 3 gives 4, offset 2 an empty string.
            if (end == stringTable.length) {
                throw new Exception("unterminated string table entry");
            }
            return end;
        } catch (Throwable t) {
            throw WmlDecoder.<RuntimeException>rethrow(t);
        }
    }

    /**
     * Rethrows the given throwable unchanged, also when it is a checked exception
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites, so no throws clause is demanded; the
        // cast is erased and the original throwable propagates. The return type lets callers write
        // "throw rethrow(t)".
        throw (T) thrown;
    }
}
