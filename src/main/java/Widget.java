import javax.microedition.lcdui.Graphics;

/**
 * A rectangular component to be painted on the canvas
 */
public abstract class Widget {

    /**
     * The widget's dimensions
     */
    public int width, height;
    /**
     * The widget's position
     */
    public int x, y;

    /**
     * Paints the widget to the specified graphics object
     *
     * @param g The canvas graphics object to paint to
     */
    protected abstract void paint(Graphics g);

    /**
     * Tests whether the given coordinates are contained in the widget; the position specified in
     * pixels is compared with the bounds of the widget (x,y,w,h)
     *
     * @param x The x coordinate of the point
     * @param y The y coordinate of the point
     * @return True if the position is inside the widget's bounds false otherwise
     */
    protected final boolean contains(int x, int y) {
        // The right and bottom edges are exclusive, so a widget at x 10 with width 20 accepts x 10
        // to 29.
        if (x >= this.x && x < (this.x + width) && y >= this.y && y < (this.y + height)) {
            return true;
        }
        return false;
    }
}
