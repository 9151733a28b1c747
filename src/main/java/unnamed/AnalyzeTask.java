/*
 * One Runnable type that carries an action code, so the analysis screen can post several jobs
 * through a single class. Action 0 loads the log and hands the result to the UI thread, 1 runs the
 * activity's back handling, and 2 loads a table and chains a new task with action 3, which scans
 * the activity's secondary table.
 */
package unnamed;

import cc.mibevo.dashforge.VeAnalyzeActivity;

public final class AnalyzeTask implements Runnable {
    public final VeAnalyzeActivity activity;
    public final int action;

    public AnalyzeTask(VeAnalyzeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: // 0
                LogFile loaded = null;
                try {
                    // Any failure while loading leaves loaded null, and that null is still handed
                    // on.
                    loaded = LogFile.loadFromPath(this.activity, this.activity.logName);
                } catch (Throwable th) {}
                // The result, possibly null, is delivered on the UI thread through DispatchTask2
                // with code 24.
                this.activity.runOnUiThread(new DispatchTask2(24, this, loaded));
                return;
            case 1: // 1
                VeAnalyzeActivity.callSuperBackPressed(this.activity);
                return;
            case 2: // 2
                VeAnalyzeActivity activity = this.activity;
                int none = VeAnalyzeActivity.NONE;
                ValueCache.loadTable(activity, TuneUtil.getSignatureFromPrefs(this.activity), new AnalyzeTask(this.activity, 3));
                return;
            // Every action other than 0, 1 or 2 lands here, not only 3.
            default: // 3
                this.activity.secondaryTable.scanTable(new CallbackHub(22, this));
                return;
        }
    }
}
