/*
 * Turns key codes into a soft on-screen cursor. Two presses of key 12 within 250 ms show or hide
 * the cursor, or toggle text mode when the canvas has pointer events. While the cursor is visible,
 * movement keys move it, scroll the current view by changing its depth, and make any selectable
 * element under it the current node. Presses of key 12 are deferred through a DelayedAction that
 * the next press cancels; a cursor click comes back to resolve, which focuses and clicks at the
 * stored point. cursorVisible is static, so all instances share it.
 */
import javax.microedition.lcdui.Graphics;

final class TouchHandler implements Resolver {
  private GameCanvas owner;
  private int        cursorX;
  private int        cursorY;
  protected static boolean cursorVisible = false;
  /**
   * Kept so that a following press can cancel the deferred action before it fires.
   */
  protected DelayedAction pendingEffect;
  private long lastTapTime;
  protected int scrollStep = 10;

  public TouchHandler(GameCanvas canvas) {
    this.owner = canvas;
  }

  protected final void hideCursor() {
    if (cursorVisible) {
      cursorVisible = false;
      // Repaints only the 9 by 13 area that paintCursor clips to.
      this.owner.repaint(this.cursorX, this.cursorY, 9, 13);
    }
  }

  protected final boolean handleKey(int keyCode) {
    if (keyCode == 12) {
      if (this.pendingEffect != null) {
        // Any earlier deferred press is cancelled, so the first press of a double press never
        // fires.
        this.pendingEffect.cancelled = true;
        this.pendingEffect = null;
      }
      // two presses within 250 ms count as a double tap
      long now = System.currentTimeMillis();
      boolean isDoubleTap = (now - this.lastTapTime) < 250L;
      this.lastTapTime = now;
      if (isDoubleTap) {
        this.lastTapTime = now;
        if (cursorVisible) {
          hideCursor();
        } else if (this.owner.hasPointerEvents()) {
          this.owner.toggleTextMode();
        } else {
          cursorVisible = true;
          this.cursorX = this.owner.getViewWidth() / 2;
          this.cursorY = this.owner.getViewHeight() / 2;
          this.owner.repaint(this.cursorX, this.cursorY, 9, 13);
        }
        return true;
      }
      if (cursorVisible) {
        this.lastTapTime = now;
      } else if (this.owner.getCurrentScreen().display != null) {
        this.lastTapTime = now;
        this.pendingEffect = new DelayedAction(250,
            new TaggedValue(12, 10),
            this.owner.getCurrentScreen().display);
        return false;
      }
    }
    if (cursorVisible) {
      switch (keyCode) {
        case 2:
        case 3:
          int stepSize = this.scrollStep;
          if (this.owner.isPageScroll(this.cursorY)) {
            // In page-scroll mode the horizontal step is half a page width, at least 1; a
            // 240-pixel view with 2 pages steps 60.
            int col = this.owner.getViewWidth() / this.owner.pageCount;
            stepSize = (col /= 2) == 0 ? 1 : col;
          }
          if (keyCode == 3) {
            this.cursorX -= stepSize;
            if (this.cursorX < 0) {
              this.cursorX = 0;
            }
            break;
          }
          this.cursorX += stepSize;
          // Moving right stops before the scroll bar.
          if (this.cursorX > this.owner.getViewWidth() - GameCanvas.scrollBarWidth) {
            this.cursorX = this.owner.getViewWidth() - GameCanvas.scrollBarWidth;
          }

          break;
        case 12:
          TaggedValue click;
          (click = new TaggedValue(12, 10)).setPayload(new Point(this.cursorX, this.cursorY, 0, 0));
          this.pendingEffect = new DelayedAction(250, click, this);
          return true;
        case 33:
        case 22:
          if (this.owner.getCurrentScreen().display != null) {
            this.owner.getCurrentScreen().display.resolve(new TaggedValue(keyCode == 22 ? 2 : 3));
          }
          break;
        case 17:
          this.cursorY -= this.scrollStep;
          int offset = 0;
          if (this.owner.hasTopBar) {
            offset = this.owner.topBarHeight;
          }
          if (this.cursorY < offset) {
            this.cursorY = offset;
          }
          // Moving into the top third of the view scrolls instead: the cursor step is undone and
          // depth drops by the step, not below 0.
          if (this.cursorY - this.owner.topBarHeight < this.owner.getCurrentScreen().owner.view.getHeight() / 3) {
            LayoutContext layoutContext = this.owner.getCurrentScreen().owner.view;
            int scrollDepth = layoutContext.depth;
            if (scrollDepth != 0) {
              this.cursorY += this.scrollStep;
              int newDepth;
              if ((newDepth = scrollDepth - this.scrollStep) < 0) {
                newDepth = 0;
              }
              this.owner.getCurrentScreen().owner.view.depth = newDepth;
            }
          }
          break;
        case 18:
          this.cursorY += this.scrollStep;
          if (this.cursorY > this.owner.getViewHeight() - this.owner.bottomBarHeight) {
            this.cursorY = this.owner.getViewHeight() - this.owner.bottomBarHeight;
          }
          // Moving below two thirds scrolls down while the document has children and the limit is
          // positive. The limit is content height minus view height, so content 500 and view 300
          // cap depth at 200.
          if (this.cursorY - this.owner.topBarHeight > (this.owner.getCurrentScreen().owner.view.getHeight() << 1) / 3) {
            LayoutContext layoutContext2;
            int scrollDepth = (layoutContext2 = this.owner.getCurrentScreen().owner.view).depth;
            int limit = 0;
            if (this.owner.getCurrentScreen().display != null && this.owner.getCurrentScreen().display.document.childCount() > 0) {
              limit = layoutContext2.getCurrentHeight() - layoutContext2.getHeight();
            }
            if (scrollDepth != limit && limit > 0) {
              this.cursorY -= this.scrollStep;
              int newDepth = scrollDepth + this.scrollStep;
              if (newDepth > limit) {
                newDepth = limit;
              }
              layoutContext2.depth = newDepth;
            }
          }
          break;
      }
      LayoutElement component;
      // After any key while the cursor is visible, a selectable element under it becomes the
      // current node, the canvas is repainted and the key is consumed.
      if (this.owner.getCurrentScreen().display != null && ((component = this.owner.getCurrentScreen().display.document.findTarget(this.cursorX, this.cursorY, false)) != null)
        && component.isSelected()) {
        this.owner.getCurrentScreen().display.setCurrentNode(component);
      }
      this.owner.repaint();
      return true;
    }
    return false;
  }

  protected final void paintCursor(Graphics g) {
    if (cursorVisible) {
      // The clip is narrowed to the cursor image and then restored to the screen.
      GameCanvas.setClipRect(g, this.cursorX, this.cursorY, 9, 13);
      g.drawImage(GameCanvas.cursorImage, this.cursorX, this.cursorY, Graphics.TOP | Graphics.LEFT);
      this.owner.setClipToScreen(g);
    }
  }

  public final Object resolve(TaggedValue value) {
    switch (value.code) {
      case 12:
        Point p;
        // Focus comes before the click at the same point.
        this.owner.focusAt((p = (Point) value.getPayload()).x, p.y, true);
        this.owner.clickAt(p.x, p.y, true);
        return null;
    }
    return null;
  }
}
