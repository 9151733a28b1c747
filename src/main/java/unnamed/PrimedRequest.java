package unnamed;

/**
 * Adds nothing to MessageBuilderBase. It only passes the message on.
 */
public final class PrimedRequest extends MessageBuilderBase {
    public PrimedRequest(ProtoMessage message) {
        super(message);
    }
}
