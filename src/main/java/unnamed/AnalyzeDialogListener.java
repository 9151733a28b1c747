/*
 * Turns a click in an analysis dialog into changes on the VeAnalyzeActivity it was built with,
 * reading and writing that activity's fields directly. The kind fixed at construction picks the
 * branch, and the clicked index picks the option within it.
 */
package unnamed;

import android.content.DialogInterface;

import cc.mibevo.dashforge.VeAnalyzeActivity;

/**
 * Click handler for the analysis dialogs. Kind 0 applies the chosen option, then
 * recomputes and redraws the table; any other kind backs up the current table
 * and writes the result.
 */
public final class AnalyzeDialogListener implements DialogInterface.OnClickListener {
    public final int dialogKind;
    public final VeAnalyzeActivity activity;

    public AnalyzeDialogListener(VeAnalyzeActivity activity, int dialogKind) { this.dialogKind = dialogKind; this.activity = activity; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (dialogKind) {
            case 0: {
        // Choices 0..3 set the cell size; the rest set the second parameter.
        if (which == 0) {
            activity.cellSize = 5.0F;
        } else if (which == 1) {
            activity.cellSize = 10.0F;
        } else if (which == 2) {
            activity.cellSize = 15.0F;
        } else if (which == 3) {
            activity.cellSize = 20.0F;
        } else {
            // Example: index 4 gives 8, index 5 gives 12, and any index from 6 up gives 20.
            activity.sampleThreshold = which == 4 ? 8 : which == 5 ? 12 : 20;
        }
        LogFile res = activity.cachedResult;
        // Without a cached log, only the setting changes and nothing is recomputed or redrawn.
        if (res != null) {
            // The rebuild reads the cellSize and sampleThreshold just assigned, so it must come
            // after them.
            activity.result = FuelTrimTable.build(res, activity.rowValues, activity.colValues, activity.tableValues, activity.cellSize, activity.sampleThreshold, activity.veMask);
            activity.tableView.setData(activity.result, activity.rowValues, activity.colValues);
            HeatmapView2 view = activity.tableView;
            // The mask is written straight into the view's field after setData, and invalidate
            // then forces a redraw with both.
            view.mask = activity.veMask;
            activity.tableView.invalidate();
            activity.busy = false;
            activity.setButtonsEnabled(true);
            activity.updateStatusText();
        }

        return;}
            default:
                // The current table must be backed up before anything is written; a null result
                // stops here and shows an error in the status view instead.
                if (TuneUtils.saveBackup(activity, activity.primaryTable.setting.name, activity.buildTableBytes(activity.tableValues), System.currentTimeMillis()) == null) {
                    activity.statusView.setTextColor(-34190);
                    String message = TuneUtil.getStringOrFallback(activity, 3162);
                    activity.statusView.setText(message);
                } else {
                    // The bytes sent come from the last result's corrected values, not from the
                    // table that was just backed up.
                    byte[] built = activity.buildTableBytes(activity.result.corrected);
                    String status = TuneUtil.getStringOrFallback(activity, 3161);
                    activity.writeTableToEcu(status, built);
                }

                return;
        }
    }
}
