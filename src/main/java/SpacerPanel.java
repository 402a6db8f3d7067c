/**
 * Component group that adds nothing but the code 15 it passes to its superclass.
 */
final class SpacerPanel extends ComponentGroup {

    protected SpacerPanel(ComponentGroup cg, RenderState rs, int index) {
        super(cg, rs, index, 15);
    }
}
