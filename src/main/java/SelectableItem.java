import javax.microedition.lcdui.Graphics;

/**
 * Children with nodeId 31 get a 20-pixel-wide prefix image in front of them. layoutText indents
 * those lines by the same 20 pixels.
 */
final class SelectableItem extends ComponentGroup {
	
	/** Whether the list numbers its items. */
	protected boolean numbered;
	
	
	protected SelectableItem(ComponentGroup parent, RenderState style, int index, boolean numbered) {
		super(parent, style, index, 24);
		this.numbered = numbered;
	}
	
	/** Insert checkmark image at beginning of line */
	protected final void addChild(LayoutElement element) {
		// A nodeId 31 element must be a Row, or the cast below throws ClassCastException.
		if (element.nodeId == 31) {
			Sprite checkmarkImage;
			// The image is always 20x20. A marginY other than 3, 5 or 6 leaves it blank.
			Graphics g = (checkmarkImage = Sprite.create(20, 20)).getGraphics();

			switch (element.style.marginY) {
			case 3:
				// empty checkbox
				g.drawRect(0, 5, 6, 6);
				break;
			case 5:
				// Replaces the blank sprite, so g still draws into the discarded one.
				checkmarkImage = (Sprite) element.style.data;
				break;
			case 6:
				final String text = (((String) element.style.data) + '.');
				// The text is right-aligned in 20 pixels: text 15 pixels wide starts at x 5.
				GameCanvas.drawTextStyled(g, text, 20 - GameCanvas.stringWidth(text), 0, 3);
				break;
			}

			((Row) element).insertChild(0, new TextField(checkmarkImage, (ComponentGroup) element, element.style, null, element.index));
		}
		
		super.addChild(element);
	}
	
    /** Lay out the children, indenting lines that start with a checkmark */
    protected final void layoutText(LayoutContext ctx, Graphics graphics, int x, int y) {
        clearBoxes();
        for (int i = 0; i < childCount(); ++i) {
            int y2 = y;
            int x2 = x;

            // check for LEFT marker in this node, if we find one we need to indent the line
            if (getChild(i).nodeId == 31) {
                y2 = y - 20;
                ctx.pushX(ctx.peekX() + 20);
            	x2 += 20;
            }
            
            // if we are a text node, we won't have modified our context, so don't offset x by
            // top of the context stack, otherwise, we need to offset the content in our child node
            // so it is laid out in the box being inserted to the line
	        if (getChild(i) instanceof ComponentGroup)	        
	        	getChild(i).layoutText(ctx, graphics, x2, y2);		// don't offset, we have modified context
	        else
	        	getChild(i).layoutText(ctx, graphics, x2, y2 - (ctx.peekX() - x));	// offset it if TOP_LEFT
	        
	        
	        // restore our starting indenting (needed in case child didn't)
	        while(ctx.peekX() > x)
	        		ctx.popX();
        }
    }

}
