/*
 * Runnable that writes one float into a table activity's cellValues grid at a given row and
 * column, then refreshes its view.
 */
package unnamed;

import cc.mibevo.dashforge.TableViewerActivity;

public final class CellUpdater implements Runnable {
    public final TableViewerActivity activity;
    public final int row;
    public final int column;
    public final float value;

    public CellUpdater(TableViewerActivity a, int r, int c, float v) {
        activity = a;
        row = r;
        column = c;
        value = v;
    }

    @Override
    public final void run() {
        // Does nothing when the grid is null or the row or column is past its bound; column is
        // checked against that row's own length.
        if (activity.cellValues != null && row < activity.cellValues.length && column < activity.cellValues[row].length) {
            activity.cellValues[row][column] = value;
            activity.refreshView();
        }
    }
}
