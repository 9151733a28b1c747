/*
 * Holds a tune request until a dialog button is pressed: the constructor keeps the five arguments,
 * and onClick passes all of them to CacheState.startTuneRequest, whichever button was pressed.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

public final class ConfirmClickListener2 implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final String message;
    public final ResultHandler action;
    public final boolean persist;
    public final Runnable onConfirm;

    @Override
    public final void onClick(DialogInterface d, int which) {
        CacheState.startTuneRequest(this.activity, this.message, this.action, this.persist, this.onConfirm);
    }

    public ConfirmClickListener2(Activity activity, String message, ResultHandler action, boolean persist, Runnable onConfirm) {
        this.activity = activity;
        this.message = message;
        this.action = action;
        this.persist = persist;
        this.onConfirm = onConfirm;
    }
}
