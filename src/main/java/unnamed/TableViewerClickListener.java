/*
 * Dialog button handler that re-reads all chunks of the item's table data from the ECU profile.
 * Only when no tuning is pending does it start `TornRespace.readAllChunks`, which delivers its
 * result to a `ResultHandler` of kind 6. Action 0 passes true as the handler's last argument, and
 * every other action passes false; the two branches differ only in that flag. While tuning is
 * pending, a click does nothing.
 */
package unnamed;

import android.content.DialogInterface;

import cc.mibevo.dashforge.TableViewerActivity;

public final class TableViewerClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final TableViewerActivity activity;
    public final TuneStatusPanel item;

    public TableViewerClickListener(TableViewerActivity activity, TuneStatusPanel item, int action) {
        this.action = action;
        this.activity = activity;
        this.item = item;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0:
                int mode = TableViewerActivity.DEFAULT_MODE;
                // Skipped while tuning is pending, so a click then has no effect.
                if (!this.activity.isTuningPending()) {
                    TableViewerActivity viewer = this.activity;
                    TornRespace.readAllChunks(viewer.ecuProfile, this.item, new ResultHandler(6, viewer, this.item, true));
                    break;
                }
                break;
            default:
                int defaultMode = TableViewerActivity.DEFAULT_MODE;
                if (!this.activity.isTuningPending()) {
                    TableViewerActivity viewer = this.activity;
                    TornRespace.readAllChunks(viewer.ecuProfile, this.item, new ResultHandler(6, viewer, this.item, false));
                    break;
                }
                break;
        }
    }
}
