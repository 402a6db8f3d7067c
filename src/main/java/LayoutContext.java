/*
 * Tracks layout geometry: a bounds rectangle reported with an inset of 3 on every side, stacks of
 * x and y origins, and a list of line rectangles. reset empties both stacks back to a single 0 and
 * starts one rectangle at (0,0). advance, extendHeight and getCurrentHeight work on the last
 * rectangle, and the constructor adds none, so reset or addRect must run before them. Neither
 * stack is ever popped below its base entry.
 */
import java.util.Stack;
import java.util.Vector;

final class LayoutContext {

    private Point bounds;
    private Stack xStack = new Stack();
    private Stack yStack = new Stack();
    int depth;
    Vector rects;

    protected LayoutContext(int width, int height) {
        bounds = new Point(0, 0, width, height);
        xStack.push(new Integer(0));
        yStack.push(new Integer(0));
        rects = new Vector(20);
    }

    protected final void reset() {
        xStack.removeAllElements();
        xStack.push(new Integer(0));
        yStack.removeAllElements();
        yStack.push(new Integer(0));
        // setSize(0) drops the old rectangles before the fresh first one is added.
        rects.setSize(0);
        addRect(peekX(), peekY());
    }

    /**
     * The four getters shrink the bounds by 3 on each side: a width of 240 gives left 3 and a
     * usable width of 234. The setters store raw values.
     */
    protected final int getLeft() {
        return bounds.x + 3;
    }

    protected final int getTop() {
        return bounds.y + 3;
    }

    protected final int getWidth() {
        return bounds.width - 6;
    }

    protected final void setWidth(int value) {
        bounds.width = value;
    }

    protected final int getHeight() {
        return bounds.height - 6;
    }

    protected final void setLeft(int value) {
        bounds.x = value;
    }

    protected final void setTop(int value) {
        bounds.y = value;
    }

    protected final void setHeight(int value) {
        bounds.height = value;
    }

    protected final int peekX() {
        return ((Integer) xStack.peek()).intValue();
    }

    /**
     * When only the base entry is left, it is returned without popping, so peekX never meets an
     * empty stack.
     */
    protected final int popX() {
        if (xStack.size() > 1) {
            return ((Integer) xStack.pop()).intValue();
        }
        return ((Integer) xStack.peek()).intValue();
    }

    protected final void pushX(int value) {
        xStack.push(new Integer(value));
    }

    protected final int peekY() {
        return ((Integer) yStack.peek()).intValue();
    }

    protected final int popY() {
        if (yStack.size() > 1) {
            return ((Integer) yStack.pop()).intValue();
        }
        return ((Integer) yStack.peek()).intValue();
    }

    protected final void pushY(int value) {
        yStack.push(new Integer(value));
    }

    /**
     * Bottom edge of the last rectangle, with 0 or less raised to 1: y 0 and height 0 give 1.
     */
    protected final int getCurrentHeight() {
        Point p = (Point) rects.elementAt(rects.size() - 1);
        int h = p.y + p.height;
        return h <= 0 ? 1 : h;
    }

    protected final void addRect(int x, int y) {
        rects.addElement(new Point(x, y, 0, 0));
    }

    protected final boolean advance(int delta) {
        Point p = (Point) rects.elementAt(rects.size() - 1);
        p.width += delta;
        return true;
    }

    /**
     * Height only ever grows, and the result says whether it changed.
     */
    protected final boolean extendHeight(int h) {
        Point p = (Point) rects.elementAt(rects.size() - 1);
        if (p.height < h) {
            p.height = h;
            return true;
        }
        return false;
    }

    // Prefers a non-empty rectangle at the position, else the first empty one
    protected final Point findRect(int x, int y) {
        Point best = null;
        for (int i = 0; i < rects.size(); i++) {
            Point p = (Point) rects.elementAt(i);
            if (p.x == x && p.y == y) {
                if (p.width > 0 || p.height > 0) {
                    return p;
                }
                if (best == null) {
                    best = p;
                }
            }
        }
        return best;
    }

    /**
     * An index past the end gives null, but a negative one still throws.
     */
    protected final Point getRect(int index) {
        if (index >= rects.size()) {
            return null;
        }
        return (Point) rects.elementAt(index);
    }
}
