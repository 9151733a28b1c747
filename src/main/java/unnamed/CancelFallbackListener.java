package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Cancelling the ECU variant picker falls back to the first variant, as its negative button does
 * (DialogButtonListener kind 7): the first variant is stored unless a value is set already.
 */
public final class CancelFallbackListener implements DialogInterface.OnCancelListener {
    public final Activity activity;
    public final String family;
    public final String[] variants;

    public CancelFallbackListener(Activity activity, String family, String[] variants) {
        this.activity = activity;
        this.family = family;
        this.variants = variants;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        new DialogButtonListener(this.activity, this.family, this.variants).onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }
}
