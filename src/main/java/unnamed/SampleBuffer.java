package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One loaded log's sample columns. The columns are parallel primitive arrays
 * that grow by doubling instead of boxing every value.
 */
public final class SampleBuffer {

    public int count;
    public long startTime;
    public long lastTime;
    public double lastValue;
    public final ArrayList<Long> samples = new ArrayList<>();
    public boolean dirty;
    /** The distance column searched by {@link #interpolate}. */
    public float[] values = new float[64];
    /** The time column read by {@link #interpolate}. */
    public float[] times = new float[64];
    public double[] doubleTimes = new double[64];
    public double[] doubleValues = new double[64];
    public float[] extras = new float[64];
    public final float[][] channels = new float[CHANNELS][64];
    public int size;
    public SessionStats owner;
    public TableHandler listener;
    public volatile byte[] cachedBytes;
    static final int CHANNELS = 5;

    /**
     * Capacity doubles from 64 to 128, 256 and so on, so appends are amortized O(1). Entries of ch
     * beyond CHANNELS are ignored.
     */
    public final void append(float time, float y, double t, double p, float extra, float[] ch) {
        // Every column grows together so they stay the same length.
        if (size == times.length) {
            int grown = size * 2;
            times = Arrays.copyOf(times, grown);
            values = Arrays.copyOf(values, grown);
            doubleTimes = Arrays.copyOf(doubleTimes, grown);
            doubleValues = Arrays.copyOf(doubleValues, grown);
            extras = Arrays.copyOf(extras, grown);
            for (int c = 0; c < channels.length; c++) {
                channels[c] = Arrays.copyOf(channels[c], grown);
            }
        }
        times[size] = time;
        values[size] = y;
        doubleTimes[size] = t;
        doubleValues[size] = p;
        extras[size] = extra;
        for (int c = 0; c < channels.length; c++) {
            // Channels missing from a short row are NaN, not 0.
            channels[c][size] = ch != null && c < ch.length ? ch[c] : Float.NaN;
        }
        size++;
    }

    /** Linear read of the time column at distance {@code t}; NaN outside the recorded span. */
    public final double interpolate(double t) {
        SampleBuffer images = this;
        int count = images.size;
        if (count == 0 || t < 0.0 || t > images.values[count - 1]) {
            return Double.NaN;
        }
        int lo = 0;
        int hi = count - 1;
        // The loop stops when lo and hi are adjacent.
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (images.values[mid] <= t) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        double loTime = images.values[lo];
        double hiTime = images.values[hi];
        double span = hiTime - loTime;
        // A single sample, or two equal distances, would divide by zero, so the lower value is
        // returned instead.
        if (hiTime <= loTime) {
            return images.times[lo];
        }
        float offset = images.times[lo];
        return offset + (t - loTime) * (images.times[hi] - offset) / span;
    }

}
