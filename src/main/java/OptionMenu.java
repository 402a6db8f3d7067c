import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Pop-up menu widget that displays a vertical list of SoftKey menu items
 * (option menu). This is used to present all secondary commands including 
 * the left- and right-panel soft key and settings menus.
 *
 */
public final class OptionMenu extends Widget
{
    /**
     * Constructs an OptionMenu of the given type and populates
     * its items accordingly. The menu type determines which set of
     * commands is displayed.
     *
     * @param parent   the parent GameCanvas container
     * @param menuType the type ID selecting which menu items to show;
     *                 values &lt; 10 are settings and link menus,
     *                 values in [10,100) are left-panel menus,
     *                 values &ge; 100 are right-panel menus
     */
    public OptionMenu(GameCanvas parent, int menuType)
    {
        super();
        this.game = parent;
        this.items = new Vector();
        this.menuType = menuType;
        // Running maximum of the item widths; each addItem returns the larger of this and the new
        // item.
        int maxWidth = 0;

        // organize items in container accordingly
        // determine maximum width of items
        if(menuType < 10)
        {
            // no left panel: settings menu
            if(menuType == 1)
            {
                maxWidth = addItem(GameCanvas.loadString(34), 95, maxWidth, true, true);
                maxWidth = addItem(GameCanvas.loadString(35), 95, maxWidth, true, true);
                maxWidth = addItem(GameCanvas.loadString(36), 95, maxWidth, true, true);
                maxWidth = addItem(GameCanvas.loadString(124), 95, maxWidth, true, true);
                maxWidth = addItem(GameCanvas.loadString(71), 95, maxWidth, false, true);
                maxWidth = addItem(GameCanvas.loadString(72), 95, maxWidth, false, true);
            }
            else
                if(menuType == 2)
                {
                    maxWidth = addItem(GameCanvas.loadString(190), 95, maxWidth, true, true);
                    maxWidth = addItem(GameCanvas.loadString(192), 95, maxWidth, false, true);
                    maxWidth = addItem(GameCanvas.loadString(193), 95, maxWidth, false, true);
                    // Enabled only while savedIndex is -1.
                    maxWidth = addItem(GameCanvas.loadString(189), 95, maxWidth, false, GameCanvas.savedIndex == -1);
                }
                else // no left panel: window settings menu
                    if(menuType == 3)
                    {
                        LayoutElement entry = this.game.getCurrentScreen().display.getCurrentNode();
                        int window = -1;
                        if(entry != null)
                        {
                            // The caption must be a two-character prefix followed by an integer;
                            // otherwise parseInt throws NumberFormatException.
                            window = Integer.parseInt(entry.getCaption().substring(2));
                        }
                        maxWidth = addItem(GameCanvas.loadString(36), 95, maxWidth, true, true);
                        maxWidth = addItem(GameCanvas.loadString(174), 95, maxWidth, false, window != -1);
                        // Short-circuiting keeps getWindow from being called with -1.
                        maxWidth = addItem(GameCanvas.loadString(186), 95, maxWidth, false, window != -1 && !WindowManager.getWindow(window).isDownloading());
                        maxWidth = addItem(GameCanvas.loadString(188), 95, maxWidth, false, true);
                        maxWidth = addItem(GameCanvas.loadString(175), 95, maxWidth, false, true);
                    }
                    else
                    {
                        // link options menu
                        if(menuType == -1)
                        {
                            maxWidth = addItem(GameCanvas.loadString(142), 95, maxWidth, false, true);
                            maxWidth = addItem(GameCanvas.loadString(165), 95, maxWidth, false, true);
                            maxWidth = addItem(GameCanvas.loadString(128), 95, maxWidth, false, true);
                            maxWidth = addItem(GameCanvas.loadString(203), 95, maxWidth, false, true);
                        }
                    }
            // Each row is the font height plus 3; with a 14 pixel font, 6 items need 102 pixels.
            int h = this.items.size() * (GameCanvas.heightOf(GameCanvas.normalFont) + 3);
            // Capped to the view less 4 pixels and the bottom margin; rows beyond the cap are
            // reached by scrolling.
            this.height = Math.min(h, this.game.getViewHeight() - 4 - this.game.bottomMargin);
            if(menuType != -1)
            {
                // Anchored 2 pixels above the bottom margin.
                this.y = this.game.getViewHeight() - this.height - 2 - this.game.bottomMargin;

                // increase width by space needed for icons
                this.width = maxWidth + 4;

                // add width for scrollbar
                if(h > this.height)
                {
                    this.width += GameCanvas.scrollBarWidth;
                }
                this.width = Math.min(this.width, this.game.getViewWidth() - 2);
            }
            else
            {
                this.width = maxWidth;
                // Clamped first to popupX and a 10 pixel right margin, then to at least 2, so on
                // narrow views the left margin wins.
                this.x = Math.min(this.game.popupX, this.game.getViewWidth() - this.width - 10);
                this.x = Math.max(this.x, 2);
                this.y = Math.min(this.game.popupY, this.game.getViewHeight() - this.height - 2 - this.game.bottomMargin);
                this.y = Math.max(this.y, 2);
            }
        }
        else if(menuType < 100)
        {
        // left panel displayed: left panel menus
            switch(menuType) {
                case 10:
                    // main set of commands
                    maxWidth = addItem(GameCanvas.loadString(136), 49, maxWidth, false, true);
                    maxWidth = addItem(GameCanvas.loadString(137), 50, maxWidth, false, true);
                    maxWidth = addItem(GameCanvas.loadString(138), 52, maxWidth, false, true);
                    maxWidth = addItem(GameCanvas.loadString(37), 53, maxWidth, false, true);
                    maxWidth = addItem(GameCanvas.loadString(166), 95, maxWidth, false, true);
                    maxWidth = addItem(GameCanvas.loadString(131), 95, maxWidth, false, true);
                    maxWidth = addItem(GameCanvas.showAlternate ? GameCanvas.loadString(194) : GameCanvas.loadString(195), 95, maxWidth, false, true);
                    break;
                case 11:
                    // second set of commands
                    maxWidth = addItem(GameCanvas.loadString(78), 95, maxWidth, false, true);
                    maxWidth = addItem(GameCanvas.loadString(139), 95, maxWidth, false, true);
                    maxWidth = addItem(GameCanvas.loadString(150), 95, maxWidth, false, true);
                    maxWidth = addItem(GameCanvas.loadString(140), 95, maxWidth, false, true);
                    maxWidth = addItem(GameCanvas.loadString(141), 95, maxWidth, false, true);
                    maxWidth = addItem(GameCanvas.loadString(142), 95, maxWidth, false, true);
                    maxWidth = addItem(GameCanvas.loadString(165), 95, maxWidth, false, true);
                    break;
                case 12:
                    maxWidth = addItem(GameCanvas.loadString(170), 95, maxWidth, true, true);
                    maxWidth = addItem(GameCanvas.loadString(173), 95, maxWidth, false, true);
                    maxWidth = addItem(GameCanvas.loadString(128), 95, maxWidth, false, true);
                    maxWidth = addItem(GameCanvas.loadString(143), 95, maxWidth, false, true);
                    maxWidth = addItem(GameCanvas.loadString(187), 95, maxWidth, false, true);
                    break;
                case 13:
                    // set of screen commands
                    BaseScreen currentScreen = this.game.getCurrentScreen();
                    if(currentScreen.menuKind == 1 && currentScreen.display != null)
                    {
                        BrowserScreen browser = (BrowserScreen)currentScreen;
                        if(browser.canGoForward())
                        {
                            maxWidth = addItem(GameCanvas.loadString(41), 35, maxWidth, false, true);
                        }
                        maxWidth = addItem(GameCanvas.loadString(24), 54, maxWidth, false, true);
                        maxWidth = addItem(GameCanvas.loadString(38), 55, maxWidth, false, true);
                        maxWidth = addItem(GameCanvas.loadString(40), 48, maxWidth, false, true);
                    }
                    maxWidth = addItem(GameCanvas.loadString(155), 95, maxWidth, false, true);
                    maxWidth = addItem(GameCanvas.loadString(39), 56, maxWidth, false, true);
                    maxWidth = addItem(GameCanvas.loadString(44), 95, maxWidth, false, true);
                    break;
                case 20:
                // bookmark commands
                    LayoutElement element = this.game.getCurrentScreen().display.getCurrentNode();
                    // List position of the current element, or -1, which disables every item that
                    // depends on a selection.
                    int position = -1;
                    if(element != null)
                    {
                        position = this.game.indexOfItem(element);
                    }
                    maxWidth = addItem(GameCanvas.loadString(73), 95, maxWidth, false, true);
                    maxWidth = addItem(GameCanvas.loadString(74), 95, maxWidth, false, position != -1);
                    maxWidth = addItem(GameCanvas.loadString(75), 95, maxWidth, false, position != -1);
                    // The first entry cannot move up.
                    maxWidth = addItem(GameCanvas.loadString(76), 95, maxWidth, false, position != -1 && position != 0);
                    // The last entry cannot move down; a folder's list holds its name first.
                    maxWidth = addItem(GameCanvas.loadString(77), 95, maxWidth, false, position != -1 && position != GameCanvas.getFavorites().size() - (GameCanvas.savedIndex == -1 ? 1 : 2));
                    maxWidth = addItem(GameCanvas.loadString(191), 95, maxWidth, false, position != -1 && !element.getCaption().startsWith("m:"));
                    break;
                case 30:
                    // window menu
                    element = this.game.getCurrentScreen().display.getCurrentNode();
                    position = -1;
                    if(element != null)
                    {
                        position = this.game.indexOfItem(element);
                    }
                    // The list position is passed directly to WindowManager.getWindow as a window
                    // index.
                    maxWidth = addItem(GameCanvas.loadString(135), 95, maxWidth, false, position != -1 && !WindowManager.getWindow(position).isDownloading());
                    maxWidth = addItem(GameCanvas.loadString(184), 95, maxWidth, false, position != -1 && !WindowManager.getWindow(position).isDownloading() && WindowManager.getWindow(position).transferred != 0);
                    maxWidth = addItem(GameCanvas.loadString(133), 95, maxWidth, false, position != -1 && WindowManager.getWindow(position).isDownloading());
                    maxWidth = addItem(GameCanvas.loadString(134), 95, maxWidth, false, position != -1);
                    break;
                default:
                    break;
            }
        }

        // right panel displayed: browser menu
        else
        {
            maxWidth = addItem(GameCanvas.loadString(125), 95, maxWidth, false, true);
            maxWidth = addItem(GameCanvas.loadString(126), 95, maxWidth, false, true);
            maxWidth = addItem(GameCanvas.loadString(171), 95, maxWidth, false, true);
            maxWidth = addItem(GameCanvas.loadString(172), 95, maxWidth, false, true);
            maxWidth = addItem(GameCanvas.loadString(127), 95, maxWidth, false, true);
        }
        if(menuType >= 10)
        {
            Widget panel = null;
            if(10 <= menuType && menuType < 100)
            {
                panel = this.game.leftPanel;
            }
            else
                if(100 <= menuType)
                {
                    panel = this.game.rightPanel;
                }
            int h = this.items.size() * (GameCanvas.heightOf(GameCanvas.normalFont) + 3);
            this.height = Math.min(h, this.game.getViewHeight() - 4 - this.game.bottomMargin);
            // Placed 14 pixels above the panel's bottom edge, kept on screen, and at least 2
            // pixels from the top.
            this.y = Math.min(panel.y + panel.height - 14 - this.height, this.game.getViewHeight() - this.height - 2 - this.game.bottomMargin);
            this.y = Math.max(this.y, 2);
            this.width = maxWidth;

            // add width for scrollbar
            if(h > this.height)
            {
                this.width += GameCanvas.scrollBarWidth;
            }
            this.width = Math.min(this.width, this.game.getViewWidth() - 4);
            // Placed 12 pixels left of the panel's right edge, kept 10 pixels clear of the view's
            // right side, and at least 2.
            this.x = Math.min(panel.x + panel.width - 12, this.game.getViewWidth() - this.width - 10);
            this.x = Math.max(this.x, 2);
        }
        int yoffset = 0;
        for(int i = 0; i < this.items.size(); ++i)
        {
            SoftKey item = itemAt(i);
            // The first enabled item starts selected; if none is enabled, selected stays -1 and
            // handleKey ignores all input.
            if(this.selected == -1 && item.enabled)
            {
                this.selected = i;
            }
            item.setPosition(this.x, this.y + yoffset + 1);
            // Every item takes the widest label's width, so highlights line up.
            item.width = maxWidth;
            yoffset += GameCanvas.heightOf(GameCanvas.normalFont) + 3;
        }
    }

    /**
     * Handles key press events for menu navigation and selection.
     * UP/2 and DOWN/8 move the selection up and down, and FIRE/5 triggers
     * the selected item's command.
     *
     * @param keyCode the key code of the pressed key
     */
    public final void handleKey(int keyCode)
    {
        // item selected
        if(this.selected == -1)
        {
            return;
        }
        switch(keyCode) {
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                // select one item up
                --this.selected;
                if(this.selected < 0)
                {
                    this.selected = this.items.size() - 1;
                }
                // Skips disabled items with wrap-around. This ends because the item at selected
                // was enabled to begin with.
                while(!((SoftKey)this.items.elementAt(this.selected)).enabled)
                {
                    --this.selected;
                    if(this.selected < 0)
                    {
                        this.selected = this.items.size() - 1;
                    }
                }
                break;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                // select one item down
                ++this.selected;
                if(this.selected >= this.items.size())
                {
                    this.selected = 0;
                }
                while(!((SoftKey)this.items.elementAt(this.selected)).enabled)
                {
                    ++this.selected;
                    if(this.selected >= this.items.size())
                    {
                        this.selected = 0;
                    }
                }
                break;
            case Canvas.KEY_NUM5:
            case Canvas.FIRE:
                // set of options and settings
                SoftKey item = selectedItem();
                if(item.accepting)
                {
                    if(this.menuType < 10)
                    {
                        // Example: menu type 12 with item 0 selected gives chooseOption(120), so
                        // reordering items changes these codes.
                        this.game.chooseSetting(this.menuType * 10 + this.selected);
                    }
                    else
                    {
                        this.game.chooseOption(this.menuType * 10 + this.selected);
                    }
                }
                else
                {
                    this.game.commandAction(item, this.game);
                }
                break;
            default:
                break;
        }
        // Repaints after every key, including keys that are ignored.
        game.repaint();
    }

    /**
     * Returns the currently selected SoftKey item.
     *
     * @return the selected SoftKey, or null if no item is currently selected
     */
    public final SoftKey selectedItem()
    {
        if(this.selected == -1)
        {
            return null;
        }
        return (SoftKey)this.items.elementAt(this.selected);
    }

    /**
     * Returns the menu item at the specified index.
     *
     * @param i the index within the items vector
     * @return the SoftKey at that index
     */
    private SoftKey itemAt(int i)
    {
        return (SoftKey)this.items.elementAt(i);
    }

    /**
     * Creates and appends the item and returns the larger of maxWidth and the item's width.
     * subMenu items open a further menu; shortcut is the character of the item's '#' key.
     */
    private final int addItem(String label, int shortcut, int maxWidth, boolean subMenu,
            boolean enabled)
    {
        SoftKey key = new SoftKey(this.game, label, Command.ITEM, 1, shortcut);
        key.accepting = subMenu;
        key.enabled = enabled;
        this.items.addElement(key);

        // measure width
        if(maxWidth < key.width)
        {
            maxWidth = key.width;
        }
        return maxWidth;
    }

    /**
     * Paints the option menu, highlighting the selected item and
     * drawing all softkey labels. Items that open a further menu get
     * an arrow image.
     *
     * @param g the Graphics context on which to draw
     */
    public final void paint(Graphics g)
    {
        int yoffset = 0;

        // draw item list
        for(int i = 0; i < this.items.size(); ++i)
        {
            // highlight menu item
            if(i == this.selected)
            {
                // shadeColors needs at least font height + 2 entries.
                for(int k = 0; k < GameCanvas.heightOf(GameCanvas.normalFont) + 2; ++k)
                {
                    g.setColor(this.game.shadeColors[k]);
                    g.drawLine(this.x, this.y + yoffset + k, this.x + (this.width - 1), this.y + yoffset + k);
                }
            }

            // draw softkey
            SoftKey sk = (SoftKey)this.items.elementAt(i);
            sk.paintKey(g, i == this.selected);

            // draw dialog arrow
            if(sk.accepting)
            {
                // The arrow sits 5 pixels from the right edge and a quarter font height down.
                g.drawImage(this.game.arrowImage, this.x + this.width - 5, this.y + yoffset + 1 + (GameCanvas.heightOf(GameCanvas.normalFont) >> 2), Graphics.TOP | Graphics.LEFT);
            }
            yoffset += GameCanvas.heightOf(GameCanvas.normalFont) + 3;
        }
    }

    /**
     * Only enabled items can be selected, and the first item containing the point wins.
     */
    private boolean selectAt(int x, int y)
    {
        // search for element that was clicked at
        for(int i = 0; i < this.items.size(); ++i)
        {
            SoftKey item = (SoftKey)this.items.elementAt(i);
            if(item.containsPoint(x, y) && item.enabled)
            {
                this.selected = i;
                return true;
            }
        }
        return false;
    }

    public final void pointerDragged(int x, int y)
    {
        int lastSelected = this.selected;
        // Only the menu region is repainted, and only when the selection actually changed.
        if(selectAt(x, y) && lastSelected != this.selected)
        {
            this.game.repaint(this.x, this.y, this.width, this.height);
        }
    }

    /**
     * Handles pointer release events on the menu. If an item is
     * under the release point, it is selected and its command fired.
     *
     * @param x the x-coordinate of the release point
     * @param y the y-coordinate of the release point
     */
    public final void pointerReleased(int x, int y)
    {
        if(selectAt(x, y))
        {
            // A release fires the item through the same path as FIRE.
            handleKey(Canvas.FIRE);
        }
    }

    /**
     * The menu type identifier controlling which set of softkeys
     * is created. Values &lt; 10 for settings and link menus,
     * values in [10,100) for left-panel menus, and
     * values &ge; 100 for right-panel menus.
     */
    private int menuType;

    /**
     * Vector of SoftKey items that make up the menu.
     */
    private Vector items;

    /**
     * The GameCanvas that owns this menu and from which user
     * input and screen dimensions are obtained.
     */
    private GameCanvas game;

    /**
     * The index of the currently selected menu item,
     * or -1 if nothing is selected.
     */
    private int selected = -1;
}
