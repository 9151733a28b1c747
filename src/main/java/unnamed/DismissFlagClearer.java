/*
 * Clears a dialog-showing flag on dismiss: which 0 resets CacheState.trialNoticeShowing, and any
 * other value resets AtomicHelper.disclaimerShowing.
 */
package unnamed;

import android.content.DialogInterface;

public final class DismissFlagClearer implements DialogInterface.OnDismissListener {

    public final int which;

    public DismissFlagClearer(int which) {
        this.which = which;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (which) {
            case 0:
                CacheState.trialNoticeShowing = false;
                break;
            default:
                AtomicHelper.disclaimerShowing = false;
                break;
        }
    }

}
