package cc.mibevo.dashforge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cc.mibevo.dashforge.stubs.EcuStandIn;

import unnamed.TuneUtil;

/**
 * The dashboard's engine and fault banners, from the app's start with the stand-in ECU. In name
 * order: the generic ECU first, as the MS3 option stays on for the stand-ins installed after it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DashBannerTest {

    /** The stand-in answers on its own thread, so real time passes between main-looper turns of stepMs each. */
    private static void runUntil(BooleanSupplier done, int stepMs) throws InterruptedException {
        DashboardTest.runUntil(done, 400, stepMs);
    }

    private static boolean shows(TextView banner, String text) {
        // the state on its own line, the AFR against its target below
        return banner.getVisibility() == View.VISIBLE && banner.getText().toString().split("\n")[0].equals(text);
    }

    @Test
    public void engineBannerOfAGenericEcuFollowsItsDefinitionsEngineBits() throws Exception {
        AppStart.plugInStandIns();
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        TextView engine = dash.hudOverlay.bannerView;
        // the definition's "engine" channel: the engine runs on after-start enrichment, then warms up
        runUntil(() -> shows(engine, "After-start enrichment"), 50);
        assertTrue(TuneUtil.isGeneric());
        runUntil(() -> shows(engine, "Warm-up"), 50);
        // its stand-in stops: once its link is gone, its retries would run the looper's clock on
        EcuStandIn.latest.stop();
    }

    @Test
    public void engineStateAndFaultBannersFollowTheMs3Frames() throws Exception {
        EcuStandIn.presentAsMs3();
        AppStart.plugInStandIns();
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        TextView engine = dash.hudOverlay.bannerView;
        TextView fault = dash.hudOverlay.dialogLabelView;
        // the engine cranks, runs on after-start enrichment, then warms up
        runUntil(() -> shows(engine, "Cranking"), 5);
        runUntil(() -> shows(engine, "After-start enrichment"), 50);
        runUntil(() -> shows(engine, "Warm-up"), 50);
        assertEquals(View.GONE, fault.getVisibility());
        // the ECU flags its coolant sensor
        EcuStandIn.faults = 1 << 2;
        runUntil(() -> fault.getVisibility() == View.VISIBLE, 50);
        assertEquals("Check engine: Coolant sensor", fault.getText().toString());
    }
}
