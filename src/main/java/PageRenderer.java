/*
 * Walks a parsed node tree and turns it into nested layout containers and elements. renderRoot
 * sets the root container and calls renderNode, which goes to renderChildren. renderChildren may
 * wrap the children in an alignment container, then dispatches by mode to renderSiblingsFrom (a
 * smaller tag set) or processChildren (a fuller tag set); those two hand the rest of a child range
 * to each other based on each element's value hash. Decoded text gathers in the shared text buffer
 * until WmlParser.flushText places it, and style, current and text are shared by every handler.
 * Most handlers flush pending text, copy the style, call enterElement, render children (often
 * inside a new container that they then attach and swap back out), and finish with exitElement.
 */
import java.util.Vector;

// Renders parsed DOM tree into layout elements
// Walks DOM tree and builds layout elements (text lines, tables, forms, etc.)
final class PageRenderer {

    // State shared across page
    protected RenderState style;         // Current style
    /**
     * Characters decoded from text nodes wait here until WmlParser.flushText places them. Handlers
     * flush before changing the style, so text read earlier keeps the style it was read under.
     */
    protected StringBuffer text;  // Accumulated text buffer

    /**
     * New elements are added to this container. A handler that swaps in its own container must put
     * the previous one back after rendering its children; otherwise later siblings would be nested
     * inside it.
     */
    protected ComponentGroup current;   // Current layout container

    /**
     * renderChildren compares this value with two constants and has no default branch, so any
     * other value renders no children. renderSiblingsFrom reads it too, to decide whether to hand
     * a range back to processChildren.
     */
    protected int mode;          // Rendering mode
    protected String title;      // Page title

    /**
     * Written by renderSelect only when the select element has no key attribute and no document
     * element matched. A later such element overwrites the earlier content.
     */
    protected String label;      // Select content stored without a key
    /**
     * Set by one handler when its children leave text in the buffer. That text is removed from the
     * buffer, so it is stored here and not laid out.
     */
    protected String value;      // Collected element text

    /**
     * Kept parallel to values: keys[i] is the hash whose content is values[i]. Both stay null
     * until the first keyed, unmatched select, then grow by one entry for each such select.
     */
    protected int[] keys;        // Select content key hashes
    protected String[] values;   // Select content stored under the keys

    /**
     * Numbering state for list items. renderList saves it and sets it to start - 1, and each item
     * pre-increments it. With no start attribute the counter begins at 0, so the items are
     * numbered 1, 2, 3.
     */
    private int idCounter;       // Item counter

    /**
     * Text nodes hold only byte offsets (Cell.column as start, Cell.row as end) into this array,
     * and every decode call reads through it together with charset.
     */
    private byte[] data;         // Source document bytes
    private String charset;      // Source document charset
    protected String baseUrl;    // Base URL

    /**
     * Only loadStyleSheet uses it, to reach the request connection it replaces and marks.
     */
    private BrowserScreen owner;      // Parent browser

    /**
     * enterElement returns flags that must be handed back to exitElement, together with the style
     * copy taken before enterElement, so that the element's changes are undone.
     */
    protected WmlParser stack;     // Element enter/exit handling

    /**
     * Set by loadStyleSheet or loadInlineStyleSheet. A later style element replaces any sheet set
     * earlier.
     */
    protected StyleSheet pendingResource;  // Style sheet built while rendering

    // Creates renderer with empty state
    protected PageRenderer(BrowserScreen owner, int mode, byte[] data, String charset) {
        // current stays null until renderRoot sets it, so no render method can be used before
        // renderRoot.
        this.owner = owner;
        this.style = new RenderState();
        this.text = new StringBuffer();
        this.mode = mode;
        this.stack = new WmlParser();
        this.data = data;
        this.charset = charset;
    }

    // Renders document into layout using given container
    protected final void renderRoot(ComponentGroup root, ParsedNode parent) {
        // current must be set before recursion starts, because every handler adds its output to
        // current.
        this.current = root;
        // With true, any text left in the buffer at the end is flushed into the root container.
        renderNode(parent, true);  // Render root node and children
    }

    // Renders node and all children
    private void renderNode(ParsedNode node, boolean inTask) {
        // The flag only controls the final flush. Callers that pass false still own the buffered
        // text: for example, the quote handler appends a closing mark before flushing, so its
        // contents and quotes are placed together.
        renderChildren(node, 0, node.children.length);  // Render all children
        if (inTask) {
            WmlParser.flushText(this, node);  // Flush accumulated text
        }
    }

    // Render children of node within given range
    protected final void renderChildren(ParsedNode parent, int from, int to) {
        // Runs for every call, including the single-child ranges renderGroup passes in. Its return
        // value is not kept here, unlike in the handlers that OR it into their flags.
        WmlParser.applyTaskAttributes(this, parent);  // Apply element-specific attributes to style

        int depth = 0;
        ComponentGroup superParent = null;  // Parent container if switching to new layout

        // Switch to new container based on layout attribute
        if (from == 0) {
            // The layout attribute's hash is compared with three constants, and each picks a
            // different container class. Any other value, including a missing attribute, leaves
            // current unchanged and superParent null.
            int align = parent.getAttributeInt(-1096222430);
            if (align == -1181206410) {
                superParent = current;
                current = new TreeLayout(current, style, parent.getValueAsInt());
            } else if (align == -318849298) {
                superParent = current;
                current = new PinnedSprite(current, style, parent.getValueAsInt());
            } else if (align == 418113431) {
                superParent = current;
                current = new AlignLayer(current, style, parent.getValueAsInt());
            }
        }

        // Render based on rendering mode
        switch (mode) {
            // In this mode processChildren is never reached, so the children are rendered with the
            // smaller tag set only.
            case -167469893:
                renderSiblingsFrom(parent, from, to);  // Simple sibling rendering
                break;

            case 1407873182:
                // In this mode the parent's value hash picks the method to start with: 464781377
                // starts with the smaller set, anything else with the fuller set. After that, the
                // two methods pass the rest of the range back and forth as their own checks
                // decide.
                if (parent.valueHash() == 464781377) {
                    renderSiblingsFrom(parent, from, to);
                } else {
                    // Full tag support
                    processChildren(parent, from, to);
                }
                break;
        }

        // Attach new container to parent
        if (from == 0 && superParent != null) {
            // Attaching after the children are rendered means the wrapper is added complete.
            // Restoring current sends later siblings to the outer container again.
            superParent.addChild(current);
            current = superParent;  // Restore parent
        }
    }

    // Process children with full tag support
    private void processChildren(ParsedNode parent, int from, int to) {
        // from and to let callers render part of the child list. renderGroup uses this to process
        // one element child at a time.
        for (int idx = from; idx < to; idx++) {
            TextNode child;

            // Check if this is a text node or element
            if ((child = parent.children[idx]).type == 0) {
                // Decode text content
                Vector results = HtmlUrlCodec.decodeEntityValues(data, charset, ((Cell)child).column, ((Cell)child).row, true, this);

                int cnt = results.size();
                for (int i = 0; i < cnt; i++) {
                    // Strings only extend the buffer. An object breaks the run: the text so far is
                    // flushed first, so it comes before the object in the layout.
                    if (results.elementAt(i) instanceof String) {
                        // Plain string - accumulate in text buffer
                        this.text.append(results.elementAt(i));
                    } else {
                        // Embedded object - flush text and add as element
                        WmlParser.flushText(this, parent);
                        // The object is wrapped in a TextField with an empty string and the
                        // parent's value as index, and added straight to current.
                        this.current.addChild(new TextField(
                            (Sprite)results.elementAt(i), this.current, style, "", parent.getValueAsInt()
                        ));
                    }
                }
            } else {
                // Element node - compare hashes to determine which tag
                ParsedNode elem = (ParsedNode)child;
                // nameHash picks the handler below. valueHash only decides whether this loop gives
                // the rest of the range to renderSiblingsFrom.
                int nameHash = elem.nameHash();
                int valueHash = elem.valueHash();

                // From this child on, the rest of the range goes to renderSiblingsFrom and this
                // loop stops. renderSiblingsFrom hands back only at an element whose value hash
                // differs. Each handoff therefore starts at a child the receiving method handles
                // itself, and the two methods never pass the same child back and forth.
                if (valueHash == 464781377) {
                    renderSiblingsFrom(parent, idx, to);
                    return;
                }

                // Dispatch to tag-specific handlers using hash constants
                if (nameHash == 21512) {
                    renderInlineBox(parent, elem);
                }
                else if (nameHash == -323646848) {
                    renderNode(elem, true);
                }
                else if (nameHash == 1968415586) {
                    renderNode(elem, true);
                }
                else if (nameHash == -1967673051) {
                    renderItalic(parent, elem);
                }
                else if (nameHash == 21515) {
                    renderBold(parent, elem);
                }
                else if (nameHash == -375067170) {
                    // The title comes from an attribute and may be null. A later element with the
                    // same hash overwrites it.
                    this.title = elem.getAttributeValue(-361923450);
                }
                else if (nameHash == 464995515) {
                    renderBigger(parent, elem);
                }
                else if (nameHash == 676262207) {
                    WmlParser.flushText(this, parent);
                    // The copy is made before enterElement, so exitElement can restore whatever
                    // the element's attributes changed.
                    RenderState prevStyle = (RenderState)this.style.copy();
                    int flags = this.stack.enterElement(this, elem);
                    this.style.shiftBold(1);
                    this.renderNode(elem, true);
                    // The element's own text is flushed before shiftBold(-1), so it is placed
                    // with the shifted style.
                    WmlParser.flushText(this, elem);
                    this.style.shiftBold(-1);
                    this.stack.exitElement(this, flags, prevStyle);
                }
                else if (nameHash == -556891208) {
                    WmlParser.flushText(this, parent);
                    RenderState prevStyle = (RenderState)this.style.copy();
                    int flags = this.stack.enterElement(this, elem);
                    // The shift of 20 is undone with -20 after the element's text is flushed, so
                    // only text inside the element gets it.
                    this.style.shiftFlagsD(20);
                    this.renderNode(elem, true);
                    WmlParser.flushText(this, elem);
                    this.style.shiftFlagsD(-20);
                    this.stack.exitElement(this, flags, prevStyle);
                }
                else if (nameHash == 3165155) {
                    renderLineBreak(parent);
                }
                else if (nameHash == -1181206410) {
                    // Pending text is flushed and the last element marked as ending its line, so
                    // the block starts on a new line.
                    WmlParser.flushText(this, parent);
                    LayoutElement lastElem = this.current.getEffectiveElement();
                    if (lastElem != null) {
                        lastElem.setEndsWithNewline(true);
                    }
                    RenderState prevStyle = (RenderState)this.style.copy();
                    int flags = this.stack.enterElement(this, elem);
                    ComponentGroup prevContainer = this.current;
                    // The flags from applying the element's attributes are merged into those from
                    // enterElement, so exitElement receives both.
                    flags |= WmlParser.applyTaskAttributes(this, elem);
                    // The TreeLayout is created with the style as it stands after enterElement and
                    // applyTaskAttributes.
                    this.current = new TreeLayout(this.current, this.style, elem.getValueAsInt());
                    this.renderNode(elem, true);
                    // An element with no children and no text gets a single space, so the flush
                    // below has text to place and the empty block still yields content.
                    if (this.current.childCount() == 0 && this.text.length() == 0) {
                        this.text.append(" ");
                    }
                    WmlParser.flushText(this, elem);
                    // The container is attached only after its children are rendered, and current
                    // is restored so later siblings go back to the outer container.
                    prevContainer.addChild(this.current);
                    this.current = prevContainer;
                    this.stack.exitElement(this, flags, prevStyle);
                }
                else if (nameHash == -375216904) {
                    renderItalic(parent, elem);
                }
                else if (nameHash == -375552418) {
                    renderSmaller(parent, elem);
                }
                else if (nameHash == 464844989) {
                    renderItalic(parent, elem);
                }
                else if (nameHash == 3162899) {
                    // The same block pattern as above, building a SpacerPanel instead of a
                    // TreeLayout.
                    WmlParser.flushText(this, parent);
                    LayoutElement lastElem = this.current.getEffectiveElement();
                    if (lastElem != null) {
                        lastElem.setEndsWithNewline(true);
                    }
                    RenderState prevStyle = (RenderState)this.style.copy();
                    int flags = this.stack.enterElement(this, elem);
                    ComponentGroup prevContainer = this.current;
                    flags |= WmlParser.applyTaskAttributes(this, elem);
                    this.current = new SpacerPanel(this.current, this.style, elem.getValueAsInt());
                    this.renderNode(elem, true);
                    // After this flush, the container's last child is marked as ending its line,
                    // so whatever follows the block starts on a new line.
                    WmlParser.flushText(this, parent);
                    if (this.current.childCount() > 0) {
                        this.current.getEffectiveElement().setEndsWithNewline(true);
                    }
                    prevContainer.addChild(this.current);
                    this.current = prevContainer;
                    this.stack.exitElement(this, flags, prevStyle);
                }
                else if (nameHash == 3161787) {
                    // Same block pattern, building a ListPanel.
                    WmlParser.flushText(this, parent);
                    LayoutElement lastElem = this.current.getEffectiveElement();
                    if (lastElem != null) {
                        lastElem.setEndsWithNewline(true);
                    }
                    RenderState prevStyle = (RenderState)this.style.copy();
                    int flags = this.stack.enterElement(this, elem);
                    ComponentGroup prevContainer = this.current;
                    flags |= WmlParser.applyTaskAttributes(this, elem);
                    this.current = new ListPanel(this.current, this.style, elem.getValueAsInt());
                    this.renderNode(elem, true);
                    WmlParser.flushText(this, parent);
                    if (this.current.childCount() > 0) {
                        this.current.getEffectiveElement().setEndsWithNewline(true);
                    }
                    prevContainer.addChild(this.current);
                    this.current = prevContainer;
                    this.stack.exitElement(this, flags, prevStyle);
                }
                else if (nameHash == 3165379) {
                    // Same block pattern, building a SpacerItem.
                    WmlParser.flushText(this, parent);
                    LayoutElement lastElem = this.current.getEffectiveElement();
                    if (lastElem != null) {
                        lastElem.setEndsWithNewline(true);
                    }
                    RenderState prevStyle = (RenderState)this.style.copy();
                    int flags = this.stack.enterElement(this, elem);
                    ComponentGroup prevContainer = this.current;
                    flags |= WmlParser.applyTaskAttributes(this, elem);
                    this.current = new SpacerItem(this.current, this.style, elem.getValueAsInt());
                    this.renderNode(elem, true);
                    WmlParser.flushText(this, parent);
                    if (this.current.childCount() > 0) {
                        this.current.getEffectiveElement().setEndsWithNewline(true);
                    }
                    prevContainer.addChild(this.current);
                    this.current = prevContainer;
                    this.stack.exitElement(this, flags, prevStyle);
                }
                else if (nameHash == 465278556) {
                    renderList(parent, elem, false);
                }
                else if (nameHash == 465343816) {
                    renderTable(parent, elem);
                }
                else if (nameHash == 3161641) {
                    renderItalic(parent, elem);
                }
                else if (nameHash == 340621819) {
                    renderNode(elem, true);
                }
                else if (nameHash == -318687446) {
                    WmlParser.flushText(this, parent);
                    // This branch has no enterElement/exitElement pair, so colour and font size are
                    // saved and restored by hand.
                    int prevColor = this.style.textColor;
                    // The colour is swapped only when the attribute is present, and restored after
                    // the children under the same condition.
                    String textColor = elem.getAttributeValue(-295230844);
                    if (textColor != null) {
                        this.style.swapTextColor(StyleSheet.parseColor(textColor));
                    }
                    int prevSize = this.style.fontSize;
                    // -2 stands for "attribute absent". It is checked both before and after the
                    // children, so size changes happen only when a size was given.
                    int sizeVal = elem.getIntAttributeOr(-374916774, -2);
                    if (sizeVal != -2) {
                        if (sizeVal <= 0 || sizeVal >= 8) {
                            this.style.shiftFontSize(sizeVal);
                        } else {
                            // Values 1 to 7 set fontSize to sizeVal - 4, from -3 to 3, instead
                            // of adding to it. For example, sizeVal 6 with fontSize 1 shifts by 6
                            // - 4 - 1 = 1, giving 2. Values of 0 or below, or 8 or above, are
                            // added as a relative shift.
                            this.style.shiftFontSize(sizeVal - 4 - this.style.fontSize);
                        }
                    }
                    this.renderNode(elem, true);
                    if (textColor != null) {
                        this.style.swapTextColor(prevColor);
                    }
                    if (sizeVal != -2) {
                        // Shifting by prevSize - fontSize lands exactly on the saved size,
                        // whichever branch ran above.
                        this.style.shiftFontSize(prevSize - this.style.fontSize);
                    }
                }
                else if (nameHash == -399109175) {
                    // Flush and mark the line end so the box starts on a new line, then build a
                    // FocusPanel around the element's contents.
                    WmlParser.flushText(this, parent);
                    LayoutElement lastElem = this.current.getEffectiveElement();
                    if (lastElem != null) {
                        lastElem.setEndsWithNewline(true);
                    }
                    RenderState prevStyle = (RenderState)this.style.copy();
                    int flags = this.stack.enterElement(this, elem);
                    ComponentGroup prevContainer = this.current;
                    flags |= WmlParser.applyTaskAttributes(this, elem);
                    FocusPanel linkBox = new FocusPanel(this.current, this.style, elem.getValueAsInt());
                    this.current = linkBox;
                    String url = elem.getAttributeValue(1457844497);
                    // The fallback URL is the root's name up to its first question mark. For
                    // example, "page?x=1" becomes "page".
                    if (url == null) {
                        // Fall back to the current URL without its query
                        url = this.current.getRoot().name;
                        int qIdx = url.indexOf('?', 0);
                        if (qIdx != -1) {
                            url = url.substring(0, qIdx);
                        }
                    }
                    // The children are rendered into the panel before the LinkItem is built, so
                    // the loop below can find the form items they produced.
                    this.renderNode(elem, true);
                    // The LinkItem gets current as its parent but is not added as a child. It
                    // reaches the panel through onUpdate further down.
                    LinkItem link = new LinkItem(this.current, url, this.style, "", 0);
                    // Upper-case G and P are lowered before use. A space leaves link.mode at the
                    // value the constructor gave it.
                    char linkType = (char)elem.getAttributeChar(-344250186);
                    if (linkType == 'G') {
                        linkType = 'g';
                    }
                    if (linkType == 'P') {
                        linkType = 'p';
                    }
                    if (linkType != ' ') {
                        link.mode = linkType;
                    }
                    // Both values come straight from attributes and may be null.
                    link.param = elem.getAttributeValue(565720735);
                    link.extra = elem.getAttributeValue(-900689996);
                    // Collects the keys registered so far, so a key shared by several form items
                    // produces only one pending TextSpec.
                    String[] otherLinks = new String[0];
                    // flatCount and flatAt step through the elements under current. nodeId 2 marks
                    // a FormItem, which is why the cast below is valid.
                    int elemCount = this.current.flatCount();
                    for (int i = 0; i < elemCount; i++) {
                        LayoutElement formChild = this.current.flatAt(i);
                        if (formChild.nodeId == 2) {
                            switch (((FormItem)formChild).type) {
                                // Items with any of these five type constants are skipped and
                                // register nothing. Every other type goes on to the duplicate-key
                                // check.
                                case -375382907: case 375843756: case 636178966: case 865021987: case 1416538067:
                                    break;
                                default:
                                    // Register each distinct field key once
                                    boolean found = false;
                                    for (int j = 0; j < otherLinks.length; j++) {
                                        if (otherLinks[j].equals(((FormItem)formChild).key)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        String[] newArr = new String[otherLinks.length + 1];
                                        System.arraycopy(otherLinks, 0, newArr, 0, otherLinks.length);
                                        otherLinks = newArr;
                                        // Each new key also adds one pending TextSpec tied to
                                        // link, with the key prefixed by "$" as its second
                                        // argument.
                                        otherLinks[otherLinks.length - 1] = ((FormItem)formChild).key;
                                        ((BrowserScreen)this.current.getRoot().owner).addPendingLoad(
                                            new TextSpec(((FormItem)formChild).key, "$" + ((FormItem)formChild).key, link.url, this.current.getRoot().value, link, true, false)
                                        );
                                    }
                                    break;
                            }
                        }
                    }
                    // The panel receives the link after all its fields are known, and only then
                    // are remaining text flushed and the panel attached.
                    linkBox.onUpdate(link);
                    WmlParser.flushText(this, elem);
                    prevContainer.addChild(this.current);
                    this.current = prevContainer;
                    this.stack.exitElement(this, flags, prevStyle);
                }
                else if (nameHash == 655207682) {
                    // Skipped
                }
                else if (nameHash == 3174112) {
                    // Each heading hash maps to a fixed size step from 6 down to 1. renderHeading
                    // adds that step to the font size and takes it off again.
                    renderHeading(parent, elem, 6);
                }
                else if (nameHash == 3174441) {
                    renderHeading(parent, elem, 5);
                }
                else if (nameHash == 3174342) {
                    renderHeading(parent, elem, 4);
                }
                else if (nameHash == 3174671) {
                    renderHeading(parent, elem, 3);
                }
                else if (nameHash == 3174588) {
                    renderHeading(parent, elem, 2);
                }
                else if (nameHash == 3175141) {
                    renderHeading(parent, elem, 1);
                }
                else if (nameHash == 3165161) {
                    // A rule element: flush, end the previous line, and optionally recolour the
                    // text before building the rule.
                    WmlParser.flushText(this, parent);
                    LayoutElement lastElem = this.current.getEffectiveElement();
                    if (lastElem != null) {
                        lastElem.setEndsWithNewline(true);
                    }
                    RenderState prevStyle = (RenderState)this.style.copy();
                    int flags = this.stack.enterElement(this, elem);
                    int prevColor = this.style.textColor;
                    // -1 from parseColor means no usable colour, so the text colour is left alone.
                    // The saved colour is restored after exitElement.
                    int colorVal = StyleSheet.parseColor(elem.getAttributeValue(-295230844));
                    if (colorVal != -1) {
                        this.style.swapTextColor(colorVal);
                    }
                    // The element is an empty PlainText, marked as a rule and ending its line. Its
                    // bottom padding, when given, is measured against the viewport width.
                    PlainText hr = new PlainText("", this.current, this.style, elem.getValueAsInt());
                    hr.rule = true;
                    hr.setEndsWithNewline(true);
                    if (elem.getAttributeValue(369577145) != null) {
                        // The attribute is parsed as a length, with the view width as the
                        // reference for relative values.
                        hr.style.padBottom = StyleSheet.parseLength(elem.getAttributeValue(369577145), this.style, this.current.getRoot().owner.owner.view.getWidth());
                    }
                    this.current.addChild(hr);
                    this.stack.exitElement(this, flags, prevStyle);
                    // This restore runs after exitElement, and it runs even when no swap happened,
                    // because then prevColor already equals the current colour.
                    this.style.swapTextColor(prevColor);
                }
                else if (nameHash == 21504) {
                    renderItalic(parent, elem);
                }
                else if (nameHash == 464996172) {
                    renderImage(parent, elem);
                }
                else if (nameHash == 430149469) {
                    renderTextRun(parent, elem);
                }
                else if (nameHash == 464946532) {
                    renderSmaller(parent, elem);
                }
                else if (nameHash == 1851672787) {
                    renderSelect(parent, elem);
                }
                else if (nameHash == -404444081) {
                    // External style sheets are fetched only while GameCanvas.optionEnabled is
                    // set. Otherwise the element is ignored.
                    if (GameCanvas.optionEnabled)
                        loadStyleSheet(elem);
                }
                else if (nameHash == 3161196) {
                    WmlParser.flushText(this, parent);
                    // Ending the previous element's line makes each item begin on its own line.
                    if (this.current.childCount() > 0) {
                        this.current.getEffectiveElement().setEndsWithNewline(true);
                    }
                    int flags = 1;
                    // renderList sets marginY to 3 or 6 for its items. When it is still 0, a
                    // margin is chosen here: 6 inside a numbered SelectableItem (nodeId 24), else 3.
                    // flags then becomes 3 instead of 1.
                    if (this.style.marginY == 0) {
                        if (this.current.nodeId == 24 && ((SelectableItem)this.current).numbered) {
                            this.style.marginY = 6;
                        } else {
                            this.style.marginY = 3;
                        }
                        flags = 3;
                    }
                    RenderState prevStyle = (RenderState)this.style.copy();
                    // Only items with marginY 6 get a number in style.data; that is the value
                    // renderList uses when numbered is true.
                    if (this.style.marginY == 6) {
                        if (elem.hasAttributeKey(679520482)) {
                            this.style.data = elem.getAttributeValue(679520482);
                        } else {
                            // Pre-incrementing gives the first item the value start. For example,
                            // renderList with no start attribute sets the counter to 0, and this
                            // yields "1", then "2".
                            this.style.data = Integer.toString(++this.idCounter);
                        }
                    }
                    // The flags already hold 1, or 3 when a margin was chosen here. enterElement's
                    // flags are OR-ed in so exitElement gets all of them.
                    flags |= this.stack.enterElement(this, elem);
                    ComponentGroup prevContainer = this.current;
                    flags |= WmlParser.applyTaskAttributes(this, elem);
                    // The Row is built from the style after enterElement and applyTaskAttributes,
                    // including any number stored in style.data.
                    this.current = new Row(prevContainer, this.style, elem.getValueAsInt());
                    this.renderNode(elem, true);
                    // An empty item still gets a PlainText with null text, so the item exists and
                    // can carry the line end set below.
                    if (this.current.childCount() == 0) {
                        this.current.addChild(new PlainText(null, this.current, this.style, elem.getValueAsInt()));
                    }
                    prevContainer.addChild(this.current);
                    // The line end is set after attaching, on the item's effective element, so the
                    // next item begins on a new line.
                    this.current.getEffectiveElement().setEndsWithNewline(true);
                    this.current = prevContainer;
                    this.stack.exitElement(this, flags, prevStyle);
                }
                else if (nameHash == 1926610717) {
                    WmlParser.flushText(this, parent);
                    RenderState prevStyle = (RenderState)this.style.copy();
                    // The shift is applied before enterElement, and it is undone before
                    // exitElement restores the saved style.
                    this.style.shiftFlagsC(1);
                    int flags = this.stack.enterElement(this, elem);
                    this.renderNode(elem, true);
                    this.style.shiftFlagsC(-1);
                    this.stack.exitElement(this, flags, prevStyle);
                }
                else if (nameHash == -384285090) {
                    // The header key comes from the first of three attributes that is present, and
                    // may stay null. The header value is read from a fourth attribute.
                    String optKey = elem.getAttributeValue(-375369840);
                    if (optKey == null) {
                        optKey = elem.getAttributeValue(578917292);
                    }
                    if (optKey == null) {
                        optKey = elem.getAttributeValue(1365020727);
                    }
                    this.current.getRoot().applyHeader(optKey, elem.getAttributeValue(-1950124886));
                }
                else if (nameHash == 1356288506) {
                    // This element changes only the style. There is no flush and no new container,
                    // so its text joins the surrounding run.
                    RenderState prevStyle = (RenderState)this.style.copy();
                    int flags = this.stack.enterElement(this, elem);
                    this.renderNode(elem, true);
                    this.stack.exitElement(this, flags, prevStyle);
                }
                else if (nameHash == 898188972) {
                    // Skipped
                }
                else if (nameHash == 3161776) {
                    renderList(parent, elem, true);
                }
                else if (nameHash == 21529) {
                    renderAlignedBlock(parent, elem);
                }
                else if (nameHash == -1593959808) {
                    renderGroup(parent, elem);
                }
                else if (nameHash == 464927826) {
                    renderGroup(parent, elem);
                }
                else if (nameHash == 21528) {
                    WmlParser.flushText(this, parent);
                    RenderState prevStyle = (RenderState)this.style.copy();
                    int flags = this.stack.enterElement(this, elem);
                    // Passing false to renderNode keeps the inner text in the buffer until the
                    // closing mark is appended, so a child text hi is placed as "hi" in quotes, in
                    // one run.
                    this.text.append("\"");
                    this.renderNode(elem, false);
                    this.text.append("\"");
                    WmlParser.flushText(this, elem);
                    this.stack.exitElement(this, flags, prevStyle);
                }
                else if (nameHash == -332898390) {
                    WmlParser.flushText(this, parent);
                    RenderState prevStyle = (RenderState)this.style.copy();
                    int flags = this.stack.enterElement(this, elem);
                    // The face is set to Courier for the contents and put back afterwards. A
                    // newline is appended so the block ends its line.
                    String oldFace = this.style.fontFace;
                    this.style.fontFace = "Courier";
                    this.renderNode(elem, false);
                    this.text.append('\n');
                    WmlParser.flushText(this, elem);
                    this.style.fontFace = oldFace;
                    this.stack.exitElement(this, flags, prevStyle);
                }
                else if (nameHash == 604863760) {
                    // Skipped
                }
                else if (nameHash == 898318323) {
                    renderFormElement(parent, elem);
                }
                else if (nameHash == 1829448828) {
                    renderSmaller(parent, elem);
                }
                else if (nameHash == -387249305) {
                    WmlParser.flushText(this, parent);
                    // These are reset before the style copy, so the saved style and the children
                    // both start without inherited values.
                    this.style.prevColor = -1;
                    this.style.prevFont = -1;
                    RenderState prevStyle = (RenderState)this.style.copy();
                    int flags = this.stack.enterElement(this, elem);
                    ComponentGroup prevContainer = this.current;
                    flags |= WmlParser.applyTaskAttributes(this, elem);
                    this.current = new ListRowWidget(this.current, this.style, elem.getValueAsInt());
                    this.renderNode(elem, true);
                    // An empty row gets a PlainText built from whatever text is buffered, which
                    // also guarantees the getChild(0) calls below have a child to read.
                    if (this.current.childCount() == 0) {
                        this.current.addChild(new PlainText(this.text.toString(), this.current, this.style, 0));
                        this.text.setLength(0);
                    }
                    // The first child's values are filled from the element's attributes only when
                    // its children left them at -1.
                    if (this.current.getChild(0).style.prevColor == -1) {
                        this.current.getChild(0).style.prevColor = elem.getIntAttributeOr(21521, -1);
                    }
                    if (this.current.getChild(0).style.prevFont == -1) {
                        this.current.getChild(0).style.prevFont = elem.getIntAttributeOr(21520, -1);
                    }
                    // The row is attached after a final flush, and current and the style are then
                    // restored.
                    WmlParser.flushText(this, parent);
                    prevContainer.addChild(this.current);
                    this.current = prevContainer;
                    this.stack.exitElement(this, flags, prevStyle);
                }
                else if (nameHash == -140460276) {
                    renderBold(parent, elem);
                }
                else if (nameHash == 652958518) {
                    if (GameCanvas.optionEnabled)
                        loadInlineStyleSheet(elem);
                }
                else if (nameHash == 653510089) {
                    renderPlainSpan(parent, elem);
                }
                else if (nameHash == 3162883) {
                    renderLayer(parent, elem);
                }
                else if (nameHash == 3165173) {
                    renderColumns(parent, elem);
                }
                else if (nameHash == 3161319) {
                    renderFormField(parent, elem);
                }
                else if (nameHash == -445504981) {
                    renderPreformatted(parent, elem);
                }
                else if (nameHash == -1368696603) {
                    renderPlainSpan(parent, elem);
                }
                else if (nameHash == 1047919661) {
                    renderButton(parent, elem);
                }
                else if (nameHash == 395940733) {
                    renderPlainSpan(parent, elem);
                }
                else if (nameHash == 1103240355) {
                    renderPlainSpan(parent, elem);
                }
                else if (nameHash == 653208803) {
                    // The children are rendered without a final flush, so their text stays in the
                    // buffer and can be moved into value instead of being laid out.
                    RenderState prevStyle = (RenderState)this.style.copy();
                    int flags = this.stack.enterElement(this, elem);
                    this.renderNode(elem, false);
                    if (this.text.length() > 0) {
                        this.value = this.text.toString();
                        this.text.setLength(0);
                    }
                    this.stack.exitElement(this, flags, prevStyle);
                }
                else if (nameHash == 21532) {
                    renderUnderlined(parent, elem);
                }
                else if (nameHash == 3161770) {
                    renderList(parent, elem, false);
                }
                else if (nameHash == 465277398) {
                    renderItalic(parent, elem);
                }
                else {  // Unknown element - render contents
                    renderNode(elem, true);
                }
            }
        }
    }

    // Render siblings with the basic tag set
    private void renderSiblingsFrom(ParsedNode parent, int from, int to) {
        // Mirrors processChildren with a smaller set of handlers. Text nodes are decoded with
        // false as the flag, unlike the true passed there.
        for (int i = from; i < to; i++) {
            TextNode node;
            if ((node = parent.children[i]).type == 0) {
                Vector results = HtmlUrlCodec.decodeEntityValues(this.data, this.charset, ((Cell)node).column, ((Cell)node).row, false, this);
                int cnt = results.size();
                for (int j = 0; j < cnt; j++) {
                    // As in processChildren, an object first flushes the text before it and is
                    // then added in a TextField.
                    if (results.elementAt(j) instanceof String) {
                        this.text.append(results.elementAt(j));
                    } else {
                        WmlParser.flushText(this, parent);
                        this.current.addChild(new TextField(
                            (Sprite)results.elementAt(j), this.current, this.style, "", parent.getValueAsInt()
                        ));
                    }
                }
            } else {
                ParsedNode elem = (ParsedNode)node;
                int nameHash = elem.nameHash();
                int valueHash = elem.valueHash();

                // Hand the rest over to the full tag dispatcher
                if (this.mode == 1407873182 && valueHash != 464781377) {
                    processChildren(parent, i, to);
                    return;
                }

                // Dispatch to tag handlers
                if (nameHash == -976007555) {
                    // Copy the raw source bytes of the element
                    WmlParser.flushText(this, parent);
                    // The bytes from nameEnd up to resumeOffset are copied unparsed, decoded with
                    // the page's charset when the platform knows it.
                    try {
                        this.text.append(new String(this.data, elem.nameEnd, elem.resumeOffset - elem.nameEnd, this.charset));
                    } catch (java.io.UnsupportedEncodingException e) {
                        this.text.append(new String(this.data, elem.nameEnd, elem.resumeOffset - elem.nameEnd));
                    }
                    // The raw text is flushed straight away, with the element as the flush target.
                    WmlParser.flushText(this, elem);
                }
                else if (nameHash == 21512) {
                    renderInlineBox(parent, elem);
                }
                else if (nameHash == -464984638) {
                    renderInlineBox(parent, elem);
                }
                else if (nameHash == 21515) {
                    renderBold(parent, elem);
                }
                else if (nameHash == 464995515) {
                    renderBigger(parent, elem);
                }
                else if (nameHash == 3165155) {
                    renderLineBreak(parent);
                }
                else if (nameHash == 465343816) {
                    renderTable(parent, elem);
                }
                else if (nameHash == 3161878) {
                    RenderState prevStyle = (RenderState)this.style.copy();
                    int flags = this.stack.enterElement(this, elem);
                    // parseCard builds the LinkItem from the element's source and returns null
                    // when nothing is to be added. The last two flags differ from the other
                    // parseCard calls.
                    LinkItem card = this.stack.parseCard(this.data, this.charset, this, new LinkItem(this.current, "", this.style, null, elem.getValueAsInt()), elem, false, true);
                    if (card != null) {
                        // A lone space is emptied, so the default-label checks below treat it as
                        // empty text.
                        if (card.getPlainText().equals(" ")) {
                            card.setTextInternal("");
                        }
                        if (elem.getValueAsInt() != 0) {
                            card.index = elem.getValueAsInt();
                        }
                        // Each branch compares the type attribute with one constant, adds a
                        // default label when the text is empty, and registers the card through
                        // addFrame or addAltFrame. Two branches also replace the URL with a fixed
                        // string.
                        if (elem.hasAttributeAt(-375154133, 565720735)) {
                            if (card.getPlainText().length() == 0) {
                                card.addChild(new PlainText("Ok", card, card.style, card.index));
                            }
                            this.current.getRoot().addFrame(card);
                        } else if (elem.hasAttributeAt(-375154133, -332877640)) {
                            if (card.getPlainText().length() == 0) {
                                card.addChild(new PlainText("help", card, card.style, card.index));
                            }
                            this.current.getRoot().addFrame(card);
                        } else if (elem.hasAttributeAt(-375154133, 820524368)) {
                            if (card.getPlainText().length() == 0) {
                                card.addChild(new PlainText("delete", card, card.style, card.index));
                            }
                            card.url = "wpkdelete";
                            this.current.getRoot().addFrame(card);
                        } else if (elem.hasAttributeAt(-375154133, -313869618)) {
                            if (card.getPlainText().length() == 0) {
                                card.addChild(new PlainText("prev", card, card.style, card.index));
                            }
                            this.current.getRoot().addAltFrame(card);
                        } else if (elem.hasAttributeAt(-375154133, 1199025047)) {
                            if (card.getPlainText().length() == 0) {
                                card.addChild(new PlainText("options", card, card.style, card.index));
                            }
                            this.current.getRoot().addAltFrame(card);
                        } else if (elem.hasAttributeAt(-375154133, 375843756)) {
                            if (card.getPlainText().length() == 0) {
                                card.addChild(new PlainText("reset", card, card.style, card.index));
                            }
                            card.url = "wpkreset";
                            this.current.getRoot().addAltFrame(card);
                        } else {
                            // The fallback branch checks childCount instead of the text length
                            // before adding its label, and then registers with addFrame.
                            if (card.childCount() == 0) {
                                card.addChild(new PlainText("unknown", card, card.style, card.index));
                            }
                            this.current.getRoot().addFrame(card);
                        }
                    }
                    this.stack.exitElement(this, flags, prevStyle);
                }
                else if (nameHash == 3161641) {
                    renderNode(elem, true);
                }
                else if (nameHash == 21504) {
                    renderItalic(parent, elem);
                }
                else if (nameHash == 464996172) {
                    renderImage(parent, elem);
                }
                else if (nameHash == 430149469) {
                    renderTextRun(parent, elem);
                }
                else if (nameHash == -1955008392) {
                    RenderState prevStyle = (RenderState)this.style.copy();
                    int flags = this.stack.enterElement(this, elem);
                    LinkItem linkElem = this.stack.parseCard(this.data, this.charset, this, new LinkItem(this.current, "", this.style, null, elem.getValueAsInt()), elem, false, false);
                    if (linkElem != null) {
                        // The type attribute decides where the link goes: into one of three root
                        // frame slots, with two constants for each of the first two, or into
                        // current as an ordinary child.
                        switch (elem.getAttributeInt(-375154133)) {
                            case -1789453248: case -704672891:
                                this.current.getRoot().cachedFrame = linkElem;
                                break;
                            case -161944584: case 937816093:
                                this.current.getRoot().parentFrame = linkElem;
                                break;
                            case 744525903:
                                this.current.getRoot().refreshFrame = linkElem;
                                break;
                            default:
                                this.current.addChild(linkElem);
                                break;
                        }
                    }
                    this.stack.exitElement(this, flags, prevStyle);
                }
                else if (nameHash == 21529) {
                    renderAlignedBlock(parent, elem);
                }
                else if (nameHash == 898318323) {
                    renderFormElement(parent, elem);
                }
                else if (nameHash == 1829448828) {
                    renderSmaller(parent, elem);
                }
                else if (nameHash == -140460276) {
                    renderNode(elem, true);
                }
                else if (nameHash == 653510089) {
                    renderPlainSpan(parent, elem);
                }
                else if (nameHash == 3162883) {
                    renderLayer(parent, elem);
                }
                else if (nameHash == 3165173) {
                    renderColumns(parent, elem);
                }
                else if (nameHash == 3161319) {
                    renderFormField(parent, elem);
                }
                else if (nameHash == -445504981) {
                    renderPreformatted(parent, elem);
                }
                else if (nameHash == -329904262) {
                    // The refresh delay is read as an int from the element's attribute and stored
                    // on the root.
                    this.current.getRoot().refreshDelay = elem.getIntAttribute(679520482);
                }
                else if (nameHash == 21532) {
                    renderUnderlined(parent, elem);
                }
                else {
                    // Default: render node contents
                    renderNode(elem, true);
                }
            }
        }
    }

    // Render inline box helper
    private void renderInlineBox(ParsedNode parent, ParsedNode elem) {
        WmlParser.flushText(this, parent);
        RenderState prevStyle = (RenderState)this.style.copy();
        int flags = this.stack.enterElement(this, elem);
        // These values are set only while parseCard runs, so the card built from this.style picks
        // them up. They are reset right after so later elements do not inherit them.
        this.style.prevColor = elem.getIntAttributeOr(21521, -1);
        this.style.prevFont = elem.getIntAttributeOr(21520, -1);
        LinkItem card = this.stack.parseCard(this.data, this.charset, this, new LinkItem(
            this.current, "", this.style, null, elem.getValueAsInt()
        ), elem, false, false);
        this.style.prevColor = -1;
        this.style.prevFont = -1;
        // parseCard may return null, and then nothing is added, but exitElement still runs.
        if (card != null) {
            this.current.addChild(card);
        }
        this.stack.exitElement(this, flags, prevStyle);
    }

    // Render bold helper
    private void renderBold(ParsedNode parent, ParsedNode elem) {
        WmlParser.flushText(this, parent);
        RenderState prevStyle = (RenderState)this.style.copy();
        int flags = this.stack.enterElement(this, elem);
        // The extra flush with elem happens before the bold shift is undone, so the element's last
        // text is placed in bold.
        this.style.shiftBold(1);
        this.renderNode(elem, true);
        WmlParser.flushText(this, elem);
        this.style.shiftBold(-1);
        this.stack.exitElement(this, flags, prevStyle);
    }

    // Render bigger text helper
    private void renderBigger(ParsedNode parent, ParsedNode elem) {
        WmlParser.flushText(this, parent);
        RenderState prevStyle = (RenderState)this.style.copy();
        int flags = this.stack.enterElement(this, elem);
        // Same pattern as bold: +1 on entry, flush, then -1, so the element's text is placed one
        // size larger.
        this.style.shiftFontSize(1);
        this.renderNode(elem, true);
        WmlParser.flushText(this, elem);
        this.style.shiftFontSize(-1);
        this.stack.exitElement(this, flags, prevStyle);
    }

    // Render line break helper
    private void renderLineBreak(ParsedNode parent) {
        WmlParser.flushText(this, parent);
        // The four cases: an empty nodeId 2 container is marked itself; with no element yet, a
        // newline is placed as text; a last element not yet ending its line is marked; otherwise a
        // newline is placed. For example, two breaks after a word first mark the word, then add a
        // newline that gives a blank line.
        if (this.current.nodeId == 2 && this.current.childCount() == 0) {
            this.current.setEndsWithNewline(true);
        } else if (this.current.getEffectiveElement() == null) {
            this.text.append('\n');
            WmlParser.flushText(this, parent);
        } else if (!this.current.getEffectiveElement().endsWithNewline()) {
            this.current.getEffectiveElement().setEndsWithNewline(true);
        } else {
            this.text.append('\n');
            WmlParser.flushText(this, parent);
        }
    }

    // Render table helper
    private void renderTable(ParsedNode parent, ParsedNode elem) {
        WmlParser.flushText(this, parent);
        LayoutElement lastElem = this.current.getEffectiveElement();
        if (lastElem != null) {
            lastElem.setEndsWithNewline(true);
        }
        // These are reset before the style copy, so the saved style and the table's children start
        // without inherited values.
        this.style.prevColor = -1;
        this.style.prevFont = -1;
        RenderState prevStyle = (RenderState)this.style.copy();
        int flags = this.stack.enterElement(this, elem);
        ComponentGroup prevContainer = this.current;
        this.current = new Panel(this.current, this.style, elem.getValueAsInt());
        this.renderNode(elem, true);
        // Unlike the other container handlers, the element's attributes are applied after the
        // children are rendered.
        flags |= WmlParser.applyTaskAttributes(this, elem);
        // An empty table gets a PlainText from the buffered text, so it always has at least one
        // child.
        if (this.current.childCount() == 0) {
            this.current.addChild(new PlainText(this.text.toString(), this.current, this.style, 0));
            this.text.setLength(0);
        }
        WmlParser.flushText(this, parent);
        // The container's own values are filled from the element only when still -1 after its
        // children were rendered.
        if (this.current.style.prevColor == -1) {
            this.current.style.prevColor = elem.getIntAttributeOr(21521, -1);
        }
        if (this.current.style.prevFont == -1) {
            this.current.style.prevFont = elem.getIntAttributeOr(21520, -1);
        }
        if (elem.hasAttributeKey(369577145)) {
            // The attribute is read as an int, with the view width as the default value.
            this.current.style.padBottom = elem.getIntAttributeOr(369577145, this.current.getRoot().owner.owner.view.getWidth());
        }
        prevContainer.addChild(this.current);
        this.current = prevContainer;
        this.stack.exitElement(this, flags, prevStyle);
    }

    // Render list block helper
    private void renderList(ParsedNode parent, ParsedNode elem, boolean numbered) {
        WmlParser.flushText(this, parent);
        if (this.current.childCount() > 0) {
            this.current.getEffectiveElement().setEndsWithNewline(true);
        }
        RenderState prevStyle = (RenderState)this.style.copy();
        // marginY tells the item handler which kind of list it is in: 6 for numbered, 3 for plain.
        // Only 6 makes items store a number.
        if (numbered) {
            this.style.marginY = 6;
        } else {
            this.style.marginY = 3;
        }
        // Bit 2 is always set in the flags passed to exitElement for a list.
        int flags = 2 | this.stack.enterElement(this, elem);
        int savedCounter = this.idCounter;
        // For example, a start attribute of 5 sets the counter to 4, so the first item shows "5".
        // Without the attribute the counter is 0.
        this.idCounter = elem.getIntAttributeOr(437210441, 1) - 1;  // counter
        ComponentGroup prevContainer = this.current;
        flags |= WmlParser.applyTaskAttributes(this, elem);
        this.current = new SelectableItem(this.current, this.style, elem.getValueAsInt(), numbered);
        this.renderNode(elem, false);
        // Restoring right after the children lets an outer list carry on its own count after a
        // nested list ends: an outer list at 2 continues with 3.
        this.idCounter = savedCounter;
        WmlParser.flushText(this, elem);
        // An empty list still gets a PlainText with null text, so it is attached with one child.
        if (this.current.childCount() == 0) {
            this.current.addChild(new PlainText(null, this.current, this.current.style, elem.getValueAsInt()));
        }
        prevContainer.addChild(this.current);
        this.current = prevContainer;
        this.stack.exitElement(this, flags, prevStyle);
    }

    // Render heading helper
    private void renderHeading(ParsedNode parent, ParsedNode elem, int sizeStep) {
        WmlParser.flushText(this, parent);
        LayoutElement lastElem = this.current.getEffectiveElement();
        if (lastElem != null) {
            lastElem.setEndsWithNewline(true);
        }
        RenderState prevStyle = (RenderState)this.style.copy();
        int flags = this.stack.enterElement(this, elem);
        // The step is added here and removed below, after the flush, so the heading text is placed
        // at the larger size.
        this.style.shiftFontSize(sizeStep);
        ComponentGroup prevContainer = this.current;
        flags |= WmlParser.applyTaskAttributes(this, elem);
        this.current = new TextItem(this.current, this.style, elem.getValueAsInt());
        this.renderNode(elem, true);
        // The heading's last element ends its line, so content after the heading starts on a new
        // line.
        if (this.current.childCount() > 0) {
            this.current.getEffectiveElement().setEndsWithNewline(true);
        }
        WmlParser.flushText(this, elem);
        this.style.shiftFontSize(-sizeStep);
        prevContainer.addChild(this.current);
        this.current = prevContainer;
        this.stack.exitElement(this, flags, prevStyle);
    }

    // Render italic helper
    private void renderItalic(ParsedNode parent, ParsedNode elem) {
        WmlParser.flushText(this, parent);
        RenderState prevStyle = (RenderState)this.style.copy();
        int flags = this.stack.enterElement(this, elem);
        // renderNode with true flushes the element's text before the italic shift is undone, so no
        // separate flush is needed here.
        this.style.shiftItalic(1);
        this.renderNode(elem, true);
        this.style.shiftItalic(-1);
        this.stack.exitElement(this, flags, prevStyle);
    }

    // Render image helper
    private void renderImage(ParsedNode parent, ParsedNode elem) {
        WmlParser.flushText(this, parent);
        RenderState prevStyle = (RenderState)this.style.copy();
        int flags = this.stack.enterElement(this, elem);
        String border = elem.getAttributeValue(-1229526847);
        // Only the exact string "0" changes the border style. That branch also sets flags to 2 in
        // place of the value enterElement returned.
        if ("0".equals(border)) {
            this.style.setBorderStyle(-375349779);
            flags = 2;
        }
        // A missing alternative text becomes an empty string before it is passed on.
        String alt = elem.getAttributeValue(465311984);
        if (alt == null) {
            alt = "";
        }
        String align = elem.getAttributeValue(-1096222430);
        int backgroundVal = StyleSheet.parseColor(elem.getAttributeValue(-1616878253));
        // GameCanvas.defaultColor and -1 mean "not swapped", and the restores below run only after a
        // swap. A saved colour equal to GameCanvas.defaultColor is therefore never restored.
        int prevBackground = GameCanvas.defaultColor;
        int prevTextColor = -1;
        if (backgroundVal != -1) {
            prevBackground = this.style.backgroundColor;
            this.style.swapBackgroundColor(backgroundVal);
        }
        int textColorVal = StyleSheet.parseColor(elem.getAttributeValue(478195067));
        if (textColorVal != -1) {
            prevTextColor = this.style.textColor;
            this.style.swapTextColor(textColorVal);
        }
        // Width and height are parsed against the view width and height respectively. The
        // attributes may be absent, and the results are passed on as is.
        int width = StyleSheet.parseLength(elem.getAttributeValue(369577145), this.style, this.current.getRoot().owner.owner.view.getWidth());
        int height = StyleSheet.parseLength(elem.getAttributeValue(1333128936), this.style, this.current.getRoot().owner.owner.view.getHeight());
        // An element with value 0 takes its parent's value, so the image shares the parent's
        // index.
        int valueInt = elem.getValueAsInt();
        if (valueInt == 0) {
            valueInt = parent.getValueAsInt();
        }
        // As in renderInlineBox, these are set only while the image element is added and reset
        // right after.
        this.style.prevColor = elem.getIntAttributeOr(21521, -1);
        this.style.prevFont = elem.getIntAttributeOr(21520, -1);
        WmlParser.addImageElement(this,
            elem.getAttributeValue(464898135),
            alt,
            valueInt,
            align,
            width,
            height,
            -375204009 == elem.getAttributeInt(-989223300)
        );
        this.style.prevColor = -1;
        this.style.prevFont = -1;
        if (prevBackground != GameCanvas.defaultColor) {
            this.style.swapBackgroundColor(prevBackground);
        }
        if (prevTextColor != -1) {
            this.style.swapTextColor(prevTextColor);
        }
        this.stack.exitElement(this, flags, prevStyle);
    }

    // Render text run helper
    private void renderTextRun(ParsedNode parent, ParsedNode elem) {
        WmlParser.flushText(this, parent);
        RenderState prevStyle = (RenderState)this.style.copy();
        int flags = this.stack.enterElement(this, elem);
        // All of the work is done by parseSelectGroup, called with an empty name, 1 and 0, and the
        // element as its source.
        this.stack.parseSelectGroup(this.data, this.charset, this, "", elem, 1, 0);
        this.stack.exitElement(this, flags, prevStyle);
    }

    // Render select helper
    private void renderSelect(ParsedNode parent, ParsedNode elem) {
        WmlParser.flushText(this, parent);
        RenderState prevStyle = (RenderState)this.style.copy();
        int flags = this.stack.enterElement(this, elem);
        String keyAttr = elem.getAttributeValue(465279436);
        // The collected text always starts with two spaces, so empty content still yields a
        // two-space string.
        StringBuffer selectContent = new StringBuffer("  ");
        for (int i = 0; i < elem.children.length; i++) {
            TextNode child;
            if ((child = elem.children[i]).type == 0) {
                // Text children are decoded into selectContent instead of the shared buffer.
                // Embedded objects are still added to current straight away.
                Vector results = HtmlUrlCodec.decodeEntityValues(this.data, this.charset, ((Cell)child).column, ((Cell)child).row, true, this);
                int cnt = results.size();
                for (int j = 0; j < cnt; j++) {
                    if (results.elementAt(j) instanceof String) {
                        selectContent.append(results.elementAt(j));
                    } else {
                        WmlParser.flushText(this, elem);
                        this.current.addChild(new TextField(
                            (Sprite)results.elementAt(j), this.current, this.style, "", elem.getValueAsInt()
                        ));
                    }
                }
                // Remove child at index i
                TextNode[] newChildren = new TextNode[elem.children.length - 1];
                System.arraycopy(elem.children, 0, newChildren, 0, i);
                System.arraycopy(elem.children, i + 1, newChildren, i, elem.children.length - i - 1);
                elem.children = newChildren;
                // Stepping back keeps i on the child that moved into the removed slot.
                i--;
            }
        }
        boolean keyFound = false;
        // The key's hash is matched against the index of each element in the root document. The
        // first match receives the text, and the loop stops there.
        int keyHash = TextUtil.hashString(keyAttr);
        for (int i = 0; i < this.current.getRoot().document.flatCount(); i++) {
            if (this.current.getRoot().document.flatAt(i).index == keyHash) {
                this.current.getRoot().document.flatAt(i).setTextInternal(selectContent.toString());
                keyFound = true;
                break;
            }
        }
        // Without a match, unkeyed content goes to label and keyed content is appended to keys and
        // values. For example, the first keyed select leaves both arrays with one entry.
        if (!keyFound) {
            if (keyAttr == null) {
                this.label = selectContent.toString();
            } else {
                if (this.keys == null) {
                    this.keys = new int[1];
                    this.values = new String[1];
                } else {
                    // Expand keys array
                    int[] newKeys = new int[this.keys.length + 1];
                    System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
                    this.keys = newKeys;
                    // Expand values array
                    String[] newValues = new String[this.values.length + 1];
                    System.arraycopy(this.values, 0, newValues, 0, this.values.length);
                    this.values = newValues;
                }
                // The new hash and its text share the last index of the two arrays, which have the
                // same length.
                this.keys[this.keys.length - 1] = keyHash;
                this.values[this.keys.length - 1] = selectContent.toString();
            }
        }
        this.renderNode(elem, true);
        // Unkeyed, unmatched content is flowed into the text buffer. Otherwise a separate
        // PlainText holding it is added to current.
        if (keyAttr == null && !keyFound) {
            this.text.append(selectContent.toString());
        } else {
            this.current.addChild(new PlainText(selectContent.toString(), this.current, this.style, 0));
        }
        WmlParser.flushText(this, elem);
        this.stack.exitElement(this, flags, prevStyle);
    }

    // Loads an external style sheet
    private void loadStyleSheet(ParsedNode elem) {
        String srcUrl = elem.getAttributeValue(-361923450);
        // Both type attributes must be either absent (0) or equal to their one accepted constant.
        // Otherwise the method returns before any request.
        int scriptType = elem.getAttributeInt(-375154133);
        int altTypeCode = elem.getAttributeInt(464782524);
        if (altTypeCode != 0 && altTypeCode != -276841297) {
            return;
        }
        if (scriptType != 0 && scriptType != 730875644) {
            return;
        }
        try {
            if (srcUrl != null) {
                // The loader is marked 6 before the request and 4 after it, also when it fails.
                this.owner.request.connection.setRunning(6);
                // The request connection is replaced with a new loader for the sheet, which is
                // resolved against baseUrl.
                this.owner.request.connection = new CachingHttpLoader(this.baseUrl, srcUrl, null, 0, 0, 15000, false);
                String loaderStatus = this.owner.request.connection.getStatus();
                int redirCount = 0;
                // Follow up to 20 redirects
                while ((loaderStatus.startsWith("301") || loaderStatus.startsWith("302")) && redirCount < 20) {
                    this.owner.request.connection = new CachingHttpLoader(this.baseUrl, this.owner.request.connection.url, null, 0, 0, 15000, false);
                    loaderStatus = this.owner.request.connection.getStatus();
                    ++redirCount;
                }
                // The body is used only on a 200 status, and, when no type attribute was given,
                // only if the response's content type code matches the expected constant.
                if (loaderStatus.startsWith("200") && (scriptType != 0 || this.owner.request.connection.contentTypeCode == 730875644)) {
                    this.pendingResource = new StyleSheet(this.baseUrl, this.owner.request.connection.getBody(), this);
                }
            }
            this.owner.request.connection.setRunning(4);
        } catch (Throwable ex) {
            // Any failure, including one thrown by a loader, ends with the same state 4 as a
            // normal finish.
            this.owner.request.connection.setRunning(4);
        }
    }

    // Render aligned block helper
    private void renderAlignedBlock(ParsedNode parent, ParsedNode elem) {
        WmlParser.flushText(this, parent);
        LayoutElement lastElem = this.current.getEffectiveElement();
        if (lastElem != null) {
            lastElem.setEndsWithNewline(true);
        }
        // The colours are saved here and the same colours are swapped back after the children,
        // under the same conditions.
        int savedBackground = this.style.backgroundColor;
        int savedTextColor = this.style.textColor;
        if (savedBackground != GameCanvas.defaultColor) {
            this.style.swapBackgroundColor(savedBackground);
        }
        if (savedTextColor != -1) {
            this.style.swapTextColor(savedTextColor);
        }
        RenderState prevStyle = (RenderState)this.style.copy();
        int flags = this.stack.enterElement(this, elem);
        // The character attribute value 110 adds a no-wrap shift for this block. It is undone only
        // after exitElement.
        int alignVal = elem.getAttributeChar(-375552432);
        if (alignVal == 110) {
            this.style.shiftNoWrap(1);
        }
        flags |= WmlParser.applyTaskAttributes(this, elem);
        ComponentGroup prevContainer = this.current;
        this.current = new Panel(this.current, this.style, elem.getValueAsInt());
        this.renderNode(elem, true);
        // The colour is reset to the default after the children are rendered, before the saved
        // colours are swapped back.
        this.style.setColor(GameCanvas.defaultColor);
        if (savedBackground != GameCanvas.defaultColor) {
            this.style.swapBackgroundColor(savedBackground);
        }
        if (savedTextColor != -1) {
            this.style.swapTextColor(savedTextColor);
        }
        // Optionally move all children into a wrapping layout; a style sheet's text-align stands in
        // for a missing align attribute.
        int layoutType = elem.hasAttributeKey(-1096222430) ? elem.getAttributeInt(-1096222430) : this.style.align;
        if (layoutType == -1181206410) {
            // Each child is re-parented to the wrapper and added to it. Then the panel is cleared
            // and holds only the wrapper, so its whole content is laid out by the wrapper.
            ComponentGroup newWrapper = new TreeLayout(this.current, this.style, 0);
            for (int i = 0; i < this.current.childCount(); i++) {
                LayoutElement child = this.current.getChild(i);
                child.parent = newWrapper;
                newWrapper.addChild(child);
            }
            this.current.clearChildren();
            this.current.addChild(newWrapper);
        } else if (layoutType == 418113431) {
            // Same move as above, but into an AlignLayer.
            ComponentGroup newWrapper = new AlignLayer(this.current, this.style, 0);
            for (int i = 0; i < this.current.childCount(); i++) {
                LayoutElement child = this.current.getChild(i);
                child.parent = newWrapper;
                newWrapper.addChild(child);
            }
            this.current.clearChildren();
            this.current.addChild(newWrapper);
        }
        prevContainer.addChild(this.current);
        this.current = prevContainer;
        this.stack.exitElement(this, flags, prevStyle);
        // Runs after exitElement has restored the saved style, so this undoes the shift on the
        // restored style.
        if (alignVal == 110) {
            this.style.shiftNoWrap(-1);
        }
    }

    // Render group helper
    private void renderGroup(ParsedNode parent, ParsedNode elem) {
        WmlParser.flushText(this, parent);
        RenderState prevStyle = (RenderState)this.style.copy();
        int flags = this.stack.enterElement(this, elem);
        ComponentGroup prevContainer = this.current;
        flags |= WmlParser.applyTaskAttributes(this, elem);
        this.current = new ListGroup(prevContainer, this.style, elem.getValueAsInt());
        // Text and element children are handled in document order: text is decoded into the
        // buffer, and each element goes through renderChildren as a one-child range, so the
        // ListGroup gets them interleaved.
        for (int i = 0; i < elem.children.length; i++) {
            TextNode child;
            if ((child = elem.children[i]).type == 0) {
                // The split variant is used here, with two true flags, unlike the single-flag call
                // elsewhere.
                Vector results = HtmlUrlCodec.decodeEntityValuesSplit(this.data, this.charset, ((Cell)child).column, ((Cell)child).row, true, true, this);
                int cnt = results.size();
                for (int j = 0; j < cnt; j++) {
                    if (results.elementAt(j) instanceof String) {
                        this.text.append(results.elementAt(j));
                    } else {
                        WmlParser.flushText(this, parent);
                        this.current.addChild(new TextField(
                            (Sprite)results.elementAt(j), this.current, this.style, "", elem.getValueAsInt()
                        ));
                    }
                }
            } else {
                // A range starting at 0 also lets renderChildren wrap that one child in an
                // alignment container.
                this.renderChildren(elem, i, i + 1);
            }
        }
        WmlParser.flushText(this, elem);
        prevContainer.addChild(this.current);
        this.current = prevContainer;
        this.stack.exitElement(this, flags, prevStyle);
    }

    // Render form element helper
    private void renderFormElement(ParsedNode parent, ParsedNode elem) {
        WmlParser.flushText(this, parent);
        RenderState prevStyle = (RenderState)this.style.copy();
        int flags = this.stack.enterElement(this, elem);
        ComponentGroup prevContainer = this.current;
        flags |= WmlParser.applyTaskAttributes(this, elem);
        this.current = new ButtonGroup(this.current, this.style, elem.getValueAsInt());
        // The key attribute falls back to a second attribute. Its presence decides between a
        // select-group parse and a card parse.
        String keyAttr = elem.getAttributeValue(-375369840);
        if (keyAttr == null) {
            keyAttr = elem.getAttributeValue(655208409);
        }
        if (keyAttr != null) {
            // This call passes an int attribute of the parent as its last argument, where other
            // calls pass 0.
            this.stack.parseSelectGroup(this.data, this.charset, this, "", elem, 1, parent.getAttributeInt(1463314727));
        } else {
            this.stack.parseCard(this.data, this.charset, this, new LinkItem(
                this.current, "", this.style, null, elem.getValueAsInt()
            ), elem, false, false);
        }
        prevContainer.addChild(this.current);
        this.current = prevContainer;
        this.stack.exitElement(this, flags, prevStyle);
    }

    // Render smaller text helper
    private void renderSmaller(ParsedNode parent, ParsedNode elem) {
        WmlParser.flushText(this, parent);
        RenderState prevStyle = (RenderState)this.style.copy();
        int flags = this.stack.enterElement(this, elem);
        // The size goes down by one for the contents and comes back up after the children are
        // rendered and flushed.
        this.style.shiftFontSize(-1);
        this.renderNode(elem, true);
        this.style.shiftFontSize(1);
        this.stack.exitElement(this, flags, prevStyle);
    }

    // Builds the pending style sheet from the element's first text node
    private void loadInlineStyleSheet(ParsedNode elem) {
        // Only the first text child is used. An element with no text child leaves pendingResource
        // unchanged.
        for (int i = 0; i < elem.children.length; i++) {
            TextNode child;
            if ((child = elem.children[i]).type == 0) {
                int start = ((Cell)child).column;
                int end = ((Cell)child).row;
                // The sheet is the raw bytes from column up to row. For example, column 10 and row
                // 30 copy 20 bytes, with no charset decoding.
                byte[] sheetData = new byte[end - start];
                System.arraycopy(this.data, start, sheetData, 0, end - start);
                this.pendingResource = new StyleSheet(this.baseUrl, sheetData, this);
                return;
            }
        }
    }

    // Render plain span helper
    private void renderPlainSpan(ParsedNode parent, ParsedNode elem) {
        WmlParser.flushText(this, parent);
        RenderState prevStyle = (RenderState)this.style.copy();
        // The border flag is read from the parent, not from this element. With 1, all borders are
        // set before the row is built, so the LeftAlignedRow takes them from the style.
        int border = parent.getIntAttribute(-1229526847);
        if (border == 1) {
            this.style.borderLeft = 1;
            this.style.borderLeftColor = 1;
            this.style.borderRight = 1;
            this.style.borderRightColor = 1;
            this.style.borderTop = 1;
            this.style.borderTopColor = 1;
            this.style.borderBottom = 1;
        }
        int flags = this.stack.enterElement(this, elem);
        ComponentGroup prevContainer = this.current;
        flags |= WmlParser.applyTaskAttributes(this, elem);
        this.current = new LeftAlignedRow(prevContainer, this.style, elem.getValueAsInt());
        // After the row is built, padBottom is restored and the borders are cleared, so children
        // inside the row do not draw the same borders.
        this.style.padBottom = prevStyle.padBottom;
        this.style.borderLeft = 0;
        this.style.borderLeftColor = 0;
        this.style.borderRight = 0;
        this.style.borderRightColor = 0;
        this.style.borderTop = 0;
        this.style.borderTopColor = 0;
        this.style.borderBottom = 0;
        this.renderNode(elem, true);
        prevContainer.addChild(this.current);
        this.current = prevContainer;
        this.stack.exitElement(this, flags, prevStyle);
    }

    // Render a row of columns
    private void renderColumns(ParsedNode parent, ParsedNode elem) {
        WmlParser.flushText(this, parent);
        RenderState prevStyle = (RenderState)this.style.copy();
        int flags = this.stack.enterElement(this, elem);
        ComponentGroup prevContainer = this.current;
        flags |= WmlParser.applyTaskAttributes(this, elem);
        this.current = new FlowLayoutWidget(this.current, this.style, elem.getValueAsInt());
        // The borders and padding are cleared after the container takes the style, so only the
        // container keeps them and the columns inside start plain.
        this.style.borderLeft = 0;
        this.style.borderLeftColor = GameCanvas.blackColor;
        this.style.borderRight = 0;
        this.style.borderRightColor = GameCanvas.blackColor;
        this.style.borderTop = 0;
        this.style.borderTopColor = GameCanvas.blackColor;
        this.style.borderBottom = 0;
        this.style.padBottom = 0;
        this.renderNode(elem, true);
        // When the columns yield no children, buffered text is dropped instead of being flushed
        // after the empty container.
        if (this.current.childCount() == 0) {
            this.text.setLength(0);
        }
        WmlParser.flushText(this, parent);
        prevContainer.addChild(this.current);
        this.current = prevContainer;
        this.stack.exitElement(this, flags, prevStyle);
    }

    // Render layer helper
    private void renderLayer(ParsedNode parent, ParsedNode elem) {
        WmlParser.flushText(this, parent);
        RenderState prevStyle = (RenderState)this.style.copy();
        int flags = this.stack.enterElement(this, elem);
        ComponentGroup prevContainer = this.current;
        flags |= WmlParser.applyTaskAttributes(this, elem);
        this.current = new StepGroup(this.current, this.style, elem.getValueAsInt());
        // The step is set only when the attribute exists, and is read with getIntAttribute.
        if (elem.getAttributeValue(-1919925585) != null) {
            ((StepGroup)this.current).step = elem.getIntAttribute(-1919925585);
        }
        // Reset after the container is built, as in renderColumns.
        this.style.borderLeft = 0;
        this.style.borderLeftColor = GameCanvas.blackColor;
        this.style.borderRight = 0;
        this.style.borderRightColor = GameCanvas.blackColor;
        this.style.borderTop = 0;
        this.style.borderTopColor = GameCanvas.blackColor;
        this.style.borderBottom = 0;
        this.style.padBottom = 0;
        this.renderNode(elem, true);
        prevContainer.addChild(this.current);
        this.current = prevContainer;
        this.stack.exitElement(this, flags, prevStyle);
    }

    // Render form field helper
    private void renderFormField(ParsedNode parent, ParsedNode elem) {
        WmlParser.flushText(this, parent);
        RenderState prevStyle = (RenderState)this.style.copy();
        int flags = this.stack.enterElement(this, elem);
        ComponentGroup prevContainer = this.current;
        flags |= WmlParser.applyTaskAttributes(this, elem);
        this.current = new SimpleItem(this.current, this.style, elem.getValueAsInt());
        // Same as renderLayer: the step is copied only when the attribute is present.
        if (elem.getAttributeValue(-1919925585) != null) {
            ((SimpleItem)this.current).step = elem.getIntAttribute(-1919925585);
        }
        // Reset after the container is built, as in renderColumns.
        this.style.borderLeft = 0;
        this.style.borderLeftColor = GameCanvas.blackColor;
        this.style.borderRight = 0;
        this.style.borderRightColor = GameCanvas.blackColor;
        this.style.borderTop = 0;
        this.style.borderTopColor = GameCanvas.blackColor;
        this.style.borderBottom = 0;
        this.style.padBottom = 0;
        this.renderNode(elem, true);
        prevContainer.addChild(this.current);
        this.current = prevContainer;
        this.stack.exitElement(this, flags, prevStyle);
    }

    // Render preformatted helper
    private void renderPreformatted(ParsedNode parent, ParsedNode elem) {
        WmlParser.flushText(this, parent);
        RenderState prevStyle = (RenderState)this.style.copy();
        int flags = this.stack.enterElement(this, elem);
        ComponentGroup prevContainer = this.current;
        flags |= WmlParser.applyTaskAttributes(this, elem);
        this.current = new TreeLayout(this.current, this.style, elem.getValueAsInt());
        this.style.shiftBold(1);
        // The contents stay in the buffer, get a closing newline, and are flushed as one run in
        // bold.
        this.renderNode(elem, false);
        this.text.append('\n');
        WmlParser.flushText(this, elem);
        // If the flush produced no child, the remaining buffer becomes a PlainText, so the block
        // is never attached empty.
        if (this.current.childCount() == 0) {
            PlainText link = new PlainText(this.text.toString(), this.current, this.style, 0);
            this.text.setLength(0);
            this.current.addChild(link);
        }
        WmlParser.flushText(this, parent);
        prevContainer.addChild(this.current);
        this.current = prevContainer;
        // The bold shift is undone only after the container is attached, and before exitElement
        // restores the saved style.
        this.style.shiftBold(-1);
        this.stack.exitElement(this, flags, prevStyle);
    }

    // Render button helper
    private void renderButton(ParsedNode parent, ParsedNode elem) {
        // The appended newline is flushed with the preceding text, so the button starts on its own
        // line.
        this.text.append('\n');
        WmlParser.flushText(this, parent);
        RenderState prevStyle = (RenderState)this.style.copy();
        int flags = this.stack.enterElement(this, elem);
        StringBuffer buttonText = new StringBuffer();
        // Text children are collected into buttonText and removed from the element, as in
        // renderSelect. Element children with the line-break hash add a newline to the label.
        for (int i = 0; i < elem.children.length; i++) {
            TextNode child;
            if ((child = elem.children[i]).type == 0) {
                Vector results = HtmlUrlCodec.decodeEntityValues(this.data, this.charset, ((Cell)child).column, ((Cell)child).row, true, this);
                int cnt = results.size();
                for (int j = 0; j < cnt; j++) {
                    if (results.elementAt(j) instanceof String) {
                        buttonText.append(results.elementAt(j));
                    } else {
                        WmlParser.flushText(this, parent);
                        this.current.addChild(new TextField(
                            (Sprite)results.elementAt(j), this.current, this.style, "", elem.getValueAsInt()
                        ));
                    }
                }
                // Remove child at index i
                TextNode[] newChildren = new TextNode[elem.children.length - 1];
                System.arraycopy(elem.children, 0, newChildren, 0, i);
                System.arraycopy(elem.children, i + 1, newChildren, i, elem.children.length - i - 1);
                elem.children = newChildren;
                i--;
            } else if (((ParsedNode)child).nameHash() == 3165155) {
                buttonText.append('\n');
            }
        }
        // The name comes from the first of two attributes present, or is empty, and
        // parseSelectGroup builds the control with it.
        String buttonName = elem.getAttributeValue(3162910);
        if (buttonName == null) {
            buttonName = elem.getAttributeValue(-375369840);
        }
        if (buttonName == null) {
            buttonName = "";
        }
        this.stack.parseSelectGroup(this.data, this.charset, this, buttonName, elem, 1, 0);
        // Only a FormItem at the end of current gets the line end. A non-empty collected label
        // replaces its text, also as the text a reset restores.
        if (this.current.getChild(this.current.childCount() - 1).nodeId == 2) {
            this.current.getChild(this.current.childCount() - 1).setEndsWithNewline(true);
            if (buttonText.length() > 0) {
                ((FormItem)this.current.getChild(this.current.childCount() - 1)).setText(buttonText.toString());
                ((FormItem)this.current.getChild(this.current.childCount() - 1)).stateLabel = buttonText.toString();
            }
        }
        this.stack.exitElement(this, flags, prevStyle);
    }

    // Render underlined helper
    private void renderUnderlined(ParsedNode parent, ParsedNode elem) {
        WmlParser.flushText(this, parent);
        RenderState prevStyle = (RenderState)this.style.copy();
        int flags = this.stack.enterElement(this, elem);
        this.style.shiftUnderline(1);
        // The contents are flushed with elem before the underline is removed, so the element's
        // text is underlined.
        this.renderNode(elem, false);
        WmlParser.flushText(this, elem);
        this.style.shiftUnderline(-1);
        this.stack.exitElement(this, flags, prevStyle);
    }
}
