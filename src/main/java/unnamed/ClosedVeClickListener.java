package unnamed;

import cc.mibevo.dashforge.VeAutoTuneActivity;

/**
 * Taps on the auto-tune heatmap. A tap selects the cell (or, in tuning mode, adds it to or takes it
 * from the selection); a long press shows the cell's values. TaskDispatcher 3 and 4 post the cell
 * details and a fresh read for it.
 */
public final class ClosedVeClickListener implements RangeListener {
    public final VeAutoTuneActivity activity;

    public ClosedVeClickListener(VeAutoTuneActivity activity) {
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
        this.activity.handler.post(new TaskDispatcher(3, this));
    }

    @Override
    public final void onRangeInserted(int column, int row) {
        java.util.Arrays.fill(this.activity.selectedCells, false);
        this.activity.selectedCells[row * 16 + column] = true;
        this.activity.showCellDetails();
    }
}
