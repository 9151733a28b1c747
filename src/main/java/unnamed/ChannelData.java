/*
 * Plain mutable holder for a timestamp, value array, history entries, duration and count.
 */
package unnamed;

import java.util.ArrayList;

public final class ChannelData {
    public long timestamp;
    public long[] values;
    public ArrayList<TrackHistory> entries;
    public long duration;
    public int count;
}
