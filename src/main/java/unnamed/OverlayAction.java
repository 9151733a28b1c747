package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * A button of the dashboard overlay's info dialogs. Kind 2 is the event log's neutral button: it
 * turns event logging ("logEvents", on by default) off when on and on when off; the dialog's
 * label for the button reads the same preference. Kinds 0 and 1 are the check-engine log's
 * buttons: 0 hides the fault banner until another fault sets in, 1 (once confirmed) clears the log.
 */
public final class OverlayAction implements DialogInterface.OnClickListener {
    public final TuneStatusPanel2 overlay;
    public final int kind;

    public OverlayAction(TuneStatusPanel2 overlay, int kind) {
        this.overlay = overlay;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 0) {
            overlay.shownCel = overlay.lastCel;
            if (overlay.dialogLabelView != null) overlay.dialogLabelView.setVisibility(android.view.View.GONE);
        } else if (kind == 1) {
            PermissionHelper.log.clear();
        }
        if (kind == 2) {
            SharedPreferences prefs = overlay.activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("logEvents", !prefs.getBoolean("logEvents", true)).apply();
        }
    }
}
