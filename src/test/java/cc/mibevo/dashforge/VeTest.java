package cc.mibevo.dashforge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import cc.mibevo.dashforge.stubs.EcuStandIn;

import unnamed.BaseListener2;
import unnamed.EcuConnection;
import unnamed.TaskDispatcher;
import unnamed.TuneController;
import unnamed.TuneMode;
import unnamed.TuneUtil;
import unnamed.VeAnalyzeClickListener;

/** VE analysis of a datalog and VE auto-tune on live frames, against the stand-in's VE table. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VeTest {

    private ActivityController<DashActivity> dash;

    /** The dashboard linked to the stand-in, then left for another screen (paused and stopped). */
    private void linked() throws Exception {
        AppStart.plugInStandIns();
        dash = Robolectric.buildActivity(DashActivity.class).setup();
        DashboardTest.runUntil(() -> EcuConnection.lastReply(500) != null, 400, 10);
        dash.pause().stop();
    }

    /** Leaving the dashboard ends its link, so the next test links to its own stand-in. */
    @After
    public void leave() {
        dash.get().finish();
        dash.destroy();
    }

    /** The analysis proposes a leaner cell's VE from the log; unpaid, Apply writes nothing, and behind the gates the proposed table lands on the ECU's page. */
    @Test
    public void veAnalyzeProposesChangesFromADatalogAgainstTheEcusTable() throws Exception {
        linked();
        // a datalog as the dashboard's recording writes it: 6 % lean at 2000 rpm, 53.3 kPa (stand-in cell [5][5], VE 55)
        File log = new File(RuntimeEnvironment.getApplication().getCacheDir(), "drive.msl");
        StringBuilder sb = new StringBuilder("StandIn ECU 1.0\nTime\trpm\tfuelload\tafr1\tafrtgt1\ns\tRPM\t%\tAFR\tAFR\n");
        for (int i = 0; i < 20; i++) sb.append(String.format(Locale.US, "%.1f\t2000\t53.3\t14.31\t13.5\n", i * 0.1));
        Files.write(log.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        VeAnalyzeActivity a = Robolectric.buildActivity(VeAnalyzeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VeAnalyzeActivity.class).putExtra("log", log.getPath())).setup().get();
        DashboardTest.runUntil(() -> a.result != null, 400, 10);
        assertEquals(55, a.tableValues[5][5], 1e-6);
        assertEquals(55 * 1.06, a.result.corrected[5][5], 0.01);
        assertEquals(1, a.result.adjustedCells);
        // the EGO check that follows may already have put its row 3140 prefix before the counts
        String status = a.statusView.getText().toString(), ego = TuneUtil.formatText(a, 3140, "");
        assertTrue(status, (status.startsWith(ego) ? status.substring(ego.length()) : status).startsWith("20 rows, 20 used, 1 cells hit"));

        // Apply past the VE auto-tune gate: confirmed, the write is refused unpaid and the ECU keeps its table
        new TaskDispatcher(2, new VeAnalyzeClickListener(a, 2)).run();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String refused = unnamed.DashForgeUtils.getWriteBlockText(a, unnamed.CarVerificationStatus.NOT_ENTITLED, TuneMode.TUNE);
        DashboardTest.runUntil(() -> a.statusView.getText().toString().contains(refused), 400, 10);
        byte[] page = EcuStandIn.latest.ram.get(4);
        assertEquals(55, page[5 * 16 + 5]);

        // behind the write gate the table Apply builds goes over the link to the VE page
        byte[][] reply = new byte[1][];
        EcuConnection.current.send(EcuConnection.writeRequest(a.buildTableBytes(a.result.corrected), a.primaryTable.index,
                a.primaryTable.setting.byteOffset), TuneMode.TUNE, new BaseListener2() {
                    @Override public void onData(byte[] d) { reply[0] = d; }
                    @Override public void onError(String message) { reply[0] = new byte[0]; }
                });
        DashboardTest.runUntil(() -> reply[0] != null, 400, 10);
        assertEquals(58, page[5 * 16 + 5]);
        assertEquals(54, page[5 * 16 + 4]);
    }

    /** Auto-tune finds the VE table on the ECU; started (learning only, no write), its learner takes the live frames of the warm engine. */
    @Test
    public void veAutoTuneFindsTheTableAndLearnsOnLiveFrames() throws Exception {
        linked();
        // the stand-in's engine warms up over its first two minutes
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        VeAutoTuneActivity vat = Robolectric.buildActivity(VeAutoTuneActivity.class).setup().get();
        DashboardTest.runUntil(() -> vat.session != null, 400, 10);
        TuneController s = vat.session;
        assertEquals("veTable1", s.tableName);
        assertEquals(55, s.values[5][5], 1e-6);
        assertEquals(6000, s.rpmAxis[15], 1e-3);
        assertEquals(100, s.loadAxis[15], 1e-3);

        vat.startButton.performClick();
        assertTrue(s.running);
        DashboardTest.runUntil(() -> s.learner.stateCount(SkipReason.USED) > 0, 2000, 50);
        double[] latest = s.scores();
        assertTrue(latest[0] >= 850 && latest[0] <= 5500 && latest[1] >= 30 && latest[1] <= 100);
        assertEquals(55, EcuStandIn.latest.ram.get(4)[5 * 16 + 5]);

        // stopped, the heatmap and Results show the cells the run learned; Apply finds no written cell left pending
        vat.stopSession();
        boolean shown = false;
        for (int c = 0; c < 256; c++) shown |= !Double.isNaN(vat.tableView.data.getCellValue(c % 16, c / 16));
        assertTrue(shown);
        ViewGroup bar = (ViewGroup) vat.startButton.getParent();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (vat.getString(R.string.vat_results).equals(((TextView) bar.getChildAt(i)).getText().toString())) bar.getChildAt(i).performClick();
        }
        String review = HudStoreTest.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertTrue(review, review.contains(TuneUtil.formatText(vat, 425, s.learner.stateCount(SkipReason.USED), "")));
        vat.applyButton.performClick();
        assertEquals(TuneUtil.getStringOrFallback(vat, 452), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** Turned while a run goes on, the screen takes up the running session instead of reading a new one. */
    @Test
    public void veAutoTuneKeepsItsRunningSessionWhenTheScreenIsRecreated() throws Exception {
        linked();
        ActivityController<VeAutoTuneActivity> screen = Robolectric.buildActivity(VeAutoTuneActivity.class).setup();
        DashboardTest.runUntil(() -> screen.get().session != null, 400, 10);
        TuneController s = screen.get().session;
        screen.get().startButton.performClick();
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(s, screen.get().session);
        assertTrue(s.running);
        assertEquals(screen.get(), s.activity);
    }
}
