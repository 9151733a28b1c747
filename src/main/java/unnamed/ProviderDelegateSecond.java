/*
 * Builder subclass that just forwards its message to GeneratedMessageBuilder and adds nothing.
 */
package unnamed;

public final class ProviderDelegateSecond extends GeneratedMessageBuilder {
    public ProviderDelegateSecond(k70 message) {
        super(message);
    }
}
