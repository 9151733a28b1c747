/*
 * On dismissal, removes from the activity's handler both the runnable currently stored in the
 * array's first slot and the task, so neither runs afterwards. It then notifies the activity's
 * refresher.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Handler;

import cc.mibevo.dashforge.WarningsActivity;

public final class WarningsDismissListener implements DialogInterface.OnDismissListener {

    public final WarningsActivity activity;
    public final Runnable[] localMaxRunnable;
    public final TaskDispatcher task;

    public WarningsDismissListener(WarningsActivity activity, Runnable[] localMaxRunnable,
                                   TaskDispatcher task) {
        this.activity = activity;
        this.localMaxRunnable = localMaxRunnable;
        this.task = task;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        WarningsActivity activity = this.activity;
        Handler handler = activity.handler;
        handler.removeCallbacks(localMaxRunnable[0]);
        handler.removeCallbacks(task);
        activity.refresher.onDialogDismissed();
    }
}
