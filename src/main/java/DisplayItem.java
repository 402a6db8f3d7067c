import javax.microedition.lcdui.Graphics;

/**
 * Root element of a frame's layout tree; relays layout and paint requests and paints the
 * frame's current node on top of its children
 */
final class DisplayItem extends ComponentGroup {
    /**
     * The owner frame of this display item
     */
    private FrameHandler owner;
    /**
     * Set whenever the children change; cleared after a layout pass
     */
    private boolean changed;
    /**
     * Recursive layout check flag, avoids that the document is laid out again while a layout pass is running
     */
    private static boolean layingOut = false;

    /**
     * Sole constructor: Instanciates a display item for the specified owner and style
     *
     * @param owner The owner frame
     * @param style The style of the element
     */
    protected DisplayItem(FrameHandler owner, RenderState style) {
        super(null, style, 0, 11);
        this.owner = owner;
        // New items start marked as changed.
        setChanged(true);
    }

    /**
     * Removes a child and marks the tree as changed
     */
    protected final boolean removeChild(LayoutElement lce) {
        setChanged(true);
        return super.removeChild(lce);
    }

    /**
     * Adds a child and marks the tree as changed
     */
    protected final void addChild(LayoutElement lce) {
        super.addChild(lce);
        setChanged(true);
    }

    /**
     * Removes all children and marks the tree as changed
     */
    protected final void clearChildren() {
        super.clearChildren();
        setChanged(true);
    }

    /**
     * Inserts a child at the given position and marks the tree as changed
     */
    protected final void insertChild(int seq, LayoutElement lce) {
        super.insertChild(seq, lce);
        setChanged(true);
    }

    /**
     * Retrieves the owner frame that holds this displayitem
     *
     * @return The owner frame of this displayitem
     */
    protected final FrameHandler getRoot() {
        return owner;
    }

    /**
     * Sets the new owner frame of this displayitem
     * @param root The new owner frame
     */
    protected final void setRoot(FrameHandler root) {
        this.owner = root;
    }

    /**
     * Returns whether the tree has changed since the last layout pass
     *
     * @return The changed flag
     */
    protected final boolean isChanged() {
        return changed;
    }

    /**
     * Sets the changed flag of this tree
     *
     * @param changed The new flag; true is ignored while a layout pass is running
     */
    protected final void setChanged(boolean changed) {
        // Changes made while a layout pass runs are not recorded, so the flag cleared at the end
        // of the pass stays clear.
        if (changed && layingOut) return;
        this.changed = changed;
    }

    /**
     * Lays out the tree, unless a layout pass is already running
     */
    protected final void layoutTree(LayoutContext context, Graphics graphics, int width) {
        // ignore "repaint" calls done by nodes within a relayout
        if (layingOut) {
            // layingOut is static, so a layout running in any display item skips this one too.
            return;
        }
        layingOut = true;
        context.reset();
        // The image cache is only cleared when no image is pending.
        if (ImageLoader.pending == 0) ImageLoader.clearCache();
        super.layoutText(context, graphics, 0, width);
        // Cleared after the pass; child changes during it were ignored by setChanged.
        setChanged(false);
        layingOut = false;
    }

    /**
     * Paints the background, the children except those with node id 12 or 14, and the current node
     */
    protected final void paintText(Graphics graphics, boolean finalPainting) {
        int defaultColor = GameCanvas.defaultColor;

        // The frame is only filled when the style color differs from black; the previous
        // foreground color is kept for restoring.
        if (style.backgroundColor != GameCanvas.blackColor) {
            defaultColor = GameCanvas.setBackgroundColor(style.backgroundColor);
            GameCanvas.fillRectWithStyle(graphics, owner.owner.owner.view.getLeft(), owner.owner.owner.view.getTop(), owner.owner.owner.view.getWidth() + GameCanvas.scrollBarWidth, owner.owner.owner.view.getHeight(), 4);
        }
        if (style.backgroundImage != null) {
            style.backgroundImage.draw(graphics, owner.owner.owner.view.getLeft(), owner.owner.owner.view.getTop());
        }
        GameCanvas.setColorReturnOld(graphics, style.textColor);
        for (int i = 0; i < childCount(); i++) {
            if (getChild(i).nodeId == 12 || getChild(i).nodeId == 14) continue;
            getChild(i).paintText(graphics, finalPainting);
        }
        LayoutElement active = null;
        // paint the current node on top of the others
        if ((active = owner.getCurrentNode()) != null) {
            active.paintBorders(graphics);
            active.paintText(graphics, true);
        }
        // Restores the foreground color only when it was changed above.
        if (defaultColor != GameCanvas.defaultColor) GameCanvas.setBackgroundColor(defaultColor);
    }
}
