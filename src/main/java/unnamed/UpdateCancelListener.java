/*
 * When the update dialog is cancelled, this snoozes the update through UpdateManager.snoozeUpdate
 * instead of dropping it, using the activity and update info captured at construction.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

public final class UpdateCancelListener implements DialogInterface.OnCancelListener {
    public final Activity activity;
    public final UpdateInfo info;
    public UpdateCancelListener(Activity activity,
             UpdateInfo info) {
        this.activity = activity;
        this.info = info;
    }
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        UpdateManager.snoozeUpdate(this.activity, this.info);
    }
}
