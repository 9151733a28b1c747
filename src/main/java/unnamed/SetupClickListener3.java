/*
 * Routes clicks on setup-screen buttons to SetupActivity by action number. Actions 0 and 1 open
 * probe screens and action 3 prepares a display speed test, each only while no runner is active.
 * Action 2 finishes the speed test as "stopped", 4 asks to stop a run, and 5 logs the tap and
 * relinks. Any other value opens the HUD screen.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cc.mibevo.dashforge.HudActivity;
import cc.mibevo.dashforge.SettingsProbeActivity;
import cc.mibevo.dashforge.SetupActivity;
import cc.mibevo.dashforge.TableProbeActivity;

import java.util.ArrayList;
import java.util.List;

public final class SetupClickListener3 implements View.OnClickListener {
    public final int action;
    public final SetupActivity activity;

    public SetupClickListener3(SetupActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                SetupActivity setupActivity = activity;
                if (setupActivity.runner == null) {
                    setupActivity.startActivity(new Intent(setupActivity, SettingsProbeActivity.class));
                }
                break;
            case 1:
                SetupActivity setupActivity2 = activity;
                if (setupActivity2.runner == null) {
                    setupActivity2.startActivity(new Intent(setupActivity2, TableProbeActivity.class));
                }
                break;
            case 2:
                SetupActivity setupActivity3 = activity;
                setupActivity3.finishSpeedTest("stopped");
                break;
            case 3:
                SetupActivity setupActivity4 = activity;
                // A speed test is set up only when nothing runs, the activity is not busy and a
                // session log exists, because the already-tested names come from that log.
                if (setupActivity4.runner == null && !setupActivity4.busy && setupActivity4.sessionLog != null) {
                    // The dashboard list is loaded on the first tap and reused on later ones.
                    if (setupActivity4.dashboards == null) {
                        setupActivity4.dashboards = DashStore.listDashboards(setupActivity4);
                    }
                    setupActivity4.speedTestRows = new ArrayList<>();
                    for (DashEntry f : (List<DashEntry>) setupActivity4.dashboards) {
                        boolean tested;
                        DisplayLog log = setupActivity4.sessionLog;
                        String name = f.name;
                        // runTests is read while holding the log's monitor. For example, with
                        // dashboards A, B and C where A is already tested, speedTestRows becomes
                        // [B, C].
                        synchronized (log) {
                            tested = log.runTests.contains(name);
                        }

                        if (!tested) {
                            setupActivity4.speedTestRows.add(f);
                        }
                    }
                    // Resetting the index starts the test at the first untested row before render
                    // draws the screen.
                    setupActivity4.speedTestIndex = 0;
                    setupActivity4.logEvent("tap: Test display speed");
                    setupActivity4.render();
                }
                break;
            case 4:
                SetupActivity setupActivity5 = activity;
                setupActivity5.confirmStopRun();
                break;
            case 5:
                SetupActivity setupActivity6 = activity;
                setupActivity6.logEvent("tap: Connect (waiting)");
                TuneUtils.relink();
                break;
            default:
                Context setupActivity7 = activity;
                setupActivity7.startActivity(new Intent(setupActivity7, HudActivity.class));
                break;
        }
    }
}
