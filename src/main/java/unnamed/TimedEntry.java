/*
 * Immutable pairing of a time value with a DropReason.
 */
package unnamed;

public final class TimedEntry {
    public final long time;
    public final DropReason value;

    public TimedEntry(long time, DropReason value) {
        this.time = time;
        this.value = value;
    }
}
