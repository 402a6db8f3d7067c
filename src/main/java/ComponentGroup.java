/*
 * Holds a tree of child layout elements and runs every tree-wide operation over it by recursion:
 * search, removal, text resolution, layout, painting, text collection and bounds. The child Vector
 * is created lazily, so each walk loops through childCount(), which treats a missing Vector as
 * empty. A pre-order flat list of the subtree is cached in flatCache: ensureFlat builds it on
 * demand, and flatAt discards it once the last index is read. layoutText moves the cursor of the
 * shared LayoutContext and records its own height in boxes[0]. computeBounds merges the child
 * rectangles line by line and pads the width to getMinWidth.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

abstract class ComponentGroup extends LayoutElement {
  /**
   * Null until the first addChild or insertChild, so always read it through childCount() and
   * getChild().
   */
  protected Vector children;
  /**
   * Pre-order list of this group and all its descendants, built by ensureFlat and set back to null
   * by flatAt after it returns the last entry.
   */
  private Vector flatCache;
  
  /**
   * This writes to the RenderState it is given: its background image is cleared and its padBottom
   * is set to 0.
   */
  protected ComponentGroup(ComponentGroup parent, RenderState style, int index, int nodeId) {
    super(null, parent, style,index, nodeId);
    style.backgroundImage = null;
    style.padBottom = (short) 0;
  }
  
  protected void addChild(LayoutElement child) {
    if (children == null) {
      children = new Vector(2);
    }
    
    children.addElement(child);
    
    // The nodeId test runs first, so the FormItem cast only ever applies to kind 2 children; the
    // focusable ones are also handed to the root through addEntry.
    if (child.nodeId == 2 && ((FormItem) child).isFocusable()) {
      getRoot().addEntry(child);
    }
  }
  
  protected void clearChildren() {
    if (children != null) {
      // setSize(0) keeps the Vector and empties it; unlike removeChild, this does not mark the
      // root document as changed.
      children.setSize(0);
    }
  }
  
  protected final int childCount() {
    if (children == null) {
      return 0;
    }
    return children.size();
  }
  
  protected void insertChild(int index, LayoutElement child) {
    if (children == null) {
      children = new Vector(2);
    }
    
    // Vector.insertElementAt throws ArrayIndexOutOfBoundsException when index is greater than
    // size(); unlike addChild, no focus registration happens here.
    children.insertElementAt(child, index);
  }
  
  protected final LayoutElement getChild(int n) {
    // There is no null check, so n must lie in 0..childCount()-1 and at least one child must have
    // been added.
    return (LayoutElement) children.elementAt(n);
  }
  
  protected boolean removeChild(LayoutElement node) {
    // Depth-first search by identity: each direct child is compared, and a group child is searched
    // fully before the next sibling is tried. Only the first match is removed, and that group's
    // root document is marked changed so the next paint lays the page out again.
    for (int i = 0; i < childCount(); ++i) {
      if (getChild(i) == node) {
        children.removeElementAt(i);
        getRoot().document.setChanged(true);
        return true;
      } else if (getChild(i) instanceof ComponentGroup) {
        if (((ComponentGroup) getChild(i)).removeChild(node)) {
          return true;
        }
      }
    }
    
    return false;
  }
  
  protected void resolveText() {
    for (int i = 0; i < childCount(); ++i) {
      getChild(i).resolveText();
    }
  }
  
  protected final LayoutElement findTarget(int x, int y, boolean userAction) {
    LayoutElement child;
    
    // With userAction false, a selected group that contains the point is returned ahead of its
    // children; with true, which handleHold passes, groups are skipped at every level, so only a
    // leaf can come back.
    if (! userAction && hitTest(x, y)) {
      if (isSelected()) {
        return this;
      }
    }
    
    // Children are scanned from last to first, so a later child, which paintText draws over the
    // earlier ones, wins on overlap.
    for (int i = childCount() - 1; i >= 0; --i) {
      if (getChild(i) instanceof ComponentGroup) {
        if ((child = ((ComponentGroup) getChild(i)).findTarget(x, y, userAction)) != null) {
          return child;
        }
      } else if (getChild(i).hitTest(x, y)) {
        return getChild(i);
      }
    }
    
    return null;
  }
  
  /**
   * Matches on the index field, not on nodeId: this group is checked first, then its children in
   * order, recursing into groups; the first match is returned.
   */
  protected final LayoutElement findById(int index) {
    LayoutElement child;
    
    if (this.index == index) {
      return this;
    }
    
    for (int i = 0; i < childCount(); ++i) {
      if (getChild(i) instanceof ComponentGroup) {
        if ((child = ((ComponentGroup) getChild(i)).findById(index)) != null) {
          return child;
        }
      } else if (getChild(i).index == index) {
        return getChild(i);
      }
    }
    
    return null;
  }
  
  /**
   * The first element in pre-order whose isActive() is true becomes the root's current node. A
   * group child is tested itself before its children are.
   */
  protected final boolean removeMarked() {
    for (int i = 0; i < childCount(); ++i) {
      if (getChild(i).isActive()) {
        getRoot().setCurrentNode(getChild(i));
        return true;
      }
      
      if (getChild(i) instanceof ComponentGroup) {
        if (((ComponentGroup) getChild(i)).removeMarked()) {
          return true;
        }
      }
    }
    
    return false;
  }
  
  protected final LayoutElement getEffectiveElement() {
    int i;
    
    // Example: children [text, emptyPanel, null] skip the null and the empty panel and return
    // text.getEffectiveElement(). A non-empty group whose result is null passes that null up
    // without trying earlier siblings.
    if (childCount() == 0) {
      return null;
    }
    
    // skip trailing empty slots and empty groups
    for (i = childCount() - 1; i >= 0
           && (   (getChild(i) == null)
               || (    getChild(i) instanceof ComponentGroup
                   && ((ComponentGroup) getChild(i)).childCount() == 0)); --i) {
      ;
    }
    
    if (i < 0) {
      return null;
    }
    
    return getChild(i).getEffectiveElement();
  }
  
  private void ensureFlat() {
    if (flatCache == null) {
      flatCache = new Vector();
      flatten(flatCache);
    }
  }
  
  protected final int flatCount() {
    ensureFlat();
    return flatCache.size();
  }
  
  /**
   * Returns null when n is outside 0..size-1. Reading the last index drops the cache, so a caller
   * walking 0..flatCount()-1 gets a list rebuilt from the current tree on its next pass. Example:
   * a 4-entry list, flatAt(3) returns its element and clears flatCache.
   */
  protected final LayoutElement flatAt(int n) {
    LayoutElement result;
    
    ensureFlat();
    
    if (n > flatCache.size() - 1 || n < 0) {
      return null;
    }
    result = (LayoutElement) flatCache.elementAt(n);
    if (n == flatCache.size() - 1) {
      flatCache = null;
    }
    return result;
  }
  
  protected final int indexOfFlat(LayoutElement node) {
    if (node == null) {
      return -1;
    }
    
    // flatCount() rebuilds the list if a flatAt call cleared it, so flatCache is non-null whenever
    // elementAt runs.
    for (int i = 0; i < flatCount(); ++i) {
      if (flatCache.elementAt(i) == node) {
        return i;
      }
    }
    
    return -1;
  }
  
  private void flatten(Vector v) {
    // Example: group A with children [t1, group B[t2]] yields [A, t1, B, t2], because each nested
    // group adds itself before its own children.
    v.addElement(this);
    
    for (int i = 0; i < childCount(); ++i) {
      if (getChild(i) instanceof ComponentGroup) {
        ((ComponentGroup) getChild(i)).flatten(v);
      } else {
        v.addElement(getChild(i));
      }
    }
  }
  
  protected void onUpdate(LinkItem item) {
    for (int i = 0; i < childCount(); ++i) {
      getChild(i).onUpdate(item);
    }
  }
   
  protected final void refresh() {
    for (int i = 0; i < childCount(); ++i) {
      // Kind 2 children are cast to FormItem to rebuild their flat state, and nested groups
      // recurse; because of that recursion, repaintRegion runs once for every group level.
      if (getChild(i).nodeId == 2) {
        ((FormItem) getChild(i)).ensureFlat();
      } else if (getChild(i) instanceof ComponentGroup) {
        ((ComponentGroup) getChild(i)).refresh();
      }
    }
    
    TSunami.gameCanvas.repaintRegion();
  }
  
  protected int measureWidth(Graphics g) {
    int sum = 0;
    
    for (int i = 0; i < childCount(); ++i) {
      // Children are summed as if placed side by side; an empty group measures 0.
      sum += getChild(i).measureWidth(g);
    }
    
    return sum;
  }
  
  protected final void paintBorders(Graphics g) {
    for (int i = 0; i < childCount(); ++i) {
      getChild(i).paintBorders(g);
    }
  }
  
  protected void layoutText(LayoutContext view, Graphics g, int x, int width) {
    int ox,
        startY;
    boolean lastEndsLine = false;
    
    // Clears earlier boxes so that boxes[0] becomes this layout's box, whose height is filled in
    // after the children are placed.
    clearBoxes();
    
    // A nonzero padBottom replaces the width given for this group and its children; getMinWidth
    // reads the same field.
    if (style.padBottom > 0) {
      width = style.padBottom;
    }
    addBox(view.peekX(), view.peekY(), width, 0);
    startY = view.peekY();
    
    // scrollA indents the content. The cursor is pushed only if it sits at the left edge x.
    // Example: x 10, scrollA 8, width 200 lay the children out from x 18 with width 192.
    if (style.scrollA > 0) {
      if (view.peekX() == x) {
        view.pushX(view.peekX() + style.scrollA);
      }
      x += style.scrollA;
      width -= style.scrollA;
    }
    
    for (int i = 0; i < childCount(); ++i) {
      // A leaf gets only the space left on the current line; a group gets the full width and works
      // out its own offset. Example: x 18, cursor at 60, width 192 give a leaf 150.
      ox = (getChild(i) instanceof ComponentGroup) ? 0 : view.peekX() - x;
      getChild(i).layoutText(view, g, x, width - ox);
    }
    
    if (childCount() > 0) {
      LayoutElement child = getEffectiveElement();
      lastEndsLine = (child != null) ? child.endsWithNewline() : false;
      // Height is the drop in y plus the last line's height, unless the last effective element's
      // endsWithNewline() is true. For example, startY 40, cursor 70 and a last line of 12 give 42.
      boxes[0].height = view.peekY()
          - startY
          + ((lastEndsLine) ? 0 : view.getRect(view.rects.size() - 1).height); 
    }
  }
  
  /**
   * Drops the cursor by the height of the last line rectangle, pops X back to x, and opens a new
   * line rectangle only if the old line had height or width. Example: a line of height 14 at y 40
   * moves y to 54.
   */
  protected static void restoreLine(LayoutContext view, int x) {
    int oy;
    Point current;
    
    current = view.getRect(view.rects.size() - 1);
    oy = current.height;
    view.pushY(view.peekY() + oy);
    while (view.peekX() > x) {
      view.popX();
    }
    if (oy > 0 || current.width > 0) {
      view.addRect(view.peekX(), view.peekY());
    }
  }
  
  protected final int getBaseline() {
    // The tallest child baseline wins; with no children, or with all baselines at 0 or below, the
    // result is 0.
    int max = 0;
    
    for (int i = 0; i < childCount(); ++i) {
      if (getChild(i).getBaseline() > max) {
        max = getChild(i).getBaseline();
      }
    }
    
    return max;
  }
  
  protected void paintText(Graphics g, boolean repaint) {
    int savedColor;
    Point bounds;
    
    // hidden set hides this group and all its children.
    if (style.hidden) {
      return;
    }
    
    // The background fill covers the merged bounds from computeBounds, shifted into screen space
    // by the view's left and top minus its depth; all-zero bounds mean nothing is filled.
    if (style.backgroundColor != GameCanvas.defaultColor) {
      savedColor = GameCanvas.setColorReturnOld(g, style.backgroundColor);
      bounds = computeBounds();
      if (   bounds.x != 0
          || bounds.y != 0
          || bounds.width != 0
          || bounds.height != 0) {
        if (    endsWithNewline()
            && ! isFocusOwner() ) {
          // A block that ends a line and is not the focus owner has its fill stretched to the
          // view's right edge.
          bounds.width = getRoot().owner.owner.view.getWidth() - bounds.x;
        }
        GameCanvas.fillRectWithStyle(g,
                        bounds.x + this.getRoot().owner.owner.view.getLeft(),
                        bounds.y + this.getRoot().owner.owner.view.getTop()
                            - this.getRoot().owner.owner.view.depth,
                        bounds.width,
                        bounds.height,
                        0);
      }
      // Restores the colour that was in use before, so that sibling elements draw unaffected.
      GameCanvas.setColorReturnOld(g, savedColor);
    }
    
    if (style.backgroundImage != null) {
      style.backgroundImage.draw(g,
                               boxes[0].x + this.getRoot().owner.owner.view.getLeft(),
                               boxes[0].y + this.getRoot().owner.owner.view.getTop()
                                   - this.getRoot().owner.owner.view.depth);
    }
    for (int i = 0; i < childCount(); ++i) {
      getChild(i).paintText(g, repaint);
    }
    // Decorations are drawn last, over the painted children.
    paintDecorations(g, boxes[0]);
  }
  
  protected final void appendText(StringBuffer buffer, boolean raw) {
    for (int i = 0; i < childCount(); ++i) {
      // Child text is appended in child order, with raw passed on unchanged.
      getChild(i).appendText(buffer, raw);
    }
  }
  
  protected final Point computeBounds() {
    Point bounds,
        child;
    int minWidth;
    boolean process = false;
    
    bounds = new Point(0, 0, 0, 0);
    
    // Kinds 25 to 28 that have been laid out seed the bounds from their own box (x, y, width),
    // with height starting at 0.
    if (    (nodeId == 25 || nodeId == 26 || nodeId == 27 || nodeId == 28)
         && boxes[0] != null) {
      bounds.x = boxes[0].x;
      bounds.y = boxes[0].y;
      bounds.width = boxes[0].width;
      process = true;
    }
      
    for (int i = 0; i < childCount(); ++i) {
      child = getChild(i).computeBounds();
      // Otherwise the first child's x, y and width seed the bounds; that child's height is then
      // added by the merge below.
      if (! process) {
        process = true;
        bounds.x = child.x;
        bounds.y = child.y;
        bounds.width = child.width;
      }
      // Example: bounds (0,40,50,12) and a child at (50,40,30,14) give width 80 and height 14. A
      // child on a lower line adds only its height, leaving x and width as they were.
      if (    ((child.y == bounds.y) && (bounds.x + bounds.width == child.x))) {
        // child continues on the same line
        bounds.width += child.width;
        if (child.height > bounds.height) {
          bounds.height = child.height;
        }
      } else {
        // child starts below the current bounds
        bounds.height += child.height;
      }
    }
    
    // Every kind except 27 is widened to getMinWidth, provided the bounds are not all zero apart
    // from width.
    if (nodeId != 27 && (bounds.x != 0 || bounds.y != 0 || bounds.height != 0)) {
      minWidth = getMinWidth();
      if (bounds.width < minWidth) {
        bounds.width = minWidth;
      }
    }
    
    return bounds;
  }
  
  /**
   * Uses this group's nonzero padBottom, otherwise the nearest ancestor's nonzero value, found by
   * recursion; with neither, the result is 0.
   */
  protected final int getMinWidth() {
    int width;
    
    if ((width = style.padBottom) != 0) {
      return width;
    }
    if (parent != null && (width = parent.getMinWidth()) != 0) {
      return width;
    }
    return 0;
  }

}
