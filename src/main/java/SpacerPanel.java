final class SpacerPanel extends ComponentGroup {

    protected SpacerPanel(ComponentGroup cg, RenderState rs, int nodeId) {
        // Passes 15, the same value ListPanel compares against nodeId when it indents a child.
        super(cg, rs, nodeId, 15);
    }
}
