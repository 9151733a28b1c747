/*
 * Read-only grid of numeric cells addressed by row and column, with labels, display text, per-cell
 * enabled flags and an overall value range.
 */
package unnamed;

public interface ValueTable {
    int getCellIndex(int row, int column);
    boolean isCellEnabled(int row, int column);
    String getCellText(int row, int column);
    double getCellValue(int row, int column);
    int getRowCount();
    String getRowLabel(int row);
    int getColumnCount();
    String getColumnLabel(int col);
    String formatCell(int row, int col);
    double getMinValue();
    double getMaxValue();
}
