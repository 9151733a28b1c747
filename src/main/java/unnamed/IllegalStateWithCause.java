package unnamed;

/**
 * {@link IllegalStateException} that carries a cause throwable.
 */
public final class IllegalStateWithCause extends IllegalStateException {

    public IllegalStateWithCause(String message, Throwable cause) {
        super(message, cause);
    }
}
