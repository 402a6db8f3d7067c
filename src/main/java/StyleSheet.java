import java.util.Vector;

/**
 * A CSS style sheet: the text of a linked sheet, of a style element, or "tag {inline}" for a
 * style attribute. The rules are parsed once in the constructor and applied per element by
 * apply, in the order they appear. Selectors are a type, .class, #id or a compound of these
 * ("p.note", "div#top", "*"), separated by commas. A selector with a combinator, a pseudo-class
 * or an attribute test ("div p", "a:link", "input[type]") never matches. At-rules are skipped.
 */
final class StyleSheet {

    /** Hash of the attribute name "class". */
    private static final int CLASS_HASH = TextUtil.hashString("class");

    /** Hash of the attribute name "id". */
    private static final int ID_HASH = 3162910;

    /** The sixteen HTML colour names and their values. */
    private static final String[] COLOR_NAMES = { "black", "silver", "gray", "white", "maroon",
            "red", "purple", "fuchsia", "green", "lime", "olive", "yellow", "navy", "blue", "teal",
            "aqua" };
    private static final int[] COLOR_VALUES = { 0x000000, 0xC0C0C0, 0x808080, 0xFFFFFF, 0x800000,
            0xFF0000, 0x800080, 0xFF00FF, 0x008000, 0x00FF00, 0x808000, 0xFFFF00, 0x000080,
            0x0000FF, 0x008080, 0x00FFFF };

    /** Against this URL the url(...) of a background image is resolved. */
    private String baseUrl;

    /**
     * One entry per simple selector: [0] the tag name or null for any, [1] the id or null, then
     * the class names the element must all carry.
     */
    private Vector selectors;

    /**
     * Parallel to selectors: the rule's declarations as property/value pairs, property lower
     * case. The selectors of one comma list share the same array.
     */
    private Vector declarations;

    /**
     * The renderer is not kept: rules change only the style, and never open a container.
     */
    protected StyleSheet(String baseUrl, byte[] css, PageRenderer renderer) {
        this.baseUrl = baseUrl;
        this.selectors = new Vector();
        this.declarations = new Vector();
        parseRules(stripComments(new String(css)));
    }

    /**
     * Applies every rule that matches element to style. Returns 2 when style changed and 0
     * otherwise, for the flags of enterElement.
     */
    protected final int apply(RenderState style, ParsedNode element) {
        int flags = 0;
        int count = selectors.size();
        if (count == 0) {
            return 0;
        }
        String tag = element.getText();
        String id = element.getAttributeValue(ID_HASH);
        String classes = element.getAttributeValue(CLASS_HASH);
        for (int i = 0; i < count; i++) {
            if (matches((String[]) selectors.elementAt(i), tag, id, classes)) {
                flags |= applyDeclarations(style, (String[]) declarations.elementAt(i));
            }
        }
        return flags;
    }

    /**
     * Parses a colour: "#rrggbb", "#rgb", the same without '#', "rgb(r, g, b)" with numbers or
     * percentages, or one of the sixteen HTML colour names. Returns 0xRRGGBB, or -1 for null
     * and anything else. "#f80" gives 0xFF8800 and "008000" gives 0x008000.
     */
    protected static int parseColor(String value) {
        if (value == null) {
            return -1;
        }
        String v = value.trim().toLowerCase();
        for (int i = 0; i < COLOR_NAMES.length; i++) {
            if (COLOR_NAMES[i].equals(v)) {
                return COLOR_VALUES[i];
            }
        }
        if (v.startsWith("rgb(") && v.endsWith(")")) {
            return parseRgb(v.substring(4, v.length() - 1));
        }
        if (v.startsWith("#")) {
            v = v.substring(1);
        }
        int len = v.length();
        if (len == 0 || len > 6) {
            return -1;
        }
        int rgb = 0;
        for (int i = 0; i < len; i++) {
            int d = Character.digit(v.charAt(i), 16);
            if (d < 0) {
                return -1;
            }
            rgb = (rgb << 4) | d;
        }
        if (len == 3) {
            // Each digit is doubled: f80 → ff8800.
            rgb = (((rgb >> 8) & 15) * 17 << 16) | (((rgb >> 4) & 15) * 17 << 8) | ((rgb & 15) * 17);
        }
        return rgb;
    }

    /**
     * Parses a length: "N" and "Npx" give N, "N%" gives reference * N / 100, and "Nem" gives N
     * times the font size of style (12 + style.fontSize, the size the layout asks for). N may
     * have a fraction ("1.5em"). Returns -1 for null, a negative value or an unknown unit.
     */
    protected static int parseLength(String value, RenderState style, int reference) {
        if (value == null) {
            return -1;
        }
        String v = value.trim().toLowerCase();
        int len = v.length();
        int i = 0;
        // The number in hundredths: "1.5" gives 150.
        int hundredths = 0;
        boolean digits = false;
        int d;
        while (i < len && (d = Character.digit(v.charAt(i), 10)) >= 0) {
            hundredths = hundredths * 10 + d;
            digits = true;
            i++;
        }
        hundredths *= 100;
        if (i < len && v.charAt(i) == '.') {
            i++;
            int scale = 10;
            while (i < len && (d = Character.digit(v.charAt(i), 10)) >= 0) {
                hundredths += d * scale;
                scale /= 10;
                digits = true;
                i++;
            }
        }
        if (!digits) {
            return -1;
        }
        String unit = v.substring(i).trim();
        if (unit.length() == 0 || unit.equals("px")) {
            return hundredths / 100;
        }
        if (unit.equals("%")) {
            return reference * hundredths / 10000;
        }
        if (unit.equals("em")) {
            return (12 + style.fontSize) * hundredths / 100;
        }
        return -1;
    }

    /**
     * Parses "r, g, b": each part a whole number 0 to 255 (larger is taken as 255) or a whole
     * percentage. Returns -1 when a part is missing or not such a number.
     */
    private static int parseRgb(String parts) {
        int rgb = 0;
        int from = 0;
        for (int n = 0; n < 3; n++) {
            int comma = parts.indexOf(',', from);
            if (comma == -1) {
                if (n < 2) {
                    return -1;
                }
                comma = parts.length();
            }
            String part = parts.substring(from, comma).trim();
            boolean percent = part.endsWith("%");
            if (percent) {
                part = part.substring(0, part.length() - 1).trim();
            }
            if (part.length() == 0) {
                return -1;
            }
            int c = 0;
            for (int i = 0; i < part.length(); i++) {
                int d = Character.digit(part.charAt(i), 10);
                if (d < 0) {
                    return -1;
                }
                if (c < 25500) {
                    c = c * 10 + d;
                }
            }
            if (percent) {
                c = c * 255 / 100;
            }
            if (c > 255) {
                c = 255;
            }
            rgb = (rgb << 8) | c;
            from = comma + 1;
        }
        return rgb;
    }

    /**
     * Removes comments and the HTML comment marks that hide a style element's text from old
     * browsers.
     */
    private static String stripComments(String css) {
        StringBuffer out = new StringBuffer(css.length());
        int pos = 0;
        int len = css.length();
        while (pos < len) {
            int start = css.indexOf("/*", pos);
            if (start == -1) {
                out.append(css.substring(pos));
                break;
            }
            out.append(css.substring(pos, start));
            int end = css.indexOf("*/", start + 2);
            if (end == -1) {
                break;
            }
            pos = end + 2;
            // A comment separates like white space: "a/**/b" stays two words.
            out.append(' ');
        }
        String s = out.toString();
        int mark;
        while ((mark = s.indexOf("<!--")) != -1) {
            s = s.substring(0, mark) + s.substring(mark + 4);
        }
        while ((mark = s.indexOf("-->")) != -1) {
            s = s.substring(0, mark) + s.substring(mark + 3);
        }
        return s;
    }

    /**
     * Reads "selectors { declarations }" rules into selectors and declarations. Statements
     * ending in ';' before a rule (@import, @charset) are dropped, and a block at-rule (@media,
     * @font-face) is skipped with everything nested in it.
     */
    private void parseRules(String css) {
        int pos = 0;
        int len = css.length();
        while (pos < len) {
            int open = css.indexOf('{', pos);
            if (open == -1) {
                return;
            }
            String prelude = css.substring(pos, open);
            int semi = prelude.lastIndexOf(';');
            if (semi != -1) {
                prelude = prelude.substring(semi + 1);
            }
            prelude = prelude.trim();
            if (prelude.startsWith("@")) {
                // Skips to the brace that closes this block.
                int depth = 1;
                pos = open + 1;
                while (pos < len && depth > 0) {
                    char c = css.charAt(pos);
                    if (c == '{') {
                        depth++;
                    } else if (c == '}') {
                        depth--;
                    }
                    pos++;
                }
                continue;
            }
            int close = css.indexOf('}', open + 1);
            if (close == -1) {
                close = len;
            }
            String[] decls = parseDeclarations(css.substring(open + 1, close));
            pos = close + 1;
            if (decls.length == 0) {
                continue;
            }
            int from = 0;
            while (from <= prelude.length()) {
                int comma = prelude.indexOf(',', from);
                if (comma == -1) {
                    comma = prelude.length();
                }
                String[] selector = parseSelector(prelude.substring(from, comma).trim());
                if (selector != null) {
                    selectors.addElement(selector);
                    declarations.addElement(decls);
                }
                from = comma + 1;
            }
        }
    }

    /**
     * Splits "prop: value; ..." into property/value pairs. Properties are lower-cased, values
     * trimmed and stripped of "!important". Parts without ':' or with an empty side are dropped.
     */
    private static String[] parseDeclarations(String block) {
        Vector pairs = new Vector();
        int from = 0;
        int len = block.length();
        while (from < len) {
            int semi = block.indexOf(';', from);
            if (semi == -1) {
                semi = len;
            }
            String decl = block.substring(from, semi);
            from = semi + 1;
            int colon = decl.indexOf(':');
            if (colon == -1) {
                continue;
            }
            String prop = decl.substring(0, colon).trim().toLowerCase();
            String value = decl.substring(colon + 1).trim();
            int bang = value.indexOf('!');
            if (bang != -1) {
                value = value.substring(0, bang).trim();
            }
            if (prop.length() > 0 && value.length() > 0) {
                pairs.addElement(prop);
                pairs.addElement(value);
            }
        }
        String[] result = new String[pairs.size()];
        pairs.copyInto(result);
        return result;
    }

    /**
     * Turns "tag.class#id" into {tag, id, class...}. "*" and a missing tag give a null tag.
     * Returns null for an empty selector and for one this class cannot match (combinators,
     * pseudo-classes, attribute tests).
     */
    private static String[] parseSelector(String text) {
        int len = text.length();
        if (len == 0) {
            return null;
        }
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c <= ' ' || c == '>' || c == '+' || c == '~' || c == ':' || c == '[') {
                return null;
            }
        }
        Vector parts = new Vector();
        String tag = null;
        String id = null;
        int pos = 0;
        // kind is the character before the current name: 0 for the tag, '.' or '#'.
        char kind = 0;
        while (pos <= len) {
            int end = pos;
            while (end < len && text.charAt(end) != '.' && text.charAt(end) != '#') {
                end++;
            }
            String name = text.substring(pos, end);
            if (kind == 0) {
                if (name.length() > 0 && !name.equals("*")) {
                    tag = name.toLowerCase();
                }
            } else if (name.length() == 0) {
                return null;
            } else if (kind == '#') {
                id = name;
            } else {
                parts.addElement(name);
            }
            if (end == len) {
                break;
            }
            kind = text.charAt(end);
            pos = end + 1;
        }
        String[] selector = new String[2 + parts.size()];
        selector[0] = tag;
        selector[1] = id;
        for (int i = 0; i < parts.size(); i++) {
            selector[2 + i] = (String) parts.elementAt(i);
        }
        return selector;
    }

    /** Tag names compare lower case; ids and classes keep their case. */
    private static boolean matches(String[] selector, String tag, String id, String classes) {
        if (selector[0] != null && !selector[0].equals(tag)) {
            return false;
        }
        if (selector[1] != null && !selector[1].equals(id)) {
            return false;
        }
        for (int i = 2; i < selector.length; i++) {
            if (!hasClass(classes, selector[i])) {
                return false;
            }
        }
        return true;
    }

    /** True when name is one of the white-space separated words of classes. */
    private static boolean hasClass(String classes, String name) {
        if (classes == null) {
            return false;
        }
        int len = classes.length();
        int from = 0;
        int idx;
        while ((idx = classes.indexOf(name, from)) != -1) {
            int end = idx + name.length();
            if ((idx == 0 || classes.charAt(idx - 1) <= ' ') && (end == len || classes.charAt(end) <= ' ')) {
                return true;
            }
            from = idx + 1;
        }
        return false;
    }

    /**
     * Applies one rule's declarations. Returns 2 when style changed. Bold, italic and underline
     * are the counters the layout reads: on sets them to at least 1,
     * off sets them to 0. font-size sets fontSize, the size step added to the 12 px base font.
     * text-align: center sets align, which a paragraph takes as its align attribute.
     */
    private int applyDeclarations(RenderState style, String[] decls) {
        int flags = 0;
        for (int i = 0; i < decls.length; i += 2) {
            String prop = decls[i];
            String value = decls[i + 1];
            String lower = value.toLowerCase();
            int c;
            if (prop.equals("color")) {
                if ((c = parseColor(value)) != -1) {
                    style.swapTextColor(c);
                    flags = 2;
                }
            } else if (prop.equals("background-color")) {
                if ((c = parseColor(value)) != -1) {
                    style.swapBackgroundColor(c);
                    flags = 2;
                }
            } else if (prop.equals("background-image")) {
                if (applyImage(style, value)) {
                    flags = 2;
                }
            } else if (prop.equals("background")) {
                // Shorthand: a url(...) part is the image; an rgb(...), a '#' word or a colour name
                // is the colour. Bare numbers are positions here, not colours.
                if (applyImage(style, value)) {
                    flags = 2;
                }
                if ((c = shorthandColor(lower)) != -1) {
                    style.swapBackgroundColor(c);
                    flags = 2;
                }
            } else if (prop.equals("font-weight")) {
                if (lower.equals("bold") || lower.equals("bolder") || lower.equals("600")
                        || lower.equals("700") || lower.equals("800") || lower.equals("900")) {
                    if (style.bold <= 0) {
                        style.shiftBold(1 - style.bold);
                    }
                    flags = 2;
                } else if (lower.equals("normal") || lower.equals("lighter") || lower.equals("400")) {
                    style.shiftBold(-style.bold);
                    flags = 2;
                }
            } else if (prop.equals("font-style")) {
                if (lower.equals("italic") || lower.equals("oblique")) {
                    if (style.italic <= 0) {
                        style.shiftItalic(1 - style.italic);
                    }
                    flags = 2;
                } else if (lower.equals("normal")) {
                    style.shiftItalic(-style.italic);
                    flags = 2;
                }
            } else if (prop.equals("text-decoration")) {
                if (lower.indexOf("underline") != -1) {
                    if (style.underline <= 0) {
                        style.shiftUnderline(1 - style.underline);
                    }
                    flags = 2;
                } else if (lower.equals("none")) {
                    style.shiftUnderline(-style.underline);
                    flags = 2;
                }
            } else if (prop.equals("text-align")) {
                if (lower.equals("center")) {
                    style.align = TextUtil.hashString(lower);
                    flags = 2;
                }
            } else if (prop.equals("font-size")) {
                int indent = fontSizeIndent(lower, style);
                if (indent != Integer.MIN_VALUE) {
                    style.shiftFontSize(indent - style.fontSize);
                    flags = 2;
                }
            }
        }
        return flags;
    }

    /**
     * The indent for a font-size value: the keywords xx-small to xx-large give -3 to 3 (as font
     * sizes 1 to 7 do), smaller and larger one step from the current fontSize, and a length its
     * size in pixels minus 12 (percentages and em of the current size). Integer.MIN_VALUE when
     * the value is not understood.
     */
    private static int fontSizeIndent(String value, RenderState style) {
        String[] keywords = { "xx-small", "x-small", "small", "medium", "large", "x-large", "xx-large" };
        for (int i = 0; i < keywords.length; i++) {
            if (keywords[i].equals(value)) {
                return i - 3;
            }
        }
        if (value.equals("smaller")) {
            return style.fontSize - 1;
        }
        if (value.equals("larger")) {
            return style.fontSize + 1;
        }
        int px = parseLength(value, style, 12 + style.fontSize);
        if (px > 0) {
            return px - 12;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * The colour in a background shorthand value (lower case), or -1: an rgb(...) part, or the
     * first word that starts with '#' or is a colour name.
     */
    private static int shorthandColor(String value) {
        int start = value.indexOf("rgb(");
        if (start != -1) {
            int end = value.indexOf(')', start);
            if (end != -1) {
                return parseColor(value.substring(start, end + 1));
            }
        }
        int from = 0;
        int len = value.length();
        while (from < len) {
            int end = value.indexOf(' ', from);
            if (end == -1) {
                end = len;
            }
            String word = value.substring(from, end);
            from = end + 1;
            if (word.startsWith("#")) {
                return parseColor(word);
            }
            for (int i = 0; i < COLOR_NAMES.length; i++) {
                if (COLOR_NAMES[i].equals(word)) {
                    return COLOR_VALUES[i];
                }
            }
        }
        return -1;
    }

    /**
     * Loads the image of a "url(...)" in value, quoted or not, into style.backgroundImage. Returns
     * false when value holds no url(...).
     */
    private boolean applyImage(RenderState style, String value) {
        int start = value.toLowerCase().indexOf("url(");
        if (start == -1) {
            return false;
        }
        int end = value.indexOf(')', start + 4);
        if (end == -1) {
            end = value.length();
        }
        String url = value.substring(start + 4, end).trim();
        if (url.length() > 1 && (url.charAt(0) == '"' || url.charAt(0) == '\'')
                && url.charAt(url.length() - 1) == url.charAt(0)) {
            url = url.substring(1, url.length() - 1);
        }
        if (url.length() == 0) {
            return false;
        }
        style.loadBackgroundImage(baseUrl, url);
        return true;
    }
}
