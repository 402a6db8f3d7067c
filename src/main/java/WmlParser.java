/*
 * Turns a parsed element tree into layout items (links, form fields, option entries, images, text)
 * under pr.current, the PageRenderer's current container, while pr.style holds the style in force.
 * parseCard and parseSelectGroup walk an element's children. Text nodes are decoded from src
 * through HtmlUrlCodec.decodeEntityValues, and element children are handled by their name hash,
 * often by recursion. Each element child sits between enterElement and exitElement, with a copy of
 * pr.style taken before entry, so style changes and container pushes made on entry are undone on
 * exit. Text buffered in pr.text becomes items through flushText, applyPendingAttribute supplies
 * one-shot text for a new item, and deferred loads go to the root BrowserScreen through
 * enqueueDeferred.
 */
import java.util.Stack;
import java.util.Vector;

/**
 * Builds layout items for cards, links, form controls and images, and keeps
 * the stack of containers while elements are entered and left. Tag and
 * attribute keys are name hashes.
 */
final class WmlParser {

    /**
     * Containers saved by enterElement and popped by exitElement. It is created on the first
     * enterElement and shared by every nested call on this instance, so each enterElement must be
     * matched by one exitElement given the flag it returned.
     */
    private Stack historyStack = null;

    protected WmlParser() {
    }

    /**
     * Applies attributes of e to pr. A target attribute becomes a LinkItem stored as the root's
     * refreshFrame, and the color and size attributes change pr.style in place. The result starts
     * at 1 and gets bit 2 when pr.style was changed, which is the flag layout exitElement reads to
     * restore a saved style. Bit 4 is never set here because nothing is pushed on historyStack.
     */
    protected static int applyTaskAttributes(PageRenderer pr, ParsedNode e) {

        // Create LinkItem (URI target)
        int retVal = 1;

        String attrVal = null;
        // Worked splits: "page#card?x=1" has '?' at 9 and '#' at 4, giving url "page?x=1" and
        // label "card". "page?x#card" keeps the whole string as url with label "". "page#card"
        // gives url "page" and label "card". "#card" gives the root's name as url and label
        // "card".
        if ((attrVal = e.getAttributeValue(744525903)) != null) {

            // Split the target into URL and anchor label
            String label = null;
            String url = null;
            int idx = attrVal.indexOf('?');
            // The '?' must be past position 0. A string starting with '?' falls through to the '#'
            // handling below, so "?a#b" gives url "?a" and label "b".
            if (idx > 0) {
                int frag = attrVal.indexOf('#');
                // Only a '#' before the '?' marks a label. The query after the label is kept by
                // joining it onto the part before the '#'.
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
                    label = attrVal.substring(idx + 1);
                }
            }
            // A target without '#' leaves label null at this point. The LinkItem receives empty
            // strings instead of null.
            if (label == null) {
                label = "";
            }
            if (url == null) {
                url = "";
            }
            // The link is not added to pr.current. It replaces whatever refreshFrame the root
            // held, and the element's value becomes the link's index.
            pr.current.getRoot().refreshFrame = new LinkItem(
                    pr.current, url, pr.style, label, e.getValueAsInt());
        }

        // A -1 result from parseColor counts as no color, so an absent or unusable attribute
        // leaves pr.style alone and does not set bit 2.
        int value = StyleSheet.parseColor(e
                .getAttributeValue(-1616878253));
        if (value != -1) {
            pr.style.swapBackgroundColor(value);
            retVal |= 2;
        }

        value = StyleSheet.parseColor(e.getAttributeValue(478195067));
        if (value != -1) {
            pr.style.swapTextColor(value);
            retVal |= 2;
        }
        if (e.hasAttributeKey(369577145)) {
            // Parsed against the screen width. -1 means no usable value and leaves fontSize as
            // is.
            value = StyleSheet.parseLength(e.getAttributeValue(369577145), pr.style,
                    pr.current.getRoot().owner.owner.view.getWidth());
            if (value != -1) {
                pr.style.fontSize = value;
                retVal |= 2;
            }
        }
        // An element with only a background color returns 3. One with none of these attributes
        // returns 1.
        return retVal;
    }

    /**
     * Builds one LinkItem from element and its children, recursing into nested elements. It returns
     * null when the link has been placed into pr.current, merged or dropped. It returns the link
     * when isForm, forceDisabled or a nested card means the caller must place it.
     */
    protected final LinkItem parseCard(final byte[] src, String encoding,
            PageRenderer pr, LinkItem link, ParsedNode element, boolean isForm,
            boolean forceDisabled) {

        // Set only by the child kind -313869618. It is tested together with the text hash in the
        // placement step at the end.
        boolean button = false;
        // Deferred
        TextSpec[] deferred = new TextSpec[1];
        int deferredCount = 0;
        // End Deferred

        // Redirect
        if (element.getAttributeValue(-361923450) != null
                || element.getAttributeValue(-375595161) != null) {
            // The first attribute wins when both are present. The value is resolved against
            // pr.title when that is set, and any failure leaves it unresolved.
            String redirect = element.getAttributeValue(-361923450);
            if (redirect == null) {
                redirect = element.getAttributeValue(-375595161);
            }
            if (pr.title != null) {
                try {
                    redirect = TextUtil.resolveUrl(pr.title, redirect);
                }
                catch (Throwable ex) {
                }
            }
            // Worked splits: "page#card?x" sets url "page" and label "card", dropping the query.
            // "#card" sets only the label and keeps link.url as passed in. "page" with no '#' sets
            // only the url and keeps link.label.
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

        // savedBackground keeps GameCanvas.defaultColor as its marker for no change, and
        // savedTextColor keeps -1. Colors swapped in here are restored near the end only when
        // these markers were replaced.
        int color = StyleSheet.parseColor(element
                .getAttributeValue(-1616878253));
        int savedBackground = GameCanvas.defaultColor;
        int savedTextColor = -1;
        if (color != -1) {
            savedBackground = pr.style.backgroundColor;
            pr.style.swapBackgroundColor(color);
        }

        color = StyleSheet.parseColor(element.getAttributeValue(478195067));
        if (color != -1) {
            savedTextColor = pr.style.textColor;
            pr.style.swapTextColor(color);
        }

        String nickname = null;
        // This attribute's text goes into the link before any child text, so it reads first.
        if ((nickname = element.getAttributeValue(1851672787)) != null) {
            link.addChild(new PlainText(nickname, link, link.style,
                    link.index));
        }

        // Branch
        int position = -1;
        // Set once a nested card has taken over as the current link
        boolean nested = false;
        // Text children (type 0) are Cell ranges into src. Every other child is treated here as a
        // ParsedNode, with no check on its type.
        for (int x = 0; x < element.children.length; x++) {
            TextNode n = element.children[x];
            if (n.type == 0) {
                // Direct text is ignored once a nested card has taken over, or while the link's
                // text is "refresh". Decoded String parts become PlainText in the link. Any other
                // part is a Sprite, and pr.text is flushed first so that buffered text is placed
                // in pr.current before the image field.
                if (!nested && !"refresh".equals(link.getText())) {
                    Vector parts = HtmlUrlCodec.decodeEntityValues(src,
                            encoding, ((Cell) n).column, ((Cell) n).row, true, pr);
                    int size = parts.size();
                    for (int vi = 0; vi < size; vi++) {
                        if (parts.elementAt(vi) instanceof String) {
                            link.addChild(new PlainText(
                                    (String) parts.elementAt(vi), link,
                                    link.style, link.index));
                        }
                        else {
                            flushText(pr, element);
                            link.addChild(new TextField((Sprite) parts
                                    .elementAt(vi), link, pr.style, "", element
                                    .getValueAsInt()));
                        }
                    }
                }
                continue;
            }
            // The copy must be taken before enterElement changes pr.style. exitElement restores it
            // when the returned flag has bit 2.
            RenderState stored = (RenderState) pr.style.copy();
            int pushFlag = enterElement(pr, (ParsedNode) n);
            int kind = ((ParsedNode) n).nameHash();
            // The recursion passes forceDisabled true, so the inner call does not reach its own
            // placement step. The link it returns replaces link for the rest of this loop.
            if (kind == 3161877) {
                link = parseCard(src, encoding, pr, link, (ParsedNode) n, isForm,
                        true);

                char method = (char) ((ParsedNode) n).getAttributeChar(-344250186);
                // A space means no method was given.
                if (method != ' ') {
                    link.mode = method;
                }

                // Only the first text sibling after the nested card is decoded into the link. When
                // the loop later reaches that node, nested is already set, so the text is not
                // added twice.
                for (int z = (x + 1); z < element.children.length; z++) {
                    TextNode n2 = element.children[z];
                    if (n2.type == 0) {
                        Vector parts = HtmlUrlCodec.decodeEntityValues(
                                src, encoding, ((Cell) n2).column, ((Cell) n2).row,
                                true, pr);
                        int size = parts.size();
                        for (int vi = 0; vi < size; vi++) {
                            if (parts.elementAt(vi) instanceof String) {
                                link.addChild(new PlainText(
                                        (String) parts.elementAt(vi), link,
                                        link.style, link.index));
                            }
                            else {
                                flushText(pr, element);
                                link.addChild(new TextField((Sprite) parts
                                        .elementAt(vi), pr.current, pr.style,
                                        "", element.getValueAsInt()));
                            }
                        }
                        break;
                    }
                }

                // When the nested card is the last child, the link goes straight back to the
                // caller without the steps after the loop: url fill, trailing newline, flags and
                // deferred loads.
                if ((element.children.length - 1) == x) {
                    exitElement(pr, pushFlag, stored);
                    return link;
                }
                // From here on, direct text is skipped, and at the end the link is returned
                // instead of placed.
                nested = true;
            }
            else if (kind == -464984638) {
                // Works like the nested card, except that any later siblings are not visited at
                // all.
                link = parseCard(src, encoding, pr, link, (ParsedNode) n, isForm, true);
                exitElement(pr, pushFlag, stored);
                return link;
            }
            else if (kind == -313869618) { // Back
                // The url is fixed to "wpkprev". forceDisabled makes this method return the link
                // to its caller instead of placing it.
                button = true;
                link.url = "wpkprev";
                forceDisabled = true;
            }
            else if (kind == -1663566336) {
                // The label comes from the root's value. The recursion runs with isForm true so
                // that it returns the link, and the link's index is set to this kind's hash before
                // returning at once.
                link.label = pr.current.getRoot().value;
                link = parseCard(src, encoding, pr, link, (ParsedNode) n, true,
                        forceDisabled);
                link.index = -1663566336;
                exitElement(pr, pushFlag, stored);
                return link;
            }
            else if (kind == -332961881) {
                // With label "wpknoop" and forceDisabled set, the recursion returns a link whose
                // plain text then becomes link's text. The loop then goes on with the remaining
                // siblings.
                forceDisabled = true;
                link.label = "wpknoop";
                link.setTextInternal(parseCard(src, encoding, pr, link, (ParsedNode) n,
                        isForm, true).getPlainText());
            }
            else if (kind == -1955008392) {
                // Returns whatever the recursion returns with unchanged flags. That is null when
                // the inner call placed or merged the link itself.
                link = parseCard(src, encoding, pr, link, (ParsedNode) n, isForm,
                        forceDisabled);
                exitElement(pr, pushFlag, stored);
                return link;
            }
            else if (kind == -860946949) {
                // The result is dropped. The inner call adds this child's content to the same link
                // and, with these flags, may also place it in pr.current.
                parseCard(src, encoding, pr, link, (ParsedNode) n, isForm,
                        forceDisabled);
            }
            else if (kind == 1457842582) {
                // Builds a separate LinkItem with an empty url in link's style. forceDisabled true
                // makes parseCard return it, or return null when merged.
                LinkItem paragraph = parseCard(src, encoding, pr, new LinkItem(pr.current, "",
                        link.style, null, ((ParsedNode) n).getValueAsInt()),
                        (ParsedNode) n, isForm, true);
                if (paragraph != null) {
                    // Appends the first decoded part of each text child unless the text already
                    // equals it. The z++ skips the child after each text node: for children text
                    // A, element, text B, only A and B are read.
                    for (int z = 0; z < ((ParsedNode) n).children.length; z++) {
                        TextNode n2 = ((ParsedNode) n).children[z];
                        if (n2.type == 0) {
                            String lastAdded = (String) HtmlUrlCodec
                                    .decodeEntityValues(src, encoding,
                                            ((Cell) n2).column,
                                            ((Cell) n2).row, true, pr)
                                    .elementAt(0);
                            if (!paragraph.getText().equals(lastAdded)) {
                                paragraph.setTextInternal(paragraph.getText() + lastAdded);
                            }
                            z++;
                        }
                    }
                    // The paragraph goes into pr.current, not into link, and ends its line.
                    paragraph.setEndsWithNewline(true);
                    pr.current.addChild(paragraph);
                }
            }
            else if (kind == 464996172) {
                // Image child: width and height are parsed against the view's width and height.
                // Unlike addImageElement, the source is not resolved against pr.title. The
                // alignment goes on the item's own style, so pr.style is untouched.
                String imageSrc = ((ParsedNode) n).getAttributeValue(464898135);
                int width = StyleSheet.parseLength(((ParsedNode) n)
                        .getAttributeValue(369577145), pr.style, pr.current
                        .getRoot().owner.owner.view.getWidth());
                int height = StyleSheet.parseLength(((ParsedNode) n)
                        .getAttributeValue(1333128936), pr.style, pr.current
                        .getRoot().owner.owner.view.getHeight());
                LayoutElement item = new TextField(imageSrc, link, link.style,
                        ((ParsedNode) n).getAttributeValue(465311984), ((ParsedNode) n).getValueAsInt(), width, height);

                String align = ((ParsedNode) n).getAttributeValue(-1096222430);
                // Only "bottom" gives 'b'. Any other value, or no value, gives 't'.
                if (align != null && align.equals("bottom")) {
                    item.style.mode = 'b';
                }
                else {
                    item.style.mode = 't';
                }
                // position is reused for two optional int attributes. -1 stands for absent, so
                // each one is copied onto the item's style only when present.
                if ((position = ((ParsedNode) n).getIntAttributeOr(21521,
                        -1)) != -1) {
                    item.style.prevColor = position;
                }

                if ((position = ((ParsedNode) n).getIntAttributeOr(21520,
                        -1)) != -1) {
                    item.style.prevFont = position;
                }

                // Only the exact string "0" changes the border style.
                if ("0".equals(((ParsedNode) n).getAttributeValue(-1229526847))) {
                    item.style.setBorderStyle(-375349779);
                }
                link.addChild(item);
            }
            else if (kind == 1683427254) {
                // Grow by two when full; deferredCount counts the used slots.
                if (deferredCount >= deferred.length) {
                    TextSpec[] old = deferred;
                    deferred = new TextSpec[deferred.length + 2];
                    System.arraycopy(old, 0, deferred, 0, old.length);
                }
                // Captures link.url and link.label as they are at this child. Enqueueing waits
                // until after the loop.
                deferred[deferredCount] = new TextSpec(((ParsedNode) n)
                        .getAttributeValue(-375369840), ((ParsedNode) n)
                        .getAttributeValue(679520482), link.url, link.label,
                        link, false, true);
                deferredCount++;
            }
            else if (kind == 1296909615) {
                // Same as the previous kind, except that the two trailing flags are swapped (true,
                // false instead of false, true).
                if (deferredCount >= deferred.length) {
                    TextSpec[] old = deferred;
                    deferred = new TextSpec[deferred.length + 2];
                    System.arraycopy(old, 0, deferred, 0, old.length);
                }
                deferred[deferredCount] = new TextSpec(((ParsedNode) n)
                        .getAttributeValue(-375369840), ((ParsedNode) n)
                        .getAttributeValue(679520482), link.url, link.label,
                        link, true, false);
                deferredCount++;
            }
            else if (kind == 3165155) {
                // An empty PlainText that ends its line acts as a line break inside the link.
                PlainText item = new PlainText("", link, link.style,
                        ((ParsedNode) n).getValueAsInt());
                item.setEndsWithNewline(true);
                link.addChild(item);
            }
            else {
                // Render any other element into the link
                ComponentGroup prev = pr.current;
                pr.current = link;
                pr.renderChildren(element, x, x + 1);
                flushText(pr, element);
                pr.current = prev;
            }
            // Paired with the enterElement above. Text children skip both calls through continue.
            exitElement(pr, pushFlag, stored);
        }

        // A link without a url either dissolves or targets the current page. When both findById
        // lookups find something, the link's children are added to pr.current and null is
        // returned. Otherwise the url becomes the root's name.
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

        // A trailing '\n' (char 10) is cut from the text and turned into the ends-with-newline
        // flag below, so "Next\n" becomes "Next" with the flag set.
        boolean endsWith = link.getText() != null
                && link.getText().length() > 0
                && link.getText().charAt(link.getText().length() - 1) == 10;
        if (endsWith) {
            link.setTextInternal(link.getText().substring(0,
                    link.getText().length() - 1));
        }

        // The link is active when this attribute's int equals its own key hash or -375204009.
        // parseSelectGroup uses the same test for its field.
        int active = element.getAttributeInt(1496226543);
        link.setActive(active == 1496226543 || active == -375204009);

        link.param = element.getAttributeValue(565720735);
        link.extra = element.getAttributeValue(-900689996);
        // Read without using the values
        element.getAttributeValue(464697087);
        element.getAttributeValue(-1110205711);
        element.getAttributeValue(-359920437);
        element.getAttributeValue(1736752833);
        element.getAttributeValue(1841796537);
        if (endsWith) {
            link.setEndsWithNewline(true);
        }

        // Add deferred calls
        if (deferredCount != 0) {
            // Loads are enqueued last to first. Each uses the final link.url as validator, and the
            // TextSpec fields captured in the loop as target, name and body.
            for (int idx = (deferredCount - 1); idx >= 0; idx--) {
                enqueueDeferred(pr, link.url,
                        deferred[idx].url,
                        deferred[idx].name,
                        deferred[idx].text, link,
                        deferred[idx].enabled, deferred[idx].visible);
            }
        }

        // Restores only what was swapped at the start, using the markers set there.
        if (savedBackground != GameCanvas.defaultColor) {
            pr.style.swapBackgroundColor(savedBackground);
        }

        if (savedTextColor != -1) {
            pr.style.swapTextColor(savedTextColor);
        }

        // The link is placed here only when none of isForm, forceDisabled and nested holds, and
        // then null is returned. In every other case the link goes back to the caller to place.
        if ((!isForm) && (!forceDisabled) && !nested) {

            if (!isForm) {
                int textHash;
                // These text hashes send the link to a root slot instead of the child list. The
                // third constant equals the target attribute key read in applyTaskAttributes, and
                // such a link becomes the root's refreshFrame.
                if ((textHash = TextUtil.hashString(link.getText())) == 937816093
                        && button == true) {
                    pr.current.getRoot().parentFrame = link;
                }
                else if (textHash == -704672891 && button == true) {
                    pr.current.getRoot().cachedFrame = link;
                }
                else if (textHash == 744525903) {
                    pr.current.getRoot().refreshFrame = link;
                }
                else if ((link.getText() != null) ||
                        link.getPendingFrame() != null ||
                        link.url.equals(pr.current.getRoot().name)
                        || element.nameHash() == -464984638
                        || element.nameHash() == 21512) {
                    pr.current.addChild(link);
                }
            }
            return null;
        }

        return link;
    }

    /**
     * Hands one deferred load to the root owner, which must be a BrowserScreen or the cast fails.
     * The arguments go to TextSpec in the order name, body, validator, target, link, rawQuery,
     * isEvent, which differs from this method's parameter order.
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
     * Builds items for a select-like element. Each option child becomes a link, a FormItem or a
     * pick link numbered by num, and nested groups recurse. A single input FormItem is built when
     * no option was added or the type calls for one. num is the next option's number. format
     * chooses multiple selection when it equals -375204009 or 1463314727, and the element's own
     * 1463314727 attribute overrides the passed value. The method returns added as left by the
     * last option or group.
     */
    protected final boolean parseSelectGroup(final byte[] src, String encoding,
            PageRenderer pr, String inheritedName, ParsedNode element, int num,
            int format) {

        // isForm comes from the renderer mode or from this element's value hash. It is passed into
        // every FormItem built here.
        boolean isForm = (pr.mode == -167469893)
                || (element.valueHash() == 464781377);

        // Collects the element's direct text. It seeds the text of option links and labels the
        // single field at the end.
        StringBuffer optionText = new StringBuffer();

        LinkItem optionLink = null;
        boolean added = false;

        String name = element.getAttributeValue(-375369840);
        // The name falls back to the second attribute, then to inheritedName, which nested groups
        // pass down.
        if (name == null) {
            name = element.getAttributeValue(655208409);
        }
        if (name == null) {
            name = inheritedName;
        }

        StringBuffer indexText = new StringBuffer();
        String[] selectedIndexes = null;
        int selectedIndexCount = 0;
        if (element.hasAttributeKey(1463314727)) {
            format = element.getAttributeInt(1463314727);
        }
        // Semicolon separated list of preselected indexes
        String attr = element.getAttributeValue(1105263023);
        // "1;3" gives ["1", "3"], and "1;" gives ["1", ""]. An empty attribute still leaves
        // selectedIndexes non-null with no entries, which counts as a list at the option check below.
        if (attr != null) {
            selectedIndexes = new String[1];
            indexText.append(attr);
            if (indexText.length() > 0) {
                int offset = 0;
                String indexList = indexText.toString();
                while (true) {
                    int sc = indexList.indexOf(';', offset);
                    if (sc != -1) {
                        // Slots grow by two at each ';' and by one for the final piece when the
                        // array is full.
                        if (selectedIndexCount >= selectedIndexes.length) {
                            String[] old = selectedIndexes;
                            selectedIndexes = new String[selectedIndexes.length + 2];
                            System.arraycopy(old, 0, selectedIndexes, 0, old.length);
                        }
                        selectedIndexes[selectedIndexCount] = indexList.substring(offset, sc);
                        selectedIndexCount++;
                        offset = sc + 1;
                    }
                    else {
                        if (selectedIndexCount >= selectedIndexes.length) {
                            String[] old = selectedIndexes;
                            selectedIndexes = new String[selectedIndexes.length + 1];
                            System.arraycopy(old, 0, selectedIndexes, 0, old.length);
                        }
                        selectedIndexes[selectedIndexCount] = indexList.substring(offset);
                        selectedIndexCount++;
                        break;
                    }
                }
            }
        }

        // Semicolon separated list of preselected values
        String[] selectedValues = null;
        int selectedValueCount = 0;
        // The same splitting is applied to the values attribute, so "a;b" gives ["a", "b"].
        // Options are later matched against these entries by their own value attribute.
        if ((attr = element.getAttributeValue(679520482)) != null) {
            selectedValues = new String[1];
            StringBuffer valueText = new StringBuffer();
            valueText.append(attr);
            if (valueText.length() > 0) {
                int offset = 0;
                String valueList = valueText.toString();
                while (true) {
                    int sc = valueList.indexOf(';', offset);
                    if (sc != -1) {
                        if (selectedValueCount >= selectedValues.length) {
                            String[] old = selectedValues;
                            selectedValues = new String[selectedValues.length + 2];
                            System.arraycopy(old, 0, selectedValues, 0, old.length);
                        }
                        selectedValues[selectedValueCount] = valueList.substring(offset, sc);
                        selectedValueCount++;
                        offset = sc + 1;
                    }
                    else {
                        if (selectedValueCount >= selectedValues.length) {
                            String[] old = selectedValues;
                            selectedValues = new String[selectedValues.length + 1];
                            System.arraycopy(old, 0, selectedValues, 0, old.length);
                        }
                        selectedValues[selectedValueCount] = valueList.substring(offset);
                        selectedValueCount++;
                        break;
                    }
                }
            }
        }

        // Uses the same save-and-restore markers as parseCard, restored at the end of this method.
        int parsed = StyleSheet.parseColor(element
                .getAttributeValue(-1616878253));
        int savedBackground = GameCanvas.defaultColor;
        int savedTextColor = -1;
        if (parsed != -1) {
            savedBackground = pr.style.backgroundColor;
            pr.style.swapBackgroundColor(parsed);
        }

        parsed = StyleSheet.parseColor(element.getAttributeValue(478195067));
        if (parsed != -1) {
            savedTextColor = pr.style.textColor;
            pr.style.swapTextColor(parsed);
        }

        // Input type
        String type = element.getAttributeValue(-375154133);
        int typeHash = 0;
        if (type != null) {
            type = type.toLowerCase();
        }
        typeHash = TextUtil.hashString(type);
        // Defaults: input format "*M" when the attribute is absent, and a max length of 0 becomes
        // 8192.
        String inputFormat = (attr = element.getAttributeValue(1682983360)) == null ? "*M"
                : attr;
        int maxlength = (parsed = element.getIntAttribute(768109267)) == 0 ? 8192
                : parsed;

        for (int x = 0; x < element.children.length; x++) {
            TextNode n = element.children[x];
            // Direct text: strings collect in optionText. A Sprite part flushes pr.text and goes
            // straight into pr.current as an image field.
            if (n.type == 0) {
                // Text
                Vector parts = HtmlUrlCodec.decodeEntityValues(src, encoding,
                        ((Cell) n).column, ((Cell) n).row, true, pr);
                int size = parts.size();
                for (int vi = 0; vi < size; vi++) {
                    if (parts.elementAt(vi) instanceof String) {
                        optionText.append(parts.elementAt(vi));
                    }
                    else {
                        flushText(pr, element);
                        pr.current.addChild(new TextField((Sprite) parts
                                .elementAt(vi), pr.current, pr.style, "",
                                element.getValueAsInt()));
                    }
                }

                continue;
            }
            // Only element children (type 1) are processed below. Other node types are skipped
            // without enterElement.
            if (n.type != 1) {
                continue;
            }

            RenderState stored = (RenderState) pr.style.copy();
            int pushFlag = enterElement(pr, (ParsedNode) n);
            int kind = ((ParsedNode) n).nameHash();

            // An option. added is reset for each option. The label comes from 1851672787, else
            // from 653208803, and is replaced by the option's first text child if one comes before
            // any -1955008392 child.
            if (kind == 1457842582) {
                added = false;
                String label = ((ParsedNode) n).getAttributeValue(1851672787);
                if (label == null) {
                    label = ((ParsedNode) n).getAttributeValue(653208803);
                }
                for (int x2 = 0; x2 < ((ParsedNode) n).children.length; x2++) {
                    TextNode n2 = ((ParsedNode) n).children[x2];
                    if (n2.type == 0 && !added) {
                        label = (String) HtmlUrlCodec.decodeEntityValues(
                                src, encoding, ((Cell) n2).column,
                                ((Cell) n2).row, true, pr).elementAt(0);
                        break;
                    }
                    else if (n2.type == 1
                            && ((ParsedNode) n2).nameHash() == -1955008392
                            && !added) {
                        // A -1955008392 child turns the option into a link through parseCard with
                        // both flags false. parseCard then usually places the link and returns
                        // null, which the continue skips; a returned link is finished here.
                        optionLink = parseCard(src, encoding, pr, new LinkItem(
                                pr.current, optionText.toString(),
                                pr.style, null, ((ParsedNode) n2)
                                        .getValueAsInt()), (ParsedNode) n2,
                                false, false);
                        if (optionLink == null) {
                            continue;
                        }
                        // An empty link text is filled from every text child of the option. Sprite
                        // parts become image fields inside the link after pr.text is flushed.
                        if (optionLink.getText().length() == 0) {
                            for (int w2 = 0; w2 < ((ParsedNode) n).children.length; w2++) {
                                TextNode n3 = ((ParsedNode) n).children[w2];
                                if (n3.type == 0) {
                                    Vector parts = HtmlUrlCodec
                                            .decodeEntityValues(src, encoding,
                                                    ((Cell) n3).column,
                                                    ((Cell) n3).row, true,
                                                    pr);
                                    int size = parts.size();
                                    for (int vi = 0; vi < size; vi++) {
                                        if (parts.elementAt(vi) instanceof String) {
                                            optionLink.setTextInternal(optionLink
                                                    .getText()
                                                    + parts.elementAt(vi));
                                        }
                                        else {

                                            flushText(pr, element);
                                            optionLink
                                                    .addChild(new TextField(
                                                            (Sprite) parts
                                                                    .elementAt(vi),
                                                            optionLink, pr.style,
                                                            "", element
                                                                    .getValueAsInt()));
                                        }
                                    }
                                }
                            }
                        }
                        // Only numbers below 10 get a prefix: num 3 with text "Go" gives "3-Go",
                        // while num 12 keeps "Go".
                        if (num < 10) {
                            optionLink.setTextInternal(num
                                    + "-" + optionLink.getText());
                        }
                        optionLink.setEndsWithNewline(true);
                        applyPendingAttribute(pr, optionLink);
                        pr.current.addChild(optionLink);
                        added = true;
                    }
                }

                // typeHash is overwritten here and keeps that value for later options and for the
                // field check after the loop. An option with the -375595161 attribute absent or
                // empty becomes a FormItem; otherwise it becomes a pick link.
                if (!added) {
                    typeHash = -2132285880;
                    String id = ((ParsedNode) n).getAttributeValue(-375595161);
                    if (id == null || id.length() == 0) {
                        FormItem option = null;
                        boolean multiple = false;
                        // multiple is assigned before && tests the lists. It therefore records the
                        // format check even when both lists are null and the else branch is taken.
                        if ((multiple = (format == -375204009 || format == 1463314727))
                                && (selectedIndexes != null || selectedValues != null)) {
                            // An index matches when num in decimal equals the entry, so "2"
                            // matches option 2 and "02" does not. The FormItem then gets true as
                            // its tenth argument, where the unmatched case reads two attributes.
                            for (int x3 = 0; x3 < selectedIndexCount; x3++) {
                                if ((Integer.toString(num))
                                        .equals(selectedIndexes[x3])) {
                                    option = new FormItem(pr.current,
                                            pr.style, name, ((ParsedNode) n)
                                                    .getAttributeValue(679520482), typeHash,
                                            false, inputFormat,
                                            maxlength, true, true, false,
                                            ((ParsedNode) n).getValueAsInt(),
                                            true, isForm, num, element.getAttributeValue(655208409));
                                    option.addChild(new PlainText(num + "-"
                                            + label, option, option.style,
                                            option.index));
                                    break;
                                }
                            }
                            // Values are checked even after an index match. A value match builds a
                            // new FormItem that replaces the one from the index match.
                            for (int x3 = 0; x3 < selectedValueCount; x3++) {
                                String attrValue = ((ParsedNode) n)
                                        .getAttributeValue(679520482);
                                if (selectedValues[x3].equals(attrValue)) {
                                    option = new FormItem(pr.current,
                                            pr.style, name, attrValue, typeHash,
                                            false, inputFormat,
                                            maxlength, true, true, false,
                                            ((ParsedNode) n).getValueAsInt(),
                                            true, isForm, num, element.getAttributeValue(655208409));
                                    option.addChild(new PlainText(num + "-"
                                            + label, option, option.style,
                                            option.index));
                                    break;
                                }
                            }
                            // For an unmatched option, the tenth argument is true when attribute
                            // -778233718 or 353917466 holds its own key hash as int. The single
                            // field uses the same test.
                            if (option == null) {
                                option = new FormItem(pr.current,
                                        pr.style, name, ((ParsedNode) n)
                                                .getAttributeValue(679520482),
                                        typeHash, false, inputFormat,
                                        maxlength,
                                        true,
                                        -778233718 == ((ParsedNode) n)
                                                .getAttributeInt(-778233718)
                                                || 353917466 == ((ParsedNode) n)
                                                        .getAttributeInt(353917466),
                                        false, ((ParsedNode) n).getValueAsInt(),
                                        true, isForm, num, element.getAttributeValue(655208409));
                                option.addChild(new PlainText(num + "-"
                                        + label, option, option.style,
                                        option.index));
                            }
                        }
                        else {
                            // Single selection: the label reads "num-label", and the value
                            // defaults to num, so option 4 without a value attribute gets the
                            // value "4".
                            StringBuffer labelText = new StringBuffer();
                            labelText.append(num);
                            labelText.append('-');

                            labelText.append(label);
                            String optionValue;
                            if ((optionValue = ((ParsedNode) n)
                                    .getAttributeValue(679520482)) == null) {
                                optionValue = Integer.toString(num);
                            }

                            option = new FormItem(pr.current, pr.style,
                                    name, optionValue, typeHash, false, inputFormat,
                                    maxlength, multiple,
                                    -778233718 == ((ParsedNode) n)
                                            .getAttributeInt(-778233718)
                                            || 353917466 == ((ParsedNode) n)
                                                    .getAttributeInt(353917466),
                                    false, ((ParsedNode) n).getValueAsInt(),
                                    true, isForm, num, element.getAttributeValue(655208409));
                            option.addChild(new PlainText(labelText
                                    .toString(), option, option.style,
                                    option.index));
                        }
                        // One-shot pending text is applied before the item is added to pr.current.
                        applyPendingAttribute(pr, option);
                        pr.current.addChild(option);
                    }
                    else {
                        LinkItem pickLink;
                        // An id "#x" points at the current page with label "x". Any other id is
                        // resolved against pr.title when that is set, stays as it was on failure,
                        // and gets an empty label.
                        if (id.charAt(0) == '#') {
                            // Anchor in the current page
                            pickLink = new LinkItem(pr.current,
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
                            pickLink = new LinkItem(pr.current, id,
                                    pr.style, "", ((ParsedNode) n)
                                            .getValueAsInt());
                        }
                        pickLink.setEndsWithNewline(true);
                        pickLink
                                .addChild(new PlainText(num + "-"
                                        + label, pickLink, pr.style,
                                        ((ParsedNode) n).getValueAsInt()));
                        applyPendingAttribute(pr, pickLink);
                        pr.current.addChild(pickLink);
                    }
                    added = true;
                }

                if (!added) {
                    String value = ((ParsedNode) n).getAttributeValue(679520482);
                    if (value == null) {
                        value = "";
                    }
                    int valueType = TextUtil.hashString(((ParsedNode) n)
                            .getAttributeValue(-375154133));
                    FormItem matched = new FormItem(pr.current,
                            pr.style, name, value, valueType, false,
                            inputFormat, maxlength, false, false, true,
                            ((ParsedNode) n).getValueAsInt(), true,
                            isForm, num, element.getAttributeValue(655208409));
                    matched
                            .addChild(new PlainText(num + "-",
                                    matched, matched.style,
                                    matched.index));
                    applyPendingAttribute(pr, matched);
                    pr.current.addChild(matched);
                    added = true;
                }

                // For a single-selection format, every option with a value also enqueues a
                // deferred load with empty validator and target. It carries optionLink as last
                // assigned in this call, which may be null.
                String optValue = ((ParsedNode) n).getAttributeValue(679520482);
                if (format != -375204009 && format != 1463314727
                        && optValue != null) {
                    enqueueDeferred(pr, "", "", name, optValue, optionLink,
                            true, true);
                }

                // Counts every option, whichever kind of item it became.
                num++;
            }
            else if (kind == -860946949) {
                // A nested group restarts numbering at 1, both here and in the recursion. The
                // recursion's count does not come back, so options after the group continue from
                // 1.
                num = 1;
                String groupLabel = ((ParsedNode) n).getAttributeValue(653208803);
                if (groupLabel == null) {
                    groupLabel = ((ParsedNode) n).getAttributeValue(1851672787);
                }
                // The group label is written into pr.text with a '\n' and flushed at once, so it
                // becomes a PlainText that ends its line.
                if (groupLabel != null) {
                    pr.text.append(groupLabel);
                    pr.text.append('\n');
                    flushText(pr, (ParsedNode) n);
                }
                // The group inherits this element's name and format, and its result replaces
                // added.
                added = parseSelectGroup(src, encoding, pr, name,
                        (ParsedNode) n, 1, format);
            }

            exitElement(pr, pushFlag, stored);

        }

        // No option added, or a type that always gets its own field
        if (!added || typeHash == 865021987 || typeHash == 1416538067
                || typeHash == 375843756 || typeHash == 636178966) {
            String value = element.getAttributeValue(679520482);
            if (value == null) {
                value = "";
            }
            // typeHash 0 is among the textual types. textual feeds the sixth argument directly,
            // the eleventh together with typeHash != 1321907563, and the thirteenth negated.
            boolean textual = typeHash == 0 || typeHash == -1414377354
                    || typeHash == 1321907563 || typeHash == -318183476;
            FormItem field = new FormItem(pr.current, pr.style, name, value,
                    typeHash, textual, inputFormat, maxlength, typeHash == -1321305586,
                    -778233718 == element.getAttributeInt(-778233718)
                            || 353917466 == element.getAttributeInt(353917466),
                    textual && typeHash != 1321907563, element.getValueAsInt(),
                    !textual, isForm, num, element.getAttributeValue(655208409));
            // The collected direct text labels the field when there is any.
            if (optionText.length() > 0) {
                field.addChild(new PlainText(optionText.toString(), field,
                        field.style, field.index));
            }
            field.sizeHint = element.getIntAttribute(-160536987);
            int active = element.getAttributeInt(1496226543);
            field.setActive(active == 1496226543 || active == -375204009);
            // Width is reserved only when the attribute is non-zero.
            if (element.getIntAttribute(-374916774) != 0) {
                field.reserveWidth(element.getIntAttribute(-374916774));
            }
            // The pending text is applied, then the field is added, and only then does
            // createWidget run. The image requests below use field.editor, so they come after
            // createWidget.
            applyPendingAttribute(pr, field);
            pr.current.addChild(field);
            field.createWidget();
            if (typeHash == 636178966) {
                // The icon is fetched for this input type, or whenever the image attribute is
                // present. field.editor must be a TextField.
                ImageLoader.request(element.getAttributeValue(464898135),
                        (TextField) field.editor,
                        StyleSheet.parseLength(element.getAttributeValue(369577145), pr.style,
                                pr.current.getRoot().owner.owner.view.getWidth()),
                        StyleSheet.parseLength(element.getAttributeValue(1333128936), pr.style,
                                pr.current.getRoot().owner.owner.view.getHeight()));
            }
            else if (element.hasAttributeKey(464898135)) {
                ImageLoader.request(element.getAttributeValue(464898135),
                        (TextField) field.editor,
                        StyleSheet.parseLength(element.getAttributeValue(369577145), pr.style,
                                pr.current.getRoot().owner.owner.view.getWidth()),
                        StyleSheet.parseLength(element.getAttributeValue(1333128936), pr.style,
                                pr.current.getRoot().owner.owner.view.getHeight()));
            }
        }

        if (savedBackground != GameCanvas.defaultColor) {
            pr.style.swapBackgroundColor(savedBackground);
        }

        if (savedTextColor != -1) {
            pr.style.swapTextColor(savedTextColor);
        }
        // This is added as left by the last option or nested group, or false when there were none.
        return added;
    }

    /**
     * Adds an image item. src is the image URL, resolved against pr.title when set; a failure keeps
     * src unchanged.
     */
    protected static void addImageElement(PageRenderer pr, String src,
            String alt, int index,
            String align, int width, int height, boolean focused) {

        if (pr.title != null) {
            try {
                src = TextUtil.resolveUrl(pr.title, src);
            }
            catch (Throwable ex) {
            }
        }
        // The item is built from the resolved src, with the alt text, index and size.
        TextField image = new TextField(src, pr.current, pr.style, alt,
                index, width, height);
        image.focused = focused;

        // The alignment is written to the shared pr.style after image is created, so it applies to
        // what follows until the style is restored.
        if ("middle".equals(align)) {
            pr.style.mode = 'm';
        }
        else if ("bottom".equals(align)) {
            pr.style.mode = 'b';
        }
        else {
            pr.style.mode = 't';
        }

        pr.current.addChild(image);
    }

    /**
     * Turns buffered text into one PlainText in pr.current and empties the buffer; it does nothing
     * when the buffer is empty. One trailing '\n' becomes the ends-with-newline flag.
     */
    protected static void flushText(PageRenderer pr, ParsedNode e) {
        // pr.text "Hello\n" gives PlainText "Hello" with the newline flag. "a\n\n" keeps "a\n" as
        // text, since only one '\n' is removed.
        if (pr.text.length() > 0) {
            boolean endl = false;
            if (pr.text.charAt(pr.text.length() - 1) == '\n') {
                endl = true;
                pr.text.setLength(pr.text.length() - 1);
            }
            // The index is 0 for two element kinds and the element's value for all others.
            int index = 0;
            int kind = e.nameHash();
            if (kind != 465343816 && kind != -387249305) {
                index = e.getValueAsInt();
            }
            LayoutElement item = new PlainText(pr.text.toString(),
                    pr.current, pr.style, index);
            pr.current.addChild(item);
            if (endl) {
                item.setEndsWithNewline(true);
            }
            // The buffer is cleared after use so the next flush starts empty.
            pr.text.setLength(0);
        }
    }

    /**
     * Sets the text of element from a one-shot pr.label if present. Otherwise it uses the first
     * pr.keys entry equal to element.index, which is then removed. pr.keys and pr.values are
     * parallel and must have the same length.
     */
    private static void applyPendingAttribute(PageRenderer pr,
            LayoutElement element) {
        if (pr.label != null) {
            element.setTextInternal(pr.label);
            pr.label = null;
            return;
        }
        // keys being null means nothing is pending.
        if (pr.keys == null) {
            return;
        }
        // With keys [5, 7, 9], values [a, b, c] and element.index 7, the text is set to "b". The
        // shift gives [5, 9, 9], and the copy trims it to [5, 9]; values become [a, c] the same
        // way.
        for (int x = 0; x < pr.keys.length; x++) {
            if (pr.keys[x] != element.index) {
                continue;
            }

            element.setTextInternal(pr.values[x]);

            // A single entry is cleared by setting both arrays to null, the same state as nothing
            // pending.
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

            int[] oldKeys = pr.keys;
            pr.keys = new int[pr.keys.length - 1];
            System.arraycopy(oldKeys, 0, pr.keys, 0, oldKeys.length - 1);

            String[] oldValues = pr.values;
            pr.values = new String[pr.values.length - 1];
            System.arraycopy(oldValues, 0, pr.values, 0, oldValues.length - 1);
            break;

        }
    }

    /**
     * Saves pr.current on historyStack and applies styles for pushElement to pr.style in this
     * order: pr.pendingResource, then the inline style attribute, then the color attributes, so
     * later ones override earlier ones. The flag starts at 1. Bit 2 marks a changed style. Bit 4,
     * which only the two apply calls can add, keeps the saved container on the stack for
     * exitElement. Callers copy pr.style first and pass both the flag and the copy to exitElement.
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
        String inlineStyle;
        if ((inlineStyle = pushElement.getAttributeValue(652958518)) != null) {
            // Inline style, parsed as "<tag> {<style>}"
            StringBuffer sb = new StringBuffer(pushElement.getText());
            sb.append(" {");
            sb.append(inlineStyle);
            sb.append('}');
            retVal |= new StyleSheet(pr.baseUrl, sb.toString().getBytes(), pr)
                    .apply(pr.style, pushElement);
        }

        // The presence of the key alone decides here. The parsed value is swapped in and bit 2 is
        // set.
        if (pushElement.hasAttributeKey(-1616878253)) {
            pr.style.swapBackgroundColor(StyleSheet.parseColor(pushElement
                    .getAttributeValue(-1616878253)));
            retVal |= 2;
        }

        if (pushElement.hasAttributeKey(478195067)) {
            pr.style.swapTextColor(StyleSheet.parseColor(pushElement
                    .getAttributeValue(478195067)));
            retVal |= 2;
        }

        // This attribute also sets textColor after the 478195067 one, so it wins when both are
        // present.
        if (pushElement.hasAttributeKey(-295230844)) {
            pr.style.swapTextColor(StyleSheet.parseColor(pushElement
                    .getAttributeValue(-295230844)));
            retVal |= 2;
        }

        // Without bit 4, the entry pushed above is removed again unless it is the only one. The
        // first container pushed therefore stays at the bottom of the stack.
        if ((retVal & 4) <= 0 && historyStack.size() > 1) {
            historyStack.pop();
        }

        return retVal;
    }

    /**
     * Undoes enterElement. Bit 2 restores pr.style from the copy taken before entry. Bit 4 pops
     * the saved container and attaches pr.current to it as a child.
     */
    protected final void exitElement(PageRenderer pr, int pushFlag,
            RenderState stored) {

        if ((pushFlag & 2) > 0) {
            pr.style.copyFrom(stored);
        }

        if ((pushFlag & 4) > 0) {
            ComponentGroup prev;
            for (;;) {
                // Entries equal to pr.current are skipped, so a container is never added to
                // itself; the first different entry becomes the parent.
                prev = (ComponentGroup) historyStack.pop();
                if (prev == pr.current) {
                    continue;
                }
                break;
            }
            // A null entry, saved when pr.current was null at entry, leaves pr.current as it is.
            if (prev != null) {
                prev.addChild(pr.current);
                pr.current = prev;
            }
        }
    }
}
