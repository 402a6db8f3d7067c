/*
 * A layout element that shows an image in place of text when one is available, and otherwise
 * defers to the inherited text measuring, layout and painting. The image comes from one of three
 * sources: ImageLoader.request at construction, a ready Sprite, or setText, which fetches it
 * synchronously after waiting for other loads. Layout places the image box in the shared
 * LayoutContext and wraps to a new line when it does not fit. paintText draws the image shifted by
 * the view's origin and scroll depth. propagateChange compares consecutive pointer positions to
 * tell a tap from a drag.
 */
import javax.microedition.lcdui.Graphics;

final class TextField extends LayoutElement {
  private String source;
  private String lastSource;
  protected Sprite image;
  boolean   focused;
  private boolean toggled;
  private int     lastDragX;
  private int     lastDragY;

  protected TextField(String source, ComponentGroup group, RenderState style,
      String baseUrl, int index, int width, int height) {
    super(baseUrl, group, style, index, 0);
    setSelected(false);
    this.source = source;
    this.lastSource = this.source;
    // A null or empty source skips the request, so image stays null and the element lays out as
    // text.
    if (this.source == null || this.source.length() <= 0) {
      return;
    }
    ImageLoader.request(source, this, width, height);
  }

  protected TextField(Sprite sprite, ComponentGroup group, RenderState style, String baseUrl, int index) {
    super(baseUrl, group, style, index, 0);
    setSelected(false);
    if (sprite != null) {
      this.image = sprite;
    }
  }

  public final void setText(String text) {
    // Repeating the last text does nothing, which avoids a reload; a null text throws here.
    if (text.equals(this.lastSource)) {
      return;
    }
    // wait until no other image load is in progress
    while (this.loading || ImageLoader.pending > 0) {
      try {
        Thread.sleep(10L);
      } catch (Throwable e) {
      }
    }
    // Set before the source changes, so concurrent callers see a load in progress and wait in the
    // loop above.
    this.loading = true;
    this.source = text;
    this.lastSource = this.source;
    // Empty text clears the image, so the element falls back to text layout.
    if (this.source.length() == 0) {
      this.image = null;
      this.loading = false;
      return;
    }
    try {
      this.image = ImageLoader.fetchImage(getRoot().name, text, this.style.backgroundColor, this.style.textColor, 0, 0);
    } catch (Throwable e) {
      // If the fetch fails, the text goes through setTextInternal instead and image keeps its
      // previous value.
      setTextInternal(text);
    }
    this.loading = false;
  }

  public final Object resolve(TaggedValue value) {
    if (super.resolve(value) != null) {
      return null;
    }
    return null;
  }

  protected final int measureWidth(Graphics g) {
    if (this.image != null) {
      return this.image.width;
    }
    return super.measureWidth(g);
  }

  protected final void propagateChange(int x, int y) {
    if (this.image == null) {
      return;
    }
    // Positions are taken relative to the first box.
    int relX = x - this.boxes[0].x;
    int relY = y - this.boxes[0].y;
    // A stored position of exactly 0,0 is treated as no previous event, so that call always counts
    // as a tap.
    if (this.lastDragX == 0 && this.lastDragY == 0) {
      this.lastDragX = relX;
      this.lastDragY = relY;
    }
    // A tap is an event at the same relative spot as the previous one; any movement only updates
    // the stored position.
    boolean isTap = (relX == this.lastDragX && relY == this.lastDragY);
    this.lastDragX = relX;
    this.lastDragY = relY;
    if (!this.focused) {
      return;
    }
    if (isTap) {
      this.toggled = (!this.toggled);
      TSunami.gameCanvas.repaintRegion();
      return;
    }
  }

  protected final void layoutText(LayoutContext layoutContext, Graphics g, int left, int width) {
    if (this.image != null) {
      clearBoxes();
      int startX = layoutContext.peekX();
      // An image wider than the available width that does not start at the left edge pops back to
      // left and opens a new line below the last rect.
      if (this.image.width > width && startX != left) {
        while (layoutContext.peekX() > left) {
          layoutContext.popX();
        }
        layoutContext.pushY(layoutContext.peekY() + layoutContext.getRect(layoutContext.rects.size() - 1).height);
        layoutContext.addRect(layoutContext.peekX(), layoutContext.peekY());
      }
      // The baseline is the font height capped by the image height; a 10-pixel image under a
      // 14-pixel font gets baseline 10.
      setBaseline(GameCanvas.fontHeight());
      if (this.image.height < getBaseline()) {
        setBaseline(this.image.height);
      }
      int offsetY = 0;
      // Inside an IconAlertScreen, the image is centered against the font height plus alignMode,
      // clamped at 0; font 14, alignMode 0 and image 10 give an offset of 2.
      if ((this.parent instanceof IconAlertScreen) && ((offsetY = (GameCanvas.fontHeight() + this.style.alignMode - this.image.height) / 2) < 0)) {
        offsetY = 0;
      }
      addBox(this.style.tabIndex + layoutContext.peekX(), offsetY + layoutContext.peekY(), this.image.width, this.image.height);
      layoutContext.extendHeight(this.image.height);
      layoutContext.advance(this.image.width);
      boolean mustWrap = endsWithNewline();
      // The element also wraps when the image overruns the layout width.
      if (this.boxes[0].x + this.image.width > layoutContext.getWidth()) {
        mustWrap = true;
      }
      if (mustWrap) {
        layoutContext.pushY(this.boxes[0].y + layoutContext.getRect(layoutContext.rects.size() - 1).height);
        while (layoutContext.peekX() > left) {
          layoutContext.popX();
        }
        layoutContext.addRect(this.boxes[0].x, offsetY + layoutContext.peekY());
        return;
      }
      // Without a wrap, the next element continues just right of the image.
      layoutContext.pushX(this.boxes[0].x + this.image.width);
      return;
    }
    super.layoutText(layoutContext, g, left, width);
  }

  protected final void paintText(Graphics g, boolean visited) {
    if (!isLineVisible(0)) {
      return;
    }
    if (this.image != null) {
      if ((this.parent instanceof FormItem)) {
        FormItem itemContext = (FormItem) this.parent;
        // For these two FormItem types, the widget is painted before the image.
        if ((itemContext.type == -1321305586) || (itemContext.type == -2132285880)) {
          itemContext.paintWidget(g);
        }
      }
      // The screen position adds the view origin and subtracts its scroll depth.
      int x = this.boxes[0].x + getRoot().owner.owner.view.getLeft();
      int y = this.boxes[0].y + getRoot().owner.owner.view.getTop();
      y -= getRoot().owner.owner.view.depth;
      int width = this.image.width;
      int height = this.image.height;
      this.image.draw(g, x, y);
      // With the focus highlight, the image is drawn again over the fill so it stays visible, and
      // an outline is then drawn around it.
      boolean needsFocusHighlight = isFocusOwner() && isForced() && this.style.borderBottomStyle != -375349779;
      if (needsFocusHighlight) {
        GameCanvas.fillRectWithStyle(g, x, y, width, height, 4);
      }
      this.image.draw(g, x, y);
      if (needsFocusHighlight) {
        GameCanvas.drawOutlineRect(g, x, y, width, height, GameCanvas.highContrast ? 548845238 : 813727999);
        return;
      }
    } else {
      super.paintText(g, visited);
    }
  }
}
