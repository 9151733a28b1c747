/*
 * Plain holder of timestamps, BytePair entries and a total duration, all null or 0 until assigned.
 */
package unnamed;

import java.util.ArrayList;

public final class TrackHistory {
    public long[] timestamps;
    public ArrayList<BytePair> entries;
    public long totalDuration;
}
