import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point of the application.
 *
 * <p>Creates the single {@link GameCanvas} instance on first start and
 * re-displays it on later activations when the canvas asks for it.</p>
 */
public class TSunami extends MIDlet {

    /**
     * True while the application is in the paused lifecycle state.
     * Set by {@link #pauseApp()} and cleared on the next {@link #startApp()}.
     */
    private boolean paused;

    /**
     * True until the application has been started; set again by {@link #destroyApp(boolean)}.
     */
    private static boolean pendingStart = true;

    /**
     * The application version string read from the MIDlet-Version property.
     */
    protected static String appVersion;

    /**
     * The single canvas instance of the application.
     * Created on first start and reused when resuming.
     */
    public static GameCanvas gameCanvas;

    /**
     * Constructs the TSunami MIDlet and reads the application version
     * from the application properties.
     */
    public TSunami()
    {
        // Static, so each new instance overwrites it; getAppProperty yields null when the
        // descriptor has no MIDlet-Version entry.
        appVersion = getAppProperty("MIDlet-Version");
    }

    /**
     * Called by the application management software when the MIDlet
     * should be terminated.
     *
     * @param unconditional if true the destroy must succeed;
     *                      if false the MIDlet may refuse to be destroyed
     */
    protected void destroyApp(boolean unconditional)
    {
        // History is saved before the cache and clipboard are emptied.
        GameCanvas.saveHistory();
        GameCanvas.clearCache();
        GameCanvas.clearClipboard();
        // Reset so that a later startApp attaches again and builds a new canvas instead of reusing
        // the old one.
        pendingStart = true;
    }

    /**
     * Called by the application management software to signal that
     * the MIDlet has been paused. The next call to {@link #startApp()}
     * will resume rather than create a new canvas.
     */
    protected void pauseApp()
    {
        paused = true;
    }

    /**
     * Called by the application management software to signal that
     * the MIDlet should start or resume working. On the first call,
     * attaches the display and creates the canvas. On later calls,
     * re-displays the existing canvas if it requested so.
     */
    protected void startApp()
    {
        display = Display.getDisplay(this);
        // Runs before the paused check, so a resume after pauseApp still shows the canvas when it
        // has set needsRedisplay.
        if(gameCanvas != null && GameCanvas.needsRedisplay)
        {
            gameCanvas.display = display;
            // Cleared before display so that a later activation does not re-display again unless
            // the canvas asks.
            GameCanvas.needsRedisplay = false;
            gameCanvas.repaint();
            display.setCurrent(gameCanvas);
        }
        if(paused)
        {
            paused = false;
            // A resume never creates a second canvas; the existing one keeps running.
            return;
        }
        if(pendingStart)
        {
            pendingStart = false;
            // Attach happens before the canvas is constructed.
            GameCanvas.attach(this);
            gameCanvas = new GameCanvas(this);
            // The canvas's run() is queued on the event thread and runs after startApp has
            // returned.
            display.callSerially(gameCanvas);
        }
    }

    /** The MIDP display instance bound to this MIDlet. */
    public Display display = null;
}
