/**
 * Child group whose construction passes node id 23 to ComponentGroup.
 */
final class ListRowWidget extends ComponentGroup {
  protected ListRowWidget(ComponentGroup parent, RenderState style, int index) {
    super(parent, style, index, 23);
  }
}
