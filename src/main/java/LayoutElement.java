/*
 * Lays out a string as wrapped lines and paints it, keeping one box per line in content
 * coordinates: a growable Point array where only the first boxCount entries are live. layoutText
 * measures characters against a LayoutContext cursor, records where each line ends in lineEnds and
 * adds a box per line. paintText, hitTest, isLineVisible, paintBorders and computeBounds read
 * those boxes and shift them by the view's left, top and scroll depth. The root FrameHandler and
 * the forced and active flags are found by walking parent links. paintText draws nothing until
 * layoutText has filled lineEnds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class LayoutElement implements Resolver {
    
    /**
     * Compared by findById against the id being searched for.
     */
    protected int nodeId;

    protected boolean loading;

    /**
     * Unexpanded source text; resolveText derives text from it, and layoutText cuts a copy of it
     * under an IconAlertScreen parent.
     */
    private String rawText;

    /**
     * When set, layoutText moves the cursor to a fresh line after the text, and appendText adds a
     * newline.
     */
    private boolean endsWithNewline;

    private boolean selected;

    /**
     * Set only by force(); isForced also reports true when any ancestor is forced.
     */
    private boolean forced;

    /**
     * Taken from baseStyle.copy() in the constructor; layout and painting read font, colour,
     * padding and border fields from it.
     */
    protected RenderState style;

    private String text;
    
    protected ComponentGroup parent;
    
    /**
     * A zero index passed to the constructor is replaced with the next negative value from
     * nextAutoIndex.
     */
    protected int index;
    
    /**
     * Per-line rectangles in content coordinates; slots at or past boxCount keep their old Point
     * objects so addBox can reuse them.
     */
    protected Point[] boxes;
    protected int boxCount;
    
    private boolean active;

    /**
     * Line height used for boxes: the font height plus style.alignMode, set in layoutText.
     */
    private int baseline;

    /**
     * Shared across all instances and decremented before each use, so automatic indices run -1,
     * -2, -3 and so on.
     */
    private static int nextAutoIndex = 0;

    /**
     * Integer offsets, one per laid-out line: line i of the text ends at entry i, and paintText
     * cuts the text at these offsets.
     */
    protected Vector lineEnds;

    /**
     * Result of computeBounds; clearBoxes drops it.
     */
    private Point cachedBounds;

    /**
     * Edge selectors for fillPattern. The left edge is 0.
     */
    private static int EDGE_RIGHT = 1;
    private static int EDGE_BOTTOM = 2;
    private static int EDGE_TOP = 3;

    /**
     * Set by layoutText; while true, paintText rebuilds wrappedLines and computeBounds recomputes
     * its result.
     */
    protected boolean layoutDirty;

    /**
     * Line strings cut from the text at the lineEnds offsets, reused while layoutDirty is false.
     */
    private String[] wrappedLines;

    /**
     * Starts with one empty box so boxes[0] exists before any layout. parent is assigned before
     * addBox, so addBox can already reach a root through it.
     */
    protected LayoutElement(String text, ComponentGroup parent, RenderState baseStyle, int index, int nodeId) {
        this.nodeId = nodeId;
        
        this.text = text;
        this.rawText = text;
        this.selected = false;
        // Example: with nextAutoIndex at 0, two elements built with index 0 get -1 and then -2.
        this.index = index == 0 ? --nextAutoIndex : index;
        this.parent = parent;
        this.style = (RenderState) (baseStyle.copy());
        boxes = new Point[3];
        addBox(0, 0, 0, 0);
    }
    
    protected final boolean endsWithNewline() {
        return this.endsWithNewline;
    }

    protected int getBaseline() {
        return this.baseline;
    }

    protected final void setBaseline(int baseline) {
        this.baseline = baseline;
    }

    protected final void setEndsWithNewline(boolean endsWithNewline) {
        this.endsWithNewline = endsWithNewline;
    }

    /**
     * Recurses up the parent chain and stops at the first forced element or at the top.
     */
    protected boolean isForced() {
        if (this.forced) {
            return true;
        }
        if (this.parent != null) {
            return this.parent.isForced();
        }
        return false;
    }

    protected final void force() {
        this.forced = true;
    }

    /**
     * Recurses up the parent chain like isForced, but on the active flag.
     */
    protected final boolean isActive() {
        if (this.active) {
            return true;
        }
        if (parent != null) {
            return parent.isActive();
        }
        return false;
    }

    protected final void setActive(boolean active) {
        this.active = active;
    }

    protected final boolean isSelected() {
        return selected;
    }
    
    protected final void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Passes the position straight to the parent; with no parent the change is dropped.
     */
    protected void propagateChange(int x, int y) {
        if (parent != null) {
            parent.propagateChange(x, y);
        }
    }

    protected String getText() {
        return this.text;
    }

    protected void setTextInternal(String text) {
        this.rawText = text;
        this.text = text;
    }

    public void setText(String text) {
        this.rawText = text;
        this.text = text;
    }

    protected String getCaption() {
        return this.text;
    }

    /**
     * Rebuilds text from rawText using the owning screen's variable expansion; the root must be
     * reachable and its owner must be a BrowserScreen, or the call throws.
     */
    protected void resolveText() {
        this.text = ((BrowserScreen) getRoot().owner).expandVariables(this.rawText, false);
    }
    
    public final BaseScreen getScreen() {
        return getRoot().owner;
    }

    /**
     * Offers the value to the root node's resolver first, then to the parent, and returns null on
     * every path. Code 29 re-enters resolve with a new value of code 12, then falls through to the
     * default.
     */
    public Object resolve(TaggedValue value) {
        if (getRoot() != null) {
            getRoot().owner.root.resolve(value);
        }
        if (this.parent != null && this.parent.resolve(value) != null) {
            return null;
        }
        switch(value.code) {
        case 29:
            resolve(new TaggedValue(12));
        default:
            return null;
        }
    }

    /**
     * Uses the current GameCanvas font; g is not read.
     */
    protected int measureWidth(Graphics g) {
        return GameCanvas.stringWidth(text);
    }

    /**
     * Only resets the live count, so the Point objects stay for reuse by addBox.
     */
    protected final void clearBoxes() {
        boxCount = 0;
        cachedBounds = null;
    }

    /**
     * When full, grows the array by two slots, for example from 3 to 5, copying the old entries.
     * Width is capped at the view width when a root is reachable. A slot that still holds an old
     * Point is updated in place.
     */
    protected final void addBox(int left, int top, int width, int height) {
        if (boxCount >= boxes.length) {
            Point[] old = boxes;
            boxes = new Point[(boxes.length + 2)];
            System.arraycopy(old, 0, boxes, 0, old.length);
        }
        if (getRoot() != null && width > getRoot().owner.owner.view.getWidth()) {
            width = getRoot().owner.owner.view.getWidth();
        }
        if (boxes[boxCount] == null) {
            boxes[boxCount] = new Point(left, top, width, height);
        } else {
            boxes[boxCount].set(left, top, width, height);
        }
        boxCount++;
    }

    /**
     * Turns screen coordinates into content coordinates, then tests each live box. Example: view
     * left 5, top 20 and depth 100 turn a touch at (15, 30) into (10, 110).
     */
    protected boolean hitTest(int x, int y) {
        x -= getRoot().owner.owner.view.getLeft();
        y -= getRoot().owner.owner.view.getTop() - getRoot().owner.owner.view.depth;
        for (int i = 0; i < boxCount; i++) {
            if (boxes[i].contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses this style's backgroundColor only when the style is dirty and the element is unfocused;
     * otherwise it asks the parent, and at the top it returns GameCanvas.defaultColor. target is
     * passed up unchanged and is not read here.
     */
    protected int resolveColor(boolean focused, LayoutElement target) {
        if (style.dirty && !focused) {
            return style.backgroundColor;
        }
        if (parent != null) {
            return parent.resolveColor(focused, target);
        }
        return GameCanvas.defaultColor;
    }

    /**
     * Returns null at the top of the chain; the many callers that dereference getRoot().owner need
     * the element to be attached to a root.
     */
    protected FrameHandler getRoot() {
        if (parent != null) {
            return parent.getRoot();
        }
        return null;
    }

    protected void setRoot(FrameHandler root) {
        if (parent != null) {
            parent.setRoot(root);
        }
    }

    /**
     * Wraps the text into lines no wider than requestedWidth, starting at the view cursor (peekX,
     * peekY), with left as the margin that a new line returns to. Each line adds a box and an end
     * offset and moves the view cursor. requestedWidth is raised to at least 7 px.
     */
    protected void layoutText(LayoutContext view, Graphics g, int left, int requestedWidth) {
        if (requestedWidth < 7) {
            requestedWidth = 7;
        }
        if (lineEnds == null) {
            lineEnds = new Vector(4);
        }
        clearBoxes();
        // Clears the previous run so that the entries of lineEnds and boxes line up by index for
        // this layout.
        lineEnds.setSize(0);
        layoutDirty = true;
        // Font choice: bit 1 from bold, bit 2 from italic, size 12 plus fontSize. paintText must
        // pick the same font, or measured widths won't match the drawn text.
        int fontType = 0;
        if (style.bold > 0) {
            fontType = 1;
        }
        if (style.italic > 0) {
            fontType += 2;
        }
        String fontName = style.fontFace;
        int fontSize = style.fontSize;
        if (fontType > 0 || fontSize != 0 || fontName != null) {
            GameCanvas.applyFont(g, fontType, 12 + fontSize);
        }
        // Example: a 14 px font with alignMode 2 gives 16 px lines.
        baseline = GameCanvas.fontHeight() + style.alignMode;
        int lineX = view.peekX();
        int lineY = view.peekY();
        // Null or empty text lays out no lines and only restores the default font; a trailing
        // newline still adds a box below.
        if (getText() == null || getText().length() <= 0) {
            GameCanvas.setDefaultFont(g);
        } else {
            char[] chars;
            int charCount;
            if ((charCount = getText().length()) == 0) {
                charCount = 1;
                (chars = new char[1])[0] = ' ';
            } else {
                chars = new char[charCount];
                getText().getChars(0, charCount, chars, 0);
            }
            // Under an IconAlertScreen parent, the shown text becomes rawText truncated to the
            // canvas view width less 40 px, and the character array is rebuilt from it.
            if (this.parent instanceof IconAlertScreen) {
                this.text = TextUtil.truncateText(GameCanvas.normalFont, this.rawText, (TSunami.gameCanvas.getViewWidth() - 40));
                charCount = this.text.length();
                chars = new char[charCount];
                this.text.getChars(0, charCount, chars, 0);
            }
            int charIndex = 0;
            // Each pass of the outer loop emits one line. The inner loop adds character widths
            // until the next character would overflow or a newline comes, then steps charIndex
            // back so it points at the first character not placed.
            while (charIndex < charCount) {
                int lineStart = charIndex;
                int measuredWidth = 0;
                boolean breakLine = false;
                while (charIndex < charCount && !breakLine) {
                    switch((chars[charIndex])) {
                    // The decrement cancels the increment below, so charIndex stays on the
                    // newline, which is skipped at the end of the outer pass.
                    case 10:
                        charIndex--;
                        breakLine = true;
                        break;
                    // The tab becomes a space in the array but adds no width to this line's
                    // measure.
                    case 9:
                        chars[charIndex] = ' ';
                        break;
                    default:
                        int charWidth;
                        // Example: with requestedWidth 20 and 15 measured so far, a 6 px character
                        // makes 21, so the line breaks before it.
                        if ((charWidth = GameCanvas.charWidth(chars[charIndex]))
                            + measuredWidth <= requestedWidth) {
                            measuredWidth += charWidth;
                        } else {
                            breakLine = true;
                            charIndex--;
                        }
                    }
                    charIndex++;
                }
                // Nothing fit on this line. If the slot is narrower than the view and starts right
                // of the left margin, drop to a fresh line at the left margin and retry without
                // consuming anything. Otherwise force one character onto the line so the loop
                // always moves forward.
                if (lineStart == charIndex) {
                    // This retry path can only run when the line starts right of the margin, so
                    // each retry moves the cursor back to left before measuring again.
                    if (measuredWidth == 0 && requestedWidth != view.getWidth() && lineX > left) {
                        lineY += baseline < view.getRect(view.rects.size() - 1).height ? view
                                    .getRect(view.rects.size() - 1).height : baseline;
                        requestedWidth += lineX - left;
                        if (requestedWidth > view.getWidth()) {
                            requestedWidth = view.getWidth();
                        }
                        while (view.peekX() > left) {
                            view.popX();
                        }
                        lineX = view.peekX();
                        view.pushY(lineY);
                        view.advance(measuredWidth);
                        view.extendHeight(baseline);
                        view.addRect(lineX, lineY);
                        continue;
                    }
                    // Forcing one character makes charIndex advance even when a single glyph is
                    // wider than the slot.
                    charIndex++;
                    if (measuredWidth == 0) {
                        measuredWidth = Math.abs(view.getWidth() - requestedWidth);
                    }
                }
                // Last line: unless endsWithNewline is set, X is pushed past the text so following
                // inline content continues on the same row.
                if (charIndex == charCount) {
                    lineEnds.addElement(new Integer(charIndex));
                    int boxWidth = measuredWidth;
                    // A positive padBottom replaces the box width, and padTop shifts only the
                    // first line's box to the right.
                    if (style.padBottom > 0) {
                        boxWidth = style.padBottom;
                    }
                    addBox(lineX + (lineStart == 0 ? style.padTop : 0), lineY, boxWidth, baseline);
                    if (!endsWithNewline) {
                        view.pushX(lineX + measuredWidth);
                    }
                    view.advance(boxWidth);
                    view.extendHeight(baseline);
                } else {
                    lineEnds.addElement(new Integer(charIndex));
                    int boxWidth = measuredWidth;
                    if (style.padBottom > 0) {
                        boxWidth = style.padBottom;
                    }
                    addBox(lineX + (lineStart == 0 ? style.padTop : 0), lineY, boxWidth, baseline);
                    // Example: a baseline of 16 and a last rect height of 20 move lineY down by
                    // 20.
                    lineY += baseline < view.getRect(view.rects.size() - 1).height ? view
                                .getRect(view.rects.size() - 1).height : baseline;
                    requestedWidth += lineX - left;
                    if (requestedWidth > view.getWidth()) {
                        requestedWidth = view.getWidth();
                    }
                    while (view.peekX() > left) {
                        view.popX();
                    }
                    lineX = view.peekX();
                    view.pushY(lineY);
                    view.advance(measuredWidth);
                    view.extendHeight(baseline);
                    view.addRect(lineX, lineY);
                }
                // Skips the newline that ended this line so the next line starts after it.
                if (charIndex < charCount && chars[charIndex] == '\n') {
                    charIndex++;
                }
            }
            GameCanvas.setDefaultFont(g);
        }

        // A trailing newline closes the row: height is extended, the Y cursor moves down one line
        // height, X returns to left, and a new rect starts. Empty text gets a zero-width box at
        // the cursor here.
        if (endsWithNewline) {
            if (getText() == null || getText().length() == 0) {
                addBox(lineX, lineY, 0, baseline);
            }
            view.extendHeight(baseline);
            view.pushY(view.peekY() + (baseline < view.getRect(view
                                                                 .rects.size() - 1).height ? view
                                                                                               .getRect(view.rects.size() - 1).height : baseline));
            while (view.peekX() > left) {
                view.popX();
            }
            view.addRect(view.peekX(), view.peekY());
        }
    }

    /**
     * Needs a reachable root; it recurses through ancestors until one of them is the root's
     * current node.
     */
    protected final boolean isFocusOwner() {
        if (this == getRoot().getCurrentNode()) {
            return true;
        }
        if (parent != null) {
            return parent.isFocusOwner();
        }
        return false;
    }

    /**
     * Draws each laid-out line at its box, shifted by the view's left and top less the scroll
     * depth. Returns early when no box is visible, before any layout, or when the element has
     * focus and this is not a full repaint. The background colour, text colour and font are set
     * first and restored at the end.
     */
    protected void paintText(Graphics g, boolean fullRepaint) {
        if (!isLineVisible(0)) {
            return;
        }
        if (lineEnds == null) {
            return;
        }
        int color;
        int type;
        String fontData;
        int fontSize;
        int lineHeight = GameCanvas.fontHeight() + style.alignMode;
        boolean selected;
        if ((selected = isFocusOwner()) && !fullRepaint) {
            return;
        }
        // A background is filled when the resolved colour differs from the default, and always for
        // a focused element on a full repaint.
        boolean hasBackgroundColor = resolveColor(selected, this) != GameCanvas.defaultColor;
        if (selected && fullRepaint) {
            hasBackgroundColor = true;
        }
        int previousBackgroundColor = GameCanvas.defaultColor;
        if (hasBackgroundColor) {
            previousBackgroundColor = GameCanvas.setBackgroundColor(resolveColor(selected, this));
        }
        boolean hasTextColor = (color = style.textColor) != GameCanvas.defaultColor;
        int previousTextColor = GameCanvas.blackColor;
        findById(1, this, true);
        if (hasTextColor) {
            previousTextColor = GameCanvas.setColorReturnOld(g, color);
        }
        // Same font choice as in layoutText, so the drawn lines match the widths measured there.
        type = 0;
        if (style.bold > 0) {
            type = 1;
        }
        if (style.italic > 0) {
            type += 2;
        }
        fontData = style.fontFace;
        fontSize = style.fontSize;
        if (type > 0 || fontSize != 0 || fontData != null) {
            GameCanvas.applyFont(g, type, 12 + fontSize);
        }
        String[] lines;
        if (lineEnds == null) {
            lines = new String[0];
        } else {
            // Cuts lines only after a layout. Line i runs from the previous end offset to
            // lineEnds[i], with newlines trimmed at both ends. Example: "ab\ncd" with ends 2 and 5
            // gives "ab" and "cd".
            if (layoutDirty) {
                String[] parts = new String[lineEnds.size()];
                String raw = getText();
                for (int i = 0; i < parts.length; i++) {
                    int start = i == 0 ? 0 : ((Integer) lineEnds
                            .elementAt(i - 1)).intValue();
                    int end = ((Integer) lineEnds.elementAt(i)).intValue();
                    while (start < end && raw.charAt(start) == '\n') {
                        start++;
                    }
                    while (raw.charAt(end - 1) == '\n' && end > start) {
                        end--;
                    }
                    parts[i] = raw.substring(start, end);
                }
                wrappedLines = parts;
            }
            lines = wrappedLines;
        }
        // Lines and boxes are paired by index, so boxes[i] must exist for every line.
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int left = boxes[i].x + getRoot().owner.owner.view.getLeft();
            int top = boxes[i].y + getRoot().owner.owner.view.getTop()
                - getRoot().owner.owner.view.depth;
            int boxWidth = boxes[i].width;
            if (hasBackgroundColor) {
                GameCanvas.fillRectWithStyle(g, left, top, boxWidth,
                                     boxes[i].height, 4);
            }
            // Example: with top 40, lineHeight 16 and alignMode 2, the underline is at y 54 and
            // spans the string's width. It takes the text colour unless that equals blackColor, in
            // which case a fixed colour is used; the previous colour is restored afterwards.
            if (style.underline > 0 && boxWidth > 0) {
                int lineY = top - 1 + lineHeight - style.alignMode / 2;
                int savedColor = GameCanvas.resolveColor();
                if (color != GameCanvas.blackColor) {
                    GameCanvas.setColorReturnOld(g, color);
                } else {
                    GameCanvas.setColorReturnOld(g, 8421504);
                }
                GameCanvas.drawLineStyled(g, left, lineY, left
                                    + GameCanvas.stringWidth(line) - 1,
                                     lineY, 0);
                GameCanvas.setColorReturnOld(g, savedColor);
            }
            GameCanvas.drawText(g, line, left, top + 1);
        }
        // Borders frame computeBounds: the first box's x and width, with the heights of the
        // matching boxes stacked.
        paintDecorations(g, computeBounds());
        // A focused element on a full repaint gets an outline around each box, with the colour
        // chosen by GameCanvas.inverted.
        if (selected && fullRepaint) {
            for (int i = 0; i < boxCount; i++) {
                GameCanvas.drawOutlineRect(g, boxes[i].x
                                     + getRoot().owner.owner.view.getLeft(), boxes[i].y
                                     + getRoot().owner.owner.view.getTop()
                                     - getRoot().owner.owner.view.depth, boxes[i].width,
                                     boxes[i].height,
                                     GameCanvas.inverted ? 548845238 : 813727999);
            }
        }
        if (hasBackgroundColor) {
            GameCanvas.setBackgroundColor(previousBackgroundColor);
        }
        if (hasTextColor) {
            GameCanvas.setColorReturnOld(g, previousTextColor);
        }
        if (type > 0 || fontSize != 0 || fontData != null) {
            GameCanvas.setDefaultFont(g);
        }
    }

    /**
     * Draws a rectangle one pixel outside each live box, then adds a line just beyond that
     * rectangle on the right and another just beyond it at the bottom.
     */
    protected void paintBorders(Graphics g) {
        int left;
        int top;
        if (boxCount <= 0) {
            return;
        }
        left = getRoot().owner.owner.view.getLeft();
        top = getRoot().owner.owner.view.getTop() - getRoot().owner.owner.view.depth;
        g.setColor(GameCanvas.inverted ? 8882055 : 8421631);
        for (int i = 0; i < boxCount; i++) {
            g.drawRect(left + boxes[i].x - 1, top + boxes[i].y - 1,
                       boxes[i].width + 1, boxes[i].height + 1);
            g.drawLine(left + boxes[i].x + boxes[i].width + 1, top
                       + boxes[i].y, left + boxes[i].x + boxes[i].width + 1,
                       top + boxes[i].y + boxes[i].height);
            g.drawLine(left + boxes[i].x, top + boxes[i].y + boxes[i].height
                       + 1, left + boxes[i].x + boxes[i].width, top
                       + boxes[i].y + boxes[i].height + 1);
        }
    }

    /**
     * Starts from the first box's x, y and width, then adds the height of every box whose x
     * matches the first box's x and whose width matches too. The width test is skipped when
     * findById finds id 27 on this element or an ancestor. Example: boxes (0,0,50,16),
     * (0,16,50,16) and (10,32,30,16) give a height of 32.
     */
    protected Point computeBounds() {
        if (layoutDirty || cachedBounds == null) {
            cachedBounds = new Point(0, 0, 0, 0);
            if (boxCount > 0) {
                cachedBounds.x = boxes[0].x;
                cachedBounds.y = boxes[0].y;
                cachedBounds.width = boxes[0].width;
                boolean freeHeight = (LayoutElement.findById(27, this, true) != null);
                for (int i = 0; i < boxCount; i++) {
                    if (cachedBounds.x != boxes[i].x) {
                        continue;
                    }
                    if (cachedBounds.width != boxes[i].width && !freeHeight) {
                        continue;
                    }
                    cachedBounds.height += boxes[i].height;
                }
            }
        }
        return cachedBounds;
    }

    /**
     * Top strip of height borderTop, bottom strip borderBottom, left strip width borderLeft, right
     * strip borderRight. Each has its own colour and pattern, and the previous colour is restored
     * after each.
     */
    protected final void paintDecorations(Graphics g, Point bounds) {
        if (style.borderTop > 0) {
            int previousColor = GameCanvas.setColorReturnOld(g, style.borderTopColor);
            // Each strip is placed in screen coordinates by adding the view's left and top to
            // bounds and subtracting the scroll depth.
            fillPattern(g, bounds.x + getRoot().owner.owner.view.getLeft(), bounds.y
                    + getRoot().owner.owner.view.getTop()
                    - getRoot().owner.owner.view.depth, bounds.width,
                    style.borderTop, style.borderTopStyle, EDGE_TOP);
            GameCanvas.setColorReturnOld(g, previousColor);
        }
        if (style.borderBottom > 0) {
            int previousColor = GameCanvas.setColorReturnOld(g, style.borderBottomColor);
            // The bottom strip starts its own thickness above the bottom of bounds, so it lies
            // inside the bounds.
            fillPattern(g, bounds.x + getRoot().owner.owner.view.getLeft(), bounds.y
                    + getRoot().owner.owner.view.getTop()
                    - getRoot().owner.owner.view.depth + bounds.height
                    - style.borderBottom, bounds.width, style.borderBottom,
                    style.borderBottomStyle, EDGE_BOTTOM);
            GameCanvas.setColorReturnOld(g, previousColor);
        }
        if (style.borderLeft > 0) {
            int previousColor = GameCanvas.setColorReturnOld(g,
                    style.borderLeftColor);
            fillPattern(g, bounds.x + getRoot().owner.owner.view.getLeft(), bounds.y
                    + getRoot().owner.owner.view.getTop()
                    - getRoot().owner.owner.view.depth, style.borderLeft,
                    bounds.height, style.borderLeftStyle, 0);
            GameCanvas.setColorReturnOld(g, previousColor);
        }
        if (style.borderRight > 0) {
            int previousColor = GameCanvas.setColorReturnOld(g, style.borderRightColor);
            // The right strip likewise ends at the right edge of bounds.
            fillPattern(g, bounds.x + bounds.width - style.borderRight
                    + getRoot().owner.owner.view.getLeft(), bounds.y
                    + getRoot().owner.owner.view.getTop()
                    - getRoot().owner.owner.view.depth, style.borderRight,
                    bounds.height, style.borderRightStyle, EDGE_RIGHT);
            GameCanvas.setColorReturnOld(g, previousColor);
        }
    }

    /**
     * Fills one border strip in the colour already set on g; pattern selects the look and edge
     * selects the orientation. A zero width or height draws nothing, and an unknown pattern gives
     * a solid fill.
     */
    private static void fillPattern(Graphics g, int x, int y, int width,
                                    int height, int pattern, int edge) {
        if (height == 0 || width == 0) {
            return;
        }
        switch (pattern) {
        // One-pixel dots on alternating pixels. On the left and right edges the starting row flips
        // with column parity; on the top and bottom the starting column flips with row parity.
        // Example: an even column starts at y+1.
        case 1114882495: {
            if (edge == 0 || edge == EDGE_RIGHT) {
                for (int currentX = x; currentX < x + width; currentX++) {
                    int offset = currentX % 2 != 0 ? 0 : 1;
                    for (int currentY = y + offset; currentY < y + height; currentY += 2) {
                        GameCanvas.fillRectWithStyle(g, currentX, currentY, 1, 1, 0);
                    }
                }
                return;
            }
            for (int currentY = y; currentY < y + height; currentY++) {
                int offset = currentY % 2 != 0 ? 0 : 1;
                for (int currentX = x + offset; currentX < x + width; currentX += 2) {
                    GameCanvas.fillRectWithStyle(g, currentX, currentY, 1, 1, 0);
                }
            }
            return;
        }
        case 1203207418: {
            // Left and right edges (edge 0 or EDGE_RIGHT) get 4-px bands every 8 px down. Top
            // and bottom get them every 8 px across.
            if (edge == 0 || edge == EDGE_RIGHT) {
                for (int currentY = y; currentY < y + height; currentY += 8) {
                    GameCanvas.fillRectWithStyle(g, x, currentY, width, 4, 0);
                }
                return;
            }
            for (int currentX = x; currentX < x + width; currentX += 8) {
                GameCanvas.fillRectWithStyle(g, currentX, y, 4, height, 0);
            }
            return;
        }
        // Solid strip with a one-pixel line in fill style 4 through its middle: lengthwise for top
        // and bottom, down the strip for left and right. Example: height 5 puts the line at y+2.
        case 1576966702:
            GameCanvas.fillRectWithStyle(g, x, y, width, height, 0);
            if (edge == EDGE_TOP || edge == EDGE_BOTTOM) {
                GameCanvas.fillRectWithStyle(g, x + 1, y + (height - 1)
                                                 / 2, width - 2, 1, 4);
            } else if (edge == 0 || edge == EDGE_RIGHT) {
                GameCanvas.fillRectWithStyle(g, x + (width - 1) / 2, y + 1, 1,
                                         height - 1, 4);
            }
            break;
        default:
            GameCanvas.fillRectWithStyle(g, x, y, width, height, 0);
        }
    }

    /**
     * Does nothing in this class.
     */
    protected void onUpdate(LinkItem source) {
    }

    protected void appendText(StringBuffer buffer, boolean allText) {
        // Only PlainText elements add text. When allText is true, they add it only while visible.
        if ((this instanceof PlainText) && ((!allText) || (allText && isLineVisible(0)))) {
            buffer.append(getText());
            if (endsWithNewline) {
                buffer.append("\n");
            }
        }
    }

    /**
     * With toRoot set, checks start and then each ancestor in turn. Otherwise it checks start and
     * searches ComponentGroup children depth-first, returning the first match in child order.
     * Returns null when nothing matches.
     */
    protected static final LayoutElement findById(int id, LayoutElement start, boolean toRoot) {
        if (start.nodeId == id) {
            return start;
        } else if (toRoot) {
            LayoutElement found;
            return start.parent != null && (found = findById(id, start.parent, toRoot)) != null ? found
                : null;
        } else {
            if (start instanceof ComponentGroup) {
                for (int i = 0; i < ((ComponentGroup) start).childCount(); i++) {
                    LayoutElement found;
                    if ((found = findById(id, ((ComponentGroup) start).getChild(i), toRoot)) != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }

    /**
     * True when a box overlaps the window from view.depth to depth plus the view height by more
     * than inset pixels. Example: with inset 0, depth 100 and view height 200, a box at y 90 with
     * height 16 counts, since 106 ≥ 100 and 90 < 300.
     */
    protected final boolean isLineVisible(int inset) {
        int top;
        int bottom;
        int boxTop;
        top = getRoot().owner.owner.view.depth;
        bottom = top + getRoot().owner.owner.view.getHeight();
        for (int i = 0; i < boxCount; i++) {
            boxTop = boxes[i].y;
            int height = boxes[i].height;
            if (boxTop + height - inset >= top && boxTop < bottom) {
                if (height > inset) {
                    height = inset;
                }
                if (boxTop + height <= bottom) {
                    return true;
                }
            }
        }
        return false;
    }

    protected LayoutElement getEffectiveElement() {
        return this;
    }
}
