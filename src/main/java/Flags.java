/**
 * Holder for three values set only by the constructor.
 */
public final class Flags {
	protected boolean colorOverride; protected int gapX; protected String nodeId;
	public Flags(boolean flag, int x, String id) { colorOverride = flag; gapX = x; nodeId = id; }
}
