/*
 * Holds two groups of static helpers that share no state. Engine-start tuning helpers filter
 * RunRecord rows by rounded binTemp and the current setting, take medians of crank times, and
 * return TuneResult advice; encodeTuneFrame packs a 66-byte frame from a VeTableLearner while
 * holding its monitor. Licence helpers ask a server whether a Plus entitlement became Pro
 * (requestProRefresh, then handleProRefresh) and persist the last check time and outcome through
 * loadState and saveState under the class lock. A signed revocation list is fetched, checked
 * against an EC public key, stored as revoked.json, and cached in revokedIds under LOCK. The
 * volatile long fields are elapsedRealtime deadlines that start far in the past, so the first
 * check is always due.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.widget.Toast;

import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.UpsellActivity;

import java.io.File;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlusUpgrade {
    /**
     * Used as both the connect and the read timeout in fetchRevocationList, so one stalled request
     * can block its thread for about 16 seconds.
     */
    private static final int LINK_TIMEOUT_MS = 8000;
    /**
     * Lives in InstallIds.getStateDir and holds a JSON object with the keys "last" and "outcome".
     */
    private static final String STATE_FILE = "plus_upgrade.json";

    /**
     * Wall-clock milliseconds of the last answered Pro check; it is read and written under the
     * PlusUpgrade.class lock after loadState has run.
     */
    public static long lastUpgradeCheck;
    /**
     * -1 means no outcome is recorded; handleProRefresh stores values 1 to 5 here, and never 0.
     */
    public static int lastOutcome = -1;
    /**
     * Set to true before the file is read, so a missing or unreadable file is still tried only
     * once per process.
     */
    public static boolean stateLoaded;

    /**
     * Deadline for the next automatic Pro check; requestProRefresh and handleProRefresh move it 15
     * minutes to 24 hours ahead of elapsedRealtime.
     */
    public static volatile long nextProCheckAt = -2305843009213693952L;

    /**
     * Minimum gap between two non-forced refreshes that requestRefresh starts.
     */
    private static final long PLUS_REFRESH_INTERVAL_MS = 60L * 1000L;

    /**
     * requestRefresh sets this before it starts its thread and ignores every call, forced or not,
     * while it is true.
     */
    public static volatile boolean refreshInFlight;
    public static volatile long nextPlusRefreshAt = -2305843009213693952L;
    /** elapsedRealtime before which the dash's periodic Plus refresh doesn't start again. */
    public static volatile long nextRefreshAt = -2305843009213693952L;

    /**
     * fetchRevokedIfDue moves this six hours past the current elapsedRealtime each time it starts
     * a fetch.
     */
    public static volatile long nextFetchAt = -2305843009213693952L;
    public static volatile boolean fetchInFlight;

    /**
     * Guards the one-time load of revokedIds and every write of revoked.json, so a load and a
     * replacement of the list never overlap.
     */
    public static final Object LOCK = new Object();

    public static final int[] EMPTY_INTS = new int[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    /**
     * Null until getRevokedIds has run; after that it is the verified id set, or an empty set when
     * nothing valid was stored. It is volatile because getRevokedIds reads it first without the
     * lock.
     */
    public static volatile Set<String> revokedIds;

    /**
     * issuedAt of the list loaded into revokedIds; 0 when no list was loaded.
     */
    public static volatile long revokedVersion;

    /**
     * Read once by handleProRefresh; on a successful upgrade its activity shows a toast and is
     * rebuilt.
     */
    public static UpsellCallback2 upsellHolder;

    /**
     * Reads four bytes at off as a big-endian IEEE float and widens it to double; off + 3 must lie
     * inside b.
     */
    public static double readFloat(int off, byte[] b) {
        int bits = ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16)
                | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
        return (double) Float.intBitsToFloat(bits);
    }

    /**
     * Narrows v to float first, so precision beyond float is lost, then writes the bits
     * big-endian; readFloat at the same offset reads back the float value.
     */
    public static void writeFloat(byte[] b, int off, double v) {
        int bits = Float.floatToIntBits((float) v);
        b[off]     = (byte) (bits >> 24);
        b[off + 1] = (byte) (bits >> 16);
        b[off + 2] = (byte) (bits >> 8);
        b[off + 3] = (byte) bits;
    }
    /**
     * Sorts a copy, so the caller's list keeps its order. An odd count takes the middle value; an
     * even count averages the two middle ones, e.g. [3, 1, 2, 4] sorts to 1, 2, 3, 4 and gives
     * 2.5. An empty list gives NaN.
     */
    public static double median(List<Double> vals) {
        if (vals.isEmpty()) return Double.NaN;
        ArrayList<Double> s = new ArrayList<Double>(vals);
        Collections.sort(s);
        int n = s.size();
        return n % 2 == 1 ? s.get(n / 2) : (s.get(n / 2 - 1) + s.get(n / 2)) / 2.0;
    }
    /**
     * Counts the distinct rounded x values (crankValue when xAxis is 0, else aseValue) among rows
     * at this rounded temperature, skipping NaN, and returns a smaller fraction the more values
     * were tried: 5 or more gives 0.01, 3 or 4 gives 0.02, fewer gives 0.05. Unlike medianByValue,
     * it keeps starts that were short or died.
     */
    public static double estimateStepSize(List rows, long rpm, int xAxis) {
        HashSet<Long> set = new HashSet<Long>();
        for (int i = 0; i < rows.size(); i++) {
            RunRecord r = (RunRecord) rows.get(i);
            if (Math.round(r.binTemp) != rpm) continue;
            double val = xAxis == 0 ? r.crankValue : r.aseValue;
            if (!Double.isNaN(val)) set.add(Math.round(val));
        }
        int n = set.size();
        return n >= 5 ? 0.01 : (n >= 3 ? 0.02 : 0.05);
    }

    /**
     * Groups the usable starts at this rounded temperature (crank time at least 0.15 s and no
     * death) by rounded x value and returns the median crank time for each value. Values with only
     * one start are dropped, so every key in the result rests on two or more starts.
     */
    public static HashMap<Long, Double> medianByValue(List rows, long rpm, int xAxis) {
        HashMap<Long, List<Double>> map = new HashMap<Long, List<Double>>();
        for (int i = 0; i < rows.size(); i++) {
            RunRecord r = (RunRecord) rows.get(i);
            if (Math.round(r.binTemp) != rpm) continue;
            if (r.crankTime < 0.15) continue;
            if (r.died >= 1.0) continue;
            double val = xAxis == 0 ? r.crankValue : r.aseValue;
            if (Double.isNaN(val)) continue;
            Long key = Math.round(val);
            List<Double> list = map.get(key);
            if (list == null) { list = new ArrayList<Double>(); map.put(key, list); }
            list.add(r.crankTime);
        }
        HashMap<Long, Double> out = new HashMap<Long, Double>();
        Iterator<Map.Entry<Long, List<Double>>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, List<Double>> e = it.next();
            if (e.getValue().size() >= 2) out.put(e.getKey(), Double.valueOf(median(e.getValue())));
        }
        return out;
    }

    /**
     * Bytes from 0x80 to 0xBF are -128 to -65 as signed Java bytes, so this is false exactly for
     * UTF-8 continuation bytes.
     */
    public static boolean isNotUtf8Continuation(byte b) {
        return b > -65;
    }

    // Returns the index of key, or ~insertionPoint when it is absent
    public static final int binarySearch(int[] array, int size, int key) {
        // Searches only the first size entries, which must be sorted ascending. Example: [2, 5, 9]
        // with key 6 moves lo to 2 and then hi to 1, and returns ~2, which is -3.
        int hi = size - 1;
        int lo = 0;
        while (lo <= hi) {
            // Addition binds tighter than >>>, so this is (lo + hi) >>> 1; the unsigned shift
            // still gives the right midpoint if the sum overflows int.
            int mid = lo + hi >>> 1;
            int v = array[mid];
            if (v < key) {
                lo = mid + 1;
                continue;
            }
            // v is at least key here, so v <= key means they are equal.
            if (v <= key) {
                return mid;
            }
            hi = mid - 1;
        }
        return ~lo;
    }

    /**
     * Maps a magnitude to a level of 0 to 3: at least 1.0 gives 0, [0.2, 1) gives 1, [0.02, 0.2)
     * gives 2, and anything smaller, including zero and NaN, gives 3. Example: -0.05 has magnitude
     * 0.05 and gives 2.
     */
    public static int precisionLevel(double value) {
        double abs = Math.abs(value);
        if (!Double.isNaN(abs) && abs != 0.0) {
            if (abs >= 1.0) {
                return 0;
            }
            if (abs < 0.02) {
                return 3;
            }
            if (abs < 0.2) {
                return 2;
            }
            return 1;
        }
        return 3;
    }

    /**
     * Uses the starts at this rounded temperature whose ASE% is within 0.5 of currentValue, and
     * needs at least three. The last three of them after sorting decide: two unstable ones raise
     * ASE% by one step, otherwise two rich ones lower it, and the result is clamped to 0..400.
     * When neither applies and tuneByTime is true, the choice is left to tuneSeries on the ASE
     * axis.
     */
    public static TuneResult tuneAse(List rows, double scale, double rpm, int currentValue,
            double targetTime, boolean tuneByTime, int crankFilter) {
        long rpmInt = Math.round(rpm);
        ArrayList<RunRecord> starts = new ArrayList<RunRecord>();
        for (int i = 0; i < rows.size(); i++) {
            RunRecord r = (RunRecord) rows.get(i);
            if (Math.round(r.binTemp) == rpmInt && Math.abs(r.aseValue - currentValue) < 0.5) starts.add(r);
        }
        // Example message: "ASE% 120: 2/3 starts" when only two matching starts exist.
        if (starts.size() < 3) {
            return new TuneResult(0, currentValue,
                    "ASE% " + currentValue + ": " + starts.size() + "/3 starts", false, false);
        }
        Collections.sort(starts, new SwitchComparator(4));
        // Only the last three starts in sorted order are looked at
        int unstable = 0;
        int rich = 0;
        // Walks back from the end of the sorted list; seen stops it after three records, or
        // earlier if there are fewer.
        for (int p = starts.size() - 1, seen = 0; p >= 0 && seen < 3; p--, seen++) {
            RunRecord r = starts.get(p);
            if (r.died >= 1.0 || r.stumbles >= 1.0) unstable++;
            // A NaN flare never counts as rich.
            if (!Double.isNaN(r.flare) && r.flare > 2600.0) rich++;
        }
        // Replaced below by the crankFilter match; tuneSeries then applies the temperature filter
        // to whichever list it gets.
        List source = rows;
        // Example: five distinct ASE values give a fraction of 0.01; with scale 150 that is 1.5,
        // which rounds to 2. Any step is at least 1.
        int step = Math.max(1, (int) Math.round(estimateStepSize(rows, rpmInt, 1) * scale));
        // Instability is checked before richness, so when both counts reach two, the value goes
        // up.
        if (unstable >= 2) {
            int next = currentValue + step;
            if (next < 0) next = 0;
            else if (next > 400) next = 400;
            // The value can stay the same only when clamping undoes the step, e.g. currentValue
            // 400 with an upward step.
            if (next == currentValue) {
                return new TuneResult(0, currentValue, "ASE% at limit", false, false);
            }
            return suggestResult(next, scale, "ASE% +" + step + " (unstable idle)", currentValue, 0);
        }
        if (rich >= 2) {
            int next = currentValue - step;
            if (next < 0) next = 0;
            else if (next > 400) next = 400;
            if (next == currentValue) {
                return new TuneResult(0, currentValue, "ASE% at limit", false, false);
            }
            return suggestResult(next, scale, "ASE% -" + step + " (flaring rich)", currentValue, 0);
        }
        if (!tuneByTime) {
            return new TuneResult(0, currentValue, "ASE% stable ~" + currentValue, true, false);
        }
        // A negative crankFilter turns this filter off; otherwise only rows whose crankValue
        // rounds to the filter value are kept.
        if (crankFilter >= 0) {
            ArrayList<RunRecord> matching = new ArrayList<RunRecord>();
            for (int i = 0; i < rows.size(); i++) {
                RunRecord r = (RunRecord) rows.get(i);
                if (Math.abs(r.crankValue - crankFilter) < 0.5) matching.add(r);
            }
            source = matching;
        }
        return tuneSeries(source, scale, rpm, currentValue, targetTime, 1, 0, 400, "ASE%");
    }

    /**
     * Builds a band around the baseline scale (a negative scale counts as 0): low = min(0.8b, b -
     * 10), high = max(1.2b, b + 10), with 0.5 of slack at each end. Example: b = 100 gives
     * 80..120, so 120 returns status 1 and 121 returns status 2 with the warning text.
     * displayOffset changes only the numbers shown, never the stored value.
     */
    public static TuneResult suggestResult(int value, double scale, String label, int previous, int displayOffset) {
        double base = Math.max(0.0, scale);
        double low = Math.min(0.8 * base, base - 10.0);
        double high = Math.max(1.2 * base, 10.0 + base);
        double v = value;
        if (!(v < low - 0.5) && !(v > high + 0.5)) {
            return new TuneResult(1, value, label + " " + (previous + displayOffset) + "\u2192"
                    + (displayOffset + value));
        }
        return new TuneResult(2, value, label + " " + (previous + displayOffset) + "\u2192"
                + (value + displayOffset) + " is outside the safe band around baseline "
                + ((int) Math.round(base) + displayOffset)
                + " \u2014 set it yourself in the Cranking tuner if it's right");
    }

    /**
     * Runs a fixed chain of exits: too few starts, target time met, flat response, converged after
     * clamping, small remaining gain (plateau), little gain already seen at the suggested value
     * (settled), and only then a suggestion through suggestResult. Each early exit keeps
     * currentValue. xAxis 0 tunes on crankValue and xAxis 1 on aseValue.
     */
    public static TuneResult tuneSeries(List rows, double scale, double rpm,
            int currentValue, double targetTime, int xAxis, int minValue,
            int maxValue, String seriesName) {
        // Only printed in messages; the comparisons below use the literal 0.2.
        Double noGain = 0.2;
        long rpmInt = Math.round(rpm);
        ArrayList<Double> starts = new ArrayList<Double>();
        for (int i = 0; i < rows.size(); i++) {
            RunRecord r = (RunRecord) rows.get(i);
            if (Math.round(r.binTemp) != rpmInt) continue;
            if (Math.abs((xAxis == 0 ? r.crankValue : r.aseValue) - currentValue) < 0.5
                    && r.crankTime >= 0.15 && r.died < 1.0) starts.add(Double.valueOf(r.crankTime));
        }
        // Values on axis 0 are shown one higher than stored, matching the display offset of 1 that
        // is passed to suggestResult at the end.
        int disp = xAxis == 0 ? currentValue + 1 : currentValue;
        if (starts.size() < 3) {
            return new TuneResult(0, currentValue,
                    seriesName + " " + disp + ": " + starts.size() + "/3 starts", false, false);
        }
        double medTime = median(starts);
        // A targetTime of 0 or less turns this exit off; a median equal to the target counts as
        // good enough.
        if (targetTime > 0.0 && !Double.isNaN(medTime) && medTime <= targetTime) {
            return new TuneResult(0, currentValue, String.format(Locale.US,
                    "good enough %.2fs \u2264 %.2fs target", Double.valueOf(medTime), Double.valueOf(targetTime)),
                    false, true);
        }
        // The flatness test runs only when the fit has at least two samples.
        CurveSettings fit = CacheState.fitCurve(rows, xAxis, rpm);
        if (fit.sampleCount >= 2) {
            HashMap<Long, Double> meds = medianByValue(rows, rpmInt, xAxis);
            double lo;
            double hi;
            // With fewer than two tried values backed by two or more starts, lo stays NaN and the
            // flat test below is skipped.
            if (meds.size() < 2) {
                lo = Double.NaN;
                hi = Double.NaN;
            } else {
                lo = Double.MAX_VALUE;
                hi = -Double.MAX_VALUE;
                Iterator<Double> it = meds.values().iterator();
                while (it.hasNext()) {
                    double v = it.next().doubleValue();
                    lo = Math.min(lo, v);
                    hi = Math.max(hi, v);
                }
            }
            // Example: medians of 1.10 s and 1.25 s across the tried values span 0.15 s, under
            // 0.2, so the setting is reported as flat.
            if (!Double.isNaN(lo) && hi - lo < 0.2) {
                return new TuneResult(0, currentValue, String.format(Locale.US,
                        "%s flat ~%d (%.2fs; the values tried are within %.2fs) \u2014 no gain > %.2fs",
                        seriesName, Integer.valueOf(disp), Double.valueOf(medTime), Double.valueOf(hi - lo),
                        noGain), true, false);
            }
        }
        double step = estimateStepSize(rows, rpmInt, xAxis);
        // At least one unit, so a step always moves the value unless clamping stops it.
        int target = Math.max(1, (int) Math.round(step * scale));
        int suggested;
        // A quadratic fit moves toward its rounded optimum without passing it. Example: current 50
        // and step 4 give 52 when the optimum is 52, and 46 when the optimum is 40.
        if (fit.quadratic) {
            int stat = (int) Math.round(fit.optimum);
            suggested = stat > currentValue
                    ? Math.min(currentValue + target, stat) : Math.max(currentValue - target, stat);
        } else if (fit.fitted && !fit.shouldIncrease) {
            suggested = currentValue - target;
        } else {
            suggested = currentValue + target;
        }
        if (suggested < minValue) suggested = minValue;
        else if (suggested > maxValue) suggested = maxValue;
        // suggested is an int, so this holds only when clamping or the optimum left the value
        // unchanged.
        if (Math.abs(suggested - currentValue) < 1) {
            return new TuneResult(0, currentValue,
                    seriesName + " converged ~" + disp, true, false);
        }
        // fineStep is 5% of scale, rounded, and at least 1.
        double value = 0.05 * scale;
        int fineStep = Math.max(1, (int) Math.round(value));
        int direction = suggested > currentValue ? 1 : -1;
        double savings = Double.NaN;
        if (!Double.isNaN(medTime)) {
            HashMap<Long, Double> profile = medianByValue(rows, rpmInt, xAxis);
            // Looks for the nearest tried value on the side the move goes away from (below current
            // when moving up), then scales the crank-time gain seen from there to one fineStep.
            // Example: moving up from 50, the value 46 has a median of 1.40 s, the current median
            // is 1.20 s, and fineStep is 5; the gain is 0.20 × 5 / 4 = 0.25.
            long nearest = Long.MIN_VALUE;
            Iterator<Long> it = profile.keySet().iterator();
            while (it.hasNext()) {
                long v = it.next();
                if (Long.signum(currentValue - v) != direction) continue;
                if (nearest == Long.MIN_VALUE
                        || Math.abs(currentValue - v) < Math.abs(currentValue - nearest)) nearest = v;
            }
            if (nearest != Long.MIN_VALUE) {
                savings = (profile.get(nearest).doubleValue() - medTime) * fineStep
                        / Math.max(1.0, Math.abs(currentValue - nearest));
            }
        }
        // A gain under 0.1 s, including a negative one, which is shown as 0, stops here as a
        // plateau.
        if (!Double.isNaN(savings) && savings < 0.1) {
            return new TuneResult(0, currentValue, String.format(Locale.US,
                    "%s plateau ~%d (%.2fs; a full step now gains %.2fs < %.2fs)",
                    seriesName, Integer.valueOf(disp), Double.valueOf(medTime), Double.valueOf(Math.max(0.0, savings)),
                    Double.valueOf(0.1)), true, false);
        }
        // If the suggested value was already tried and its median is less than 0.2 s faster,
        // moving there is judged not worth it. Example: 1.30 s now and 1.20 s there is a gain of
        // 0.10 s, so the value is reported as settled.
        HashMap<Long, Double> profile2 = medianByValue(rows, rpmInt, xAxis);
        Double at = profile2.get((long) suggested);
        double atMedTime = at == null ? Double.NaN : at.doubleValue();
        if (!Double.isNaN(atMedTime) && medTime - atMedTime < 0.2) {
            return new TuneResult(0, currentValue, String.format(Locale.US,
                    "%s settled ~%d (%.2fs; %d was %.2fs \u2014 no gain > %.2fs)",
                    seriesName, Integer.valueOf(disp), Double.valueOf(medTime),
                    Integer.valueOf(xAxis == 0 ? suggested + 1 : suggested), Double.valueOf(atMedTime), noGain),
                    true, false);
        }
        return suggestResult(suggested, scale, seriesName, currentValue, xAxis == 0 ? 1 : 0);
    }

    public PlusUpgrade(int mode) { this.mode = mode; }

    public final int mode;

    /**
     * Mode 0 reads the nanosecond clock; any other mode scales the millisecond clock, so its
     * resolution is 1 ms. Both include time spent in deep sleep.
     */
    public final long elapsedNanos() {
        switch (mode) {
        case 0: return android.os.SystemClock.elapsedRealtimeNanos();
        default: return android.os.SystemClock.elapsedRealtime() * 1000000L;
        }
    }

    /**
     * Frame layout: byte 0 is always 1 and byte 1 holds flags. Bytes 2..5 and 6..9 hold reqFuel
     * and egoBase as big-endian floats, bytes 10..11 hold injLimit clamped to 0..65535, and bytes
     * 12..13 hold the window origin. Bytes 14..15 give the hint cell's offset, or 127 for none,
     * 16..40 hold the 5x5 confidences and 41..65 the cell flags. A grid smaller than 5 in either
     * direction returns a frame with only byte 0 set.
     */
    public static byte[] encodeTuneFrame(VeTableLearner cache, boolean refiningVe, boolean variableStart,
            boolean flowReady, double reqFuel, double egoBase, int injLimit, double rpm, double load) {
        if (cache.rpmCount < 5 || cache.loadCount < 5) {
            byte[] f = new byte[66];
            f[0] = (byte) 0x01;
            return f;
        }
        byte[] f = new byte[66];
        f[0] = (byte) 0x01;
        // 0x01 is set on every full frame, so a reader can tell it apart from the short frame,
        // whose byte 1 stays 0.
        int flags = 0x01;
        if (refiningVe) flags |= 0x02;
        if (variableStart) flags |= 0x04;
        if (flowReady) flags |= 0x08;
        writeFloat(f, 2, reqFuel);
        writeFloat(f, 6, egoBase);
        int lim = injLimit;
        if (lim < 0) lim = 0; else if (lim > 0xFFFF) lim = 0xFFFF;
        f[10] = (byte) (lim >> 8);
        f[11] = (byte) lim;
        int gX, gY;
        int[] hand;
        // Every read of cache state that follows happens while holding the cache's monitor, so
        // converged, the cell data and the cell lookups are read together.
        synchronized (cache) {
            if (cache.converged) flags |= 0x10;
            int[] idx = cache.cellIndexOf(rpm, load);
            // Falls back to the anchor cell, then to the middle of the grid, when rpm and load map
            // to no cell.
            int[] cell = idx != null ? idx : cache.cellIndexOf(cache.anchorRpm, cache.anchorLoad);
            gX = cell != null ? cell[0] : cache.rpmCount / 2;
            gY = cell != null ? cell[1] : cache.loadCount / 2;
            // Puts the current cell third in the window where possible, clamped so that all five
            // columns fit. Example: rpmCount 16 and gX 15 give min(11, 13) = 11, so the window
            // covers columns 11..15.
            int gx = Math.max(0, Math.min(cache.rpmCount - 5, gX - 2));
            int gy = Math.max(0, Math.min(cache.loadCount - 5, gY - 2));
            f[12] = (byte) gx;
            f[13] = (byte) gy;
            hand = null;
            // A hint cell is sought only when the live cell was found, VE refinement is on,
            // variable start is off, the learner has not converged and rpm is above 400.
            boolean inBand = rpm > 400.0;
            if (idx != null && refiningVe && !variableStart && !cache.converged && inBand) {
                ArrayList<int[]> cand = cache.nearbyCandidates(gX, gY);
                for (int p = 0; p < cand.size(); p++) {
                    int[] r = (int[]) cand.get(p);
                    // The first candidate inside the window that is not the current cell wins, so
                    // the order returned by nearbyCandidates decides which cell is hinted.
                    if (r[0] < gx || r[0] >= gx + 5 || r[1] < gy || r[1] >= gy + 5) continue;
                    if (r[0] == gX && r[1] == gY) continue;
                    hand = r; break;
                }
            }
            if (hand != null) {
                // The window holds the current cell, so both offsets lie within -4..4; 127 is out
                // of that range and marks "no hint".
                f[14] = (byte) (hand[0] - gX);
                f[15] = (byte) (hand[1] - gY);
            } else {
                f[14] = (byte) 127;
                f[15] = (byte) 127;
            }
            // 5x5 window: values at 16..40, cell flags at 41..65
            for (int r = 0; r < 5; r++) {
                for (int c = 0; c < 5; c++) {
                    int x = gx + c;
                    int y = gy + r;
                    int off = 16 + r * 5 + c;
                    int vv;
                    // Excluded cells send a confidence of 0 whatever their data holds.
                    if (cache.excludedCells[y][x]) vv = 0;
                    else {
                        double visited = cache.cells[y][x].count > 0 ? cache.cellConfidence(x, y) : 0.0;
                        // Confidence is clamped to 0..1 and scaled to a byte; e.g. 0.5 gives
                        // 127.5, which rounds to 128. Unvisited cells send 0.
                        vv = (int) Math.round(Math.max(0.0, Math.min(1.0, visited)) * 255.0);
                    }
                    f[off] = (byte) vv;
                    int cf = 0;
                    if (cache.excludedCells[y][x]) cf |= 0x01;
                    if (cache.lockedCells[y][x]) cf |= 0x02;
                    // 0x04 marks the current cell only when it came from the live rpm and load,
                    // not from the anchor fallback.
                    if (idx != null && x == gX && y == gY) cf |= 0x04;
                    if (hand != null && x == hand[0] && y == hand[1]) cf |= 0x08;
                    if (Math.abs(cache.cells[y][x].carry) >= 0.05) cf |= 0x10;
                    f[41 + r * 5 + c] = (byte) cf;
                }
            }
        }
        // Flags are written last because 0x10 (converged) is added inside the locked block.
        f[1] = (byte) flags;
        return f;
    }

    /**
     * True only when not locked and the resolved descriptor's database profile name starts with
     * "MS3_"; any exception during the lookup gives false.
     */
    public static boolean isPlusPurchase(Context ctx) {
        if (TuneUtil.isLocked) return false;
        try {
            EcuConfig base = SignatureVerifier.resolveDescriptor(ctx, TuneUtil.getSignatureForDisplay(ctx)).database;
            return base != null && base.profileName.startsWith("MS3_");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A user-prefixed profile is NOT_SUPPORTED at once; a failed lookup is ignored, and the
     * decision then goes to checkLinkAccess.
     */
    public static CarVerificationStatus checkPlusSupport(Context ctx) {
        try {
            String sig = TuneUtil.getSignatureForDisplay(ctx);
            EcuConfig base = SignatureVerifier.resolveDescriptor(ctx, sig).database;
            if (base != null && SyncUtil.isUserPrefixed(base.profileName)) {
                return CarVerificationStatus.NOT_SUPPORTED;
            }
        } catch (Throwable ignored) {
        }
        return DashForgeUtils.checkLinkAccess(ctx,
                TuneUtil.getSignatureForDisplay(ctx), TuneMode.TUNE);
    }

    /**
     * Returns true when the action is blocked, after showing a long toast. Only an OK status
     * returns false; for a non-Plus purchase, st is null, so fallback string 3502 is shown and the
     * result is true.
     */
    public static boolean checkSupported(Activity activity) {
        CarVerificationStatus st = isPlusPurchase(activity) ? checkPlusSupport(activity) : null;
        if (st == CarVerificationStatus.OK) return false;
        String msg = st != null ? DashForgeUtils.getWriteBlockText(activity, st, TuneMode.TUNE)
                : TuneUtil.getStringOrFallback(activity, 3502);
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * The in-flight flag and the six-hour deadline are set before the thread starts, so calls made
     * in the meantime return at once. The application context is handed over when available, so
     * the thread holds no Activity.
     */
    public static void fetchRevokedIfDue(Context ctx) {
        if (fetchInFlight) return;
        long now = android.os.SystemClock.elapsedRealtime();
        if (now < nextFetchAt) return;
        final Context app = ctx.getApplicationContext() != null
                ? ctx.getApplicationContext() : ctx;
        fetchInFlight = true;
        nextFetchAt = now + 21600000L;
        new Thread(new BackgroundTask8(app, 8), "revoked-fetch").start();
    }

    /**
     * Returns null for a missing file, one over 4 MiB, or any read, parse or signature failure;
     * the signature is checked again on every load.
     */
    public static RevocationList loadRevocationList(Context ctx, PublicKey pub) {
        try {
            File f = new File(InstallIds.getStateDir(ctx), "revoked.json");
            if (!f.isFile() || f.length() > 4194304L) return null;
            org.json.JSONObject root = new org.json.JSONObject(
                    new String(FileUtil2.readFileBytes(f), "UTF-8"));
            return verifyRevocationList(root.optString("list", ""),
                    root.optString("sig", ""), pub);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Synchronized on the class like loadState, so a save and a load never overlap; write errors
     * are logged and not thrown.
     */
    public static synchronized void saveState(Context ctx) {
        try {
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("last", lastUpgradeCheck);
            o.put("outcome", lastOutcome);
            InstallIds.writeBytes(new File(InstallIds.getStateDir(ctx), STATE_FILE),
                    o.toString().getBytes("UTF-8"));
        } catch (Throwable t) {
            DiagnosticLog.log("ENT", "Plus upgrade state not saved: " + t.getMessage());
        }
    }

    /**
     * Does nothing once revokedIds is set; resetRevocations clears it first, so that a reload goes
     * ahead.
     */
    public static void loadRevokedAsync(Context ctx) {
        if (ctx == null || revokedIds != null) return;
        final Context app = ctx.getApplicationContext() != null
                ? ctx.getApplicationContext() : ctx;
        Thread th = new Thread(new BackgroundTask8(app, 7), "revoked-load");
        th.setDaemon(true);
        th.start();
    }

    /**
     * force skips the interval check but not the in-flight check; the deadline moves forward
     * before the thread starts.
     */
    public static void requestRefresh(Context ctx, boolean force) {
        if (ctx == null || refreshInFlight) return;
        long now = android.os.SystemClock.elapsedRealtime();
        if (now < nextPlusRefreshAt && !force) return;
        nextPlusRefreshAt = now + PLUS_REFRESH_INTERVAL_MS;
        Context app = ctx.getApplicationContext() != null
                ? ctx.getApplicationContext() : ctx;
        refreshInFlight = true;
        Thread th = new Thread(new PropertyCaptureTask(app, true, 1), "plus-refresh");
        th.start();
    }

    /**
     * statusOut[0] is set only once a response code arrives; if the request throws before that, it
     * keeps its old value. The body is read up to a limit of 4 MiB, and null is returned for any
     * code other than 200 or any failure.
     */
    public static String fetchRevocationList(int[] statusOut) {
        java.net.HttpURLConnection c = null;
        try {
            c = (java.net.HttpURLConnection) new java.net.URL(
                    InstallIds.vendorApi(null) + "/v1/revoked").openConnection();
            c.setConnectTimeout(LINK_TIMEOUT_MS);
            c.setReadTimeout(LINK_TIMEOUT_MS);
            c.setRequestProperty("Accept", "application/json");
            int code = c.getResponseCode();
            statusOut[0] = code;
            if (code != 200) {
                DiagnosticLog.log("ENT", "revocation list: HTTP " + code);
                return null;
            }
            java.io.InputStream in = c.getInputStream();
            try {
                return new String(SyncUtil.readAllLimited(in, 4194304L), "UTF-8");
            } finally {
                in.close();
            }
        } catch (Throwable t) {
            DiagnosticLog.log("ENT", "revocation list fetch failed: "
                    + t.getClass().getSimpleName());
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Returns null when there is no entitlement, or when an automatic check comes within a day of
     * the last one; a manual check always asks. Example: last checked 20 hours ago leaves 4 hours,
     * so nextProCheckAt becomes elapsedRealtime plus 4 hours, within the 15-minute to 24-hour
     * bounds. A stored time more than a day ahead of now does not skip the check.
     */
    public static ApiResult requestProRefresh(Context ctx, boolean manual) throws JSONException {
        Entitlement ent = InstallIds.getEntitlement(ctx);
        if (ent == null) return null;
        if (!manual) {
            long last;
            // Class lock matches the static synchronized loadState, so lastUpgradeCheck is read
            // after any save has finished.
            synchronized (PlusUpgrade.class) { loadState(ctx); last = lastUpgradeCheck; }
            long now = InstallIds.getNowMillis();
            if (last > 0 && now > 0 && now - last < 86400000L
                    && now >= last - 86400000L) {
                long nowRt = SystemClock.elapsedRealtime();
                nextProCheckAt = Math.max(900000L,
                        Math.min(86400000L, last + 86400000L - now)) + nowRt;
                return null;
            }
        }
        DiagnosticLog.log("ENT", "Plus upgrade: asking whether this Plus became Pro ("
                + (manual ? "Unlock / codes" : "daily") + ")");
        JSONObject body = new JSONObject();
        body.put("code", ent.code);
        return SubscriptionManager.request(ctx, "POST", "/v1/pro/refresh", body, false);
    }

    /**
     * Maps the reply to an outcome: code 0 gives 0 (no connection), 410 gives 3 (refunded),
     * another non-200 code or a missing body gives 4, a "pro" product with a non-blank code gives
     * 1, a "pro" product without one gives 5, "plus" gives 2, and anything else gives 5. Outcome 0
     * retries in 15 minutes and saves nothing; every other outcome waits 24 hours and is saved.
     */
    public static void handleProRefresh(Context ctx, ApiResult result) {
        if (result.timestamp > 0) InstallIds.saveServerTime(ctx, result.timestamp);
        int outcome;
        if (result.code == 0) {
            outcome = 0;
        } else if (result.code == 410) {
            outcome = 3;
        } else if (result.code != 200 || result.body == null) {
            outcome = 4;
        } else {
            String product = result.body.optString("product", "");
            if ("pro".equals(product)) {
                String code = result.body.optString("code", "").trim();
                outcome = code.isEmpty() ? 5 : 1;
            } else {
                outcome = "plus".equals(product) ? 2 : 5;
            }
        }
        if (outcome == 0) {
            nextProCheckAt = android.os.SystemClock.elapsedRealtime() + 900000L;
            DiagnosticLog.log("ENT", "Plus upgrade: no connection, asked again in 15 min");
            return;
        }
        nextProCheckAt = android.os.SystemClock.elapsedRealtime() + 86400000L;
        if (outcome == 1) {
            String code = result.body.optString("code", "");
            Entitlement parsed = InstallIds.parseProCode(code);
            // A null veto means the Pro code was kept; a code that does not parse as a Pro plan is
            // not offered to keepProCode at all.
            String veto = parsed != null
                    && "pro".equals(parsed.planType)
                    ? InstallIds.keepProCode(ctx, code, false) : "not a Pro code";
            if (veto != null) {
                DiagnosticLog.log("ENT", "Plus upgrade: the answer's Pro code wasn't kept ("
                        + (parsed != null && "pro".equals(parsed.planType)
                                ? "refused" : "it didn't check out") + ")");
                // Stored as outcome 5, so a code that was not kept never counts as an upgrade.
                outcome = 5;
            } else {
                DiagnosticLog.log("ENT", "Plus upgrade: upgraded to DashForge Pro,"
                        + " its code is kept (the Plus code stays)");
            }
        } else if (outcome == 2) {
            DiagnosticLog.log("ENT", "Plus upgrade: not upgraded");
        } else if (outcome == 3) {
            DiagnosticLog.log("ENT", "Plus upgrade: the Plus purchase was refunded"
                    + " (the revocation list switches it off)");
        } else {
            DiagnosticLog.log("ENT", "Plus upgrade: refused ("
                    + result.code + " " + result.errorType + ")");
        }
        synchronized (PlusUpgrade.class) {
            // Loading first marks the state as loaded, so a later loadState cannot overwrite the
            // values written here with older file contents.
            loadState(ctx);
            // The server timestamp is preferred over the local clock when the reply carries one.
            lastUpgradeCheck = result.timestamp > 0
                    ? result.timestamp : InstallIds.getNowMillis();
            lastOutcome = outcome;
            saveState(ctx);
        }
        // Only a kept Pro code updates the UI, and only while the holder's activity is neither
        // finishing nor destroyed.
        if (outcome == 1) {
            UpsellCallback2 holder = upsellHolder;
            if (holder != null) {
                UpsellActivity activity = holder.activity;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Toast.makeText(activity,
                            TuneUtil.getStringOrFallback(activity, 118), Toast.LENGTH_LONG).show();
                    activity.rebuild();
                }
            }
        }
    }

    /**
     * Only the first call reads the file. A missing file, or one over 4096 bytes, leaves the
     * defaults, and missing keys give 0 and -1.
     */
    public static synchronized void loadState(Context ctx) {
        if (stateLoaded) return;
        stateLoaded = true;
        try {
            File f = new File(InstallIds.getStateDir(ctx), STATE_FILE);
            if (!f.isFile() || f.length() > 4096) return;
            org.json.JSONObject o = new org.json.JSONObject(FileUtil2.readFileText(f));
            lastUpgradeCheck = o.optLong("last", 0L);
            lastOutcome = o.optInt("outcome", -1);
        } catch (Throwable t) {
            DiagnosticLog.log("ENT", "Plus upgrade state unreadable: " + t.getMessage());
        }
    }

    /**
     * An "unknown" device id answers the callback at once with string 84 and false, and starts no
     * thread.
     */
    public static void activatePro(Context ctx, String code, String verifyToken, DataCallback cb) {
        Context app = ctx.getApplicationContext();
        String deviceId = InstallIds.getDeviceId(app);
        if ("unknown".equals(deviceId)) {
            cb.onReceived(TuneUtil.getStringOrFallback(app, 84), false, null);
            return;
        }
        final String fetchedDeviceName = SubscriptionManager.getDeviceName();
        new Thread(new TaskRunner3(app, code, deviceId, fetchedDeviceName, verifyToken, cb), "pro-activate").start();
    }

    /**
     * The fast path reads the volatile field without locking; the slow path loads under LOCK,
     * checking for null again so that only one thread loads. A failed or missing list leaves an
     * empty set and version 0, and later calls return that set until resetRevocations runs.
     */
    public static Set<String> getRevokedIds(Context ctx) {
        Set<String> cur = revokedIds;
        if (cur != null) return cur;
        synchronized (LOCK) {
            if (revokedIds == null) {
                RevocationList stored;
                try {
                    java.security.KeyFactory kf = java.security.KeyFactory.getInstance("EC");
                    PublicKey linkPub = kf.generatePublic(new X509EncodedKeySpec(
                            InstallIds.decodeBase64("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEBNe8nygOrUmzVp7+lawhWO+vM8gf8uD/nv9LP445FJJyYLPM+OBGdiA1AOXsj9sfUSqGrIBr7YzDwbmuvNRJTQ==",
                                    false)));
                    stored = loadRevocationList(ctx, linkPub);
                } catch (Throwable t) {
                    DiagnosticLog.log("ENT", "revocation list unreadable: " + t.getClass().getSimpleName());
                    stored = null;
                }
                revokedVersion = stored != null ? stored.issuedAt : 0L;
                revokedIds = stored != null ? (Set<String>) stored.ids : Collections.<String>emptySet();
            }
            return revokedIds;
        }
    }

    /**
     * Clears the cache under LOCK, then starts a background reload, since loadRevokedAsync does
     * nothing while revokedIds is set.
     */
    public static void resetRevocations(Context ctx) {
        synchronized (LOCK) {
            revokedIds = null;
            revokedVersion = 0L;
        }
        loadRevokedAsync(ctx);
    }

    /**
     * Returns null on success, or a short reason string. The raw list and signature are stored as
     * received, so loadRevocationList can check them again later; revokedIds in memory is left
     * unchanged.
     */
    public static String applyRevocationList(Context ctx, String response) {
        try {
            PublicKey pub = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                    InstallIds.decodeBase64("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEBNe8nygOrUmzVp7+lawhWO+vM8gf8uD/nv9LP445FJJyYLPM+OBGdiA1AOXsj9sfUSqGrIBr7YzDwbmuvNRJTQ==",
                            false)));
            org.json.JSONObject resp = new org.json.JSONObject(response);
            String list = resp.optString("list", "");
            String sig = resp.optString("sig", "");
            RevocationList fresh = verifyRevocationList(list, sig, pub);
            if (fresh == null) return "bad signature or format";
            synchronized (LOCK) {
                RevocationList old = loadRevocationList(ctx, pub);
                long oldVer = old != null ? old.issuedAt : 0L;
                // Only a strictly older list is refused; a list with the same issuedAt replaces
                // the stored one.
                if (fresh.issuedAt < oldVer) {
                    return "older than the list kept (" + fresh.issuedAt + ")";
                }
                org.json.JSONObject wrap = new org.json.JSONObject();
                wrap.put("list", list);
                wrap.put("sig", sig);
                InstallIds.writeBytes(new File(InstallIds.getStateDir(ctx), "revoked.json"),
                        wrap.toString().getBytes("UTF-8"));
            }
            DiagnosticLog.log("ENT", "revocation list kept: " + ((Set) fresh.ids).size()
                    + " id(s); it applies from the next start");
            return null;
        } catch (Throwable t) {
            return t.getClass().getSimpleName();
        }
    }

    /**
     * The signature covers the bytes "DFREV1\n" followed by the decoded payload. The payload must
     * be JSON with v equal to 1 and iat above 0. Ids that are not exactly 32 lowercase hex
     * characters are dropped without error, and any failure returns null.
     */
    public static RevocationList verifyRevocationList(String list, String sig, PublicKey pub) {
        try {
            if (list == null || sig == null || list.isEmpty() || sig.isEmpty()) return null;
            byte[] payload = InstallIds.decodeBase64(list, true);
            byte[] pre = "DFREV1\n".getBytes("UTF-8");
            byte[] signed = new byte[pre.length + payload.length];
            System.arraycopy(pre, 0, signed, 0, pre.length);
            System.arraycopy(payload, 0, signed, pre.length, payload.length);
            if (!InstallIds.verifySignature(pub, signed, InstallIds.decodeBase64(sig, true))) return null;
            org.json.JSONObject o = new org.json.JSONObject(new String(payload, "UTF-8"));
            if (o.optInt("v", 0) != 1) return null;
            long ver = o.optLong("iat", 0L);
            if (ver <= 0L) return null;
            org.json.JSONArray arr = o.optJSONArray("ids");
            // Sized so that the default load factor of 0.75 never forces a resize while all ids
            // are added.
            HashSet<String> ids = new HashSet<String>(arr == null ? 0 : arr.length() * 4 / 3 + 1);
            for (int i = 0; arr != null && i < arr.length(); i++) {
                String id = arr.optString(i, "");
                if (id != null && id.length() == 32) {
                    boolean hex = true;
                    for (int j = 0; j < 32; j++) {
                        char ch = id.charAt(j);
                        if (!((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f'))) { hex = false; break; }
                    }
                    if (hex) ids.add(id);
                }
            }
            return new RevocationList(ver, Collections.unmodifiableSet(ids));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns "DFP-XXXX-XXXX-XXXX" or null. Input starting with "DF1." in any case is refused;
     * hyphens and whitespace are dropped and any other symbol is refused. An optional "DFP" prefix
     * is removed when 15 characters remain. Example: " dfp-abcd efgh-jk12 " becomes
     * "DFP-ABCD-EFGH-JK12".
     */
    public static String normalizeProCode(String raw) {
        if (raw == null) return null;
        String t = raw.trim();
        if (t.regionMatches(true, 0, "DF1.", 0, 4)) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < t.length(); i++) {
            char c = Character.toUpperCase(t.charAt(i));
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) sb.append(c);
            else if (c != '-' && !Character.isWhitespace(c)) return null;
        }
        String id = sb.toString();
        if (id.length() == 15 && id.startsWith("DFP")) {
            id = id.substring(3);
        }
        if (id.length() != 12) return null;
        id = id.replace('O', '0').replace('I', '1').replace('L', '1');
        for (int i = 0; i < id.length(); i++) {
            if ("0123456789ABCDEFGHJKMNPQRSTVWXYZ".indexOf(id.charAt(i)) < 0) return null;
        }
        return "DFP-" + id.substring(0, 4) + "-"
                + id.substring(4, 8) + "-" + id.substring(8);
    }
}
