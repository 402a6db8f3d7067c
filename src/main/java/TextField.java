import javax.microedition.lcdui.Graphics;

final class TextField extends LayoutElement {
  private String text2;
  private String lastText;
  protected Sprite image;
  boolean   focused;
  private boolean toggled;
  private int     lastDragX;
  private int     lastDragY;

  protected TextField(String paramString1, ComponentGroup group, RenderState paramStyle,
      String baseUrl, int paramInt1, int paramInt2, int paramInt3) {
    super(baseUrl, group, paramStyle, paramInt1, 0);
    setSelected(false);
    this.text2 = paramString1;
    this.lastText = this.text2;
    // Null or empty text requests no image, so the element renders as plain text.
    if (this.text2 == null || this.text2.length() <= 0) {
      return;
    }
    ImageLoader.request(paramString1, this, paramInt2, paramInt3);
  }

  protected TextField(Sprite paramImage, ComponentGroup group, RenderState paramStyle, String baseUrl, int paramInt) {
    super(baseUrl, group, paramStyle, paramInt, 0);
    setSelected(false);
    if (paramImage != null) {
      this.image = paramImage;
    }
  }

  public final void setText(String text) {
    // Unchanged text returns at once. Null text throws here.
    if (text.equals(this.lastText)) {
      return;
    }
    // wait until no other image load is in progress
    while (this.bevelled || ImageLoader.pending > 0) {
      try {
        Thread.sleep(10L);
      } catch (Throwable e) {
      }
    }
    this.bevelled = true;
    this.text2 = text;
    this.lastText = this.text2;
    // Empty text drops the image, so measuring and painting fall back to text.
    if (this.text2.length() == 0) {
      this.image = null;
      this.bevelled = false;
      return;
    }
    try {
      this.image = ImageLoader.fetchImage(getRoot().name, text, this.style.backgroundColor, this.style.textColor, 0, 0);
    } catch (Throwable e) {
      // If the image cannot be fetched, the field shows the text instead.
      setTextInternal(text);
    }
    this.bevelled = false;
  }

  public final Object resolve(TaggedValue paramTag) {
    if (super.resolve(paramTag) != null) {
      return null;
    }
    return null;
  }

  protected final int measureWidth(Graphics paramGraphics) {
    if (this.image != null) {
      return this.image.width;
    }
    return super.measureWidth(paramGraphics);
  }

  protected final void propagateChange(int paramInt1, int paramInt2) {
    if (this.image == null) {
      return;
    }
    // Positions are relative to the first box. A stored (0,0) is treated as "no previous event",
    // so the next event seeds it and counts as a tap.
    int i = paramInt1 - this.boxes[0].x;
    int j = paramInt2 - this.boxes[0].y;
    if (this.lastDragX == 0 && this.lastDragY == 0) {
      this.lastDragX = i;
      this.lastDragY = j;
    }
    // A tap is an event at the same position as the previous one. It toggles only while focused.
    boolean isTap = (i == this.lastDragX && j == this.lastDragY);
    this.lastDragX = i;
    this.lastDragY = j;
    if (!this.focused) {
      return;
    }
    if (isTap) {
      this.toggled = (!this.toggled);
      TSunami.gameCanvas.repaintRegion();
      return;
    }
  }

  protected final void layoutText(LayoutContext layoutContext, Graphics paramGraphics, int paramInt3, int paramInt4) {
    if (this.image != null) {
      clearBoxes();
      int i = layoutContext.peekX();
      // An image wider than the remaining width wraps to a new line, unless it is already at the
      // line start.
      if (this.image.width > paramInt4 && i != paramInt3) {
        while (layoutContext.peekX() > paramInt3) {
          layoutContext.popX();
        }
        layoutContext.pushY(layoutContext.peekY() + layoutContext.getRect(layoutContext.rects.size() - 1).height);
        layoutContext.addRect(layoutContext.peekX(), layoutContext.peekY());
      }
      setBaseline(GameCanvas.fontHeight());
      if (this.image.height < getBaseline()) {
        setBaseline(this.image.height);
      }
      int m = 0;
      // Inside an IconAlertScreen the image is centred vertically, clamped at 0. For example, font
      // 16, alignMode 4 and image 10 give an offset of 5.
      if ((this.parent instanceof IconAlertScreen) && ((m = (GameCanvas.fontHeight() + this.style.alignMode - this.image.height) / 2) < 0)) {
        m = 0;
      }
      addBox(this.style.tabIndex + layoutContext.peekX(), m + layoutContext.peekY(), this.image.width, this.image.height);
      layoutContext.extendHeight(this.image.height);
      layoutContext.advance(this.image.width);
      boolean mustWrap = endsWithNewline();
      if (this.boxes[0].x + this.image.width > layoutContext.getWidth()) {
        mustWrap = true;
      }
      if (mustWrap) {
        layoutContext.pushY(this.boxes[0].y + layoutContext.getRect(layoutContext.rects.size() - 1).height);
        while (layoutContext.peekX() > paramInt3) {
          layoutContext.popX();
        }
        layoutContext.addRect(this.boxes[0].x, m + layoutContext.peekY());
        return;
      }
      layoutContext.pushX(this.boxes[0].x + this.image.width);
      return;
    }
    super.layoutText(layoutContext, paramGraphics, paramInt3, paramInt4);
  }

  protected final void paintText(Graphics g, boolean visited) {
    if (!isLineVisible(0)) {
      return;
    }
    if (this.image != null) {
      if ((this.parent instanceof FormItem)) {
        FormItem itemContext = (FormItem) this.parent;
        if ((itemContext.type == -1321305586) || (itemContext.type == -2132285880)) {
          itemContext.paintWidget(g);
        }
      }
      // Converts layout coordinates to screen coordinates by adding the viewport origin and
      // subtracting the scroll depth.
      int i = this.boxes[0].x + getRoot().owner.owner.view.getLeft();
      int j = this.boxes[0].y + getRoot().owner.owner.view.getTop();
      j -= getRoot().owner.owner.view.depth;
      int k = this.image.width;
      int m = this.image.height;
      this.image.draw(g, i, j);
      boolean needsFocusHighlight = isFocusOwner() && isForced() && this.style.borderBottomStyle != -375349779;
      if (needsFocusHighlight) {
        GameCanvas.fillRectWithStyle(g, i, j, k, m, 4);
      }
      // The image is drawn again after the highlight fill so it stays on top. The outline is drawn
      // last.
      this.image.draw(g, i, j);
      if (needsFocusHighlight) {
        GameCanvas.drawOutlineRect(g, i, j, k, m, GameCanvas.highContrast ? 548845238 : 813727999);
        return;
      }
    } else {
      super.paintText(g, visited);
    }
  }
}
