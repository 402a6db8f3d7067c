/*
 * Draws a horizontal rule. Layout closes the current line, reserves a 5-pixel box starting one
 * pixel lower and indented by tabIndex, then moves the cursor below it and back to x. Painting
 * draws one line per entry of colors, one pixel apart, from the box's left edge to the view width.
 */
import javax.microedition.lcdui.Graphics;

public final class Divider extends LayoutElement {
  private static int[] colors = {  0xb4b4b4,
                                   0xdedede,
                                   0xeeeeee
                                };
  
  protected Divider(ComponentGroup parent, RenderState style) {
    // index and nodeId are both 100; a divider ends its line and is not selectable, so a tap on it
    // alone does not move focus in handleTap.
    super(null, parent, style, 100, 100);
    setEndsWithNewline(true);
    setSelected(false);
  }
  
  protected final void layoutText(LayoutContext view,
                                  Graphics g,
                                  int x,
                                  int width) {
    clearBoxes();
    
    // Opening a rect at the cursor starts a fresh line; extendHeight(5) then gives that line the
    // divider's height, and pushY moves the cursor past it.
    view.addRect(view.peekX(), view.peekY());
    addBox(style.tabIndex + view.peekX(), view.peekY() + 1, TSunami.gameCanvas.getViewWidth(), 5);
    view.extendHeight(5);
    view.pushY(boxes[0].y + view.getRect(view.rects.size() - 1).height);
    while (view.peekX() > x) {
      view.popX();
    }
    // Opens the line rectangle that the content after the divider will use.
    view.addRect(view.peekX(), view.peekY());
  }
  
  protected final void paintText(Graphics g, boolean repaint) {
    // The current colour is saved here and restored after the lines are drawn.
    int savedColor = GameCanvas.resolveColor();
    int startX = boxes[0].x + this.getRoot().owner.owner.view.getLeft();
    int y = boxes[0].y
        + this.getRoot().owner.owner.view.getTop()
        - this.getRoot().owner.owner.view.depth;
    
    for (int i = 0; i < colors.length; ++i) {
      g.setColor(colors[i]);
      g.drawLine(startX, y + i, TSunami.gameCanvas.getViewWidth(), y + i);
    }
    
    g.setColor(savedColor);
  }
}
