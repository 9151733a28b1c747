package cc.mibevo.dashforge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cc.mibevo.dashforge.stubs.EcuStandIn;

import unnamed.BaseListener2;
import unnamed.BurnHelper;
import unnamed.Burner;
import unnamed.EcuConnection;
import unnamed.EcuLink;
import unnamed.OutputTestController;
import unnamed.RamHold;
import unnamed.SignatureVerifier;
import unnamed.TuneMode;
import unnamed.TuneUtil;
import unnamed.VerifyRecords;

/**
 * The single RAM page an MS2/Extra holds with unburned writes, and its burn, over the live link
 * from the app's start. In name order: the hold test first, as the link keeps the context of the
 * first test in the JVM, where the hold's record is saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkHoldTest {

    /** Real time passes for the stand-in's thread; the main looper's clock moves only a little each turn. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        DashboardTest.runUntil(done, 800, 10);
    }

    /** Keeps the outcome of one request. */
    private static final class Reply implements BaseListener2 {
        volatile byte[] data;
        volatile String error;

        @Override public void onData(byte[] d) { data = d; }
        @Override public void onError(String message) { error = message; }
        boolean done() { return data != null || error != null; }
    }

    private static Reply send(byte[] request) throws InterruptedException {
        Reply r = new Reply();
        EcuConnection.current.send(request, TuneMode.TUNE, r);
        runUntil(r::done);
        return r;
    }

    /** The dashboard on a new MS2/Extra stand-in, linked and past its link-up status. */
    private static DashActivity startLinked() throws Exception {
        EcuStandIn.presentAsMs2Extra();
        AppStart.plugInStandIns();
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        runUntil(() -> EcuConnection.isReady() && TuneUtil.isTypeOne() && EcuConnection.lastReply(500) != null);
        // a second frame, so the link-up status has been handled before the first write
        byte[] first = EcuConnection.lastReply(500).data;
        runUntil(() -> EcuConnection.lastReply(500) != null && EcuConnection.lastReply(500).data != first);
        return dash;
    }

    @Test
    public void aWrittenPageIsHeldUntilBurnedOrDiscarded() throws Exception {
        DashActivity dash = startLinked();
        EcuStandIn ecu = EcuStandIn.latest;
        SharedPreferences prefs = dash.getSharedPreferences("dashforge", 0);

        // a write to page 4 holds it, and the hold is saved
        assertNull(send(EcuConnection.writeRequest(new byte[] {99}, 4, 0)).error);
        assertEquals(4, RamHold.currentHeldPage());
        assertEquals(4, prefs.getInt("ramHoldPage", -1));
        synchronized (ecu) {
            assertEquals(99, ecu.ram.get(4)[0]);
            assertEquals(40, ecu.flash.get(4)[0]);
        }
        // another page is refused before it reaches the ECU, and work waits
        String refused = send(EcuConnection.readRequest(5, 0, 16)).error;
        assertEquals("page held: unburned changes on page 0x04", refused);
        assertTrue(RamHold.isHeldMessage(refused));
        AtomicBoolean ran = new AtomicBoolean();
        RamHold.postOrDefer(() -> ran.set(true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertFalse(ran.get());

        // burning writes the page to flash, releases the hold and runs the waiting work
        Reply burn = new Reply();
        Burner.burnNow(burn, dash, "test");
        runUntil(() -> burn.done() && ran.get());
        assertNull(burn.error);
        assertEquals(-1, RamHold.currentHeldPage());
        synchronized (ecu) {
            assertEquals(99, ecu.flash.get(4)[0]);
        }
        assertNull(send(EcuConnection.readRequest(5, 0, 16)).error);

        // a discard releases a hold without burning
        assertNull(send(EcuConnection.writeRequest(new byte[] {7}, 5, 0)).error);
        assertEquals(5, RamHold.currentHeldPage());
        RamHold.discardHold(dash, "test");
        assertEquals(-1, RamHold.currentHeldPage());
        assertNull(send(EcuConnection.readRequest(4, 0, 16)).error);
        synchronized (ecu) {
            assertEquals(10, ecu.flash.get(5)[0]);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(-1, prefs.getInt("ramHoldPage", -1));
    }

    @Test
    public void burnPagesBurnsTheWrittenPage() throws Exception {
        // the hold test's stand-in stops: once its link is gone, its retries would run the looper's clock on
        EcuStandIn.latest.stop();
        DashActivity dash = startLinked();
        // the ECU is verified: the setup screen's verify run has recorded its three probes as passed
        AtomicBoolean version = new AtomicBoolean();
        VerifyRecords.runWhenReady(() -> version.set(true));
        runUntil(version::get);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).get();
        for (String kind : VerifyRecords.probeKinds)
            VerifyRecords.saveRecord(setup, TuneUtil.signature, kind, true, "", null,
                    new JSONObject().put("tuneVersion", TuneUtil.pendingName), TuneUtil.pendingName);
        // a tuning write to pg1 (page 4), burned as the dashboard's unburned-pages prompt burns it
        assertNull(send(EcuConnection.writeRequest(new byte[] {99, 98}, 4, 0)).error);
        Boolean[] burned = new Boolean[1];
        BurnHelper.burnPages(dash, SignatureVerifier.findDescriptor(dash, TuneUtil.signature), new ArrayList<>(List.of(1)),
                null, TuneMode.SAFETY, (done, failed, message, ok) -> burned[0] = ok);
        runUntil(() -> burned[0] != null);
        assertTrue(burned[0]);
        EcuStandIn ecu = EcuStandIn.latest;
        synchronized (ecu) {
            assertEquals(99, ecu.flash.get(4)[0]);
            assertArrayEquals(ecu.ram.get(4), ecu.flash.get(4));
        }
    }

    /** An output test left on for this ECU is switched off when the dashboard links to it (a SAFETY write, no paid gate). */
    @Test
    public void outputTestLeftOnIsSwitchedOffWhenTheDashboardLinks() throws Exception {
        EcuStandIn.latest.stop();
        EcuStandIn.presentAsMs2Extra();
        AppStart.plugInStandIns();
        EcuStandIn ecu = EcuStandIn.latest;
        // the injector, coil and fuel pump test bits (page 10, byte 33, bits 0-2) left on, saved as the output test saves it, where the link reads it
        ecu.ram.get(10)[33] = 7;
        OutputTestController.rememberLeftOn(EcuLink.getInstance().context, EcuStandIn.MS2EXTRA_SIGNATURE);
        Robolectric.buildActivity(DashActivity.class).setup();
        // the record is cleared once every switch-off write is confirmed
        runUntil(() -> OutputTestController.getLeftOnSignature(EcuLink.getInstance().context) == null);
        synchronized (ecu) {
            assertEquals(0, ecu.ram.get(10)[33]);
        }
    }
}
