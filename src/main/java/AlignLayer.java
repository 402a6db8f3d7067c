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
        int startX = ctx.peekX();
        super.layoutText(ctx, g, startX, y);

        // now adjust the position for each element
        adjustPositions(this, startX, y, g, ctx);
    }

    /**
     * Walks the subtree depth first. Nested kind 29 groups are skipped together with their
     * descendants. Other groups restart from their own computed bounds, and leaf elements pass on
     * the caller's x and y.
     */
    private void adjustPositions(LayoutElement element, int x, int y, Graphics g, LayoutContext ctx)
    {
        if(element instanceof ComponentGroup)
        {
            for(int i = 0; i < ((ComponentGroup)element).childCount(); ++i)
            {
                LayoutElement child = null;
                if((child = ((ComponentGroup)element).getChild(i)) instanceof ComponentGroup)
                {
                    // nested groups of kind 29 are left alone
                    if(child.nodeId != 29)
                    {
                        Point pos = child.computeBounds();

                        // groups of kind 1 start at the given y position
                        if(child.nodeId == 1)
                        {
                            pos.y = y;
                        }

                        // groups of kind 2 start at the given y position
                        if(child.nodeId == 2)
                        {
                            pos.y = y;
                        }
                        adjustPositions(child, pos.x, pos.y, g, ctx);
                    }
                }
                else
                {
                    // Non-group children use the caller's x and y unchanged.
                    adjustPositions(child, x, y, g, ctx);
                }
            }
        }
        else
        {
            for(int i = 0; i < element.boxCount; ++i)
            {
                int boxX = element.boxes[i].x;
                Point line = ctx.findRect(boxX, element.boxes[i].y);
                // Boxes for which the context finds no rectangle keep their position.
                if(line == null)
                {
                    continue;
                }
                int lineWidth = line.width;
                if(lineWidth < y)
                {
                    // y is the width here: shift the box by the line's free width
                    element.boxes[i].x = boxX + y - lineWidth;

                    // adjust x according to current shift
                    line.x += element.boxes[i].width;
                }
            }
        }
    }
}
