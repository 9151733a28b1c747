/*
 * Builder for EncodedMessage whose add method calls copyOnWrite, then stores a DeviceInfo into the
 * builder's instance.
 */
package unnamed;

public final class EncodedMessageBuilder extends GeneratedMessageBuilder {

    public EncodedMessageBuilder(k70 origin) {
        super(origin);
    }

    public final void add(DeviceInfo info) {
        this.copyOnWrite();
        EncodedMessage.setInfo((EncodedMessage) this.instance, info);
    }

}
