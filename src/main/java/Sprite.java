/*
 * Wraps an optional Image together with a width and height. When there is no image, the given size
 * stands in for it. A single Graphics context is created lazily on first use and then shared by
 * getGraphics and drawGuideLine for drawing into the image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
  protected Image   image;
  int height;
  int width;
  private Graphics graphics;

  protected Sprite(Sprite source, int width, int height) {
    this(source == null ? null : source.image, width, height);
  }

  public final void draw(Graphics g, int x, int y) {
    GameCanvas.drawImageSafe(g, x, y, this.image);
  }

  /**
   * When an image is present, its own dimensions override the width and height arguments, which
   * are kept only for a null image; new Sprite(null, 16, 8) reports 16 by 8.
   */
  public Sprite(Image img, int width, int height) {
    this.image = img;
    if (this.image == null) {
      this.width = width;
      this.height = height;
      return;
    }
    this.height = this.image.getHeight();
    this.width = this.image.getWidth();
  }

  protected static final Sprite create(int width, int height) {
    return new Sprite(Image.createImage(width, height), width, height);
  }

  /**
   * The Graphics is created once and reused, so a color or font set by one caller persists into
   * later calls; this requires a non-null image.
   */
  protected final Graphics getGraphics() {
    if (this.graphics == null) {
      this.graphics = this.image.getGraphics();
      this.graphics.setColor(0);
      this.graphics.setFont(GameCanvas.normalFont);
    }
    return this.graphics;
  }

  protected final void drawGuideLine(int startX, int startY, int endX, int endY, int color) {
    if (this.graphics == null) {
      this.graphics = this.image.getGraphics();
      this.graphics.setColor(0);
    }
    // Saves the current color, draws the line in a fixed color, then restores the saved color so
    // the shared Graphics keeps it for other callers.
    color = this.graphics.getColor();
    this.graphics.setColor(8421504);
    this.graphics.drawLine(startX, startY, endX, endY);
    this.graphics.setColor(color);
  }
}
