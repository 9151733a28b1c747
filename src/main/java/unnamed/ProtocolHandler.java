/*
 * Builder that only passes its k70 default instance to GeneratedMessageBuilder.
 */
package unnamed;

public final class ProtocolHandler extends GeneratedMessageBuilder {
    public ProtocolHandler(k70 defaultInstance) {
        super(defaultInstance);
    }
}
