/*
 * Implements a form control inside a laid-out document tree, with behaviour chosen by an integer
 * type code. It holds a key and a text value. Depending on the code, it edits text inline, toggles
 * a checked state shown by a state image, or draws itself as a framed button image. Its value is
 * mirrored into the owning BrowserScreen's variable store through store and lookup, and into that
 * screen's pending-load list, which the constructor seeds and resolve updates. layoutText calls
 * createWidget once to build the editor child, then calls paintWidget to refresh it before laying
 * out the children. Tag code 12 in resolve is the activation entry point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The node id 2 passed to the superclass is how deselectIn and clearOthers recognise FormItem
 * elements when they walk the tree.
 */
final class FormItem extends ComponentGroup {

    /**
     * Name of the variable this item's value is stored and looked up under in the owning screen.
     */
    protected String key;
    /**
     * Current value; setText empties and refills this buffer rather than replacing it.
     */
    private StringBuffer value;
    /**
     * Behaviour code. The constructor maps 0 and -1168510295 to -318183476, so neither value is
     * ever held here.
     */
    protected int type;
    /**
     * Passed to the editor opened by resolve as the input length limit.
     */
    private int maxLength;
    /**
     * When true, activation adds or removes the value in the stored list through select/deselect,
     * and setText writes nothing to the store.
     */
    private boolean grouped;
    protected boolean checked;
    /**
     * When set, activation first clears the checked flag of another item with the same key through
     * markSelected.
     */
    private boolean resetOnAction;
    protected boolean enabled;
    /**
     * Combined with tag index 10 in resolve, this makes activation also activate the root's first
     * frame.
     */
    protected boolean autoAdvance;

    /** Size hint given by the markup; kept as given. */
    protected int sizeHint;
    protected int extraWidth;
    /**
     * Initial state that ensureFlat restores: "selected"/"not selected" for the two toggle types,
     * otherwise the initial value.
     */
    protected String stateLabel;
    /**
     * Pixel width for text display; -1 means not yet set. buildDisplayText uses it as the width
     * limit and paintWidget copies it into the editor's padBottom.
     */
    private int fixedWidth;
    /**
     * Decimal form of this id is the entry added to or removed from the list under groupKey.
     */
    private int itemId;
    private String groupKey;
    /**
     * Ensures createWidget runs only on the first layoutText call.
     */
    private boolean layoutDone;
    /**
     * Child element that shows the value or the state image; it is null until createWidget builds
     * it, and stays null for types createWidget does not handle.
     */
    protected LayoutElement editor;
    /**
     * 2, 524292 or 0, derived in the constructor from the markup's input-mode string.
     */
    protected int inputMode;
    protected FormItem hiddenField;
    /**
     * Set by reserveWidth so that layoutText does not overwrite the reserved fixedWidth with the
     * available width.
     */
    private boolean measured;
    /**
     * Count of value characters that fit the last time buildDisplayText ran (at least 1). setText
     * stores it as the editor's single line end.
     */
    private int visibleChars = 0;

    /**
     * Returns false for the six codes listed, including the hidden type 1321907563, and true for
     * every other type.
     */
    protected final boolean isFocusable() {
        switch (type) {
            case -375382907:
            case 375843756:
            case 636178966:
            case 865021987:
            case 1321907563:
            case 1416538067:
                return false;
        }
        return true;
    }

    // Fixes the width to the given number of "m" characters
    protected final void reserveWidth(int chars) {
        // measured is set first, so layoutText keeps fixedWidth even if the measurement throws, in
        // which case fixedWidth keeps its previous value.
        measured = true;
        try {
            int charWidth = GameCanvas.stringWidth("m");
            fixedWidth = 0;
            // The width is chars times the width of one "m": 3 chars at 7 px gives 21. Zero or
            // negative chars gives 0.
            while (chars > 0) {
                fixedWidth += charWidth;
                chars--;
            }
        }
        catch (Throwable ignored) {
        }
    }

    /**
     * Resets the item to its initial state. The two toggle types re-apply select or deselect from
     * stateLabel, three types are left untouched, and every other type gets stateLabel back as its
     * text.
     */
    protected final void ensureFlat() {
        switch (type) {
            case -1321305586:
                // The value leaves the stored lists first, so that running this on every card
                // entry does not append it again to what the entry or the constructor stored.
                deselect();
                if (stateLabel.equals("selected"))
                    select();
                else
                    deselect();
                break;
            // Same re-application as above for the other toggle type.
            case -2132285880:
                deselect();
                if (stateLabel.equals("selected"))
                    select();
                else
                    deselect();
                break;
            // These three types keep their current value unchanged.
            case 375843756:
            case 636178966:
            case 865021987:
                break;
            default:
                setText(stateLabel);
                break;
        }
    }

    /**
     * The stored value is passed through the owning screen's variable expansion, and setText then
     * refreshes the editor and re-stores the result.
     */
    protected final void resolveText() {
        super.resolveText();
        setText(((BrowserScreen) getRoot().owner).expandVariables(value.toString(), false));
    }

    public final void setText(String text) {
        value.setLength(0);
        value.append(text);
        // Only non-forced (text) types rebuild their display here. paintWidget ignores its
        // Graphics argument for those types, so passing null works, and the editor's line ends are
        // cut to one entry holding the new visibleChars.
        if (editor != null && !isForced()) {
            paintWidget(null);
            if (editor.lineEnds != null && editor.lineEnds.size() > 0) {
                editor.lineEnds.setSize(1);
                editor.lineEnds.setElementAt(new Integer(visibleChars), 0);
            }
        }
        // Store writes happen only when the owner's menuKind is 1 and the item is not grouped.
        if (getRoot().owner.menuKind != 1 || grouped)
            return;
        // The two toggle types are skipped because select and deselect maintain their lists.
        if (type != -2132285880 && type != -1321305586)
            ((BrowserScreen) getRoot().owner).store(key, value.toString(), true);
    }

    protected final String getCaption() {
        return value.toString();
    }

    /**
     * Builds the string shown for the item. The two text types fit the value into the available
     * width; the label types pad a value or a fallback resource string with spaces.
     */
    private String buildDisplayText() {
        StringBuffer output = new StringBuffer();
        switch (type) {
            case -1414377354:
            case -318183476:
                int maxWidth = getRoot().owner.owner.view.getWidth();
                // A fixed width, once set, replaces the full view width as the limit.
                if (fixedWidth != -1)
                    maxWidth = fixedWidth;
                int renderedWidth = 0;
                int i;
                // Characters are added while the running width stays below the limit. For example,
                // with a limit of 100 and '*' 6 px wide, the 17th character brings the width to
                // 102 and stops the loop, so 16 stars are shown and visibleChars is 16.
                for (i = 0; i < value.length(); i++) {
                    // Type -1414377354 measures and shows '*' for every character; the other text
                    // type measures and shows each real character.
                    renderedWidth += GameCanvas.stringWidth(type == -1414377354 ? "*" : new StringBuffer().append(value.charAt(i)).toString());
                    if (renderedWidth >= maxWidth)
                        break;
                    if (type == -1414377354)
                        output.append('*');
                    else
                        output.append(value.charAt(i));
                }
                // visibleChars never drops below 1, even for an empty value or a first character
                // wider than the limit.
                if (i == 0)
                    i = 1;
                visibleChars = i;
                break;
            // Fixed label from string resource 183, padded with a space on each side; the value is
            // not shown.
            case -375382907:
                output = new StringBuffer(" ");
                output.append(GameCanvas.loadString(183));
                output.append(' ');
                return output.toString();
            // Shows the value, or string resource 13 when the value is empty, padded with spaces.
            // The cases below use resources 14 and 15 the same way.
            case 375843756:
                output = new StringBuffer(" ");
                if (value.length() > 0)
                    output.append(value.toString());
                else
                    output.append(GameCanvas.loadString(13));
                output.append(' ');
                return output.toString();
            case 865021987:
                output = new StringBuffer(" ");
                if (value.length() > 0)
                    output.append(value.toString());
                else
                    output.append(GameCanvas.loadString(14));
                output.append(' ');
                return output.toString();
            // The hidden type never renders text.
            case 1321907563:
                return "";
            case 1416538067:
                output = new StringBuffer(" ");
                if (value.length() > 0)
                    output.append(value.toString());
                else
                    output.append(GameCanvas.loadString(15));
                output.append(' ');
                return output.toString();
        }
        // Types without a case here render an empty string.
        return output.toString();
    }

    protected final String getText() {
        // style.hidden marks the hidden type (set in the constructor), which shows no text.
        if (style.hidden)
            return "";
        return super.getText();
    }

    // Removes this item's value from the ';'-separated lists stored under its keys
    private void deselect() {
        checked = false;
        String current;
        int index;
        if ((current = ((BrowserScreen) getRoot().owner).lookup(key)) != null) {
            String entry;
            // With current "a;b;c" and entry "b", the index is 2, and the two substrings "a" and
            // ";c" join into "a;c". With entry "a", the substrings "" and "b;c" give "b;c". With
            // current "a", the result is "".
            if ((index = (";" + current + ";").indexOf(";" + (entry = value.toString()) + ";", 0)) != -1) {
                StringBuffer newValue = new StringBuffer();
                newValue.append(current.substring(0, index - (index == 0 ? 0 : 1)));
                newValue.append(current.substring(index + (index == 0 && current.length() > entry.length() ? 1 : 0) + entry.length()));
                ((BrowserScreen) getRoot().owner).store(key, newValue.toString(), true);
            }
        }
        // The same removal runs on the group list, using itemId as the entry.
        if (groupKey != null && (current = ((BrowserScreen) getRoot().owner).lookup(groupKey)) != null) {
            String entry;
            if ((index = (";" + current + ";").indexOf(";" + (entry = new StringBuffer().append(itemId).toString()) + ";", 0)) != -1) {
                StringBuffer newValue = new StringBuffer();
                newValue.append(current.substring(0, index - (index == 0 ? 0 : 1)));
                newValue.append(current.substring(index + (index == 0 && current.length() > entry.length() ? 1 : 0) + entry.length()));
                ((BrowserScreen) getRoot().owner).store(groupKey, newValue.toString(), true);
            }
        }
    }

    // Appends this item's value to the ';'-separated lists stored under its keys
    private void select() {
        checked = true;
        StringBuffer values = new StringBuffer();
        values.append(((BrowserScreen) getRoot().owner).lookup(key));
        if (values.length() == 0)
            values.append(value.toString());
        else {
            values.append(';');
            values.append(value.toString());
        }
        ((BrowserScreen) getRoot().owner).store(key, values.toString(), true);
        // Items without a group key keep only the key list.
        if (groupKey == null) {
            return;
        }
        // The group list receives itemId in the same way.
        values.setLength(0);
        values.append(((BrowserScreen) getRoot().owner).lookup(groupKey));
        if (values.length() == 0)
            values.append(new StringBuffer().append(itemId).toString());
        else
            values.append(new StringBuffer(";").append(itemId).toString());
        ((BrowserScreen) getRoot().owner).store(groupKey, values.toString(), true);
    }

    /**
     * Only tag code 12 (activation) does anything; every path returns an empty string.
     */
    public final Object resolve(TaggedValue tag) {
        switch (tag.code) {
            case 12:
                // Text types open the canvas editor with the current value, maxLength and
                // inputMode.
                if (!isForced()) {
                    String shown = value.toString();
                    // When menuKind is 3 and screenType is 0, the editor starts empty unless the
                    // input mode is 524292.
                    if (getRoot().owner.menuKind == 3 && getRoot().owner.screenType == 0 && inputMode != 524292)
                        shown = "";
                    TSunami.gameCanvas.editFormItem(shown, this, maxLength, inputMode);
                    return "";
                }
                else if (type == -375382907) {
                    TSunami.gameCanvas.openFileBrowser(getRoot().owner.menuKind == 3, 0);
                    return "";
                }
                else {
                    // When menuKind is 3, only the local checked flag changes and nothing is
                    // written to the store.
                    if (getRoot().owner.menuKind == 3) {
                        if (grouped) {
                            if (checked)
                                checked = false;
                            else
                                checked = true;
                        }
                        else if (resetOnAction)
                            markSelected();
                        TSunami.gameCanvas.repaintRegion();
                        return "";
                    }
                    // Grouped items add their value to the stored list or remove it, depending on
                    // the current checked flag.
                    if (grouped) {
                        if (checked)
                            deselect();
                        else
                            select();
                    }
                    else if (getRoot().owner.menuKind == 1) {
                        if (resetOnAction)
                            markSelected();
                        // The two submitting types first blank the hints of competing pending
                        // entries, then forward activation to the result link.
                        switch (type) {
                            case 636178966:
                            case 865021987:
                                clearOthers(getRoot().document);
                                // A Point payload is converted into view coordinates, and for the
                                // first box containing it, key.x and key.y entries are queued as
                                // offsets inside that box. For example, a tap at (50,80) with view
                                // left 10, top 20 and depth 0 becomes (40,60), and a box at
                                // (30,50) gives key.x=10 and key.y=10.
                                if (this.type == 636178966) {
                                    Object payload = tag.getPayload();
                                    if (payload != null) {
                                        try {
                                            Point point = (Point) payload;
                                            point = new Point(point.x - this.getRoot().owner.owner.view.getLeft(), point.y - this.getRoot().owner.owner.view.getTop() + this.getRoot().owner.owner.view.depth, 0, 0);
                                            for (int i = 0; i < this.boxCount; i++) {
                                                if (this.boxes[i].contains(point.x, point.y)) {
                                                    ((BrowserScreen) this.getRoot().owner).addPendingLoad(new TextSpec(new StringBuffer(String.valueOf(this.key)).append(".x").toString(), new StringBuffer().append(point.x - this.boxes[i].x).toString(), ((LinkItem) this.findResult()).url, this.getRoot().value, this.findResult(), true, false));
                                                    ((BrowserScreen) this.getRoot().owner).addPendingLoad(new TextSpec(new StringBuffer(String.valueOf(this.key)).append(".y").toString(), new StringBuffer().append(point.y - this.boxes[i].y).toString(), ((LinkItem) this.findResult()).url, this.getRoot().value, this.findResult(), true, false));
                                                    break;
                                                }
                                            }
                                        }
                                        catch (Throwable ignored) {
                                        }
                                    }
                                }
                                if (this.findResult() != null)
                                    this.findResult().resolve(new TaggedValue(12, tag.getPayload()));
                                return "";
                            // Calls refresh on the element that findById(18, this, true) returns,
                            // and writes nothing to the store.
                            case 375843756:
                                ((ComponentGroup) LayoutElement.findById(18, this, true)).refresh();
                                return "";
                        }
                        ((BrowserScreen) getRoot().owner).store(key, value.toString(), type == -2132285880 || type == -318183476);
                    }
                    getRoot().setCurrentNode(this);
                    TSunami.gameCanvas.repaintRegion();
                    // Tag index 10, combined with autoAdvance and at least one frame, also
                    // activates the root's first frame.
                    if (tag.getIndex() == 10 && getRoot().frameCount > 0 && autoAdvance)
                        getRoot().frames[0].resolve(new TaggedValue(12));
                    return "";
                }
        }
        return "";
    }

    /**
     * Depth-first search that unchecks the first checked FormItem with the same key and stops at
     * that hit; this item itself can be the one found.
     */
    private boolean deselectIn(LayoutElement element) {
        if (element.nodeId == 2 && ((FormItem) element).key.equals(key) && ((FormItem) element).checked) {
            ((FormItem) element).checked = false;
            return true;
        }
        if (element instanceof ComponentGroup) {
            for (int i = 0; i < ((ComponentGroup) element).childCount(); i++)
                if (deselectIn(((ComponentGroup) element).getChild(i)))
                    return true;
            return false;
        }
        return false;
    }

    /**
     * markSelected sets checked after the search, so this item ends up checked even if the search
     * cleared it.
     */
    private final void markSelected() {
        deselectIn(getRoot().document);
        checked = true;
    }

    /**
     * Links the activated source to pending entries that match this key and value and have no
     * action yet, recording the source's url as their hint. This happens only for a non-empty key
     * when menuKind is 1.
     */
    protected final void onUpdate(LinkItem source) {
        if (key == null || key.length() <= 0 || getRoot().owner.menuKind != 1)
            return;
        for (int i = 0; i < ((BrowserScreen) getRoot().owner).pendingCount; i++) {
            TextSpec pending;
            if ((pending = ((BrowserScreen) getRoot().owner).pendingLoads[i]).name.equals(key) && pending.text.equals(value.toString()) && pending.action == null) {
                ((BrowserScreen) getRoot().owner).pendingLoads[i].action = source;
                ((BrowserScreen) getRoot().owner).pendingLoads[i].hint = source.url;
            }
        }
    }

    /**
     * Returns the area of the FocusPanel found with id 18, or null when none is found.
     */
    private LinkItem findResult() {
        LayoutElement result;
        if ((result = LayoutElement.findById(18, this, true)) != null)
            return ((FocusPanel) result).area;
        return null;
    }

    /**
     * Walks the tree. For every other submitting-type item that shares this item's result, the
     * hint is blanked on pending entries under that item's key unless both the key and the text
     * equal this item's.
     */
    private void clearOthers(LayoutElement element) {
        if (getRoot().owner.menuKind != 1)
            return;
        if (element.nodeId == 2 && (((FormItem) element).type == 865021987 || ((FormItem) element).type == 636178966) && ((FormItem) element).findResult() == findResult() && element != this) {
            for (int i = 0; i < ((BrowserScreen) getRoot().owner).pendingCount; i++) {
                if (((BrowserScreen) getRoot().owner).pendingLoads[i].name.equals(((FormItem) element).key) && (!((BrowserScreen) getRoot().owner).pendingLoads[i].text.equals(value.toString()) || !key.equals(((FormItem) element).key)))
                    ((BrowserScreen) getRoot().owner).pendingLoads[i].hint = "";
            }
            // A matching item's own children are not searched.
            return;
        }
        if (element instanceof ComponentGroup)
            for (int i = 0; i < ((ComponentGroup) element).childCount(); i++)
                clearOthers(((ComponentGroup) element).getChild(i));
    }

    /**
     * Adds the width of the current display text to the width the superclass reports.
     */
    protected final int measureWidth(Graphics g) {
        return super.measureWidth(g) + GameCanvas.stringWidth(buildDisplayText());
    }

    /**
     * Three label types, and the editor child of any type, get one fixed colour; every other case
     * uses the superclass colour.
     */
    protected final int resolveColor(boolean focused, LayoutElement element) {
        if (type == 865021987 || type == 1416538067 || type == 375843756) {
            return 12632256;
        }
        if (element == editor)
            return 12632256;
        return super.resolveColor(focused, element);
    }

    /**
     * Builds the editor only once. Text types append a bordered PlainText after the existing
     * children, and the other handled types insert a TextField first, so it precedes any label
     * children.
     */
    protected final void createWidget() {
        if (editor != null)
            return;
        switch (type) {
            case -318183476:
            case -1414377354:
                editor = new PlainText(null, this, style, index);
                editor.style.setBorderStyle(1128449028);
                addChild(editor);
                break;
            case -2132285880:
                editor = new TextField(new Sprite((Image) null, 12, 12), this, style, null, index);
                insertChild(0, editor);
                break;
            case -1321305586:
                editor = new TextField(new Sprite((Image) null, 12, 12), this, style, null, index);
                insertChild(0, editor);
                break;
            // Also adds to the parent a companion text item of type -318183476 that is keyed with
            // a prefix on this key, starts with this value, and has maxLength 255.
            case -375382907:
                hiddenField = new FormItem(parent, style, new StringBuffer("minisoyo_bb_").append(key).toString(), value.toString(), -318183476, true, "255M", 255, false, false, true, 0, false, true, -1, null);
                hiddenField.setEndsWithNewline(true);
                parent.addChild(hiddenField);
                editor = new TextField(null, this, style, null, index);
                insertChild(0, editor);
                break;
            case 375843756:
                editor = new TextField(null, this, style, null, index);
                insertChild(0, editor);
                break;
            case 636178966:
                editor = new TextField(null, this, style, null, index);
                insertChild(0, editor);
                break;
            case 865021987:
                editor = new TextField(null, this, style, null, index);
                insertChild(0, editor);
                break;
            case 1416538067:
                editor = new TextField(null, this, style, null, index);
                insertChild(0, editor);
                break;
            default:
                break;
        }
        if (editor != null)
            editor.setEndsWithNewline(endsWithNewline() && childCount() == 0);
    }

    /**
     * Refreshes the editor's content for the current state. Toggle types swap the state image,
     * text types reset the shown text, and the label types redraw a framed image.
     */
    protected final void paintWidget(Graphics g) {
        String newText;
        switch (type) {
            // The image index is 0 or 1 for grouped items and 2 or 3 for ungrouped ones, moving up
            // by one when checked.
            case -2132285880:
                int stateIdx = 0;
                if (grouped) {
                    if (checked)
                        stateIdx = 1;
                }
                else {
                    stateIdx = 2;
                    if (checked)
                        stateIdx = 3;
                }
                ((TextField) editor).image.image = GameCanvas.stateImages[stateIdx];
                break;
            case -1414377354:
            case -318183476:
                // An empty display text is replaced by a single space, so the editor never
                // receives an empty string.
                if ((newText = buildDisplayText()) == null || newText.length() == 0)
                    newText = " ";
                editor.setTextInternal(newText);
                // fixedWidth is passed on through the editor's padBottom, which layoutText reads
                // as its width.
                editor.style.padBottom = fixedWidth;
                break;
            case -1321305586:
                int index = 0;
                if (checked)
                    index = 1;
                ((TextField) editor).image.image = GameCanvas.stateImages[index];
                break;
            case -375382907:
            case 375843756:
            case 865021987:
            case 1416538067:
                // Font index is 0 to 3: +1 when bold is positive, +2 when italic is positive.
                // The size passed on is fontSize + 12.
                int fontIdx = 0;
                if (style.bold > 0)
                    fontIdx = 1;
                if (style.italic > 0)
                    fontIdx += 2;
                String fontSpec = style.fontFace;
                int fontSize = style.fontSize;
                if (fontIdx > 0 || fontSize != 0 || fontSpec != null)
                    GameCanvas.applyFont(g, fontIdx, fontSize + 12);
                boolean focused = isFocusOwner();
                String text = buildDisplayText();
                // Example: with a 12 px font and alignMode 0, the image is 18 px high; a 40 px
                // label makes it 46 px wide unless padBottom forces a width.
                int textHeight = (GameCanvas.fontHeight() + style.alignMode);
                int totalWidth = GameCanvas.stringWidth(text) + 6;
                if (style.padBottom > 0)
                    totalWidth = style.padBottom;
                int totalHeight = textHeight + 6;
                Sprite fieldImage;
                Graphics ig = (fieldImage = Sprite.create(totalWidth, totalHeight)).getGraphics();
                if (fontIdx > 0 || fontSize != 0 || fontSpec != null)
                    ig.setFont(GameCanvas.fontForSize(fontIdx, fontSize + 12));
                // The outer fill uses the background colour, and the inner fill changes with
                // focus; the lines drawn below form two-pixel edges on the bottom/right and
                // top/left sides.
                ig.setColor(style.backgroundColor);
                ig.fillRect(0, 0, totalWidth, totalHeight);
                if (focused)
                    ig.setColor(8421504);
                else
                    ig.setColor(12632256);
                ig.fillRect(1, 1, totalWidth - 2, totalHeight - 2);
                ig.setColor(0);
                // The text is centred horizontally using the width from g's font; anchor 20 is
                // TOP|LEFT in MIDP Graphics.
                ig.drawString(text, (totalWidth - g.getFont().stringWidth(text)) / 2, (totalHeight - textHeight) / 2, 20);
                ig.setColor(0);
                ig.drawLine(1, totalHeight - 2, totalWidth - 2, totalHeight - 2);
                ig.drawLine(totalWidth - 2, 1, totalWidth - 2, totalHeight - 2);
                ig.setColor(9474192);
                ig.drawLine(2, totalHeight - 3, totalWidth - 4, totalHeight - 3);
                ig.drawLine(totalWidth - 3, 2, totalWidth - 3, totalHeight - 3);
                ig.setColor(9474192);
                ig.drawLine(1, 1, totalWidth - 2, 1);
                ig.drawLine(1, 1, 1, totalHeight - 2);
                ig.setColor(16777215);
                ig.drawLine(2, 2, totalWidth - 4, 2);
                ig.drawLine(2, 2, 2, totalHeight - 4);
                ((TextField) editor).image = fieldImage;
                if (((TextField) editor).image != null)
                    boxes[0].x = ((TextField) editor).image.width;
                break;
            // This type has no image drawn here.
            case 636178966:
                break;
        }
    }

    /**
     * Seven types whose widget is not typed into. setText skips the editor refresh for them, and
     * layoutText does not assign them the available width.
     */
    protected final boolean isForced() {
        switch (type) {
            case -2132285880:
            case -1321305586:
            case -375382907:
            case 375843756:
            case 636178966:
            case 865021987:
            case 1416538067:
                return true;
        }
        return false;
    }

    /**
     * Lays the item out in the context: sets up box 0, indents, refreshes the widget, and then
     * lays out the editor and the other children, wrapping lines as needed.
     */
    protected final void layoutText(LayoutContext ctx, Graphics g, int leftEdge, int rightEdge) {
        // Hidden items take no space.
        if (style.hidden)
            return;
        if (!layoutDone) {
            createWidget();
            layoutDone = true;
        }
        // A reserved width smaller than the available width caps the right edge; padBottom
        // overrides it, and the result is clamped to the context width.
        if (fixedWidth != -1 && fixedWidth < rightEdge && measured)
            rightEdge = fixedWidth;
        if (style.padBottom > 0)
            rightEdge = style.padBottom;
        if (rightEdge > ctx.getWidth())
            rightEdge = ctx.getWidth();
        // Box 0 starts at the current position with zero height; its height is filled in after the
        // children are laid out.
        clearBoxes();
        addBox(ctx.peekX(), ctx.peekY(), rightEdge, 0);
        int top = ctx.peekY();
        // When at the line start, x is pushed by the indent, and both edges shrink by it.
        if (style.scrollA > 0) {
            if (ctx.peekX() == leftEdge)
                ctx.pushX(ctx.peekX() + style.scrollA);
            leftEdge = leftEdge + style.scrollA;
            rightEdge = rightEdge - style.scrollA;
        }
        // Text types without a reserved width take the remaining width: a right edge of 200, x 10
        // and a left edge of 0 give 190.
        if (!isForced() && !measured) {
            fixedWidth = rightEdge - ctx.peekX() - leftEdge;
        }
        // Painting runs before the children are laid out, so the editor carries the current text
        // or image.
        paintWidget(g);
        for (int i = 0; i < childCount(); i++) {
            LayoutElement child;
            if ((child = getChild(i)) == editor) {
                int rbound = rightEdge - ctx.peekX() - leftEdge;
                int leftEdge2 = leftEdge;
                boolean vcenter = false;
                int vTop = 0;
                // Without a forced width, an editor wider than the remaining space wraps to a new
                // line and gets the full right edge as its padBottom.
                if (style.padBottom <= 0 && fixedWidth <= 0) {
                    if (child.measureWidth(g) > rbound) {
                        ComponentGroup.restoreLine(ctx, leftEdge);
                        rbound = rightEdge;
                    }
                    child.style.padBottom = rbound;
                }
                else
                    rbound = rightEdge;
                vTop = ctx.peekY();
                // TextField images shorter than the font are pushed down by half the difference: a
                // 12 px image with a 16 px font moves down 2 px. The offset is popped again
                // afterwards.
                if (vcenter = child.nodeId == 0) {
                    int fh = GameCanvas.fontHeight();
                    if (vcenter = ((TextField) child).image != null && ((TextField) child).image.height < fh)
                        ctx.pushY(ctx.peekY() + (fh - ((TextField) child).image.height) / 2);
                    else
                        ctx.pushY(ctx.peekY());
                }
                // Text wider than the fixed width wraps, and the editor's width becomes the
                // parent's minimum width, or the view width minus the left edge. The bound falls
                // back to the previous one when the chosen value is not positive.
                if (type == -318183476 && fixedWidth > 0) {
                    int skip = parent.getMinWidth();
                    int fontMetric = GameCanvas.stringWidth(child.getText());
                    if (fontMetric > fixedWidth) {
                        ComponentGroup.restoreLine(ctx, leftEdge);
                        child.style.padBottom = (skip > 0 ? skip : getRoot().owner.owner.view.getWidth() - leftEdge);
                    }
                    int bb = rbound;
                    rbound = skip <= 0 ? child.style.padBottom : skip;
                    if (rbound <= 0)
                        rbound = bb;
                }
                child.layoutText(ctx, g, leftEdge2, rbound);
                if (vcenter) {
                    while (ctx.peekY() > vTop)
                        ctx.popY();
                }
            }
            else
                child.layoutText(ctx, g, leftEdge + 2, rightEdge - (getChild(i) instanceof ComponentGroup ? 0 : ctx.peekX() - leftEdge));
        }
        if (childCount() > 0) {
            boolean inline = getEffectiveElement().endsWithNewline();
            // Box 0's height is the vertical extent consumed by the children. One row
            // height is added when the effective element does not end its line.
            boxes[0].height = ctx.peekY() - top + (inline ? 0 : ctx.getRect(ctx.rects.size() - 1).height);
            // An item that ends its line gives text types 2 extra px on the last row, then starts
            // a new line at the left edge.
            if (endsWithNewline()) {
                if (type == -1414377354 || type == -318183476)
                    ctx.getRect(ctx.rects.size() - 1).height += 2;
                ComponentGroup.restoreLine(ctx, leftEdge);
            }
        }
    }

    protected final void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    protected FormItem(ComponentGroup parent, RenderState style, String key, String value, int type, boolean enabled, String inputMode, int maxLength, boolean grouped, boolean checked, boolean autoAdvance, int index, boolean resetOnAction, boolean pendingLoad, int itemId, String groupKey) {
        super(parent, style, index, 2);
        this.key = key;
        // A null value is held as an empty string.
        this.value = new StringBuffer(value == null ? "" : value);
        if (type == -1168510295)
            type = -318183476;
        this.type = (type == 0 ? -318183476 : type);
        // The text types and the hidden type end their line; the hidden type is also flagged
        // hidden and is made not selectable.
        setEndsWithNewline(this.type == -318183476 ||
                this.type == -1414377354 ||
                this.type == 1321907563);
        this.style.hidden = this.type == 1321907563;
        setSelected(!this.style.hidden);
        this.grouped = grouped;
        this.checked = checked;
        fixedWidth = -1;
        if (this.type == -1321305586 || this.type == -2132285880)
            stateLabel = checked ? "selected" : "not selected";
        else
            stateLabel = this.value.toString();
        this.resetOnAction = resetOnAction;
        this.enabled = enabled;
        this.autoAdvance = autoAdvance;
        // "*N" maps to 2 unless displayMode is 3, "BB" maps to 524292, and anything else maps to
        // 0; the string must not be null.
        this.inputMode = inputMode.equals("*N") && GameCanvas.displayMode != 3 ? 2 : inputMode.equals("BB") ? 524292 : 0;
        this.maxLength = maxLength;
        this.groupKey = groupKey;
        this.itemId = itemId;
        // When menuKind is 3, the constructor writes nothing to the store or to the pending list.
        if (getRoot().owner.menuKind == 3)
            return;
        if (this.groupKey != null) {
            // Item id 1 clears the group list, so a group starts from empty.
            if (this.itemId == 1)
                ((BrowserScreen) getRoot().owner).store(this.groupKey, "", true);
            // A checked item merges its id into a matching pending entry (same name, a hint equal
            // to the root name, and a url equal to the root value): text "1" becomes "1;3" for
            // item 3. When no entry matches, a new one is added.
            if (checked) {
                boolean replaced = false;
                for (int i = 0, max = ((BrowserScreen) getRoot().owner).pendingCount; i < max; i++) {
                    TextSpec p;
                    if ((p = ((BrowserScreen) getRoot().owner).pendingLoads[i]).name.equals(this.groupKey) && p.hint.equals(this.getRoot().name) && p.url.equals(this.getRoot().value)) {
                        replaced = true;
                        TextSpec textSpec;
                        (textSpec = p).text = new StringBuffer(String.valueOf(textSpec.text)).append(";").append(this.itemId).toString();
                    }
                }
                if (!replaced)
                    ((BrowserScreen) getRoot().owner).addPendingLoad(new TextSpec(this.groupKey, new StringBuffer().append(this.itemId).toString(), this.getRoot().name, this.getRoot().value, null, true, true));
            }
        }
        if (grouped) {
            // A grouped item whose text starts with "1-" clears the stored key list, and a checked
            // one merges its value the same way; grouped items stop here.
            if (this.getText() != null && (this.getText().startsWith("1-")))
                ((BrowserScreen) this.getRoot().owner).store(key, "", true);
            if (checked) {
                boolean replaced = false;
                for (int i = 0, max = ((BrowserScreen) this.getRoot().owner).pendingCount; i < max; i++) {
                    TextSpec p;
                    if ((p = ((BrowserScreen) this.getRoot().owner).pendingLoads[i]).name.equals(key) && p.hint.equals(this.getRoot().name) && p.url.equals(this.getRoot().value)) {
                        replaced = true;
                        TextSpec textSpec;
                        (textSpec = p).text = new StringBuffer(String.valueOf(textSpec.text)).append(";").append(this.value.toString()).toString();
                    }
                }
                if (!replaced)
                    ((BrowserScreen) this.getRoot().owner).addPendingLoad(new TextSpec(key, this.value.toString(), this.getRoot().name, this.getRoot().value, null, true, true));
            }
            return;
        }
        if (this.getRoot().owner.menuKind == 1) {
            // When pendingLoad is set, a non-empty saved value replaces the value of type
            // -318183476, provided the root is not pending.
            if (pendingLoad) {
                String savedValue = ((BrowserScreen) this.getRoot().owner).lookup(key);
                if (this.value == null || savedValue.length() > 0) {
                    if (this.type == -318183476 && !this.getRoot().pending)
                        this.setText(savedValue);
                }
            }
            boolean callServer;
            // A pending entry is queued for every type except -2132285880 and -375382907; text
            // types are queued only when no id-18 element is found.
            if (callServer = (this.type != -2132285880)) {
                if (this.type == -318183476 || this.type == -1414377354)
                    callServer = (LayoutElement.findById(18, this, true) == null);
                if (this.type == -375382907) {
                    callServer = false;
                }
            }
            if (callServer) {
                ((BrowserScreen) this.getRoot().owner).addPendingLoad(new TextSpec(key, this.value.toString(), this.getRoot().name, this.getRoot().value, null, true, false));
            }
            // Checked toggle items store their value at construction.
            if (checked && (this.type == -2132285880 || this.type == -1321305586)) {
                ((BrowserScreen) this.getRoot().owner).store(key, this.value.toString(), this.type == -2132285880 || this.type == -318183476);
            }
        }
    }
}
