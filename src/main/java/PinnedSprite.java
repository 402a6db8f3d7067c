/**
 * Layout container of kind 30.
 */
final class PinnedSprite extends ComponentGroup {

    /**
     * Creates a new PinnedSprite group.
     *
     * @param parent    the parent ComponentGroup in the layout tree
     * @param state     the current rendering state
     * @param index     the element's index, 0 for an automatic one
     */
    protected PinnedSprite(ComponentGroup parent, RenderState state, int index) {
        // Passes kind 30 to ComponentGroup; this class adds no behaviour of its own.
        super(parent, state, index, 30);
    }
}
