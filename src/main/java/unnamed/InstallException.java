/*
 * Exception whose message joins the code and a formatted "Install Error" line. When both lookup
 * tables hold the code, the line also carries the code's message and a reference anchor built from
 * its constant name; otherwise the text ends right after the colon.
 */
package unnamed;

import java.util.Locale;

/**
 * An Exception carrying an install error code.
 */
public final class InstallException extends Exception {
    public InstallException(int errorCode) {
        super(
                errorCode
                        + ": "
                        + String.format(
                        Locale.getDefault(),
                        "Install Error(%d): %s",
                        errorCode,
                        InstallErrorTables.messages.containsKey(errorCode)
                                && InstallErrorTables.constantNames.containsKey(errorCode)
                                ? InstallErrorTables.messages.get(errorCode)
                                + " (https://developer.android.com/reference/com/google/android/play/core/install/model/InstallErrorCode#"
                                + InstallErrorTables.constantNames.get(errorCode)
                                + ")"
                                : ""));
        // A code of 0 reaches throwIllegalArgument only after the super call has already built the
        // message.
        if (errorCode == 0) {
            DatabaseMapper.throwIllegalArgument("errorCode should not be 0.");
        }
    }
}
