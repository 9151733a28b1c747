package unnamed;

// Builder for a GeneratedMessageLite message.
public final class ProtoBuilderImpl extends GeneratedMessageBuilder {
    public ProtoBuilderImpl(k70 defaultInstance) {
        super(defaultInstance);
    }
}
