/*
 * Handles clicks on the two auto-tune toggles, choosing the branch by kind. Kind 0 flips the
 * "autotune" preference, and any other kind switches write mode between active and passive. The
 * enabled flag holds the state the toggle is leaving, so each branch moves to the opposite state.
 * Each path that writes a preference here ends in activity.recreate(). Turning auto-tune on, or
 * leaving write mode with pending changes on a live connection, hands the work to another callback
 * instead.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import cc.mibevo.dashforge.AutoTuneActivity;

public final class AutoTuneClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * State of the toggle when the listener was built; onClick treats it as the current setting
     * and moves away from it.
     */
    public final boolean enabled;
    public final AutoTuneActivity activity;

    public AutoTuneClickListener(int kind, AutoTuneActivity activity, boolean enabled) {
        this.kind = kind;
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public final void onClick(View v) {
        // Kind 0 is the auto-tune on/off switch; every other kind, not only 1, runs the write-mode
        // branch.
        switch (this.kind) {
            case 0: {
                SharedPreferences prefs = this.activity
                    .getSharedPreferences("dashforge", Context.MODE_PRIVATE);

                if (this.enabled) {
                    // Turn off
                    prefs.edit().putBoolean("autotune", false).apply();
                    DiagnosticLog.log("AT", "auto-tune toggled off");
                    this.activity.showToast(
                        TuneUtil.getStringOrFallback(this.activity, 3192));
                    // recreate() rebuilds the activity, so its controls are drawn again from the
                    // stored "autotune" value.
                    this.activity.recreate();
                } else {
                    // Turn on
                    TaskRunnable3 runnable = new TaskRunnable3(1, this);
                    String title = TuneUtil.getStringOrFallback(this.activity, 1324);
                    String message = TuneUtil.getStringOrFallback(this.activity, 1325);
                    AtomicHelper.requireExperimentalUnlock(
                        this.activity, title, message, runnable);
                }
                break;
            }

            default: {
                // prefs is used only by the plain toggle branch below; the pending-changes test
                // reads "tuneDirty" through DashPrefs instead.
                SharedPreferences prefs = this.activity
                    .getSharedPreferences("dashforge", Context.MODE_PRIVATE);

                // Leaving write mode while changes are still pending
                if (this.enabled && DashPrefs.dashPrefs(this.activity)
                        .getBoolean("tuneDirty", false)) {

                    // Checked in order: a true checkSupported only shows a toast and reloads, then
                    // a missing or disconnected EcuConnection.current does the same with another
                    // text, and only with a live connection does the switch go through the tune
                    // gate.
                    if (PlusUpgrade.checkSupported(this.activity)) {
                        this.activity.showToast(
                            TuneUtil.getStringOrFallback(this.activity, 3218));
                        this.activity.recreate();
                    } else if (EcuConnection.current == null || !EcuConnection.current.isConnected()) {
                        this.activity.showToast(
                            TuneUtil.getStringOrFallback(this.activity, 3219));
                        this.activity.recreate();
                    } else {
                        this.activity.showToast(
                            TuneUtil.getStringOrFallback(this.activity, 3220));
                        MultiCallback callback = new MultiCallback(1, this.activity);
                        // No recreate follows here, so whatever happens after the gate runs
                        // through the MultiCallback of kind 1 bound to the activity.
                        AutoTuneController.checkTuneGate(callback, this.activity, "mode→passive");
                    }
                } else {
                    // Toggle write mode
                    SharedPreferences.Editor editor = prefs.edit();
                    // With nothing pending, write mode flips directly: false turns it on and true
                    // turns it off, and the log line records which.
                    if (!this.enabled) {
                        editor.putBoolean("tuneActive", true).apply();
                        DiagnosticLog.log("AT", "write mode ACTIVE (RAM-only)");
                        this.activity.showToast(
                            TuneUtil.getStringOrFallback(this.activity, 3197));
                    } else {
                        editor.putBoolean("tuneActive", false).apply();
                        DiagnosticLog.log("AT", "write mode PASSIVE (nothing pending)");
                        this.activity.showToast(
                            TuneUtil.getStringOrFallback(this.activity, 3198));
                    }
                    this.activity.recreate();
                }
                break;
            }
        }
    }
}
