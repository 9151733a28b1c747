package unnamed;

public final class Segment {
    public long endNanos;
    public int flags;
    public int load;
    public String name;
    public int rpm;
    public long startNanos;
}
