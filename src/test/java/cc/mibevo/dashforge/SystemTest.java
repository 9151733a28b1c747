/*
 * Exercises the app's system-facing behaviour under Robolectric: boot and dashboard broadcasts,
 * creation of manifest components, the update check against a local update server, event upload
 * through the transport job, and crash reporting on restart. Most tests begin with freshLog, which
 * points DiagnosticLog at the current test application, and then assert on the log text that
 * diagLog reads back. Static fields on UpdateManager, BillingHelper, CctTransport and AppHealthLog
 * outlive each test's application, so tests reset them by hand before use. The upload tests share
 * three helpers: logBillingEvent logs an event, storedEvent reads it from the transport database,
 * and runUploadJob drives the pending job to completion.
 */
package cc.mibevo.dashforge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

import cc.mibevo.dashforge.stubs.UpdateServerStub;
import cc.mibevo.dashforge.stubs.UploadServerStub;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import unnamed.AppHealthLog;
import unnamed.BillingHelper;
import unnamed.CctTransport;
import unnamed.DeviceInfo;
import unnamed.DiagnosticLog;
import unnamed.UpdateInfo;
import unnamed.UpdateManager;

/** System: boot auto-start, the manifest's services and receivers, update check, event upload, crash reporting. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    /**
     * Waits 300 ms before reading, so entries logged just before the call can reach the file. The
     * whole file is then decoded as UTF-8.
     */
    private static String diagLog() throws Exception {
        Thread.sleep(300);
        return new String(Files.readAllBytes(DiagnosticLog.logFile.toPath()), "UTF-8");
    }

    /**
     * diagLog reads DiagnosticLog.logFile, so a test must call this before any diagLog read.
     */
    private static Application freshLog() {
        Application app = RuntimeEnvironment.getApplication();
        DiagnosticLog.logFile = null; // the log of an earlier test's app is gone
        DiagnosticLog.init(app);
        return app;
    }

    @Test
    public void bootCompletedReachesAutoStartButTheHudGateHolds() {
        Application app = freshLog();
        // With auto-start switched on, the only thing that can stop the boot from launching the
        // HUD is the feature check.
        app.getSharedPreferences("dashforge", 0).edit().putBoolean("hudAutoStart", true).commit();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(boot);
        // Exactly one receiver answers BOOT_COMPLETED, and it must be AutoStartReceiver.
        assertEquals(1, receivers.size());
        assertTrue(receivers.get(0) instanceof AutoStartReceiver);
        app.sendBroadcast(boot);
        // Idling the main looper delivers the broadcast before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
        // unpaid: the HUD feature is locked, so the boot launches nothing
        assertFalse(InstallIds.hasFeature(app, DashFeature.HUD));
        // A null next started activity means the receiver started no activity at all.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void everyManifestServiceAndReceiverCanBeCreatedByTheSystem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
        List<ComponentInfo> parts = new ArrayList<>();
        Collections.addAll(parts, info.services);
        Collections.addAll(parts, info.receivers);
        // Requiring at least four components keeps the loop from passing vacuously when the query
        // returns next to nothing.
        assertTrue(parts.size() >= 4);
        for (ComponentInfo c : parts) {
            Class<?> cls = Class.forName(c.name);
            assertFalse(c.name + " is abstract", Modifier.isAbstract(cls.getModifiers()));
            // Class.forName fails if the manifest names a missing class. getConstructor() demands
            // a public no-argument constructor, the one the system uses to instantiate the
            // component.
            assertNotNull(cls.getConstructor().newInstance());
        }
    }

    @Test
    public void dashboardReceiversTakeBatteryPowerAndUsbBroadcasts() throws Exception {
        Application app = freshLog();
        app.getSharedPreferences("dashforge", 0).edit().putBoolean("hudAutoStart", true).commit();
        // setup() drives the activity through its start-up callbacks, so the dashboard is
        // listening before the broadcasts arrive.
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        // Level 12 of scale 100 is expected to land as batteryLevel 12. No charging extra is sent,
        // so charging stays false.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 12).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, dash.reloader.batteryLevel);
        assertFalse(dash.reloader.charging);
        // The preference was set to true, yet the dashboard field stays false until power is
        // connected.
        assertFalse(dash.hudAutoStart);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dash.hudAutoStart);
        // No USB permission was requested beforehand, so the expected log entry is the
        // unmatched-result line.
        app.sendBroadcast(new Intent("cc.mibevo.dashforge.USB_PERMISSION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(diagLog().contains("USB | permission result with no matching request"));
    }

    @Test
    public void updateCheckReadsTheManifestFromTheUpdateServer() throws Exception {
        Application app = freshLog();
        UpdateServerStub server = UpdateServerStub.start(app);
        // Long.MIN_VALUE / 4 lies far below any current time and leaves headroom, so adding or
        // subtracting a day's milliseconds cannot overflow.
        UpdateManager.nextCheckAt = Long.MIN_VALUE / 4; // the once-a-day gate is per process run
        UpdateManager.pendingUpdate = null;
        try {
            server.publish("9.9.9", 999, Collections.singletonMap("en", "New gauges"));
            UpdateManager.scheduleBackgroundCheck(app);
            // Polls up to 50 times at 100 ms, about 5 s, and idles the main looper each round so
            // posted results land. It stops as soon as checkRunning clears.
            for (int i = 0; i < 50 && UpdateManager.checkRunning; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(UpdateManager.pendingUpdate);
            assertEquals(999, UpdateManager.pendingUpdate.versionCode);
            assertEquals("https://releases.example/download/App-9.9.9.apk", UpdateManager.pendingUpdate.apkUrl);
            assertTrue(diagLog().contains("check: 9.9.9 (999) is out"));
        } finally {
            // Stopping in finally releases the server even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void updateManifestRejectsWhatItCannotTrust() {
        // Each of these yields null: a fractional versionCode, a string versionCode, a non-numeric
        // versionName, a zero versionCode and text that is not JSON.
        assertNull(UpdateManager.parseManifest("{\"versionName\":\"2.4.1\",\"versionCode\":531.0}"));
        assertNull(UpdateManager.parseManifest("{\"versionName\":\"2.4.1\",\"versionCode\":\"531\"}"));
        assertNull(UpdateManager.parseManifest("{\"versionName\":\"v2\",\"versionCode\":531}"));
        assertNull(UpdateManager.parseManifest("{\"versionName\":\"2.4.1\",\"versionCode\":0}"));
        assertNull(UpdateManager.parseManifest("not json"));
        UpdateInfo info = UpdateManager.parseManifest("{\"versionName\":\"2.4.1\",\"versionCode\":531,"
                + "\"apk\":\"https://elsewhere.example/App-2.4.1.apk\",\"notes\":{\"en\":\" Faster \",\"de\":\" \",\"x_y\":\"no\"}}");
        assertEquals(531, info.versionCode);
        assertNull(info.apkUrl); // only the release host's own address for this version is offered
        // Notes are trimmed. The blank "de" entry and the "x_y" entry are dropped, leaving only en
        // → "Faster".
        assertEquals(Collections.singletonMap("en", "Faster"), info.notes);
    }

    /** The app's billing connection attempt logs its result; then the stored event's time and backend. */
    private static Object[] logBillingEvent(Application app) throws Exception {
        CctTransport.instance = null; // the transport runtime of an earlier test's app is gone
        BillingHelper.billingClient = null;
        BillingHelper.connecting = false;
        // The empty callbacks mean only the connection attempt matters here, since it is what logs
        // the event.
        BillingHelper.whenConnected(app, () -> { }, () -> { });
        shadowOf(Looper.getMainLooper()).idle();
        // A one-second pause followed by a second idle gives the transport runtime time to write
        // the event before the database is read.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        return storedEvent(app);
    }

    private static Object[] storedEvent(Application app) {
        // Opens the transport event store read-only. The join pairs each event with its context,
        // so one row gives backend name, timestamp and attempt count.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("com.google.android.datatransport.events")
                .getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT backend_name, timestamp_ms, num_attempts FROM transport_contexts JOIN events"
                     + " ON events.context_id = transport_contexts._id", null)) {
            // Returns null when no event row exists, which the tests use to confirm the store was
            // emptied.
            return c.moveToFirst() ? new Object[] {c.getString(0), c.getLong(1), c.getInt(2)} : null;
        }
    }

    /** Runs the one pending upload job as JobScheduler would, until it reports itself finished. */
    private static JobInfo runUploadJob(Application app) throws Exception {
        // Exactly one job must be pending, and it must target JobInfoSchedulerService.
        List<JobInfo> pending = ((JobScheduler) app.getSystemService("jobscheduler")).getAllPendingJobs();
        assertEquals(1, pending.size());
        JobInfo job = pending.get(0);
        assertTrue(job.getService().getClassName().endsWith("JobInfoSchedulerService"));
        JobInfoSchedulerService service = Robolectric.setupService(JobInfoSchedulerService.class);
        // JobParameters is built by hand from the pending job's id and extras. A true return from
        // onStartJob means the work goes on after the call returns.
        assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null)));
        // Polls for up to about 5 s until the service reports the job finished.
        for (int i = 0; i < 50 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(100);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
        return job;
    }

    @Test
    public void billingEventIsStoredAndItsUploadJobSendsItToTheUploadServer() throws Exception {
        Application app = freshLog();
        UploadServerStub server = UploadServerStub.start(app);
        try {
            Object[] stored = logBillingEvent(app);
            // In the stored row, index 0 is the backend name and index 1 the event timestamp.
            assertEquals("cct", stored[0]);
            runUploadJob(app);
            assertEquals(1, server.received().size());
            assertEquals("PLAY_BILLING_LIBRARY", server.received().get(0).source);
            // The uploaded event's time must equal the timestamp_ms held in the store.
            assertEquals(stored[1], server.received().get(0).eventTimeMs);
            assertNull(storedEvent(app)); // a sent event leaves the store
            assertTrue(diagLog().contains("upload of 1 events to cct: OK"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anUnreachableUploadServerKeepsTheEventAndSchedulesTheNextAttempt() throws Exception {
        Application app = freshLog();
        // Starting the upload server and stopping it at once leaves nothing to answer the upload.
        UploadServerStub.start(app).stop();
        logBillingEvent(app);
        JobInfo first = runUploadJob(app);
        // Index 2 is num_attempts, which rises to 1 after the single failed run.
        assertEquals(1, storedEvent(app)[2]); // the failed attempt is counted, the event kept
        List<JobInfo> next = ((JobScheduler) app.getSystemService("jobscheduler")).getAllPendingJobs();
        assertEquals(1, next.size());
        assertEquals(first.getId(), next.get(0).getId());
        // The retry reuses the same job id and raises attemptNumber in its extras by one.
        assertEquals(first.getExtras().getInt("attemptNumber") + 1, next.get(0).getExtras().getInt("attemptNumber"));
    }

    @Test
    public void aCrashOfTheLastRunIsReportedOnceWhenTheAppStartsAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Records an exit of this package one minute ago with description SIGSEGV and pss 204800.
        // The expected log line shows that pss divided by 1024, which is 200 MB.
        shadowOf((ActivityManager) app.getSystemService("activity")).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(app.getPackageName())
                        .setTimestamp(System.currentTimeMillis() - 60000).setReason(5).setDescription("SIGSEGV")
                        .setPss(204800).build());
        AppHealthLog.installed = false; // as at a fresh process start
        freshLog();
        String first = diagLog();
        assertTrue(first, first.contains(": CRASH_NATIVE — SIGSEGV · pss 200 MB"));
        // A second simulated start sees the same exit record, but the log must mention it only
        // once.
        AppHealthLog.installed = false;
        freshLog();
        Thread.sleep(300);
        String log = diagLog();
        assertTrue(log.contains("CRASH_NATIVE"));
        // indexOf equal to lastIndexOf means the text occurs exactly once.
        assertEquals(log.indexOf("CRASH_NATIVE"), log.lastIndexOf("CRASH_NATIVE")); // not reported again
    }

    @Test
    public void uncaughtExceptionWritesACrashEntry() throws Exception {
        freshLog();
        Thread t = new Thread(() -> {
            throw new IllegalStateException("gauge overflow");
        }, "crash-test");
        // An uncaught-exception handler runs on the dying thread before it terminates, so join
        // returns only after the crash entry has been logged.
        t.start();
        t.join();
        String log = diagLog();
        assertTrue(log, log.contains("CRASH | thread=crash-test"));
        assertTrue(log.contains("IllegalStateException: gauge overflow"));
    }
}
