import javax.microedition.lcdui.Graphics;

/**
 * Layout container of kind 27.
 */
class StepGroup extends ComponentGroup {

    protected int step = 1;

    /**
     * Creates a new StepGroup.
     *
     * @param parent    the parent ComponentGroup in the layout tree
     * @param state     the current rendering state
     * @param index     the element's index, 0 for an automatic one
     */
    protected StepGroup(ComponentGroup parent, RenderState state, int index) {
        super(parent, state, index, 27);
    }

    /**
     * Records the current layout position before laying out the children.
     */
    protected final void layoutText(LayoutContext ctx, Graphics g, int x, int y)
    {
        // Recorded before the children are laid out, so the rectangle marks the group's start
        // position.
        ctx.addRect(ctx.peekX(), ctx.peekY());
        super.layoutText(ctx, g, x, y);
    }
}
