/**
 * The element containing the page layout elements.
 */
final class RootElement extends LayoutElement {

    protected RootElement() {
        super(null, null, new RenderState(), 1933358775, 7);
    }

    /**
     * Ignores all resolve messages.
     */
    public final Object resolve(TaggedValue resolver) {
        // Returns null for every message, so a resolve on the root has no effect.
        return null;
    }

}
