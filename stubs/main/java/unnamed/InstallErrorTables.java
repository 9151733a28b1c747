/*
 * Stand-in for Play Core's install error tables (the in-app update library is not on Maven
 * Central): for each install error code, the name of its InstallErrorCode constant and a short
 * description, as the public API reference lists them.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class InstallErrorTables {
    public static final Map<Integer, String> messages = new HashMap<>();
    public static final Map<Integer, String> constantNames = new HashMap<>();

    private InstallErrorTables() {
    }

    private static void put(int code, String name, String message) {
        constantNames.put(code, name);
        messages.put(code, message);
    }

    static {
        put(-2, "ERROR_UNKNOWN", "An unknown error occurred.");
        put(-3, "ERROR_API_NOT_AVAILABLE", "The API is not available on this device.");
        put(-4, "ERROR_INVALID_REQUEST", "The request sent by the app is malformed.");
        put(-5, "ERROR_INSTALL_UNAVAILABLE", "The install is unavailable to this user or device.");
        put(-6, "ERROR_INSTALL_NOT_ALLOWED", "The install is not allowed in the device's current state.");
        put(-7, "ERROR_DOWNLOAD_NOT_PRESENT", "The update has not been fully downloaded yet.");
        put(-8, "ERROR_INSTALL_IN_PROGRESS", "The install is already in progress.");
        put(-9, "ERROR_PLAY_STORE_NOT_FOUND", "The Play Store app is not installed or not the official version.");
        put(-10, "ERROR_APP_NOT_OWNED", "The app is not owned by any user on this device.");
        put(-100, "ERROR_INTERNAL_ERROR", "An internal error happened in the Play Store.");
    }
}
