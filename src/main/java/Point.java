/**
 * A small mutable rectangle: the boxes of laid-out elements, line rects and tap points.
 */
final class Point {

    /** Position and size; read and written by the layout code. */
    protected int x, y, width, height;

    protected Point(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    protected final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * True when the point lies inside; the right and bottom edges are outside, so an empty box is
     * never hit.
     */
    protected final boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }
}
