/*
 * Accumulates per-session engine statistics from samples: the AFR range and the time spent lean
 * under load, peak coolant, intake and oil temperatures, and the lowest oil pressure above 2000
 * rpm. It also records lean and oil events with a location, at most one of each kind every 3000
 * ms. NaN means no reading yet in every min and max field, and putFinite leaves NaN and infinite
 * values out of the JSON.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionStats {
    public double fuelUsed;
    public double distance;
    public double elapsedTime;
    public long lastSampleTime;
    public long leanDuration;
    public double minLean = Double.NaN;
    public double maxLean = Double.NaN;
    public double maxCoolantTemp = Double.NaN;
    public double maxIntakeTemp = Double.NaN;
    public double maxOilTemp = Double.NaN;
    public double minOilPressure = Double.NaN;
    public final ArrayList<Event> events = new ArrayList<>();
    public final long[] buckets = new long[126];
    /**
     * This equals -2^61, far in the past, so the first event is never throttled. nowMs minus this
     * value does not overflow for realistic times.
     */
    public long lastLeanEventTime = -2305843009213693952L;
    public long lastOilEventTime = -2305843009213693952L;

    public static void putFinite(JSONObject object, String key, double value) throws JSONException {
        if (!Double.isNaN(value) && !Double.isInfinite(value)) object.put(key, value);
    }

    public final void recordSample(double afr, double targetAfr, double tps, double rpm, double coolant, double mat, double oilTemp, double oilPressPa, double oilDelta, double lat, double lon, long nowMs, long dtMs) {
        // A sample with a non-positive dtMs is ignored completely, temperatures included.
        if (dtMs <= 0L) return;
        // A NaN rpm counts as not running.
        boolean running = !Double.isNaN(rpm) && rpm > 400.0;
        ArrayList<Event> events = this.events;
        // AFR readings outside the open range from 5 to 25 are not used.
        if (running && !Double.isNaN(afr) && afr > 5.0 && afr < 25.0) {
            minLean = Double.isNaN(minLean) ? afr : Math.min(minLean, afr);
            maxLean = Double.isNaN(maxLean) ? afr : Math.max(maxLean, afr);
            // Lean threshold: 0.8 above the target, or a fixed 13.8 when no usable target is known
            double leanExcessAfr = !Double.isNaN(targetAfr) && targetAfr > 8.0 ? targetAfr + 0.8 : 13.8;
            // Needs TPS of at least 40. For example, a target of 12.5 gives a threshold of 13.3,
            // so an AFR of 13.5 at TPS 50 adds dtMs to leanDuration.
            if (!Double.isNaN(tps) && tps >= 40.0 && afr > leanExcessAfr) {
                leanDuration += dtMs;
                // Lean time still accumulates while events are throttled. An event needs a
                // latitude; the longitude is not checked.
                if (nowMs - lastLeanEventTime >= 3000L && !Double.isNaN(lat)) {
                    events.add(new Event("lean", lat, lon, (float) afr));
                    lastLeanEventTime = nowMs;
                }
            }
        }
        if (!Double.isNaN(coolant)) maxCoolantTemp = Double.isNaN(maxCoolantTemp) ? coolant : Math.max(maxCoolantTemp, coolant);
        if (!Double.isNaN(mat)) maxIntakeTemp = Double.isNaN(maxIntakeTemp) ? mat : Math.max(maxIntakeTemp, mat);
        if (!Double.isNaN(oilTemp)) maxOilTemp = Double.isNaN(maxOilTemp) ? oilTemp : Math.max(maxOilTemp, oilTemp);
        if (running && !Double.isNaN(oilPressPa) && rpm > 2000.0) {
            minOilPressure = Double.isNaN(minOilPressure) ? oilPressPa : Math.min(minOilPressure, oilPressPa);
            // An event needs pressure below 150, a delta whose magnitude exceeds 0.6, at least
            // 3000 ms since the last oil event, and a latitude.
            if (oilPressPa < 150.0 && !Double.isNaN(oilDelta) && Math.abs(oilDelta) > 0.6 && nowMs - lastOilEventTime >= 3000L && !Double.isNaN(lat)) {
                events.add(new Event("oil", lat, lon, (float) oilPressPa));
                lastOilEventTime = nowMs;
            }
        }
    }
}
