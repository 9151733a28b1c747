/*
 * Keeps an in-memory, timestamped list of the latest 60 health events for the running process and
 * renders them as a text report. logMessage and logCrash append while holding the class lock. The
 * synchronized static install and report methods take that same monitor, so report never walks a
 * list that is mid-append or mid-trim. install acts once: it hooks memory callbacks on the
 * application context and posts a background task through DiagnosticLog. exitReasonName turns a
 * numeric exit reason into a label, and heapUsage supplies the heap figure for the report.
 */
package unnamed;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public abstract class AppHealthLog {
    // Number of most recent entries kept
    private static final int KEEP = 60;
    /**
     * Set before registration is attempted, so a failed registerComponentCallbacks still counts as
     * installed and is not retried.
     */
    public static boolean installed;
    /**
     * Holds the oldest entry first and is a plain ArrayList, so every writer in this class holds
     * the class lock while touching it.
     */
    public static final ArrayList<String> events = new ArrayList<>();

    public static void logMessage(String tag, String message) {
        DiagnosticLog.log(tag, message);
        synchronized (AppHealthLog.class) {
            appendLog(message);
        }
    }

    public static String exitReasonName(int reason) {
        switch (reason) {
            case 1:
                return "EXIT_SELF";
            case 2:
                return "SIGNALED";
            case 3:
                return "LOW_MEMORY";
            case 4:
                return "CRASH";
            case 5:
                return "CRASH_NATIVE";
            case 6:
                return "ANR";
            case 7:
                return "INITIALIZATION_FAILURE";
            case 8:
                return "PERMISSION_CHANGE";
            case 9:
                return "EXCESSIVE_RESOURCE_USAGE";
            case 10:
                return "USER_REQUESTED";
            case 11:
                return "USER_STOPPED";
            case 12:
                return "DEPENDENCY_DIED";
            case 13:
                return "OTHER";
            case 14:
                return "FREEZER";
            case 15:
                return "PACKAGE_STATE_CHANGE";
            case 16:
                return "PACKAGE_UPDATED";
            default:
                return Utils.concatIntStrStr(reason, "UNKNOWN(", ")");
        }
    }

    /**
     * Not synchronized itself; the callers in this class wrap it in the class lock. Once the list
     * passes KEEP the loop drops from the front, so adding a 61st entry evicts the first.
     */
    public static void appendLog(String line) {
        String stamp = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date());
        String entry = stamp + "  " + line;
        ArrayList<String> arrayList = events;
        arrayList.add(entry);
        while (arrayList.size() > KEEP) {
            arrayList.remove(0);
        }
    }

    public static String heapUsage() {
        Runtime rt = Runtime.getRuntime();
        // Shifting right by 20 divides bytes by 1,048,576 and truncates, so 157,286,400 used bytes
        // print as 150.
        return " \u00b7 heap " + ((rt.totalMemory() - rt.freeMemory()) >> 20) + "/" + (rt.maxMemory() >> 20) + " MB";
    }

    public static synchronized void install(Context ctx) {
        if (installed) {
            return;
        }
        installed = true;
        Context app = ctx.getApplicationContext();
        try {
            app.registerComponentCallbacks(new MemoryLogger());
        } catch (Throwable ignored) {
        }
        DiagnosticLog.post(new BackgroundTask8(app, 0));
    }

    public static void logCrash(String thread, Throwable t) {
        synchronized (AppHealthLog.class) {
            appendLog("crash on " + thread + ": " + t);
        }
    }

    public static synchronized String report() {
        StringBuilder sb = new StringBuilder();
        sb.append("APP HEALTH\n");
        ArrayList<String> arrayList = events;
        if (arrayList.isEmpty()) {
            sb.append("  no exits, memory warnings or crashes recorded this run\n");
        }
        for (String entry : arrayList) {
            sb.append("  ").append(entry).append('\n');
        }
        sb.append("  heap now:").append(heapUsage()).append('\n');
        return sb.toString();
    }
}
