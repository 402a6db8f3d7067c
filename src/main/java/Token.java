/**
 * A piece of text with two counters, both starting at 0
 */
final class Token {

    /**
     * The token's text
     */
    protected String text;
    protected int index;
    protected int count;

    /**
     * Sole constructor
     *
     * @param text The token's text
     */
    protected Token(String text) {
        // The text is stored as given, including null.
        this.text = text;
        index = 0;
        count = 0;
    }
}
