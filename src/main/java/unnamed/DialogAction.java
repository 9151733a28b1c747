package unnamed;

import android.content.DialogInterface;

/**
 * Runs a wrapped action, as a menu row (kind 1) or as a dialog button (kind 18). A kind 1 row
 * whose flag is set rebuilds the open menu level afterwards, so its on/off label shows the new
 * state; actions that refresh the menu themselves are wrapped with the flag off.
 */
public final class DialogAction implements Runnable, DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Runnable action;
    public final boolean flag;

    public DialogAction(int kind, Object owner, Runnable action, boolean flag) {
        this.kind = kind;
        this.owner = owner;
        this.action = action;
        this.flag = flag;
    }

    @Override
    public void run() {
        action.run();
        if (kind == 1 && flag) ((MenuBuilder) owner).session.onRowTapped();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        run();
    }
}
