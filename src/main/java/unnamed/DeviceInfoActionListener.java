/*
 * Routes a click on the device info screen by the action id fixed at construction. Action 0 builds
 * a dialog of labels from DashStore and passes the pick on to a DialogButtonListener. The other
 * actions hand activity.buildReport() to AtomicHelper and report the outcome through
 * activity.showMessage.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

import cc.mibevo.dashforge.DeviceInfoActivity;

import java.util.ArrayList;

/** Click handler for the device info screen's buttons
 * (0 = dashboard picker, 1 = copy the report, any other = share the report). */
public final class DeviceInfoActionListener implements View.OnClickListener {

    public final int actionId;
    public final DeviceInfoActivity activity;

    public DeviceInfoActionListener(DeviceInfoActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override public final void onClick(View v) {
        int actionId = this.actionId;
        DeviceInfoActivity activity = this.activity;
        switch (actionId) {
            case 0: {
                // First item is a fixed entry, followed by one item per dashboard.
                ArrayList<DashEntry> dashes = new ArrayList<>(DashStore.listAllDashes(activity));
                String current = DashPrefs.currentDashId(activity);
                // Items has one slot more than dashes, so dashboard i sits at position i + 1; with
                // two dashboards the array holds three labels.
                String[] items = new String[dashes.size() + 1];
                items[0] = TuneUtil.get(activity, 1260);
                for (int i = 0; i < dashes.size(); i++) {
                    items[i + 1] = dashes.get(i).label;
                }
                // The listener gets the same dashes list whose order matches items, plus the
                // dashboard id read before the dialog opened.
                new AlertDialog.Builder(activity).setTitle(TuneUtil.get(activity, 1261))
                        .setItems(items, new DialogButtonListener(activity, current, dashes, 2))
                        .setNegativeButton(TuneUtil.get(activity, 11), null).show();
                return;
            }
            case 1:
                // Shows string 1263 when the report was copied and 1264 otherwise.
                activity.showMessage(TuneUtil.get(activity,
                        AtomicHelper.copyToClipboard(activity, "DashForge device info", activity.buildReport())
                                ? 1263 : 1264));
                return;
            default:
                // Shows string 1266 only when shareText returns false; a successful share shows
                // nothing.
                if (!AtomicHelper.shareText(activity, "DashForge device info", activity.buildReport(),
                        TuneUtil.get(activity, 1265)))
                    activity.showMessage(TuneUtil.get(activity, 1266));
                return;
        }
    }
}
