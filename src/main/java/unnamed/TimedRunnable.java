/*
 * Runs one of three jobs chosen by kind, using target and two doubles. Kinds 0 and 1 sync nearby
 * tracks for a LapTimerActivity at valueA and valueB. Kind 0 also posts the synced count to the UI
 * thread. Any other kind passes both values to the GForceSensor's dyno listener with the time
 * since the previous sample.
 */
package unnamed;

import android.os.SystemClock;

import cc.mibevo.dashforge.LapTimerActivity;

public final class TimedRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final double valueA;
    public final double valueB;

    public TimedRunnable(Object target, double valueA, double valueB, int kind) {
        this.kind = kind;
        this.target = target;
        this.valueA = valueA;
        this.valueB = valueB;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                LapTimerActivity activity = (LapTimerActivity) target;
                int count = LapStorage.syncNearbyTracks(activity, valueA, valueB);
                // The synced count goes to UiTask as kind 1 on the UI thread.
                activity.runOnUiThread(new UiTask(this, count, 1));
                return;
            case 1:
                LapStorage.syncNearbyTracks((LapTimerActivity) target, valueA, valueB);
                return;
            // Any kind other than 0 or 1 lands here and needs a GForceSensor target. Without a
            // listener, the timestamp is left unchanged. Example: the first sample gets dt 0, and
            // a 350 ms gap is capped to 200.
            default:
                GForceSensor sensor = (GForceSensor) target;
                DynoSampler dyno = sensor.gForceListener;
                if (dyno != null) {
                    long now = SystemClock.elapsedRealtime();
                    long last = sensor.hudTimestamp;
                    // gap since the previous sample, capped at 200 ms
                    long dt = last == 0 ? 0 : Math.min(200L, now - last);
                    sensor.hudTimestamp = now;
                    dyno.recordSample(valueA, valueB, dt);
                    return;
                }
                return;
        }
    }
}
