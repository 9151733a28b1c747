package unnamed;

/**
 * Where a check that gives up (and returns null or nothing) says why: the reason goes to the
 * diagnostic log.
 */
public abstract class ErrorLog {
    /** A file or image that isn't what it should be. */
    public static void fail(String reason) {
        DiagnosticLog.log("CHECK", reason);
    }

    /** A step that could not be done with what it was given. */
    public static void report(String reason) {
        DiagnosticLog.log("CHECK", reason);
    }
}
