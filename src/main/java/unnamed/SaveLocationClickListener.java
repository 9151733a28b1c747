/*
 * On click, closes the owner's dialog if one exists. It then asks the NavActivity reached through
 * the owner's gesture listener to route to the stored coordinates and label.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import cc.mibevo.dashforge.NavActivity;

public final class SaveLocationClickListener implements View.OnClickListener {
    public final Owner owner;
    public final double latitude;
    public final double longitude;
    public final String label;

    public SaveLocationClickListener(Owner owner, double latitude, double longitude, String label) {
        this.owner = owner;
        this.latitude = latitude;
        this.longitude = longitude;
        this.label = label;
    }

    @Override
    public final void onClick(View it) {
        Owner target = owner;
        Dialog dialog = (Dialog) target.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        // The cast requires owner.gesture to be a NavGestureListener; any other type throws
        // ClassCastException.
        NavActivity activity = ((NavGestureListener) target.gesture).activity;
        activity.requestRoute(latitude, longitude, label, true);
    }
}
