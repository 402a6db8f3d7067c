/**
 * Only a constructor here; every other member is inherited from ComponentGroup.
 */
final class ListRowWidget extends ComponentGroup {
  protected ListRowWidget(ComponentGroup parent, RenderState style, int nodeId) {
    super(parent, style, nodeId, 23);
  }
}
