/*
 * Exception that carries a numeric code and an argument array next to its message, all fixed at
 * construction.
 */
package unnamed;

public final class CodedException extends Exception {
    public final Object[] args;
    public final int code;

    public CodedException(int code, String message, Object... args) {
        super(message);
        this.code = code;
        this.args = args;
    }
}
