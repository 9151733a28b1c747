/*
 * Mutable per-channel holder with counters, a ready flag, two 25-slot int arrays, and min/max
 * readings that start as NaN.
 */
package unnamed;

public final class ChannelState {
    public int count;
    public int index;
    public boolean ready;
    public int pending;
    public int tick;
    public final int[] bucketsA = new int[25];
    public final int[] bucketsB = new int[25];
    public double minReading = Double.NaN;
    public double maxReading = Double.NaN;
}
