package unnamed;

/** One choice in a list: its id, the label shown and a time (0 or less when it has none). */
public final class TimedItem {
    public final String id;
    public final String label;
    public final long time;

    public TimedItem(String id, String label, long time) {
        this.id = id;
        this.label = label;
        this.time = time;
    }
}
