/**
 * Style state carried through layout. copyFrom skips the border widths and colours, so a fresh
 * copy starts those at zero.
 */
final class RenderState {

    int underline;
    int bold;
    int backgroundColor;
    int textColor;
    int fontSize;
    private int flagsA;
    int italic;
    int padTop;
    int padRight;
    int padBottom;
    int marginX;
    int marginY;
    int alignMode;
    int borderLeft;
    int borderLeftColor;
    int borderLeftStyle;
    int borderRight;
    int borderRightColor;
    int borderRightStyle;
    int borderTop;
    int borderTopColor;
    int borderTopStyle;
    int borderBottom;
    int borderBottomColor;
    int borderBottomStyle;
    private int flagsB;
    int boundX;
    int boundY;
    int scrollA;
    int scrollB;
    private int flagsC;
    private int flagsD;
    int prevColor;
    int prevFont;
    int tabIndex;
    private int flagsE;
    /** The hash of a style sheet's text-align, which a paragraph takes as its align attribute. */
    int align;
    byte mode;
    String fontFace;
    Object data;
    boolean hidden;
    protected boolean dirty;
    Sprite backgroundImage;

    protected RenderState() {
        setColor(GameCanvas.defaultColor);
    }

    private RenderState(RenderState other) {
        copyFrom(other);
    }

    /**
     * dirty is set only when rgb differs from the default. Without a game canvas, textColor
     * falls back to 0x252525. The four border colours all take textColor.
     */
    protected final void setColor(int rgb) {
        mode = 116; // 't'
        backgroundColor = rgb;
        dirty = (rgb != GameCanvas.defaultColor);
        textColor = (TSunami.gameCanvas == null) ? 0x252525 : GameCanvas.resolveColor();
        alignMode = (GameCanvas.alignFlag == 0) ? 0 : 2;
        prevFont = -1;
        prevColor = -1;
        borderBottomColor = textColor;
        borderTopColor = textColor;
        borderRightColor = textColor;
        borderLeftColor = textColor;
    }

    protected final void copyFrom(RenderState other) {
        backgroundImage = other.backgroundImage;
        mode = other.mode;
        underline = other.underline;
        textColor = other.textColor;
        backgroundColor = other.backgroundColor;
        bold = other.bold;
        fontSize = other.fontSize;
        flagsA = other.flagsA;
        italic = other.italic;
        padTop = other.padTop;
        fontFace = other.fontFace;
        padRight = other.padRight;
        padBottom = other.padBottom;
        marginX = other.marginX;
        marginY = other.marginY;
        data = other.data;
        alignMode = other.alignMode;
        flagsB = other.flagsB;
        boundY = other.boundY;
        boundX = other.boundX;
        scrollA = other.scrollA;
        scrollB = other.scrollB;
        flagsC = other.flagsC;
        flagsD = other.flagsD;
        dirty = other.dirty;
        prevColor = other.prevColor;
        prevFont = other.prevFont;
        hidden = other.hidden;
        borderLeftStyle = other.borderLeftStyle;
        borderRightStyle = other.borderRightStyle;
        borderTopStyle = other.borderTopStyle;
        borderBottomStyle = other.borderBottomStyle;
        tabIndex = other.tabIndex;
        flagsE = other.flagsE;
        align = other.align;
    }

    /**
     * Object fields such as backgroundImage, fontFace and data end up referring to the same
     * objects as in this state.
     */
    protected final Object copy() {
        return new RenderState(this);
    }

    /**
     * A failure leaves backgroundImage unchanged, as does an empty resolved URL. Black is swapped
     * for the default colour before fetching.
     */
    protected final void loadBackgroundImage(String basePath, String src) {
        try {
            String url = TextUtil.resolveUrl(basePath, src);
            if (url.length() > 0) {
                int color = backgroundColor == GameCanvas.blackColor ? GameCanvas.defaultColor : backgroundColor;
                backgroundImage = ImageLoader.fetchImage(basePath, url, color, textColor, 0, 0);
            }
        } catch (Throwable e) {
        }
    }

    protected final void shiftUnderline(int delta) {
        underline += delta;
    }

    protected final void shiftBold(int delta) {
        bold += delta;
    }

    protected final void shiftPadTop(int delta) {
        padTop += delta;
    }

    protected final void shiftItalic(int delta) {
        italic += delta;
    }

    protected final void shiftPadRight(int delta) {
        padRight += delta;
    }

    protected final void shiftFontSize(int delta) {
        fontSize += delta;
    }

    protected final void shiftFlagsB(int delta) {
        flagsB += delta;
    }

    protected final void shiftScrollA(int delta) {
        scrollA += delta;
    }

    protected final void shiftFlagsC(int delta) {
        flagsC += delta;
    }

    protected final void shiftFlagsD(int delta) {
        flagsD += delta;
    }

    /** Counts the open nowrap paragraphs. */
    protected final void shiftNoWrap(int delta) {
        flagsA += delta;
    }

    protected final int swapTextColor(int newColor) {
        int old = textColor;
        textColor = newColor;
        return old;
    }

    /**
     * Unlike swapTextColor, this always sets dirty, even when the value is unchanged.
     */
    protected final int swapBackgroundColor(int newColor) {
        int old = backgroundColor;
        backgroundColor = newColor;
        dirty = true;
        return old;
    }

    /**
     * One value goes into all four border styles. For the one special style, any border width
     * that is zero becomes 1; other styles leave the widths as they are.
     */
    protected final void setBorderStyle(int borderStyle) {
        borderBottomStyle = borderStyle;
        borderTopStyle = borderStyle;
        borderLeftStyle = borderStyle;
        borderRightStyle = borderStyle;
        if (borderStyle == 0x4342C404) {
            if (borderLeft == 0) {
                borderLeft = 1;
            }
            if (borderRight == 0) {
                borderRight = 1;
            }
            if (borderTop == 0) {
                borderTop = 1;
            }
            if (borderBottom == 0) {
                borderBottom = 1;
            }
        }
    }
}
