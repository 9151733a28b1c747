package unnamed;

/**
 * Builder of ActionEvent messages.
 */
public final class MessageBuilder extends GeneratedMessageBuilder {
    public MessageBuilder(k70 defaultInstance) {
        super(defaultInstance);
    }
}
