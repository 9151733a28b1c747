/*
 * Serves the buttons of one log entry, with action choosing the effect: 0 opens VeAnalyzeActivity
 * for the entry, 1 opens the log, 2 passes through the DYNO feature gate, 3 exports it, and
 * anything else removes it. Each case returns right after its single call.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.LogViewerActivity;
import cc.mibevo.dashforge.VeAnalyzeActivity;

public final class LogItemClickListener implements View.OnClickListener {
    public final int action;
    public final LogViewerActivity activity;
    public final LogEntry entry;
    
    public LogItemClickListener(LogViewerActivity activity, LogEntry entry, int action) {
        this.action = action;
        this.activity = activity;
        this.entry = entry;
    }
    
    @Override
    public final void onClick(View view) {
        int action = this.action;
        LogEntry entry = this.entry;
        LogViewerActivity activity = this.activity;
        switch (action) {
            case 0:
                Intent intent = new Intent(activity, VeAnalyzeActivity.class);
                // The entry is passed to VeAnalyzeActivity as the "log" extra, by its source name.
                intent.putExtra("log", LogFile.sourceName(entry));
                activity.startActivity(intent);
                return;
            case 1:
                LogViewerActivity.openLog(activity, entry);
                return;
            case 2:
                // Goes through the DYNO feature gate, handing it a BackgroundTask5 that wraps this
                // listener.
                InstallIds.requireFeature(activity, DashFeature.DYNO, new BackgroundTask5(5, this));
                return;
            case 3:
                LogViewerActivity.exportLog(activity, entry);
                return;
            // Every action outside 0 to 3 falls here and deletes the entry, so a wrong mode number
            // removes data.
            default:
                activity.removeLog(entry);
                return;
        }
    }
}
