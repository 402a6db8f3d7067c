import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A layout element that represents a hyperlink (anchor tag).
 * Activating it navigates to its URL, jumps to a card or runs a
 * built-in menu action. Child elements render the label text.
 */
class LinkItem extends ComponentGroup {

    /** The target URL for navigation. */
    protected String url;

    /** Target card name or query passed along with the URL. */
    protected String label;

    /** Method hint: 'g' for GET (navigate to URL), otherwise the query is sent as body. */
    protected char mode;

    /** Extra argument passed on to navigation. */
    protected String param;

    /** Extra argument passed on to navigation. */
    protected String extra;

    /**
     * Creates a link element with the given URL and label.
     * Swaps the style color when it equals the default link color
     * and marks the element as selectable.
     *
     * @param parent parent container
     * @param url target URL
     * @param style render style
     * @param label target card name or query
     * @param index sequential index within parent
     */
    protected LinkItem(ComponentGroup parent, String url, RenderState style, String label, int index) {
        super(parent, style, index, 1);
        setEndsWithNewline(false);
        // The default color comes from GameCanvas once a canvas exists and is a fixed value before
        // that; only a style still at that default is swapped, so a link given its own color keeps
        // it.
        if (this.style.textColor == (TSunami.gameCanvas == null ? 2434341 : GameCanvas.resolveColor()))
            this.style.swapTextColor(13209);
        this.url = url;
        this.label = label;
        // Links start in GET mode; any other mode makes activation send the built query as a
        // request body instead.
        mode = 'g';
        force();
        setSelected(true);
    }

    // ==============================
    // Child management
    // ==============================

    /** {@inheritDoc} Delegates to ComponentGroup. */
    protected final void addChild(LayoutElement e) {
        super.addChild(e);
    }

    /** {@inheritDoc} No-op for link items. */
    protected final void propagateChange(int x, int y) {
    }

    /** {@inheritDoc} Concatenates the text of all text children that carry no image. */
    protected final String getText() {
        StringBuffer buf = null;
        for (int i = 0; i < childCount(); i++) {
            LayoutElement child = getChild(i);
            // A nodeId of 0 is taken to mean a TextField, so the cast depends on that pairing;
            // children showing an image add no text.
            if (child.nodeId == 0 && ((TextField) child).image == null) {
                String s = child.getText();
                if (s != null) {
                    if (buf == null) buf = new StringBuffer();
                    buf.append(s);
                }
            }
        }
        // When no text child contributed, fall back to the group's own text, and never return
        // null: the result is at least an empty string.
        if (buf == null) {
            String s = super.getText();
            return s != null ? s : "";
        }
        return buf.toString();
    }

    /** {@inheritDoc} Returns the pending image from a child TextField, or null. */
    protected final Sprite getPendingFrame() {
        // Only the first TextField child is examined; its image is returned even when it is null,
        // and later TextFields are never checked.
        for (int i = 0; i < childCount(); i++) {
            LayoutElement child = getChild(i);
            if (child instanceof TextField) {
                TextField tf = (TextField) child;
                return tf.image;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     * Tries to fetch an image for the text first; if one is found it is
     * assigned to a text child, otherwise the text itself is set.
     */
    public final void setText(String s) {
        // Waits in 10 ms steps while another setText on this link holds the flag or any image load
        // is pending.
        while (loading || ImageLoader.pending > 0) {
            try { Thread.sleep(10); } catch (Throwable e) {}
        }
        // Set before the fetch starts; only the text branch below clears it.
        loading = true;
        Sprite img = null;
        // Any failure while fetching counts as no image, and the plain text is set instead.
        try { img = ImageLoader.fetchImage(getRoot().name, s, style.backgroundColor, style.textColor, 0, 0); } catch (Throwable e) {}
        if (img != null) {
            assignFrame(this, img);
        } else {
            setTextInternal(s);
            loading = false;
        }
    }

    /** {@inheritDoc} Returns the entire ComponentGroup's plain text. */
    protected final String getPlainText() {
        // Unlike getText, image-bearing children are not skipped and there is no fallback; with no
        // children the result is an empty string.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < childCount(); i++) {
            if (getChild(i).getText() != null)
                sb.append(getChild(i).getText());
        }
        return sb.toString();
    }

    /**
     * Recursively searches for a text child and assigns the
     * given image to it.
     *
     * @param parent container to search within
     * @param img image to assign
     * @return true if a child was found and assigned
     */
    private boolean assignFrame(ComponentGroup parent, Sprite img) {
        // Depth-first search that stops at the first nodeId 0 child; if none exists anywhere,
        // false is returned and the image goes unused.
        for (int i = 0; i < parent.childCount(); i++) {
            if (parent.getChild(i).nodeId == 0) {
                ((TextField) parent.getChild(i)).image = img;
                return true;
            }
            if (parent.getChild(i) instanceof ComponentGroup) {
                if (assignFrame((ComponentGroup) parent.getChild(i), img))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the destination URL for this link.
     *
     * @return URL string
     */
    protected final String getCaption() {
        return url;
    }

    // ==============================
    // Event handling
    // ==============================

    /**
     * Handles user interaction with this link.
     *
     * <ul>
     * <li>{@code 11} — reloads the current page or shows the target card.</li>
     * <li>{@code 12} — activates the link: phone calls, WTAI URLs,
     *     built-in menu actions, card jumps and page navigation.</li>
     * </ul>
     *
     * @param value the triggering event
     * @return an empty string for handled events, otherwise null
     */
    public final Object resolve(TaggedValue value) {
        switch (value.code) {
            case 11: {
                // Captured before releasePage so the comparison below uses the page that was
                // showing when the link fired.
                FrameHandler current = getRoot().owner.display;
                GameCanvas.releasePage(getRoot().owner);
                // A link whose URL is the page already shown is an in-page jump: the card whose
                // value equals label is displayed instead of loading anything.
                if (current.name.equals(url)) {
                    int cnt = ((BrowserScreen) getRoot().owner).frameCount;
                    for (int i = 0; i < cnt; i++) {
                        FrameHandler fh = ((BrowserScreen) getRoot().owner).frames[i];
                        if (fh.value.equals(label)) {
                            fh.resolveValues(getRoot(), false, this);
                            if (fh.pending)
                                ((BrowserScreen) getRoot().owner).clearVariables();
                            getRoot().owner.setDisplay(fh);
                            // The scroll depth is set to the current history size.
                            getRoot().owner.owner.view.depth = ((BrowserScreen) getRoot().owner).history.getCurrentY();
                            ((Canvas) TSunami.gameCanvas).repaint();
                            // The refresh action is scheduled with refreshDelay scaled by 100, so
                            // a delay of 5 gives 500.
                            if (fh.refreshFrame != null)
                                getRoot().observer = new DelayedAction(getRoot().owner.display.refreshDelay * 100, new TaggedValue(13),
                                        getRoot().owner.display);
                            break;
                        }
                    }
                    // Runs after the search whether or not a card matched.
                    if (getRoot().owner.display.cachedFrame != null)
                        getRoot().owner.display.cachedFrame.resolve(new TaggedValue(12));
                    return "";
                }
                if (mode == 'g') {
                    ((BrowserScreen) TSunami.gameCanvas.getCurrentScreen()).navigate(url, label, false, null, this, true, 11, getRoot().owner.getIndent(), param, extra, false);
                } else {
                    // buildUrl returns the URL followed by one separator and the query; cutting
                    // url.length() characters plus that separator leaves only the query as the
                    // body. Example: "a/p" built into "a/p?x=1" gives "x=1". The built string must
                    // start with url, or substring throws.
                    String u = ((BrowserScreen) getRoot().owner).buildUrl(url, label, false, this);
                    int idx = url.length();
                    u = u.substring(idx);
                    if (u.length() > 0)
                        u = u.substring(1);
                    byte[] data;
                    // UTF-8 is preferred; if that encoding cannot be used, the platform default
                    // encoding is used.
                    try { data = u == null ? null : u.getBytes("UTF-8"); } catch (Throwable ex) { data = u.getBytes(); }
                    ((BrowserScreen) TSunami.gameCanvas.getCurrentScreen()).navigate(url, label, false, data, this, false, 11, getRoot().owner.getIndent(), param, extra, false);
                }
                return "";
            }
            case 12: {
                // The top and bottom frames do not navigate; they forward to the root with their
                // own fixed payloads.
                if (this == getRoot().topFrame) {
                    getRoot().resolve(new TaggedValue(12, 466590122));
                    return "";
                }
                if (this == getRoot().bottomFrame) {
                    getRoot().resolve(new TaggedValue(12, 466638317));
                    return "";
                }
                if (url.startsWith("tel:")) {
                    // The number is expanded with the page's values, and the "tel:" prefix is
                    // stripped so the dialog shows a bare number; it is added back before the
                    // call.
                    String phone = TSunami.gameCanvas.getBrowserScreen().buildUrlWithQuery(url, getRoot().value, false, this, false);
                    if (phone.startsWith("tel:"))
                        phone = phone.substring(4);
                    if (TSunami.gameCanvas.showDialog(GameCanvas.loadString(90), GameCanvas.formatString(91, phone),
                            false, true, false, false, true, true, null, 0)) {
                        TSunami.gameCanvas.pendingUrl = new StringBuffer("tel:").append(phone).toString();
                        // The call task runs on its own thread and only after the user confirms
                        // the dialog.
                        ActionTimerTask task = new ActionTimerTask(TSunami.gameCanvas, 7);
                        new Thread(task).start();
                    }
                    return "";
                }
                if (url.startsWith("wtai://")) {
                    // An owner is passed only when menuKind is 1, so only then is a result name
                    // from the URL stored.
                    new WtaiUrl(TSunami.gameCanvas.getBrowserScreen().buildUrlWithQuery(url, getRoot().value, false, this, false), getRoot().owner.menuKind != 1 ? null : (BrowserScreen) getRoot().owner);
                    return "";
                }
                FrameHandler fd = getRoot().owner.display;
                // Menu pages use prefixed links: "o:" page or action codes, "b:" page numbers,
                // "m:" submenus; "d:" links do nothing.
                if (getRoot().owner.menuKind == 3) {
                    if (url.startsWith("o:")) {
                        // A suffix that is not a number throws NumberFormatException.
                        int i = Integer.parseInt(url.substring(2));
                        if (i < 60) {
                            TSunami.gameCanvas.moveToPage(0, i, false);
                        } else {
                            switch (i) {
                                case 80:
                                case 81:
                                    // Maps 80 to task 9 and 81 to task 10.
                                    new Thread(new ActionTimerTask(TSunami.gameCanvas, i - 71)).start();
                                    break;
                                case 91: {
                                    CachingHttpLoader.clearCache();
                                    TSunami.gameCanvas.showDialog(GameCanvas.loadString(120), GameCanvas.loadString(167), false, true, false, false, false, true, null, 0);
                                    break;
                                }
                                case 92: {
                                    // The jar is cleared and dropped, so it is null afterward.
                                    if (CachingHttpLoader.cookieJar != null) {
                                        CachingHttpLoader.cookieJar.clear();
                                        CachingHttpLoader.cookieJar = null;
                                    }
                                    TSunami.gameCanvas.showDialog(GameCanvas.loadString(123), GameCanvas.loadString(167), false, true, false, false, false, true, null, 0);
                                    break;
                                }
                                case 108:
                                    // Both byte counters are reset and saved before the page is
                                    // shown again.
                                    CachingHttpLoader.totalBytesReceived = 0L;
                                    CachingHttpLoader.sessionBytes = 0L;
                                    GameCanvas.saveSettings();
                                    TSunami.gameCanvas.moveToPage(0, 9, false);
                                    break;
                                // Other codes of 60 or more are ignored.
                                default:
                                    break;
                            }
                        }
                    } else if (url.startsWith("b:")) {
                        int i = Integer.parseInt(url.substring(2));
                        TSunami.gameCanvas.moveToPage(i, 0, false);
                    } else if (!url.startsWith("d:")) {
                        if (url.startsWith("m:")) {
                            int i = Integer.parseInt(url.substring(2));
                            GameCanvas.menuPage = i;
                            TSunami.gameCanvas.moveToPage(0, 14, false);
                        } else {
                            BrowserScreen nav = null;
                            Object o = value.getPayload();
                            // A Flags payload picks the target page; an index past pageCount
                            // aborts without navigating.
                            if (o != null && o instanceof Flags) {
                                Flags om = (Flags) o;
                                if (om.pageIndex >= TSunami.gameCanvas.pageCount)
                                    return "";
                                nav = (BrowserScreen) TSunami.gameCanvas.getPage(om.pageIndex);
                                // A label in the payload replaces the target page's default URL.
                                if (om.url != null)
                                    nav.defaultUrl = om.url;
                                if (om.showPage) {
                                    TSunami.gameCanvas.showPage(om.pageIndex);
                                    ((Canvas) TSunami.gameCanvas).repaint();
                                }
                            } else {
                                nav = TSunami.gameCanvas.getBrowserScreen();
                                TSunami.gameCanvas.showPage(TSunami.gameCanvas.activePageIndex);
                                ((Canvas) TSunami.gameCanvas).repaint();
                            }
                            if (nav != null)
                                nav.navigate(url, "", false, null, null, false, 12, getRoot().owner.getIndent(), param, extra, false);
                        }
                    }
                    return "";
                }
                ((BrowserScreen) getRoot().owner).stopTimerFor(this);
                if (this == getRoot().parentFrame && index == -1663566336) {
                    // Stores the pending values bound to this link, newest first, then refreshes
                    // form fields from the store instead of navigating.
                    for (int i = ((BrowserScreen) getRoot().owner).pendingCount - 1; i >= 0; i--) {
                        TextSpec tp = ((BrowserScreen) getRoot().owner).pendingLoads[i];
                        if (tp.action == this) {
                            ((BrowserScreen) getRoot().owner).store(tp.name, tp.text, true);
                        }
                    }
                    for (int i = 0; i < getRoot().document.flatCount(); i++) {
                        LayoutElement ly = getRoot().document.flatAt(i);
                        if (ly.nodeId == 2 && (((FormItem) ly).enabled || ((FormItem) ly).autoAdvance))
                            ((FormItem) ly).setText(((BrowserScreen) getRoot().owner).lookup(((FormItem) ly).key));
                    }
                    for (int i = 0; i < getRoot().document.childCount(); i++)
                        getRoot().document.getChild(i).resolveText();
                    ((Canvas) TSunami.gameCanvas).repaint();
                    return "";
                }
                // Releases the page only when the root is the node being shown.
                if (getRoot() == getRoot().owner.display)
                    GameCanvas.releasePage(getRoot().owner);
                if (url.equals("wpkprev")) {
                    TSunami.gameCanvas.getCurrentScreen().goBackInHistory();
                } else if (url.equals("wpkdelete") || url.equals("wpkreset")) {
                    boolean flag = false;
                    for (int j = 0; j < getRoot().document.flatCount(); j++) {
                        LayoutElement ly = getRoot().document.flatAt(j);
                        if (ly.nodeId == 2 && ((FormItem) ly).autoAdvance) {
                            ly.setText("");
                            flag = true;
                        }
                    }
                    // Repaints only if at least one auto-advance field was cleared.
                    if (flag)
                        ((Canvas) TSunami.gameCanvas).repaint();
                    return "";
                } else if (getRoot().name.equals(url) && ((label != null && label.length() != 0) || !getRoot().name.equals(url)) && (!label.equals(fd.value) || !getRoot().name.equals(url))) {
                    boolean flag = false;
                    // A pending value tied to the refresh frame is stored and triggers a reload,
                    // but the card search below still runs.
                    if (this == getRoot().refreshFrame) {
                        int pendingCount = ((BrowserScreen) getRoot().owner).pendingCount;
                        for (int j = 0; j < pendingCount; j++) {
                            TextSpec tp = ((BrowserScreen) getRoot().owner).pendingLoads[j];
                            if (tp.action == getRoot().refreshFrame) {
                                ((BrowserScreen) getRoot().owner).store(tp.name, tp.text, true);
                                flag = true;
                                break;
                            }
                        }
                        if (flag)
                            ((BrowserScreen) getRoot().owner).navigate(url, label, true, null, this, true, 12, getRoot().owner.getIndent(), param, extra, false);
                    }
                    int cnt = ((BrowserScreen) getRoot().owner).frameCount;
                    for (int i = 0; i < cnt; i++) {
                        FrameHandler fh = ((BrowserScreen) getRoot().owner).frames[i];
                        // The label is variable-expanded before it is matched against card values.
                        if (fh.value.equals(((BrowserScreen) getRoot().owner).expandVariables(label, true))) {
                            if (fh.pending)
                                ((BrowserScreen) fh.owner).clearVariables();
                            ((BrowserScreen) getRoot().owner).history.setCurrentX(getRoot().document.indexOfFlat(getRoot().getCurrentNode()));
                            ((BrowserScreen) fh.owner).pushHistory(new StringBuffer(String.valueOf(fh.name)).append(fh.value.length() == 0 ? "" : new StringBuffer("#").append(fh.value).toString()).toString());
                            fh.resolveValues(getRoot(), false, this);
                            fh.setCurrentNode((LayoutElement) null);
                            // The new card starts scrolled to the top with its state reset, both
                            // before it is displayed.
                            fh.owner.owner.view.depth = 0;
                            fh.resetState();
                            ((BrowserScreen) fh.owner).setDisplay(fh);
                            TSunami.gameCanvas.repaintRegion();
                            if (fh.refreshFrame != null)
                                fh.observer = new DelayedAction(getRoot().owner.display.refreshDelay * 100, new TaggedValue(13), getRoot().owner.display);
                            // A card with a parent frame activates it right after display.
                            if (fh.parentFrame != null)
                                fh.parentFrame.resolve(new TaggedValue(12));
                            return "";
                        }
                    }
                    // With no matching card, the label is used as an element id; if none is found,
                    // nothing happens.
                    LayoutElement ly = getRoot().document.findById(TextUtil.hashString(label));
                    if (ly != null) {
                        getRoot().setCurrentNode(ly);
                        getRoot().owner.owner.view.depth = ly.boxes[0].y;
                        ((Canvas) TSunami.gameCanvas).repaint();
                        return "";
                    }
                    return "";
                } else {
                    BrowserScreen nav = null;
                    Object o = value.getPayload();
                    // Same page selection as in the menu branch, but here the last navigate
                    // argument is true.
                    if (o != null && o instanceof Flags) {
                        Flags om = (Flags) o;
                        if (om.pageIndex >= TSunami.gameCanvas.pageCount)
                            return "";
                        nav = (BrowserScreen) TSunami.gameCanvas.getPage(om.pageIndex);
                        if (om.url != null)
                            nav.defaultUrl = om.url;
                        if (om.showPage)
                            TSunami.gameCanvas.showPage(om.pageIndex);
                    } else
                        nav = (BrowserScreen) TSunami.gameCanvas.getCurrentScreen();
                    if (mode == 'g')
                        nav.navigate(url, label, false, null, this, true, 12, getRoot().owner.getIndent(), param, extra, true);
                    else {
                        // The field itself is overwritten, so later activations use the expanded
                        // URL.
                        url = ((BrowserScreen) getRoot().owner).expandVariables(url, true);
                        String u = ((BrowserScreen) getRoot().owner).buildUrl(url, label, false, this);
                        int idx = url.length();
                        // Same stripping as in event 11: the URL prefix and one separator are
                        // removed, leaving only the query.
                        u = u.substring(idx);
                        if (u.length() > 0)
                            u = u.substring(1);
                        byte[] data;
                        try { data = u == null ? null : u.getBytes("UTF-8"); } catch (Throwable ex) { data = u.getBytes(); }
                        nav.navigate(url, label, false, data, this, false, 12, getRoot().owner.getIndent(), param, extra, true);
                    }
                }
                return "";
            }
            default:
                super.resolve(value);
                // Null tells the caller the event was not handled here.
                return null;
        }
    }

    /**
     * {@inheritDoc}
     * Sets the link text. The first text child takes the new text and
     * further ones are removed; if there is none, a new {@link PlainText}
     * child is added. Invalidates the document layout afterward.
     *
     * @param s new text content
     */
    protected final void setTextInternal(String s) {
        boolean assigned = false;
        for (int i = 0; i < childCount(); i++) {
            // The first nodeId 3 child takes the text and later ones are removed.
            if (getChild(i).nodeId == 3) {
                if (!assigned) {
                    getChild(i).setTextInternal(s);
                    assigned = true;
                } else
                    removeChild(getChild(i--));
            }
        }
        // With no such child, one is added through super.addChild.
        if (!assigned)
            super.addChild(new PlainText(s, this, style, index));
        // The text width may have changed, so the whole document layout is invalidated.
        getRoot().document.setChanged(true);
    }

    /**
     * {@inheritDoc}
     * Returns the default color when this link is focused,
     * otherwise delegates to the parent implementation.
     *
     * @param focused true when the colour is asked for a focused element
     * @param elem the element requesting color
     * @return color int
     */
    protected int resolveColor(boolean focused, LayoutElement elem) {
        if (isFocusOwner())
            return GameCanvas.defaultColor;
        return super.resolveColor(focused, elem);
    }

    /**
     * {@inheritDoc}
     * Measures the total width of all children.
     *
     * @param g Graphics instance
     * @return total text width
     */
    protected final int measureWidth(Graphics g) {
        // The width is 0 when the link has no children.
        int w = 0;
        for (int i = 0; i < childCount(); i++)
            w += getChild(i).measureWidth(g);
        return w;
    }

    /**
     * {@inheritDoc}
     * Forces the last child to end with a newline when selectable.
     *
     * @param ctx layout context
     * @param g Graphics instance
     * @param x left edge in pixels
     * @param width width available in pixels
     */
    protected final void layoutText(LayoutContext ctx, Graphics g, int x, int width) {
        // Set before super.layoutText so the newline takes effect in this same pass.
        if (endsWithNewline() && childCount() > 0)
            getChild((childCount()) - 1).setEndsWithNewline(true);
        super.layoutText(ctx, g, x, width);
    }

    /**
     * {@inheritDoc}
     * Swaps the text color to the element's own style color when focused,
     * then restores the previous color afterward.
     *
     * @param g Graphics instance
     * @param fullRepaint true during a full repaint
     */
    protected final void paintText(Graphics g, boolean fullRepaint) {
        int savedColor;
        savedColor = GameCanvas.defaultColor;
        // swapTextColor returns the previous color, which is kept for restoring.
        if (isFocusOwner())
            savedColor = style.swapTextColor(style.backgroundColor);
        super.paintText(g, fullRepaint);
        if (isFocusOwner())
            style.swapTextColor(savedColor);
    }

    /**
     * {@inheritDoc}
     * Tests whether the given screen coordinates fall within
     * any of the last child's bounding boxes. Converts
     * absolute screen coordinates to content-relative positions.
     *
     * @param screenX absolute screen x coordinate
     * @param screenY absolute screen y coordinate
     * @return true if the point is within a bounding box
     */
    protected final boolean hitTest(int screenX, int screenY) {
        screenX = screenX - getRoot().owner.owner.view.getLeft();
        // Converts to content coordinates by removing the layout offset and adding the scroll
        // depth; for example, screenY 120, top 20 and depth 300 give 400.
        screenY = (screenY - getRoot().owner.owner.view.getTop()) + getRoot().owner.owner.view.depth;
        if (childCount() > 0) {
            // Only the last child's boxes are tested; with no children the result is false.
            LayoutElement last = getChild(childCount() - 1);
            for (int i = 0; i < last.boxCount; i++) {
                if (last.boxes[i].contains(screenX, screenY))
                    return true;
            }
            return false;
        }
        return false;
    }
}
