/*
 * Builder subclass that only passes its message on to GeneratedMessageBuilder.
 */
package unnamed;

public final class PrimedRequest extends GeneratedMessageBuilder {
    public PrimedRequest(k70 message) {
        super(message);
    }
}
