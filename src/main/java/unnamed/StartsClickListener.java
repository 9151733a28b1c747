/*
 * Routes clicks on the starts screen by a fixed action code: 0 asks for confirmation before acting
 * on every file in the activity's data folder, 2 opens OptimizerActivity, 1 lists the log files on
 * a background thread, and any other code does that listing through BackgroundTask4 with a cap.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import cc.mibevo.dashforge.OptimizerActivity;
import cc.mibevo.dashforge.StartsActivity;

import java.io.File;

public final class StartsClickListener implements View.OnClickListener {
    public final int action;
    public final StartsActivity activity;
    public StartsClickListener(StartsActivity activity, int action) { this.action = action; this.activity = activity; }
    @Override
    public final void onClick(View v) {
        final int action = this.action;
        final StartsActivity activity = this.activity;
        switch(action) {
        case 0:{ // confirm dialog over the folder's files
            File[] all = activity.dataDir.listFiles();
            // A folder listFiles cannot read gives null, counted as zero files, and that same
            // array reaches the confirm task.
            int n = all == null ? 0 : all.length;
            activity.showConfirmWithCancel(TuneUtil.getStringOrFallback(activity, 3317), TuneUtil.formatPlural(activity, 3318, n, n),
                    TuneUtil.getStringOrFallback(activity, 3319),
                    new DispatchTask2(14, this, all));
            break;
        }
        case 2:{ // open the optimizer
            Intent i = new Intent(activity, OptimizerActivity.class);
            activity.startActivity(i);
            break;
        }
        case 1:{ // background: list files
            File[] files = activity.logFiles;
            new Thread(new DispatchTask2(17, activity, files), "starts-list").start();
            break;
        }
        default:{ // background: list files, with the button disabled meanwhile
            // The clicked view is disabled before the thread starts, and shownCount is read here
            // on the click thread, so the task gets a fixed cap.
            v.setEnabled(false);
            File[] files = activity.logFiles;
            int cap = activity.shownCount;
            new Thread(new BackgroundTask4(this, files, cap, 8), "starts-list").start();
            break;
        }
        }
    }
}
