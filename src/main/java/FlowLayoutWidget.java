/*
 * Lays children out side by side in columns, each sharing the width by weight: a nodeId 27 child
 * counts its StepGroup step, any other child counts one. Each column is laid out from the same
 * base Y at its own X. The tallest column sets the StepGroup box heights and how far Y advances.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Lays out its children side by side as columns.
 */
final class FlowLayoutWidget extends ComponentGroup {
  protected FlowLayoutWidget(ComponentGroup parent, RenderState style, int index) {
    super(parent, style, index, 26);
  }

  protected final void layoutText(LayoutContext context, Graphics g,
  int leftMargin, int maxWidth)
  {
    int i, innerHeight, maxHeight, columnX, weightUsed, textWidth, columnWidth;
    LayoutElement last;
    final int nodesCount = childCount();
    final int baseY = context.peekY();
    maxHeight = 0;

    clearBoxes();
    addBox(context.peekX(), context.peekY(), maxWidth, 0);

    weightUsed = 0;
    int totalWeight = 0; // total column weight of all children
    for (i = 0; i < nodesCount; ++i) {
      if(getChild(i).nodeId == 27)
        totalWeight += ((StepGroup) getChild(i)).step;  // divisor
      else totalWeight++;
    }
    if(totalWeight == 0)   // default column count
      totalWeight = 1;
    columnX = leftMargin;
    for (i = 0; i < nodesCount; ++i) {

      // reset context
      while (context.peekX() > leftMargin) context.popX();
      while (context.peekY() > baseY) context.popY();

      // push new context
      context.pushX(columnX);
      context.pushY(baseY);

      // column width by weight
      columnWidth = (maxWidth - columnX + leftMargin) / (totalWeight - weightUsed)
             * ((getChild(i).nodeId != 27) ? 1
             : ((StepGroup) getChild(i)).step);
      // weightUsed grows only after the width is computed, so each column divides the width still
      // free by the weight still unused: maxWidth 100 with three weight-1 columns gives 33, 33,
      // then 34.
      weightUsed += (getChild(i).nodeId != 27) ? 1
             : ((StepGroup) getChild(i)).step;

      // A positive padBottom replaces the weighted width and also sets how far columnX moves.
      if(getChild(i).style.padBottom > 0)
          columnWidth = getChild(i).style.padBottom;

      textWidth = columnWidth - (getChild(i) instanceof ComponentGroup ? 0 : context.peekX() - columnX);
      getChild(i).layoutText(context, g, columnX, textWidth);
      if(getChild(i).style.padBottom > 0)
          columnX += getChild(i).style.padBottom;
      else columnX += textWidth;

      boolean lastEndsLine = false; // if set, the last rect's height is not counted
      if ((last = getEffectiveElement()) != null) lastEndsLine = last.endsWithNewline();

      // Column height is the Y advance plus the last rect's height, unless the effective element
      // ends a line.
      if ((innerHeight =
          context.peekY() - baseY +
          (lastEndsLine ? 0 : context.getRect(context.rects.size() - 1).height))
          > maxHeight) {
        maxHeight = innerHeight;
      }
    }

    for (i = 0; i < nodesCount; ++i)
      if(getChild(i).nodeId == 27)
          ((StepGroup) getChild(i)).boxes[0].height = maxHeight;

    while (context.peekY() > baseY) context.popY();
    context.pushY(context.peekY() + maxHeight);
    while (context.peekX() > leftMargin) context.popX();
    context.addRect(context.peekX(), context.peekY());
  }
}
