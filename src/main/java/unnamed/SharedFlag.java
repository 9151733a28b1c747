package unnamed;

import android.content.Context;

/**
 * A value waiting to be stored for one ECU signature (lastKey) once that ECU has had its first
 * real burn (BurnHelper.burnPagesFrom); stored once, in the "shared_flags" preferences.
 */
public abstract class SharedFlag {
    /** The preference names the flags are kept under. */
    public static final String[] names = {"shared_flags"};
    public static volatile String lastKey;
    public static volatile String pendingValue;
    public static volatile boolean written;

    /** Whether a flag is stored already for lastKey. */
    public static boolean isStored(Context context) {
        return lastKey != null && context.getSharedPreferences(names[0], Context.MODE_PRIVATE).contains(lastKey);
    }

    public static void writeFlag(Context context, String signature, String value) {
        context.getSharedPreferences(names[0], Context.MODE_PRIVATE).edit().putString(signature, value).apply();
        written = true;
        DiagnosticLog.log("BURN", "shared flag stored for " + signature);
    }
}
