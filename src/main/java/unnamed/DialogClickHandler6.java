/*
 * Handles a dialog button press according to the action fixed at construction. It can open
 * SetupActivity, record that the tuning disclaimer was accepted, or start the update flow. Any
 * other action asks PermissionHelper to complete a downloaded update and logs the attempt.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cc.mibevo.dashforge.SetupActivity;

public final class DialogClickHandler6 implements DialogInterface.OnClickListener {
    static final int DISCLAIMER = 1, RECOMMENDED = 2;
    static final int SETUP = 0;

    public final int action;
    public final Activity activity;

    public DialogClickHandler6(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public void onClick(DialogInterface d, int w) {
        switch (action) {
            case SETUP: {
                activity.startActivity(new Intent(activity, SetupActivity.class));
                break;
            }
            case DISCLAIMER:
                activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE)
                        .edit().putBoolean("tuningDisclaimer", true).apply();
                break;
            case RECOMMENDED:
                UpdateManager.startUpdateFlow(activity);
                break;
            default: {
                // Finish installing the downloaded update.
                DiagnosticLog.log("UPDATE", "restart to finish: tapped");
                try {
                    // The listener entry pairs MultiTask(18) with an executor that posts onto the
                    // main-thread handler.
                    Task2 task = PermissionHelper.getInstance(activity).completeUpdate2();
                    MultiTask listener = new MultiTask(18);
                    java.util.concurrent.Executor executor = MainThread.mainHandler::post;
                    CallbackDispatcher entry = new CallbackDispatcher(executor, listener);
                    task.handler.addListener(entry);
                    // A task that finished before the listener was added is notified by hand here,
                    // so the listener still hears of it.
                    if (task.isComplete()) task.handler.notifyListeners(task);
                } catch (Throwable t) {
                    DiagnosticLog.log("UPDATE", "Play: completeUpdate failed ("
                            + t.getClass().getSimpleName() + ")");
                }
                break;
            }
        }
    }
}
