/*
 * A Runnable that, when scheduled, hands a load's saved arguments back to ValueCache.step so a
 * failed read can be tried again later.
 */
package unnamed;

import java.util.ArrayList;

/** Reads the same span of a ValueCache load again, counting one more attempt. */
public final class RetryTask implements Runnable {
    public final ValueCache cache;
    public final EcuConnection conn;
    public final EcuConfig table;
    public final ArrayList spans;
    public final int index;
    public final int attempt;

    public RetryTask(ValueCache cache, EcuConnection conn, EcuConfig table, ArrayList spans, int index, int attempt) {
        this.cache = cache;
        this.conn = conn;
        this.table = table;
        this.spans = spans;
        this.index = index;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        // Same index, so the same span is read; attempt + 1 lets step count the tries.
        cache.step(conn, table, spans, index, attempt + 1);
    }
}
