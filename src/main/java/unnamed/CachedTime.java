package unnamed;

/** The clock readout's cache: a whole second (epoch seconds) and the time text formatted for it. */
public final class CachedTime {
    public final long second;
    public final Object text;

    public CachedTime(long second, Object text) {
        this.second = second;
        this.text = text;
    }
}
