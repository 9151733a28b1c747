/*
 * Stand-in for the Play Billing library's logging and result-bundle helper (the library is not on
 * Maven Central): it writes to the Android log and builds the error bundles that the library's
 * calls answer with. No Play service is involved.
 */
package unnamed;

import android.os.Bundle;
import android.util.Log;

public final class BillingCodes {
    /** The response code of a call that went through: OK. */
    public static final int responseCode = 0;

    private BillingCodes() {
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public static void logWarning(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void logMessage(String tag, String message) {
        Log.i(tag, message);
    }

    /** The answer bundle of a failed call: its response code, message and why it failed. */
    public static Bundle errorBundle(ApiResponse result, UpdateStatus reason) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", result.responseCode);
        b.putString("DEBUG_MESSAGE", result.debugMessage);
        b.putInt("LOG_REASON", reason.getNumber());
        return b;
    }

    public static Object forCode(int code) {
        return Integer.valueOf(code);
    }
}
