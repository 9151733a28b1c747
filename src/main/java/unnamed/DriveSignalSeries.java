/*
 * Builds a smoothed vehicle speed series and its rate of change for the log rows [from, to),
 * blending a wheel-speed channel (vss), speed derived from rpm, and GPS speed. build first
 * prepares a GPS series: it is age-corrected and interpolated when an age column exists, and
 * otherwise the raw GPS is ramped across repeated readings. It then takes medians for an
 * rpm-to-speed ratio and a vss-to-GPS scale, and blends each sample with a weight and a flag.
 * Last, it smooths the values and slopes with the five-point mean in smooth. Every output array
 * has length to - from, and index i maps to log row from + i.
 */
package unnamed;

import java.util.Arrays;

public final class DriveSignalSeries {

    /**
     * Blended speed after smoothing; NaN where no source had a value within two samples.
     */
    public double[] values;
    /**
     * Smoothed speed change per second of the time column; 0 is used where neighbouring times are
     * under 1 ms apart before smoothing.
     */
    public double[] slopes;

    /**
     * rpm per unit of GPS speed, taken as a median; it falls back to cal.lastK when the median is
     * NaN or not positive.
     */
    public double   gearRatio;
    /**
     * Multiplier that turns vss into GPS units; it stays 1.0 unless the median ratio falls
     * strictly between 0.05 and 40.
     */
    public double   scale;
    public boolean  hasVss;
    public boolean  hasGps;
    public boolean  valid;
    /**
     * Median GPS age in seconds of the accepted fixes; it stays 0 unless an age-corrected series
     * is built.
     */
    public double   gpsLagSeconds;

    /**
     * Per-sample trust in the speed estimate: 1.0 within 3% of GPS, tapering to 0 at 12%, 0.5 when
     * GPS can't be compared, 0.6 without GPS, and 0.3 for an isolated flag that was cleared.
     */
    public double[]  weights;
    /**
     * True only where the estimate exceeds GPS by 12% or more and a neighbour is also flagged.
     */
    public boolean[] flagged;

    /**
     * Returns true if any non-NaN sample in [from, min(to, data.length)) is above 0.3; null data
     * gives false.
     */
    public static boolean hasSignal(int from, int to, float[] data) {
        if (data == null) return false;
        for (int i = from; i < to && i < data.length; i++) {
            float v = data[i];
            if (!Double.isNaN(v) && v > 0.3) return true;
        }
        return false;
    }

    /**
     * Sorts a copy of the first count entries, so buf is left unchanged. Example: {1,5,3,9} sorts
     * to 1,3,5,9, and the two middle values average to 4. A count of 0 gives NaN.
     */
    public static double median(double[] buf, int count) {
        if (count == 0) return Double.NaN;
        double[] sorted = new double[count];
        System.arraycopy(buf, 0, sorted, 0, count);
        Arrays.sort(sorted);
        return (count % 2 == 1)
                ? sorted[count / 2]
                : (sorted[count / 2 - 1] + sorted[count / 2]) / 2.0;
    }

    /**
     * Centred mean over up to five samples that skips NaN, with the window shrinking at the edges.
     * For example, index 0 averages indices 0 to 2. The result is NaN only when every sample in
     * the window is NaN.
     */
    public static double[] smooth(double[] src) {
        int n = src.length;
        double[] out = new double[n];
        for (int i = 0; i < n; i++) {
            int lo = Math.max(0, i - 2);
            int hi = Math.min(n - 1, i + 2);
            double s = 0; int c = 0;
            for (int j = lo; j <= hi; j++) if (!Double.isNaN(src[j])) { s += src[j]; c++; }
            out[i] = c > 0 ? s / c : Double.NaN;
        }
        return out;
    }

    public static DriveSignalSeries build(LogFile lf, int from, int to, VehicleParams cal) {
        DriveSignalSeries r = new DriveSignalSeries();
        r.scale = 1.0;
        int len = to - from;
        // With fewer than 4 rows, the result is returned invalid and all of its arrays are left
        // null.
        if (len < 4) { r.valid = false; return r; }

        // Column 0 is used as time in seconds, since GPS age in milliseconds divided by 1000 is
        // subtracted from it.
        float[] time = lf.columnData.length > 0 ? (float[]) lf.columnData[0] : null;
        float[] rpm  = lf.getColumnData("rpm");
        float[] gps  = lf.getColumnData("gpsspeed");
        float[] vss  = lf.getChannelData("vss");

        if (time == null || rpm == null) { r.valid = false; return r; }

        r.hasGps = hasSignal(from, to, gps);
        r.hasVss = hasSignal(from, to, vss);

        float[] gpsAge = lf.getColumnData("gpsage");
        double[] gpsLerped = null;

        if (r.hasGps && gpsAge != null) {
            double ageMedian = Double.NaN;

            double[] ftAxis = new double[len];
            double[] ftVal  = new double[len];
            double[] ageSec = new double[len];
            int ftCount = 0;

            // shift each GPS sample back by its reported age, keeping strictly increasing times
            for (int i = 0; i < len; i++) {
                int gi = from + i;
                double spd = gps[gi];
                double age = gpsAge[gi];
                if (Double.isNaN(spd) || Double.isNaN(age) || age < 0) continue;
                double ageSeconds = age / 1000.0;
                double corrected = time[gi] - ageSeconds;
                // A fix is kept only if its corrected time is more than 0.02 s past the last kept
                // one, so ftAxis stays strictly increasing for the segment search below.
                if (ftCount > 0 && !(corrected > ftAxis[ftCount - 1] + 0.02)) continue;
                ftAxis[ftCount] = corrected;
                ftVal[ftCount] = spd;
                ageSec[ftCount] = ageSeconds;
                ftCount++;
            }

            // Fewer than two kept fixes can't form a segment, so the fallback path below is used.
            if (ftCount < 2) {
                gpsLerped = null;
            } else {
                ageMedian = median(ageSec, ftCount);
                gpsLerped = new double[len];
                int ftSeg = 0;
                for (int i = 0; i < len; i++) {
                    int gi = from + i;
                    float spdF = gps[gi];
                    double p = time[gi];
                    // Rows with no raw GPS reading, or outside the corrected time range, stay NaN
                    // rather than being extrapolated.
                    if (Double.isNaN(spdF) || p < ftAxis[0] || p > ftAxis[ftCount - 1]) {
                        gpsLerped[i] = Double.NaN;
                        continue;
                    }
                    while (ftSeg < ftCount - 2 && ftAxis[ftSeg + 1] < p) ftSeg++;

                    double span = ftAxis[ftSeg + 1] - ftAxis[ftSeg];
                    // Gaps over 3 s give NaN. Example: fixes of 20 at 10.0 s and 22 at 10.5 s give
                    // a row at 10.2 s t2 = 0.4 and a value of 20.8.
                    if (span > 3.0) {
                        gpsLerped[i] = Double.NaN;
                    } else {
                        double t2 = span > 1e-6 ? (p - ftAxis[ftSeg]) / span : 0;
                        t2 = Math.max(0, Math.min(1, t2));
                        gpsLerped[i] = ftVal[ftSeg] + t2 * (ftVal[ftSeg + 1] - ftVal[ftSeg]);
                    }
                }
            }

            if (gpsLerped != null) {
                r.gpsLagSeconds = ageMedian;
            }
        }

        boolean hasLerped = gpsLerped != null;
        if (!hasLerped) {
            gpsLerped = new double[len];
            for (int i = 0; i < len; i++) gpsLerped[i] = gps != null ? gps[from + i] : Double.NaN;

            if (gps != null) {
                int prev = -1;
                double pv = Double.NaN;
                for (int i = 0; i < len; i++) {
                    double v = gpsLerped[i];
                    if (Double.isNaN(v)) continue;
                    // An anchor is set at the first non-NaN value and at each change of value. The
                    // rows between two anchors are rewritten through Utils.lerp, using the two
                    // anchor values and the fraction of elapsed time t.
                    if (prev < 0 || v != pv) {
                        if (prev >= 0) {
                            double ta = time[from + prev];
                            double tb = time[from + i];
                            double dt = tb - ta;
                            if (dt > 1e-3) {
                                for (int j = prev + 1; j < i; j++) {
                                    int gj = from + j;
                                    if (Double.isNaN(gps[gj])) continue;
                                    double t = (time[gj] - ta) / dt;
                                    gpsLerped[j] = Utils.lerp(v, pv, t, pv);
                                }
                            }
                        }
                        prev = i;
                        pv = v;
                    }
                }
            }
        }

        r.values   = new double[len];
        r.slopes   = new double[len];
        r.weights  = new double[len];
        r.flagged  = new boolean[len];

        if (r.hasGps) {
            double[] ratioBuf = new double[len];
            int rc = 0;
            for (int i = 0; i < len; i++) {
                int gi = from + i;
                double g = hasLerped ? gpsLerped[i] : gps[gi];
                double rv = rpm[gi];
                // Speeds of 4 or less and rpm of 800 or less are left out, so standstill and idle
                // don't skew the ratio.
                if (Double.isNaN(g) || Double.isNaN(rv) || g <= 4 || rv <= 800) continue;
                ratioBuf[rc++] = rv / g;
            }
            r.gearRatio = median(ratioBuf, rc);

        }

        if (r.gearRatio <= 0 || Double.isNaN(r.gearRatio))
            r.gearRatio = cal.lastK;

        // Without vss, rpm is the only speed source, so a usable ratio is required; with vss the
        // build goes on even if the ratio is unusable.
        if (!r.hasVss && (r.gearRatio <= 0 || Double.isNaN(r.gearRatio))) {
            r.valid = false; return r;
        }

        r.valid = true;

        if (r.hasVss && r.hasGps) {
            double[] scaleBuf = new double[len];
            int sc = 0;
            for (int i = 0; i < len; i++) {
                int gi = from + i;
                double g = hasLerped ? gpsLerped[i] : gps[gi];
                if (!Double.isNaN(vss[gi]) && !Double.isNaN(g) && vss[gi] > 0.3 && g > 4 && !Double.isNaN(rpm[gi]) && rpm[gi] > 800)
                    scaleBuf[sc++] = g / vss[gi];
            }
            double sm = median(scaleBuf, sc);
            if (sm > 0.05 && sm < 40 && !Double.isNaN(sm)) r.scale = sm;
        }

        double[] triangle = new double[len];
        for (int i = 0; i < len; i++) {
            int gi = from + i;
            double rv = rpm[gi];
            // The estimate prefers scaled vss when it reads above 0.3, and otherwise uses rpm /
            // gearRatio.
            double spd = (r.hasVss && !Double.isNaN(vss[gi]) && vss[gi] > 0.3)
                    ? vss[gi] * r.scale
                    : (!Double.isNaN(rv) && r.gearRatio > 0) ? rv / r.gearRatio : Double.NaN;

            if (r.hasGps) {
                double g = gpsLerped[i];
                if (!Double.isNaN(g) && g > 0.5 && !Double.isNaN(spd)) {
                    // The denominator is floored at 2 so that low GPS speeds don't inflate the
                    // error. Example: an estimate of 52 against GPS 50 gives 0.04, so w = 1 -
                    // 0.01/0.09 ≈ 0.889.
                    double svssRelErr = (spd - g) / Math.max(g, 2);
                    final double SVSS_ONLY_END   = 0.03;
                    final double GPS_ONLY_START  = 0.12;
                    // The error is signed, so an estimate below GPS by any margin still gets full
                    // weight.
                    if (svssRelErr <= SVSS_ONLY_END) {
                        triangle[i] = spd;
                        r.weights[i] = 1.0;
                    } else if (svssRelErr < GPS_ONLY_START) {
                        double w = 1.0 - (svssRelErr - SVSS_ONLY_END) / 0.09;
                        triangle[i]  = Utils.lerp(1.0, w, g, w * spd);
                        r.weights[i] = w;
                    } else {
                        triangle[i]  = g;
                        r.weights[i] = 0;
                        r.flagged[i] = true;
                    }
                } else {
                    triangle[i]  = Double.isNaN(spd) ? (Double.isNaN(g) ? Double.NaN : g) : spd;
                    r.weights[i] = 0.5;
                }
            } else {
                triangle[i]  = spd;
                r.weights[i] = 0.6;
            }
        }

        // Flags are kept only in runs of two or more; a single flagged sample is unflagged and
        // given weight 0.3.
        for (int i = 0; i < len; i++) {
            if (!r.flagged[i]) continue;
            boolean prevOk = i > 0       && r.flagged[i - 1];
            boolean nextOk = i < len - 1 && r.flagged[i + 1];
            if (!prevOk && !nextOk) {
                r.flagged[i]  = false;
                r.weights[i]  = 0.3;
            }
        }

        double[] speed = smooth(triangle);
        for (int i = 0; i < len; i++) r.values[i] = speed[i];

        // Central difference over the neighbouring rows, one-sided at the ends. Example: speeds of
        // 20 at 1.0 s and 24 at 1.2 s around i give 20 per second.
        double[] slopeRaw = new double[len];
        for (int i = 0; i < len; i++) {
            int lo = Math.max(0, i - 1);
            int hi = Math.min(len - 1, i + 1);
            double dt = time[from + hi] - time[from + lo];
            slopeRaw[i] = dt > 1e-3 ? (speed[hi] - speed[lo]) / dt : 0;
        }
        double[] slopeSmoothed = smooth(slopeRaw);
        for (int i = 0; i < len; i++) r.slopes[i] = slopeSmoothed[i];

        return r;
    }
}
