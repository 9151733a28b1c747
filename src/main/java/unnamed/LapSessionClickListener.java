/*
 * Handles a choice in a lap session's dialog, and the action fixed at construction decides what
 * the click does. Action 0 opens the comparison screen for the session title. Action 1 offers an
 * export of the session's gzipped JSON file. Any other value shows a confirmation with cancel and
 * hands the confirmed step to a background task.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import cc.mibevo.dashforge.LapCompareActivity;
import cc.mibevo.dashforge.LapTimerActivity;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public final class LapSessionClickListener
implements DialogInterface.OnClickListener {

    public final int action;
    public final RouteInfo session;
    public final LapTimerActivity activity;

    public LapSessionClickListener(LapTimerActivity activity, RouteInfo session, int action) {
        this.action = action;
        this.activity = activity;
        this.session = session;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        switch (this.action) {
            case 0:
                this.activity.startActivity(
                        new Intent(this.activity, LapCompareActivity.class)
                                .putExtra("session", this.session.title));
                return;
            case 1:
                // The export name joins the session mode and a DateFormat.MEDIUM date, built by
                // reading durationMs as epoch milliseconds.
                String fileName = this.session.mode + " \u00b7 "
                        + DateFormat.getDateInstance(2)
                        .format(new Date(this.session.durationMs));
                FileUtil2.showExportDialog(
                        this.activity,
                        "lapsession", fileName,
                        new FileDataSource(
                                new File(LapStorage.getSubDir(this.activity, "sessions"),
                                        this.session.title + ".json.gz")));
                return;
            default:
                this.activity.showConfirmWithCancel(
                        TuneUtil.getStringOrFallback(
                                this.activity, 1729),
                        TuneUtil.getStringOrFallback(
                                this.activity, 1730),
                        TuneUtil.getStringOrFallback(
                                this.activity, 1710),
                        new BackgroundTask5(1, this));
        }
    }
}
