/*
 * Value holder for one stored event: its id, transport context and event. Equality and hashing use
 * all three fields.
 */
package unnamed;

public final class PersistedEvent {
    public final long eventId;
    public final TransportContext transportContext;
    public final EventInternal event;

    public PersistedEvent(long id, TransportContext context, EventInternal event) {
        this.eventId = id;
        this.transportContext = context;
        this.event = event;
    }

    @Override
    public final boolean equals(Object obj) {
        // Same instance is equal at once. Otherwise, only a PersistedEvent whose id, context and
        // event all match is equal; null fails the instanceof test.
        if (obj == this) {
            return true;
        }
        if (obj instanceof PersistedEvent) {
            PersistedEvent event = (PersistedEvent) obj;

            if (this.eventId == event.eventId) {
                if (this.transportContext.equals(event.transportContext)) {
                    if (this.event.equals(event.event)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        long id = this.eventId;
        // The 64-bit id is folded to an int by xoring its halves, and each field is then mixed in
        // with multiplier 1000003, so equal objects hash equal.
        int idHash = ((int) (id ^ (id >>> 32))) ^ 1000003;
        int contextHash = (idHash * 1000003) ^ this.transportContext.hashCode();
        int eventHash = ((contextHash * 1000003) ^ this.event.hashCode());
        return eventHash;
    }

    @Override
    public final String toString() {
        return "PersistedEvent{id=" + this.eventId + ", transportContext=" + this.transportContext + ", event=" + this.event + "}";
    }
}
