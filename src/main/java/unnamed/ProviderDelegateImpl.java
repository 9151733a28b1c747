/*
 * Builder that only passes its message to the GeneratedMessageBuilder base and adds no behaviour
 * of its own.
 */
package unnamed;

public final class ProviderDelegateImpl extends GeneratedMessageBuilder {
    public ProviderDelegateImpl(k70 message) {
        super(message);
    }
}
