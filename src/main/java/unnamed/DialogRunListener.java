/*
 * Dialog button listener that runs one stored action whatever button was pressed; the
 * constructor's which picks the variant, not the pressed button.
 */
package unnamed;

import android.content.DialogInterface;

public final class DialogRunListener implements DialogInterface.OnClickListener {
    public final Runnable action;
    public final int which;

    public DialogRunListener(int which, Runnable action) {
        this.which = which;
        this.action = action;
    }

    public final void onClick(DialogInterface dialog, int button) {
        int which = this.which;
        Runnable action = this.action;
        // Variants 2 and 4 skip a null action; 0, 1, 3 and any other value run it directly.
        switch (which) {
            case 0:
                action.run();
                break;
            case 1:
                action.run();
                break;
            case 2:
                if (action != null) {
                    action.run();
                }
                break;
            case 3:
                action.run();
                break;
            case 4:
                if (action != null) {
                    action.run();
                }
                break;
            default:
                // Only the default variant calls TuneController2.release() before running the
                // action.
                TuneController2.release();
                action.run();
        }

    }
}
