package unnamed;

/** A dashboard that can't be imported; the message says why, in the user's language. */
public final class ImportException extends RuntimeException {
    public ImportException(String message) {
        super(message);
    }
}
