/**
 * Layout container of kind 21.
 */
final class ListGroup extends ComponentGroup {

    /**
     * Creates a new ListGroup.
     *
     * @param parent    the parent ComponentGroup in the layout tree
     * @param state     the current rendering state
     * @param index     the element's index, 0 for an automatic one
     */
    protected ListGroup(ComponentGroup parent, RenderState state, int index) {
        // Passes kind 21 to ComponentGroup; this class adds no behaviour of its own.
        super(parent, state, index, 21);
    }
}
