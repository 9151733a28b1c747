/*
 * Immutable pair of long bounds, start and end, set once at construction.
 */
package unnamed;

public final class LongRange {
    public final long start;
    public final long end;

    public LongRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
