import java.util.Vector;

/**
 * The HtmlUrlCodec class is a static library of methods that assist with HTML manipulations,
 * encoding and decoding of parameters & entities, etc.
 */
final class HtmlUrlCodec {

    /**
     * Filled by the static block below so that hexDigits[n] is the uppercase hex digit for n in
     * 0..15, used to write %XX escapes.
     */
    private static final char[] hexDigits = new char[16];

    static {
        int k;
        int i;

        // Codes 48 to 57 are '0' to '9' and go to indexes 0 to 9; codes 65 to 70 are 'A' to 'F'
        // and go to indexes 10 to 15.
        k = 48;
        i = 0;
        while (k <= 57) {
            hexDigits[i] = (char) k;
            k++;
            i++;
        }

        k = 65;
        i = 10;
        while (k <= 70) {
            hexDigits[i] = (char) k;
            k++;
            i++;
        }
    }

    /**
     * The default character encoding of internet-bound text is UTF-8.
     */
    protected static final String urlEncode(String s) {
        // The literal "wpknull" maps to null rather than to an encoded string. Calling equals here
        // means s must not be null.
        if (s.equals("wpknull")) {
            return null;
        }

        StringBuffer buff = new StringBuffer();
        int len = s.length();
        char ch;

        for (int i = 0; i < len; i++) {
            // Letters, digits and . _ - * pass through unchanged and a space becomes '+'. Every
            // other char is written as one %XX per UTF-8 byte, so 'é' (U+00E9) becomes "%C3%A9"
            // and '~' becomes "%7E".
            if (((ch = s.charAt(i)) >= 'a' &&
                    ch <= 'z' ||
                    ch >= 'A' &&
                    ch <= 'Z' ||
                    ch >= '0' &&
                    ch <= '9' ||
                    ch == '.' ||
                    ch == '_' ||
                    ch == '-' ||
                    ch == '*')) {
                buff.append(ch);
            } else if (ch == ' ') {
                buff.append('+');
            } else {
                // Use a fast algorithm for conversion of a char into utf bytes
                // of up to 4 bytes. This code below is a simple inline and copy
                // so we don't have to do:  "byte[] a = (((String)ch).getBytes("UTF8"))"
                String c = String.valueOf(ch);
                // A surrogate pair is one character, written as its four UTF-8 bytes.
                if (ch >= '\uD800' && ch <= '\uDBFF' && i + 1 < len && s.charAt(i + 1) >= '\uDC00' && s.charAt(i + 1) <= '\uDFFF') {
                    c = s.substring(i, i + 2);
                    i++;
                }
                byte[] a = toUtf8Bytes(c);

                for (int j = 0; j < a.length; j++) {
                    int byteVal;
                    int lo, hi;
                    buff.append('%');
                    // Bytes are signed, so 0xC3 arrives as -61. Masking before the shift keeps
                    // both halves in 0..15, giving hi 12 and lo 3, hence "C3".
                    byteVal = a[j];
                    lo = byteVal & 0xf;
                    hi = (byteVal & 0xf0) >> 4;
                    buff.append(hexDigits[hi]);
                    buff.append(hexDigits[lo]);
                }
            }
        }

        return buff.toString();
    }

    /**
     * This is a fast algorithm for converting a highly varied char string
     * into a utf8 subset of a byte array. This code is a simple inline
     * and copy so we don't have to do: "byte[] a = (((String)ch).getBytes("UTF8"))"
     */
    private static byte[] toUtf8Bytes(String s) {
        int len = s.length();
        int k = 0;
        int ch;
        // Four bytes per char bounds the output. The buffer is trimmed to the k bytes actually
        // written at the end.
        byte[] bytes = new byte[len << 2];

        for (int i = 0; i < len; i++) {
            // Below 128 is one byte, below 2048 is two bytes (110xxxxx 10xxxxxx), and below 65536
            // is three bytes (1110xxxx 10xxxxxx 10xxxxxx). For U+20AC, 0x20AC >> 12 = 2 gives
            // 0xE2, (0x20AC >> 6) & 63 = 2 gives 0x82, and 0x20AC & 63 = 44 gives 0xAC. A surrogate
            // pair is read as its code point, which takes four bytes (11110xxx and three 10xxxxxx).
            if ((ch = s.charAt(i)) >= 0xD800 && ch <= 0xDBFF && i + 1 < len && s.charAt(i + 1) >= 0xDC00 && s.charAt(i + 1) <= 0xDFFF) {
                ch = 0x10000 + ((ch - 0xD800) << 10) + (s.charAt(++i) - 0xDC00);
            }
            if (ch < 128) {
                bytes[k++] = (byte) ch;
            } else if (ch < 2048) {
                bytes[k++] = (byte) (((ch >> 6) & 31) | 192);
                bytes[k++] = (byte) ((ch & 63) | 128);
            } else if (ch < 65536) {
                bytes[k++] = (byte) (((ch >> 12) & 15) | 224);
                bytes[k++] = (byte) (((ch >> 6) & 63) | 128);
                bytes[k++] = (byte) ((ch & 63) | 128);
            } else if (ch < 2097152) {
                bytes[k++] = (byte) (((ch >> 18) & 7) | 240);
                bytes[k++] = (byte) (((ch >> 12) & 63) | 128);
                bytes[k++] = (byte) (((ch >> 6) & 63) | 128);
                bytes[k++] = (byte) ((ch & 63) | 128);
            }
        }

        // Copy only the written prefix so the caller gets exactly k bytes.
        byte[] result = new byte[k];

        for (int i = 0; i < k; i++) {
            result[i] = bytes[i];
        }

        return result;
    }

    /**
     * The default character encoding of internet-bound text is UTF-8.
     * CharArray based.
     */
    protected static final String urlDecode(String s) {
        // Handle case where no string was sent.
        if (s == null) {
            // A null input returns null.
            return s;
        }

        // Keep track while decoding.
        boolean foundPlusOrPercent = false;
        StringBuffer buff = new StringBuffer();
        int len = s.length();
        char ch;

        byte[] byteArr;
        int k;
        int start;

        int i = 0;
        while (i < len) {
            switch (ch = s.charAt(i)) {
                case '%':
                    start = i;
                    try {
                        foundPlusOrPercent = true;
                        // Each pass of the loop below needs i + 3 <= len and consumes three chars,
                        // so (len - i) / 3 entries are always enough for byteArr.
                        byteArr = new byte[(len - i) / 3];
                        k = 0;
                        // Consecutive escapes are gathered into one byte run before decoding, so
                        // "%C3%A9" decodes to the single char 'é' and not to two broken halves. A
                        // '%' needs two more chars after it, both hex digits, to count as an escape.
                        while (i + 2 < len && ch == '%' && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                            // A non-hex pair ends the run, which is still decoded. If this was the
                            // first escape, i still equals start, so the '%' is kept literally.
                            byteArr[k++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                            i += 3;
                            if (i < len) {
                                ch = s.charAt(i);
                            }
                        }
                        // utf decode from bytes
                        buff.append(new String(byteArr, 0, k, "UTF-8"));
                    } catch (Throwable e0) {
                    }
                    // A '%' that starts no complete escape is kept as is.
                    if (i == start) {
                        buff.append(ch);
                        i++;
                    }
                    break;

                case '+':
                    foundPlusOrPercent = true;
                    buff.append(' ');
                    i++;
                    break;

                default:
                    buff.append(ch);
                    i++;
            }
        }

        // Return the input string if no custom decoding was necessary.
        if (!foundPlusOrPercent) {
            // With no '+' or '%' in the input, the same String instance is returned.
            return s;
        }

        return buff.toString();
    }

    /**
     * @see #decodeEntityValuesSplit
     */
    protected static final java.util.Vector decodeEntityValues(byte[] byteStr,
            String encoding,
            int beginIndex,
            int endIndex,
            boolean checkPrivateUse,
            PageRenderer theRenderer) {
        // Same as decodeEntityValuesSplit with keepLineFeeds false.
        return decodeEntityValuesSplit(byteStr, encoding, beginIndex, endIndex, false, checkPrivateUse, theRenderer);
    }

    /**
     * Constructs a vector object from a byte array, by first converting it to a char array and processing only the desired portion.
     */
    protected static final java.util.Vector decodeEntityValuesSplit(byte[] byteStr,
            String encoding,
            int beginIndex,
            int endIndex,
            boolean keepLineFeeds,
            boolean checkPrivateUse,
            PageRenderer theRenderer) {
        // The result always holds exactly one element: the decoded string, or null when nothing
        // was collected.
        java.util.Vector vec = new java.util.Vector(1);

        int bcursor = 0;                  // byte cursor

        int k = 0; 					      // worked total data chars
        int len = endIndex - beginIndex;  // total byte length

        // Sized by the byte count. This relies on the decoded text having no more chars than
        // bytes; entities and removed line feeds only shrink it from there.
        char[] charBigValue = new char[len];  // biggest possible value buffer

        byte[] byteValue = new byte[len];          // biggest possible byte array
        // beginIndex..endIndex must lie within byteStr, or arraycopy throws.
        System.arraycopy(byteStr, beginIndex, byteValue, 0, len);

        // If the given encoding fails, fall back to UTF-8 and then to the platform default.
        String tempStr;
        try {
            tempStr = new String(byteValue, encoding);    // convert to string before chars
        } catch (Throwable e0) {
            try {
                tempStr = new String(byteValue, "UTF-8");    // convert to string before chars
            } catch (Throwable e1) {
                tempStr = new String(byteValue);
            }
        }
        // From here len counts chars of the decoded text, and it shrinks as line feeds are removed
        // in place.
        len = tempStr.length();

        char[] stringValue = tempStr.toCharArray();   // put in a working char array

        while (bcursor < len) {      // data line for ends at specified length
            beginIndex = bcursor;   // begin offset the new data line
            while ((bcursor < len) && (stringValue[bcursor] != '&')) {
                switch (stringValue[bcursor]) {
                    // A '\r' becomes a space. Unless keepLineFeeds is set, the '\n' and
                    // spaces right after it are removed, so "a\r\n  b" becomes "a b".
                    case '\r': // do unix conversion
                        stringValue[bcursor] = ' ';
                        if (!keepLineFeeds) {
                            while ((bcursor + 1 < len) && ((stringValue[bcursor + 1] == '\n') || (stringValue[bcursor + 1] == ' '))) {
                                System.arraycopy(stringValue, bcursor + 2, stringValue, bcursor + 1, len - bcursor - 2);
                                len--;
                            }
                        }
                        break;
                    case '\n': // drop line feeds
                        // Removing the '\n' shifts the next char into this slot. The decrement
                        // cancels the increment below, so that char is still examined. With
                        // keepLineFeeds set, line feeds are kept.
                        if (!keepLineFeeds) {
                            System.arraycopy(stringValue, bcursor + 1, stringValue, bcursor, len - bcursor - 1);
                            len--;
                            bcursor--;
                        }
                        break;
                }
                bcursor++;
            }

            for (int i = 0; i < bcursor - beginIndex; i++) {
                charBigValue[i + k] = stringValue[beginIndex + i];
            }
            k += bcursor - beginIndex;

            // At an '&', a following ';' makes the span decode to one char; if none follows, the
            // rest of the text is copied verbatim.
            if (bcursor < len) {
                beginIndex = bcursor;
                // This scan for ';' does no line-break handling, so a '\r' or '\n' inside an
                // unterminated entity stays as is.
                while ((bcursor < len) && (stringValue[bcursor] != ';')) {
                    bcursor++;
                }

                if (bcursor < len) {
                    switch (stringValue[beginIndex + 1]) {
                        case '#':
                            {
                                // Digits start after "&#", or after "&#x" for hex. Only a
                                // lowercase 'x' selects radix 16.
                                int x = 2;
                                if (stringValue[beginIndex + 2] == 'x') {
                                    x++;
                                }
                                // decimal references into these private-use ranges are reported
                                if (checkPrivateUse) {
                                    // In this method the checkPrivateUse flag only
                                    // gates this check, and only decimal references are tested.
                                    int testValue;
                                    if (x == 2 && (((testValue = parseIntFromChars(stringValue, beginIndex + x, bcursor, 10, false)) > 58941 && testValue < 58962) || (testValue > 58962 && testValue < 59002) || (testValue > 59006 && testValue < 59046) || (testValue > 59085 && testValue < 59148) || (testValue > 63646 && testValue < 63858))) {
                                        PrivateUseCharGuard.onPrivateUseChar();
                                    }
                                }
                                // The parsed value is cast to char, keeping its low 16 bits.
                                // "&#65;" and "&#x41;" both give 'A', and "&#;" with no digits
                                // gives char 0.
                                charBigValue[k] = (char) (parseIntFromChars(stringValue, beginIndex + x, bcursor, x != 3 ? 10 : 16, false));
                            }
                            break;
                        default:
                            // Names with no match come back as a space.
                            charBigValue[k] = HtmlUrlCodec.entityNameToChar(stringValue, beginIndex + 1, bcursor);
                    }
                    k++;
                } else {
                    for (int i = 0; i < len - beginIndex; i++) {
                        charBigValue[i + k] = stringValue[beginIndex + i];
                    }
                    k += len - beginIndex;
                }
                // Steps past the ';', or past the end when none was found.
                bcursor++;
            }
        }

        // An empty result is stored as null, not as "".
        if (k != 0) {
            vec.addElement(new String(charBigValue, 0, k));
        } else {
            // if no characters, make it "null"
            vec.addElement(null);
        }

        return vec;
    }

    /**
     * Decodes the entities of the desired portion of a byte array into a string.
     */
    protected static final String decodeEntitiesToString(byte[] byteStr, String encoding, int beginIndex, int endIndex) {
        // Same decoding as decodeEntityValuesSplit, but line breaks are always normalised, no
        // private-use check is made, and the string is returned directly.
        int bcursor = 0;                  // byte cursor
        int k = 0; 					      // worked total data chars
        int len = endIndex - beginIndex;  // total byte length

        char[] charBigValue = new char[len];  // biggest possible value buffer
        byte[] byteValue = new byte[len];          // biggest possible byte array
        System.arraycopy(byteStr, beginIndex, byteValue, 0, len);

        // If the given encoding fails, fall back to UTF-8 and then to the platform default.
        String tempStr;
        try {
            tempStr = new String(byteValue, encoding);    // convert to string before chars
        } catch (Throwable e0) {
            try {
                tempStr = new String(byteValue, "UTF-8");    // convert to string before chars
            } catch (Throwable e1) {
                tempStr = new String(byteValue);
            }
        }
        len = tempStr.length();

        char[] stringValue = tempStr.toCharArray();   // put in a working char array

        while (bcursor < len) {      // data line for ends at specified length
            beginIndex = bcursor;   // begin offset the new data line
            while ((bcursor < len) && (stringValue[bcursor] != '&')) {
                switch (stringValue[bcursor]) {
                    case '\r': // do unix conversion
                        stringValue[bcursor] = ' ';
                        while ((bcursor + 1 < len) && ((stringValue[bcursor + 1] == '\n') || (stringValue[bcursor + 1] == ' '))) {
                            System.arraycopy(stringValue, bcursor + 2, stringValue, bcursor + 1, len - bcursor - 2);
                            len--;
                        }
                        break;
                    case '\n': // drop line feeds
                        // The decrement lets the char shifted into this slot be examined too.
                        System.arraycopy(stringValue, bcursor + 1, stringValue, bcursor, len - bcursor - 1);
                        len--;
                        bcursor--;
                        break;
                }
                bcursor++;
            }

            for (int i = 0; i < bcursor - beginIndex; i++) {
                charBigValue[i + k] = stringValue[beginIndex + i];
            }
            k += bcursor - beginIndex;

            if (bcursor < len) {
                beginIndex = bcursor;
                while ((bcursor < len) && (stringValue[bcursor] != ';')) {
                    bcursor++;
                }

                if (bcursor < len) {
                    switch (stringValue[beginIndex + 1]) {
                        case '#':
                            {
                                int x = 2;
                                if (stringValue[beginIndex + 2] == 'x') {
                                    x++;
                                }
                                charBigValue[k] = (char) (parseIntFromChars(stringValue, beginIndex + x, bcursor, x != 3 ? 10 : 16, false));
                            }
                            break;
                        default:
                            charBigValue[k] = HtmlUrlCodec.entityNameToChar(stringValue, beginIndex + 1, bcursor);
                    }
                    k++;
                } else {
                    for (int i = 0; i < len - beginIndex; i++) {
                        charBigValue[i + k] = stringValue[beginIndex + i];
                    }
                    k += len - beginIndex;
                }
                bcursor++;
            }

        }

        // An empty byte range yields "", not null. Null comes back only when text remained but no
        // chars were collected.
        if ((k == 0) && (len != 0)) {  // if no characters, make it "null"
            return null;
        }

        return new String(charBigValue, 0, k);
    }

    /**
     * Parses a byte array per a radix base to convert to integer.
     * With forDouble set, every digit is counted twice.
     */
    protected static final int parseIntFromBytes(byte[] i_bytes,
            int i_first,
            int i_len,
            int i_base,
            boolean forDouble) {
        // Reads backwards from i_len - 1 down to i_first, so i_len is the exclusive end index. An
        // empty range returns 0.
        int j = 0;
        int mult_base = 1;
        int sum = 0;

        boolean doubleIt = false;

        // With forDouble each digit is read twice. "12" in base 10 gives 2 + 2*10 + 1*100 + 1*1000
        // = 1122, where plain parsing gives 12.
        while (--i_len >= i_first) {
            // a non-hex byte reuses the previous digit value
            if (i_bytes[i_len] > 47 && i_bytes[i_len] < 58) {
                j = i_bytes[i_len] - 48;
            } else if (i_bytes[i_len] > 96 && i_bytes[i_len] < 103) {
                j = i_bytes[i_len] - 87;
            } else if (i_bytes[i_len] > 64 && i_bytes[i_len] < 71) {
                j = i_bytes[i_len] - 55;
            }

            // Letters a-f and A-F are accepted whatever the base, so 'f' adds 15 per place even in
            // base 10. The int sum and multiplier wrap silently on long input.
            sum += j * mult_base;

            mult_base *= i_base;

            if (forDouble) {
                if (!doubleIt) {
                    doubleIt = true;
                    i_len++;
                } else {
                    doubleIt = false;
                }
            }
        }
        return sum;
    }

    /**
     * Parses a char array per a radix base to convert to integer.
     * The forDouble flag is ignored.
     */
    private static int parseIntFromChars(char[] i_chars,
            int i_first,
            int i_len,
            int i_base,
            boolean forDouble) {
        // Same digit rules as parseIntFromBytes: reads from i_len - 1 back to i_first, so "41" in
        // base 16 gives 1 + 4*16 = 65, and an empty range gives 0.
        int j = 0;
        int mult_base = 1;
        int sum = 0;

        // start at the end
        i_len--;

        while (i_len >= i_first) {
            // a non-hex char reuses the previous digit value
            if (i_chars[i_len] > '/' && i_chars[i_len] < ':') {
                j = i_chars[i_len] - 48;
            } else if (i_chars[i_len] > '`' && i_chars[i_len] < 'g') {
                j = i_chars[i_len] - 87;
            } else if (i_chars[i_len] > '@' && i_chars[i_len] < 'G') {
                j = i_chars[i_len] - 55;
            }

            // There is no overflow check, so more digits than an int holds wrap the result before
            // any char cast.
            sum += j * mult_base;

            mult_base *= i_base;

            // fall backward on the name
            i_len--;
        }
        return sum;
    }

    /**
     * Basic entity character mappings, such as "&lt;", are supported.
     * For additional entities, please use the numeric equivalents.
     * For example, the space character is &amp;#32.
     * @param i_chars A char array containing an entity name.
     * @param i_first The beginning index of the name in the array.
     * @param i_len   The index just past the end of the name.
     */
    private static final char entityNameToChar(char[] i_chars, int i_first, int i_len) {
        try {
            // i_len is exclusive. An i_len below i_first makes the array size negative, and the
            // catch turns that into a space.
            char[] entityName = new char[i_len - i_first];
            System.arraycopy(i_chars, i_first, entityName, 0, i_len - i_first);
            int hash = 0;
            // The name is matched by its TextUtil.hashString value, not by its text, so any name
            // hashing to a listed value maps to that char. Names with no match give a space (32).
            return (hash = TextUtil.hashString(new String(entityName), true)) == -333229056 ? (char) 32 : hash == 465214819 ? (char) 38 : hash == -331280200 ? (char) 39 : hash == -318700250 ? (char) 34 : hash == 465031675 ? (char) 45 : hash == 3165387 ? (char) 60 : hash == 3165376 ? (char) 62 : hash == -360358626 ? (char) 169 : hash == 1856503290 ? (char) 161 : hash == -318685847 ? (char) 162 : hash == 1110986671 ? (char) 163 : hash == 1366060344 ? (char) 164 : hash == 464844633 ? (char) 165 : hash == 1619677828 ? (char) 166 : hash == -318766664 ? (char) 167 : hash == 464781379 ? (char) 168 : hash == -361907004 ? (char) 170 : hash == 2099417131 ? (char) 171 : hash == 465311414 ? (char) 172 : hash == 464997327 ? (char) 174 : hash == -323668600 ? (char) 175 : hash == 464997337 ? (char) 176 : hash == 708316400 ? (char) 177 : hash == -122800879 ? (char) 178 : hash == -124617490 ? (char) 179 : hash == 677257813 ? (char) 180 : hash == 2076902013 ? (char) 181 : hash == -384346531 ? (char) 182 : hash == -1914574858 ? (char) 183 : hash == 1841881654 ? (char) 184 : hash == -129582892 ? (char) 185 : hash == -399614127 ? (char) 186 : hash == 2099417141 ? (char) 187 : hash == -403675734 ? (char) 188 : hash == -214497704 ? (char) 189 : hash == -918238940 ? (char) 190 : hash == -421138264 ? (char) 191 : hash == 1541130919 ? (char) 192 : hash == 772650638 ? (char) 193 : hash == 55082109 ? (char) 194 : hash == -2126941032 ? (char) 195 : hash == -396614088 ? (char) 196 : hash == -2133797354 ? (char) 197 : hash == -2135528737 ? (char) 198 : hash == 173663553 ? (char) 199 : hash == 1541130915 ? (char) 200 : hash == 772650634 ? (char) 201 : hash == 55082105 ? (char) 202 : hash == -396614084 ? (char) 203 : hash == 1541130927 ? (char) 204 : hash == 772650630 ? (char) 205 : hash == 55082101 ? (char) 206 : hash == -396614096 ? (char) 207 : hash == 465381792 ? (char) 208 : hash == -2126941033 ? (char) 209 : hash == 1541130921 ? (char) 210 : hash == 772650624 ? (char) 211 : hash == 55082099 ? (char) 212 : hash == -2126941034 ? (char) 213 : hash == -396614090 ? (char) 214 : hash == -1423974317 ? (char) 215 : hash == -464408523 ? (char) 216 : hash == 1541130931 ? (char) 217 : hash == 772650650 ? (char) 218 : hash == 55082089 ? (char) 219 : hash == -396614100 ? (char) 220 : hash == 772650646 ? (char) 221 : hash == 521715398 ? (char) 222 : hash == -2135531780 ? (char) 223 : hash == 1541130887 ? (char) 224 : hash == 772650670 ? (char) 225 : hash == 55082077 ? (char) 226 : hash == -2126941000 ? (char) 227 : hash == -396614120 ? (char) 228 : hash == -2133797322 ? (char) 229 : hash == -2135533473 ? (char) 230 : hash == 173663585 ? (char) 231 : hash == 1541130883 ? (char) 232 : hash == 772650666 ? (char) 233 : hash == 55082073 ? (char) 234 : hash == -396614116 ? (char) 235 : hash == 1541130895 ? (char) 236 : hash == 772650662 ? (char) 237 : hash == 55082069 ? (char) 238 : hash == -396614128 ? (char) 239 : hash == 464713920 ? (char) 240 : hash == -2126941001 ? (char) 241 : hash == 1541130889 ? (char) 242 : hash == 772650656 ? (char) 243 : hash == 55082067 ? (char) 244 : hash == -2126941002 ? (char) 245 : hash == -396614122 ? (char) 246 : hash == -2139038002 ? (char) 247 : hash == -464408555 ? (char) 248 : hash == 1541130899 ? (char) 249 : hash == 772650682 ? (char) 250 : hash == 55082057 ? (char) 251 : hash == -396614132 ? (char) 252 : hash == 772650678 ? (char) 253 : hash == -1029591898 ? (char) 254 : hash == -396614144 ? (char) 255 : hash == -2135528751 ? (char) 338 : hash == -2135533487 ? (char) 339 : hash == 1420590599 ? (char) 352 : hash == 1420590631 ? (char) 353 : hash == -396614112 ? (char) 376 : hash == -362055378 ? (char) 402 : hash == -379452332 ? (char) 710 : hash == 628315235 ? (char) 732 : hash == -645692891 ? (char) 913 : hash == -384285071 ? (char) 914 : hash == -628363966 ? (char) 915 : hash == -655183069 ? (char) 916 : hash == 1405642971 ? (char) 917 : hash == -384285079 ? (char) 918 : hash == 464865217 ? (char) 919 : hash == -655333867 ? (char) 920 : hash == -384283720 ? (char) 921 : hash == -669714192 ? (char) 922 : hash == 1141364600 ? (char) 923 : hash == 3165273 ? (char) 924 : hash == 3165274 ? (char) 925 : hash == 3161176 ? (char) 926 : hash == -1622778268 ? (char) 927 : hash == 3161168 ? (char) 928 : hash == 464796604 ? (char) 929 : hash == -628226064 ? (char) 931 : hash == 465299323 ? (char) 932 : hash == 1405642955 ? (char) 933 : hash == 464695272 ? (char) 934 : hash == 464695291 ? (char) 935 : hash == 464696921 ? (char) 936 : hash == -599164192 ? (char) 937 : hash == -645692923 ? (char) 945 : hash == -384285103 ? (char) 946 : hash == -628363934 ? (char) 947 : hash == -655183101 ? (char) 948 : hash == 1405643003 ? (char) 949 : hash == -384285111 ? (char) 950 : hash == 464865249 ? (char) 951 : hash == -655333835 ? (char) 952 : hash == -384283752 ? (char) 953 : hash == -669714224 ? (char) 954 : hash == 1141364568 ? (char) 955 : hash == 3165305 ? (char) 956 : hash == 3165306 ? (char) 957 : hash == 3161208 ? (char) 958 : hash == -1622778300 ? (char) 959 : hash == 3161200 ? (char) 960 : hash == 464796572 ? (char) 961 : hash == -1725907308 ? (char) 962 : hash == -628226096 ? (char) 963 : hash == 465299291 ? (char) 964 : hash == 1405642987 ? (char) 965 : hash == 464695240 ? (char) 966 : hash == 464695259 ? (char) 967 : hash == 464696953 ? (char) 968 : hash == -599164224 ? (char) 969 : hash == 129178104 ? (char) 977 : hash == 431726048 ? (char) 978 : hash == 465343836 ? (char) 982 : hash == -333229497 ? (char) 8194 : hash == -333229590 ? (char) 8195 : hash == 1904056335 ? (char) 8201 : hash == -401365156 ? (char) 8204 : hash == 464747824 ? (char) 8205 : hash == 464764406 ? (char) 8206 : hash == 464759826 ? (char) 8207 : hash == 347449211 ? (char) 8211 : hash == 347449208 ? (char) 8212 : hash == 2099415121 ? (char) 8216 : hash == 2099415119 ? (char) 8217 : hash == 2099417257 ? (char) 8218 : hash == 2099416324 ? (char) 8220 : hash == 2099416346 ? (char) 8221 : hash == 2099416330 ? (char) 8222 : hash == -1222331843 ? (char) 8224 : hash == -1222331875 ? (char) 8225 : hash == -396596330 ? (char) 8226 : hash == -1591218863 ? (char) 8230 : hash == 200457816 ? (char) 8240 : hash == 655039500 ? (char) 8242 : hash == 655039532 ? (char) 8243 : hash == -623325776 ? (char) 8249 : hash == -623325778 ? (char) 8250 : hash == 658257844 ? (char) 8254 : hash == 1807272913 ? (char) 8260 : hash == -394913206 ? (char) 8364 : hash == -1298561565 ? (char) 8472 : hash == 636178966 ? (char) 8465 : hash == -396341857 ? (char) 8476 : hash == 628064039 ? (char) 8482 : hash == 1653644094 ? (char) 8501 : hash == -323282604 ? (char) 8592 : hash == -323282611 ? (char) 8593 : hash == -323282614 ? (char) 8594 : hash == -323282596 ? (char) 8595 : hash == -323282608 ? (char) 8596 : hash == -277904099 ? (char) 8629 : hash == -323287372 ? (char) 8656 : hash == -323287379 ? (char) 8657 : hash == -323287382 ? (char) 8658 : hash == -323287364 ? (char) 8659 : hash == -323287376 ? (char) 8660 : hash == -1654212763 ? (char) 8704 : hash == -318417894 ? (char) 8706 : hash == 435294960 ? (char) 8707 : hash == -1417597314 ? (char) 8709 : hash == -629824113 ? (char) 8711 : hash == -387047876 ? (char) 8712 : hash == -1061612989 ? (char) 8713 : hash == 3161198 ? (char) 8715 : hash == -372286274 ? (char) 8719 : hash == 464763592 ? (char) 8721 : hash == -1370303023 ? (char) 8722 : hash == -412105887 ? (char) 8727 : hash == 86967924 ? (char) 8730 : hash == -332962662 ? (char) 8733 : hash == -1061917551 ? (char) 8734 : hash == 464995597 ? (char) 8736 : hash == 464947002 ? (char) 8743 : hash == 3165166 ? (char) 8744 : hash == 465215277 ? (char) 8745 : hash == 465213449 ? (char) 8746 : hash == 465311490 ? (char) 8747 : hash == -519829635 ? (char) 8756 : hash == 464760652 ? (char) 8764 : hash == -365125414 ? (char) 8773 : hash == -1690890249 ? (char) 8776 : hash == 3162762 ? (char) 8800 : hash == 1096458939 ? (char) 8801 : hash == 3162760 ? (char) 8804 : hash == 3162755 ? (char) 8805 : hash == 464911071 ? (char) 8834 : hash == 465213465 ? (char) 8835 : hash == -377549213 ? (char) 8836 : hash == -375454730 ? (char) 8838 : hash == -375153448 ? (char) 8839 : hash == -1370337846 ? (char) 8853 : hash == 1129172934 ? (char) 8855 : hash == -333178918 ? (char) 8869 : hash == -318698105 ? (char) 8901 : hash == 1841893342 ? (char) 8968 : hash == 1841893312 ? (char) 8969 : hash == -451522095 ? (char) 8970 : hash == -451522097 ? (char) 8971 : hash == -365124069 ? (char) 9001 : hash == -365124091 ? (char) 9002 : hash == 465075870 ? (char) 9674 : hash == 1106731261 ? (char) 9824 : hash == -1422127842 ? (char) 9827 : hash == -646322922 ? (char) 9829 : hash == -1448236969 ? (char) 9830 : (char) 32;
        } catch (Throwable e) {
            // Any failure during lookup also yields a space.
            return (char) 32;
        }
    }

}
