package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Detects engine starts and records every frame until the start attempt ends.
 *
 * Start: battery dip (below 11.5 V and at least 0.6 V under the recent peak)
 *        or RPM > 100, while RPM was not already high.
 * Stop:  20 s after start, 12 s after RPM first exceeded 400, or RPM at or
 *        below 150 for more than 1.5 s.
 *
 * All crank metrics are computed once when capture finishes, directly
 * from the complete frame list, on a background executor.
 */
public final class CaptureRecorder {

    public static final CaptureRecorder INSTANCE = new CaptureRecorder();

    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public File rootDir;                 // captures folder used when no run folder is set
    public DashActivityCallbacks callbacks;

    // --- Capture state ---
    public boolean capturing;
    public long startTime;
    public long peakTime;                // first time RPM exceeded 400 (post-start only)
    public long lastHighRpmTime;         // most recent time RPM exceeded 150
    public long lastTime;                // arrival time of the previous frame
    public File runDir;
    public String family;                // ECU family key at capture start (pins files)
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public double startIat = Double.NaN;

    public volatile boolean enabled = true;
    public boolean highRpm = false;

    // rolling pre-start buffer (timestamps captured in parallel)
    public final ArrayDeque<float[]> preBuf = new ArrayDeque<>();
    public final ArrayDeque<Long> preBufTimes = new ArrayDeque<>();
    public final ArrayList<float[]> captured = new ArrayList<>();

    /**
     * Turning this off drops any capture in progress without saving it. lastTime is kept, unlike
     * in reset().
     */
    public final synchronized void setEnabled(boolean en) {
        enabled = en;
        if (!en) {
            capturing = false;
            highRpm = false;
            preBuf.clear();
            preBufTimes.clear();
            captured.clear();
        }
    }

    public final synchronized void reset() {
        capturing = false;
        highRpm = false;
        preBuf.clear();
        preBufTimes.clear();
        captured.clear();
        lastTime = 0;
    }

    public final synchronized void onFrame(byte[] raw) {
        // Returning here also leaves lastTime unchanged. The first frame after re-enabling can
        // therefore count as a gap, which only clears buffers that are already empty.
        if (!enabled) return;         // switched off — no detection, no buffering

        // --- Stream gap detection ---
        // If no frames arrived for > 2.5 s, any in-progress capture is
        // incomplete and is discarded.
        long now = SystemClock.elapsedRealtime();
        // The gap test is skipped on the first frame and after reset(), because both leave
        // lastTime at 0.
        if (lastTime > 0 && now - lastTime > 2500) {
            if (capturing) { DiagnosticLog.log("CAP", "frames stopped for " + (now - lastTime) + " ms \u2014 capture discarded"); }
            capturing = false;
            preBuf.clear();
            preBufTimes.clear();
            captured.clear();
        }
        lastTime = now;

        float crankRpm        = (float) ChannelRegistry2.getValue("rpm", raw, false);
        float afr             = (float) ChannelRegistry2.getValue("afr1", raw, false);
        float afrtgt          = (float) ChannelRegistry2.getValue("afrtgt1", raw, false);
        float coolant         = (float) ChannelRegistry2.getValue("coolant", raw, false);
        float map             = (float) ChannelRegistry2.getValue("map", raw, false);
        float tps             = (float) ChannelRegistry2.getValue("tps", raw, false);
        float pw              = (float) ChannelRegistry2.getValue("pulseWidth1", raw, false);
        float gammaEnrich     = (float) ChannelRegistry2.getValue("gammaEnrich", raw, false);
        // Engine status byte: none on type three, registry lookup on type two /
        // flag / config, otherwise the raw byte at offset 11.
        int engine;
        if (TuneUtil.isTypeThree()) {
            engine = -1;
        } else if (TuneUtil.isTypeTwo() || TuneUtil.hasFlag || TuneUtil.hasConfig) {
            engine = ChannelRegistry2.readRawByte("engine", raw);
        } else {                                                // type one
            engine = raw.length > 11 ? (raw[11] & 0xFF) : -1;
        }
        // A missing engine status (-1) is stored as 0.
        engine = Math.max(engine, 0);
        float batt            = (float) ChannelRegistry2.getValue("batteryVoltage", raw, false);
        float matVal          = (float) ChannelRegistry2.getValue("mat", raw, false);
        float advVal          = (float) ChannelRegistry2.getValue("advance", raw, false);
        float dwellVal        = (float) ChannelRegistry2.getValue("dwell", raw, false);

        // Column layout used everywhere below and in the CSV row: 0 t, 1 rpm, 2 afr, 3 afrtgt, 4
        // coolant, 5 map, 6 tps, 7 pw, 8 enrich, 9 engine, 10 batt, 11 adv, 12 dwell.
        float[] fi = { 0, crankRpm, afr, afrtgt, coolant,
                map, tps, pw, gammaEnrich,
                engine, batt, advVal, dwellVal };
        // --- RPM hysteresis (always tracked) ---
        if (crankRpm > 400) highRpm = true;
        else if (crankRpm < 50) highRpm = false;

        // --- Idle: buffer recent frames and watch for a start ---
        if (!capturing) {
            preBuf.addLast(fi);
            preBufTimes.addLast(now);
            // At least the newest frame is always kept. Older frames are dropped once they are
            // over 1.65 s old or the buffer holds more than 60 frames.
            while (preBuf.size() > 1 && (now - preBufTimes.peekFirst() > 1650 || preBuf.size() > 60)) {
                preBuf.removeFirst();
                preBufTimes.removeFirst();
            }
            // Battery dip: below 11.5 V and at least 0.6 V under the
            // highest voltage in the rolling pre-buffer.
            float refMax = Float.NaN;
            for (float[] pf : preBuf) {
                if (!Float.isNaN(pf[10]) && (Float.isNaN(refMax) || pf[10] > refMax))
                    refMax = pf[10];
            }
            // refMax includes the current frame, which was just added. A reading that is itself
            // the buffer maximum can never count as a dip. A NaN battery reading fails the 11.5 V
            // test.
            boolean dip = batt < 11.5 && !Float.isNaN(refMax) && refMax - batt >= 0.6;
            // Start: battery dip OR RPM > 100.
            if (!highRpm && (dip || crankRpm > 100)) {
                family = FileScanHelper.currentFamilyKey();
                // Setting highRpm here blocks another start until RPM falls below 50, because of
                // the hysteresis above.
                highRpm = true;
                capturing = true;
                startTime = now;
                peakTime = 0;
                lastHighRpmTime = now;
                startIat = matVal;
                captured.clear();
                Iterator<Long> it = preBufTimes.iterator();
                for (float[] ff : preBuf) {
                    // Pre-start frames get times relative to the detection frame, so they are
                    // negative. A frame buffered 1.2 s earlier gets t = -1.2. The arrays are the
                    // same ones held in preBuf and are changed in place. The iterator works only
                    // because preBuf and preBufTimes are always added to and trimmed together.
                    ff[0] = ((it.hasNext() ? it.next() : now) - now) / 1000.0f;
                    captured.add(ff);
                }
                DiagnosticLog.log("CAP", "start detected batt=" + String.format(Locale.US, "%.1f", batt)
                        + " rpm=" + (int) crankRpm
                        + " coolant=" + (int) coolant + " iat=" + (int) matVal);
            }
            return;
        }

        // --- Capture mode ---
        captured.add(fi);
        // Timestamp relative to capture start.
        if (!captured.isEmpty())
            captured.get(captured.size() - 1)[0] = (now - startTime) / 1000.0f;

        if (crankRpm > 150) lastHighRpmTime = now;
        if (peakTime == 0 && crankRpm > 400) peakTime = now;

        // End: 20s max, or 12s after peak RPM, or RPM <= 150 for 1.5s
        if (now - startTime > 20000 ||
            (peakTime > 0 && now - peakTime > 12000) ||
            now - lastHighRpmTime > 1500) {
            // Called while the onFrame lock is held, so no frame is added between the snapshot and
            // the clear.
            saveCapture();
        }
    }

    public final void saveCapture() {
        // This is a copy, because captured is cleared below while the executor task reads the
        // frames later.
        ArrayList<float[]> pts = new ArrayList<>(captured);
        double iat = startIat;
        File dir = runDir != null ? FileScanHelper.startsFolderFor(runDir, family) : rootDir;
        // Snapshot the crank curve of the loaded tune now, only when the
        // tune's signature matches; otherwise no curve values are written.
        double[] curveVals = null;   // [binTemp, crankVal, aseVal, primeVal, aseBin]
        if (!pts.isEmpty()) {
            double coolantStart = pts.get(0)[4];
            String sig = TuneUtil.signature;
            // The curve fields are read while holding the DashPrefs class lock, so base, alt and
            // the lookups come from one consistent state.
            synchronized (DashPrefs.class) {
                String tune = DashPrefs.dashTitle;
                if (DashPrefs.hasCurve() && sig != null && !sig.trim().isEmpty() && tune.equals(sig.trim())) {
                    double[] base = DashPrefs.curveBase;
                    int baseIdx = DashPrefs.curveIndex(coolantStart, 0);
                    double b = (baseIdx >= 0 && base != null) ? base[baseIdx] : Double.NaN;
                    double lo  = DashPrefs.lookupCurve(coolantStart, 0);
                    double hi  = DashPrefs.lookupCurve(coolantStart, 1);
                    double mid = DashPrefs.lookupCurve(coolantStart, 2);
                    double[] alt = DashPrefs.curveAlt;
                    if (alt == null) alt = DashPrefs.curveBase;
                    int tempIdx = DashPrefs.curveIndex(coolantStart, 1);
                    double g = (tempIdx >= 0 && alt != null) ? alt[tempIdx] : Double.NaN;
                    // The order must match how computeAndWrite unpacks it: binTemp, crankVal,
                    // aseVal, primeVal, aseBin.
                    curveVals = new double[] { b, lo, hi, mid, g };
                }
            }
        }
        // Family and signature are copied before the state is cleared. The next start overwrites
        // family, and the background write must use the values from this capture.
        String famSnap = family;       // ECU family pinned at capture start
        String sigSnap = TuneUtil.signature;
        capturing = false;
        preBuf.clear();
        preBufTimes.clear();
        captured.clear();
        double[] curveSnap = curveVals;
        // The executor has a single thread, so writes run one at a time. Each write sees the files
        // of the one before it when it picks the next run index.
        executor.execute(() -> {
            computeAndWrite(pts, iat, dir, curveSnap, famSnap, sigSnap);
        });
    }

    public final void computeAndWrite(ArrayList<float[]> src, double iat, File dir,
                                      double[] curveBaseSrc, String family, String sig) {
        // Metrics that are never computed stay NaN and print as "NaN" in the header and logs.
        GaugeData cap = new GaugeData();
        cap.binTemp = Double.NaN; cap.crankVal = Double.NaN; cap.aseVal = Double.NaN;
        cap.primeVal = Double.NaN; cap.aseBin = Double.NaN; cap.mapCrank = Double.NaN;
        cap.iat = Double.NaN; cap.tSync = Double.NaN; cap.syncDrops = 0;
        cap.tFuel = Double.NaN; cap.tLightoff = Double.NaN;
        cap.crankRpm = Double.NaN; cap.crankRpmPeak = Double.NaN; cap.crankAdv = Double.NaN;
        cap.crankPw = Double.NaN; cap.vMin = Double.NaN; cap.crankRevs = Double.NaN;
        cap.compEvents = 0;
        cap.epoch = System.currentTimeMillis();
        // Copy all frames — used for both metrics and file writing
        cap.points = new ArrayList<>(src);
        cap.afrMin = Double.NaN; cap.afrMax = Double.NaN; cap.flare = Double.NaN;
        cap.sag = Double.NaN; cap.afrValid = Double.NaN;

        if (!src.isEmpty()) {
            cap.coolant = src.get(0)[4];
            cap.iat = iat;
            if (curveBaseSrc != null) {
                cap.binTemp = curveBaseSrc[0];
                cap.crankVal = curveBaseSrc[1];
                cap.aseVal = curveBaseSrc[2];
                cap.primeVal = curveBaseSrc[3];
                cap.aseBin = curveBaseSrc[4];
            }

            // First valid AFR time
            for (float[] f : src) {
                // Clamped to 0 because pre-start frames have negative times.
                if (f[2] >= 9 && f[2] <= 20) { cap.afrValid = Math.max(0, f[0]); break; }
            }

            // Crank start: battery falling below 11.5 V, else RPM rising past 50.
            double crankTime = findCrossing(src, 10, 11.5, false, Double.NEGATIVE_INFINITY);
            if (Double.isNaN(crankTime))
                crankTime = findCrossing(src, 1, 50, true, Double.NEGATIVE_INFINITY);
            if (Double.isNaN(crankTime)) crankTime = src.get(0)[0];
            // A crossing inside the pre-start buffer has a negative time. Clamping it to 0 starts
            // the crank phase at detection instead.
            if (crankTime < 0) crankTime = 0;

            // Catch: RPM rising past 400 at or after crank start.
            double runEnd = findCrossing(src, 1, 400, true, crankTime);
            cap.caught = !Double.isNaN(runEnd);
            if (cap.caught) cap.crank = Math.max(0, runEnd - crankTime);

            // Mean MAP during crank
            double mapSum = 0; int mapN = 0;
            for (float[] f : src) {
                if (f[0] >= crankTime && (Double.isNaN(runEnd) || f[0] <= runEnd)) {
                    mapSum += f[5]; mapN++;
                }
            }
            cap.mapCrank = mapN > 0 ? mapSum / mapN : Double.NaN;

            // --- Startup phase analysis ---
            // sync: first frame with RPM > 50
            for (float[] f : src) {
                if (f[0] >= crankTime && f[1] > 50) { cap.tSync = f[0] - crankTime; break; }
            }
            // sync drops: RPM above 100 falling back below 50 before catch
            boolean wasHigh = false;
            for (float[] f : src) {
                if (f[0] < crankTime) continue;
                if (!Double.isNaN(runEnd) && f[0] > runEnd) break;
                // A reading above 100 arms the counter, and a later one below 50 counts one drop
                // and disarms it. Readings from 50 to 100 leave the state as it is.
                if (f[1] > 100) { wasHigh = true; continue; }
                if (wasHigh && f[1] < 50) { cap.syncDrops++; wasHigh = false; }
            }
            // fuelOnset: first frame with PW > 0.01
            for (float[] f : src) {
                if (f[0] >= crankTime && f[7] > 0.01) { cap.tFuel = f[0] - crankTime; break; }
            }
            // lightoff: first frame with RPM > 300
            for (float[] f : src) {
                if (f[0] >= crankTime && f[1] > 300) { cap.tLightoff = f[0] - crankTime; break; }
            }

            // Crank window end: catch, else lightoff, else last frame.
            double windowEnd;
            // runEnd is an absolute capture time, but tLightoff is relative to crankTime, so
            // crankTime is added back.
            if (!Double.isNaN(runEnd)) windowEnd = runEnd;
            else if (!Double.isNaN(cap.tLightoff)) windowEnd = cap.tLightoff + crankTime;
            else windowEnd = src.get(src.size() - 1)[0];

            // Crank metrics over [crankTime, windowEnd).
            ArrayList<Double> medRpm = new ArrayList<>();
            ArrayList<Double> medAdv = new ArrayList<>();
            ArrayList<Double> medPw = new ArrayList<>();
            double maxRpm = Double.NaN;
            double lastRpm = Double.NaN;
            double lastAdv = Double.NaN;
            double minBatt = Double.MAX_VALUE;
            for (float[] f : src) {
                // The window is half-open: a frame exactly at catch is left out. If windowEnd
                // equals crankTime, nothing is collected and the metrics fall back to NaN or the
                // last values.
                if (f[0] < crankTime || f[0] >= windowEnd) continue;
                double r = f[1];
                // Only cranking-speed readings in (50, 400] RPM go into the median and the peak.
                if (r > 50 && r <= 400) {
                    medRpm.add(r);
                    if (Double.isNaN(maxRpm) || f[1] > maxRpm) maxRpm = f[1];
                }
                if (f[1] > 100) {
                    medAdv.add((double) f[11]);
                }
                if (f[7] > 0.01) medPw.add((double) f[7]);
                // Zero or negative voltages are ignored, so a missing battery channel leaves vMin
                // as NaN.
                if (f[10] > 0 && f[10] < minBatt) minBatt = f[10];
                if (f[1] > 50) { lastRpm = f[1]; lastAdv = f[11]; }
            }
            cap.crankRpm = !medRpm.isEmpty()
                ? median(medRpm) : lastRpm;
            cap.crankRpmPeak = Double.isNaN(maxRpm) ? cap.crankRpm : maxRpm;
            cap.crankAdv = !medAdv.isEmpty()
                ? median(medAdv) : lastAdv;
            cap.crankPw = median(medPw);
            cap.vMin = (minBatt == Double.MAX_VALUE) ? Double.NaN : minBatt;
            // Revolutions: trapezoidal integral of RPM over crank → windowEnd, / 60
            double effEnd = !Double.isNaN(runEnd) ? runEnd : windowEnd;
            double igV;
            if (!Double.isNaN(crankTime) && !Double.isNaN(effEnd) && effEnd > crankTime) {
                igV = 0.0;
                for (int k = 1; k < src.size(); k++) {
                    double t0 = src.get(k - 1)[0], t1 = src.get(k)[0];
                    if (t1 <= crankTime || t0 >= effEnd) continue;
                    double dt = t1 - t0;
                    if (dt <= 0) continue;
                    double r0 = src.get(k - 1)[1], r1 = src.get(k)[1];
                    // Clip to [crankTime, effEnd], interpolate RPM linearly
                    double ca = Math.max(t0, crankTime);
                    double cb = Math.min(t1, effEnd);
                    // RPM is interpolated at the clipped ends, and each slice adds rev/min ×
                    // seconds / 60. For example, 200 to 300 RPM over 0.5 s adds (200+300)/2 × 0.5
                    // / 60 ≈ 2.08 revolutions.
                    double ra0 = r0 + (r1 - r0) * (ca - t0) / dt;
                    double ra1 = r0 + (r1 - r0) * (cb - t0) / dt;
                    igV += (ra0 + ra1) / 2.0 * (cb - ca) / 60.0;
                }
            } else {
                igV = Double.NaN;
            }
            cap.crankRevs = igV;

            // Compression events: RPM rising by more than 20 after a fall of
            // more than 20; readings below 50 reset the direction.
            cap.compEvents = 0;
            if (!Double.isNaN(crankTime) && !Double.isNaN(effEnd) && effEnd > crankTime) {
                double prevCr = Double.NaN; int prevDir = 0;
                for (float[] f : src) {
                    if (f[0] < crankTime || f[0] > effEnd) continue;
                    // A change of 20 RPM or less is skipped without moving prevCr, so small steps
                    // add up against the last turning point. For example, 150 → 120 (down) → 160
                    // (up) counts one event.
                    if (f[1] < 50) { prevCr = f[1]; prevDir = 0; continue; } // cranking/stalled - reset
                    if (Double.isNaN(prevCr)) { prevCr = f[1]; continue; }
                    int newDir;
                    if (f[1] > prevCr + 20) newDir = 1;
                    else if (f[1] < prevCr - 20) newDir = -1;
                    else continue;
                    if (newDir == 1 && prevDir == -1) cap.compEvents++;
                    prevDir = newDir;
                    prevCr = f[1];
                }
            }

            // Post-catch metrics (all require catch to happen)
            if (cap.caught) {
                // Peak RPM in the first 3s after catch
                double maxR = -1;
                int peakIdx = -1;
                for (int k = 0; k < src.size(); k++) {
                    float[] f = src.get(k);
                    // If no frame falls within 3 s after catch, flare stays at -1 and peakIdx
                    // stays at -1. The sag scan then starts at the first frame.
                    if (f[0] >= runEnd && f[0] <= runEnd + 3 && f[1] > maxR) {
                        maxR = f[1];
                        peakIdx = k;
                    }
                }
                cap.flare = maxR;
                // AFR range after catch
                for (float[] f : src) if (f[0] >= runEnd && f[2] >= 9 && f[2] <= 20) {
                    if (Double.isNaN(cap.afrMin) || f[2] < cap.afrMin) cap.afrMin = f[2];
                    if (Double.isNaN(cap.afrMax) || f[2] > cap.afrMax) cap.afrMax = f[2];
                }
                // RPM sag: minimum RPM from the peak up to 3s after catch
                double minPC = Double.MAX_VALUE;
                // The sag scan also covers frames after runEnd + 3 until the first one later than
                // that. It starts from the flare peak, so the rise before the peak is ignored.
                for (int k = Math.max(peakIdx, 0); k < src.size(); k++) {
                    float[] f = src.get(k);
                    if (f[0] > runEnd + 3) break;
                    if (f[1] < minPC) minPC = f[1];
                }
                cap.sag = minPC == Double.MAX_VALUE ? Double.NaN : minPC;
                // Engine died after catch (RPM < 200 at end of capture)
                cap.died = src.get(src.size() - 1)[1] < 200;
                // Stumbles: brief RPM drops > 150 followed by recovery
                int stumbles = 0;
                for (int k = 1; k < src.size() - 1; k++) {
                    if (src.get(k)[0] >= runEnd) {
                        float prev = src.get(k - 1)[1], cur = src.get(k)[1], next = src.get(k + 1)[1];
                        // A stumble is a dip with frames on both sides. For example, 900 → 700 →
                        // 850 counts, because 700 < 750 and 700 < 750.
                        if (cur < prev - 150 && cur < next - 100) stumbles++;
                    }
                }
                cap.stumbles = stumbles;
            }
        }

        // Stamp family + tune signature on the capture.
        cap.family = family;
        cap.signature = sig;

        // Format the header line
        String hdr = String.format(Locale.US,
            "# start epoch=%d coolant=%.0f crank=%.2f caught=%d afrMin=%.1f afrMax=%.1f " +
            "flare=%.0f sag=%.0f stumbles=%d died=%d afrValid=%.2f " +
            "binTemp=%.0f crankVal=%.1f aseVal=%.1f primeVal=%.1f aseBin=%.0f " +
            "mapCrank=%.0f iat=%.0f tSync=%.2f syncDrops=%d tFuel=%.2f " +
            "tLightoff=%.2f crankRpm=%.0f crankRpmPeak=%.0f crankRevs=%.2f compEvents=%d " +
            "crankAdv=%.1f crankPw=%.2f vMin=%.1f%s%s\n",
            cap.epoch, cap.coolant, cap.crank, cap.caught ? 1 : 0,
            cap.afrMin, cap.afrMax, cap.flare, cap.sag,
            cap.stumbles, cap.died ? 1 : 0, cap.afrValid,
            cap.binTemp, cap.crankVal, cap.aseVal, cap.primeVal, cap.aseBin,
            cap.mapCrank, cap.iat, cap.tSync, cap.syncDrops, cap.tFuel,
            cap.tLightoff, cap.crankRpm, cap.crankRpmPeak, cap.crankRevs, cap.compEvents,
            cap.crankAdv, cap.crankPw, cap.vMin,
            cap.family != null ? " fam=" + cap.family : "",
            (cap.signature != null && !cap.signature.isEmpty()) ? " sig=" + cap.signature.trim().replaceAll("\\s+", "_") : "");

        // Write CSV: data header + frame lines in one file. Atomic via
        // .tmp + rename so a mid-write crash leaves no half-written file.
        File tmp = null;
        File out = null;  // actual file written (null on failure)
        if (dir != null) {
            BufferedWriter w = null;
            try {
                if (!dir.exists()) dir.mkdirs();
                String fn = "start_" + DashForgeUtils.timestampNow() + "_n";
                // The new index is one more than the highest _n<N> already in the folder. For
                // example, existing _n3 gives _n4. Names that don't parse count as 0.
                int n = 0; String[] existing = dir.list();
                if (existing != null) for (String name : existing) n = Math.max(n, parseRunIndex(name));
                n++;
                out = new File(dir, fn + n + ".csv");
                tmp = new File(out.getPath() + ".tmp");
                w = new BufferedWriter(new FileWriter(tmp));
                w.write(hdr);
                w.write("t,rpm,afr,afrtgt,coolant,map,tps,pw,enrich,engine,batt,adv,dwell\n");
                for (float[] f : cap.points)
                    w.write(String.format(Locale.US,
                        "%.2f,%.0f,%.1f,%.1f,%.0f,%.0f,%.0f,%.2f,%.0f,%d,%.1f,%.1f,%.2f\n",
                        f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], (int) f[9], f[10],
                        f.length > 11 ? f[11] : 0, f.length > 12 ? f[12] : 0));
                // The writer is closed before the rename so buffered text reaches the file.
                // Nulling it keeps finally from closing it twice.
                w.close(); w = null;
                // If the rename fails, out becomes null, so no cache entry or file name is
                // reported.
                if (!tmp.renameTo(out)) { tmp.delete(); out = null; }
            } catch (Throwable ex) {
                if (tmp != null) tmp.delete();
                out = null;
            } finally {
                if (w != null) try { w.close(); } catch (Throwable ign) {}
            }
        }

        // Add this run to the in-memory file list cache without a rescan.
        LinkedHashMap rec = TableFiles.parseHeaderLine(hdr.trim());
        if (dir != null && out != null) {
            RunRecord entry = CacheState.parseRun(rec, out.getName());
            synchronized (CacheState.cacheLock) {
                // The generation is bumped whenever a file was saved, even if the entry is not
                // added below.
                CacheState.cacheGeneration++;
                if (out.exists() && entry != null
                    && CacheState.cachedRuns != null
                    && dir.getAbsolutePath().equals(CacheState.cachedPath)) {
                    boolean exists = false;
                    // Only positive run indexes are checked for duplicates. An entry with index 0 or less is
                    // always appended.
                    if (entry.runIndex > 0) {
                        for (RunRecord x : (ArrayList<RunRecord>) CacheState.cachedRuns)
                            if (x.runIndex == entry.runIndex) { exists = true; break; }
                    }
                    if (!exists) CacheState.cachedRuns.add(entry);
                }
            }
            CacheState.pruneRepeatStarts(dir);
        }

        Utils.logAppend(new StringBuilder("finish caught=").append(cap.caught ? 1 : 0)
            .append(" crank=").append(String.format(Locale.US, "%.2f", cap.crank))
            .append(" bin=").append(Double.isNaN(cap.binTemp) ? "NaN" : String.valueOf((int) cap.binTemp))
            .append(" crankVal=").append(Double.isNaN(cap.crankVal) ? "NaN" : String.valueOf((int) cap.crankVal))
            .append(" aseVal=").append(Double.isNaN(cap.aseVal) ? "NaN" : String.valueOf((int) cap.aseVal))
            .append(" stumbles=").append(cap.stumbles)
            .append(" died=").append(cap.died ? 1 : 0)
            .append(" iat=").append(Double.isNaN(cap.iat) ? "NaN" : String.valueOf((int) cap.iat))
            .append(" file="), out == null ? "null" : out.getName(), "CAP");
        DiagnosticLog.log("CAP", String.format(Locale.US,
            "phases sync=%.2fs fuelOnset=%.2fs lightoff=%.2fs catch=%.2fs " +
            "syncDrops=%d | crankRpm=%.0f peakRpm=%.0f revs=%.1f compEvents=%d " +
            "crankAdv=%.1f° crankPw=%.2fms vMin=%.1fV",
            cap.tSync, cap.tFuel, cap.tLightoff, cap.crank,
            cap.syncDrops, cap.crankRpm, cap.crankRpmPeak, cap.crankRevs, cap.compEvents,
            cap.crankAdv, cap.crankPw, cap.vMin));
        final File saved = out;
        // lastCapture is set on the main thread, not on the executor thread.
        mainHandler.post(() -> CaptureRecorder.this.mainHandlerTail(cap, saved, rec));
    }

    /** Runs on the UI thread via mainHandler.post(). */
    private void mainHandlerTail(GaugeData cap, File saved, LinkedHashMap header) {
        GaugeDash.getInstance().lastCapture = cap;
        new ActionTask2(this, cap, saved, header, 12).run();
    }

    /** First crossing of a threshold at or after afterTime, linearly interpolated. */
    public static double findCrossing(ArrayList<float[]> frames, int field, double threshold,
                                      boolean rising, double afterTime) {
        for (int i = 0; i < frames.size(); i++) {
            if (frames.get(i)[0] < afterTime) continue;
            double cur = frames.get(i)[field];
            if (rising ? cur > threshold : cur < threshold) {
                if (i > 0) {
                    double prev = frames.get(i - 1)[field];
                    double pt = frames.get(i - 1)[0], ct = frames.get(i)[0];
                    // Interpolation is used only when the previous frame moved toward the
                    // threshold by more than 1e-6. Otherwise the crossing frame's own time is
                    // returned. For example, prev 300 and cur 500 against a threshold of 400 gives
                    // frac 0.5.
                    if (rising ? cur > prev : cur < prev) {
                        double frac = (threshold - prev) / (cur - prev);
                        if (Math.abs(cur - prev) > 1e-6)
                            return Utils.lerp(ct, pt, Math.max(0, Math.min(1, frac)), pt);
                    }
                }
                return frames.get(i)[0];
            }
        }
        // NaN means there was no crossing at or after afterTime, and callers fall back on it.
        return Double.NaN;
    }

    public static double median(ArrayList<Double> v) {
        if (v.isEmpty()) return Double.NaN;
        ArrayList<Double> s = new ArrayList<>(v);
        Collections.sort(s);
        int n = s.size();
        // Even counts average the two middle values, so [100, 200, 300, 400] gives 250. An empty
        // list gives NaN.
        return n % 2 == 1 ? s.get(n / 2) : (s.get(n / 2 - 1) + s.get(n / 2)) / 2.0;
    }

    public static int parseRunIndex(String name) {
        // start_<timestamp>_n<N>.csv
        int us = name.lastIndexOf("_n");
        int dot = name.lastIndexOf(".csv");
        // For example, "start_x_n12.csv" gives 12. A name with no "_n" before ".csv", or with
        // non-digits there, gives 0.
        if (us >= 0 && dot >= us + 2)
            try { return Integer.parseInt(name.substring(us + 2, dot)); } catch (Throwable e) { }
        return 0;
    }
}
