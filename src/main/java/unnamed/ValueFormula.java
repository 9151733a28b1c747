package unnamed;

/**
 * The new value of one table cell, from its column x, its row y and its current value; the table
 * viewer applies one to each selected cell (TableViewerActivity.tuneSelectedCells).
 */
public interface ValueFormula {
    double evaluate(int x, int y, double base);
}
