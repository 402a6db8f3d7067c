final class Row extends ComponentGroup {
  protected Row(ComponentGroup parent, RenderState style, int index) {
    // Passes kind 31, the nodeId SelectableItem looks for.
    super(parent, style, index, 31);
  }
}
