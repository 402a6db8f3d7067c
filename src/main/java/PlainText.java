/**
 * The plain text leaf of the layout tree (kind 3). Measuring, wrapping and painting are
 * LayoutElement's.
 */
final class PlainText extends LayoutElement {

    /** Set for an hr rule. */
    protected boolean rule;

    protected PlainText(String text, ComponentGroup parent, RenderState style, int index) {
        super(text, parent, style, index, 3);
    }
}
