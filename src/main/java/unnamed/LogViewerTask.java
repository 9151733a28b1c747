/*
 * Runnable posted for a LogViewerActivity, with mode choosing one of three actions. Mode 0 cancels
 * loading, and mode 1 shows the log list only when no log store is loaded and no log is being
 * viewed. Any other mode advances playback by one frame and reposts itself every 33 ms until
 * playback stops, the chart is gone or the cursor reaches the end.
 */
package unnamed;

import android.os.SystemClock;

import cc.mibevo.dashforge.LogViewerActivity;

public final class LogViewerTask implements Runnable {
    public final LogViewerActivity activity;
    public final int mode;

    public LogViewerTask(LogViewerActivity logViewerActivity, int i) {
        this.mode = i;
        this.activity = logViewerActivity;
    }

    @Override
    public final void run() {
        int i = this.mode;
        LogViewerActivity logViewerActivity = this.activity;
        switch (i) {
            case 0:
                String[][] aliases = LogViewerActivity.columnAliases;
                logViewerActivity.cancelLoading();
                return;
            case 1:
                if (logViewerActivity.logStore == null && !logViewerActivity.viewingLog) {
                    logViewerActivity.showLogList();
                    return;
                }
                return;
            default:
                if (logViewerActivity.playing && logViewerActivity.chartView != null) {
                    long uptimeMillis = SystemClock.uptimeMillis();
                    // Seconds since the previous frame: a 66 ms gap gives 0.066, which is
                    // multiplied by playSpeed and added to the cursor. playStart then moves to
                    // now, so the next frame measures only its own gap.
                    float f = (uptimeMillis - logViewerActivity.playStart) / 1000.0f;
                    logViewerActivity.playStart = uptimeMillis;
                    TraceGraphView traceGraphView = logViewerActivity.chartView;
                    float currentCursor = traceGraphView.currentCursor() + (logViewerActivity.playSpeed * f);
                    // At or past maxSpan, the cursor is clamped to the end and playback is stopped
                    // rather than reposted.
                    if (currentCursor >= traceGraphView.maxSpan) {
                        traceGraphView.setCursor(traceGraphView.maxSpan);
                        logViewerActivity.cancelLoading();
                        return;
                    }
                    traceGraphView.setCursor(currentCursor);
                    logViewerActivity.handler.postDelayed(this, 33L);
                    return;
                }
                return;
        }
    }
}
