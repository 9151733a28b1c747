/*
 * A Runnable for OutputTestActivity. Kind 0 resets the rpm watchdog, kind 1 finishes the activity,
 * and any other kind clears pageScanPending and then rebuilds the output views.
 */
package unnamed;

import cc.mibevo.dashforge.OutputTestActivity;

public final class OutputTestTask implements Runnable {
    
    public final int kind;

    public OutputTestTask(final OutputTestActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    public final OutputTestActivity activity;

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                this.activity.rpmWatchdog.reset();
                return;
            case 1:
                this.activity.finish();
                return;
            default:
                this.activity.pageScanPending = false;
                this.activity.buildOutputViews();
        }
    }
}
