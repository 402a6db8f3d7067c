/**
 * Concrete final subclass of StepGroup.
 */
final class SimpleItem extends StepGroup {

    /**
     * Creates a simple group element with the given parameters.
     *
     * @param parent parent container
     * @param style initial render style
     * @param index sequential index within parent
     */
    protected SimpleItem(ComponentGroup parent, RenderState style, int index) {
        // Adds no behavior; layout and events all come from StepGroup.
        super(parent, style, index);
    }
}
