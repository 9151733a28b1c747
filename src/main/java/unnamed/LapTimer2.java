package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.InstallIds;

/**
 * The single lap-timer instance. It owns the lap tracking, the GPS location listener and, while a
 * session runs with a datalog requested, an ECU datalog (started when an ECU link is live, retried
 * otherwise, stopped when the session ends).
 */
public final class LapTimer2 {

    // Last stored snapshot and the elapsedRealtime it was stored at.
    public static volatile EcuSnapshot lastSample;
    /**
     * Paired with lastSample; currentSample treats a snapshot 3 s old or more as stale and builds
     * a fresh one.
     */
    public static volatile long lastSampleTime;

    /**
     * Single shared instance; everything below assumes one lap timer per process.
     */
    public static final LapTimer2 instance = new LapTimer2();

    // Single-threaded executor for lap file I/O.
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public int phase;

    public final LocationDispatcher locationListener = new LocationDispatcher(2, this);             // GPS location listener
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ArrayList<Runnable> listeners = new ArrayList<>();     // UI refresh callbacks
    /**
     * Points recorded before the forward axis was known; emptied on start, on stop and after each
     * backfill pass.
     */
    public final ArrayList<ScaleTuple> pendingSamples = new ArrayList<>();
    public Context appContext;

    // Lap-timer live state. null = idle; a non-null session is running.
    public volatile LapTracker session;

    public volatile String sessionId;
    public long sessionStartMillis; // wall clock at start
    public long startRealtime;       // elapsedRealtime at start (duration cap)
    public int lapIndex;
    public boolean active;
    public boolean datalogRequested;     // session was started with a datalog requested
    public boolean datalogRunning;       // an ECU datalog file for this session is open
    public boolean datalogWaiting;       // wants a datalog but no ECU link yet
    public String datalogName;        // that datalog file's name, once it opens
    public long lastDataTime;              // elapsedRealtime of the last ECU frame

    public long sampleCount;
    public double smoothedSpeed;
    public String statusText = "";
    public String[] channelNames, trimmedNames, trimmedUnits; // last frame's channel names/units + their copies capped at 120

    // Last values read from an ECU frame; NaN until read.
    public volatile double rpm = Double.NaN;
    public volatile double throttle = Double.NaN;
    public volatile double afr = Double.NaN;

    // Last ECU frame time — gates starting the session datalog (see [startDatalog]).
    public volatile long lastEcuTime = Long.MIN_VALUE / 2;

    public long statusTime;        // elapsedRealtime statusText was set

    /**
     * Packs a snapshot into a 34-byte frame: version 1, active flag, lap number, sample count, lap elapsed,
     * last and pending lap times, delta and predicted lap time, forward and lateral g.
     */
    public static byte[] encodeSample(EcuSnapshot s) {
        // Only 33 bytes are written (5 header bytes, five ints, two floats); the 34th stays zero.
        ByteBuffer b = ByteBuffer.allocate(34);
        // lapNumber is cut to 16 bits and sampleCount to 8, so the -1 "none" marker arrives as
        // 0xFFFF and 0xFF.
        b.put((byte) 1).put((byte) (s.active ? 1 : 0)).putShort((short) s.lapNumber).put((byte) s.sampleCount);
        // lapElapsed is clamped so -1 keeps meaning "no lap" and long laps saturate instead of
        // wrapping.
        b.putInt((int) Math.max(-1L, Math.min(2147483647L, s.lapElapsed))).putInt((int) s.lastLapTime).putInt((int) s.pendingLapTime);
        b.putInt(Double.isNaN(s.delta) ? Integer.MIN_VALUE : (int) Math.round(s.delta)); // null sentinel = INT32_MIN
        b.putInt(Double.isNaN(s.predictedLapTime) ? Integer.MIN_VALUE : (int) Math.round(s.predictedLapTime));
        b.putFloat((float) s.forwardG).putFloat((float) s.lateralG);
        return b.array();
    }

    /** Live snapshot for the on-dash lap gauges: the stored one if under 3 s old, else one built now. */
    public static EcuSnapshot currentSample(Context context) {
        EcuSnapshot s = LapTimer2.lastSample;
        long sampleRt = LapTimer2.lastSampleTime;
        long age = SystemClock.elapsedRealtime() - sampleRt;
        // A missing snapshot or one 3 s old or more is rebuilt, with delta only when lap delta is
        // enabled.
        if (s == null || age >= 3_000L) return instance.buildSample(SystemClock.elapsedRealtime(), InstallIds.lapDeltaEnabled(context));
        EcuSnapshot r = new EcuSnapshot();                  // age the cached sample to now
        r.active = s.active; r.lapNumber = s.lapNumber; r.sampleCount = s.sampleCount; r.lapElapsed = s.lapElapsed;
        r.lastLapTime = s.lastLapTime; r.pendingLapTime = s.pendingLapTime;
        r.delta = s.delta; r.predictedLapTime = s.predictedLapTime; r.forwardG = s.forwardG; r.lateralG = s.lateralG;
        // Only a running lap advances; -1 stays -1. Example: 12_000 ms stored 1_500 ms ago reports
        // 13_500.
        if (r.lapElapsed >= 0) r.lapElapsed += age;
        if (GForceSensor.hasFreshGForce()) {                // G is independent of the lap state
            GForceSensor sensor = GForceSensor.INSTANCE;
            r.forwardG = sensor.getForwardG();
            r.lateralG = sensor.getLateralG();
        }
        return r;
    }

    /**
     * Track for the current fix: the saved track if it lies within 3 km and is the nearest one or at most
     * 100 m farther than the nearest, else the nearest track within 3 km. Without a recent fix, the saved track.
     */
    public static Track findNearestLap(Context context) {
        String recordedId = DashPrefs.dashPrefs(context).getString("lapTrack", "");
        Track recorded = LapStorage.loadTrack(context, recordedId);
        // Without a recent fix the saved track is returned as is, which is null when none loads.
        if (!LocationState.hasRecentFix()) return recorded;
        double lat = LocationState.latitude, lon = LocationState.longitude;

        Track central = null;
        // Starting at 3 km admits only tracks within that radius; on equal distance the later
        // track in the list wins.
        double best = 3_000d;
        for (Track track : LapStorage.listTracks(context)) {
            double d = LapTracker.haversineDistance(lat, lon, track.start.centerLat(), track.start.centerLng());
            if (d > best) continue;
            best = d;
            central = track;
        }
        if (recorded != null) {
            double d = LapTracker.haversineDistance(lat, lon, recorded.start.centerLat(), recorded.start.centerLng());
            // The saved track wins within a 100 m margin. Example: nearest at 800 m, saved at 880
            // m gives saved; saved at 950 m gives nearest.
            if (d < 3_000d && (central == null || central.id.equals(recorded.id)
                    || d <= LapTracker.haversineDistance(lat, lon, central.start.centerLat(), central.start.centerLng()) + 100)) {
                return recorded;
            }
        }
        return central;
    }


    // g is known once the forward axis is learned; fill it in for the points recorded before that.
    public void backfillPositions() {
        GForceSensor sensor = GForceSensor.INSTANCE;
        LinkedHashSet<SampleBuffer> touched = new LinkedHashSet<>();
        int filled = 0;
        for (ScaleTuple p : pendingSamples) {
            float[] a = p.values;
            float[] fw = sensor.forwardWorld, lt = sensor.lateralWorld;
            // Projects the acceleration onto the forward and lateral world axes and divides by
            // standard gravity; 4.9 m/s² forward gives about 0.5 g.
            double[] g = (fw == null || lt == null) ? null
                    : new double[]{(a[0] * fw[0] + a[1] * fw[1] + a[2] * fw[2]) / 9.80665,
                    (a[0] * lt[0] + a[1] * lt[1] + a[2] * lt[2]) / 9.80665};
            if (g == null) return;                                                      // no forward axis yet — keep the points and wait
            SampleBuffer sample = p.samples;
            if (p.index >= sample.size || !Float.isNaN(sample.channels[0][p.index])) continue; // out of range, or already captured
            sample.channels[0][p.index] = (float) g[0];
            sample.channels[1][p.index] = (float) g[1];
            sample.cachedBytes = null;                                                    // mutated in place — drop the cached copy
            touched.add(p.samples);
            filled++;
        }
        // Reached only after every point was handled, so a return above keeps them all for a later
        // pass.
        pendingSamples.clear();
        if (filled > 0) {
            DiagnosticLog.log("LAP", "g filled in for " + filled + " point(s) recorded while forward was being learned");
            LapTracker s = session;
            if (s != null) {
                // Laps changed in place, so they are saved again, then the touched laps go to a
                // task on the same single I/O thread.
                saveLap(s);
                Context context = appContext;
                String track = s.source.id;
                ArrayList<SampleBuffer> laps = new ArrayList<>(touched);
                executor.execute(new TaskRunnable(laps, context, track, 9));
            }
        }
    }

    public void notifyListeners() {
        // Iterates a copy so a callback may add or remove listeners without breaking the loop.
        for (Runnable r : new ArrayList<>(listeners)) {
            try {
                r.run();
            } catch (Throwable repaint) {
                // keep notifying the other UI entries
            }
        }
    }

    /**
     * Builds a dash snapshot; lap fields stay -1 (and delta NaN) when no lap is running or the
     * value is not known yet.
     */
    public EcuSnapshot buildSample(long eventRealTime, boolean collectGps) {
        EcuSnapshot s = new EcuSnapshot();
        GForceSensor sensor = GForceSensor.INSTANCE;
        if (GForceSensor.hasFreshGForce()) {                                             // g for the dash, independent of lap state
            s.forwardG = sensor.getForwardG();
            s.lateralG = sensor.getLateralG();
        }
        LapTracker trk = session;
        if (trk == null) return s;                                          // not running — g only
        s.active = true;
        SampleBuffer cur = trk.startSample;
        SampleBuffer cand = null;
        ArrayList<SampleBuffer> all = trk.samples;
        // Newest lap that has a recorded time, scanning back from the end.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).lastTime > 0) {
            cand = all.get(i);
            break;
        }
        SampleBuffer pend = trk.pendingSample;
        s.lapNumber = cur != null ? cur.count : -1;
        s.sampleCount = trk.startSample != null ? trk.sampleCount : -1;
        // Clamped to 0 for an event timestamp earlier than the lap start.
        s.lapElapsed = trk.startSample == null ? -1 : Math.max(0, eventRealTime - trk.startSample.startTime);
        s.lastLapTime = cand != null ? cand.lastTime : -1;
        s.pendingLapTime = pend != null ? pend.lastTime : -1;
        if (collectGps) {
            s.delta = trk.currentDelta();
            double dl = trk.currentDelta();
            SampleBuffer warm = trk.endSample;
            // Prediction = reference lap time + current delta, e.g. 92_000 + 1_500 = 93_500; NaN
            // when either is missing.
            s.predictedLapTime = Double.isNaN(dl) || warm == null ? Double.NaN : warm.lastTime + dl;
        }
        return s;
    }

    /** Called with each ECU frame: keeps rpm, tps and afr and feeds the current lap's recorder. */
    public void onEcuFrame(byte[] packet, boolean collectGps) {
        // A throw keeps the previous value for the failing channel and those read after it.
        try {
            rpm = ChannelRegistry2.getValue("rpm", packet, collectGps);
            throttle = ChannelRegistry2.getValue("tps", packet, collectGps);
            afr = ChannelRegistry2.getValue("afr1", packet, collectGps);
        } catch (Throwable ignore) {
        }

        LapTracker trk = session;
        SampleBuffer warm = (trk == null) ? null : trk.startSample;
        long eventRealTime = SystemClock.elapsedRealtime();
        // 0 on the very first frame; capped at 500 ms so a gap in frames counts as 500, not e.g.
        // 4_000.
        long dt = (lastDataTime == 0) ? 0 : Math.min(500, eventRealTime - lastDataTime);
        // Updated even while idle, so the first frame of a session gets a real interval.
        lastDataTime = eventRealTime;
        if (warm == null || warm.owner == null) return;                            // not running
        try {
            double k = ChannelRegistry2.getValue("coolant", packet, collectGps);
            double m = ChannelRegistry2.getValue("mat", packet, collectGps);
            // Coolant and MAT go from Fahrenheit to Celsius; NaN is passed through unconverted.
            warm.owner.recordSample(afr, ChannelRegistry2.getValue("afrtgt1", packet, collectGps), throttle, rpm,
                    Double.isNaN(k) ? k : UnitConverter.fahrenheitToCelsius(k, collectGps),
                    Double.isNaN(m) ? m : UnitConverter.fahrenheitToCelsius(m, collectGps),
                    GaugeReading.readRaw("boost", packet, collectGps),
                    ChannelRegistry2.getValue("oilpress", packet, collectGps),
                    GForceSensor.INSTANCE.getLateralG(),
                    LocationState.latitude, LocationState.longitude, eventRealTime, dt);
        } catch (Throwable ignore) {
        }
    }

    // Records the ECU channels into the current lap's table while a session with a datalog requested runs.
    public void recordFrame(String[] channels, String[] units, double[] values) {
        long eventRealTime = SystemClock.elapsedRealtime();
        LapTracker trk = session;
        if (trk == null || !datalogRequested) return;
        if (SystemClock.elapsedRealtime() - startRealtime > 1_200_000L) {  // 20-minute cap
            new Handler(Looper.getMainLooper()).post(new TaskRunnable3(29, this));
            return;
        }
        SampleBuffer lap = trk.startSample;
        if (lap == null || eventRealTime - trk.timeOffset > 5_000L) return;        // only while a live lap accrues
        // Reference comparison: a new array triggers re-trimming even if its contents are
        // unchanged.
        if (channels != this.channelNames) {                                                 // trim ONCE per layout change, not per frame
            this.channelNames = channels;
            this.trimmedNames = (channels.length > 120) ? Arrays.copyOf(channels, 120) : channels;
            this.trimmedUnits = (units.length > 120) ? Arrays.copyOf(units, 120) : units;
        }
        TableHandler ring = lap.listener;
        // A new table is created only when the column names change and the current one is still
        // empty.
        if (ring == null || !Arrays.equals((String[]) ring.contextRef, trimmedNames)) {
            if (ring != null && ring.size > 0) return;                                       // don't reset a filling lap
            ring = new TableHandler(trimmedNames, trimmedUnits);
            lap.listener = ring;
        }
        // Time is ms since lap start; at the 90 ms minimum gap, 12000 rows cover 18 minutes.
        float t = eventRealTime - lap.startTime;
        // At most one row per 90 ms, up to 12000 rows.
        if ((ring.size <= 0 || !(t - ((float[]) ring.values)[ring.size - 1] < 90f))
                && ring.size < 12_000) {
            ring.addRow(t, values);
        }
    }

    /** True while a lap session runs. */
    public boolean isActive() {
        return session != null;
    }

    public void saveLap(LapTracker trk) {
        if (appContext == null) return;
        ArrayList<SampleBuffer> incomplete = new ArrayList<>();
        for (SampleBuffer s : trk.samples) if (s.lastTime > 0) incomplete.add(s); // only laps with a time
        // Nothing with a lap time means no save task is queued.
        if (incomplete.isEmpty()) return;
        // Queued on the single I/O thread, so saves run in order with the other lap file tasks.
        executor.execute(new SessionSaver(appContext, sessionId, trk.source, sessionStartMillis, incomplete));
    }

    /**
     * Start a live session tracking {@code track}. With {@code record} an ECU datalog runs too: an open one
     * is reused, otherwise one is started, or awaited while no ECU link is up. Refused while the lap timer
     * feature is locked.
     */
    public boolean start(Context context, Track track, boolean record) {
        if (!InstallIds.isFeatureUnlocked(context, DashFeature.LAP_TIMER)) {
            DiagnosticLog.log("LAP", "session refused: the lap timer is locked");
            return false;
        }
        // Restarting ends the running session first, which also saves its laps.
        if (session != null) stop();
        // Keeps the application context, not the caller's, since it lives as long as the
        // singleton.
        appContext = context.getApplicationContext();
        datalogRequested = record;
        datalogRunning = false;
        datalogWaiting = false;
        datalogName = null;
        sampleCount = 0;
        if (record) {                                 // datalog ONLY when requested
            // datalogRunning stays false for an inherited datalog, so stop() leaves it open.
            if (EcuLink.getInstance().datalog.running) {                         // inherit an open datalog
                DiagnosticLog.log("LAP", "session with the datalog that's running");
            } else if (!startDatalog()) {
                datalogWaiting = true;                                                  // no ECU yet
                DiagnosticLog.log("LAP", "session datalog: waiting for the ECU");
            }
        }
        session = new LapTracker(track);
        session.sink = new DynoSampler(this);
        executor.execute(new ActionTask2(this, appContext, track, session, 5));
        sessionStartMillis = System.currentTimeMillis();
        // Suffix is elapsedRealtime mod 46656 (36³) in base 36: at most three characters, e.g.
        // 46655 gives "zzz".
        sessionId = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date(sessionStartMillis))
                + "-" + track.id + "-" + Long.toString(SystemClock.elapsedRealtime() % 46656, 36);
        lapIndex = 0;
        // Start of the 20-minute recording cap checked in recordFrame.
        startRealtime = SystemClock.elapsedRealtime();

        pendingSamples.clear();
        GForceSensor.register(appContext);                         // g feed while running
        // GPS failures are logged and do not abort the start; the session runs without that
        // source.
        try {
            PermissionHelper.startLocationUpdates(appContext, locationListener, 0L);
        } catch (Throwable gpsError) {
            Utils.logWithError("GPS: ", "LAP", gpsError);
        }
        try {
            GpsStreamReader.start(appContext);
        } catch (Throwable gpsError) {
            Utils.logWithError("external GPS: ", "LAP", gpsError);
        }
        GForceSensor.INSTANCE.gForceListener = new DynoSampler(this);
        statusText = TuneUtil.getStringOrFallback(appContext, 2042);
        statusTime = SystemClock.elapsedRealtime();
        DiagnosticLog.log("LAP", "session started on " + track.name);
        notifyListeners();
        return true;
    }

    /** Open a session datalog once the ECU is up; false while it can't be started yet. */
    public boolean startDatalog() {
        // Allowed when connected, or when an ECU frame came within 3 s; the initial lastEcuTime
        // keeps this subtraction from overflowing.
        if (!EcuConnection.isConnected()
                && SystemClock.elapsedRealtime() - LapTimer2.instance.lastEcuTime >= 3_000L) return false;
        // No context before the first start, so nothing can be opened.
        if (appContext == null) return false;
        File dir = new File(appContext.getExternalFilesDir(null), "logs");
        if (!EcuLink.getInstance().datalog.start(appContext, dir, TuneUtil.signature)) {
            DiagnosticLog.log("LAP", "session datalog: couldn't start (retried every 10 s)");
            return false;
        }
        datalogRunning = true;
        datalogWaiting = false;
        // Remembered so stop() closes only the file this session opened.
        datalogName = LogWriter.currentLogName;

        DiagnosticLog.log("LAP", "session started the datalog");
        statusText = TuneUtil.getStringOrFallback(appContext, 2050);
        statusTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Stop the session: stop the datalog this session opened, release GPS and g feeds, save the laps.
     */
    public void stop() {
        LapTracker trk = session;
        if (trk == null) return;                                          // not running
        // Cleared first so the volatile readers (recordFrame, onEcuFrame, buildSample) treat the
        // timer as idle at once.
        session = null;
        GForceSensor.INSTANCE.gForceListener = null;                            // stop the g feed
        LogWriter datalog = EcuLink.getInstance().datalog;
        if (datalogRunning && datalog.running
                && datalogName != null && datalogName.equals(LogWriter.currentLogName)) { // never close a datalog we didn't open
            try {
                datalog.stop();
            } catch (Throwable closeError) {
                Utils.logWithError("datalog stop: ", "LAP", closeError);
            }
        }
        datalogRunning = false;
        datalogRequested = false;
        datalogWaiting = false;
        datalogName = null;

        // Fill in g for points still waiting, if the forward axis is known by now.
        if (!(pendingSamples.isEmpty()) && (GForceSensor.INSTANCE.forwardWorld != null || GForceSensor.INSTANCE.isHudActive())) {
            backfillPositions();
        }
        // Points that could not be filled are dropped.
        pendingSamples.clear();
        GForceSensor.unregister();
        PermissionHelper.stopLocationUpdates(appContext, locationListener);
        GpsStreamReader.release();

        // backfillPositions saves only while a session is set, and it is already null here, so
        // this call persists the filled-in g too.
        saveLap(trk);

        DiagnosticLog.log("LAP", "session ended: " + trk.samples.size() + " lap(s)");
        statusText = "";
        notifyListeners();
    }

    public Track currentTrack() {
        return session == null ? null : session.source;
    }
}
