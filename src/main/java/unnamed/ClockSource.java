package unnamed;

import android.os.SystemClock;

/**
 * Chosen once when the class loads; every user shares the same clock instance.
 */
public abstract class ClockSource {
    public static final PlusUpgrade clock;

    static {
        PlusUpgrade source;
        // Falls back to the millisecond clock when elapsedRealtimeNanos is unavailable
        try {
            SystemClock.elapsedRealtimeNanos();
            source = new PlusUpgrade(0);
        } catch (Throwable e) {
            SystemClock.elapsedRealtime();
            source = new PlusUpgrade(1);
        }
        clock = source;
    }
}
