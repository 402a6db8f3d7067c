/*
 * A Command that also paints itself as an on-screen soft key. updateSize derives its size from the
 * label width in the normal font plus padding; setPosition places it, and containsPoint tests
 * touches against that rectangle. paintKey draws the label, and for raised keys it first draws a
 * filled face with a bevel.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class SoftKey extends Command {
	public int width;
	private int height;
	private int x;
	private int y;
	/**
	 * Fixed at 2 by the constructor: updateSize adds twice this to the width and once to the
	 * height.
	 */
	private int padding;
	public boolean highlighted;
	private final GameCanvas owner;
	public int shortcut;
	public boolean accepting;
	public boolean enabled = true;
	private boolean raised = false;

	/**
	 * Raised key with type SCREEN and priority 1, two pixels taller than normal. A later updateSize
	 * drops those two pixels again.
	 */
	public SoftKey(GameCanvas owner, String label) {
		// The raised flag and the extra two pixels are applied after the chained constructor has
		// already run updateSize.
		this(owner, label, Command.SCREEN, 1);
		raised = true;
		height += 2;
	}

	public SoftKey(GameCanvas owner, String label, int priority) {
		this(owner, label, Command.SCREEN, priority);
	}

	public SoftKey(GameCanvas owner, String label, int commandType, int priority) {
		this(owner, label, commandType, priority, 0);
	}
    
	/**
	 * Every constructor ends here; updateSize runs after padding is set, so the size includes it.
	 */
	public SoftKey(GameCanvas owner, String label, int commandType, int priority, int shortcut) {
		super(label, commandType, priority);
		this.owner = owner;
		padding = 2;
		highlighted = false;
		this.shortcut = shortcut;
		updateSize();
	}

	public final void updateSize() {
		// Example: a 30 px label gives a width of 34.
		width = GameCanvas.normalFont.stringWidth(this.getLabel()) + (padding << 1);
		height = GameCanvas.heightOf(GameCanvas.normalFont) + padding;
	}

	public final String getLabel() {
		return super.getLabel();
	}

	public final boolean containsPoint(int touchX, int touchY) {
		// Never hits when the canvas has no current frame or this key is GameCanvas.activeKey;
		// points on the edges count as inside.
		if (owner.getCurrentFrame() == null || this == GameCanvas.activeKey) {
			return false;
		}
		return touchX >= x && touchX <= x + width && touchY >= y
		&& touchY <= y + height;
	}

	protected final void setPosition(int posX, int posY) {
		x = posX;
		y = posY;
	}

	/**
	 * active picks the palette colour for the label, and a disabled key uses a fixed colour
	 * instead. A raised key overwrites the colour while drawing its face and bevel and leaves a
	 * fixed colour set for the label.
	 */
	protected final void paintKey(Graphics g, boolean active) {
		if (active) {
			g.setColor(GameCanvas.palette[0]);
		} else {
			g.setColor(GameCanvas.palette[2]);
		}
		if(!enabled) g.setColor(0x999999);
		String text = this.getLabel();
		// The face fill uses palette entry 22 when active and 23 otherwise; the bevel lines are
		// then drawn in fixed colours along the right and bottom edges and inside the top and left
		// edges.
		if (raised) {
			if(!active) g.setColor(GameCanvas.palette[23]);
			else g.setColor(GameCanvas.palette[22]);
			GameCanvas.fillRectWithStyle(g, x, y, width, height, 0);
			g.setColor(0x909090);

			GameCanvas.drawLineStyled(g, x + width - 2, y + 1, x + width - 2, y
				+ height - 2, 0);
			GameCanvas.drawLineStyled(g, x + 1, y + height - 2, x + width - 2, y
			                + height - 2, 0);
			g.setColor(0x000000);

			GameCanvas.drawLineStyled(g, x, y + height - 1, x + width - 1, y + height - 1,
			                0);
			GameCanvas.drawLineStyled(g, x + width - 1, y, x + width - 1, y + height - 1, 0);
			g.setColor(0xffffff);

			GameCanvas.drawLineStyled(g, x + 1, y + 1, x + 1, y + height - 3, 0);
			GameCanvas.drawLineStyled(g, x + 1, y + 1, x + width - 3, y + 1, 0);
			g.setColor(0x000000);
		}
		// The label moves down 2 px only on raised keys.
		GameCanvas.drawTextWithFont(g, GameCanvas.normalFont, text, x + 2, y + (raised ? 2 : 0), Graphics.TOP | Graphics.LEFT);
	}
}
