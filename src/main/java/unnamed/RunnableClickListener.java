/*
 * Adapts one Runnable to both view clicks and dialog button clicks.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;

public final class RunnableClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
    public final Runnable action;
    public final int kind;

    public RunnableClickListener(int kind, Runnable action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                action.run();
                return;
            default:
                action.run();
                return;
        }
    }

    /** A dialog button runs the action too. */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Unlike the view click, the dialog path checks for a null action before running it.
        if (action != null) action.run();
    }
}
