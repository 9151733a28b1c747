package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

import cc.mibevo.dashforge.LogViewerActivity;

/**
 * Reads one log for the viewer on a worker thread, then hands the result (or null and the error
 * text) to TaskRunnable 10 on the UI thread. token tells a stale load from the current one.
 */
public final class LogLoadTask implements Runnable {
    public final LogViewerActivity activity;
    public final LogEntry entry;
    public final int token;
    public final AtomicBoolean cancelled;

    public LogLoadTask(LogViewerActivity activity, LogEntry entry, int token, AtomicBoolean cancelled) {
        this.activity = activity;
        this.entry = entry;
        this.token = token;
        this.cancelled = cancelled;
    }

    @Override
    public final void run() {
        LogFile data = null;
        String error = null;
        try {
            data = LogFile.loadLog(this.activity, this.entry, this.cancelled);
        } catch (Throwable t) {
            DiagnosticLog.log("LOG", "viewer load failed: " + t);
            error = DiagnosticLog.describeError(this.activity, t);
        }
        this.activity.runOnUiThread(new TaskRunnable(10, this, data, error, false));
    }
}
