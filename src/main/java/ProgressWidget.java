import javax.microedition.lcdui.Graphics;

/**
 * The progress overlay GameCanvas shows while a load runs: a one-line bar at the bottom of the
 * view, filled by the loader's byte counts, with label drawn on it. ActionTimerTask type 16 sets
 * label ("[NN%]" and the loader's stage) and repaints the widget's area.
 */
final class ProgressWidget extends Widget {

    /** The text drawn on the bar. */
    String label;

    /** The load whose progress is shown. */
    CachingHttpLoader loader;

    /**
     * The bar takes three quarters of the view width, centred, one text line plus 4 px high, and
     * sits 4 px above the bottom of the view.
     */
    protected ProgressWidget(CachingHttpLoader loader) {
        this.loader = loader;
        this.label = "";
        width = (TSunami.gameCanvas.getViewWidth() * 3) / 4;
        height = GameCanvas.normalFont.getHeight() + 4;
        x = (TSunami.gameCanvas.getViewWidth() - width) / 2;
        y = TSunami.gameCanvas.getViewHeight() - height - 4;
    }

    /**
     * Outline, then the done part and the rest of the bar in the colours StorageUsageDialog uses,
     * then label centred. With no known total the bar stays empty.
     */
    protected final void paint(Graphics g) {
        int color = g.getColor();
        g.setColor(GameCanvas.palette[26]);
        g.drawRect(x, y, width - 1, height - 1);
        int barX = x + 1;
        int barY = y + 1;
        int barWidth = width - 2;
        int barHeight = height - 2;
        int total = loader.totalBytes;
        int filled = 0;
        if (total > 0) {
            filled = loader.bytesDone * barWidth / total;
        }
        if (filled > 0) {
            GameCanvas.drawGradientBar(g, barX, barY, filled, barHeight, GameCanvas.palette[38], GameCanvas.palette[39]);
        }
        if (barWidth - filled > 0) {
            GameCanvas.drawGradientBar(g, barX + filled, barY, barWidth - filled, barHeight, GameCanvas.palette[29], GameCanvas.palette[30]);
        }
        g.setColor(GameCanvas.palette[28]);
        int textWidth = GameCanvas.normalFont.stringWidth(label);
        GameCanvas.drawTextWithFont(g, GameCanvas.normalFont, label, barX + (barWidth >> 1) - (textWidth >> 1), barY + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
    }
}
