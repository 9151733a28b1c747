/*
 * Runs one of several actions picked by the code given at construction, working on the activity's
 * summary text and hint view. The copy and save actions both refuse an empty summary with the same
 * toast.
 */
package unnamed;

import android.view.View;

import cc.mibevo.dashforge.SettingsProbeActivity;

// click handler for the settings probe screen: 0 = pick a tune file, 1 = run the probe, 2 = copy the
// summary, anything else = save the summary to a file and share it
public final class ProbeButtonListener implements View.OnClickListener {
    public final SettingsProbeActivity activity; public final int action;
    public ProbeButtonListener(SettingsProbeActivity activity, int action) { this.activity = activity; this.action = action; }
    @Override public final void onClick(View v) {
        SettingsProbeActivity st = activity; int which = action;
        if (which == 0) {   // file pick
            // Request codes 5301 and 5302 and the .msq filter are passed through unchanged, and
            // the picked file goes to a ProbeResultHandler for this activity.
            FileScanHelper.openFilePicker(st, 5301, false, 5302,
                    TuneUtil.getStringOrFallback(st, 3871), new String[] { ".msq" }, null, new ProbeResultHandler(st), null);
            return;
        }
        if (which == 1) { SettingsProbeActivity.runProbe(st); return; }
        if (which == 2) {
        if (st.summary.isEmpty()) { st.showToast(TuneUtil.getStringOrFallback(st, 3887)); return; }
        // The toast text depends on whether copyToClipboard reports success.
        int msg = AtomicHelper.copyToClipboard(st, "DashForge settings probe", st.summary) ? 3849 : 3850;
        st.showToast(TuneUtil.getStringOrFallback(st, msg));
    } else {
        if (st.summary.isEmpty()) { st.showToast(TuneUtil.getStringOrFallback(st, 3887)); return; }
        String savedFileName = "dashforge_probe_" + DashForgeUtils.timestampNow() + ".txt";
        String savedToPath = null;
        // Any failure while saving is swallowed and leaves savedToPath null, which selects the red
        // error hint below.
        try { savedToPath = TuneStore.saveTuneGetPath(st, savedFileName, "text/plain", "Probe", st.summary.getBytes("UTF-8")); } catch (Throwable _ignored) {}
        if (savedToPath != null) { st.hintView.setTextColor(0xFF54D181); st.hintView.setText(TuneUtil.formatText(st, 3851, savedToPath)); }
        else { st.hintView.setTextColor(0xFFFF7A72); st.hintView.setText(TuneUtil.getStringOrFallback(st, 3852)); }
        // Sharing runs whether or not the file was saved.
        AtomicHelper.shareText(st, "DashForge settings probe", st.summary, TuneUtil.getStringOrFallback(st, 3853));
    }
    }
}
