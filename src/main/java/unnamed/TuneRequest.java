package unnamed;

/**
 * A write that switches an auto-tune option off in the ECU's RAM (MultiCallback2 kind 1): the
 * option, the tune-store key that keeps its original value, and who hears the outcome.
 */
public final class TuneRequest {
    public final Object context;
    public final Object tableKey;
    public final Object entry;
    public final Object callback;

    public TuneRequest(Object context, Object tableKey, Object entry, Object callback) {
        this.context = context;
        this.tableKey = tableKey;
        this.entry = entry;
        this.callback = callback;
    }
}
