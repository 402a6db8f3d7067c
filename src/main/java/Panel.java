/*
 * Lays out a block group: the children start at the cursor's current x, and restoreLine then moves
 * the cursor below their last line and back to that x, so whatever follows begins on a new line.
 */
import javax.microedition.lcdui.Graphics;

final class Panel extends ComponentGroup {
  protected Panel(ComponentGroup parent, RenderState style, int index) {
    super(parent, style, index, 10);
    setEndsWithNewline(true);
  }
  
  protected final void layoutText(LayoutContext view,
                                  Graphics g,
                                  int x,
                                  int width) {
    int startX = view.peekX();
    super.layoutText(view, g, startX, width);
    ComponentGroup.restoreLine(view, startX);
  }
  
}
