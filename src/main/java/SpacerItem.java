import javax.microedition.lcdui.Graphics;

final class SpacerItem extends ComponentGroup {

	protected SpacerItem(ComponentGroup parent, RenderState style, int index) {
		super(parent, style, index, 17);
	}
	
	/** Need to be sure lines beyond indentation start placed at 0 */
	protected final void layoutText(LayoutContext ctx, Graphics graphics, int x, int y) {
		// Children are laid out first, then the line is restored to start at x.
		super.layoutText(ctx, graphics, x, y);
		ComponentGroup.restoreLine(ctx, x);
	}
}
