import javax.microedition.lcdui.Graphics;

/**
 * A base class for screens.
 */
public abstract class BaseScreen {
	
	/**
     * Soft keys.
     */
    public SoftKey             leftKey;
    public SoftKey             rightKey;

	/** The type of the screen for input handling, menu.*/
    protected int            screenType;
    
	/** The kind of the screen given at construction.*/
    protected int            menuKind;

    /** Root element holding the current frame. */
    protected final RootElement root = new RootElement();
    
    /** Title of this page.*/
    private String title; 
    
    /** Owning view. */
    protected PageView owner;
    
    /** Our reference to current page.*/
    protected FrameHandler       display;

    /** Indent (list) level. */
    private int indentLevel;
    
    /** Overriden (possibly dynamic) title. */
    private String titleOverride;
        
    /**
     * Constructor.
     */
    protected BaseScreen(String title, PageView owner, int menuKind) {
        // owner.display points at this screen before build() runs. build() runs last, before any
        // subclass field initializer or constructor body.
        this.menuKind = menuKind;
        this.title = title;
        this.owner = owner;
        // A null owner is accepted here, but paint calls the owner directly and needs it non-null.
        if (owner != null)
            owner.display = this;
        build();
    }

    /**
     * Returns the title for the menu item.
     */
    protected final String getTitle() {
        // screens of kind 1 show the label of the current frame
        if (display != null
                && menuKind == 1)
            return display.label;
        else if (titleOverride != null)
            return titleOverride;
        else
            return title;
    }

    /**
     * Overrides the title.
     */
    protected final void setTitle(String title) {
        // Once set, the override wins over the constructor title, except for kind 1 with a frame.
        this.titleOverride = title;
    }

    /**
     * Hook, does nothing by default.
     */
    protected void onBack() {
        // hook
    }
    
    protected final void setDisplay(FrameHandler display) {
        // root is repointed on every call so it always holds the current frame.
        this.display = display;
        root.setRoot(this.display);
    }
    
    /**
     * Paints through the owning view.
     */
    protected void paint(Graphics g) {
        owner.paintScreen(g);
    }

    /**
     * Hook for going back one history entry (WML prev), does nothing by default.
     */
    protected void goBackInHistory() {
        // hook
    }

    /**
     * Hook, does nothing by default.
     */
    protected void onHidden() {
        // hook
    }
    

    /**
     * Builds the screen content; called from the constructor.
     */
    protected abstract void build();
    
    
    protected abstract boolean click(int x, int y);

    protected abstract void selectElement(LayoutElement selected, int x, int y);

    public abstract boolean isReady();

    protected final void setIndent(int level) {
        this.indentLevel = level;
    }

    protected final int getIndent() {
        return indentLevel;
    }

}
