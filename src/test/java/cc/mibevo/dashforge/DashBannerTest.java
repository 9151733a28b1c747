package cc.mibevo.dashforge;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cc.mibevo.dashforge.stubs.EcuStandIn;

/** The dashboard's engine and fault banners, from the app's start with the stand-in ECU answering as an MS3. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
