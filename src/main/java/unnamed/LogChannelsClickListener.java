/*
 * Dialog button handler for LogChannelsActivity: action 0 saves and finishes the activity, and any
 * other action calls callSuperBackPressed. The clicked button and dialog are ignored; only the
 * action fixed at construction decides.
 */
package unnamed;

import android.content.DialogInterface;

import cc.mibevo.dashforge.LogChannelsActivity;

public final class LogChannelsClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final LogChannelsActivity activity;

    public LogChannelsClickListener(LogChannelsActivity activity, int loopindex) {
        this.action = loopindex;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int a = action;
        LogChannelsActivity la = activity;
        switch (a) {
            case 0 -> LogChannelsActivity.saveAndFinish(la);
            default -> {
                LogChannelsActivity.callSuperBackPressed(la);
                return;
            }
        }
    }
}
