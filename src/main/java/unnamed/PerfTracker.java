package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import cc.mibevo.dashforge.PerfActivity;

import java.util.ArrayList;

/**
 * Measures acceleration and braking runs against fixed targets and keeps personal bests in prefs.
 * Linear acceleration is split into forward / lateral g in a car frame built from the gravity
 * direction plus a forward axis taken from the first strong horizontal acceleration while capturing.
 */
public final class PerfTracker {
    // recent runs, newest first, capped at 100
    public static final ArrayList<LapRecord> recentRuns = new ArrayList<>();
    public static void recordRun(Sample s) {
        // Inserting at index 0 keeps the shared list newest first, so the trim below removes the
        // oldest runs from the end.
        recentRuns.add(0, new LapRecord(System.currentTimeMillis(), s.name, s.kind, s.resultTime, s.trap, s.brakeDistance));
        while (recentRuns.size() > 100) recentRuns.remove(recentRuns.size() - 1);
    }

    /**
     * Static, so these peaks add up across every tracker instance, unlike the per-instance max
     * fields below.
     */
    public static double peakForwardG, peakBrakeG, peakLateralG;   // shared by every tracker

    // targets: kind 0 = from standstill to a speed, 1 = from standstill over a distance,
    // 2 = rolling from one speed to another, 3 = braking from a speed to 0
    public final Sample[] targets = {
        new Sample("0–30 mph", 0, 13.4112, 0.0),
        new Sample("0–60 mph", 0, 26.8224, 0.0),
        new Sample("0–100 km/h", 0, 27.77777777777778, 0.0),
        new Sample("60 ft", 1, 18.288, 0.0),
        new Sample("1/8 mile", 1, 201.168, 0.0),
        new Sample("1/4 mile", 1, 402.336, 0.0),
        new Sample("400 m", 1, 400.0, 0.0),
        new Sample("1000 m", 1, 1000.0, 0.0),
        new Sample("60–130 mph", 2, 26.8224, 58.1152),
        new Sample("100–200 km/h", 2, 27.77777777777778, 55.55555555555556),
        new Sample("60–0 mph", 3, 26.8224, 0.0),
    };

    // run state
    public boolean capturing, autoAlign, hasGravity, aligned;
    public double totalDistance, lastSpeed, runDistance, launchSpeed, accelMagnitude, currentSpeed;
    public double lastForwardG, speedMps;
    public double reactionTime = Double.NaN;
    public long runStartTime, lastSampleTime, startTime, launchTime;
    public int sampleCount, sampleIndex;
    public float[] gravity, rawSample, samples, forwardAxis, lateralAxis, linearAccel, lastGravity;
    public final float[] scratch = new float[3];
    public double forwardG, lateralG, totalG;
    public double maxForwardG, maxBrakeG, maxLateralG;

    public final Context context;
    public PerfTracker(PerfActivity activity) {
        // Holds the application context rather than the activity, so the tracker does not keep the
        // activity alive.
        context = activity.getApplicationContext();
        // one-time reset of the stored bests, rolling targets excepted
        SharedPreferences bp = DashPrefs.dashPrefs(context);
        // Runs only once per install: after the flag is written, the stored bests are just read.
        // Rolling targets (kind 2) keep their stored bests.
        if (!bp.getBoolean("perf_bests_v2", false)) {
            for (Sample t : targets) if (t.kind != 2) DashPrefs.setPerf(context, t.name, Double.NaN);
            DashPrefs.dashPrefs(context).edit().putBoolean("perf_bests_v2", true).apply();
        }
        // A missing key reads as NaN, meaning no best yet. Values come back at float precision,
        // not double.
        for (Sample t : targets) t.peak = (double) DashPrefs.dashPrefs(context).getFloat("perf_" + t.name, Float.NaN);
    }

    /**
     * Uses only the first three components of each array.
     */
    public static double dot(float[] u, float[] v) {
        return u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
    }

    // unit vector; straight up when the input is (near) zero
    public static float[] normalize(float[] v) {
        double x = v[0], y = v[1], z = v[2];
        double len = Math.sqrt(x * x + y * y + z * z);
        // A near-zero input has no direction, so straight up is returned instead of dividing by
        // almost nothing.
        if (len < 1e-06) return new float[] { 0f, 0f, 1f };
        return new float[] { (float) (v[0] / len), (float) (v[1] / len), (float) (v[2] / len) };
    }

    // takes the given horizontal acceleration as the forward axis; lateral = gravity x forward
    public final void calibrateForward(float[] accel) {
        double len = Math.sqrt(dot(accel, accel));
        // Too small to give a direction, so any earlier axes are left as they were.
        if (len < 0.001) return;
        float[] fwd = { (float) (accel[0] / len), (float) (accel[1] / len), (float) (accel[2] / len) };
        forwardAxis = fwd;
        float[] g = gravity;
        // Lateral is gravity × forward. It is perpendicular to both, and unit length when gravity
        // and forward are unit vectors at right angles. Needs gravityDir to be set.
        lateralAxis = new float[] { g[1] * fwd[2] - g[2] * fwd[1], g[2] * fwd[0] - fwd[2] * g[0], g[0] * fwd[1] - g[1] * fwd[0] };
        lastGravity = g;
    }

    public final void processSample(float[] accel) {
        float[] g = gravity;
        if (g == null) return;
        // drop the component along gravity, leaving the horizontal acceleration
        double along = dot(accel, g);
        // Subtracting along·g removes the vertical part exactly only when gravityDir is unit
        // length.
        float[] horiz = { (float) (accel[0] - g[0] * along), (float) (accel[1] - g[1] * along), (float) (accel[2] - along * g[2]) };
        linearAccel = horiz;
        // Divides by standard gravity to give g. For example, 4.9 m/s² is about 0.5 g.
        double total = totalG = Math.sqrt(dot(horiz, horiz)) / 9.80665;
        // The forward axis is fixed only once, from the first horizontal push above 0.15 g (about
        // 1.47 m/s²) while capturing.
        if (forwardAxis == null && capturing && total > 0.15) calibrateForward(horiz);
        float[] fwd = forwardAxis;
        // No forward or lateral g is produced until a forward axis exists.
        if (fwd == null) return;
        forwardG = dot(horiz, fwd) / 9.80665;
        double lat = lateralG = dot(horiz, lateralAxis) / 9.80665;
        if (forwardG > maxForwardG) maxForwardG = forwardG;
        // Braking is negative forward g, so its magnitude is tracked as a positive peak.
        if (-forwardG > maxBrakeG) maxBrakeG = -forwardG;
        if (Math.abs(lat) > maxLateralG) maxLateralG = Math.abs(lateralG);
        if (forwardG > peakForwardG) peakForwardG = forwardG;
        if (-forwardG > peakBrakeG) peakBrakeG = -forwardG;
        if (Math.abs(lateralG) > peakLateralG) peakLateralG = Math.abs(lateralG);
    }

    // logs the run and stores it when it beats the best (lower is better)
    public final void complete(Sample s) {
        // Every run is logged, including runs with no result.
        recordRun(s);
        // A NaN result is never stored. The first valid result becomes the best, and after that
        // only a lower one replaces it.
        if (!Double.isNaN(s.resultTime) && (Double.isNaN(s.peak) || s.resultTime < s.peak)) {
            double best = s.peak = s.resultTime;
            Context ctx = context;
            if (ctx != null) DashPrefs.setPerf(ctx, s.name, best);
        }
    }
}
