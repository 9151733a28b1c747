package unnamed;

import android.util.Log;

import java.util.Locale;

/**
 * The in-app update client's log, under one tag: each message is a format string with its
 * arguments, written at debug, info or error level.
 */
public final class AcknowledgeParams {
    public final String tag;

    public AcknowledgeParams(String tag) {
        this.tag = tag;
    }

    public static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (Throwable t) {
            return format;
        }
    }

    public void log(String format, Object... args) {
        if (Log.isLoggable("PlayCore", Log.DEBUG)) {
            Log.d("PlayCore", tag + " : " + format(format, args));
        }
    }

    public void info(String format, Object... args) {
        Log.i("PlayCore", tag + " : " + format(format, args));
    }

    public void error(Throwable t, String format, Object... args) {
        Log.e("PlayCore", tag + " : " + format(format, args), t);
    }
}
