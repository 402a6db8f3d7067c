import javax.microedition.lcdui.Graphics;

/**
 * Lays out its children side by side as columns.
 */
final class FlowLayoutWidget extends ComponentGroup {
  protected FlowLayoutWidget(ComponentGroup parent, RenderState style, int nodeId) {
    super(parent, style, nodeId, 26);
  }

  protected final void layoutText(LayoutContext context, Graphics g,
  int leftMargin, int maxWidth)
  {
    int buf1, innerHeight, maxHeight, buf2, buf3, textWidth, columnWidth;
    LayoutElement buf4;
    final int nodesCount = childCount();
    final int baseY = context.peekY();
    maxHeight = 0;

    clearBoxes();
    addBox(context.peekX(), context.peekY(), maxWidth, 0);

    buf3 = 0;
    int step_col_intr = 0; // total column weight of all children
    for (buf2 = 0; buf2 < nodesCount; ++buf2) {
      if(((LayoutElement) getChild(buf2)).nodeId == 27)
        step_col_intr += ((StepGroup) getChild(buf2)).step;  // делитель 
      else step_col_intr++;
    }
    // This also avoids division by zero when there are no children.
    if(step_col_intr == 0)   // счетчик столбцов по умолчанию
      step_col_intr = 1;
    buf2 = leftMargin;
    for (buf1 = 0; buf1 < nodesCount; ++buf1) {

      // reset context
      while (context.peekX() > leftMargin) context.popX();
      while (context.peekY() > baseY) context.popY();

      // push new context
      context.pushX(buf2);
      context.pushY(baseY);

      // column width by weight
      columnWidth = (maxWidth - buf2 + leftMargin) / (step_col_intr - buf3)
             * ((((LayoutElement) getChild(buf1)).nodeId != 27) ? 1
             : ((StepGroup) getChild(buf1)).step);
      // Example: width 300, weights 1, 2, 1 gives 300/4*1 = 75, then 225/3*2 = 150, then 75/1 =
      // 75. Dividing the remaining width lets later columns take up rounding.
      buf3 += (((LayoutElement) getChild(buf1)).nodeId != 27) ? 1
             : ((StepGroup) getChild(buf1)).step;

      // A positive padBottom fixes both the column width and the advance to the next column.
      if(getChild(buf1).style.padBottom > 0)
          columnWidth = getChild(buf1).style.padBottom;

      textWidth = columnWidth - (getChild(buf1) instanceof ComponentGroup ? 0 : context.peekX() - buf2);
      getChild(buf1).layoutText(context, g, buf2, textWidth);
      if(getChild(buf1).style.padBottom > 0)
          buf2 += getChild(buf1).style.padBottom;
      else buf2 += textWidth;

      boolean intraTag = false; // if set, the last rect's height is not counted
      if ((buf4 = getEffectiveElement()) != null) intraTag = buf4.getNodeId();

      // maxHeight tracks the tallest column measured from baseY.
      if ((innerHeight =
          context.peekY() - baseY +
          (intraTag ? 0 : context.getRect(context.rects.size() - 1).height))
          > maxHeight) {
        maxHeight = innerHeight;
      }
    }

    // StepGroup children get the common height so their columns line up.
    for (buf1 = 0; buf1 < nodesCount; ++buf1)
      if(((LayoutElement) getChild(buf1)).nodeId == 27)
          ((StepGroup) getChild(buf1)).boxes[0].height = maxHeight;

    while (context.peekY() > baseY) context.popY();
    // Following content starts below the tallest column.
    context.pushY(context.peekY() + maxHeight);
    while (context.peekX() > leftMargin) context.popX();
    context.addRect(context.peekX(), context.peekY());
  }
}
