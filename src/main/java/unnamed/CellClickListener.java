/*
 * Handles a dialog click for one cell of the auto-tune grid. Mode 0 makes that cell the only
 * selection and turns tuning mode on; any other mode toggles the cell through the activity.
 */
package unnamed;

import android.content.DialogInterface;

import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.util.Arrays;

public final class CellClickListener implements DialogInterface.OnClickListener {
    public final VeAutoTuneActivity activity;
    public final int column;
    public final int mode;
    public final int row;

    public CellClickListener(VeAutoTuneActivity activity, int row, int column, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.row = row;
        this.column = column;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int action = this.mode;
        int column = this.column;
        int row = this.row;
        VeAutoTuneActivity activity = this.activity;
        switch (action) {
            case 0:
                boolean[] selectedCells = activity.selectedCells;
                Arrays.fill(selectedCells, false);
                // Cells are stored row-major, 16 per row, so row 2, column 5 maps to index 37.
                // Clearing the array first leaves exactly this cell selected.
                int rowStart = row * 16;
                selectedCells[rowStart + column] = true;
                // lastCell and writeMode are reset before tuning mode is switched on.
                activity.lastCell = -1;
                activity.writeMode = false;
                activity.setTuningMode(true);
                break;
            default:
                VeAutoTuneActivity.toggleCell(activity, row, column);
                break;
        }
    }
}
