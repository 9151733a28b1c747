package unnamed;

import java.util.ArrayList;

/**
 * A page read in flight. Requests for the same page that arrive meanwhile wait here as
 * {offset, byte count, BytesConsumer} and are answered from its result.
 */
public final class PendingRead {
    public final ArrayList<Object[]> waiters = new ArrayList<>();
}
