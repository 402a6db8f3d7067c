import javax.microedition.lcdui.Graphics;

/**
 * Group that shifts the boxes of its descendants against the lines of the
 * layout context.
 */
final class TreeLayout extends ComponentGroup {

	/**
	 * Constructor.
	 */
	protected TreeLayout(ComponentGroup parent, RenderState state, int index) {
		super(parent, state, index, 13);
	}

	protected final void layoutText(LayoutContext ctx, Graphics g, int x, int y) {
		// The x passed in is replaced by the context's current x.
		x = ctx.peekX();
		super.layoutText(ctx, g, x, y);
		layoutChildren(this, x, y, g, ctx);
	}

	private void layoutChildren(LayoutElement elem, int x, int y, Graphics g,
			LayoutContext ctx) {
		if (elem instanceof ComponentGroup) {
			LayoutElement e;
			for (int i = 0; i < ((ComponentGroup) elem).childCount(); i++) {
				if ((e = ((ComponentGroup) elem).getChild(i)) instanceof ComponentGroup) {
					// nested groups of this kind are skipped
					if (e.nodeId != 13) {
						Point p;
						p = ((ComponentGroup) e).computeBounds();
						// Node types 1 and 2 are placed on this group's line y, and type 27 passes
						// its own x down to its children.
						if (e.nodeId == 1) {
							p.y = y;
						}
						if (e.nodeId == 2) {
							p.y = y;
						}
						if (e.nodeId == 27) {
							x = p.x;
						}
						layoutChildren(e, x, p.y, g, ctx);
					}
				} else {
					layoutChildren(e, x, y, g, ctx);
				}
			}
		} else {
			for (int i = 0; i < elem.boxCount; i++) {
				Point p;
				int lineWidth;
				if ((p = ctx.findRect(x, elem.boxes[i].y)) != null) {
					if ((lineWidth = p.width) < y) {
						// y is the width here: a box whose line is narrower moves by half the free
						// width, rounded toward zero: y 20 and line width 13 give +3. layoutDirty
						// marks it for another layout.
						elem.boxes[i].x += ((y - lineWidth) / 2);
						elem.layoutDirty = true;
					}
				}
			}
		}
		// Tests this group's children, not elem's, so it runs at every recursion level once the
		// group has any child.
		if (childCount() > 0) {
			ComponentGroup.restoreLine(ctx, x);
		}
	}
}
