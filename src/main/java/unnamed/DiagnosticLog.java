package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipException;

import org.json.JSONException;

/**
 * Diagnostic log backed by a size-limited diag.log file. Entries are queued and written in batches
 * by a daemon writer thread; with no writer, or a full queue, they are appended directly.
 * Every call is a no-op before init().
 */
public abstract class DiagnosticLog {

    // Pending entries and deferred actions for the writer thread, capped at 20000.
    public static final LinkedBlockingQueue pendingEntries = new LinkedBlockingQueue(20000);
    public static volatile File logFile;
    public static volatile CallbackHub logSink; // receives every entry alongside the file
    public static Thread writerThread;
    public static final RotatingLog diagLogFile = new RotatingLog("diag", "diag.log", 524288L, "(log trimmed)");
    public static int processId;
    public static String sessionId = "";
    public static boolean exceptionHandlerInstalled;
    // Per-entry timestamp prefix.
    public static final LogDateFormat timestampFormat = new LogDateFormat();

    public static synchronized void init(Context ctx) {
        if (logFile != null) return;
        try {
            diagLogFile.init(ctx);
            if (diagLogFile.getFile() == null) return; // couldn't create it — stay a no-op
            processId  = android.os.Process.myPid();
            // 6 hex digits of the current time in ms tell sessions of the same process id apart.
            sessionId = Integer.toHexString((int)(System.currentTimeMillis() & 0xFFFFFFL));
            if (writerThread == null) {
                writerThread = new Thread(new BackgroundTask6(3), "diag-writer");
                writerThread.setDaemon(true);
                writerThread.setPriority(Thread.MIN_PRIORITY);
                writerThread.start();
            }
            logFile = diagLogFile.getFile(); // set last: until then log() stays a no-op
        } catch (Throwable ignored) {}
        if (logFile == null) return;
        log("APP", "init pid=" + processId + " session=" + sessionId);
        logDeviceInfo(ctx);
        if (!exceptionHandlerInstalled) {
            exceptionHandlerInstalled = true;
            Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CrashReportingHandler(prev)); // install once
        }
        AppHealthLog.install(ctx);
    }

    /**
     * Append one entry. Never blocks: the line is queued for the writer thread, or written directly
     * when there is no writer or the queue is full. Before init() nothing is logged.
     */
    public static void log(String tag, String msg) {
        if (logFile == null) return;
        String line = (((SimpleDateFormat) timestampFormat.get()).format(new Date()) + "" + processId + "/" + sessionId + "  " + tag + " | ") + msg +  "\n";
        if (writerThread != null && pendingEntries.offer(new LogEntry2(tag, line))) return;     // queued for the writer
        if (logFile == null) return;       // nowhere to write
        diagLogFile.append(line);   // no writer or queue full: write directly
    }

    /**
     * Writes every queued entry, then a CRASH line to the sink and the file, on the calling thread.
     */
    public static void writeCrash(String msg) {
        if (logFile == null) return;
        while (true) { Object q = pendingEntries.poll(); if (q == null) break; try { writeEntry(q); } catch (Throwable ignored) {} }
        String line = ((SimpleDateFormat) timestampFormat.get()).format(new Date()) + "" + processId + "/" + sessionId + "  CRASH | " + msg +  "\n";
        CallbackHub s = logSink; if (s != null) try { s.writeTrace("CRASH", line); } catch (Throwable ignored) {}
        if (logFile != null) diagLogFile.append(line);
    }

    public static void logDeviceInfo(Context ctx) {
        try {
            int sdk = Build.VERSION.SDK_INT;
            int target = -1;
            try { target = ctx.getApplicationInfo().targetSdkVersion; } catch (Throwable ignored) {}
            String legacy = "";
            if (sdk >= 29) try { legacy = String.valueOf(Environment.isExternalStorageLegacy()); } catch (Throwable ignored) { legacy = "?"; }
            String extState = "?"; try { extState = Environment.getExternalStorageState(); } catch (Throwable ignored) {}
            String downloads = "?"; try { downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(); } catch (Throwable ignored) {}
            log("DEV", "device=" + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.PRODUCT + ") android=" + Build.VERSION.RELEASE + " sdk=" + sdk + " target=" + target + " extState=" + extState + " legacyStorage=" + legacy + " downloads=" + downloads);
        } catch (Throwable ignored) {}
    }

    /** Handles one queued item; consecutive queued entries are appended in one batch of up to 64K chars. */
    public static void writeEntry(Object q) {
        if (q instanceof Runnable) { ((Runnable) q).run(); return; } // deferred action, in order with the entries
        LogEntry2 e = (LogEntry2) q;
        StringBuilder batch = new StringBuilder(e.msg);
        CallbackHub s = logSink;
        if (s != null) s.writeTrace(e.tag, e.msg);
        while (true) {
            Object peeked = pendingEntries.peek();
            if (!(peeked instanceof LogEntry2) || batch.length() >= 1 << 16) break;
            pendingEntries.poll();
            LogEntry2 more = (LogEntry2) peeked;
            batch.append(more.msg);
            if (s != null) s.writeTrace(more.tag, more.msg);
        }
        String data = batch.toString();
        if (logFile != null) diagLogFile.append(data);
    }

    /** Whether an exception message is short and plain enough to show to the user. */
    public static boolean isUsefulMessage(String msg) {
        if (msg == null) return false;
        String m = msg.trim();
        if (m.length() < 4 || m.length() > 140) return false;
        if (m.indexOf("java.") >= 0 || m.indexOf("Exception") >= 0 || m.indexOf("Error") >= 0) return false;
        if (m.indexOf('$') >= 0 || m.indexOf("") >= 0) return false;
        if (m.indexOf("content://") >= 0 || m.indexOf("/storage/") >= 0) return false;
        return true;
    }

    /**
     * Run an action on the writer thread, in order with the queued entries. With no writer, or a
     * full queue, it runs inline instead.
     */
    public static void post(Runnable action) {
        if (writerThread != null && pendingEntries.offer(action)) return;
        try { action.run(); } catch (Throwable ignored) {}
    }

    /**
     * Map a caught Throwable to a user-facing message: specific categories first, then a plain
     * exception message, else a class-based fallback.
     */
    public static String describeError(Context ctx, Throwable e) {
        if (e instanceof SecurityException)   return TuneUtil.getStringOrFallback(ctx, 1337);
        if (e instanceof FileNotFoundException) return TuneUtil.getStringOrFallback(ctx, 1338);
        if (e instanceof OutOfMemoryError)    return TuneUtil.getStringOrFallback(ctx, 1339);
        if (e instanceof ZipException)        return TuneUtil.getStringOrFallback(ctx, 1340);
        if (e instanceof ErrorWithArgs) {
            ErrorWithArgs coded = (ErrorWithArgs) e;
            return TuneUtil.formatText(ctx, coded.code, coded.args);
        }
        String msg = e.getMessage();
        if (e.getClass() == Exception.class || e.getClass() == IOException.class) {
            if (isUsefulMessage(msg)) return msg.trim();
        }
        if (e instanceof IOException) return TuneUtil.getStringOrFallback(ctx, 1341);
        if (e instanceof NumberFormatException || e instanceof IllegalArgumentException
                || e instanceof JSONException)
                                              return TuneUtil.getStringOrFallback(ctx, 1342);
        return TuneUtil.getStringOrFallback(ctx, 1336);
    }

    /** Context-free variant with fixed English messages. */
    public static String userMessageFor(Throwable e) {
        if (e instanceof SecurityException)     return "The app isn't allowed to open that file. Pick it again, from Documents or Downloads.";
        if (e instanceof FileNotFoundException) return "That file isn't there any more.";
        if (e instanceof OutOfMemoryError)      return "It's too big to open on this device.";
        if (e instanceof ZipException)          return "The file is damaged, or isn't a zip.";
        String msg = e.getMessage();
        if ((e.getClass() == Exception.class || e.getClass() == IOException.class || e instanceof ErrorWithArgs)
                && isUsefulMessage(msg)) return msg.trim();
        if (e instanceof IOException)           return "The file couldn't be read.";
        if (e instanceof NumberFormatException || e instanceof IllegalArgumentException
                || e instanceof JSONException) return "The file isn't in the format expected.";
        return "Something went wrong.";
    }
}
