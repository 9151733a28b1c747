/*
 * Handles a dialog button click for OutputTestActivity. An action of 0 calls onDialogConfirmed.
 * Any other action opens a further confirmation dialog, whose callback is a BackgroundTask5 that
 * wraps this listener.
 */
package unnamed;

import android.content.DialogInterface;

import cc.mibevo.dashforge.OutputTestActivity;

public final class OutputTestClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final OutputTestActivity activity;

    public OutputTestClickListener(OutputTestActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int event = this.action;
        OutputTestActivity activity = this.activity;
        // The button index is ignored; only the action fixed at construction decides what happens.
        switch (event) {
            case 0:
                OutputTestActivity.onDialogConfirmed(activity);
                return;
            default:
                ForgeBaseActivity.showConfirmDialog(activity, TuneUtil.get(activity, 2677), TuneUtil.get(activity, 2680), TuneUtil.get(activity, 11), TuneUtil.get(activity, 10), new BackgroundTask5(19, this));
                return;
        }
    }
}
