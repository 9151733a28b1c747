package unnamed;

public final class ProviderDelegateSecond extends GeneratedMessageBuilder {
    public ProviderDelegateSecond(ProtoMessage message) {
        super(message);
    }
}
