/*
 * A component group of kind 20 that lays out from the context's current x, read with peekX in
 * place of the passed x, then calls restoreLine with that x.
 */
import javax.microedition.lcdui.Graphics;

final class RightAlignedRow extends ComponentGroup
{

	protected RightAlignedRow(ComponentGroup group, RenderState style, int index)
	{
		super(group, style, index, 20);
	}

	protected final void layoutText(LayoutContext context, Graphics graphics, int positionX, int positionY)
	{
		int rowStartX = context.peekX();
		super.layoutText(context, graphics, rowStartX, positionY);
		ComponentGroup.restoreLine(context, rowStartX);
	}

}
