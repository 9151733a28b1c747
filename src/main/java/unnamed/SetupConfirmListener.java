/*
 * Click handler that asks the user to confirm placing a setup file. The overwrite flag picks the
 * title, message and button texts. Confirming hands the activity, the flag, the file name and the
 * source id to a DialogClickHandler4 with action 2.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

import cc.mibevo.dashforge.SetupActivity;

public final class SetupConfirmListener implements View.OnClickListener {
    public final SetupActivity activity;
    public final String fileName;
    public final boolean overwrite;
    public final String sourceId;

    public SetupConfirmListener(SetupActivity activity, String sourceId, String fileName, boolean overwrite) {
        this.activity = activity;
        this.sourceId = sourceId;
        this.fileName = fileName;
        this.overwrite = overwrite;
    }

    @Override
    public final void onClick(View view) {
        if (activity.runner != null) return; // ignore taps while a runner is active
        // Cancel has no listener, so dismissing the dialog changes nothing; the file name is only
        // formatted into the message.
        new AlertDialog.Builder(activity)
                .setTitle(TuneUtil.getStringOrFallback(activity, overwrite ? 2948 : 2949))
                .setMessage(overwrite
                        ? TuneUtil.formatText(activity, 2950, fileName)
                        : TuneUtil.formatText(activity, 2951, fileName))
                .setPositiveButton(
                        TuneUtil.getStringOrFallback(activity, overwrite ? 2952 : 2953),
                        new DialogClickHandler4(activity, overwrite, fileName, sourceId, 2))
                .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null)
                .show();
    }
}
