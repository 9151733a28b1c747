package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.SetupActivity;

/**
 * Positive button of the dash's prompt about an unverified ECU: opens setup, brought forward if it
 * is already in the task (CLEAR_TOP | SINGLE_TOP). With autoRun the checks start as soon as the
 * screen is ready.
 */
public final class SetupPromptListener implements DialogInterface.OnClickListener {
    public final DashActivity activity;
    public final boolean autoRun;

    public SetupPromptListener(DashActivity activity, boolean autoRun) {
        this.activity = activity;
        this.autoRun = autoRun;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(activity, SetupActivity.class).putExtra("autorun", autoRun).addFlags(603979776));
    }
}
