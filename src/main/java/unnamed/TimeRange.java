package unnamed;

/**
 * The time window that a client-metrics report covers, in ms since the epoch; TimeRangeEncoder
 * writes it as startMs and endMs.
 */
public final class TimeRange {
    public final long startMs;
    public final long endMs;

    public TimeRange(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }
}
