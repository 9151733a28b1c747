/*
 * Delivers a deferred heading and speed sample to the GForceSensor singleton. The constructor
 * captures a timestamp, two values and a selector. run() stamps the sensor's lastAccelTimeRaw with
 * the current elapsed realtime, then passes the values to processHeading. Both switch branches do
 * the same work, so the selector does not change the outcome.
 */
package unnamed;

import android.os.SystemClock;

/** Hands a timestamped sample pair to the shared sensor instance. */
public final class DelayedRunnable implements Runnable {
    public final int uiFeed;
    public final long timestamp;
    public final double primary;
    public final double secondary;

    public DelayedRunnable(long timestamp, double primary, double secondary, int uiFeed) {
        this.uiFeed = uiFeed;
        this.timestamp = timestamp;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void run() {
        switch (uiFeed) {
            case 0: {
                GForceSensor sensor = GForceSensor.INSTANCE;
                long j = this.timestamp;
                double deg = this.primary;
                double speed = this.secondary;
                // Stamped before processHeading is called; elapsedRealtime keeps counting through
                // deep sleep.
                sensor.lastAccelTimeRaw = SystemClock.elapsedRealtime();
                sensor.processHeading(deg, speed, j);
                return;
            }
            default: {
                GForceSensor sensor = GForceSensor.INSTANCE;
                long j = this.timestamp;
                double deg = this.primary;
                double speed = this.secondary;
                sensor.lastAccelTimeRaw = SystemClock.elapsedRealtime();
                sensor.processHeading(deg, speed, j);
            }
        }
    }
}
