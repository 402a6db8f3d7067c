final class Row extends ComponentGroup {
  protected Row(ComponentGroup parent, RenderState style, int nodeId) {
    // Passes 31 as the index, the value findById matches.
    super(parent, style, nodeId, 31);
  }
}
