import javax.microedition.lcdui.Graphics;

/**
 * Layout container that places each of its children on its own line.
 */
final class ButtonGroup extends ComponentGroup {

    /**
     * Creates a new ButtonGroup.
     *
     * @param parent    the parent ComponentGroup in the layout tree
     * @param state     the current rendering state
     * @param index     the element's index, 0 for an automatic one
     */
    protected ButtonGroup(ComponentGroup parent, RenderState state, int index) {
        // Passes kind 22 to ComponentGroup.
        super(parent, state, index, 22);
    }

    /**
     * Overridden to put every child on its own line.
     */
    protected final void layoutText(LayoutContext ctx, Graphics g, int x, int y)
    {
        // set each element on a separate line
        for(int i = 0; i < childCount(); ++i) {
            // Forced on every child each time, overriding whatever the children had set.
            getChild(i).setEndsWithNewline(true);
        }

        super.layoutText(ctx, g, x, y);
        // Restores the line position to x after the children have been laid out.
        ComponentGroup.restoreLine(ctx, x);
    }
}
