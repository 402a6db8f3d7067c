/**
 * Computes a value for a {@link TaggedValue}.
 */
interface Resolver {
    /**
     * Computes the current value of the associated <code>TaggedValue</code>.
     *
     * @param value the TaggedValue to resolve
     * @return the resolved value object
     */
    Object resolve(TaggedValue value);
}
