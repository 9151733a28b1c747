package unnamed;

public final class ArrayBuilder extends GeneratedMessageBuilder {

    public ArrayBuilder(LiteMessage origin) {
        super(origin);
    }

    public final void add(DeviceInfo info) {
        // Runs before every change to the message.
        this.ensureMutable();
        EncodedMessage.setInfo((EncodedMessage) this.message, info);
    }

}
