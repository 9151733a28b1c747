package unnamed;

/** A signed ("dfSigned") document whose block is malformed or whose signature does not check. */
public final class SignedPayloadException extends RuntimeException {
    public SignedPayloadException(String message) {
        super(message);
    }
}
