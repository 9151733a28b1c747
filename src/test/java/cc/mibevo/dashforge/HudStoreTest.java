/*
 * Robolectric tests that drive the HUD, diagnostics, upsell, licence, credits, start-capture and
 * dash-import screens through their real activities, and check what they show, store or start.
 * Each test first calls AppStart.plugInStandIns, then builds an activity with Robolectric and
 * moves the paused main looper with idle so that posted work and delays run. Tests that wait on
 * background threads also sleep in real time between idles. The static helpers texts, button and
 * shown walk the view tree, so assertions match on visible text rather than on view ids. Static
 * state such as the HUD pairing codes, EcuLink.hudSender and UpdateManager.installSource is reset
 * in finally blocks.
 */
package cc.mibevo.dashforge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import unnamed.EcuLink;
import unnamed.HudPairing;
import unnamed.HudReceiver;
import unnamed.PlayBilling;
import unnamed.ProductOffer;
import unnamed.ReportingService;
import unnamed.TelemetryListener;
import unnamed.TuneUtil;
import unnamed.UpdateManager;

/** HUD, diagnostics, store and its locks, credits, start view and dash import. */
@RunWith(RobolectricTestRunner.class)
public class HudStoreTest {

    /**
     * Depth-first walk that appends each TextView's text and a newline. A Button is a TextView, so
     * button labels are included, and a ViewGroup adds its children's text in child order. A view
     * that is neither gives an empty string.
     */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * Returns the first Button in depth-first order whose label contains the given text, or null
     * when none matches. Matching by contains lets a label carry extra characters around the text,
     * as the locked send button does.
     */
    private static Button button(View v, String label) {
        if (v instanceof Button && ((Button) v).getText().toString().contains(label)) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), label);
                if (b != null) return b;
            }
        }
        return null;
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs every task due by then.
     * Background threads are not driven by this, so tests that wait on them also sleep.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * All visible text of the activity's window, from the decor view down.
     */
    private static String shown(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /**
     * The send role is gated: its button carries the lock marker, and a tap starts UpsellActivity
     * with feature HUD instead of switching role, so the stored role stays 0.
     */
    @Test
    public void hudSendRoleIsLockedAndATapOffersTheUnlock() throws Exception {
        AppStart.plugInStandIns();
        HudActivity hud = Robolectric.buildActivity(HudActivity.class).setup().get();
        // The label is resolved through TuneUtil with a fallback, and the button is then found by
        // containment because the marker is added to the same label.
        String send = TuneUtil.getStringOrFallback(hud, 2416);
        Button sendButton = button(hud.container, send);
        assertNotNull(sendButton);
        // A locked label carries this marker string in addition to the send text.
        assertTrue(sendButton.getText().toString().contains("\uD83D\uDD12"));
        sendButton.performClick();
        // The tap's reaction may be posted, so 200 ms of looper time lets it run before the
        // started intent is read.
        idle(200);
        Intent next = shadowOf(hud).getNextStartedActivity();
        assertEquals(UpsellActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("HUD", next.getStringExtra("feature"));
        // The role is read with default 0, so 0 here means the tap stored no other role under that
        // key.
        assertEquals(0, hud.getSharedPreferences("dashforge", 0).getInt("role", 0));
    }

    /** The HUD link's transport on loopback (hudTarget 127.0.0.1): a dash frame that the link hands to the sender reaches the paired receiver whole. */
    @Test
    public void hudFrameCrossesLoopbackToThePairedReceiver() throws Exception {
        AppStart.plugInStandIns();
        Application app = RuntimeEnvironment.getApplication();
        // One machine plays both ends: the receiver is paired with this sender's own code.
        assertTrue(HudPairing.setPairCode(app, HudPairing.getSourceCode(app)));
        // Synchronized because onSample may be called from the receiver's thread while the test
        // thread reads the list.
        final List<byte[]> got = Collections.synchronizedList(new ArrayList<byte[]>());
        // Only onSample records anything: the frame bytes arrive there as its first argument, and
        // every other callback is ignored.
        TelemetryListener screen = new TelemetryListener() {
            public void onBlock(byte[] data) { }
            public void onEvent(int code, String message) { }
            public void onFlag(String name, boolean value) { }
            public void onFrame(byte[] data) { }
            public void onPayload(byte[] data) { }
            public void onSample(byte[] data, boolean valid, double a, boolean b, double c, double d, double e, double f) { got.add(data); }
            public void onText(String text, boolean value) { }
        };
        // Both ends post their callbacks to the main looper, which the loop below drives with
        // idle.
        Handler main = new Handler(Looper.getMainLooper());
        HudReceiver receiver = new HudReceiver();
        EcuLink link = EcuLink.getInstance();
        // A new sender is put on the singleton link so that sendHudFrame goes through it; the
        // finally block clears the field again.
        link.hudSender = new ReportingService(false);
        try {
            // The receiver starts before the sender, so it is listening by the time frames go out.
            receiver.start3(app, main, screen);
            link.hudSender.start4(app, main, link);
            byte[] frame = new byte[64];
            // Each byte is i*7 cut to a byte, e.g. i=40 gives 280, stored as 24, so the comparison
            // checks order and content rather than a constant fill.
            for (int i = 0; i < frame.length; i++) frame[i] = (byte) (i * 7);
            // Sends again each round, for up to 60 rounds of 100 ms real sleep plus 100 ms looper
            // time (about six seconds of each), stopping at the first received frame; resending
            // covers the time either end takes to start.
            for (int i = 0; i < 60 && got.isEmpty(); i++) {
                link.sendHudFrame(frame, false, 42.0, false, 40.0, 0, 0, 0);
                Thread.sleep(100);
                idle(100);
            }
            assertFalse("no frame reached the receiver", got.isEmpty());
            // Only the first received frame is compared, and it must equal the sent one byte for
            // byte.
            assertArrayEquals(frame, got.get(0));
        } finally {
            // Done in finally so that a failed assertion still stops both ends and clears the
            // static pairing codes for later tests.
            link.hudSender.stop();
            link.hudSender = null;
            receiver.stop();
            HudPairing.hudPairCode = null;
            HudPairing.hudSourceCode = null;
        }
    }

    @Test
    public void diagnosticsScreensShowTheirReports() throws Exception {
        AppStart.plugInStandIns();
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager ssm = shadowOf(sm);
        // The accelerometer is registered before ProbeActivity is built, so the activity has one
        // to read and the event below can name it.
        ssm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ProbeActivity probe = Robolectric.buildActivity(ProbeActivity.class).setup().get();
        // One reading: x 0, y 0.3, z 9.81, about gravity along z.
        SensorEvent e = SensorEventBuilder.newBuilder(probe.accelerometer, new float[] {0f, 0.3f, 9.81f}).build();
        ssm.sendSensorEventToListeners(e);
        // 1.5 s of looper time lets the summary refresh after the event.
        idle(1500);
        String motion = probe.sensorSummary.getText().toString();
        // One reading at rest: the phone reads gravity and every axis has spread nothing yet.
        assertTrue(motion, motion.startsWith(TuneUtil.getStringOrFallback(probe, 1277)) && motion.contains("0.000 / 0.000 / 0.000"));

        // The settings probe takes a tune from the picker and counts its settings.
        SettingsProbeActivity settings = Robolectric.buildActivity(SettingsProbeActivity.class).setup().get();
        // The content URI exists only in the shadow resolver; registerInputStream ties it to the
        // XML bytes given.
        Uri tune = Uri.parse("content://picked/tune.msq");
        shadowOf(settings.getContentResolver()).registerInputStream(tune, new java.io.ByteArrayInputStream(
                "<msq><page><constant name=\"reqFuel\">8.5</constant><constant name=\"nCylinders\">4</constant></page></msq>".getBytes("UTF-8")));
        // Calls the result handler directly, as the picker would return, with request code 5301
        // and the tune URI. The sample holds two constant elements, so two constants are expected.
        settings.onActivityResult(5301, Activity.RESULT_OK, new Intent().setData(tune));
        assertEquals(2, settings.probeResult.constants.size());
        // The status text is string 3873 formatted with the count 2.
        assertEquals(TuneUtil.formatText(settings, 3873, 2), "" + settings.statusView.getText());

        // Device info meters a test dashboard's frame rate, frames coming at the display's pace (16 ms),
        // above the device report.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // With the choreographer paused, frames come only as looper time passes, one every 16 ms.
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        // 80 steps of 16 ms is 1.28 s, about 80 frames. 1000 / 16 = 62.5 frames per second is the
        // expected speed, within half a frame.
        for (int i = 0; i < 80; i++) idle(16);
        assertEquals(62.5, info.animator.speed, 0.5);
        assertEquals(0.0, info.animator.amplitude, 0.0);
        // The summary begins with the gauge's title and a colon.
        assertTrue(info.summaryView.getText().toString().startsWith(info.gaugeTitle + ": "));
        assertTrue(info.report, info.report.contains("=== DISPLAY ===") && info.report.contains("refresh rate"));

        // This build refuses the render benchmark and closes at once.
        RenderBenchActivity bench = Robolectric.buildActivity(RenderBenchActivity.class).setup().get();
        // setup runs onCreate, so finishing has already been requested by the time it returns.
        assertTrue(bench.isFinishing());
    }

    @Test
    public void upsellShowsTheOffersAndAPurchaseEndsUnpaid() throws Exception {
        AppStart.plugInStandIns();
        Application app = RuntimeEnvironment.getApplication();
        // Installed from Play, so the Play purchase section is offered.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        // The same value is set again in finally, so this static field is left as the test sets
        // it.
        UpdateManager.installSource = -1;
        try {
            UpsellActivity upsell = Robolectric.buildActivity(UpsellActivity.class,
                    new Intent(app, UpsellActivity.class).putExtra("feature", "HUD")).setup().get();
            // Two seconds of looper time for the billing answer to be posted and shown.
            idle(2000);
            String screen = shown(upsell);
            // The feature's offer, and Play's answer: billing is unavailable, so no buy button.
            assertTrue(screen, screen.contains(TuneUtil.getStringOrFallback(upsell, 38))
                    && screen.contains(TuneUtil.getStringOrFallback(upsell, 154)));
            // No button contains the price, so no buy button was added.
            assertNull(button(upsell.container, "9.99"));
            // A purchase attempt all the same ends refused, and unpaid.
            PlayBilling.buy(upsell, new ProductOffer("dashforge_plus", "buy", "9.99", null), null);
            idle(2000);
            // The toast is string 163 formatted with the unavailable text 154, so the refusal
            // reason is shown to the user.
            assertEquals(TuneUtil.formatText(upsell, 163, TuneUtil.getStringOrFallback(upsell, 154)),
                    org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertFalse(InstallIds.isUnlocked(upsell, DashFeature.HUD));
            assertFalse(InstallIds.isUnlocked(upsell));
            // The HUD feature, the app as a whole and the stored entitlements all stay locked or
            // empty.
            assertTrue(InstallIds.loadEntitlements(upsell).isEmpty());
        } finally {
            UpdateManager.installSource = -1;
        }
    }

    @Test
    public void featuresStayLockedWithoutAValidLicenceCode() throws Exception {
        AppStart.plugInStandIns();
        Application app = RuntimeEnvironment.getApplication();
        // Every feature starts locked on a fresh install.
        for (DashFeature f : DashFeature.values()) assertFalse(f.name(), InstallIds.isUnlocked(app, f));
        // A made-up code, a malformed one and an empty one are all refused.
        assertNotNull(InstallIds.saveEntitlementCode(app, "DF1.eyJwbGFuIjoicHJvIn0.AAAA", false));
        assertNotNull(InstallIds.saveEntitlementCode(app, "not a code", false));
        assertNotNull(InstallIds.saveEntitlementCode(app, "", true));
        assertFalse(InstallIds.isUnlocked(app, DashFeature.TUNING));
        // A locked feature's action doesn't run; the unlock screen opens instead.
        boolean[] ran = {false};
        // The host only supplies an activity that can start the unlock screen.
        Activity host = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        // The lambda sets ran[0]; a one-element array is used because a lambda can capture only
        // effectively final locals.
        InstallIds.requireFeature(host, DashFeature.DYNO, () -> ran[0] = true);
        assertFalse(ran[0]);
        // The unlock screen's intent names the blocked feature.
        assertEquals("DYNO", shadowOf(host).getNextStartedActivity().getStringExtra("feature"));
    }

    @Test
    public void creditsNameTheMapSources() throws Exception {
        AppStart.plugInStandIns();
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        String screen = shown(credits);
        // Both names must appear somewhere in the window's text.
        assertTrue(screen, screen.contains("OpenStreetMap") && screen.contains("Geoapify"));
    }

    @Test
    public void startViewReadsACapturedStart() throws Exception {
        AppStart.plugInStandIns();
        Application app = RuntimeEnvironment.getApplication();
        File capture = new File(app.getFilesDir(), "start_20260101_n1.csv");
        try (FileWriter w = new FileWriter(capture)) {
            // The header comment line carries crank=1.35 and afrMin=12.1, which the summary must
            // show.
            w.write("# start epoch=1 coolant=20 crank=1.35 caught=1 afrMin=12.1 afrMax=14.9\n");
            w.write("t,rpm,afr,afrtgt,coolant,map,tps,pw,enrich,engine,batt,adv,dwell\n");
            for (int i = 0; i < 20; i++) {
                // 20 rows at 0.1 s steps, so time runs 0.0 to 1.9. Rpm is 200 for the first 13
                // rows and 1100 after, so the peak rpm is 1100.
                w.write((i * 0.1f) + "," + (i < 13 ? 200 : 1100) + ",13.5,13.0,20,40,0,3.0,120,1,12.5,10,3\n");
            }
        }
        StartViewActivity view = Robolectric.buildActivity(StartViewActivity.class,
                new Intent(app, StartViewActivity.class).putExtra("path", capture.getAbsolutePath())).setup().get();
        // The summary shows an ellipsis until loading ends; polls up to 20 rounds of real sleep
        // plus looper time.
        for (int i = 0; i < 20 && "\u2026".contentEquals(view.summaryView.getText()); i++) {
            Thread.sleep(100);
            idle(100);
        }
        String summary = view.summaryView.getText().toString();
        assertTrue(summary, summary.contains("1.35") && summary.contains("12.1"));
        // The traces run across the capture's 1.9 s, up to the rpm scale rounded from its 1100 rpm.
        assertEquals(1.9f, view.chart.maxValue, 1e-3f);
        // The peak of 1100 rpm gives a chart scale of 1500.
        assertEquals(1500f, view.chart.rpmMax, 0f);
    }

    @Test
    public void dashImportFromAViewIntentAsksThenStopsAtTheLock() throws Exception {
        AppStart.plugInStandIns();
        Application app = RuntimeEnvironment.getApplication();
        // The file holds only an empty JSON object; the test follows the flow only as far as the
        // lock.
        File dash = new File(app.getCacheDir().getParentFile().getParentFile(), "shared-dash.msdash");
        try (FileWriter w = new FileWriter(dash)) {
            w.write("{}");
        }
        // A VIEW intent with a file URI and a generic MIME type, sent explicitly to the importer
        // as another app's open would arrive.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(dash), "application/octet-stream")
                .setClassName(app, DashImportActivity.class.getName());
        DashImportActivity importer = Robolectric.buildActivity(DashImportActivity.class, view).setup().get();
        idle(200);
        // The importer first asks for confirmation, and accepting it leads on to the feature
        // check.
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(ask);
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
        // Unpaid: the import feature is offered instead, and the screen closes.
        Intent next = shadowOf(importer).getNextStartedActivity();
        assertEquals("DASH_IMPORT", next.getStringExtra("feature"));
        assertTrue(importer.isFinishing());
    }
}
