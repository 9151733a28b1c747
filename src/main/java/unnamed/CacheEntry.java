package unnamed;

/**
 * What was last synced for one item: the server's version and hash, the item's label, and the
 * time window (startTime, endTime) the label was made for; -1 where no window was recorded.
 */
public final class CacheEntry {
    public final int version;
    public final String hash;
    public final String label;
    public final long startTime;
    public final long endTime;

    public CacheEntry(int version, String hash, String label, long startTime, long endTime) {
        this.version = version;
        this.hash = hash;
        this.label = label;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
