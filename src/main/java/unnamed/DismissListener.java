/*
 * Handles dialog dismissal in one of two ways chosen by kind. Kind 0 runs the action unless a
 * shared one-element flag array is set, and any other kind removes the action from a Handler.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Handler;

public final class DismissListener implements DialogInterface.OnDismissListener {

    public final int kind;
    public final Object target;
    public final Runnable action;

    public DismissListener(Object target, Runnable action, int kind) {
        this.kind = kind;
        this.target = target;
        this.action = action;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0: {
                boolean[] fired = (boolean[]) target;
                // Nothing runs when fired[0] is true or the action is null.
                if (!fired[0] && action != null) {
                    action.run();
                }
                break;
            }
            default:
                ((Handler) target).removeCallbacks((DeferredTask2) action);
                break;
        }
    }
}
