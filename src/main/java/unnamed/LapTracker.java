package unnamed;

import java.util.ArrayList;
import java.util.Locale;

/** Lap timing computed from GPS position + the active track layout. */
public final class LapTracker {
    public static final String[] OBD = {
            "longg", "latg", "rpm",
            "tps", "afr",
    };
    private static final int SAMPLE_BUFFER = 512;
    private static final double EARTH_RADIUS_METERS = 6371008.8;
    /**
     * 6371008.8 m times π/180 is about 111195.08 m per degree, matching EARTH_RADIUS_METERS.
     */
    private static final double METERS_PER_DEGREE_LAT = 111195.0802335329;

    public DynoSampler sink;
    public final Track source;
    public boolean started;
    public long timeOffset;
    public double distanceSum;
    public double speedSum;
    public float lastSpeed;
    public volatile SampleBuffer startSample;
    public int lapIndex;
    /**
     * Far below any real time, yet subtracting it from a current millisecond time cannot overflow
     * a long.
     */
    public long lastDistanceStamp = Long.MIN_VALUE / 4;
    public final ArrayList<SampleBuffer> samples = new ArrayList<>();
    public SampleBuffer pendingSample;
    public volatile SampleBuffer endSample;
    public long lapStartTime;
    public final long[] timeRing = new long[SAMPLE_BUFFER];
    public final double[] speedRing = new double[SAMPLE_BUFFER];
    public final double[] distanceRing = new double[SAMPLE_BUFFER];
    public int sampleIndex;
    public int sampleCount;
    public boolean finished;
    public long lastLogTime;
    public int stepCount;
    public boolean lapActive;
    public int sampleWindow = 1;

    public LapTracker(Track track) {
        this.source = track;
    }

    /**
     * Fraction of the way from the previous fix to the current one at which the
     * line is crossed, or 2 when it is not crossed along the line's bearing.
     */
    public static double segmentIntersection(GeoSegment line,
                                      double lastLat, double lastLng, double curLat, double curLng) {
        final double cLat = line.centerLat();
        final double cLng = line.centerLng();
        // Meters per degree of longitude at the line's latitude. At 60° this is half of 111195,
        // about 55598 m.
        final double scale = Math.cos(Math.toRadians(cLat)) * Math.PI / 180.0
                * EARTH_RADIUS_METERS;
        // meters east, meters north, centred on the line
        final double ax = (line.lng1 - cLng) * scale;
        final double ay = (line.lat1 - cLat) * METERS_PER_DEGREE_LAT;
        final double bx = (line.lng2 - cLng) * scale;
        final double by = (line.lat2 - cLat) * METERS_PER_DEGREE_LAT;
        final double cx = (lastLng - cLng) * scale;
        final double cy = (lastLat - cLat) * METERS_PER_DEGREE_LAT;
        final double dx = (curLng - cLng) * scale - cx;
        final double dy = (curLat - cLat) * METERS_PER_DEGREE_LAT - cy;

        // Cross product of the travel and line directions. Near zero means parallel, so there is
        // no single crossing.
        final double denom = dx * (by - ay) - dy * (bx - ax);
        if (Math.abs(denom) < 1e-9) return 2;
        // s is the fraction along the travel from the previous fix. t is the fraction along the
        // line from point 1 to point 2. Both must lie in [0, 1].
        final double s = ((by - ay) * (ax - cx) - (bx - ax) * (ay - cy)) / denom;
        final double t = ((ax - cx) * dy - (ay - cy) * dx) / denom;
        if (s < 0 || s > 1 || t < 0 || t > 1) return 2;
        // Direction: in the direction of travel along the track
        final double alongMeters = Math.toRadians(line.bearing);
        // Bearing is clockwise from north: sin gives east, cos gives north. Travel not pointing
        // along the bearing is rejected, so backing over the line never counts.
        if (dx * Math.sin(alongMeters) + dy * Math.cos(alongMeters) <= 0) return 2;
        return s;
    }

    /** Great-circle distance in meters (haversine). */
    public static double haversineDistance(double lat1, double lng1, double lat2, double lng2) {
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLng = Math.toRadians(lng2 - lng1);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // min keeps the asin argument at most 1 when rounding pushes sqrt(a) slightly above it.
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** mm.ss.cc (en-US fixed, independent of device locale). */
    public static String formatLapTime(double millis) {
        // NaN or negative input gives "--".
        if (Double.isNaN(millis) || millis < 0) return "--";
        // Rounds to hundredths. For example, 83456 ms gives 8346, shown as "1:23.46". Under a
        // minute there is no minutes field, so 5230 ms gives "5.23".
        final long hundredths = Math.round(millis / 10);
        final long minutes = hundredths / 6000;
        final long seconds = (hundredths / 100) % 60;
        final long centis = hundredths % 100;
        return minutes > 0
                ? String.format(Locale.US, "%d:%02d.%02d", minutes, seconds, centis)
                : String.format(Locale.US, "%d.%02d", seconds, centis);
    }

    /** Signed time difference in seconds with two decimals, from milliseconds. */
    public static String formatDelta(double millis) {
        if (Double.isNaN(millis)) return "--";
        // For example, -1234 ms gives "-1.23". Zero shows "+0.00".
        return (millis < 0 ? "-" : "+")
                + String.format(Locale.US, "%.2f", Math.abs(millis) / 1000);
    }

    /** Adds the distance travelled to the buffer and appends one sample to it. */
    public final void recordSample(SampleBuffer sample, long now, double lat, double lng,
                      float speed, double segmentMeters) {
        // Negative segment lengths count as 0, so the cumulative distance never decreases. Sample
        // time is relative to the buffer's startTime.
        sample.lastValue += Math.max(0, (double) segmentMeters);
        sample.append((float) (now - sample.startTime), (float) sample.lastValue,
                lat, lng, speed, sink == null ? null : sink.sample());
    }

    /**
     * Time of the running lap's last sample minus the time the other lap reached
     * the same distance (NaN when not computable).
     */
    public final double currentDelta() {
        // Both fields are volatile. Local copies keep the checks and the reads on the same two
        // buffers.
        final SampleBuffer r = startSample;
        final SampleBuffer b = endSample;
        // The size check keeps times[size - 1] inside the array.
        if (r == null || b == null
                || r.size == 0 || r.size > r.times.length) {
            return Double.NaN;
        }
        final double bestAtDistance = b.interpolate(r.lastValue);
        return Double.isNaN(bestAtDistance)
                ? Double.NaN : r.times[r.size - 1] - bestAtDistance;
    }

    /** Counts an untimed GPS step and logs it at most every 10 s so the log does not flood. */
    public final void logStepTimed(String step) {
        // Every call is counted, including those not logged. The first call always logs, since
        // lastLogTime starts at 0.
        stepCount++;
        final long now = System.currentTimeMillis();
        if (now - lastLogTime < 10000) return;
        lastLogTime = now;
        Utils.logAppendIntText(Utils.newBuilderTriple("GPS step not timed: ", step, " ("), stepCount, " so far)", "LAP");
    }

}
