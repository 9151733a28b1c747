/*
 * Runs one of four cleanup steps when a dialog is dismissed, chosen by action. The target is cast
 * to what that step needs: SharedPreferences, FileInActivity, Owner, or an Activity for any other
 * action.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;

import cc.mibevo.dashforge.FileInActivity;

import java.lang.ref.Reference;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final int action;
    public final Object target;

    public DismissHandler(int type, Object target) {
        this.action = type;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialoginterface) {
        int type = this.action;
        Object target = this.target;

        switch (type) {
            // Removes the cleanBreakNotice key with an asynchronous apply.
            case 0:
                ((SharedPreferences) target)
                        .edit().remove("cleanBreakNotice").apply();
                return;

            case 1:
                ((FileInActivity) target).finish();
                return;

            case 2:
                Owner helper = (Owner) target;
                // A queued search task, if one exists, is removed from the owner's handler so it
                // does not run after the dialog closes.
                BackgroundTask7 task = (BackgroundTask7) helper.pendingSearch;

                if (task != null) {
                    ((Handler) helper.handler).removeCallbacks(task);
                }
                return;

            default:
                // The static askingActivity is cleared only while it still refers to this target,
                // so a reference to another activity is left alone.
                Reference ref = RamHold.askingActivity;
                if (ref != null) {
                    if (ref.get() == (Activity) target) {
                        RamHold.askingActivity = null;
                    }
                }
                return;
        }
    }
}
