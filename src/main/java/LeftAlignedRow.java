/*
 * A component group of kind 25 that calls restoreLine with the given x first, then runs the
 * inherited layout from that x.
 */
import javax.microedition.lcdui.Graphics;

final class LeftAlignedRow extends ComponentGroup
{

	protected LeftAlignedRow(ComponentGroup group, RenderState style, int index)
	{
		super(group, style, index, 25);
	}

	protected final void layoutText(LayoutContext context, Graphics graphics, int positionX, int positionY)
	{
		ComponentGroup.restoreLine(context, positionX);
		super.layoutText(context, graphics, positionX, positionY);
	}
}
