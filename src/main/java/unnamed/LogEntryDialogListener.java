/*
 * Handles dialog clicks for one log entry in the log viewer. Action 0 serves the entry's options
 * list, where the clicked index picks analyze, share, export or delete. Analyze opens
 * VeAnalyzeActivity with the entry's source name as the "log" extra. Delete takes two steps: the
 * confirmation's positive button builds a second listener with action 1. That listener's click
 * reaches the default branch and starts a "log-delete" background thread.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cc.mibevo.dashforge.LogViewerActivity;
import cc.mibevo.dashforge.VeAnalyzeActivity;

public final class LogEntryDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final LogViewerActivity activity;
    public final LogEntry entry;

    public LogEntryDialogListener(LogViewerActivity logViewerActivity, LogEntry logEntry, int i) {
        this.action = i;
        this.activity = logViewerActivity;
        this.entry = logEntry;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        LogViewerActivity logViewer = this.activity;
        switch (action) {
            case 0:
                LogEntry logEntry = this.entry;
                String itemName = logEntry.name;
                // Index 0 is analyze, 1 is share and 2 is export. Any higher index falls through
                // to the delete confirmation below.
                if (i == 0) {
                    String[][] strArr = LogViewerActivity.columnAliases;
                    Intent intent = new Intent(logViewer, VeAnalyzeActivity.class);
                    intent.putExtra("log", LogFile.sourceName(logEntry));
                    logViewer.startActivity(intent);
                    return;
                }
                if (i == 1) {
                    LogViewerActivity.shareLog(logViewer, logEntry);
                    return;
                }
                if (i == 2) {
                    String[][] strArr2 = LogViewerActivity.columnAliases;
                    // The file name offered for export is the entry name passed through
                    // formatSessionName. MultiCallback3 receives the entry and the viewer with
                    // code 2.
                    FileUtil2.showExportDialog(logViewer, "log", LogFile.stripExtension(itemName), new MultiCallback3(2, logEntry, logViewer, false));
                    return;
                }
                String[][] strArr3 = LogViewerActivity.columnAliases;
                // The negative button has a null listener, so cancelling only closes the dialog
                // and deletes nothing.
                new AlertDialog.Builder(logViewer).setTitle(TuneUtil.getStringOrFallback(logViewer, 1776)).setMessage(TuneUtil.formatText(logViewer, 1777, DashForgeUtils.formatSessionName(itemName))).setPositiveButton(TuneUtil.getStringOrFallback(logViewer, 1764), new LogEntryDialogListener(logViewer, logEntry, 1)).setNegativeButton(TuneUtil.getStringOrFallback(logViewer, 11), (DialogInterface.OnClickListener) null).show();
                return;
            default:
                // The background task is given the application context rather than the activity,
                // together with this listener, which carries the entry.
                Context appContext = logViewer.getApplicationContext();
                new Thread(new BackgroundTask7(13, this, appContext), "log-delete").start();
                return;
        }
    }
}
