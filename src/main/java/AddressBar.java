import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Address bar with a text field, keypad multi-tap entry, inline completion shown in grey after the
 * text, and a dropdown list. Timers drive cursor blinking and a one-second pending-input task on
 * the canvas.
 */
public final class AddressBar {
    private byte top;                           // position of the address bar on the canvas
    private short width;                        // width of the address bar
    private short height;                       // height of the address bar

    private Timer pendingTimer;                 // input commit timer
    private int lastKey;                        // last key pressed
    private byte keyIndex;                      // position of the candidate char on the last key pressed

    private Font font;                          // font of the address bar text
    private byte lineHeight;	                // line height of the dropdown text

    private GameCanvas canvas;               // canvas

    boolean cursorVisible = true;           // whether the cursor is shown
    private short cursorPos;                    // current cursor position in the text field
    private short scrollOffset;                 // scroll offset of the text field text (chars)
    private String text;                        // text in the text field

    private String suggestion;                  // part suggested by auto-completion

    private Timer blinkTimer;                   // cursor blink timer

    /**
     * Dropdown
     */


    private int selected = -1;                  // current selection (-1 means none)

    private boolean dropdownShown;

    private boolean hasHintLine = false;
    private static final String[] domainSuffixes = {"com", "cn", "com.cn", "net", "org"};
    /**
     * Indexed by digit key minus '0'. Each row is the cycle of characters that repeated presses of
     * that key step through.
     */
    private static final byte[][] keyChars;
    /**
     * Dropdown rows in order: the hint line at index 0 when present, the fixed entry added in the
     * constructor, then up to four history entries. Enter handling maps selected rows back onto
     * this order.
     */
    private Vector items = new Vector(6);
    /**
     * Keeps hasHintLine equal to whether index 0 holds the hint line. Empty text removes the line.
     * Otherwise the line is replaced in place or inserted ahead of the other rows.
     */
    private void setHintLine(String text) {
        if (text.length() == 0) {
            if (hasHintLine) {
                hasHintLine = false;
                items.removeElementAt(0);
            }
            return;
        }
        // Reserves room for the prefix string and the quotes, so the quoted text is truncated to
        // what is left minus 10 px.
        int margins = font.stringWidth(GameCanvas.loadString(197)) + font.stringWidth(" ''");
        String t = TextUtil.truncateText(font, text, width - margins - 10);
        String line;
        // Equal only when nothing was cut. A truncated line is left without its closing quote.
        if (text.equals(t)) {
            line = GameCanvas.loadString(197) + " '" + text + "'";
        } else {
            line = GameCanvas.loadString(197) + " '" + t;
        }
        if (hasHintLine) {
            items.setElementAt(line, 0);
        } else {
            items.insertElementAt(line, 0);
        }
        hasHintLine = true;
    }

    /**
     * @param canvas The owning canvas
     * @param text Initial text to fill the address bar.
     * @param top Top margin
     * @param width Control width
     */
    public AddressBar(GameCanvas canvas, String text, int top, int width) {
        this.canvas = canvas;
        font = GameCanvas.normalFont;
        // Stored as a byte, like top, so both must stay at or below 127 or they wrap.
        lineHeight = (byte)font.getHeight();
        this.top = (byte)top;
        this.width = (short)width;
        // Eleven pixels beyond the font height hold the field's 4 px top margin, the 2 px gap and
        // the 3 px bottom strip drawn in paint.
        height = (short)(font.getHeight() + 11);
        items.addElement(GameCanvas.loadString(198));
        if (GameCanvas.history != null) {
            // add the history entries
            for (int i = GameCanvas.history.size() - 1, n = 4; i >= 0 && n > 0; --n, --i) {
                items.addElement(TextUtil.truncateText(font, (String)GameCanvas.history.elementAt(i), width - 10));
            }
        }
        // Must run after the rows are added, since setHintLine inserts its line in front of them.
        canvas.addressBar = this;  // the cursor task that setText starts finds this bar
        setText(text);
    }

    /**
     * Sets the text in the text field
     *
     * @param text The text to set.
     */
    protected final void setText(String text) {
        // Replacing the text drops any dropdown selection and puts the cursor at the end.
        selected = -1;
        this.text = text;
        cursorPos = (short)this.text.length();
        // scroll so that the end of the text is visible
        int avail = width - 12;
        short offset = 0;
        // Walks back from the last character until the available width is used up. Example: 12
        // characters of 10 px with width 100 (88 px available) stops at pos 2, giving offset 3, so
        // the last nine characters show.
        if (font.stringWidth(this.text) > avail) {
            short pos;
            for (pos = (short)(this.text.length() - 1); avail > 0 && pos > 0; pos--) {
                avail -= font.charWidth(this.text.charAt(pos));
            }
            offset = (short)(pos + 1);
        }
        scrollOffset = offset;
        setCursorBlink(true);
        updateSuggestion();
        setHintLine(text);
    }

    /**
     * Closes the address bar
     */
    protected final void dismiss() {
        // Stops both timers so no canvas task fires after the bar is closed.
        cancelPendingTimer();
        setCursorBlink(false);
    }

    /**
     * Deletes the char before the cursor
     *
     * @return true if the text field is empty, false otherwise
     */
    protected final boolean clearInput() {
        // Nothing is deleted while a dropdown row is selected.
        if (selected != -1) {
            return false;
        }
        // delete the char before the cursor
        deleteChar();
        updateSuggestion();
        setHintLine(text);
        if (!dropdownShown) {
            dropdownShown = true;
        }
        // True only when the deletion left the text empty.
        if (text.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Tells whether the point is on the canvas outside the address bar.
     *
     * @param x The pointer abscissa
     * @param y The pointer ordinate
     * @return true if the coord is outside.
     */
    protected final boolean isOutside(int x, int y) {
        // Any point not on a soft key counts as outside, including points on the bar and the
        // dropdown.
        if (!canvas.leftSoftKey.containsPoint(x, y)
                && !canvas.rightSoftKey.containsPoint(x, y)) {
            return true;
        }
        return false;
    }

    /**
     * Handles onPointerPressed
     *
     * @param x The pointer abscissa.
     * @param y The pointer ordinate.
     * @return true if the event was handled here, false otherwise.
     */
    protected final boolean onPointerPressed(int x, int y) {
        // The text field hit area is inset 4 px on the sides and top and 7 px at the bottom.
        if (x > 4 && x < width - 4 && y > top + 4 && y < top + height - 7) {
            // inside the bar area
            selected = -1;
            if (!dropdownShown) {
                dropdownShown = true;
            }
            setCursorBlink(true);
            return true;
        } else if (canvas.leftSoftKey.containsPoint(x, y)
                || canvas.rightSoftKey.containsPoint(x, y)) {
            return false;
        } else if (dropdownShown) {
            setCursorBlink(false);
            // inside the drop-down area, hopefully
            int rowY = top + height - 4;
            int right = width - 5;
            // The first tap on a row selects it. A tap on the row that was already selected
            // activates it as Enter (FIRE).
            int off = selected;    // selected on pointer-down
            for (int i = 0; i < items.size(); ++i, rowY += lineHeight) {
                if (x > 5 && x < right && rowY < y && y < rowY + lineHeight) {
                    if ((off != i)) {
                        // a dropdown row was hit
                        selected = i;
                        this.repaintArea();
                        return true;
                    } else {
                        // choose the row that was hit
                        onKeyPressed(Canvas.FIRE);
                        return true;
                    }
                }
            }

            // a tap on the dropdown that chose no row
            return true;
        }
        // Presses elsewhere while the dropdown is hidden are still consumed.
        return true;
    }

    /**
     * Handles onKeyPressed.
     *
     * @param keyCode The key code
     * @return true if key event is handled here, false otherwise.
     */
    protected final boolean onKeyPressed(int keyCode) {
        boolean needUpdate = true;
        // Soft keys are left for the canvas to handle.
        if (keyCode == -6 || keyCode == -7) {  // soft keys
            return false;
        } else if (keyCode == Canvas.FIRE) {  // enter
            if (selected == -1) {               // no dropdown row selected
                if (text.length() <= 4) {
                    canvas.closeAddressBar();
                    return true;
                }
                canvas.openUrl(text, false);
            } else {                              // a dropdown row is selected
                // Number of fixed rows ahead of the history rows, taken from whether the text is
                // empty. History index = size - (selected - hlOffset) - 1. Example: size 10,
                // hlOffset 2, selected 3 gives entry 8.
                int hlOffset = text.length() == 0 ? 1 : 2;
                if (selected == 0 && hlOffset == 2) {               // highlighted row 1 (hint row)
                    canvas.searchText(text);
                } else if (selected == 0 && hlOffset == 1
                        || selected == 1 && hlOffset == 2) {  // highlighted row 2 (goto web)
                    cancelPendingTimer();
                    canvas.openTextEditor(text, null, -1, 524292);
                } else if (GameCanvas.history != null) {       // a history entry chosen
                    canvas.openUrl((String)GameCanvas.history.elementAt(
                            GameCanvas.history.size() - (selected - hlOffset) - 1), false);
                }
            }
            // Enter does not repaint the bar.
            needUpdate = false;
        } else if (keyCode == Canvas.DOWN) {  // down
            if (!dropdownShown) {               // dropdown not shown
                dropdownShown = true;
            } else {                            // dropdown shown
                // Down cycles -1, 0 .. size-1, then back to -1. At -1 nothing is selected and the
                // cursor blinks again.
                selected++;
                if (selected < items.size()) {
                    setCursorBlink(false);
                } else {
                    setCursorBlink(true);  // deselect
                    selected = -1;
                    needUpdate = false;
                }
            }
        } else if (keyCode == Canvas.UP) {    // up
            if (!dropdownShown) {               // dropdown not shown
                dropdownShown = true;
            } else {                            // dropdown shown
                // Up from -1 reaches -2, which wraps to the last row.
                selected--;
                if (selected != -1) {
                    if (selected == -2) {
                        selected = items.size() - 1;
                    }
                    setCursorBlink(false);
                } else {
                    setCursorBlink(true);  // deselect
                    needUpdate = false;
                }
            }
        } else if (selected == -1
                && (keyCode == Canvas.LEFT || keyCode == Canvas.RIGHT || keyCode > 32)) { // text input/update
            if (keyCode == Canvas.LEFT) {  // move left
                // Scrolls back one character when the cursor is at the left edge of the visible
                // text.
                if (cursorPos == scrollOffset && scrollOffset > 0) {
                    --scrollOffset;
                }
                cursorPos = (short)(cursorPos - 1 >= 0 ? cursorPos - 1 : 0);
            } else if (keyCode == Canvas.RIGHT) { // move right
                // At the end of the text, Right accepts one character of the grey suggestion.
                if (cursorPos + 1 > text.length()) {
                    // append the suggested part to the text field (if any)
                    if (suggestion != null && suggestion.length() > 0) {
                        text += suggestion.charAt(0);
                        suggestion = (suggestion.length() > 1
                                ? suggestion.substring(1) : null);
                        cursorPos++;
                        setHintLine(text);
                        // Once text has been added, the back soft key is swapped for go.
                        if (canvas.rightSoftKey == GameCanvas.menuCommandBack) { // back button
                            canvas.rightSoftKey = GameCanvas.goSoftKey;
                            canvas.updateSoftKeys();        // update the layout
                        }
                    }
                } else {                          // cursor moves right
                    cursorPos++;
                }
                if (isOverflowing()) {
                    scrollOffset++;
                }
            } else if (keyCode > 32) {    // character input
                // reset the cursor timer blink
                setCursorBlink(false);
                // reset the pending timeout with a new timer
                cancelPendingTimer();
                // Each character key restarts a one-shot timer that posts task 101 to the canvas
                // 1000 ms later. Only the latest key's timer survives.
                pendingTimer = new Timer();
                pendingTimer.schedule(new ActionTimerTask(canvas, 101), 1000L);
                // compute character based on current key
                boolean replace = false;
                // Pressing the same digit again steps keyIndex around that key's row and replaces
                // the previous candidate. Example: '2' pressed five times gives a, b, c, '2', then
                // a.
                if (keyCode == lastKey
                        && keyCode >= '0' && keyCode <= '9') {
                    if (keyIndex + 1 >= keyChars[keyCode - '0'].length) {
                        keyIndex = 0;
                    } else {
                        keyIndex++;
                    }
                    replace = true;
                } else {
                    keyIndex = 0;
                }
                char c = (char)keyCode;
                // ':' follows '9', so this holds for '0'..'9' only. Other codes above 32 are
                // inserted as they are.
                if (keyCode < ':' && keyCode >= '0') {
                    c = (char)keyChars[keyCode - '0'][keyIndex];
                }

                // replace the previous candidate character
                if (replace) {
                    // The cursor sits just after the previous candidate, so deleteChar removes
                    // exactly that character. deleteChar also moves the scroll offset back by one.
                    deleteChar();
                }
                // insert the character
                text = (cursorPos == text.length()
                        ? text + c
                        : (cursorPos != 0
                        ? text.substring(0, cursorPos) + c
                        + text.substring(cursorPos)
                        : c + text));
                cursorPos++;
                if (isOverflowing()) {
                    // Scrolls forward by at least the pixel width of the inserted character.
                    advanceScroll(font.charWidth(c));
                }
                // save last key
                lastKey = keyCode;

                updateSuggestion();
            }
        } else {
            needUpdate = false;
        }
        if (needUpdate) {
            // repaint the address bar area
            this.repaintArea();
        }
        return true;
    }

    /**
     * Updates the suggested part of the combo box
     */
    private void updateSuggestion() {
        // Builds a full candidate string, then keeps only the part beyond what has been typed. The
        // result is null when there is nothing to add.
        String t = text;

        guess:
        {
            // assume an initial URL completion
            if (t.length() <= 4) {
                if (t.equals("www.") || t.equals("wap.")) {
                    suggestion = null;
                    break guess;
                }
                if (t.length() == 0
                        || t.equals("w")
                        || t.equals("wa")
                        || t.equals("wap")) {
                    suggestion = "wap.";
                    break guess;
                } else if (t.equals("ww")
                        || t.equals("www")) {
                    suggestion = "www.";
                    break guess;
                }
            }

            // Binary search the history entries. They are full addresses (rememberUrl), so text
            // typed without a scheme is looked up as "http://" + text.
            String full = t.indexOf("://") == -1 ? "http://" + t : t;
            int match = -1;
            if (GameCanvas.history != null) {
                int low = 0;
                int max = GameCanvas.history.size() - 1;
                while (low <= max) {
                    int mid = (low + max) / 2;
                    String k = (String)GameCanvas.history.elementAt(mid);

                    // Compare two strings in lexicograph order; the text
                    // matches an entry it is a prefix of
                    int i = 0;
                    // Sign is reversed: cmp > 0 means full sorts before k. cmp is 0 when full is
                    // a prefix of k. Example: full "ab", k "abc" gives 0; full "abd", k "abc" gives
                    // -1 and the search moves higher.
                    int cmp;
                    while (true) {
                        if (i < full.length() && i < k.length()) {
                            if (full.charAt(i) < k.charAt(i)) {
                                cmp = 1;
                                break;
                            }
                            if (full.charAt(i) > k.charAt(i)) {
                                cmp = -1;
                                break;
                            }
                            ++i;
                        } else {
                            cmp = full.length() <= k.length() ? 0 : -1;
                            break;
                        }
                    }
                    if (cmp < 0) {
                        low = mid + 1;
                    } else if (cmp > 0) {
                        max = mid - 1;
                    } else {
                        match = mid;
                        break;
                    }
                }
            }

            String h = null;
            if (match != -1) {
                // offered as typed, without the "http://" the text leaves out
                h = ((String)GameCanvas.history.elementAt(match)).substring(full.length() - t.length());
                if (!t.startsWith("www.") && h.startsWith("www.")) {
                    h = h.substring(4);
                }
            }

            // try to guess a few chars from the start
            if (h == null) {
                if (t == null
                        || t.equals("www.")
                        || t.equals("wap.")) {
                    suggestion = null;
                } else if (t.charAt(t.length() - 1) == '.') {
                    // Add a first common domain extension
                    suggestion = t + domainSuffixes[0];
                } else {
                    int lastDot = t.lastIndexOf('.');
                    // guess only if the last dot is not at index 3
                    // and there is no path in the url
                    if (lastDot == 3 || t.lastIndexOf('/') != -1) {
                        suggestion = null;
                    } else {
                        boolean found = false;
                        String tail = t.substring(lastDot + 1);
                        // The first suffix in array order that starts with the tail wins. Example:
                        // "abc.c" matches "com" and gives "abc.com".
                        for (int j = 0; j < domainSuffixes.length; j++) {
                            String dom = domainSuffixes[j];
                            if (dom.startsWith(tail)) {
                                found = true;
                                suggestion = t + dom.substring(tail.length());
                                break;
                            }
                        }
                        if (!found) {
                            suggestion = null;
                        }
                    }
                }
            } else {
                suggestion = h;
            }
        }

        // trim the part already typed
        if (suggestion != null && suggestion.length() > 0) {
            // Drops the typed length from the front. Example: text "abc.c" with candidate
            // "abc.com" leaves "om". A candidate no longer than the text gives null.
            suggestion = (suggestion.length() > text.length()
                    ? suggestion.substring(text.length()) : null);
        }
    }

    /**
     * Checks whether the text field text runs past the visible area
     *
     * @return true if the text before the cursor does not fit.
     */
    private boolean isOverflowing() {
        // Measures only the visible characters before the cursor, against the same 12 px margin
        // used in setText.
        int textWidth = font.stringWidth(text.substring(scrollOffset, cursorPos));
        return (textWidth >= width - 12);
    }

    /**
     * Advances the horizontal scroll by a length
     *
     * @param colLen The length to advance.
     */
    private void advanceScroll(int colLen) {
        // Drops leading visible characters until their widths cover colLen. Stops at the end of
        // the text.
        while (colLen > 0) {
            colLen -= font.stringWidth(text.substring(scrollOffset, scrollOffset + 1));
            ++scrollOffset;
            if (scrollOffset >= text.length()) {
                break;
            }
        }
    }

    /**
     * Deletes one char before the cursor, and updates the scroll offset.
     */
    private void deleteChar() {
        // With the cursor at 0 or empty text, nothing changes, including the scroll offset.
        if (text.length() == 0 || cursorPos == 0) {
            // nothing to do
            return;
        }
        text = (cursorPos != text.length()
                ? (cursorPos > 0
                ? text.substring(0, cursorPos - 1) + text.substring(cursorPos)
                : text)
                : text.substring(0, text.length() - 1));
        cursorPos--;
        // The scroll offset moves back one with the cursor and is clamped at 0.
        scrollOffset--;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    /**
     * Paints the area with the given Graphics instance
     *
     * @param g Graphics
     */
    public final void paint(Graphics g) {
        int brightness;
        int top = this.top;
        g.setFont(font);
        // base colours
        final int shadowSize = 41;
        final int bottomSize = 3;
        final int topStart = 200;
        final int bottomMargin = 4;
        final int bottomGap = 2;

        // top margin to the web page
        g.setColor(0xF0F0F0);
        g.fillRect(0, top, width, height - bottomSize);
        // shadow
        brightness = topStart;
        // Covers the rightmost 41 columns. Brightness is 200 at the right edge and rises by one
        // per column leftward to 240.
        for (int i = width - 1; i >= width - shadowSize; --i) {
            g.setColor(brightness, brightness, brightness);
            g.fillRect(i, top, 1, height - bottomSize);
            ++brightness;
        }
        // bottom
        final int[] bottomIntensity = new int[]{
                0x808080, // 50% grey
                0xB4B4B4, // 70% grey
                0xDEDEDE  // 87% grey
        };
        for (int i = 0; i < bottomIntensity.length; ++i) {
            g.setColor(bottomIntensity[i]);
            g.fillRect(0, top + height - bottomSize + i, width, 1);
        }

        // text field
        drawPanel(g, bottomMargin, top + bottomMargin,
                width - bottomMargin * 2, height - bottomSize - bottomMargin - bottomGap, 1);
        String subText = text;
        if (scrollOffset != 0) {
            subText = text.substring(scrollOffset);
        }
        // text colour of the text field
        g.setColor(0x000080);
        g.drawString(subText, bottomGap + 3, top + bottomMargin,
                Graphics.TOP | Graphics.LEFT);

        if (suggestion != null && suggestion.length() > 0) {
            // suggested part
            g.setColor(0xAAAAAA);
            g.drawString(suggestion,
                    bottomGap + 3 + font.stringWidth(subText),
                    top + bottomMargin,
                    Graphics.TOP | Graphics.LEFT);
        }

        // cursor
        if (cursorVisible) {
            // The cursor x is the pixel width of the visible text before the cursor, plus the 5 px
            // left inset the text is drawn at.
            int cursorX = (cursorPos == 0
                    ? bottomGap + 3
                    : g.getFont().stringWidth(
                    text.substring(scrollOffset, cursorPos))
                    + bottomGap + 3);
            int cursorY = top + bottomMargin + bottomGap;
            final short inset = 3;
            short cursorH = (short)(lineHeight - inset);
            // Two 1 px columns: 128 is 0x000080 (navy) and 8421504 is 0x808080 (grey).
            g.setColor(128);
            g.fillRect(cursorX, cursorY, 1, cursorH);
            g.setColor(8421504);
            g.fillRect(cursorX + 1, cursorY, 1, cursorH);
        }
        // dropdown
        if (dropdownShown) {
            // The dropdown starts over the lower edge of the bar: 4 + height - 10 below the bar
            // top.
            top += bottomMargin + height - 10;
            int ndWidth = this.width - 6;  // dropdown width
            drawPanel(g, bottomMargin, top, ndWidth, items.size() * lineHeight
                    + bottomMargin, 3);

            ++top;
            for (int i = 0; i < items.size(); ++i, top += lineHeight) {
                if (i == selected) {
                    // background colour of the selected row
                    g.setColor(0x4464AC);
                    g.fillRect(bottomGap + 3, top,
                            ndWidth - bottomMargin, lineHeight);
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0x000000);
                }
                g.drawString((String)items.elementAt(i),
                        bottomGap + 3, top, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws a panel
     *
     * @param g Graphics instance
     * @param left X-offset within the calling canvas
     * @param top Y-offset
     * @param width Width
     * @param height Height
     * @param borderDepth shadow depth
     */
    private static void drawPanel(Graphics g, int left, int top,
                                  int width, int height, int borderDepth) {
        final int bgColor = 0xEFEFEF;
        final int borderColor = 0x111122;

        // Depth 0 draws nothing. Colours are (3 - depth) * 85, so depths above 3 would give
        // negative components.
        if (borderDepth == 0) {
            return;
        }
        // background color
        g.setColor(bgColor);
        g.fillRect(left, top, width - borderDepth, height - borderDepth);
        // outer border color
        g.setColor(borderColor);
        // outer frame
        g.drawRect(left, top, width - borderDepth, height - borderDepth);
        g.drawLine(left, top, left + width - borderDepth, top);
        g.drawLine(left, top, left, top + height - borderDepth);
        // shadows
        for (int depth = borderDepth; depth > 0; depth--) {
            // The innermost shadow line is darkest. For depth 3 the lines are 0, 85 and 170,
            // running outward.
            g.setColor((3 - depth) * 85, (3 - depth) * 85, (3 - depth) * 85);
            g.drawLine(left + width - depth, top + borderDepth - depth,
                    left + width - depth, top + height - depth);
            g.drawLine(left + borderDepth - depth, top + height - depth,
                    left + width - depth, top + height - depth);
        }
    }

    /**
     * Cancels the pending timeout timer
     */
    private void cancelPendingTimer() {
        // Safe to call when no timer is pending. It always leaves the field null.
        if (pendingTimer != null) {
            pendingTimer.cancel();
        }
        pendingTimer = null;
    }

    /**
     * Handle onShow; also the one-second commit after a character key (task 101), which ends the
     * multi-tap cycle and brings back the hint row for the text typed.
     */
    protected final void onShow() {
        // Clearing lastKey keeps the first digit after showing from continuing an earlier
        // multi-tap cycle.
        lastKey = -1;
        cancelPendingTimer();
        if (!dropdownShown) {
            dropdownShown = true;
        }
        setHintLine(text);
        setCursorBlink(true);
        if (canvas.rightSoftKey == GameCanvas.menuCommandBack) {
            canvas.rightSoftKey = GameCanvas.goSoftKey; // the back key becomes the go key
            canvas.updateSoftKeys();
        }
    }

    /**
     * Repaints everything except the cursor blink
     */

    protected final void repaintArea() {
        // In landscape, the dirty region runs along x from the right edge, offset by top, over the
        // full canvas height. The extra 4 px matches the dropdown's bottom margin in paint.
        if (canvas.landscape) {
            int barWidth = height + (dropdownShown ? items.size()
                    * lineHeight + 4 : 0);
            canvas.repaint(canvas.getWidth() - barWidth - top, 0,
                    barWidth, canvas.getHeight());
        } else {
            canvas.repaint(0, (int)top, width,
                    height + (dropdownShown ? items.size()
                            * lineHeight + 4 : 0));
        }
    }

    /**
     * Turns the blinking cursor on or off
     *
     * @param blink on or off
     */
    private void setCursorBlink(boolean blink) {
        // The cursor is hidden and any old timer is cancelled first. With blink on, task 102 is
        // posted at once and then every 500 ms.
        cursorVisible = false;
        if (blinkTimer != null) {
            blinkTimer.cancel();
        }
        blinkTimer = null;
        if (blink) {
            blinkTimer = new Timer();
            blinkTimer.schedule(new ActionTimerTask(canvas, 102),
                    0L, 500L);
        }
    }

    static {
        // Key '0' gives space then '0'. Key '1' gives punctuation. Keys 2 to 9 give their letters,
        // then the digit.
        keyChars = new byte[][]{{
                ' ',
                '0',
        }, {
                '.',
                '/',
                '1',
                ',',
                '?',
                '!',
                ':',
                ';',
                '-',
                '+',
                '#',
                '*',
                '(',
                ')',
                '\"',
                '\'',
                '_',
                '@',
                '&',
                '$',
                '%',
                '<',
                '>',
                '=',
        }, {
                'a',
                'b',
                'c',
                '2'
        }, {
                'd',
                'e',
                'f',
                '3',
        }, {
                'g',
                'h',
                'i',
                '4',
        }, {
                'j',
                'k',
                'l',
                '5',
        }, {
                'm',
                'n',
                'o',
                '6',
        }, {
                'p',
                'q',
                'r',
                's',
                '7',
        }, {
                't',
                'u',
                'v',
                '8',
        }, {
                'w',
                'x',
                'y',
                'z',
                '9',
        },};
    }
}
