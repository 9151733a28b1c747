/*
 * Unchecked application exception carrying a message and an optional cause.
 */
package unnamed;

public final class AppException extends RuntimeException {
    public AppException(String msg) { super(msg); }
    public AppException(String msg, Throwable cause) { super(msg, cause); }
}
