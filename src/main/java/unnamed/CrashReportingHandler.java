/*
 * Handles uncaught exceptions by writing the thread name and full stack trace to two logs, then
 * passing the exception on to the handler it wraps.
 */
package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class CrashReportingHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReportingHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Any failure while logging is swallowed so that the wrapped handler still runs.
        try {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            DiagnosticLog.writeCrash("thread=" + t.getName() + "\n" + sw.toString());
            AppHealthLog.logCrash(t.getName(), e);
        } catch (Throwable ignored) {}
        // With a null default handler nothing further happens after logging.
        if (this.defaultHandler != null) {
            this.defaultHandler.uncaughtException(t, e);
        }
    }
}
