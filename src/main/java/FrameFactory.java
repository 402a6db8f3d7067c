import javax.microedition.lcdui.Image;

/**
 * Creates frames from a template image once one has been assigned.
 */
final class FrameFactory {

    /** Source image used as a template for creating frames. */
    Image image;

    /** Package-private constructor. */
    protected FrameFactory() {}

    /**
     * Creates a frame object if an image template is available,
     * or returns null.
     *
     * @param width frame width in pixels
     * @param height frame height in pixels
     * @return a new frame, or null if no image template exists
     */
    protected final Sprite createFrame(int width, int height) {
        // Returns null until an image has been assigned; each call makes a new Sprite from the
        // same image.
        return image != null ? new Sprite(image, width, height) : null;
    }
}
