/*
 * Shows one document in a viewport that owns a LayoutContext narrowed by the scroll bar width,
 * plus three ScrollBar objects, of which only buttons[0] is positioned and painted. Taps and holds
 * are hit-tested against display.display.document; a tap moves focus to a selectable enclosing
 * link or to the hit element, and a hold goes to selectElement. paintScreen clears the clipped
 * area, lays the document out again only when it is marked changed, paints it, then places the
 * scroll bar at the right. refresh sets the flag that paintScreen checks.
 */
import javax.microedition.lcdui.Graphics;

final class PageView {
  protected BaseScreen display;
  protected final ScrollBar[] buttons;
  protected LayoutContext view;
  
  protected static int fontHeight;
  
  private int colorScheme;
  
  protected PageView(int width, int height, int colorScheme) {
    buttons = new ScrollBar[3];
    buttons[0] = new ScrollBar(this);
    buttons[0].setGeometry(width, 0, height, 0, 0);
    buttons[1] = new ScrollBar(this);
    buttons[2] = new ScrollBar(this);
    GameCanvas.setBackgroundColor(colorScheme);
    this.colorScheme = colorScheme;
    // Layout width leaves room for scrollBarWidth. paintScreen adds it back in the clip.
    view = new LayoutContext(width - GameCanvas.scrollBarWidth, height);
  }
  
  protected final boolean contains(int x, int y) {
    // The x range reaches 7 pixels past the layout width, beyond the right edge of the text area.
    return (x >= view.getLeft()) && (x <= ((view.getWidth() + 7) + view.getLeft())) &&
           (y >= view.getTop()) && (y <= (view.getHeight() + view.getTop()));
  }
  
  protected final void handleTap(int x, int y) {
    final LayoutElement hit;
    LayoutElement item = null;

    // With no frame shown, taps are ignored.
    if (display.display == null) {
      return;
    }
    
    // false lets a selected group that contains the point become the target itself.
    hit = display.display.document.findTarget(x, y, false);
    if (hit == null) {
      return;
    }

    // find the nearest enclosing link
    for (item = hit.parent;
         item != null && ! (item instanceof LinkItem);
         item = item.parent) {
      ;
    }
    
    // A selected enclosing link takes precedence over the hit element; if neither is selected, the
    // earlier focusedElement stays and is made current again.
    if (item != null && item.isSelected()) {
      TSunami.gameCanvas.focusedElement = item;
    } else if (hit.isSelected()) {
      TSunami.gameCanvas.focusedElement = hit;
    }

    if (TSunami.gameCanvas.focusedElement != null) {
      display.display.setCurrentNode(TSunami.gameCanvas.focusedElement);
    }
    
    TSunami.gameCanvas.repaintRegion();
  }
  
  protected final void handleHold(int x, int y) {
    final LayoutElement hit;
    
    if (display.display == null) {
      return;
    }
    hit = display.display.document.findTarget(x, y, true);
    if (hit == null) {
      return;
    }
    display.selectElement(hit, x, y);
  }
  
  protected final void paintScreen(Graphics g) {
    // The clip reaches 3 pixels past each side and adds back the scroll bar width taken off in the
    // constructor.
    GameCanvas.setClipRect(g, view.getLeft() - 3,
                              view.getTop() - 3,
                              view.getWidth() + 6 + GameCanvas.scrollBarWidth,
                              view.getHeight() + 6);
    g.setColor(GameCanvas.defaultColor);
    g.fillRect(0, 0, TSunami.gameCanvas.getViewWidth(), TSunami.gameCanvas.getViewHeight());

    FrameHandler handler = display.display;
    if (handler == null) return;

    GameCanvas.setBackgroundColor(colorScheme);
    // Layout runs only for a changed document; otherwise the boxes from the last layout are
    // painted again.
    if (handler.document.isChanged()) {
      handler.document.layoutTree(view, g, view.getWidth());
    }
     
    handler.document.paintText(g, false);

    // The scroll bar sits at the view's right edge and is sized from the view height, the laid-out
    // content height and depth.
    buttons[0].setGeometry( view.getLeft() + view.getWidth(),
                            view.getTop(),
                            view.getHeight(),
                            view.getCurrentHeight(),
                            view.depth);
    if (! TSunami.gameCanvas.buttonsHidden) {
      buttons[0].paint(g);
    }
  }
  
  /**
   * Marks the shown document as changed, so the next paint lays it out again.
   */
  protected final void refresh(boolean changed) {
    if (display != null && display.display != null && display.display.document != null)
      display.display.document.setChanged(changed);
  }

  static {
    // Reads the font height once at class load; loadFont is public so it can be run again.
    loadFont();
  }
  
  public static void loadFont() {
      fontHeight = GameCanvas.normalFont.getHeight();
  }
}
