package unnamed;

// Unchecked exception carrying a message or a cause.
public final class TuneException extends RuntimeException {
    /**
     * The message is then taken from the cause's toString().
     */
    public TuneException(Throwable cause) { super(cause); }
    public TuneException(String message) { super(message); }
}
