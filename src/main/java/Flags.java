/**
 * A page to switch to: its index, an address for it and whether to show it, set only by the
 * constructor.
 */
public final class Flags {
	protected boolean showPage; protected int pageIndex; protected String url;
	public Flags(boolean show, int index, String address) { showPage = show; pageIndex = index; url = address; }
}
