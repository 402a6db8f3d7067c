import java.util.Vector;

/**
 * Handles WTAI (Wireless Telephony Application Interface) URLs
 * of the form {@code wtai://service/action;param1;...[!result]}.
 *
 * <p>Supported services:
 * <ul>
 * <li>{@code wtai://wp/mc;number} — initiates a phone call</li>
 * </ul>
 *
 * Other actions are ignored. The name after {@code !} is stored
 * in the owning browser screen.
 */
final class WtaiUrl {

    /** Service name extracted from the wtai:// URL. */
    private String service;

    /** Action name extracted from the wtai:// URL. */
    private String action;

    /** Parameters list (split by ';' and '!'). */
    private final Vector params = new Vector();

    /** Optional name after the '!' separator. */
    String resultName;

    /**
     * Creates a new WTAI handler. If the service is {@code wp/mc},
     * initiates a phone call after prompting the user.
     *
     * @param url the full WTAI URL
     * @param owner the BrowserScreen that owns this handler
     */
    protected WtaiUrl(String url, BrowserScreen owner) {
        parseUrl(url);
        // The result name is stored with fixed text before any dialog, and only when an owner was
        // given.
        if (resultName != null && owner != null)
            owner.store(resultName, "newValue", true);
        // Only wp/mc with at least one parameter acts; everything else is parsed and ignored.
        if ("wp".equals(service) && "mc".equals(action) && params.size() > 0) {
            if (TSunami.gameCanvas.showDialog(GameCanvas.loadString(90),
                    GameCanvas.formatString(91, params.elementAt(0) + ""), false, true, false, false,
                    true, true, null, 0)) {
                TSunami.gameCanvas.pendingUrl = new StringBuffer("tel:").append(params.elementAt(0)).toString();
                ActionTimerTask task = new ActionTimerTask(TSunami.gameCanvas, 7);
                new Thread(task).start();
            }
        }
    }

    /**
     * Parses a wtai:// URL into its components: service, action,
     * parameters, and optional result name.
     *
     * @param url full wtai:// URL string
     */
    private final void parseUrl(String url) {
        int i;
        if ((i = url.indexOf("wtai://")) == -1)
            return;
        i += 7;
        int slash = url.indexOf('/', i);
        int semi = url.indexOf(';', i);
        int bang = url.indexOf('!', i);
        // A ';' after the '!' belongs to the result name.
        if (bang != -1 && semi > bang)
            semi = -1;
        if (slash != -1)
            service = url.substring(i, slash);
        else if (semi != -1)
            service = url.substring(i, semi);
        else if (bang != -1)
            service = url.substring(i, bang);
        else
            service = url.substring(i);
        if (slash != -1) {
            if (semi != -1)
                action = url.substring(i = slash + 1, semi);
            else if (bang != -1)
                action = url.substring(i = slash + 1, bang);
            else
                action = url.substring(slash + 1);
        }
        // Each ';' starts a parameter; the last one ends at '!' or at the end of the URL.
        while (semi != -1) {
            int prev = semi;
            if ((semi = url.indexOf(';', semi + 1)) != -1 && (bang == -1 || semi < bang)) {
                params.addElement(url.substring(prev + 1, semi));
            } else if (bang != -1) {
                params.addElement(url.substring(prev + 1, bang));
                semi = -1;
            } else
                params.addElement(url.substring(prev + 1));
        }
        if (bang != -1)
            resultName = url.substring(bang + 1);
    }
}
