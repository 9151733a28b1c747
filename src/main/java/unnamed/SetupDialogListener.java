/*
 * Confirmation-dialog handler for SetupActivity, with its behaviour chosen by kind. Kind 0
 * releases TuneController2 and reconnects with connect(false). Kind 1 stops an active SetupRun by
 * finishing it with a pinned result built from code 1 and text 3775, unless the run is already
 * cancelled. Other kinds record a key cycle: they forget the current tune's burn profile, reset
 * Ms1Link's pending page, clear both tune-dirty preferences, drop the shown problem and re-render.
 */
package unnamed;

import android.content.DialogInterface;

import cc.mibevo.dashforge.SetupActivity;

// DialogInterface.OnClickListener for SetupActivity confirmation dialogs.
public final class SetupDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final SetupActivity setupActivity;
    public SetupDialogListener(SetupActivity setupActivity, int i) {
        this.kind = i;
        this.setupActivity = setupActivity;
    }
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                TuneController2.release();
                SetupActivity setupActivity = this.setupActivity;
                String[] strArr = SetupActivity.STEP_TITLES;
                setupActivity.connect(false);
                return;
            case 1:
                SetupActivity setupActivity2 = this.setupActivity;
                SetupRun setupRun = setupActivity2.runner;
                // The tap does nothing without an active run. The "tap: Stop" event is logged
                // before the cancelled check, so it is recorded even when the stop itself is
                // skipped.
                if (setupRun != null && setupRun.isActive()) {
                    setupActivity2.logEvent("tap: Stop");
                    SetupRun setupRun2 = setupActivity2.runner;
                    if (!setupRun2.cancelled) {
                        DiagnosticLog.log("SETUP", "run: stopped by the user at stage " + setupRun2.stage);
                        PackageRecord makeResult = setupRun2.makeResult(1, 3775);
                        makeResult.pinned = true;
                        setupRun2.finish(makeResult);
                        return;
                    }
                    return;
                }
                return;
            default:
                SetupActivity setupActivity3 = this.setupActivity;
                String[] strArr2 = SetupActivity.STEP_TITLES;
                String currentTuneName = setupActivity3.currentTuneName();
                if (currentTuneName != null) {
                    // The burn profile is forgotten only when a current tune name exists. The
                    // remaining resets always run.
                    BurnHelper.forgetProfile(currentTuneName);
                }
                // The write holds the Ms1Link class monitor, the same lock that synchronized
                // static Ms1Link methods take.
                synchronized (Ms1Link.class) {
                    Ms1Link.pendingPage = -1;
                }
                DashPrefs.setTuneDirty(this.setupActivity, false);
                DashPrefs.setTuneDirtyN(this.setupActivity, 0);
                DiagnosticLog.log("SETUP", "the key was cycled: unburned pages cleared");
                SetupActivity setupActivity4 = this.setupActivity;
                // The problem is cleared before render so the redrawn screen no longer shows it.
                setupActivity4.problem = null;
                setupActivity4.render();
                return;
        }
    }
}
