/*
 * Routes clicks on the VE analysis screen by the action code fixed at construction. Action 0 opens
 * a list of seven analysis choices handled by AnalyzeDialogListener; 1 flips the activity's dirty
 * flag, recolors its action button and toasts the new state; 2 requests installation of the VE
 * autotune feature. Action 3 lists backups of the primary table's profile, and any other code runs
 * a chain of checks before asking to confirm a background task.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.VeAnalyzeActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class VeAnalyzeClickListener implements android.view.View.OnClickListener {
    /**
     * Values 0 to 3 select the matching case in onClick; every other value takes the default
     * branch.
     */
    public final int action;
    public final VeAnalyzeActivity activity;

    public VeAnalyzeClickListener(VeAnalyzeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View sv) {
        switch (action) {
            case 0: {
        VeAnalyzeActivity activity = this.activity;
        int topN = VeAnalyzeActivity.NONE;
        // The order of these labels fixes the index the listener receives for each choice.
        String[] names = {TuneUtil.getStringOrFallback(activity, 3149), TuneUtil.getStringOrFallback(activity, 3150), TuneUtil.getStringOrFallback(activity, 3151), TuneUtil.getStringOrFallback(activity, 3152), TuneUtil.getStringOrFallback(activity, 3153), TuneUtil.getStringOrFallback(activity, 3154), TuneUtil.getStringOrFallback(activity, 3155)};
        new AlertDialog.Builder(activity).setTitle(TuneUtil.getStringOrFallback(activity, 3156)).setItems(names, new AnalyzeDialogListener(activity, 0)).setNegativeButton(TuneUtil.getStringOrFallback(activity, 3122), null).show();
        return;
            }
            case 1: {
        // The button color and the toast both read the flag after the flip, so they show the new
        // state.
        activity.dirty = !activity.dirty;
        TextView actionButton = activity.actionButton;
        if (actionButton != null) {
            actionButton.setTextColor(activity.dirty ? -16121 : -7686920);
        }
        Toast.makeText(activity, this.activity.dirty ? TuneUtil.getStringOrFallback(activity, 3147) : TuneUtil.getStringOrFallback(activity, 3148), Toast.LENGTH_SHORT).show();
        return;
            }
            case 2:
        // Unlike the default branch, which passes null, this passes a TaskDispatcher with code 2
        // wrapping this listener.
        InstallIds.requestInstall(activity, DashFeature.VE_AUTOTUNE, new TaskDispatcher(2, this));
        return;
            case 3: {
        int topN2 = VeAnalyzeActivity.NONE;
        // Requires a live connection, then a primary table with loaded values; each missing piece
        // stops with its own toast.
        if (!EcuConnection.isConnected()) {
            activity.showToast(TuneUtil.getStringOrFallback(this.activity, 3115));
            return;
        }
        VeAnalyzeActivity activity2 = this.activity;
        TableSetting table = activity2.primaryTable;
        if (table != null && activity2.tableValues != null) {
            EcuConfig config = table.table;
            ArrayList snapshots = TuneUtils.listBackups(this.activity, config.profileName);
            // When the profile has no backups, toast 3168 is shown and no dialog opens.
            if (snapshots.isEmpty()) {
                activity2.showToast(TuneUtil.getStringOrFallback(activity2, 3168));
                return;
            }
            String[] labels = new String[snapshots.size()];
            for (int ignoredIndex = 0; ignoredIndex < labels.length; ignoredIndex++) {
                LogEntry4 point = (LogEntry4) snapshots.get(ignoredIndex);
                long entryLapTime = point.timestamp;
                // Labels use a fixed US-locale pattern. Base backups wrap the timestamp in text
                // 566. Label order matches snapshots, which DialogClickHandler2 receives.
                labels[ignoredIndex] = point.isBase ? TuneUtil.formatText(activity2, 566, new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US).format(new Date(entryLapTime))) : new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US).format(new Date(entryLapTime));
            }
            new AlertDialog.Builder(activity2).setTitle(TuneUtil.getStringOrFallback(activity2, 3169)).setItems(labels, new DialogClickHandler2(1, activity2, snapshots)).setNegativeButton(TuneUtil.getStringOrFallback(activity2, 11), null).show();
            return;
        }
        activity2.showToast(TuneUtil.getStringOrFallback(activity2, 3167));
        return;
            }
            default: {
        int topN3 = VeAnalyzeActivity.NONE;
        DashFeature feature = DashFeature.VE_AUTOTUNE;
        VeAnalyzeActivity activity3 = this.activity;
        // Checks run in order: feature installed, connection, primary table, then the busy flag;
        // the first failure shows its message or an install request, and stops.
        if (!InstallIds.isInstalled(activity3, feature)) {
            InstallIds.requestInstall(activity3, feature, null);
            return;
        }
        if (!EcuConnection.isConnected()) {
            activity3.showToast(TuneUtil.getStringOrFallback(activity3, 3115));
            return;
        }
        TableSetting table2 = activity3.primaryTable;
        if (table2 == null) {
            activity3.showToast(TuneUtil.getStringOrFallback(activity3, 3157));
            return;
        }
        // Only a busy activity reaches the confirmation; otherwise toast 3178 is shown.
        if (!activity3.busy) {
            activity3.showToast(TuneUtil.getStringOrFallback(activity3, 3178));
            return;
        } else {
            EcuConfig config2 = table2.table;
            ArrayList pages = BurnHelper.pageNumbersOf(table2);
            TextView statusView = activity3.statusView;
            String title = TuneUtil.getStringOrFallback(activity3, 3179);
            String message = TuneUtil.getStringOrFallback(activity3, 3180);
            TuneMode mode = TuneMode.TUNE;
            // The BackgroundTask2 with code 6 is handed to the confirm dialog with the table's
            // config, its page numbers, the status view and tune mode.
            BurnHelper.showConfirmDialog(activity3, title, message, new BackgroundTask2(activity3, config2, pages, statusView, mode, 6));
            return;
        }
            }
        }
    }
}
