package cc.mibevo.dashforge;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cc.mibevo.dashforge.stubs.EcuStandIn;
import unnamed.CaptureRecorder;
import unnamed.FileScanHelper;
import unnamed.GaugeDash;
import unnamed.GaugeData;
import unnamed.PlusUpgrade;
import unnamed.TuneResult;

/**
 * Cranking auto-tune, behind its Pro gate (AutoTuneController.onCaptureFinished holds every
 * capture while VE_AUTOTUNE is locked): a start of the stand-in ECU captured from its live frames,
 * with two earlier starts in the same bin, gives the Crank% change that the tuner proposes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoTuneTest {

    @Test
    public void liveStartGivesTheCrankChangeTheTunerProposes() throws Exception {
        // two earlier starts at 60 F on the ECU's 225 % cranking pulse, 2.9 s each
        File starts = FileScanHelper.getStartsFolder(RuntimeEnvironment.getApplication());
        starts.mkdirs();
        for (int n = 1; n <= 2; n++) {
            Files.write(new File(starts, "start_0_n" + n + ".csv").toPath(),
                    "# start caught=1 crank=2.90 died=0 binTemp=60 crankVal=225 aseVal=35\n".getBytes());
        }
        EcuStandIn.crankFirst();
        AppStart.plugInStandIns();
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        DashboardTest.runUntil(() -> CaptureRecorder.INSTANCE.capturing, 400, 5);
        DashboardTest.runUntil(() -> GaugeDash.getInstance().lastCapture != null, 400, 100);
        // the start is stamped with its bin and Crank% from the cranking curve the dashboard read
        // from the ECU; behind the gate, the Crank% decision over the start history
        GaugeData start = GaugeDash.getInstance().lastCapture;
        dash.autoTune.loadHistoryThen(null);
        TuneResult r = PlusUpgrade.tuneSeries(dash.autoTune.candidateBins, start.crankVal, start.binTemp,
                (int) Math.round(start.crankVal), 0.8, 0, 1, 10000, "Crank%");
        assertEquals("Crank% 226\u2192237", r.summary);
        assertEquals(1, r.type);
        assertEquals(236, r.newValue);
    }
}
