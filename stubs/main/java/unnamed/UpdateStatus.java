/*
 * Stand-in for the Play Billing library's logged failure reasons (the library is not on Maven
 * Central); the number is what a log record or error bundle carries.
 */
package unnamed;

public enum UpdateStatus {
    REASON_UNKNOWN,
    SERVICE_RESET_TO_NULL,
    LAUNCH_BILLING_FLOW_EXCEPTION,
    EXECUTE_ASYNC_TIMEOUT,
    MISSING_RESULT_FROM_EXECUTE_ASYNC,
    BILLING_OVERRIDE_SERVICE_CALL_EXCEPTION,
    LICENSE_TESTER_BILLING_OVERRIDE;

    public int getNumber() {
        return ordinal();
    }
}
