/*
 * Component group built with code 18 that stores the last LinkItem given to onUpdate in area.
 * After the superclass lays out its text, it calls ComponentGroup.restoreLine with the starting x.
 */
import javax.microedition.lcdui.Graphics;

final class FocusPanel extends ComponentGroup {

    protected LinkItem area;

    protected FocusPanel(ComponentGroup cg, RenderState rs, int index) {
        super(cg, rs, index, 18);
    }

    protected final void onUpdate(LinkItem li) {
        area = li;
        super.onUpdate(li);
    }

    protected final void layoutText(LayoutContext ctx, Graphics g, int x, int y) {
        super.layoutText(ctx, g, x, y);
        ComponentGroup.restoreLine(ctx, x);
    }
}
