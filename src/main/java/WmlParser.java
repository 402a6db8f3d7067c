import java.util.Stack;
import java.util.Vector;

/**
 * Builds layout items for cards, links, form controls and images, and keeps
 * the stack of containers while elements are entered and left. Tag and
 * attribute keys are name hashes.
 */
final class WmlParser {

    /**
     * Containers to return to when an element that opened one ends. It is created on first use and
     * kept per instance, so enterElement and exitElement must be paired on the same parser.
     */
    private Stack historyStack = null;

    protected WmlParser() {
    }

    /**
     * Applies a task element's target and its colour and indent attributes. Returns 1, with bit 2
     * set when pr.style changed so the caller restores it.
     */
    protected static int applyTaskAttributes(PageRenderer pr, ParsedNode e) {

        // Create LinkItem (URI target)
        int retVal = 1;

        String attrVal = null;
        if ((attrVal = e.getAttributeValue(744525903)) != null) {

            // Split the target into URL and anchor label
            String label = null;
            String url = null;
            // A '?' at position 0 is treated as having no query and falls to the '#' branch.
            int idx = attrVal.indexOf('?');
            if (idx > 0) {
                int frag = attrVal.indexOf('#');
                // With the anchor before the query, the anchor is cut out and the query kept on
                // the URL: "a.wml#c?x=1" gives URL "a.wml?x=1" and label "c". An anchor after the
                // query stays part of the URL.
                if (frag != -1 && frag <= idx) {
                    url = attrVal.substring(0, frag) + attrVal.substring(idx);
                    label = attrVal.substring(frag + 1, idx);
                }
                else {
                    url = attrVal;
                }
            }
            else {
                idx = attrVal.indexOf('#');
                if (idx == -1) {
                    // Just URL
                    url = attrVal;
                }
                else {
                    if (idx != 0) {
                        // Partial URL
                        url = attrVal.substring(0, idx);
                    }
                    else {
                        // Anchor in the current page
                        url = pr.current.getRoot().name;
                    }
                    // "a.wml#c" gives URL "a.wml" and label "c". "#c" gives the page's default URL
                    // and label "c".
                    label = attrVal.substring(idx + 1);
                }
            }
            // LinkItem always gets a non-null url and label; a missing part becomes "".
            if (label == null) {
                label = "";
            }
            if (url == null) {
                url = "";
            }
            pr.current.getRoot().refreshFrame = new LinkItem(
                    pr.current, url, pr.style, label, e.getValueAsInt());
        }

        int il = StyleSheet.parseInt(e
                .getAttributeValue(-1616878253));
        if (il != -1) {
            pr.style.swapColorValue(il);
            retVal |= 2;
        }

        il = StyleSheet.parseInt(e.getAttributeValue(478195067));
        if (il != -1) {
            pr.style.swapColor(il);
            retVal |= 2;
        }
        if (e.hasAttributeKey(369577145)) {
            // Parsed against the screen width. -1 means no usable value and leaves the indent as
            // is.
            il = StyleSheet.parseLength(e.getAttributeValue(369577145), pr.style,
                    pr.current.getRoot().owner.owner.view.getWidth());
            if (il != -1) {
                pr.style.indent = il;
                retVal |= 2;
            }
        }
        return retVal;
    }

    /**
     * Builds one LinkItem from src_e and its children, recursing into nested elements. It returns
     * null when the link has been placed into pr.current, merged or dropped. It returns the link
     * when isForm, forceDisabled or a nested card means the caller must place it.
     */
    protected final LinkItem parseCard(final byte[] src, String url,
            PageRenderer pr, LinkItem link, ParsedNode src_e, boolean isForm,
            boolean forceDisabled) {

        boolean button = false;
        // Deferred
        TextSpec[] defList = new TextSpec[1];
        // Deferred entries are collected first and queued only after link.url is final. The array
        // grows by two when full.
        int defc = 0;
        // End Deferred

        // Redirect
        if (src_e.getAttributeValue(-361923450) != null
                || src_e.getAttributeValue(-375595161) != null) {
            // The first attribute wins over the second when both are set.
            String redirect = src_e.getAttributeValue(-361923450);
            if (redirect == null) {
                redirect = src_e.getAttributeValue(-375595161);
            }
            if (pr.title != null) {
                // A resolve failure keeps the unresolved value.
                try {
                    redirect = TextUtil.resolveUrl(pr.title, redirect);
                }
                catch (Throwable ex) {
                }
            }
            // Only the URL before '#' and the label up to the next '?' are kept. "a.wml#c?x=1"
            // gives URL "a.wml" and label "c", dropping the query. A leading '#' leaves link.url
            // as it was.
            int idx = redirect.indexOf('#', 0);
            if (idx != -1) {
                if (idx != 0) {
                    link.url = redirect.substring(0, idx);
                }
                int qidx = redirect.indexOf('?', idx + 1);
                if (qidx != -1) {
                    link.label = redirect.substring(idx + 1, qidx);
                }
                else {
                    link.label = redirect.substring(idx + 1);
                }
            }
            else {
                link.url = redirect;
            }
        }

        int il = StyleSheet.parseInt(src_e
                .getAttributeValue(-1616878253));
        // GameCanvas.defaultColor and -1 mark "not swapped" for the restore after the loop.
        int mem = GameCanvas.defaultColor;
        int mem2 = -1;
        if (il != -1) {
            mem = pr.style.colorValue;
            pr.style.swapColorValue(il);
        }

        il = StyleSheet.parseInt(src_e.getAttributeValue(478195067));
        if (il != -1) {
            mem2 = pr.style.currentColor;
            pr.style.swapColor(il);
        }

        String nickname = null;
        if ((nickname = src_e.getAttributeValue(1851672787)) != null) {
            link.addChild(new LinkItem2(nickname, link, link.style,
                    link.index));
        }

        // Branch
        int xx = -1;
        // Set once a nested card has taken over as the current link
        boolean nested = false;
        for (int x = 0; x < src_e.children.length; x++) {
            TextNode n = src_e.children[x];
            if (n.type == 0) {
                // Text is skipped once a nested card has taken over, because the text following it
                // was already added to that card. It is also skipped for a link whose text is
                // "refresh".
                if (!nested && !"refresh".equals(link.getText())) {
                    Vector rst = HtmlUrlCodec.decodeEntityValues(src,
                            url, ((Cell) n).column, ((Cell) n).row, true, pr);
                    int size = rst.size();
                    for (int vi = 0; vi < size; vi++) {
                        if (rst.elementAt(vi) instanceof String) {
                            link.addChild(new LinkItem2(
                                    (String) rst.elementAt(vi), link,
                                    link.style, link.index));
                        }
                        else {
                            // Pending text is flushed first so it stays before the image in layout
                            // order.
                            flushText(pr, src_e);
                            link.addChild(new TextField((Sprite) rst
                                    .elementAt(vi), link, pr.style, "", src_e
                                    .getValueAsInt()));
                        }
                    }
                }
                continue;
            }
            // Snapshot for exitElement to restore if the child changes the style.
            RenderState stored = (RenderState) pr.style.copy();
            int pushFlag = enterElement(pr, (ParsedNode) n);
            int kind = ((ParsedNode) n).nameHash();
            if (kind == 3161877) {
                // forceDisabled true makes the nested call hand the link back instead of placing
                // it. Later text and items go to the returned link.
                link = parseCard(src, url, pr, link, (ParsedNode) n, isForm,
                        true);

                char accessKey = (char) ((ParsedNode) n).getAttributeChar(-344250186);
                // A space means no access key was given.
                if (accessKey != ' ') {
                    link.mode = accessKey;
                }

                // Only the first text sibling after the nested card is added to it. The outer loop
                // skips that text afterwards because nested is set.
                for (int z = (x + 1); z < src_e.children.length; z++) {
                    TextNode n2 = src_e.children[z];
                    if (n2.type == 0) {
                        Vector vl = HtmlUrlCodec.decodeEntityValues(
                                src, url, ((Cell) n2).column, ((Cell) n2).row,
                                true, pr);
                        int size = vl.size();
                        for (int vi = 0; vi < size; vi++) {
                            if (vl.elementAt(vi) instanceof String) {
                                link.addChild(new LinkItem2(
                                        (String) vl.elementAt(vi), link,
                                        link.style, link.index));
                            }
                            else {
                                flushText(pr, src_e);
                                link.addChild(new TextField((Sprite) vl
                                        .elementAt(vi), pr.current, pr.style,
                                        "", src_e.getValueAsInt()));
                            }
                        }
                        break;
                    }
                }

                // Nothing follows the nested card, so its link is returned as is.
                if ((src_e.children.length - 1) == x) {
                    exitElement(pr, pushFlag, stored);
                    return link;
                }
                nested = true;
            }
            else if (kind == -464984638) {
                // The nested result is returned at once, and siblings after this element are not
                // processed.
                link = parseCard(src, url, pr, link, (ParsedNode) n, isForm, true);
                exitElement(pr, pushFlag, stored);
                return link;
            }
            else if (kind == -313869618) { // Back
                button = true;
                // forceDisabled makes the link come back to the caller rather than being placed
                // here.
                link.url = "wpkprev";
                forceDisabled = true;
            }
            else if (kind == -1663566336) {
                link.label = pr.current.getRoot().value;
                link = parseCard(src, url, pr, link, (ParsedNode) n, true,
                        forceDisabled);
                link.index = -1663566336;
                exitElement(pr, pushFlag, stored);
                return link;
            }
            else if (kind == -332961881) {
                forceDisabled = true;
                link.label = "wpknoop";
                // The nested result only contributes its text. This link keeps label "wpknoop" and
                // is handed back.
                link.setTextInternal(parseCard(src, url, pr, link, (ParsedNode) n,
                        isForm, true).getPlainText());
            }
            else if (kind == -1955008392) {
                // As above, the nested result is returned at once.
                link = parseCard(src, url, pr, link, (ParsedNode) n, isForm,
                        forceDisabled);
                exitElement(pr, pushFlag, stored);
                return link;
            }
            else if (kind == -860946949) {
                parseCard(src, url, pr, link, (ParsedNode) n, isForm,
                        forceDisabled);
            }
            else if (kind == 1457842582) {
                // Parsed into a fresh link with an empty URL so it is returned, not placed. It may
                // still be null if its children were merged into pr.current.
                LinkItem paragraph = parseCard(src, url, pr, new LinkItem(pr.current, "",
                        link.style, null, ((ParsedNode) n).getValueAsInt()),
                        (ParsedNode) n, isForm, true);
                if (paragraph != null) {
                    for (int z = 0; z < ((ParsedNode) n).children.length; z++) {
                        TextNode n2 = ((ParsedNode) n).children[z];
                        if (n2.type == 0) {
                            // Only the first decoded value of each text cell is used, and it must
                            // be a String.
                            String lastAdded = (String) HtmlUrlCodec
                                    .decodeEntityValues(src, url,
                                            ((Cell) n2).column,
                                            ((Cell) n2).row, true, pr)
                                    .elementAt(0);
                            // Text equal to what the paragraph already holds is not appended
                            // twice.
                            if (!paragraph.getText().equals(lastAdded)) {
                                paragraph.setTextInternal(paragraph.getText() + lastAdded);
                            }
                            // Together with the loop step, this skips the child right after each
                            // text cell.
                            z++;
                        }
                    }
                    paragraph.setEndsWithNewline(true);
                    pr.current.addChild(paragraph);
                }
            }
            else if (kind == 464996172) {
                String fs = ((ParsedNode) n).getAttributeValue(464898135);
                // Width is parsed against the screen width and height against the screen height.
                int ft = StyleSheet.parseLength(((ParsedNode) n)
                        .getAttributeValue(369577145), pr.style, pr.current
                        .getRoot().owner.owner.view.getWidth());
                int fu = StyleSheet.parseLength(((ParsedNode) n)
                        .getAttributeValue(1333128936), pr.style, pr.current
                        .getRoot().owner.owner.view.getHeight());
                LayoutElement item = new TextField(fs, link, link.style,
                        ((ParsedNode) n).getAttributeValue(465311984), ((ParsedNode) n).getValueAsInt(), ft, fu);

                String sfu = ((ParsedNode) n).getAttributeValue(-1096222430);
                if (sfu != null && sfu.equals("bottom")) {
                    item.style.mode = 'b';
                }
                else {
                    item.style.mode = 't';
                }
                // -1 is the default for an absent attribute and leaves the style as is.
                if ((xx = ((ParsedNode) n).getIntAttributeOr(21521,
                        -1)) != -1) {
                    item.style.prevColor = xx;
                }

                if ((xx = ((ParsedNode) n).getIntAttributeOr(21520,
                        -1)) != -1) {
                    item.style.prevFont = xx;
                }

                if ("0".equals(((ParsedNode) n).getAttributeValue(-1229526847))) {
                    item.style.setStyle(-375349779);
                }
                link.addChild(item);
            }
            else if (kind == 1683427254) {
                // Grow by two when full; defc counts the used slots.
                if (defc >= defList.length) {
                    TextSpec[] t = defList;
                    defList = new TextSpec[defList.length + 2];
                    System.arraycopy(t, 0, defList, 0, t.length);
                }
                defList[defc] = new TextSpec(((ParsedNode) n)
                        .getAttributeValue(-375369840), ((ParsedNode) n)
                        .getAttributeValue(679520482), link.url, link.label,
                        link, false, true);
                defc++;
            }
            else if (kind == 1296909615) {
                if (defc >= defList.length) {
                    TextSpec[] t = defList;
                    defList = new TextSpec[defList.length + 2];
                    System.arraycopy(t, 0, defList, 0, t.length);
                }
                defList[defc] = new TextSpec(((ParsedNode) n)
                        .getAttributeValue(-375369840), ((ParsedNode) n)
                        .getAttributeValue(679520482), link.url, link.label,
                        link, true, false);
                defc++;
            }
            else if (kind == 3165155) {
                LinkItem2 item = new LinkItem2("", link, link.style,
                        ((ParsedNode) n).getValueAsInt());
                item.setEndsWithNewline(true);
                link.addChild(item);
            }
            else {
                // Render any other element into the link
                ComponentGroup prev = pr.current;
                // Render only this child (x to x + 1) with link as the current container. Flushing
                // while link is still current makes pending text land inside it.
                pr.current = link;
                pr.renderChildren(src_e, x, x + 1);
                flushText(pr, src_e);
                pr.current = prev;
            }
            exitElement(pr, pushFlag, stored);
        }

        // A link without a URL whose children include id 2, inside a container that holds id 18,
        // is dissolved: its children move to pr.current and null is returned. Otherwise the link
        // falls back to the page's default URL.
        if (link.url.length() == 0) {
            if (LayoutElement.findById(2, link, false) != null
                    && LayoutElement.findById(18, pr.current,
                            true) != null) {
                for (int idx = 0; idx < link.childCount(); idx++)
                    pr.current.addChild(link.getChild(idx));
                return null;
            }
            link.url = pr.current.getRoot().name;
        }

        // A trailing newline is removed from the text and kept as the ends-with-newline flag,
        // which is set below.
        boolean endsWith = link.getText() != null
                && link.getText().length() > 0
                && link.getText().charAt(link.getText().length() - 1) == 10;
        if (endsWith) {
            link.setTextInternal(link.getText().substring(0,
                    link.getText().length() - 1));
        }

        int active = src_e.getAttributeInt(1496226543);
        // Either of two attribute values marks the link active.
        link.setActive(active == 1496226543 || active == -375204009);

        link.param = src_e.getAttributeValue(565720735);
        link.extra = src_e.getAttributeValue(-900689996);
        // Read without using the values
        src_e.getAttributeValue(464697087);
        src_e.getAttributeValue(-1110205711);
        src_e.getAttributeValue(-359920437);
        src_e.getAttributeValue(1736752833);
        src_e.getAttributeValue(1841796537);
        if (endsWith) {
            link.setEndsWithNewline(true);
        }

        // Add deferred calls
        if (defc != 0) {
            // Queued in reverse order of appearance, each with the final link.url.
            for (int idx = (defc - 1); idx >= 0; idx--) {
                enqueueDeferred(pr, link.url,
                        defList[idx].url,
                        defList[idx].name,
                        defList[idx].text, link,
                        defList[idx].enabled, defList[idx].visible);
            }
        }

        // Undo the colour swaps from the top; only paths that reach the end of the method get
        // here.
        if (mem != GameCanvas.defaultColor) {
            pr.style.swapColorValue(mem);
        }

        if (mem2 != -1) {
            pr.style.swapColor(mem2);
        }

        // Only a free-standing link is placed here, and the method then returns null in every
        // case. Next, last and active links are recorded on the root by the hash of their text.
        // Other links are added only when they have text, a pending frame or the default URL, or
        // come from one of two element kinds; the rest are dropped.
        if ((!isForm) && (!forceDisabled) && !nested) {

            if (!isForm) {
                int nm;
                if ((nm = TextUtil.hashString(link.getText())) == 937816093
                        && button == true) {
                    pr.current.getRoot().parentFrame = link;
                }
                else if (nm == -704672891 && button == true) {
                    pr.current.getRoot().cachedFrame = link;
                }
                else if (nm == 744525903) {
                    pr.current.getRoot().refreshFrame = link;
                }
                else if ((link.getText() != null) ||
                        link.getPendingFrame() != null ||
                        link.url.equals(pr.current.getRoot().name)
                        || src_e.nameHash() == -464984638
                        || src_e.nameHash() == 21512) {
                    pr.current.addChild(link);
                }
            }
            return null;
        }

        return link;
    }

    /**
     * Queues a pending load on the root screen, which must be a BrowserScreen. The arguments go to
     * TextSpec in the order name, body, validator, target, link, rawQuery, isEvent.
     */
    private static void enqueueDeferred(final PageRenderer pr,
            final String validator, final String target,
            final String name, final String body, final LinkItem link,
            final boolean rawQuery, final boolean isEvent) {

        ((BrowserScreen) pr.current.getRoot().owner)
                .addPendingLoad(new TextSpec(name,
                        body, validator, target, link, rawQuery,
                        isEvent));
    }

    /**
     * Builds form items for a select-style element and its options, numbering options from num.
     * Returns whether an item for an option or for the element was added. Nested groups recurse
     * with num reset to 1.
     */
    protected final boolean parseSelectGroup(final byte[] src, String _url,
            PageRenderer pr, String root, ParsedNode src_e, int num,
            int format) {

        boolean isForm = (pr.mode == -167469893)
                || (src_e.valueHash() == 464781377);

        StringBuffer optionText = new StringBuffer();

        LinkItem _tlink = null;
        boolean trueAdded = false;

        String src_ = src_e.getAttributeValue(-375369840);
        // The name falls back to the second attribute, then to root, which nested groups pass
        // down.
        if (src_ == null) {
            src_ = src_e.getAttributeValue(655208409);
        }
        if (src_ == null) {
            src_ = root;
        }

        StringBuffer s0 = new StringBuffer();
        String[] s0c = null;
        int s0cc = 0;
        if (src_e.hasAttributeKey(1463314727)) {
            format = src_e.getAttributeInt(1463314727);
        }
        // Semicolon separated list of preselected indexes
        String _uxz = src_e.getAttributeValue(1105263023);
        // "1;3" gives ["1", "3"], and "1;" gives ["1", ""]. An empty attribute still leaves s0c
        // non-null with no entries, which counts as a list at the option check below.
        if (_uxz != null) {
            s0c = new String[1];
            s0.append(_uxz);
            if (s0.length() > 0) {
                int offset = 0;
                String _zz1 = s0.toString();
                while (true) {
                    int sc = _zz1.indexOf(';', offset);
                    if (sc != -1) {
                        if (s0cc >= s0c.length) {
                            String[] t = s0c;
                            s0c = new String[s0c.length + 2];
                            System.arraycopy(t, 0, s0c, 0, t.length);
                        }
                        s0c[s0cc] = _zz1.substring(offset, sc);
                        s0cc++;
                        offset = sc + 1;
                    }
                    else {
                        if (s0cc >= s0c.length) {
                            String[] t = s0c;
                            s0c = new String[s0c.length + 1];
                            System.arraycopy(t, 0, s0c, 0, t.length);
                        }
                        s0c[s0cc] = _zz1.substring(offset);
                        s0cc++;
                        break;
                    }
                }
            }
        }

        // Semicolon separated list of preselected values
        String[] s2c = null;
        int s2cc = 0;
        // Same splitting as the index list, applied to option values.
        if ((_uxz = src_e.getAttributeValue(679520482)) != null) {
            s2c = new String[1];
            StringBuffer s2 = new StringBuffer();
            s2.append(_uxz);
            if (s2.length() > 0) {
                int _zz0 = 0;
                String _zz13 = s2.toString();
                while (true) {
                    int sc = _zz13.indexOf(';', _zz0);
                    if (sc != -1) {
                        if (s2cc >= s2c.length) {
                            String[] t = s2c;
                            s2c = new String[s2c.length + 2];
                            System.arraycopy(t, 0, s2c, 0, t.length);
                        }
                        s2c[s2cc] = _zz13.substring(_zz0, sc);
                        s2cc++;
                        _zz0 = sc + 1;
                    }
                    else {
                        if (s2cc >= s2c.length) {
                            String[] t = s2c;
                            s2c = new String[s2c.length + 1];
                            System.arraycopy(t, 0, s2c, 0, t.length);
                        }
                        s2c[s2cc] = _zz13.substring(_zz0);
                        s2cc++;
                        break;
                    }
                }
            }
        }

        int il = StyleSheet.parseInt(src_e
                .getAttributeValue(-1616878253));
        int mem = GameCanvas.defaultColor;
        int mem2 = -1;
        if (il != -1) {
            mem = pr.style.colorValue;
            pr.style.swapColorValue(il);
        }

        il = StyleSheet.parseInt(src_e.getAttributeValue(478195067));
        if (il != -1) {
            mem2 = pr.style.currentColor;
            pr.style.swapColor(il);
        }

        // Input type
        String it = src_e.getAttributeValue(-375154133);
        int itx = 0;
        if (it != null) {
            it = it.toLowerCase();
        }
        // Lowercased first so the hash does not depend on case.
        itx = TextUtil.hashString(it);
        String format_2 = (_uxz = src_e.getAttributeValue(1682983360)) == null ? "*M"
                : _uxz;
        // A missing or zero length means 8192.
        int maxlength = (il = src_e.getIntAttribute(768109267)) == 0 ? 8192
                : il;

        for (int x = 0; x < src_e.children.length; x++) {
            TextNode n = src_e.children[x];
            if (n.type == 0) {
                // Text
                Vector rst = HtmlUrlCodec.decodeEntityValues(src, _url,
                        ((Cell) n).column, ((Cell) n).row, true, pr);
                int size = rst.size();
                for (int vi = 0; vi < size; vi++) {
                    if (rst.elementAt(vi) instanceof String) {
                        // Collected text becomes the initial text of option links and the label of
                        // the final field.
                        optionText.append(rst.elementAt(vi));
                    }
                    else {
                        flushText(pr, src_e);
                        pr.current.addChild(new TextField((Sprite) rst
                                .elementAt(vi), pr.current, pr.style, "",
                                src_e.getValueAsInt()));
                    }
                }

                continue;
            }
            // Only element nodes are handled below.
            if (n.type != 1) {
                continue;
            }

            RenderState stored = (RenderState) pr.style.copy();
            int pushFlag = enterElement(pr, (ParsedNode) n);
            int kind = ((ParsedNode) n).nameHash();

            if (kind == 1457842582) {
                trueAdded = false;
                String label = ((ParsedNode) n).getAttributeValue(1851672787);
                if (label == null) {
                    label = ((ParsedNode) n).getAttributeValue(653208803);
                }
                for (int x2 = 0; x2 < ((ParsedNode) n).children.length; x2++) {
                    TextNode n2 = ((ParsedNode) n).children[x2];
                    if (n2.type == 0 && !trueAdded) {
                        // The first text child replaces the attribute label and ends the scan, so
                        // a link element after it is not reached.
                        label = (String) HtmlUrlCodec.decodeEntityValues(
                                src, _url, ((Cell) n2).column,
                                ((Cell) n2).row, true, pr).elementAt(0);
                        break;
                    }
                    else if (n2.type == 1
                            && ((ParsedNode) n2).nameHash() == -1955008392
                            && !trueAdded) {
                        // parseCard returns null when it placed the link itself. Only a link
                        // handed back is numbered and added here.
                        _tlink = parseCard(src, _url, pr, new LinkItem(
                                pr.current, optionText.toString(),
                                pr.style, null, ((ParsedNode) n2)
                                        .getValueAsInt()), (ParsedNode) n2,
                                false, false);
                        if (_tlink == null) {
                            continue;
                        }
                        if (_tlink.getText().length() == 0) {
                            for (int w2 = 0; w2 < ((ParsedNode) n).children.length; w2++) {
                                TextNode n3 = ((ParsedNode) n).children[w2];
                                if (n3.type == 0) {
                                    Vector rst = HtmlUrlCodec
                                            .decodeEntityValues(src, _url,
                                                    ((Cell) n3).column,
                                                    ((Cell) n3).row, true,
                                                    pr);
                                    int size = rst.size();
                                    for (int vi = 0; vi < size; vi++) {
                                        if (rst.elementAt(vi) instanceof String) {
                                            _tlink.setTextInternal(_tlink
                                                    .getText()
                                                    + rst.elementAt(vi));
                                        }
                                        else {

                                            flushText(pr, src_e);
                                            _tlink
                                                    .addChild(new TextField(
                                                            (Sprite) rst
                                                                    .elementAt(vi),
                                                            _tlink, pr.style,
                                                            "", src_e
                                                                    .getValueAsInt()));
                                        }
                                    }
                                }
                            }
                        }
                        // Numbers below 10 are shown as a prefix, e.g. "3-Text".
                        if (num < 10) {
                            _tlink.setTextInternal(num
                                    + "-" + _tlink.getText());
                        }
                        _tlink.setEndsWithNewline(true);
                        applyPendingAttribute(pr, _tlink);
                        pr.current.addChild(_tlink);
                        trueAdded = true;
                    }
                }

                if (!trueAdded) {
                    // This changes the input type for the rest of the method, including the final
                    // check.
                    itx = -2132285880;
                    String id = ((ParsedNode) n).getAttributeValue(-375595161);
                    if (id == null || id.length() == 0) {
                        FormItem tmpl2 = null;
                        boolean tmpl3 = false;
                        // With one of these formats and a list, an option is preselected if its
                        // number is in the index list or its value is in the value list. A value
                        // match replaces an index match.
                        if ((tmpl3 = (format == -375204009 || format == 1463314727))
                                && (s0c != null || s2c != null)) {
                            for (int x3 = 0; x3 < s0cc; x3++) {
                                if ((Integer.toString(num))
                                        .equals(s0c[x3])) {
                                    tmpl2 = new FormItem(pr.current,
                                            pr.style, src_, ((ParsedNode) n)
                                                    .getAttributeValue(679520482), itx,
                                            false, format_2,
                                            maxlength, true, true, false,
                                            ((ParsedNode) n).getValueAsInt(),
                                            true, isForm, num, src_e.getAttributeValue(655208409));
                                    tmpl2.addChild(new LinkItem2(num + "-"
                                            + label, tmpl2, tmpl2.style,
                                            tmpl2.index));
                                    break;
                                }
                            }
                            for (int x3 = 0; x3 < s2cc; x3++) {
                                String vval = ((ParsedNode) n)
                                        .getAttributeValue(679520482);
                                if (s2c[x3].equals(vval)) {
                                    tmpl2 = new FormItem(pr.current,
                                            pr.style, src_, vval, itx,
                                            false, format_2,
                                            maxlength, true, true, false,
                                            ((ParsedNode) n).getValueAsInt(),
                                            true, isForm, num, src_e.getAttributeValue(655208409));
                                    tmpl2.addChild(new LinkItem2(num + "-"
                                            + label, tmpl2, tmpl2.style,
                                            tmpl2.index));
                                    break;
                                }
                            }
                            if (tmpl2 == null) {
                                tmpl2 = new FormItem(pr.current,
                                        pr.style, src_, ((ParsedNode) n)
                                                .getAttributeValue(679520482),
                                        itx, false, format_2,
                                        maxlength,
                                        true,
                                        -778233718 == ((ParsedNode) n)
                                                .getAttributeInt(-778233718)
                                                || 353917466 == ((ParsedNode) n)
                                                        .getAttributeInt(353917466),
                                        false, ((ParsedNode) n).getValueAsInt(),
                                        true, isForm, num, src_e.getAttributeValue(655208409));
                                tmpl2.addChild(new LinkItem2(num + "-"
                                        + label, tmpl2, tmpl2.style,
                                        tmpl2.index));
                            }
                        }
                        else {
                            StringBuffer tmpltext = new StringBuffer();
                            tmpltext.append(num);
                            tmpltext.append('-');

                            tmpltext.append(label);
                            String _cdId;
                            if ((_cdId = ((ParsedNode) n)
                                    .getAttributeValue(679520482)) == null) {
                                // Without a value attribute, the option number is used as its
                                // value.
                                _cdId = Integer.toString(num);
                            }

                            tmpl2 = new FormItem(pr.current, pr.style,
                                    src_, _cdId, itx, false, format_2,
                                    maxlength, tmpl3,
                                    -778233718 == ((ParsedNode) n)
                                            .getAttributeInt(-778233718)
                                            || 353917466 == ((ParsedNode) n)
                                                    .getAttributeInt(353917466),
                                    false, ((ParsedNode) n).getValueAsInt(),
                                    true, isForm, num, src_e.getAttributeValue(655208409));
                            tmpl2.addChild(new LinkItem2(tmpltext
                                    .toString(), tmpl2, tmpl2.style,
                                    tmpl2.index));
                        }
                        applyPendingAttribute(pr, tmpl2);
                        pr.current.addChild(tmpl2);
                    }
                    else {
                        LinkItem tmpl1;
                        // id must be non-empty here, since charAt(0) is read.
                        if (id.charAt(0) == '#') {
                            // Anchor in the current page
                            tmpl1 = new LinkItem(pr.current,
                                    pr.current.getRoot().name, pr.style,
                                    id.substring(1), ((ParsedNode) n)
                                            .getValueAsInt());

                        }
                        else {
                            if (pr.title != null) {
                                try {
                                    id = TextUtil.resolveUrl(pr.title,
                                            id);
                                }
                                catch (Throwable ex) {
                                }
                            }
                            tmpl1 = new LinkItem(pr.current, id,
                                    pr.style, "", ((ParsedNode) n)
                                            .getValueAsInt());
                        }
                        tmpl1.setEndsWithNewline(true);
                        tmpl1
                                .addChild(new LinkItem2(num + "-"
                                        + label, tmpl1, pr.style,
                                        ((ParsedNode) n).getValueAsInt()));
                        applyPendingAttribute(pr, tmpl1);
                        pr.current.addChild(tmpl1);
                    }
                    trueAdded = true;
                }

                if (!trueAdded) {
                    String value = ((ParsedNode) n).getAttributeValue(679520482);
                    if (value == null) {
                        value = "";
                    }
                    int valueType = TextUtil.hashString(((ParsedNode) n)
                            .getAttributeValue(-375154133));
                    FormItem matched = new FormItem(pr.current,
                            pr.style, src_, value, valueType, false,
                            format_2, maxlength, false, false, true,
                            ((ParsedNode) n).getValueAsInt(), true,
                            isForm, num, src_e.getAttributeValue(655208409));
                    matched
                            .addChild(new LinkItem2(num + "-",
                                    matched, matched.style,
                                    matched.index));
                    applyPendingAttribute(pr, matched);
                    pr.current.addChild(matched);
                    trueAdded = true;
                }

                String optValue = ((ParsedNode) n).getAttributeValue(679520482);
                // For other formats, each option with a value also queues a pending load with the
                // group name and that value.
                if (format != -375204009 && format != 1463314727
                        && optValue != null) {
                    enqueueDeferred(pr, "", "", src_, optValue, _tlink,
                            true, true);
                }

                num++;
            }
            else if (kind == -860946949) {
                // Numbering restarts at 1 for the group. The outer counter also continues from 1
                // afterwards, since the recursion does not return it.
                num = 1;
                String groupLabel = ((ParsedNode) n).getAttributeValue(653208803);
                if (groupLabel == null) {
                    groupLabel = ((ParsedNode) n).getAttributeValue(1851672787);
                }
                if (groupLabel != null) {
                    // The label is flushed as its own line before the group's options.
                    pr.text.append(groupLabel);
                    pr.text.append('\n');
                    flushText(pr, (ParsedNode) n);
                }
                trueAdded = parseSelectGroup(src, _url, pr, src_,
                        (ParsedNode) n, 1, format);
            }

            exitElement(pr, pushFlag, stored);

        }

        // No option added, or a type that always gets its own field
        if (!trueAdded || itx == 865021987 || itx == 1416538067
                || itx == 375843756 || itx == 636178966) {
            String value = src_e.getAttributeValue(679520482);
            if (value == null) {
                value = "";
            }
            boolean textual = itx == 0 || itx == -1414377354
                    || itx == 1321907563 || itx == -318183476;
            FormItem field = new FormItem(pr.current, pr.style, src_, value,
                    itx, textual, format_2, maxlength, itx == -1321305586,
                    -778233718 == src_e.getAttributeInt(-778233718)
                            || 353917466 == src_e.getAttributeInt(353917466),
                    textual && itx != 1321907563, src_e.getValueAsInt(),
                    !textual, isForm, num, src_e.getAttributeValue(655208409));
            if (optionText.length() > 0) {
                field.addChild(new LinkItem2(optionText.toString(), field,
                        field.style, field.index));
            }
            field.sizeHint = src_e.getIntAttribute(-160536987);
            int active = src_e.getAttributeInt(1496226543);
            field.setActive(active == 1496226543 || active == -375204009);
            // The limit is set only when the attribute is non-zero.
            if (src_e.getIntAttribute(-374916774) != 0) {
                field.reserveWidth(src_e.getIntAttribute(-374916774));
            }
            applyPendingAttribute(pr, field);
            pr.current.addChild(field);
            field.createWidget();
            if (itx == 636178966) {
                // The icon is fetched for this input type, or whenever the image attribute is
                // present. field.editor must be a TextField.
                ImageLoader.request(src_e.getAttributeValue(464898135),
                        (TextField) field.editor,
                        StyleSheet.parseLength(src_e.getAttributeValue(369577145), pr.style,
                                pr.current.getRoot().owner.owner.view.getWidth()),
                        StyleSheet.parseLength(src_e.getAttributeValue(1333128936), pr.style,
                                pr.current.getRoot().owner.owner.view.getHeight()));
            }
            else if (src_e.hasAttributeKey(464898135)) {
                ImageLoader.request(src_e.getAttributeValue(464898135),
                        (TextField) field.editor,
                        StyleSheet.parseLength(src_e.getAttributeValue(369577145), pr.style,
                                pr.current.getRoot().owner.owner.view.getWidth()),
                        StyleSheet.parseLength(src_e.getAttributeValue(1333128936), pr.style,
                                pr.current.getRoot().owner.owner.view.getHeight()));
            }
        }

        if (mem != GameCanvas.defaultColor) {
            pr.style.swapColorValue(mem);
        }

        if (mem2 != -1) {
            pr.style.swapColor(mem2);
        }
        return trueAdded;
    }

    /**
     * Adds an image item. e is the image URL, resolved against pr.title when set; a failure keeps
     * e unchanged.
     */
    protected static void addImageElement(PageRenderer pr, String e,
            String src_e, int src_,
            String dHand, int ctype, int offset, boolean _url) {

        if (pr.title != null) {
            try {
                e = TextUtil.resolveUrl(pr.title, e);
            }
            catch (Throwable ex) {
            }
        }
        TextField ix = new TextField(e, pr.current, pr.style, src_e,
                src_, ctype, offset);
        ix.focused = _url;

        // The alignment is written to the shared pr.style after ix is created, so it applies to
        // what follows until the style is restored.
        if ("middle".equals(dHand)) {
            pr.style.mode = 'm';
        }
        else if ("bottom".equals(dHand)) {
            pr.style.mode = 'b';
        }
        else {
            pr.style.mode = 't';
        }

        pr.current.addChild(ix);
    }

    /**
     * Turns buffered text into one LinkItem2 in pr.current and empties the buffer; it does nothing
     * when the buffer is empty. One trailing '\n' becomes the ends-with-newline flag.
     */
    protected static void flushText(PageRenderer pr, ParsedNode e) {
        if (pr.text.length() > 0) {
            boolean endl = false;
            if (pr.text.charAt(pr.text.length() - 1) == '\n') {
                endl = true;
                pr.text.setLength(pr.text.length() - 1);
            }
            int index = 0;
            int kind = e.nameHash();
            // Elements of these two kinds give index 0 instead of their value.
            if (kind != 465343816 && kind != -387249305) {
                index = e.getValueAsInt();
            }
            LayoutElement itx = new LinkItem2(pr.text.toString(),
                    pr.current, pr.style, index);
            pr.current.addChild(itx);
            if (endl) {
                itx.setEndsWithNewline(true);
            }
            pr.text.setLength(0);
        }
    }

    /**
     * Sets the text of src_e from a one-shot pr.label if present. Otherwise it uses the first
     * pr.keys entry equal to src_e.index, which is then removed. pr.keys and pr.values are
     * parallel and must have the same length.
     */
    private static void applyPendingAttribute(PageRenderer pr,
            LayoutElement src_e) {
        if (pr.label != null) {
            src_e.setTextInternal(pr.label);
            pr.label = null;
            return;
        }
        if (pr.keys == null) {
            return;
        }
        for (int x = 0; x < pr.keys.length; x++) {
            if (pr.keys[x] != src_e.index) {
                continue;
            }

            src_e.setTextInternal(pr.values[x]);

            // Removing the last entry leaves both arrays null instead of empty.
            if (pr.keys.length == 1) {
                pr.keys = null;
                pr.values = null;
                return;
            }
            // Remove the used entry
            System.arraycopy(pr.keys, x + 1, pr.keys, x, (pr.keys.length
                    - x - 1));
            System.arraycopy(pr.values, x + 1, pr.values, x,
                    (pr.values.length - x - 1));

            // keys [5, 7, 9] matched at 1 are [5, 9, 9] after the shift and [5, 9] after this
            // trim.
            int[] k = pr.keys;
            pr.keys = new int[pr.keys.length - 1];
            System.arraycopy(k, 0, pr.keys, 0, k.length - 1);

            String[] v = pr.values;
            pr.values = new String[pr.values.length - 1];
            System.arraycopy(v, 0, pr.values, 0, v.length - 1);
            break;

        }
    }

    /**
     * Enters an element: records pr.current, then applies pending resource rules, inline style and
     * colour attributes to pr.style. Bit 1 is always set, bit 2 means pr.style changed and must be
     * restored, and bit 4 means a new container was opened. Pass the result, with a copy of
     * pr.style taken before this call, to exitElement.
     */
    protected final int enterElement(PageRenderer pr, ParsedNode pushElement) {
        int retVal = 1;
        if (historyStack == null) {
            historyStack = new Stack();
        }
        historyStack.addElement(pr.current);
        if (pr.pendingResource != null) {
            retVal |= pr.pendingResource.apply(pr.style, pushElement);
        }
        String zml;
        if ((zml = pushElement.getAttributeValue(652958518)) != null) {
            // Inline style, parsed as "<tag> {<style>}"
            StringBuffer sb = new StringBuffer(pushElement.getText());
            sb.append(" {");
            sb.append(zml);
            sb.append('}');
            retVal |= new StyleSheet(pr.baseUrl, sb.toString().getBytes(), pr)
                    .apply(pr.style, pushElement);
        }

        if (pushElement.hasAttributeKey(-1616878253)) {
            pr.style.swapColorValue(StyleSheet.parseInt(pushElement
                    .getAttributeValue(-1616878253)));
            retVal |= 2;
        }

        if (pushElement.hasAttributeKey(478195067)) {
            pr.style.swapColor(StyleSheet.parseInt(pushElement
                    .getAttributeValue(478195067)));
            retVal |= 2;
        }

        // This attribute also sets currentColor after the 478195067 one, so it wins when both are
        // present.
        if (pushElement.hasAttributeKey(-295230844)) {
            pr.style.swapColor(StyleSheet.parseInt(pushElement
                    .getAttributeValue(-295230844)));
            retVal |= 2;
        }

        // Keep the pushed container only when the element opened a new one (bit 4); otherwise undo
        // the push. The bottom entry is never undone here, so the first push stays even without
        // bit 4.
        if ((retVal & 4) <= 0 && historyStack.size() > 1) {
            historyStack.pop();
        }

        return retVal;
    }

    /**
     * Undoes enterElement using its flags: bit 2 restores the saved style copy, and bit 4 closes
     * the open container into its parent.
     */
    protected final void exitElement(PageRenderer pr, int pushFlag,
            RenderState stored) {

        if ((pushFlag & 2) > 0) {
            pr.style.copyFrom(stored);
        }

        if ((pushFlag & 4) > 0) {
            ComponentGroup prev;
            // Entries equal to the current container are skipped. Some other entry must lie below
            // them, since popping an empty Stack throws EmptyStackException.
            for (;;) {
                prev = (ComponentGroup) historyStack.pop();
                if (prev == pr.current) {
                    continue;
                }
                break;
            }
            if (prev != null) {
                // The closed container is attached to its parent only now, when the element ends.
                prev.addChild(pr.current);
                pr.current = prev;
            }
        }
    }
}
