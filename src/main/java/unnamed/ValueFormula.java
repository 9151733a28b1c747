package unnamed;

/**
 * The new value of one table cell, from its row (as shown) and column in the selection, and its
 * current value; the table viewer applies one to each selected cell (TableViewerActivity.tuneSelectedCells).
 */
public interface ValueFormula {
    double evaluate(int row, int column, double base);
}
