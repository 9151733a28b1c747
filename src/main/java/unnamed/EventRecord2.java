/*
 * Value object pairing an encoded payload with a non-null priority, with equality and hashing over
 * both fields.
 */
package unnamed;

/** Immutable event holding a payload and its priority. */
public final class EventRecord2 {
    public final EncodedMessage payload;
    public final Priority priority;

    public EventRecord2(EncodedMessage payload, Priority priority) {
        this.payload = payload;
        if (priority == null) {
            // throw null raises NullPointerException if the helper returns, so construction never
            // completes with a null priority.
            DatabaseMapper.throwNullPointer("Null priority");
            throw null;
        }
        this.priority = priority;
    }

    @Override
    public boolean equals(Object o1) {
        if (o1 == this) {
            return true;
        }
        if (o1 instanceof EventRecord2) {
            final EventRecord2 o = (EventRecord2) o1;
            return payload.equals(o.payload) &&
                   priority.equals(o.priority);

        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 1000003 and xors in the next field's hash, so equal payload and
        // priority give equal hashes, matching equals.
        int h$ = 1;
        h$ *= 1000003;
        // code is always null and contributes 0
        h$ *= 1000003;
        h$ ^= payload.hashCode();
        h$ *= 1000003;
        h$ ^= priority.hashCode();
        return h$;
    }

    @Override
    public String toString() {
        return "Event{"
             + "code=" + null + ", "
             + "payload=" + payload + ", "
             + "priority=" + priority
            + "}";
    }
}
