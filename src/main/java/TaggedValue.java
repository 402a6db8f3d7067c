/**
 * A value with a type code, an optional index and an optional payload object
 */
public final class TaggedValue {
    /**
     * The type code
     */
    protected int code;
    /**
     * The index; -1 if none was given
     */
    private int index;
    /**
     * The attached object
     */
    private Object payload;

    /**
     * Creates a value of type 12 with the given index; the first argument is ignored
     *
     * @param code  Ignored
     * @param index The index
     */
    protected TaggedValue(int code, int index) {
        // Every indexed value has type 12, whatever code is passed.
        this.code = 12;
        this.index = index;
    }

    /**
     * Creates a value of the given type carrying a payload object
     *
     * @param code    The type code
     * @param payload The attached object
     */
    public TaggedValue(int code, Object payload) {
        // The index stays -1 for values carrying a payload.
        this(code);
        this.payload = payload;
    }

    /**
     * Creates a value of the given type without an index
     *
     * @param code The type code
     */
    protected TaggedValue(int code) {
        this.code = code;
        this.index = -1;
    }

    /**
     * Returns the index
     *
     * @return The index, or -1 if none was given
     */
    public final int getIndex() {
        // Only the (int, int) constructor sets an index other than -1.
        return index;
    }

    /**
     * Returns the attached object
     *
     * @return The payload, may be null
     */
    protected final Object getPayload() {
        return this.payload;
    }

    /**
     * Sets the attached object
     *
     * @param newPayload The new payload object
     */
    protected final void setPayload(Object newPayload) {
        this.payload = newPayload;
    }
}
