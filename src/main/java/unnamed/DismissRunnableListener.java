/*
 * Runs an optional Runnable when a dialog is dismissed.
 */
package unnamed;

import android.content.DialogInterface;

public final class DismissRunnableListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Runnable action;

    public DismissRunnableListener(int kind, Runnable action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Both branches do the same thing, so kind has no effect: the action runs once if it is
        // non-null, and a null action is ignored.
        if (kind == 0) {
            if (action != null) {
                action.run();
            }

            return;
        } else {
            if (action != null) {
                action.run();
            }
            return;
        }
    }
}
