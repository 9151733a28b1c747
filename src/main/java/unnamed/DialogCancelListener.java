/*
 * When the dialog is cancelled, checks the preference stored under the permission key through
 * DashPrefs and fills it from the choices array only if it is empty.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final Activity activity;
    public final String permission;
    public final String[] choices;

    public DialogCancelListener(Activity activity, String permission, String[] choices) {
        this.activity = activity;
        this.permission = permission;
        this.choices = choices;
    }

    // When the dialog is dismissed with nothing stored yet, the first choice is stored.
    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialog) {
        String[] choices = this.choices;
        Activity activity = this.activity;
        String permission = this.permission;
        // A non-empty stored value is left untouched; an empty one needs choices to hold at least
        // one entry, or choices[0] throws.
        if (DashPrefs.getEcuVar(activity, permission).isEmpty()) {
            DashPrefs.setEcuVar(activity, permission, choices[0]);
        }
    }
}
