package cc.mibevo.dashforge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import cc.mibevo.dashforge.stubs.EcuStandIn;

import unnamed.AspectConfig;
import unnamed.DashPrefs;
import unnamed.DashStore;
import unnamed.DashboardImporter;
import unnamed.DialogClickHandler3;
import unnamed.EcuConnection;
import unnamed.EcuLink;
import unnamed.FileUtil2;
import unnamed.GaugeReading;
import unnamed.LogWriter;
import unnamed.MediaLayout;
import unnamed.OfflineResult;
import unnamed.RealtimeFrame;
import unnamed.SignedDashboardLoader;
import unnamed.StreamSource;
import unnamed.TaggedCallback;
import unnamed.TplElement;
import unnamed.TuneEntry;
import unnamed.TuneStore;
import unnamed.TuneUtil;
import unnamed.ViewState;

/** The dashboard and the ECU link, from the app's start with the stand-in ECU behind Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardTest {

    /** The stand-in answers on its own thread, so real time passes between main-looper turns. */
    private static void runUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        // Each second is 20 steps of 100 ms looper idle. runUntil(done, 10) therefore allows 200
        // steps: up to 20 s of looper clock and 5 s of real sleep (200 × 25 ms).
        runUntil(done, seconds * 20, 100);
    }

    /** Lets 25 ms of real time pass and the main looper idleMs, up to steps times, until done. */
    static void runUntil(BooleanSupplier done, int steps, int idleMs) throws InterruptedException {
        // done is tested before each step, so a condition that already holds costs no sleep, and
        // the loop stops as soon as it turns true.
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            // The sleep gives the ECU's thread real time to answer, and idleFor then advances
            // Robolectric's clock and runs whatever main-looper work has come due.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMs));
        }
        // The check after the loop lets a condition that became true on the last step still pass.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static DashActivity startDash() throws Exception {
        AppStart.plugInStandIns();
        return Robolectric.buildActivity(DashActivity.class).setup().get();
    }

    @After
    public void unplug() {
        SetupTest.stopLinkAndStandIn();
    }

    @Test
    public void dashboardShowsLiveEcuValuesInItsGauges() throws Exception {
        DashActivity dash = startDash();
        // dashView is checked for null first, so the condition can't throw before the dashboard
        // has made its view.
        runUntil(() -> dash.dashView != null && dash.dashView.dataBytes != null, 10);
        AspectConfig screen = dash.dashView.currentScreen();
        assertEquals(6, screen.items.size());
        TplElement rpm = (TplElement) screen.items.get(0);
        assertEquals("rpm", rpm.channel);
        GaugeReading r = dash.dashView.createReadout(rpm);
        // the stand-in engine idles at 850 rpm and revs to 5500
        assertTrue(r.text, r.numericValue >= 850 && r.numericValue <= 5500);
        assertEquals(String.valueOf(Math.round(r.numericValue)), r.text);
        // The gauge fraction is the value over 8000 here: 850 rpm gives 0.10625, and it must match
        // within 1e-3.
        assertEquals(r.numericValue / 8000.0, r.fraction, 1e-3);

        // the log button records the live frames into a datalog file (the host's MediaStore takes
        // inserts and drops what is written, so none answers, as on a phone without one)
        Robolectric.setupContentProvider(LogsTest.NoMediaStore.class, "media");
        dash.logButton.performClick();
        assertTrue(dash.logWriter.running);
        // The file is located while logging runs, because currentLogName names the file being
        // written.
        File log = new File(dash.logWriter.logDir, LogWriter.currentLogName);
        runUntil(() -> dash.logWriter.rowCount >= 5, 10);
        dash.logButton.performClick();
        assertFalse(dash.logWriter.running);
        // the file holds the signature, the columns and units, then a row per live frame
        List<String> lines = java.nio.file.Files.readAllLines(log.toPath());
        assertEquals("StandIn ECU 1.0", lines.get(0));
        int rpmColumn = java.util.Arrays.asList(lines.get(1).split("\t")).indexOf("rpm");
        // At least 8 lines: the signature, the header and units lines, and at least the 5 rows
        // that were awaited.
        assertTrue(lines.size() >= 8);
        // The rpm column is found by name in the header, and the last row is the newest frame.
        double loggedRpm = Double.parseDouble(lines.get(lines.size() - 1).split("\t")[rpmColumn]);
        assertTrue(lines.get(lines.size() - 1), loggedRpm >= 850 && loggedRpm <= 5500);

        // a swipe to the right-hand screen shows its dashboard with the same live values
        DashPrefs.setSideDash(2, dash, "builtin:digital-9");
        DashActivity.switchDash(dash, 1);
        try {
            List items = dash.dashView.currentScreen().items;
            assertEquals(9, items.size());
            runUntil(() -> dash.dashView.dataBytes != null, 5);
            assertFalse("--".equals(dash.dashView.createReadout((TplElement) items.get(0)).text));
        } finally {
            // dashSide is static, so it is set back to 1 even when an assertion fails, keeping
            // later tests on the main dashboard.
            DashPrefs.dashSide = 1;
        }
    }

    @Test
    public void userWarningRuleShowsItsBannerWhileTheEngineRuns() throws Exception {
        // audible false makes WarningSound.play return right after stop, so no MediaPlayer or
        // ToneGenerator is created under Robolectric. The channel k:rpm is read from the computed
        // readings.
        RuntimeEnvironment.getApplication().getSharedPreferences("dashforge", 0).edit().putString("warnings",
                "[{\"name\":\"idle\",\"channel\":\"k:rpm\",\"message\":\"ENGINE RUNNING\",\"op\":0,"
                        + "\"threshold\":500,\"audible\":false}]").commit();
        DashActivity dash = startDash();
        // The rule is committed before the dashboard is built, and the overlay turns visible once
        // live rpm passes the 500 threshold.
        runUntil(() -> dash.warningOverlay.visible, 10);
        assertEquals("ENGINE RUNNING", dash.warningOverlay.title.getText().toString());
    }

    /** A leftward swipe that starts on the menu's divider, where no row takes the touch, closes the menu. */
    @Test
    public void leftSwipeFromTheMenuDividerClosesTheMenu() throws Exception {
        DashActivity dash = startDash();
        dash.menu.open();
        SetupTest.idle(1);
        View panel = dash.menu.menuPanel;
        // The touch starts at 80% of the panel's width, on the divider's top edge, where no row
        // takes it.
        float x = panel.getWidth() * 0.8f, y = dash.menu.divider.getTop();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The three events are 50 ms apart and each moves 150 px left, so x goes to x − 150 and
        // then x − 300 at the same y.
        for (int i = 0; i < 3; i++) panel.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, actions[i], x - i * 150, y, 0));
        SetupTest.idle(1);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void statusRulesArrowsAndALostLinkShowOnTheDashboard() throws Exception {
        // The first rule shows the tile "REVVING" while rpm compares above 500 (comparison 1). The
        // second, with mode 2, shows rpm's live value after the label "Engine".
        RuntimeEnvironment.getApplication().getSharedPreferences("dashforge", 0).edit().putString("notifyRules",
                "[{\"label\":\"rpm\",\"value\":\"REVVING\",\"comparison\":1,\"threshold\":500},"
                        + "{\"label\":\"rpm\",\"value\":\"Engine\",\"mode\":2}]").commit();
        EcuLink.getInstance().stopLink();   // a link of an earlier test would feed it from its own stand-in
        DashActivity dash = startDash();
        // user status rules: a tile while rpm is above 500, and one that shows rpm's live value
        runUntil(() -> ((ViewState) ((List) dash.statusPanel.rows).get(1)).active, 10);
        List rules = (List) dash.statusPanel.rows;
        TextView tile = ((ViewState) rules.get(0)).label, reading = ((ViewState) rules.get(1)).label;
        assertEquals(View.VISIBLE, tile.getVisibility());
        assertEquals("REVVING", tile.getText().toString());
        assertTrue(reading.getText().toString(), reading.getText().toString().matches("Engine: \\d+ RPM"));

        // the arrows step to the right-hand dashboard and back
        DashPrefs.setSideDash(2, dash, "builtin:digital-9");
        try {
            dash.nextArrow.performClick();
            assertEquals(9, dash.dashView.currentScreen().items.size());
            dash.prevArrow.performClick();
            assertEquals(6, dash.dashView.currentScreen().items.size());
        } finally {
            DashPrefs.dashSide = 1;
        }

        // the adapter's stream ends: the dashboard says that no data comes
        ShadowBluetoothSocket socket = Shadow.extract(android.bluetooth.BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(EcuStandIn.ADDRESS).createRfcommSocketToServiceRecord(EcuStandIn.SPP));
        // Closing the feeder of the socket for EcuStandIn.ADDRESS and SPP ends the input the link
        // reads, just as a dropped adapter would.
        socket.getInputStreamFeeder().close();
        // expectedId is typed as Object and may still be null, so it is null-checked before the
        // cast. 15 s allows 300 polling steps.
        runUntil(() -> dash.statusPanel.expectedId != null
                && ((TextView) dash.statusPanel.expectedId).getVisibility() == View.VISIBLE, 15);
        assertEquals("No data from the ECU.", ((TextView) dash.statusPanel.expectedId).getText().toString());
        // Stopping the link here keeps its reconnect attempts from running on after the stream is
        // gone.
        dash.link.stopLink();
    }

    @Test
    public void ecuLinkReadsSignatureAndPagesThenWritesAndBurns() throws Exception {
        DashActivity dash = startDash();
        Context app = RuntimeEnvironment.getApplication();
        // Once idling with the signature known, the dashboard reads every page into its daily backup.
        List<TuneEntry> saved = new ArrayList<>();
        runUntil(() -> {
            saved.clear();
            // The list is cleared on each poll, so it holds only the backups found by the latest
            // scan.
            for (TuneEntry e : TuneStore.listTunes(app, null)) if (e.name.startsWith("daily-")) saved.add(e);
            return !saved.isEmpty();
        }, 30);
        assertEquals("StandIn ECU 1.0", TuneUtil.signature);
        OfflineResult tune = TuneStore.readTune(app, saved.get(0));
        byte[] ve = tune.findPage(4).payload;
        assertEquals(1024, ve.length);
        // Page 4 holds 1024 bytes. Its first 256 form a 16×16 grid valued 40 + 2·row + col: row 3,
        // col 5 sits at index 53 and holds 51.
        for (int row = 0; row < 16; row++) for (int col = 0; col < 16; col++)
            assertEquals(40 + row * 2 + col, ve[row * 16 + col]);

        // a write goes to the ECU's RAM, the burn keeps it, and a read returns it
        byte[] cells = {50, 51, 52};
        byte[][] replies = new byte[3][];
        EcuConnection link = EcuConnection.current;
        // The three requests go out on one connection: write 3 bytes at offset 32 of page 4, burn
        // page 4, then read those 3 bytes back.
        link.send(EcuConnection.writeRequest(cells, 4, 32), null, new unnamed.BaseListener2() {
            @Override public void onData(byte[] d) { replies[0] = d; }
            @Override public void onError(String e) { fail(e); }
        });
        link.send(EcuConnection.burnRequest(4), null, new unnamed.BaseListener2() {
            @Override public void onData(byte[] d) { replies[1] = d; }
            @Override public void onError(String e) { fail(e); }
        });
        link.send(EcuConnection.readRequest(4, 32, 3), null, new unnamed.BaseListener2() {
            @Override public void onData(byte[] d) { replies[2] = d; }
            @Override public void onError(String e) { fail(e); }
        });
        // Only the read's reply is awaited. Checking the burn's reply afterwards expects the link
        // to answer requests in the order they were sent.
        runUntil(() -> replies[2] != null, 10);
        assertNotNull(replies[1]);
        assertArrayEquals(cells, replies[2]);
    }

    @Test
    public void usbAttachStartsTheDashboardWhichLinksOverUsb() throws Exception {
        // As in a fresh process: no dashboard running and no link up from the tests before.
        DashActivity.currentInstance = null;
        EcuLink.getInstance().stopLink();
        TuneUtil.signature = "";
        // usb=true makes plugInStandIns call EcuStandIn.installUsb instead of install. The
        // property is cleared in finally so later calls use Bluetooth again.
        System.setProperty("usb", "true");
        try {
            AppStart.plugInStandIns();
        } finally {
            System.clearProperty("usb");
        }
        Context app = RuntimeEnvironment.getApplication();
        UsbDevice device = app.getSystemService(UsbManager.class).getDeviceList().values().iterator().next();
        Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device);
        assertEquals(UsbAttachActivity.class.getName(),
                app.getPackageManager().resolveActivity(attach, 0).activityInfo.name);
        UsbAttachActivity attached = Robolectric.buildActivity(UsbAttachActivity.class, attach).create().get();
        // UsbAttachActivity finishes from onCreate and leaves a started intent for DashActivity.
        assertTrue(attached.isFinishing());
        Intent launch = shadowOf(attached).getNextStartedActivity();
        assertEquals(DashActivity.class.getName(), launch.getComponent().getClassName());
        // Only create runs at first, so the test can see that the attach intent alone set pageName
        // before the dashboard is started and resumed.
        org.robolectric.android.controller.ActivityController<DashActivity> controller =
                Robolectric.buildActivity(DashActivity.class, launch).create();
        DashActivity dash = controller.get();
        try {
            // the attach intent itself starts the link on the attached device
            assertEquals(device.getDeviceName(), dash.link.pageName);
            controller.start().postCreate(null).resume().visible();
            runUntil(() -> EcuConnection.isLinkUp() && "StandIn ECU 1.0".equals(TuneUtil.signature), 10);
            assertTrue(dash.link.connectedStatus, dash.link.connectedStatus.contains("StandIn ECU 1.0"));
            assertEquals(device.getDeviceName(), dash.link.pageName);
        } finally {
            dash.link.stopLink();
        }
    }

    @Test
    public void linkFramesCarryLengthStatusAndCrc() throws Exception {
        // The reply is a status byte of 0 followed by "ok". Its frame carries the length 3 at
        // index 1, and index 3 holds 'o', the first payload byte.
        byte[] reply = {0, 'o', 'k'};
        byte[] framed = FileUtil2.withCrcFrame(reply);
        assertEquals(3, framed[1]);
        RealtimeFrame f = FileUtil2.readFrame(new DataInputStream(new ByteArrayInputStream(framed)), 1000);
        assertTrue(f.ok);
        assertEquals(0, f.id);
        assertArrayEquals(new byte[]{'o', 'k'}, f.payload);
        // one flipped bit fails the CRC check
        framed[3] ^= 1;
        assertFalse(FileUtil2.readFrame(new DataInputStream(new ByteArrayInputStream(framed)), 1000).ok);
        // a zero length is refused before any payload is read
        try {
            FileUtil2.readFrame(new DataInputStream(new ByteArrayInputStream(new byte[]{0, 0, 0})), 1000);
            fail("zero-length frame accepted");
        } catch (Exception expected) {
            assertTrue(expected instanceof IOException);
        }
        // page requests: 'r', 0, page, offset and count big-endian
        assertArrayEquals(new byte[]{'r', 0, 4, 1, 0, 0, 16}, EcuConnection.readRequest(4, 256, 16));
    }

    @Test
    public void builtInDashboardsLoadAndBadElementsAreDropped() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The count matches only the built-ins, so no other dashboards are stored at this point.
        assertEquals(DashStore.BUILTIN_NAMES.length, DashStore.listDashboards(app).size());
        for (String name : DashStore.BUILTIN_NAMES) {
            TaggedCallback t = DashStore.loadDashboard(app, "builtin:" + name);
            // payload lists the problems found while loading, and a built-in must have none.
            assertTrue(name + ": " + t.payload, ((List) t.payload).isEmpty());
            assertFalse(name, ((MediaLayout) t.target).selected.items.isEmpty());
        }
        // Only the first element is kept. The second rect reaches 1.5, the third has an unknown
        // type, and the fourth rect has three numbers, giving the 3 reported problems.
        TaggedCallback t = DashboardImporter.parseDashboard(app, "{\"schema\":1,\"elements\":["
                + "{\"type\":\"gauge\",\"channel\":\"rpm\",\"rect\":[0,0,0.5,1]},"
                + "{\"type\":\"gauge\",\"rect\":[0,0,1.5,1]},"
                + "{\"type\":\"bogus\",\"rect\":[0,0,1,1]},"
                + "{\"type\":\"readout\",\"rect\":[0,0,1]}]}");
        assertEquals(1, ((MediaLayout) t.target).selected.items.size());
        assertEquals(3, ((List) t.payload).size());
        try {
            DashboardImporter.parseDashboard(app, "{\"elements\":[]}");
            fail("a dashboard without a schema loaded");
        } catch (RuntimeException expected) {
        }
    }

    /** Shares the file with DashImportActivity and, behind the import lock, runs the import that its "Import" button leads to. */
    private static android.app.AlertDialog importShared(File file) throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        DashImportActivity importer = Robolectric.buildActivity(DashImportActivity.class, send).setup().get();
        // The positive button's Message is read through the dialog's internal controller. Its obj
        // is the DialogClickHandler3 that holds the source, the name and the completion callback.
        android.os.Message yes = ReflectionHelpers.getField(ReflectionHelpers.getField(ShadowAlertDialog.getLatestAlertDialog(), "mAlert"), "mButtonPositiveMessage");
        DialogClickHandler3 ask = (DialogClickHandler3) yes.obj;
        // With the import feature, unsigned files are imported plainly (verify set).
        new SignedDashboardLoader((StreamSource) ask.selections, importer.getApplicationContext(), (String) ask.step, true,
                new Handler(Looper.getMainLooper()), Toast.makeText(importer, "", 0), importer, (Runnable) ask.callback).run();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog outcome = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the outcome dialog finishes the importer, and the check below depends on that
        // click.
        outcome.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(importer.isFinishing());
        return outcome;
    }

    @Test
    public void sharedDashboardIsImportedAndOfferedAndOtherFilesAreRefused() throws Exception {
        AppStart.plugInStandIns();
        Context app = RuntimeEnvironment.getApplication();
        File dash = new File(app.getCacheDir().getParentFile().getParentFile(), "track-day.msdash");
        java.nio.file.Files.copy(app.getAssets().open("dashes/analog-grid-4.msdash"), dash.toPath());
        // The title "Track day" comes from the file name, not from the copied asset's name.
        assertTrue(shadowOf(importShared(dash)).getMessage().toString().startsWith("Track day was imported."));

        File log = new File(dash.getParentFile(), "drive.msdash");
        // Tab-separated log text with a .msdash extension is refused because it does not parse as
        // JSON.
        java.nio.file.Files.write(log.toPath(), "Time\tRPM\n0.0\t850\n".getBytes());
        android.app.AlertDialog refused = importShared(log);
        assertEquals("Import failed", shadowOf(refused).getTitle());
        assertEquals("The file is not valid JSON.", shadowOf(refused).getMessage());

        // The dashboard screen's main slot offers the imported dashboard, and nothing for the refused file.
        ConfigActivity screen = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        screen.buttons[1].performClick();
        List<CharSequence> offered = java.util.Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        assertTrue(offered.toString(), offered.contains("Track day"));
        // The offer holds one entry per built-in plus the single imported dashboard, so the
        // refused file added nothing.
        assertEquals(DashStore.BUILTIN_NAMES.length + 1, offered.size());
    }
}
