/**
 * Layout container of kind 30.
 */
final class PinnedSprite extends ComponentGroup {

    /**
     * Creates a new PinnedSprite group.
     *
     * @param parent    the parent ComponentGroup in the layout tree
     * @param state     the current rendering state
     * @param nodeId    the layout node identifier
     */
    protected PinnedSprite(ComponentGroup parent, RenderState state, int nodeId) {
        // Passes kind 30 to ComponentGroup; this class adds no behaviour of its own.
        super(parent, state, nodeId, 30);
    }
}
