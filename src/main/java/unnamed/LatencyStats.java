package unnamed;

import java.util.Arrays;
import java.util.Locale;

/**
 * The HUD receiver's frame latencies over one report window, in ms above the link's best: the
 * median, 95th percentile and worst for the 30-s log line. Keeps the last 4096 samples.
 */
public final class LatencyStats {
    public final long[] samples = new long[4096];
    public int count;
    public long total;

    public final void add(long latencyMs) {
        samples[(int) (total % samples.length)] = latencyMs;
        total++;
        if (count < samples.length) count++;
    }

    public final String summary() {
        if (count == 0) return "n/a (no numbered frames)";
        long[] sorted = Arrays.copyOf(samples, count);
        Arrays.sort(sorted);
        return String.format(Locale.US, "%d ms median, %d ms at 95%%, %d ms at most",
                sorted[(count - 1) / 2], sorted[(int) Math.min(count - 1, Math.ceil(count * 0.95) - 1)], sorted[count - 1]);
    }

    public final void reset() {
        count = 0;
        total = 0;
    }
}
