/**
 * entries[0..size) is the back stack with the current page on top. entries[size..depth) are the
 * pages forward() can reach. The visited hashes are static and shared by all instances, and each
 * constructor replaces their array.
 */
final class NavigationHistory {

	/** List of history items */
	private Token[] entries;

	/** List of visited links (hashed) */
	private static int[] hashes;

	/** Entries in history array */
	private int size;
	
	/** Number of entries in hashes array */
	private static int hashCount;

	/** Length of forward navigation */
	private int depth;

	protected NavigationHistory() {
		this.entries = new Token[10];
		NavigationHistory.hashes = new int[10];
	}
	
	protected final int getDepth() {
		return this.depth;
	}

	/** Add new entry to history */
	protected final void push(Token token) {
		// if value at current head is equal to token, do nothing
		if (this.size > 0 && this.entries[this.size - 1].text.equals(token.text))
			return;
		
		// if exceed array size, shift over one and decrease size to overwrite last one
		if (this.size >= this.entries.length) {
			// Reached only with size 10, where depth is also 10, so this drops the oldest entry.
			for (int i = 0; i < this.depth - 1; ++i) {
				this.entries[i] = this.entries[i + 1];
			}
			this.entries[this.depth - 1] = null;
			this.size--;
			this.depth--;
		}
		
		// store entry on top of array, drop forward navigation
		this.entries[this.size++] = token;
		// Pushing a new page discards any forward entries.
		this.depth = this.size;

		// now mark as visited so matching anchors are bolded
		int hash = TextUtil.hashString(token.text);
		for (int i = 0; i < NavigationHistory.hashCount; ++i) {
			// don't duplicate hashes
			if (NavigationHistory.hashes[i] == hash)
				return;
		}
		
		// if array is full, get rid of first element
		if (NavigationHistory.hashCount >= NavigationHistory.hashes.length) {
			// Visited hashes are evicted oldest first once 10 are stored.
			for (int i = 0; i < NavigationHistory.hashCount - 1; ++i) {
				NavigationHistory.hashes[i] = NavigationHistory.hashes[i + 1];
			}
			NavigationHistory.hashes[NavigationHistory.hashCount - 1] = 0;
			NavigationHistory.hashCount--;
		}
		
		// push hash onto array and increment hashCount
		NavigationHistory.hashes[NavigationHistory.hashCount] = hash;
		NavigationHistory.hashCount++;
	}
	
	/** Get the url at the specified index */
	protected final String getUrlAt(int i) {
		return this.entries[i].text;
	}

	/** Get the horizontal scroll position from top of history */
	protected final int getCurrentX() {
		// Needs size > 0, or it throws ArrayIndexOutOfBoundsException. Here index holds x and
		// count holds y.
		return this.entries[this.size - 1].index;
	}
	
	/** Get the vertical scroll position from top of history */
	protected final int getCurrentY() {
		return this.entries[this.size - 1].count;
	}
	
	/** Get size of history stack */
	protected final int getSize() {
		return this.size;
	}

	/** Move back one entry in history */
	protected final boolean back() {
		// The entry stays in place, so forward() can return to it, up to depth.
		if (this.size > 0) {
			this.size--;
			return true;
		} else
			// no more history
			return false;
	}

	/** Move forward one entry */
	protected final boolean forward() {
		if (this.size < this.depth) {
			this.size++;
			return true;
		} else
			// no forward navigation
			return false;
	}

	/** Clear history from top back */
	protected final void clear() {
		for (int i = this.size - 1; i >= 0; --i)
			this.entries[i] = null;
		this.size = 0;
		this.depth = 0;
	}

	/** Set vertical scroll position value from top of history */
	protected final void setCurrentY(int y) {
		if (this.size > 0) this.entries[this.size - 1].count = y;
	}
	
	/** Set horizontal scroll position value from top of history */
	protected final void setCurrentX(int x) {
		if (this.size > 0) this.entries[this.size - 1].index = x;
	}

	protected final static boolean wasVisited(String url, String href) {
		// hash value for href
		try {
			// Relative hrefs are resolved first so they hash like the URLs that were pushed. Any
			// exception, such as from a null href, gives false.
			int hashRef = TextUtil.hashString(TextUtil.resolveUrl(url, href));

			for (int i = 0; i < NavigationHistory.hashCount; ++i) {
				// hash comparison
				if (hashRef == NavigationHistory.hashes[i])
					return true;
			}
		} catch (Throwable e) {
			// any failure counts as not visited
		}
		// hash value was not in the array
		return false;
	}

}
