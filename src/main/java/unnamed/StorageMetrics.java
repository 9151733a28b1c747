package unnamed;

/**
 * The global part of a client-metrics report: the event store's current and maximum cache size,
 * which StorageMetricsEncoder writes as its one field.
 */
public final class StorageMetrics {
    public final LongRange value;

    public StorageMetrics(LongRange value) {
        this.value = value;
    }
}
