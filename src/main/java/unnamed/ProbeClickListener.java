/*
 * Handles the probe screen's buttons, chosen by action: 0 refreshes the tables, 1 copies the probe
 * text to the clipboard, and any other value saves it as a text file and opens a share. Copy and
 * save both refuse an empty query with the same message, and each reports its outcome through the
 * activity.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import cc.mibevo.dashforge.TableProbeActivity;

public final class ProbeClickListener implements View.OnClickListener {
    public final int action;
    public final TableProbeActivity activity;

    public ProbeClickListener(TableProbeActivity target, int variant) {
        this.action = variant;
        this.activity = target;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
        case 0:
            TableProbeActivity.refreshTables(activity);
            break;
        case 1:
            if (activity.query.isEmpty()) {
                activity.showMessage(TuneUtil.getStringOrFallback(activity, 3866));
            } else {
                boolean ok = AtomicHelper.copyToClipboard(activity,
                        "DashForge tune-health probe", activity.query);
                // The clipboard result picks between two message ids.
                activity.showMessage(TuneUtil.getStringOrFallback(activity,
                        ok ? 3849 : 3850));
            }
            break;
        default:
            if (activity.query.isEmpty()) {
                activity.showMessage(TuneUtil.getStringOrFallback(activity, 3866));
            } else {
                // Saves the report as a text file, then offers it for sharing
                String fileName = "dashforge_tuneprobe_" + DashForgeUtils.timestampNow() + ".txt";
                String savedFile = null;
                try {
                    savedFile = TuneStore.saveTuneGetPath(activity, fileName,
                            "text/plain", "Probe", activity.query.getBytes("UTF-8"));
                } catch (Throwable ex) { savedFile = null; }
                // Any failure while saving, including the UTF-8 encoding, leaves savedFile null,
                // so the hint shows the failure text instead of a path.
                if (savedFile != null) {
                    activity.hintView.setTextColor(0xFF54D081);
                    activity.hintView.setText(TuneUtil.formatText(activity, 3851, savedFile));
                } else {
                    activity.hintView.setTextColor(0xFFFF7A72);
                    activity.hintView.setText(TuneUtil.getStringOrFallback(activity, 3852));
                }
                // Sharing runs whether or not the save worked, since it sends the query text
                // itself rather than the saved file.
                AtomicHelper.shareText(activity, "DashForge tune-health probe",
                        activity.query, TuneUtil.getStringOrFallback(activity, 3853));
            }
            break;
        }
    }
}
