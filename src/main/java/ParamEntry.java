/**
 * A name/value pair parsed from "name: value" text and stored in the owner's name and value arrays
 */
final class ParamEntry {

    private CachingHttpLoader owner;
    private int slot;

    /**
     * Sole constructor: parses the given text and appends the name and value to the owner's arrays
     *
     * @param pair  The text to parse; without a ':' the whole text is the name and the value is empty
     * @param owner The loader to store the entry in
     */
    protected ParamEntry(String pair, CachingHttpLoader owner) {
        String name = null, value = null;
        // Split at the first ':', so later colons stay in the value, e.g. "Host: a:80" gives
        // "Host" and "a:80".
        int idx = pair.indexOf(':');
        if (idx == -1) {
            // Without a ':' the name is not trimmed.
            name = pair;
            value = "";
        } else {
            name = pair.substring(0, idx).trim();
            value = pair.substring(idx + 1, pair.length()).trim();
        }
        this.owner = owner;
        // Both arrays grow by one per entry and keep the same length, so slot i of one matches
        // slot i of the other.
        if (owner.pendingNames == null) {
            owner.pendingNames = new String[1];
            owner.pendingValues = new String[1];
        } else {
            String[] oldNames = owner.pendingNames;
            owner.pendingNames = new String[owner.pendingNames.length + 1];
            System.arraycopy(oldNames, 0, owner.pendingNames,0,oldNames.length);
            String[] oldValues = owner.pendingValues;
            owner.pendingValues = new String[owner.pendingValues.length + 1];
            System.arraycopy(oldValues, 0, owner.pendingValues,0,oldValues.length);
        }
        owner.pendingNames[owner.pendingNames.length-1] = name;
        owner.pendingValues[owner.pendingValues.length-1] = value;
        // The slot is fixed; getName and getValue read the owner's current arrays.
        slot = owner.pendingNames.length -1;
    }

    /**
     * Returns the entry's name
     * 
     * @return The name
     */
    protected final String getName() {
        return owner.pendingNames[slot]; 
    }

    /**
     * Returns the entry's value
     * 
     * @return The value
     */
    protected final String getValue() {
        return owner.pendingValues[slot]; 
    }
}
