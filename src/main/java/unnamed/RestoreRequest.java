package unnamed;

/**
 * A write that puts a switched-off option back to its stored value (MultiCallback2's other
 * kinds): the option's key, the tune-store key, and who hears the outcome.
 */
public final class RestoreRequest {
    public final Object context;
    public final Object tableKey;
    public final Object key;
    public final Object callback;

    public RestoreRequest(Object context, Object tableKey, Object key, Object callback) {
        this.context = context;
        this.tableKey = tableKey;
        this.key = key;
        this.callback = callback;
    }
}
