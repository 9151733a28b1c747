/*
 * Records one piece of a DynoRun: the run, index and timestamp are fixed at construction, while
 * times, rpm, load, flags and name are filled in later.
 */
package unnamed;

public final class Segment {
    public long endNanos;
    public int flags;
    public int load;
    public String name;
    public int rpm;
    public long startNanos;
    public final DynoRun segment;
    public final int index;
    public final long timestamp;

    /**
     * The DynoRun parameter tl is stored in the field named segment, and the int parameter named
     * segment goes to index.
     */
    public Segment(DynoRun tl, int segment, long timestamp) {
        this.index = segment;
        this.segment = tl;
        this.timestamp = timestamp;
    }
}
