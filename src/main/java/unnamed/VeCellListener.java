package unnamed;

import cc.mibevo.dashforge.VeAutoTuneActivity;

/**
 * Taps on the auto-tune heatmap, and the screen the heatmap draws its cell marks from. A tap
 * selects the cell (or, in tuning mode, adds it to or takes it from the selection); a long press
 * shows the cell's values.
 */
public final class VeCellListener implements RangeListener {
    public final VeAutoTuneActivity activity;

    public VeCellListener(VeAutoTuneActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRangeRemoved(int column, int row) {
        if (this.activity.tuningMode) {
            VeAutoTuneActivity.toggleCell(this.activity, row, column);
            return;
        }
        java.util.Arrays.fill(this.activity.selectedCells, false);
        this.activity.selectedCells[row * 16 + column] = true;
        this.activity.lastCell = row * 16 + column;
        this.activity.refreshUi();
    }

    @Override
    public final void onRangeInserted(int column, int row) {
        java.util.Arrays.fill(this.activity.selectedCells, false);
        this.activity.selectedCells[row * 16 + column] = true;
        this.activity.showCellDetails();
    }
}
