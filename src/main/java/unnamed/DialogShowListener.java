package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

/**
 * Readies the curve edit dialog when it shows: the cells are encoded once, the import button's
 * state starts refreshing, and the positive button applies the edit (ActionClickListener kind 10)
 * without closing the dialog by itself. guard.current holds a write this dialog has under way.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final Object[] args;
    public final StageResult result;
    public final TuneStatusPanel session;
    public final BinEncodeTask encoder;
    public final Runnable refresher;
    public final DialogShowListener guard = this;
    public Object current;

    public DialogShowListener(AlertDialog dialog, Object[] args, StageResult result, TuneStatusPanel session,
                              BinEncodeTask encoder, Runnable refresher) {
        this.dialog = dialog;
        this.args = args;
        this.result = result;
        this.session = session;
        this.encoder = encoder;
        this.refresher = refresher;
    }

    @Override
    public void onShow(DialogInterface d) {
        this.encoder.run();
        Button apply = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (apply != null) {
            apply.setOnClickListener(new ActionClickListener(10, this));
        }
        this.refresher.run();
    }
}
