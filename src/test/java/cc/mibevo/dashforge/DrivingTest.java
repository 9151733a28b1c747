package cc.mibevo.dashforge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DashPrefs;
import unnamed.DynoRun;
import unnamed.GeoSegment;
import unnamed.LapStorage;
import unnamed.LapTimer2;
import unnamed.LapTracker;
import unnamed.LocationState;
import unnamed.PerfTracker;
import unnamed.PermissionHelper;
import unnamed.PowerCurveBuilder;
import unnamed.SampleBuffer;
import unnamed.Sample;
import unnamed.Track;
import unnamed.TripFuelTracker;

/** Driving (lap timer, lap compare, track, trip, perf, dyno), navigation and the night finder. */
@RunWith(RobolectricTestRunner.class)
public class DrivingTest {

    private static Button button(View v, String label) {
        if (v instanceof Button && label.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), label);
                if (b != null) return b;
            }
        return null;
    }

    @Test
    public void tripAddsDistanceAndFuelFromGpsSpeedAndEcuFlow() throws Exception {
        AppStart.plugInStandIns();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LocationState.fixTimeMs = 0;
        LocationState.externalFixMs = 0;
        TripFuelTracker trip = TripFuelTracker.getInstance(app);
        Arrays.fill(trip.tripDistance, 0);
        Arrays.fill(trip.tripFuel, 0);
        TripActivity activity = Robolectric.buildActivity(TripActivity.class).setup().get();
        LocationManager lm = (LocationManager) app.getSystemService("location");
        // The host's clock starts near 0, where a phone's uptime is long past the 3 s no-flow window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // One minute at 60 mph (26.8224 m/s) while the ECU reports 378.541 mL/min of fuel.
        for (int s = 0; s <= 60; s++) {
            Location fix = new Location("gps");
            fix.setLatitude(48.0 + s * 0.00024);
            fix.setLongitude(11.0);
            fix.setSpeed(26.8224f);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            trip.onFuelFlow(378.541, SystemClock.uptimeMillis());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        activity.updateDisplay();
        String shown = activity.detailView.getText().toString();
        assertTrue(shown, shown.contains("Distance: 1.0 mi"));
        assertTrue(shown, shown.contains("Fuel used: 0.10 gal"));
        assertTrue(shown, shown.contains("Economy: 10.0 mpg"));
        assertTrue(shown, shown.contains("Driving time: 0:01"));
    }

    private static SampleBuffer lap(int n, long ms) {
        SampleBuffer lap = new SampleBuffer();
        lap.count = n;
        lap.lastTime = ms;
        // A 1000 m straight run at a steady pace.
        for (int i = 0; i <= 10; i++) lap.append(ms * i / 10f, 100f * i, 48.0 + i * 0.0009, 11.0, 20f, null);
        lap.lastValue = 1000;
        return lap;
    }

    @Test
    public void lapCompareLoadsASessionAndPairsTheFastestWithTheLastLap() throws Exception {
        AppStart.plugInStandIns();
        Application app = RuntimeEnvironment.getApplication();
        // A session file as the lap store reads it: a gzipped JSON object with the track and the laps.
        StringBuilder json = new StringBuilder("{\"id\":\"s1\",\"track\":{\"id\":\"t1\",\"name\":\"Ring\"},\"laps\":[");
        long[] times = {65000, 62000, 64000};
        for (int i = 0; i < times.length; i++)
            json.append(i == 0 ? "" : ",").append(new String(LapStorage.toJsonBytes(lap(i + 1, times[i])), "UTF-8"));
        json.append("]}");
        java.io.File file = new java.io.File(LapStorage.getSubDir(app, "sessions"), "s1.json.gz");
        try (java.io.OutputStream out = new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(file))) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        LapCompareActivity a = Robolectric.buildActivity(LapCompareActivity.class,
                new Intent(app, LapCompareActivity.class).putExtra("session", "s1")).setup().get();
        for (int i = 0; i < 50 && a.lapA == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, a.lapA.count);
        assertEquals(3, a.lapB.count);
        String shown = HudStoreTest.texts(a.getWindow().getDecorView());
        assertTrue(shown, shown.contains("A: lap 2  1:02.00"));
        assertTrue(shown, shown.contains("B: lap 3  1:04.00"));
        assertTrue(shown, shown.contains("B − A: +2.00"));
        // Halfway along, lap 2 is 31 s in.
        assertEquals(31000.0, a.lapA.interpolate(500), 1.0);
    }

    @Test
    public void lockedDrivingScreensSendToTheUpsellAndTheLapTimerRefusesToStart() throws Exception {
        AppStart.plugInStandIns();
        Application app = RuntimeEnvironment.getApplication();
        Class<?>[] locked = {LapTimerActivity.class, PerfActivity.class, DynoActivity.class,
                DynoOverlayActivity.class, NavActivity.class};
        for (Class<?> cls : locked) {
            Activity a = Robolectric.buildActivity(cls.asSubclass(Activity.class)).create().get();
            assertTrue(cls.getSimpleName(), a.isFinishing());
            Intent next = shadowOf(a).getNextStartedActivity();
            assertNotNull(cls.getSimpleName(), next);
            assertEquals(UpsellActivity.class.getName(), next.getComponent().getClassName());
        }
        Track track = new Track();
        track.id = "t1";
        track.name = "Ring";
        track.start = new GeoSegment(48.0, 10.9999, 48.0, 11.0001, 0);
        assertFalse(LapTimer2.instance.start(app, track, false));
        assertNull(LapTimer2.instance.session);
    }

    @Test
    public void trackScreenShowsAccountAndMapsStayBehindTheSubscription() throws Exception {
        AppStart.plugInStandIns();
        TrackActivity a = Robolectric.buildActivity(TrackActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String shown = HudStoreTest.texts(a.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Not signed in"));
        assertTrue(shown, shown.contains("maps need a subscription"));
    }

    @Test
    public void nightFinderCapturesTwoSnapshotsAndListsWhatDiffers() throws Exception {
        AppStart.plugInStandIns();
        NightFinderActivity a = Robolectric.buildActivity(NightFinderActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        for (String label : new String[] {"Snapshot A (lights off)", "Snapshot B (lights on)"}) {
            button(root, label).performClick();
            for (int i = 0; i < 50 && a.scanning; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertNotNull(a.snapshotA);
        assertNotNull(a.snapshotB);
        // Each capture is saved: an entry count, then the entries.
        try (DataInputStream in = new DataInputStream(new FileInputStream(a.snapshotFile(false)))) {
            assertEquals(a.snapshotB.size(), in.readInt());
        }
        button(root, "Compare").performClick();
        assertEquals("No differences between the snapshots.", a.reportView.getText().toString());
        // Changed, removed and added keys are each listed.
        TreeMap<String, String> before = new TreeMap<>(), after = new TreeMap<>();
        before.put("sys night", "0");
        before.put("prop gone", "1");
        before.put("sec same", "x");
        after.put("sys night", "1");
        after.put("glob new", "2");
        after.put("sec same", "x");
        a.snapshotA = before;
        a.snapshotB = after;
        a.showDiff();
        String report = a.reportView.getText().toString();
        assertTrue(report, report.startsWith("3 differences:"));
        assertTrue(report, report.contains("sys night: 0 → 1"));
        assertTrue(report, report.contains("- prop gone = 1"));
        assertTrue(report, report.contains("+ glob new = 2"));
        assertFalse(report, report.contains("sec same"));
    }

    /** Where a car is s metres round a 400 m loop whose west side runs north through (48.0, 11.0). */
    private static Location loopFix(double s, float speed) {
        double[][] c = {{0, 0}, {0, 50}, {100, 50}, {100, -50}, {0, -50}, {0, 0}};   // metres east, north
        double[] len = {50, 100, 100, 100, 50};
        s = (s % 400 + 400) % 400;
        int i = 0;
        while (s > len[i]) s -= len[i++];
        Location fix = new Location("gps");
        fix.setLatitude(48.0 + (c[i][1] + (c[i + 1][1] - c[i][1]) * s / len[i]) / 111195.08);
        fix.setLongitude(11.0 + (c[i][0] + (c[i + 1][0] - c[i][0]) * s / len[i]) / (111195.08 * Math.cos(Math.toRadians(48.0))));
        fix.setSpeed(speed);
        return fix;
    }

    private static void deliver(LocationManager lm, Location fix, long afterMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMs));
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A lap session on a track whose start line crosses the loop's west side, fed through the lap timer's listener. */
    private static LocationManager startLapSession(Track track) throws Exception {
        AppStart.plugInStandIns();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LocationState.fixTimeMs = 0;
        LocationState.externalFixMs = 0;
        track.id = "t8";
        track.name = "Loop";
        track.start = new GeoSegment(48.0, 10.9999, 48.0, 11.0001, 0);
        // LapTimer2.start stays refused while the lap timer is locked: the session it would open is set here.
        LapTimer2 timer = LapTimer2.instance;
        timer.appContext = app;
        timer.lapIndex = 0;
        timer.startRealtime = SystemClock.elapsedRealtime();
        timer.session = new LapTracker(track);
        assertEquals(0, PermissionHelper.startLocationUpdates(app, timer.locationListener, 0L));
        return (LocationManager) app.getSystemService("location");
    }

    private static void endLapSession() {
        PermissionHelper.stopLocationUpdates(RuntimeEnvironment.getApplication(), LapTimer2.instance.locationListener);
        LapTimer2.instance.session = null;
    }

    /** 30 fixes a lap, each pair either side of the start line crossing it halfway between them. */
    private static final double STEP = 400.0 / 30;

    @Test
    public void lapTimerTimesLapsFromGpsFixesCrossingTheStartFinishLine() throws Exception {
        LocationManager lm = startLapSession(new Track());
        try {
            // The first lap with fixes 1 s apart, the second 0.8 s apart.
            deliver(lm, loopFix(-STEP / 2, 13.3f), 0);
            for (int j = 0; j < 30; j++) deliver(lm, loopFix((j + 0.5) * STEP, 13.3f), 1000);
            for (int j = 0; j <= 30; j++) deliver(lm, loopFix((j + 0.5) * STEP, 16.7f), 800);
            LapTimer2 timer = LapTimer2.instance;
            LapTracker session = timer.session;
            assertEquals(3, session.samples.size());
            SampleBuffer lap1 = session.samples.get(0), lap2 = session.samples.get(1);
            assertEquals(29900, lap1.lastTime);
            assertEquals(24000, lap2.lastTime);
            assertEquals(3, session.startSample.count);
            // The faster second lap is the session's best, and the status compares it with the first.
            assertTrue(session.pendingSample == lap2 && lap2.dirty && !lap1.dirty);
            // (The saved best lap's note may follow, as soon as the save has run.)
            assertTrue(timer.statusText, timer.statusText.startsWith("Lap 2  last 24.00  (best)  -5.90"));
            // The track's best lap is kept on file.
            LapTimer2.executor.submit(() -> { }).get();
            assertEquals(24000, LapStorage.loadBestLap(RuntimeEnvironment.getApplication(), "t8").lastTime);
        } finally {
            endLapSession();
        }
    }

    @Test
    public void lapTimerIgnoresAStandingCrossingEndsAtItsFinishLineAndDropsALapOnAGpsGap() throws Exception {
        Track track = new Track();
        // A finish line 30 m past the start, on the same side of the loop.
        track.finish = new GeoSegment(48.0 + 30 / 111195.08, 10.9999, 48.0 + 30 / 111195.08, 11.0001, 0);
        LocationManager lm = startLapSession(track);
        try {
            LapTracker session = LapTimer2.instance.session;
            deliver(lm, loopFix(-STEP / 2, 1f), 0);
            deliver(lm, loopFix(STEP / 2, 1f), 1000);
            assertTrue(session.samples.isEmpty());
            // Round at 13.3 m/s: the finish 2.25 s after the start is too soon, the start line
            // again doesn't end the lap, the finish one loop on (32.25 s) does.
            for (int j = 1; j < 63; j++) deliver(lm, loopFix((j + 0.5) * STEP, 13.3f), 1000);
            assertEquals(1, session.samples.size());
            assertEquals(32250, session.samples.get(0).lastTime);
            assertNull(session.startSample);
            // The next lap starts on the start line and is dropped after 6 s without a fix.
            for (int j = 63; j < 91; j++) deliver(lm, loopFix((j + 0.5) * STEP, 13.3f), 1000);
            assertEquals(2, session.samples.size());
            deliver(lm, loopFix(91.5 * STEP, 13.3f), 6000);
            assertEquals(1, session.samples.size());
            assertNull(session.startSample);
            assertEquals("GPS gap: lap dropped", LapTimer2.instance.statusText);
        } finally {
            endLapSession();
        }
    }

    /** A PerfActivity, sent to the Upsell while locked, with its run timer fed GPS speeds a second apart. */
    private static PerfTracker perfRun(double... speeds) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LocationState.fixTimeMs = 0;
        LocationState.externalFixMs = 0;
        PerfActivity perf = Robolectric.buildActivity(PerfActivity.class).create().get();
        assertTrue(perf.isFinishing());
        perf.state = new PerfTracker(perf);
        LocationManager lm = (LocationManager) app.getSystemService("location");
        PermissionHelper.startLocationUpdates(app, perf.locationListener, 0L);
        for (int i = 0; i < speeds.length; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(48.0 + i * 0.0001);
            fix.setLongitude(11.0);
            fix.setSpeed((float) speeds[i]);
            // NaN stands for three seconds without a fix.
            if (Double.isNaN(speeds[i])) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            else deliver(lm, fix, 1000);
        }
        PermissionHelper.stopLocationUpdates(app, perf.locationListener);
        return perf.state;
    }

    private static Sample target(PerfTracker t, String name) {
        for (Sample s : t.targets) if (s.name.equals(name)) return s;
        throw new AssertionError(name);
    }

    @Test
    public void perfTimesAStandingStartFromGpsSpeedsAndKeepsTheBest() throws Exception {
        AppStart.plugInStandIns();
        // Standing, then 2.5 m/s² from 0.6 s before the third fix.
        double[] v = new double[17];
        for (int i = 0; i < v.length; i++) v[i] = Math.max(0, 2.5 * (i - 1.6));
        PerfTracker t = perfRun(v);
        // The launch is dated back from the first two moving fixes to where the speed was zero.
        assertEquals(27.7778 / 2.5, target(t, "0–100 km/h").resultTime, 0.001);
        assertEquals(13.4112 / 2.5, target(t, "0–30 mph").resultTime, 0.001);
        assertEquals(11.111, DashPrefs.dashPrefs(RuntimeEnvironment.getApplication()).getFloat("perf_0–100 km/h", 0), 0.001);
    }

    @Test
    public void perfTimesDistanceRollingAndBrakingRunsAndAGapAbandonsAStop() throws Exception {
        AppStart.plugInStandIns();
        // 2.5 m/s² from standstill to 58.5 m/s, then braking at 8 m/s² to a stop.
        double[] v = new double[34];
        for (int i = 0; i < 26; i++) v[i] = Math.max(0, 2.5 * (i - 1.6));
        for (int i = 26; i < 33; i++) v[i] = 58.5 - 8 * (i - 25);
        PerfTracker t = perfRun(v);
        // Distance is summed fix to fix (trapezoids) and the line interpolated between two fixes.
        Sample eighth = target(t, "1/8 mile");
        assertEquals(Math.sqrt(2 * 201.168 / 2.5), eighth.resultTime, 0.02);
        assertEquals(Math.sqrt(2 * 201.168 * 2.5), eighth.trap, 0.05);
        assertEquals(27.7778 / 2.5, target(t, "100–200 km/h").resultTime, 0.001);
        // From 26.82 m/s, crossed between 34.5 and 26.5, to the stop: 1.07 + 22.5 + 14.5 + 6.5 + 1.25 m.
        assertEquals(45.824, target(t, "60–0 mph").brakeDistance, 0.01);
        // Three seconds without a fix mid-stop abandons it.
        t = perfRun(30, 20, Double.NaN, 10, 0);
        assertTrue(Double.isNaN(target(t, "60–0 mph").brakeDistance));
    }

    @Test
    public void dynoRunsAreKeptForTheOverlayNewestFirstWithTheFirstAsBaseline() throws Exception {
        AppStart.plugInStandIns();
        Application app = RuntimeEnvironment.getApplication();
        PowerCurveBuilder curve = new PowerCurveBuilder();
        curve.binKeys = new int[] {3000, 3100};
        curve.power = new double[] {150.456, Double.NaN};
        curve.torque = new double[] {262.5, 250};
        curve.speed = new double[] {80, 82};
        curve.flagged = new boolean[] {false, true};
        curve.maxPower = 150.456;
        curve.meanTemperature = 84.6;
        LapStorage.saveDynoRunAndIndex(app, DynoRun.fromRun(curve, "  base\nline ", "a.msl", 1000L, false));
        LapStorage.saveDynoRunAndIndex(app, DynoRun.fromRun(curve, "second", null, 2000L, false));
        // A run without curve cells is left out.
        java.nio.file.Files.write(new java.io.File(LapStorage.getDynoDir(app), "9.dyn").toPath(), "#MS3DYNO1\nid=9\nn=0\n".getBytes("UTF-8"));
        java.util.List<?> runs = LapStorage.loadDynoRuns(app);
        assertEquals(2, runs.size());
        DynoRun newest = (DynoRun) runs.get(0), base = (DynoRun) runs.get(1);
        assertEquals("2000", newest.id);
        assertEquals("1000", LapStorage.getVdBaseline(app));
        // Labels stay on their header line; cells keep two decimals, NaN and their flags.
        assertEquals("base line", base.label);
        assertEquals(84.6, base.avgTps, 0);
        assertEquals(150.46, base.cellAvgs[0], 1e-9);
        assertTrue(Double.isNaN(base.cellAvgs[1]));
        assertTrue(Arrays.equals(new boolean[] {false, true}, base.cellEnabled));
        assertEquals(3100, base.cellIds[1]);
    }

    @Test
    public void lapLineCrossingCountsOnlyAlongTheLineAndWithinIt() {
        // A start line across a road heading north.
        GeoSegment line = new GeoSegment(48.0, 10.9999, 48.0, 11.0001, 0);
        assertEquals(0.5, LapTracker.segmentIntersection(line, 47.9999, 11.0, 48.0001, 11.0), 1e-6);
        assertEquals(0.25, LapTracker.segmentIntersection(line, 47.99995, 11.0, 48.00015, 11.0), 1e-6);
        // Backing over the line, passing beside it, or stopping short of it is no crossing.
        assertEquals(2.0, LapTracker.segmentIntersection(line, 48.0001, 11.0, 47.9999, 11.0), 0);
        assertEquals(2.0, LapTracker.segmentIntersection(line, 47.9999, 11.001, 48.0001, 11.001), 0);
        assertEquals(2.0, LapTracker.segmentIntersection(line, 47.9999, 11.0, 47.99995, 11.0), 0);
        // Bearings are kept in [0, 360).
        assertEquals(350.0, new GeoSegment(0, 0, 0, 0, -10).bearing, 1e-9);
    }

    @Test
    public void lapTimesDistancesAndSectorSplitsAreFormatted() {
        assertEquals("1:23.46", LapTracker.formatLapTime(83456));
        assertEquals("5.23", LapTracker.formatLapTime(5230));
        assertEquals("--", LapTracker.formatLapTime(-1));
        assertEquals("-1.23", LapTracker.formatDelta(-1234));
        assertEquals("+0.00", LapTracker.formatDelta(0));
        // One degree of latitude is about 111.2 km.
        assertEquals(111195.0, LapTracker.haversineDistance(48.0, 11.0, 49.0, 11.0), 1.0);
        assertEquals("999 m", LapTimerActivity.formatDistance(999));
        assertEquals("1.2 km", LapTimerActivity.formatDistance(1234));
        // Splits at 30 s and 65 s in a 100 s lap give three sectors.
        SampleBuffer lap = new SampleBuffer();
        lap.count = 3;
        lap.lastTime = 100000;
        lap.samples.add(30000L);
        lap.samples.add(65000L);
        String summary = LapTimerActivity.buildLapSummary(RuntimeEnvironment.getApplication(), lap, false);
        assertTrue(summary, summary.startsWith("Lap 3  1:40.00"));
        assertTrue(summary, summary.endsWith(" 30.00 35.00 35.00"));
        // An unknown split leaves its sector and the next unknown.
        lap.samples.set(0, -1L);
        summary = LapTimerActivity.buildLapSummary(RuntimeEnvironment.getApplication(), lap, false);
        assertTrue(summary, summary.endsWith(" -- -- 35.00"));
    }

    @Test
    public void dynoPullCountsOnlyAFullThrottleRunInOneGear() {
        float[] vss = {10, 20, 30, 40, 50, 2};
        float[] tps = {100, 100, 100, 100, 100, 100};
        // rpm/speed 40, 41, 42, 43: spread 3 over median 42 is within 8 %.
        float[] oneGear = {400, 820, 1260, 1720, Float.NaN, 5000};
        assertTrue(Arrays.equals(new boolean[] {true, true}, DynoActivity.evaluateGear(oneGear, vss, tps, 0, 5, 0.08)));
        // A shift mid-pull spreads the ratio.
        float[] shifted = {400, 820, 900, 1200, 1500, 5000};
        assertTrue(Arrays.equals(new boolean[] {true, false}, DynoActivity.evaluateGear(shifted, vss, tps, 0, 5, 0.08)));
        // Part throttle, crawling speeds or no speed at all leave too few samples to judge.
        float[] partThrottle = {100, 100, 50, 100, 100, 100};
        assertTrue(Arrays.equals(new boolean[] {false, true}, DynoActivity.evaluateGear(oneGear, vss, partThrottle, 0, 5, 0.08)));
        assertTrue(Arrays.equals(new boolean[] {false, true}, DynoActivity.evaluateGear(oneGear, null, tps, 0, 5, 0.08)));
    }
}
