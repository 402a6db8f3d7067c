import java.util.Hashtable;

/**
 * The browser page: the cards (frames) of the current document, the WML variables and the form
 * values waiting to be sent, the page history, and the PageLoader that fetches the next document.
 */
final class BrowserScreen extends BaseScreen {

    /**
     * URL of the current document. PageLoader sets it to the final response URL; it is the base
     * for relative URLs when no frame with a name is shown.
     */
    protected String defaultUrl;

    /** Last request, kept for a reload. PageLoader sets these only when the final URL changes. */
    protected String requestUrl;
    protected byte[] requestBody;
    protected String requestEncoding;
    protected String requestTitle;

    /** Size in bytes of the current document, set by PageLoader. */
    protected int documentSize;

    /** The cards of the current document, in document order; filled by addFrame. */
    protected FrameHandler[] frames;
    protected int frameCount;

    /**
     * Values waiting to be stored or sent (setvar, postfield, form fields). Callers read and
     * change the entries in place.
     */
    protected TextSpec[] pendingLoads;
    protected int pendingCount;

    /** Pages and cards visited, as "url" or "url#card". */
    protected NavigationHistory history;

    /** The load started last. */
    protected PageLoader request;

    /** The WML variables, name to value. */
    private Hashtable variables;

    /** Set while going back (WML prev), until the card gone back to is shown. */
    private boolean goingBack;

    /**
     * Kind 1 makes getTitle show the label of the current frame. BaseScreen calls build() before
     * the body below runs, so build() uses none of these fields.
     */
    protected BrowserScreen(String title, PageView owner) {
        super(title, owner, 1);
        frames = new FrameHandler[4];
        pendingLoads = new TextSpec[8];
        history = new NavigationHistory();
        variables = new Hashtable();
        defaultUrl = "";
    }

    /**
     * Sets the screen type and the soft keys: options on the left, back on the right. 15 is no
     * menu page id, so a dispatch on screenType never takes the browser for a menu page.
     */
    protected final void build() {
        screenType = 15;
        leftKey = GameCanvas.optionsKey;
        rightKey = GameCanvas.menuCommandBack;
    }

    /**
     * Ready state is global, as for the menu screens.
     */
    public final boolean isReady() {
        return GameCanvas.ready;
    }

    /**
     * As MenuScreen: the two ints are a point, and a point inside the view is a hold there.
     */
    protected final boolean click(int x, int y) {
        if (owner.contains(x, y)) {
            owner.handleHold(x, y);
        }
        return true;
    }

    /**
     * As MenuScreen: the focus moves to a selectable element, which then gets tag 12 with the
     * point (image inputs read it as the click position).
     */
    protected final void selectElement(LayoutElement selected, int x, int y) {
        if (display.getCurrentNode() != selected && selected.isSelected()) {
            LayoutElement currentNode = display.getCurrentNode();
            display.setCurrentNode(selected);
            if (currentNode != null) {
                currentNode.propagateChange(x, y);
            }
        }
        TaggedValue click = new TaggedValue(12);
        click.setPayload(new Point(x, y, 0, 0));
        selected.resolve(click);
    }

    /**
     * WML prev: goes back one history entry. A card of the shown deck is shown in place, any other
     * entry is loaded again.
     */
    protected final void goBackInHistory() {
        if (history.getSize() < 2) {
            return;
        }
        GameCanvas.releasePage(this);
        savePosition();
        history.back();
        goingBack = true;
        String entry = history.getUrlAt(history.getSize() - 1);
        String url = entry;
        String card = "";
        int hash = entry.indexOf('#');
        if (hash != -1) {
            url = entry.substring(0, hash);
            card = entry.substring(hash + 1);
        }
        if (display != null && url.equals(display.name)) {
            for (int i = 0; i < frameCount; i++) {
                if (frames[i].value.equals(card)) {
                    frames[i].resolveValues(display, false, null);
                    addEntry(frames[i]);
                    startTimer(frames[i]);
                    return;
                }
            }
        }
        load(url, card, false, null, 11, null, null);
    }

    /**
     * Starts loading url. With get set, the query is built from the source link's values. The
     * position on the page shown is kept in its history entry.
     */
    protected final void navigate(String url, String label, boolean reload, byte[] postData, LinkItem source,
                                  boolean get, int event, int indent, String param, String extra, boolean flag) {
        GameCanvas.releasePage(this);
        savePosition();
        goingBack = false;
        setIndent(indent);
        if (get) {
            url = buildUrl(expandVariables(url, true), label, false, source);
        }
        load(url, label, reload, postData, event, extra, param);
    }

    /**
     * The PageLoader thread starts in its constructor. Relative URLs resolve against the frame
     * shown, or defaultUrl when there is none. The label goes to renderPage as the card to show.
     */
    private void load(String url, String label, boolean reload, byte[] postData, int event, String title,
                      String charset) {
        request = new PageLoader(display, this, url, postData, 0, label, event, title, charset, reload);
    }

    /**
     * Keeps the scroll depth and the index of the focused element in the top history entry.
     */
    private void savePosition() {
        if (display != null && display.document != null) {
            history.setCurrentX(display.document.indexOfFlat(display.getCurrentNode()));
        }
        history.setCurrentY(owner.view.depth);
    }

    /**
     * Returns url followed by '?' (or '&' when url has a query) and the name=value pairs of the
     * source link's values for url. Set variables (setvar) are stored on the way. Without
     * values, url is returned as it is.
     */
    protected final String buildUrl(String url, String label, boolean flag, LinkItem source) {
        StringBuffer query = new StringBuffer();
        for (int i = 0; i < pendingCount; i++) {
            TextSpec spec = pendingLoads[i];
            if (source == null || spec.action != source || !url.equals(spec.hint)) {
                continue;
            }
            String value = expandVariables(spec.text, false);
            // only a setvar is stored here: a form value that is also sent leaves the variable
            // as the user set it
            if (spec.visible && !spec.enabled) {
                store(spec.name, value, true);
            }
            if (!spec.enabled || spec.name == null) {
                continue;
            }
            // a later value of the same name replaces this one
            boolean replaced = false;
            for (int j = i + 1; j < pendingCount && !replaced; j++) {
                TextSpec other = pendingLoads[j];
                replaced = other.enabled && other.action == source && spec.name.equals(other.name)
                        && url.equals(other.hint);
            }
            if (replaced) {
                continue;
            }
            // "wpknull" encodes to null: such a value is not sent
            String encoded = HtmlUrlCodec.urlEncode(value);
            if (encoded == null) {
                continue;
            }
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(HtmlUrlCodec.urlEncode(spec.name)).append('=').append(encoded);
        }
        if (query.length() == 0) {
            return url;
        }
        return new StringBuffer(url).append(url.indexOf('?') == -1 ? '?' : '&').append(query.toString()).toString();
    }

    /**
     * For tel: and wtai:// links: the URL with its variables expanded (escaped when escape is
     * set), followed by the source link's values if it has any. The scheme prefix is kept.
     */
    protected final String buildUrlWithQuery(String url, String cardValue, boolean flag, LinkItem source,
                                             boolean escape) {
        return buildUrl(expandVariables(url, escape), cardValue, flag, source);
    }

    /**
     * Called when a link of this page is activated: the timer of the card shown stops, unless the
     * link is the timer's own task.
     */
    protected final void stopTimerFor(LinkItem link) {
        if (display != null && display.observer != null && link != display.refreshFrame) {
            display.observer.cancelled = true;
        }
    }

    /**
     * Appends a card of the document being rendered.
     */
    protected final void addFrame(FrameHandler frame) {
        if (frameCount >= frames.length) {
            FrameHandler[] old = frames;
            frames = new FrameHandler[frames.length + 4];
            System.arraycopy(old, 0, frames, 0, frameCount);
        }
        frames[frameCount++] = frame;
    }

    /**
     * Shows frame as the current card and records it in the history as "url#card". Going back to
     * the entry on top of the history restores its scroll depth and focus, and runs the card's
     * onenterbackward task; otherwise the card starts at the top and runs its onenterforward task.
     */
    protected final void addEntry(FrameHandler frame) {
        String url = frame.name != null && frame.name.length() > 0 ? frame.name : defaultUrl;
        String entry = frame.value.length() == 0 ? url : new StringBuffer(String.valueOf(url)).append('#').append(frame.value).toString();
        boolean returning = goingBack && history.getSize() > 0 && entry.equals(history.getUrlAt(history.getSize() - 1));
        goingBack = false;
        pushHistory(entry);
        frame.setCurrentNode((LayoutElement) null);
        owner.view.depth = 0;
        setDisplay(frame);
        if (returning) {
            owner.view.depth = history.getCurrentY();
            if (frame.document != null) {
                LayoutElement node = frame.document.flatAt(history.getCurrentX());
                if (node != null && node.isSelected()) {
                    frame.setCurrentNode(node);
                }
            }
        }
        TSunami.gameCanvas.repaintAll();
        if (returning) {
            if (frame.cachedFrame != null) {
                frame.cachedFrame.resolve(new TaggedValue(12));
            }
        } else if (frame.parentFrame != null) {
            frame.parentFrame.resolve(new TaggedValue(12));
        }
    }

    /**
     * Starts the card's timer task (ontimer or Refresh), refreshDelay being in tenths of a
     * second. A timer of an earlier visit is stopped.
     */
    private void startTimer(FrameHandler frame) {
        if (frame.refreshFrame != null && frame.refreshDelay >= 0) {
            if (frame.observer != null) {
                frame.observer.cancelled = true;
            }
            frame.observer = new DelayedAction(frame.refreshDelay * 100, new TaggedValue(13), frame);
        }
    }

    /**
     * A card with newcontext: the variables and the history start again.
     */
    protected final void newContext() {
        clearVariables();
        history.clear();
    }

    /**
     * Forgets every variable.
     */
    protected final void clearVariables() {
        variables.clear();
    }

    /**
     * Appends a value waiting to be stored or sent. Callers check for duplicates themselves.
     */
    protected final void addPendingLoad(TextSpec spec) {
        if (pendingCount >= pendingLoads.length) {
            TextSpec[] old = pendingLoads;
            pendingLoads = new TextSpec[pendingLoads.length + 8];
            System.arraycopy(old, 0, pendingLoads, 0, pendingCount);
        }
        pendingLoads[pendingCount++] = spec;
    }

    /**
     * Sets a variable. The flag is false only for some form field types; it changes nothing here.
     * A nameless variable is not kept.
     */
    protected final void store(String name, String value, boolean flag) {
        if (name != null) {
            variables.put(name, value != null ? value : "");
        }
    }

    /**
     * The value of a variable, "" when it is not set.
     */
    protected final String lookup(String name) {
        String value = name != null ? (String) variables.get(name) : null;
        return value != null ? value : "";
    }

    /**
     * Substitutes $name, $(name) and $(name:conversion) with the variable values, and $$ with $.
     * The conversion is escape, unesc or noesc, or its first letter; without one, values are
     * URL-escaped when inUrl is set and left as they are otherwise. A $ that starts none of these
     * stays.
     */
    protected final String expandVariables(String text, boolean inUrl) {
        if (text == null || text.indexOf('$') == -1) {
            return text;
        }
        StringBuffer out = new StringBuffer();
        int length = text.length();
        int i = 0;
        while (i < length) {
            char c = text.charAt(i);
            if (c != '$' || i + 1 >= length) {
                out.append(c);
                i++;
                continue;
            }
            char next = text.charAt(i + 1);
            if (next == '$') {
                out.append('$');
                i += 2;
                continue;
            }
            String name;
            char conversion = inUrl ? 'e' : 'n';
            int end;
            if (next == '(') {
                end = text.indexOf(')', i + 2);
                if (end == -1) {
                    out.append(c);
                    i++;
                    continue;
                }
                name = text.substring(i + 2, end).trim();
                int colon = name.indexOf(':');
                if (colon != -1) {
                    String given = name.substring(colon + 1).trim().toLowerCase();
                    if (given.length() > 0) {
                        conversion = given.charAt(0);
                    }
                    name = name.substring(0, colon).trim();
                }
                end++;
            } else if (next == '_' || (next >= 'a' && next <= 'z') || (next >= 'A' && next <= 'Z')) {
                end = i + 2;
                while (end < length && isNameChar(text.charAt(end))) {
                    end++;
                }
                name = text.substring(i + 1, end);
            } else {
                out.append(c);
                i++;
                continue;
            }
            String value = lookup(name);
            if (conversion == 'e') {
                value = HtmlUrlCodec.urlEncode(value);
            } else if (conversion == 'u') {
                value = HtmlUrlCodec.urlDecode(value);
            }
            if (value != null) {
                out.append(value);
            }
            i = end;
        }
        return out.toString();
    }

    private static boolean isNameChar(char c) {
        return c == '_' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    /**
     * Records a visited page or card.
     */
    protected final void pushHistory(String url) {
        history.push(new Token(url));
    }

    /**
     * True when an entry gone back from can be reached again.
     */
    protected final boolean canGoForward() {
        // An emptied history has no forward
        return history.getSize() > 0 && history.getSize() < history.getDepth();
    }

    /**
     * The end of a load. Progress stops; errors are shown in a dialog with the text the code
     * gives them; on success the timer of the card shown starts. Status 6 (its dialog is already
     * shown), 8 (completed) and 9 (the download action was taken) show nothing.
     */
    protected final void handleResponse(int status, int errorCode, String message, int requestType) {
        TSunami.gameCanvas.stopRepeatTimer();
        if (TSunami.gameCanvas.overlay instanceof ProgressWidget) {
            TSunami.gameCanvas.overlay = null;
        }
        TSunami.gameCanvas.updateSoftKeys();
        String text = null;
        if (status == -1) {
            text = message != null && message.length() > 0 ? message : TextUtil.getErrorMessage(7);
        } else if (status == 4 || status == 5 || status == 7) {
            text = TextUtil.getErrorMessage(status);
        } else if (status == -2) {
            // rendering had begun when it failed
            text = TextUtil.getErrorMessage(5);
        } else if (status == 0 && display != null && display.observer == null) {
            startTimer(display);
        }
        TSunami.gameCanvas.repaintAll();
        if (text != null) {
            TSunami.gameCanvas.showDialog(GameCanvas.loadString(0), text, false, true, false, false, false, true, null, 0);
        }
    }

    /**
     * Before a new document is rendered: its cards and values replace those of the page shown.
     * Image loading, suspended by each layout pass, is switched on again for the new page.
     */
    protected final void reset() {
        for (int i = 0; i < frameCount; i++) {
            frames[i] = null;
        }
        frameCount = 0;
        for (int i = 0; i < pendingCount; i++) {
            pendingLoads[i] = null;
        }
        pendingCount = 0;
        ImageLoader.enableLoading();
    }

    /**
     * The document URL, with "#card" when a card with an id is shown.
     */
    protected final String getCurrentUrl() {
        if (display != null && display.value.length() > 0) {
            return new StringBuffer(String.valueOf(defaultUrl)).append('#').append(display.value).toString();
        }
        return defaultUrl;
    }
}
