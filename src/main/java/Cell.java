/**
 * Keeps the column and row it was built with, and passes 0 to its superclass.
 */
final class Cell extends TextNode {

    protected int column;
    protected int row;

    protected Cell(int col, int row) {
        super((byte) 0);
        column = col;
        this.row = row;
    }
}
