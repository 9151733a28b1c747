/*
 * Dialog button handler for the auto-tune screen whose behaviour is fixed by the action given at
 * construction. Actions 0 and 1 both show the same status text and run a ProfileCallback2 task
 * through TuneController; they differ only in the TaskDispatcher code, 3 or 4, handed to that task
 * as its follow-up. Any other action loads the stored JSON config into the activity's settings.
 */
package unnamed;

import cc.mibevo.dashforge.VeAutoTuneActivity;

import org.json.JSONObject;

public final class AutoTuneDialogListener implements android.content.DialogInterface.OnClickListener {
    public final VeAutoTuneActivity activity;
    public final JSONObject config;
    public final int action;

    public AutoTuneDialogListener(VeAutoTuneActivity activity, JSONObject params, int action) {
        this.action = action;
        this.activity = activity;
        this.config = params;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        final VeAutoTuneActivity activity = this.activity;
        final JSONObject config = this.config;
        switch (action) {
            case 0:
                final TaskDispatcher onBack = new TaskDispatcher(3, this);
                activity.setStatusText(TuneUtil.getStringOrFallback(activity, 249));
                TuneController.runTask(activity, new ProfileCallback2(activity, config, onBack), 0);
                return;
            case 1:
                final TaskDispatcher onRestore = new TaskDispatcher(4, this);
                activity.setStatusText(TuneUtil.getStringOrFallback(activity, 249));
                TuneController.runTask(activity, new ProfileCallback2(activity, config, onRestore), 0);
                return;
            // Any action other than 0 or 1, including negative values, ends up here.
            default:
                activity.loadSettings(config);
                return;
        }
    }
}
