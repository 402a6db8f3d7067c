/*
 * Draws a centred dialog box with a gradient title bar, message text wrapped to the box width and
 * a row of soft-key buttons laid from the right edge leftward. Keys move the selection or, on
 * fire, turn the selected button's label into a choice code for display.finishDialog. A pointer
 * press selects a button and a release on that same button fires it. The index in selected is
 * shared by painting and input, with 0 the rightmost button.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class ListMenu extends Widget
{

	/**
	 * Each flag adds one button in this order. On screens 176 px wide or less, the Save button
	 * widens the box to the view width minus 6 and moves it to x = 3.
	 */
	protected ListMenu(String title, String text, boolean withSave, boolean withOk, boolean withDownload, boolean withOpen, boolean withCancel, SoftKey softKey, GameCanvas canvas)
	{
		// The computed left and top only seed the header constructor; x is recomputed just below
		// from the final width, and y once height is known. With a 240 px view the seed width is
		// 180.
		this(title, (TSunami.gameCanvas.getViewWidth() - (TSunami.gameCanvas.getViewWidth() * 3) / 4) / 2, 
				(TSunami.gameCanvas.getViewHeight() - 49) / 2);
		display = canvas;
		this.softKey = softKey;
		x = (display.getViewWidth() - width) / 2;
		items = new Vector();
		if(withSave)
		{
			if(display.getWidth() <= 176)
			{
				width = TSunami.gameCanvas.getViewWidth() - 6;
				x = 3;
			}
			items.addElement(new SoftKey(display, GameCanvas.loadString(202)));
		}
		if(withOk)
			items.addElement(new SoftKey(display, GameCanvas.loadString(17)));
		if(withDownload)
			items.addElement(new SoftKey(display, GameCanvas.loadString(19)));
		if(withOpen)
			items.addElement(new SoftKey(display, GameCanvas.loadString(20)));
		if(withCancel)
			items.addElement(new SoftKey(display, GameCanvas.loadString(18)));
		// Wrapping uses the final width, after any widening for Save, less 3 px of margin.
		lines = wrapText(text, width - 3);
		// Three font rows are reserved besides the text, plus half a row; two lines in a 16 px
		// font give 5 × 16 + 8 = 88.
		height = (1 + lines.length + 2) * GameCanvas.normalFont.getHeight() + GameCanvas.normalFont.getHeight() / 2;
		y = (display.getViewHeight() - height) / 2;
	}

	protected ListMenu(String header, int left, int top)
	{
		selected = 0;
		x = left;
		y = top;
		if(header == null)
			width = (TSunami.gameCanvas.getViewWidth() * 3) / 4;
		else
		if(TSunami.gameCanvas != null)
			width = GameCanvas.stringWidth(header) + 8;
		// Width is clamped between three quarters of the view and the view less 20; in a 240 px
		// view a title measuring 150 gives 180 and one measuring 230 gives 220.
		if(width < (TSunami.gameCanvas.getViewWidth() * 3) / 4)
			width = (TSunami.gameCanvas.getViewWidth() * 3) / 4;
		if(width >= TSunami.gameCanvas.getViewWidth() - 20)
			width = TSunami.gameCanvas.getViewWidth() - 20;
		height = 63;
		titleText = header;
	}

	protected void paintBody(Graphics graphics, int x, int y)
	{
		int itemY = y + 4;
		int itemX = x + 4;
		graphics.setColor(0);
		graphics.setFont(GameCanvas.normalFont);
		for(int row = 0; row < lines.length; row++)
		{
			// Each line is drawn one font height below its running top, so the first sits a row
			// under y + 4, clear of the title bar.
			GameCanvas.drawTextStyled(graphics, lines[row], itemX, itemY + PageView.fontHeight, 4);
			itemY += PageView.fontHeight;
		}

	}

	public void handleKey(int keycode)
	{
		switch(keycode)
		{
		case Canvas.FIRE:
		case Canvas.KEY_NUM5:
			int choice = -1;
			SoftKey button = (SoftKey)items.elementAt(selected);
			// The choice comes from label text: Save gives 2, strings 19 and 17 give 1, string 20
			// gives 0, and any other button, such as string 18, gives -1.
			if(button.getLabel().equals(GameCanvas.loadString(202)))
				choice = 2;
			else
			if(button.getLabel().equals(GameCanvas.loadString(19)))
				choice = 1;
			else
			if(button.getLabel().equals(GameCanvas.loadString(17)))
				choice = 1;
			else
			if(button.getLabel().equals(GameCanvas.loadString(20)))
				choice = 0;
			display.finishDialog(choice);
			break;

		case Canvas.UP:
		case Canvas.LEFT:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM4:
			// Buttons are painted from the right, so moving left or up raises the index, stopping
			// at the last button.
			selected++;
			if(selected >= items.size())
				selected = items.size() - 1;
			break;

		case Canvas.RIGHT:
		case Canvas.DOWN:
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM8:
			// Moving right or down lowers the index, stopping at 0, the rightmost button.
			selected--;
			if(selected < 0)
				selected = 0;
			break;
		}
		display.repaint();
	}

	protected final void paint(Graphics graphics)
	{
		int color = graphics.getColor();
		if(titleText != null)
		{
			int textWidth = GameCanvas.boldFont.stringWidth(titleText);
			int boxWidth = width;
			String label = titleText;
			if(textWidth > boxWidth)
				label = TextUtil.truncateText(GameCanvas.boldFont, titleText, boxWidth - 6);
			for(int r = 0; r < display.gradientColors.length; r++)
			{
				graphics.setColor(display.gradientColors[r]);
				graphics.drawLine(x, y + r, x + (width - 1), y + r);
			}

			graphics.setColor(0xffffff);
			graphics.setFont(GameCanvas.boldFont);
			GameCanvas.drawTextStyled(graphics, label, x + 4, y, 5);
		}
		paintBody(graphics, x, y);
		int buttonEnd = x + width;
		graphics.setColor(0x707070);
		// The separator pair sits one font height plus 6 above the bottom, and buttons start 3 px
		// below it.
		int h = GameCanvas.normalFont.getHeight() + 6;
		GameCanvas.drawLineStyled(graphics, x + 3, (y + height) - h, (x + width) - 3, (y + height) - h, 0);
		graphics.setColor(0xffffff);
		GameCanvas.drawLineStyled(graphics, x + 3, ((y + height) - h) + 1, (x + width) - 3, ((y + height) - h) + 1, 0);
		// Each button takes its width plus 4, left of the previous one; with the right edge at 210
		// and buttons 40 and 50 wide they land at 166 and 112.
		for(int index = 0; index < items.size(); index++)
		{
			SoftKey button = (SoftKey)items.elementAt(index);
			int itemW = button.width + 4;
			button.setPosition(buttonEnd - itemW, ((y + height) - h) + 3);
			button.paintKey(graphics, selected == index);
			buttonEnd -= itemW;
		}

		graphics.setColor(color);
	}

	public boolean handlePointer(int x, int y)
	{
		for(int i = 0; i < items.size(); i++)
			if(((SoftKey)items.elementAt(i)).containsPoint(x, y))
			{
				selected = i;
				display.repaintRegion();
				return true;
			}

		return false;
	}

	public final void handlePointerRelease(int x, int y)
	{
		// A release fires only on the button the press selected, so releasing elsewhere does
		// nothing.
		for(int i = 0; i < items.size(); i++)
			if(((SoftKey)items.elementAt(i)).containsPoint(x, y) && selected == i)
				handleKey(Canvas.FIRE);

	}

	private static String[] wrapText(String text, int width)
	{
		char charData[] = text.toCharArray();
		int dataLen = charData.length;
		Vector lineVector = new Vector();
		int position = 0;
		// Lines break at a newline or before the first character that would pass width, with no
		// regard for words; with 4 px characters and width 10, abcd gives ab and cd.
		while(position < dataLen) 
		{
			int lineStart = position;
			int lineWidth = 0;
			boolean lineEnd = false;
			// a line ends at a newline or before the character that no longer fits
			for(; position < dataLen && !lineEnd; position++)
			{
				switch(charData[position])
				{
				case '\t':
					charData[position] = ' ';
					break;

				case '\n':
					position--;
					lineEnd = true;
					break;

				default:
					int charW = GameCanvas.charWidth(charData[position]);
					if(lineWidth + charW > width)
					{
						lineEnd = true;
						position--;
						break;
					}
					lineWidth += charW;
					break;
				}
			}

			// A single character wider than width would leave position unmoved, so it goes on a
			// line of its own; an empty line before a newline is kept.
			if(lineStart == position && charData[position] != '\n')
				position++;
			String s = new String(charData, lineStart, position - lineStart);
			lineVector.addElement(s);
			// The newline is consumed but copied into no line.
			if(position < dataLen && charData[position] == '\n')
				position++;
		}
		String lines[] = new String[lineVector.size()];
		lineVector.copyInto(lines);
		return lines;
	}



	protected String titleText;
	protected String lines[];
	protected Vector items;
	protected GameCanvas display;
	protected SoftKey softKey;
	protected int selected;
}
