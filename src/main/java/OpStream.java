/**
 * List of layout operations that is filled once and read back in order.
 */
final class OpStream
{
    /**
     * Markup data handed to every tokenizer created by this stream.
     */
    private byte[] data;

    /**
     * The stored operations.
     */
    TextNode[] ops = new TextNode[40];

    /**
     * Operations read by {@link #next()}, {@link #rewind()} and {@link #current()}.
     */
    TextNode[] opsSnapshot;

    /**
     * The number of stored operations.
     */
    int opCount;

    /**
     * Whether attribute values without quotes are accepted.
     */
    boolean allowUnquoted;

    /**
     * Read position within {@link #opsSnapshot}.
     */
    private int readIndex = 0;

    protected OpStream(boolean allowUnquoted, byte[] doc)
    {
        // The flag is only stored; the document bytes are shared by every tokenizer this stream
        // creates.
        this(allowUnquoted);
        this.data = doc;
    }

    private OpStream(boolean allowUnquoted)
    {
        this.allowUnquoted = allowUnquoted;
    }

    /**
     * Runs a tokenizer over the markup data for the given argument.
     *
     * @return the tokenizer's result, or null if it failed
     */
    public final String evaluate(String boundary)
    {
        String value = null;

        // Any Throwable, including errors, yields null instead of propagating to the caller.
        try
        {
            MarkupTokenizer parser = new MarkupTokenizer(this.data);
            value = parser.findEncoding(this, boundary);
        }
        catch(Throwable t)
        {
            // give up
        }
        return value;
    }

    public final void addRectOp(int offset, int length, int angle, int borderWidth)
    {
        MarkupTokenizer parser = new MarkupTokenizer(this.data);
        parser.setRange(offset, length, angle, borderWidth);
        push(parser);
    }

    /**
     * The last stored op must be a MarkupTokenizer: an empty stream throws
     * ArrayIndexOutOfBoundsException, and a trailing point op throws ClassCastException.
     */
    public final void updateRectOp(int offset, int length, int angle, int borderWidth)
    {
        ((MarkupTokenizer)this.ops[this.opCount - 1]).addAttribute(offset, length, angle, borderWidth);
    }

    public final void addLineOp(int offset, int length, int angle, int borderWidth)
    {
        MarkupTokenizer parser = new MarkupTokenizer(this.data);
        parser.setRange(offset, length, angle, borderWidth);
        push(parser);
    }

    /**
     * Adds a point operation to the stream.
     *
     * @param x the x position
     * @param y the y position
     */
    public final void addPointOp(int x, int y)
    {
        Cell op = new Cell(x, y);
        push(op);
    }

    /**
     * Capacity grows by 50 each time it is full, for example 40, then 90, then 140.
     */
    private void push(TextNode op)
    {
        // make room for the new op
        if(this.opCount >= this.ops.length)
        {
            TextNode[] oldOps = this.ops;

            this.ops = new TextNode[oldOps.length + 50];
            System.arraycopy(oldOps, 0, this.ops, 0, oldOps.length);
        }
        this.ops[this.opCount++] = op;
    }

    /**
     * Returns the next operation, or null when all operations were read.
     */
    protected final TextNode next()
    {
        // The bound is opCount, so opsSnapshot must hold at least opCount entries before reading
        // starts.
        if(this.readIndex >= this.opCount)
        {
            return null;
        }
        return this.opsSnapshot[this.readIndex++];
    }

    /**
     * Steps the read position back by one.
     */
    protected final void rewind()
    {
        // Valid only after a next() that returned an op; no lower bound is checked.
        --this.readIndex;
    }

    /**
     * Returns the current operation
     */
    protected final TextNode current()
    {
        // Returns the op last handed out by next(); before any next() the index is -1 and this
        // throws.
        return this.opsSnapshot[this.readIndex - 1];
    }
}
