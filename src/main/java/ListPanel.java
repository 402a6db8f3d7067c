/*
 * Lays out each child at the panel's origin. A child whose nodeId is 15 is moved 20 right and 20
 * up, with a matching x pushed onto the context. After each child, context x entries above x are
 * popped, which drops that indent.
 */
import javax.microedition.lcdui.Graphics;

final class ListPanel extends ComponentGroup {

    protected ListPanel(ComponentGroup cg, RenderState rs, int index) {
        super(cg, rs, index, 16);
    }

    protected final void layoutText(LayoutContext ctx, Graphics g, int x, int y) {
        clearBoxes();
        for (int i = 0; i < childCount(); i++) {
            int childY = y;
            int childX = x;
            // Spacer children are indented by 20
            if (getChild(i).nodeId == 15) {
                childY = y - 20;
                ctx.pushX(ctx.peekX() + 20);
                childX = x + 20;
            }
            // A non-group child's y is further reduced by any context indent beyond x.
            getChild(i).layoutText(ctx, g, childX, childY - (getChild(i) instanceof ComponentGroup ? 0 : ctx.peekX() - x));
            while (ctx.peekX() > x) {
                ctx.popX();
            }
        }
    }
}
