package unnamed;

/**
 * Adds nothing; it only passes the message to GeneratedMessageBuilder.
 */
public final class ProviderDelegateImpl extends GeneratedMessageBuilder {
    public ProviderDelegateImpl(ProtoMessage message) {
        super(message);
    }
}
