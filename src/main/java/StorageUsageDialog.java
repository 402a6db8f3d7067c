/*
 * A ListMenu without a Save button, one line taller, holding a progress bar for transfer under the
 * wrapped text with a KB count over it. transfer must be assigned before painting, since paintBody
 * reads it.
 */
import javax.microedition.lcdui.Graphics;

public final class StorageUsageDialog extends ListMenu
{
	protected FileTransfer transfer;
	
	protected StorageUsageDialog(String title, String text, boolean withOk, boolean withDownload, boolean withOpen, boolean withCancel, SoftKey softKey, GameCanvas display)
	{
		super(title, text, false, withOk, withDownload, withOpen, withCancel, softKey, display);
		height += display.lineHeight;
		// The superclass centred y for the shorter box, so it is centred again.
		y = (display.getViewHeight() - height) / 2;
	}

	protected final void paintBody(Graphics graphics, int offsetX, int offsetY)
	{
		super.paintBody(graphics, offsetX, offsetY);
		int total = transfer.totalSize;
		int done = transfer.transferred;
		int barX = x + 1;
		// The bar starts one font row below the last text line.
		int barY = y + 4 + (lines.length + 1) * PageView.fontHeight;
		int barWidth = width - 2;
		int barHeight = display.lineHeight;
		graphics.setColor(GameCanvas.palette[26]);
		graphics.drawRect(barX, barY, barWidth - 1, barHeight);
		// A total of -1 leaves only the outline; otherwise the fill is inset one pixel and split
		// at done × barWidth / total, so 30 of 120 over 100 px fills 25.
		if(total != -1)
		{
			barX++;
			barY++;
			barWidth -= 2;
			barHeight--;
			int filled;
			if(total <= 0)
				filled = 0;
			else
				filled = done * barWidth / total;
			if(filled > 0)
				GameCanvas.drawGradientBar(graphics, barX, barY, filled, barHeight + 1, GameCanvas.palette[38], GameCanvas.palette[39]);
			int rest;
			if((rest = barWidth - filled) > 0)
				GameCanvas.drawGradientBar(graphics, barX + filled, barY, barWidth - filled, barHeight + 1, GameCanvas.palette[29], GameCanvas.palette[30]);
			// Up to three shaded columns mark the split, each drawn only where that many unfilled
			// pixels remain.
			if(rest >= 1)
			{
				graphics.setColor(GameCanvas.palette[21]);
				graphics.drawLine(barX + filled, barY, barX + filled, (barY + barHeight) - 1);
			}
			if(rest >= 2)
			{
				graphics.setColor(GameCanvas.palette[22]);
				graphics.drawLine(barX + filled + 1, barY, barX + filled + 1, (barY + barHeight) - 1);
				graphics.drawLine(barX + filled + 1, barY, (barX + barWidth) - 1, barY);
			}
			if(rest >= 3)
			{
				graphics.setColor(GameCanvas.palette[23]);
				graphics.drawLine(barX + filled + 2, barY + 1, barX + filled + 2, (barY + barHeight) - 1);
				graphics.drawLine(barX + filled + 2, barY + 1, (barX + barWidth) - 1, barY + 1);
			}
		}
		graphics.setColor(GameCanvas.palette[28]);
		// Sizes show in whole KB, the total only when positive, so 30720 of 122880 bytes reads
		// 30/120 KB.
		String sizeText = (new StringBuffer()).append(done / 1024).append(total <= 0 ? "" : (new StringBuffer()).append("/").append(total / 1024).toString()).append(" KB").toString();
		int stringWidth = GameCanvas.normalFont.stringWidth(sizeText);
		GameCanvas.drawTextWithFont(graphics, GameCanvas.normalFont, sizeText, barX + (barWidth >> 1) - (stringWidth >> 1), barY + 1, Graphics.TOP | Graphics.LEFT);
	}
}
