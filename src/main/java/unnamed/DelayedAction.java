/*
 * A deferred job that reports a status and two numbers to `UpdateManager.onPlayStatus` when run,
 * for example after being posted to a handler. The target object is cast according to `action`.
 * Action 0 and any other unlisted value treat it as a `ToastMessenger` and use its context. Action
 * 1 treats it as a `CallbackHub` whose owner is an `Activity`.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public final class DelayedAction implements Runnable {
    public final Object activity;
    public final int action;
    public final int arg1;
    public final int arg2;

    public DelayedAction(Object target, int arg1, int arg2, int action) {
        this.action = action;
        this.activity = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                // A zero `arg1` is sent as 1. Any other value passes through unchanged.
                UpdateManager.onPlayStatus(((ToastMessenger) this.activity).context, this.arg1 != 0 ? this.arg1 : 1, this.arg2);
                return;
            case 1:
                Activity activity = (Activity) ((CallbackHub) this.activity).owner;
                Context applicationContext = activity.getApplicationContext();
                // Falls back to the activity itself when it has no application context.
                if (applicationContext == null) {
                    applicationContext = activity;
                }
                int status = this.arg1;
                int[][] table = UpdateManager.WHATS_NEW_RES;
                UpdateManager.onPlayStatus(applicationContext, status, this.arg2);
                // Only statuses 0 and 1 also raise a long toast. It appears only if some activity
                // is in the foreground; otherwise nothing is shown.
                if (this.arg1 == 0 || this.arg1 == 1) {
                    Activity foreground = UpdateManager.getForegroundActivity();
                    if (foreground != null) {
                        Toast.makeText(foreground, TuneUtil.getStringOrFallback(foreground, 3762), Toast.LENGTH_LONG).show();
                        return;
                    }
                    return;
                }
                return;
            default:
                UpdateManager.onPlayStatus(((ToastMessenger) this.activity).context, this.arg1, this.arg2);
                return;
        }
    }
}
