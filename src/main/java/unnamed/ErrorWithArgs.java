package unnamed;

/**
 * An error whose user-facing text is the string with id code, formatted with args; the message is
 * the plain English form (DiagnosticLog.describeError picks the localized one).
 */
public class ErrorWithArgs extends Exception {
    public final int code;
    public final Object[] args;

    public ErrorWithArgs(int code, String message, Object... args) {
        super(message);
        this.code = code;
        this.args = args;
    }
}
