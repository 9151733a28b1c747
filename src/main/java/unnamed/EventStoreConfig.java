package unnamed;

/**
 * Immutable value type for the event-store limits. equals, hashCode and toString all cover the
 * same five fields, so two configs built from equal arguments are interchangeable.
 */
public final class EventStoreConfig {
    public final int criticalSectionTimeoutMs;
    public final int loadBatchSize;
    public final long maxStorageSizeBytes;
    public final int maxBlobByteSizePerRow;
    public final long eventCleanUpAge;

    /**
     * Defaults in constructor order: 10485760 bytes (10 MiB) of storage, batches of 200, a 10000
     * ms timeout, a cleanup age of 604800000 ms (7 days) and 81920 bytes (80 KiB) per row blob.
     */
    public static final EventStoreConfig DEFAULT = new EventStoreConfig(10485760L, 200, 10000, 604800000L, 81920);

    /**
     * The parameter order differs from the field order. Callers pass storage size, batch size,
     * timeout, cleanup age, then blob size.
     */
    public EventStoreConfig(long maxStorageSizeInBytes, int loadBatchSize, int criticalSectionEnterTimeoutMs, long eventCleanUpAge, int maxBlobByteSizePerRow) {
        this.maxStorageSizeBytes = maxStorageSizeInBytes;
        this.loadBatchSize = loadBatchSize;
        this.criticalSectionTimeoutMs = criticalSectionEnterTimeoutMs;
        this.eventCleanUpAge = eventCleanUpAge;
        this.maxBlobByteSizePerRow = maxBlobByteSizePerRow;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof EventStoreConfig) {
            EventStoreConfig that = (EventStoreConfig) o;
            return this.maxStorageSizeBytes == that.maxStorageSizeBytes && this.loadBatchSize == that.loadBatchSize && this.criticalSectionTimeoutMs == that.criticalSectionTimeoutMs && this.eventCleanUpAge == that.eventCleanUpAge && this.maxBlobByteSizePerRow == that.maxBlobByteSizePerRow;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        long j = this.maxStorageSizeBytes;
        // Each long is folded to an int by xoring its high and low halves. The running value is
        // then multiplied by 1000003 and xored with the next field, in constructor order, so
        // configs that are equal under equals always hash alike.
        int result = ((int) (j ^ (j >>> 32))) ^ 1000003;
        return (((((((result * 1000003) ^ this.loadBatchSize) * 1000003) ^ this.criticalSectionTimeoutMs) * 1000003) ^ ((int) ((this.eventCleanUpAge >>> 32) ^ this.eventCleanUpAge))) * 1000003) ^ this.maxBlobByteSizePerRow;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("EventStoreConfig{maxStorageSizeInBytes=")
                .append(this.maxStorageSizeBytes)
                .append(", loadBatchSize=")
                .append(this.loadBatchSize)
                .append(", criticalSectionEnterTimeoutMs=")
                .append(this.criticalSectionTimeoutMs)
                .append(", eventCleanUpAge=")
                .append(this.eventCleanUpAge)
                .append(", maxBlobByteSizePerRow=");
        // The labels use the constructor's parameter names, not the field names.
        return Utils.appendIntAndTextTo(sb, this.maxBlobByteSizePerRow, "}");
    }
}
