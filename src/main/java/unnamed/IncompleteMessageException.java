package unnamed;

/**
 * Thrown when a message is built without all of its required fields.
 */
public final class IncompleteMessageException extends RuntimeException {
    public IncompleteMessageException() {
        super("Message was missing required fields.");
    }
}
