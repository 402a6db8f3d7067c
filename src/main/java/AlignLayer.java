import javax.microedition.lcdui.Graphics;

/**
 * Layout container used for alignment of the contained elements.
 */
final class AlignLayer extends ComponentGroup {

    /**
     * Creates a new AlignLayer group.
     *
     * @param parent    the parent ComponentGroup in the layout tree
     * @param state     the current rendering state
     * @param index     the element's index, 0 for an automatic one
     */
    protected AlignLayer(ComponentGroup parent, RenderState state, int index)
    {
        super(parent, state, index, 29);
    }

    /**
     * Overridden to position each element separately after layout.
     */
    protected final void layoutText(LayoutContext ctx, Graphics g, int x, int y)
    {
        // The x argument is not used; children are laid out from the context's current x.
        int widthXX = ctx.peekX();
        super.layoutText(ctx, g, widthXX, y);

        // now adjust the position for each element
        adjustPositions(this, widthXX, y, g, ctx);
    }

    /**
     * Walks the subtree depth first. Nested kind 29 groups are skipped together with their
     * descendants. Other groups restart from their own computed bounds, and leaf elements pass on
     * the caller's x and y.
     */
    private void adjustPositions(LayoutElement bndgbox, int x, int y, Graphics g, LayoutContext ctx)
    {
        if(bndgbox instanceof ComponentGroup)
        {
            for(int yy = 0; yy < ((ComponentGroup)bndgbox).childCount(); ++yy)
            {
                LayoutElement wd = null;
                if((wd = ((ComponentGroup)bndgbox).getChild(yy)) instanceof ComponentGroup)
                {
                    // nested groups of kind 29 are left alone
                    if(wd.nodeId != 29)
                    {
                        Point pos = wd.computeBounds();

                        // groups of kind 1 start at the given y position
                        if(wd.nodeId == 1)
                        {
                            pos.y = y;
                        }

                        // groups of kind 2 start at the given y position
                        if(wd.nodeId == 2)
                        {
                            pos.y = y;
                        }
                        adjustPositions(wd, pos.x, pos.y, g, ctx);
                    }
                }
                else
                {
                    // Non-group children use the caller's x and y unchanged.
                    adjustPositions(wd, x, y, g, ctx);
                }
            }
        }
        else
        {
            for(int yy = 0; yy < bndgbox.boxCount; ++yy)
            {
                int width = bndgbox.boxes[yy].x;
                Point windowHeight = ctx.findRect(width, bndgbox.boxes[yy].y);
                // Boxes for which the context finds no rectangle keep their position.
                if(windowHeight == null)
                {
                    continue;
                }
                int y0 = windowHeight.width;
                if(y0 < y)
                {
                    // y is the width here: shift the box by the line's free width
                    bndgbox.boxes[yy].x = width + y - y0;

                    // adjust x according to current shift
                    windowHeight.x += bndgbox.boxes[yy].width;
                }
            }
        }
    }
}
