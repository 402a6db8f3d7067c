/*
 * Tracks one named frame of a browser screen: its document, its selected node, its scroll position
 * and the links it collects. Response headers pass through applyHeader, which may evict the
 * frame's cache entry and set up a refresh link. addFrame and addAltFrame gather links that
 * resolveValues later sums up as one top and one bottom link in the document; resolveValues also
 * filters the owner's pending specs by this frame's name and returns their name/value pairs.
 * resolve routes tagged commands to scrolling, history, the refresh link or the current node, and
 * scrollUp and scrollDown move both the viewport depth and the selection. reset clears the
 * collected links and resetState clears the selection.
 */
import java.util.Hashtable;
import java.util.Vector;

final class FrameHandler implements Resolver {

    /**
     * Summary link for the collected frames. resolveValues builds it once and skips rebuilding
     * while this or bottomFrame is non-null; reset clears it.
     */
    protected LinkItem topFrame;

    protected LinkItem bottomFrame;

    protected BaseScreen owner;

    /**
     * Collected links with a null slot between each pair, so two links give [A, null, B] and
     * frameCount 3. A count of 1 therefore means exactly one link.
     */
    protected LinkItem[] frames;

    protected int frameCount;

    /**
     * Filled the same way as frames, by addAltFrame, and summed up as bottomFrame.
     */
    protected LinkItem[] altFrames;

    protected int altFrameCount;

    protected DisplayItem document;

    /**
     * Stays -1 until a Refresh header parses; then it is ten times the header's seconds, so
     * "5;url=x" gives 50.
     */
    protected int refreshDelay;

    /**
     * Selected node. scrollUp and scrollDown move it and may set it to null when no usable node is
     * visible.
     */
    private LayoutElement currentNode;

    /**
     * Compared with spec urls in resolveValues and copied into specs by applyDefaults. Starts as
     * "" and setValue never sets it to null.
     */
    protected String value;

    /**
     * Matched against spec hints, and used as the cache key that is evicted on no-cache headers.
     */
    protected String name;

    protected String label;

    /**
     * Link to the Refresh target; resolve forwards code 13 to it with the tag's payload.
     */
    protected LinkItem refreshFrame;

    /**
     * Receives code 12 when the document is empty. In resolveValues, a linkItem equal to the
     * source handler's parentFrame skips action matching.
     */
    protected LinkItem parentFrame;

    protected LinkItem cachedFrame;

    protected DelayedAction observer;

    protected boolean pending;

    /**
     * Created on the first stored header. put overwrites, so a repeated header name keeps its last
     * value.
     */
    protected Hashtable headers;

    /**
     * Created on the first addEntry. collectEntries casts each element to FormItem, so only
     * FormItem instances may be added.
     */
    private Vector entries;

    /**
     * Both arrays start at length 1, so the first add of either kind grows its array to 3.
     */
    protected FrameHandler(BaseScreen screen, String frameName) {
        owner = screen;
        frames = new LinkItem[1];
        altFrames = new LinkItem[1];
        value = "";
        name = frameName;
        refreshDelay = -1;
    }

    protected final LayoutElement getCurrentNode() {
        return currentNode;
    }

    protected final void setCurrentNode(LayoutElement displayItem) {
        currentNode = displayItem;
    }

    /**
     * A null argument leaves the previous value in place.
     */
    protected final void setValue(String s) {
        if (s != null) {
            value = s;
        }
    }

    /**
     * Does nothing when either argument is null; otherwise every header ends up in headers,
     * whatever branch it matched.
     */
    protected final void applyHeader(String header, String headerValue) {
        if (header != null && headerValue != null) {
            // Names and values are compared case-insensitively, and eviction happens only while
            // the loader's cache policy equals its expiry mode.
            if (CachingHttpLoader.cachePolicy == CachingHttpLoader.expiryMode && header.toLowerCase().equals("pragma") && headerValue.toLowerCase().equals("no-cache")) {
                CachingHttpLoader.removeFromCache(name);
            } else if (CachingHttpLoader.cachePolicy == CachingHttpLoader.expiryMode && header.toLowerCase().equals("cache-control") && headerValue.toLowerCase().equals("no-cache")) {
                CachingHttpLoader.removeFromCache(name);
            }
            if (header.toLowerCase().equals("refresh")) {
                // Refresh header: "<seconds>;url=<target>", the target may be quoted
                try {
                    // Without a ';' the delay stays 0 and the whole value is the target; a later
                    // "url=" still overrides that target.
                    String delay = "0";
                    String url = ((BrowserScreen) owner).defaultUrl;
                    int i;
                    if ((i = headerValue.indexOf(';')) != -1) {
                        delay = headerValue.substring(0, i);
                    } else {
                        url = headerValue;
                    }
                    int j;
                    if ((j = headerValue.toLowerCase().indexOf("url=")) != -1) {
                        // Adding 4 skips "url=", so "5;url='next.html'" yields 'next.html' with
                        // its quotes, and the two checks below strip it to next.html.
                        url = headerValue.substring(j + 4);
                    }
                    if (url.startsWith("'") || url.startsWith("\"")) {
                        url = url.substring(1);
                    }
                    if (url.endsWith("'") || url.endsWith("\"")) {
                        url = url.substring(0, url.length() - 1);
                    }
                    // The link is built before the delay is parsed, so a non-numeric delay still
                    // sets refreshFrame while refreshDelay keeps its earlier value; the catch
                    // swallows the parse error.
                    refreshFrame = new LinkItem(document, url, new RenderState(), "", 0);
                    refreshDelay = Integer.parseInt(delay) * 10;
                } catch (Throwable ignored) {
                }
            }
            if (headers == null) {
                headers = new Hashtable();
            }
            headers.put(header, headerValue);
            return;
        }
    }

    protected final void addEntry(LayoutElement inputItem) {
        if (entries == null) {
            entries = new Vector(1);
        }
        entries.addElement(inputItem);
    }

    /**
     * Reads each entry's key and extraWidth into local arrays sized to the entry count; with no
     * entries it does nothing.
     */
    protected final void collectEntries() {
        if (entries != null) {
            String[] values = new String[entries.size()];
            int[] types = new int[entries.size()];
            for (int i = 0; i < entries.size(); i++) {
                FormItem item = (FormItem) entries.elementAt(i);
                values[i] = item.key;
                types[i] = item.extraWidth;
            }
            return;
        }
    }

    protected final void addFrame(LinkItem item) {
        // Grows by two whenever the separator plus the new item would not fit, and copies only the
        // filled slots. From length 1, the first add grows to 3, the second fits, and the third
        // grows to 5.
        if (frameCount + 1 >= frames.length) {
            LinkItem[] next = frames;
            frames = new LinkItem[frames.length + 2];
            System.arraycopy(next, 0, frames, 0, frameCount);
        }
        // A null slot separates each new link from the one before it, and never comes before the
        // first.
        if (frameCount > 0) {
            frames[frameCount++] = null;
        }
        frames[frameCount++] = item;
    }

    /**
     * Uses the same growth and null-separator scheme as addFrame, applied to altFrames.
     */
    protected final void addAltFrame(LinkItem frame) {
        if (altFrameCount + 1 >= altFrames.length) {
            LinkItem[] list = altFrames;
            altFrames = new LinkItem[altFrames.length + 2];
            System.arraycopy(list, 0, altFrames, 0, altFrameCount);
        }
        if (altFrameCount != 0) {
            altFrames[altFrameCount++] = null;
        }
        altFrames[altFrameCount++] = frame;
    }

    /**
     * Nulls the used slots but keeps the grown arrays. refreshFrame, headers, entries and
     * currentNode are left untouched.
     */
    protected final void reset() {
        document = null;
        for (int i = 0; i < frameCount; i++) {
            frames[i] = null;
        }
        frameCount = 0;
        for (int i = 0; i < altFrameCount; i++) {
            altFrames[i] = null;
        }
        topFrame = null;
        bottomFrame = null;
        altFrameCount = 0;
    }

    /**
     * Walks the owner's pending specs from last to first. A spec whose hint is this frame's name
     * and which has neither url nor action gets value as its url and is enabled, so its url then
     * matches value in resolveValues.
     */
    protected final void applyDefaults() {
        for (int j = ((BrowserScreen) owner).pendingCount - 1; j >= 0; j--) {
            TextSpec object = ((BrowserScreen) owner).pendingLoads[j];
            if (name.equals(object.hint) && (object.url == null || object.url.length() == 0) && object.action == null) {
                object.url = value;
                object.enabled = true;
            }
        }
    }

    /**
     * Works in two phases: it builds the summary links once, then turns matching pending specs
     * into a flat array of name, value pairs. Two enabled matches give length 4, and with none it
     * returns an empty array.
     */
    protected final String[] resolveValues(FrameHandler frameHandler, boolean forRefresh, LinkItem linkItem) {
        if (topFrame == null && bottomFrame == null) {
            RenderState renderstate = new RenderState();
            // The divider goes in only when at least one summary link will follow it.
            if (frameCount > 0 || altFrameCount > 0) {
                Divider separator = new Divider(document, renderstate);
                document.addChild(separator);
            }
            renderstate.setBorderStyle(8487808);
            renderstate.shiftScrollA(1);
            if (frameCount > 0) {
                String topText;
                // frameCount 1 means a single link, whose plain text is reused; larger counts
                // include separators and use a loaded string instead.
                if (frameCount == 1) {
                    topText = frames[0].getPlainText();
                } else {
                    topText = GameCanvas.loadString(100);
                }
                topFrame = new LinkItem(document, "", renderstate, "", 0);
                topFrame.addChild(new PlainText(topText, topFrame, renderstate, 0));
                document.addChild(topFrame);
            }
            if (altFrameCount > 0) {
                String bottomText;
                if (altFrameCount == 1) {
                    bottomText = altFrames[0].getPlainText();
                } else {
                    bottomText = GameCanvas.loadString(100);
                }
                bottomFrame = new LinkItem(document, "", renderstate, "", 0);
                bottomFrame.addChild(new PlainText(bottomText, bottomFrame, renderstate, 0));
                document.addChild(bottomFrame);
            }
            // The bottom link is activated in preference to the top one, so at most one of them
            // becomes active.
            if (bottomFrame != null) {
                bottomFrame.setActive(true);
            } else if (topFrame != null) {
                topFrame.setActive(true);
            }
        }
        LayoutElement inputItem = null;
        if (frameHandler != null) {
            inputItem = frameHandler.currentNode;
        }
        String[] values = new String[0];
        StringBuffer stringbuffer = new StringBuffer();
        if (((BrowserScreen) owner).pendingCount > 0) {
            int count = ((BrowserScreen) owner).pendingCount;
            for (int i = 0; i < count; i++) {
                TextSpec textspec = ((BrowserScreen) owner).pendingLoads[i];
                boolean addValue = true;
                // With no source handler every spec passes. If the source's current node has
                // nodeId 1 and the spec names an action, the spec is kept only if that action is
                // refreshFrame (forRefresh set), or the node itself or linkItem (forRefresh clear).
                // This branch is bypassed when linkItem is the source's parentFrame. Otherwise a spec
                // is kept if it has no action or its action is linkItem.
                if (frameHandler != null) {
                    if (inputItem != null && inputItem.nodeId == 1 && textspec.action != null && linkItem != frameHandler.parentFrame) {
                        if (forRefresh) {
                            addValue = refreshFrame == textspec.action;
                        } else {
                            addValue = inputItem == textspec.action || linkItem == textspec.action;
                        }
                    } else {
                        addValue = textspec.action == null || linkItem == textspec.action;
                    }
                }
                if (addValue) {
                    // Only specs whose hint is this frame's name contribute. A spec whose url
                    // differs from value is skipped entirely, including storage.
                    if (name != null && textspec != null && name.equals(textspec.hint)) {
                        if (value != null || textspec.url != null) {
                            if (!value.equals(textspec.url)) {
                                continue;
                            }
                        }
                        // "$name" or "$(name)suffix" refers to a stored variable
                        if (textspec.text.length() > 1 && textspec.text.charAt(0) == '$') {
                            // The buffer is shared across specs, so it is emptied before each name
                            // is built.
                            stringbuffer.setLength(0);
                            int nameStart = 1;
                            String suffix = "";
                            // In the parenthesised form the name ends before ')' and the rest
                            // becomes a suffix, so "$(city)s" gives name city and suffix s.
                            // nameStart moves to 2 so the colon search starts inside the
                            // parentheses.
                            if (textspec.text.charAt(1) == '(') {
                                int close;
                                if ((close = textspec.text.indexOf(')')) == -1) {
                                    close = textspec.text.length() - 1;
                                }
                                stringbuffer.append(textspec.text.substring(2, close));
                                suffix = textspec.text.substring(close + 1);
                                nameStart++;
                            } else {
                                stringbuffer.append(textspec.text.substring(1));
                            }
                            int colon;
                            // A ':' at or after the name start ends the variable name. For
                            // "$city:x", colon is 5 and nameStart is 1, so the buffer is cut to "city".
                            if ((colon = textspec.text.indexOf(':', nameStart)) != -1) {
                                // With "$(city:x)" the colon is at 6 and nameStart is 2, so the
                                // buffer "city:x" is cut to length 4, giving "city".
                                stringbuffer.setLength(colon - nameStart);
                            }
                            // enabled adds the looked-up value plus suffix to the result, while
                            // visible stores the looked-up value without the suffix; the two flags
                            // act independently.
                            if (textspec.enabled) {
                                String[] old = values;
                                values = new String[values.length + 2];
                                System.arraycopy(old, 0, values, 0, old.length);
                                values[values.length - 2] = textspec.name;
                                values[values.length - 1] = ((BrowserScreen) owner).lookup(stringbuffer.toString()) + suffix;
                            }
                            if (textspec.visible) {
                                ((BrowserScreen) owner).store(textspec.name, ((BrowserScreen) owner).lookup(stringbuffer.toString()), true);
                            }
                        } else {
                            // Text without a leading '$' is used literally, under the same enabled
                            // and visible rules.
                            if (textspec.enabled) {
                                String[] old = values;
                                values = new String[values.length + 2];
                                System.arraycopy(old, 0, values, 0, old.length);
                                values[values.length - 2] = textspec.name;
                                values[values.length - 1] = textspec.text;
                            }
                            if (textspec.visible) {
                                ((BrowserScreen) owner).store(textspec.name, textspec.text, true);
                            }
                        }
                    }
                }
            }

        }
        // Runs on every call, even when no spec matched.
        if (document != null) {
            document.refresh();
            document.resolveText();
        }
        return values;
    }

    /**
     * An empty document ignores every code except 13 and 11 and only passes code 12 up to
     * parentFrame, so history and refresh still work when nothing is laid out.
     */
    public final Object resolve(TaggedValue tag) {
        if (document.childCount() == 0 && tag.code != 13 && tag.code != 11) {
            if (parentFrame != null) {
                parentFrame.resolve(new TaggedValue(12));
            }
        } else {
            LayoutElement node = currentNode;

            switch (tag.code) {
                case 3:
                    // Codes 3 and 2 page by the viewport height less one font line and the
                    // document's alignMode, and move the viewport before choosing a node. Codes 17
                    // and 18 step by 14 and let the node choice lead.
                    scrollUp(owner.owner.view.getHeight() - GameCanvas.fontHeight() - document.style.alignMode, true);
                    break;

                case 2:
                    scrollDown(owner.owner.view.getHeight() - GameCanvas.fontHeight() - document.style.alignMode, false, true);
                    break;

                case 18:
                    // A non-null payload holds the viewport still, so only the selection can move.
                    scrollDown(14, tag.getPayload() != null, false);
                    break;

                case 17:
                    scrollUp(14, false);
                    break;

                case 12:
                    // These two index values send code 12 to the collected frames or alt frames. A
                    // single link is resolved directly, none sends the tag to the owner's root,
                    // and two or more links do nothing here.
                    if (tag.getIndex() == 466590122) {
                        if (frameCount <= 1) {
                            if (frameCount > 0) {
                                frames[0].resolve(new TaggedValue(12));
                            } else {
                                owner.root.resolve(tag);
                            }
                        }
                        break;
                    }
                    if (tag.getIndex() == 466638317) {
                        if (altFrameCount <= 1) {
                            if (altFrameCount > 0) {
                                altFrames[0].resolve(new TaggedValue(12));
                            } else {
                                owner.root.resolve(tag);
                            }
                        }
                        break;
                    }
                    // Any other code 12 goes to the selected node, if there is one.
                    if (node != null) {
                        node.resolve(tag);
                    }
                    break;

                case 13:
                    if (refreshFrame != null) {
                        refreshFrame.resolve(new TaggedValue(12, tag.getPayload()));
                    }
                    break;

                case 11:
                    owner.goBackInHistory();
                    break;

                default:
                    if (node != null) {
                        node.resolve(tag);
                    }
                    break;
            }
        }
        return null;
    }

    /**
     * With moveFirst true the viewport moves up by step before a node is chosen. With moveFirst
     * false it moves only when no selectable node lies above the current one. depth never drops
     * below 0, and any exception leaves the state as far as it got.
     */
    private void scrollUp(int step, boolean moveFirst) {
        try {
            // 14 is the fallback baseline when there is no document.
            int baseline = 14;
            if (document != null) {
                baseline = document.getBaseline();
            }
            LayoutElement startNode = currentNode;
            // Moves forward off an unselectable current node first, so the search below starts
            // from a selectable one; moved records whether that changed anything.
            while (currentNode != null && !currentNode.isSelected()) {
                currentNode = document.flatAt(document.indexOfFlat(currentNode) + 1);
            }

            boolean moved = startNode != currentNode;
            int depth;
            // Scrolls only when depth is positive, clamping the result at 0; depth 10 with step 14
            // ends at 0.
            if (moveFirst && (depth = owner.owner.view.depth) > 0) {
                moved = true;
                LayoutContext layout = owner.owner.view;
                layout.depth = depth - step;
                if (owner.owner.view.depth < 0) {
                    owner.owner.view.depth = 0;
                }
            }
            LayoutElement settled;
            // Steps back to the previous selectable, non-hidden node only when the current node is
            // missing, fully visible or textless, or the content fits the viewport. The inner loop
            // stops at index 0.
            if ((settled = currentNode) == null || settled.isLineVisible(baseline) || currentNode.getText() == null || currentNode.getText().length() == 0 || owner.owner.view.getCurrentHeight() < owner.owner.view.getHeight()) {
                currentNode = document.flatAt(document.indexOfFlat(currentNode) - 1);
                while (document.indexOfFlat(currentNode) > 0 && (!currentNode.isSelected() || currentNode.style.hidden)) {
                    currentNode = document.flatAt(document.indexOfFlat(currentNode) - 1);
                }
            }
            // When the starting node is off screen, the last visible selectable node, scanning
            // from the bottom, is taken instead.
            if (settled == null || !settled.isLineVisible(baseline)) {
                for (int k3 = document.flatCount() - 1; k3 >= 0; k3--) {
                    if (document.flatAt(k3).isLineVisible(baseline) && document.flatAt(k3).isSelected()) {
                        currentNode = document.flatAt(k3);
                        break;
                    }
                }

            }
            // A result outside the document or one that is unselectable falls back to settled.
            if (document.indexOfFlat(currentNode) < 0 || !currentNode.isSelected()) {
                currentNode = settled;
            }
            // true when the current node is not visible or no selectable node lies above it
            boolean nothingAbove = currentNode == null || !currentNode.isLineVisible(baseline);
            if (!nothingAbove) {
                // The loop body is empty: the condition updates nothingAbove and stops at the
                // first selectable node above.
                for (int k2 = document.indexOfFlat(currentNode) - 1; k2 >= 0 && (nothingAbove = !document.flatAt(k2).isSelected()); k2--) {
                }
            }
            // Without moveFirst, the viewport moves only here, when the selection cannot move up.
            if (!moveFirst && nothingAbove) {
                LayoutContext layout = owner.owner.view;
                if ((depth = layout.depth) > 0) {
                    moved = true;
                    owner.owner.view.depth = depth - step;
                    if (owner.owner.view.depth < 0) {
                        owner.owner.view.depth = 0;
                    }
                }
            }
            // When nothing changed, neither the selection nor the display is touched.
            if (moved || currentNode != settled) {
                if (currentNode == null || !currentNode.isLineVisible(baseline)) {
                    if (settled == null || !settled.isLineVisible(baseline)) {
                        for (int k4 = document.flatCount() - 1; k4 >= 0; k4--) {
                            if (document.flatAt(k4).isLineVisible(baseline) && document.flatAt(k4).isSelected()) {
                                currentNode = document.flatAt(k4);
                                break;
                            }
                        }

                    } else {
                        currentNode = settled;
                    }
                }
                // After repainting, the node is kept only if it is visible at its own baseline and
                // selected. Otherwise settled is tried, and failing that the selection is cleared.
                TSunami.gameCanvas.repaintAll();
                if (currentNode == null || currentNode.isLineVisible(currentNode.getBaseline()) && currentNode.isSelected()) {
                    return;
                }
                currentNode = settled;
                if (currentNode == null || currentNode.isLineVisible(currentNode.getBaseline()) && currentNode.isSelected()) {
                    return;
                }
                currentNode = null;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Step 4 with neither flag set: the selection moves first, and the viewport scrolls only when
     * no usable node lies below.
     */
    protected final void pageDown() {
        scrollDown(4, false, false);
    }

    /**
     * moveFirst moves the viewport down by step first; holdView suppresses the later move made when
     * no node below is usable. depth stays within 0 to content height minus viewport height, so
     * content 500 with a viewport of 200 allows at most 300.
     */
    private void scrollDown(int step, boolean holdView, boolean moveFirst) {
        try {
            // The baseline comes straight from the document here; only scrollUp falls back to 14.
            int baseline = document.getBaseline();
            boolean moved = false;
            LayoutElement startNode = currentNode;
            // Adds step, then clamps to the range 0 to content height minus viewport height. With
            // content 150 and a viewport of 200 the upper bound is -50, and the lower clamp then
            // makes the depth 0.
            if (moveFirst) {
                int depth;
                depth = owner.owner.view.depth;
                moved = true;
                owner.owner.view.depth = depth + step;
                if (owner.owner.view.depth > owner.owner.view.getCurrentHeight() - owner.owner.view.getHeight()) {
                    owner.owner.view.depth = owner.owner.view.getCurrentHeight() - owner.owner.view.getHeight();
                }
                if (owner.owner.view.depth < 0) {
                    owner.owner.view.depth = 0;
                }
            }
            // The selection advances only when it is not already the last flat node and the start
            // node is missing, visible at baseline 14 or has empty text, or the content fits the
            // viewport.
            if (document.indexOfFlat(currentNode) < document.flatCount() - 1 && (startNode == null || startNode.isLineVisible(14) || startNode.getText() != null && startNode.getText().length() == 0 || owner.owner.view.getCurrentHeight() < owner.owner.view.getHeight())) {
                currentNode = document.flatAt(document.indexOfFlat(currentNode) + 1);

                while (document.indexOfFlat(currentNode) < document.flatCount() - 1 && (!currentNode.isSelected() || currentNode.style.hidden)) {
                    currentNode = document.flatAt(document.indexOfFlat(currentNode) + 1);
                }

                // If the next candidate is off screen, the first visible selectable node from that
                // point on is taken.
                if (startNode == null || !currentNode.isLineVisible(baseline)) {
                    for (int i2 = document.indexOfFlat(currentNode); i2 < document.flatCount(); i2++) {
                        if (document.flatAt(i2).isLineVisible(baseline) && document.flatAt(i2).isSelected()) {
                            currentNode = document.flatAt(i2);
                            break;
                        }
                    }

                }

                // An index past the end or an unselectable node restores the start node.
                if (document.indexOfFlat(currentNode) >= document.flatCount() || !currentNode.isSelected()) {
                    currentNode = startNode;
                }
            }
            // noneBelow stays true unless some later node is selectable and not hidden.
            boolean noneBelow = true;
            for (int l = document.indexOfFlat(currentNode) + 1; l < document.flatCount(); l++) {
                if (document.flatAt(l).isSelected() && !document.flatAt(l).style.hidden) {
                    noneBelow = false;
                    break;
                }
            }

            int startDepth = owner.owner.view.depth;
            // This later viewport move happens only without moveFirst or holdView, when the
            // selection is off screen or has nowhere to go and depth is below its maximum. Only
            // the upper bound is clamped here.
            if (!moveFirst && !holdView && (currentNode == null || !currentNode.isLineVisible(baseline) || noneBelow) && startDepth < owner.owner.view.getCurrentHeight() - owner.owner.view.getHeight()) {
                moved = true;
                owner.owner.view.depth = startDepth + step;
                if (owner.owner.view.depth > owner.owner.view.getCurrentHeight() - owner.owner.view.getHeight()) {
                    owner.owner.view.depth = owner.owner.view.getCurrentHeight() - owner.owner.view.getHeight();
                }
            }
            if (moved || currentNode != startNode) {
                if ((currentNode == null || !currentNode.isLineVisible(baseline)) && startNode != null) {
                    boolean sameColumn;
                    // If the new node shares the start node's left edge, is visible at baseline
                    // 14, and either has nodeId other than 0 or differs from the start node, the
                    // viewport returns to startDepth so only the selection moves.
                    if (sameColumn = currentNode.boxes[0].x == startNode.boxes[0].x) {
                        sameColumn = sameColumn && currentNode.isLineVisible(14) && (currentNode.nodeId != 0 || currentNode != startNode);
                    }
                    if (sameColumn) {
                        owner.owner.view.depth = startDepth;
                    } else if (!startNode.isLineVisible(baseline)) {
                        // If the start node was off screen, the first visible selectable node from
                        // the top is chosen; otherwise the selection returns to the start node.
                        for (int k3 = 0; k3 < document.flatCount(); k3++) {
                            if (document.flatAt(k3).isLineVisible(baseline) && document.flatAt(k3).isSelected()) {
                                currentNode = document.flatAt(k3);
                                break;
                            }
                        }

                    } else {
                        currentNode = startNode;
                    }
                }
                // Same final check as scrollUp: the node is kept if it is visible at its own
                // baseline and selected. Otherwise the start node is tried, and failing that the
                // selection is cleared.
                TSunami.gameCanvas.repaintAll();
                if (currentNode == null || currentNode.isLineVisible(currentNode.getBaseline()) && currentNode.isSelected()) {
                    return;
                }
                currentNode = startNode;
                if (currentNode == null || currentNode.isLineVisible(currentNode.getBaseline()) && currentNode.isSelected()) {
                    return;
                }
                currentNode = null;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clears the selection, scrolls to the top and marks the document changed; document must be
     * set before calling.
     */
    protected final void resetState() {
        currentNode = null;
        owner.owner.view.depth = 0;
        document.setChanged(true);
    }

}
