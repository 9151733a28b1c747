/*
 * Stand-in for the Play Billing library's fixed call results (the library is not on Maven
 * Central): response codes with their messages.
 */
package unnamed;

public final class BillingResults {
    public static final ApiResponse asyncTimeout = create(-3, "Timeout communicating with service.");
    public static final ApiResponse timedOut = asyncTimeout;
    public static final ApiResponse disconnected = create(-1, "Service connection is disconnected.");
    public static final ApiResponse CONNECTION_FAILED = create(2, "Billing service unavailable on device.");
    public static final ApiResponse error = create(6, "An internal error occurred.");

    private BillingResults() {
    }

    public static ApiResponse create(int code, String message) {
        ApiResponse r = new ApiResponse();
        r.responseCode = code;
        r.debugMessage = message;
        return r;
    }
}
