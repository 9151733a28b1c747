package unnamed;

/** A name paired with its {@link TaggedCallback}. */
public final class NamedPayload {
    public final String name;
    public final TaggedCallback payload;

    /**
     * Both fields are set once and never change.
     */
    public NamedPayload(String n, TaggedCallback p) {
        this.name = n;
        this.payload = p;
    }
}
