/*
 * A builder that passes its message straight to GeneratedMessageBuilder.
 */
package unnamed;

public final class WrappedList extends GeneratedMessageBuilder {
    public WrappedList(k70 message) {
        super(message);
    }
}
