/*
 * Forwards progress, failure and result callbacks from a whole-tune read into a SetupRun, and
 * drops any callback once isCurrent(run, v) is false. On failure it records a failed offline check
 * and a pinned failed result, then calls reverify. On success it stores the OfflineResult and
 * calls runCrossCheck. If the ECU has changed, both paths call onLinkLost instead.
 */
package unnamed;

import java.util.regex.Matcher;

/* Listener for the second whole-tune read of a setup run. */
public final class SavedTuneCheck implements StatusListener {

    public final SetupRun run;

    /**
     * Token kept with run and checked through isCurrent, so callbacks from a superseded read are
     * ignored.
     */
    public final int v;

    public SavedTuneCheck(SetupRun run, int v) {
        this.run = run;
        this.v = v;
    }

    @Override
    public final void debug(String detail) {
        if (!SetupRun.isCurrent(run, v)) return;
        Matcher progress = SetupRun.FRACTION_PATTERN.matcher(detail);
        // When FRACTION_PATTERN finds a match, groups 1 and 2 fill text 3803; otherwise the raw
        // detail is shown.
        run.setStatus(progress.find() ? run.resolveText(3803, progress.group(1), progress.group(2)) : detail);
    }

    @Override
    public final void error(String detail) {
        if (!SetupRun.isCurrent(run, v)) return;
        if (run.isEcuChanged()) {
            run.onLinkLost();
            return;
        }
        DiagnosticLog.log("SETUP", "run: the second read failed: " + detail);
        // Record the failed read as a failed offline check.
        CheckResult failed = new CheckResult();
        failed.passed = false;
        failed.code = 1;
        failed.summary = Utils.concatStrings("the tune couldn't be read a second time: ", detail);
        String report = (String) (failed.detail = "DashForge — ECU verification ③ Saved-tune check\n" + run.ecuId
                + "\n\nThe whole-tune read failed: " + detail + "\n\nRESULT — ✗ not passed\n");
        run.extraStates.put("offline", report);
        // The report is stored in extraStates either way, but savedCheck holds the failure only
        // while the offline stage is enabled.
        run.savedCheck = !run.isStageEnabled("offline") ? null : failed;
        if (run.isStageEnabled("offline")) run.setStageState(3, "offline", run.resolveText(3804));
        run.cachedCheck = null;
        run.pendingCheck = null;
        // Settings and health stages in state 2 or 3 get text 3805 appended and their flag
        // cleared.
        for (String id : new String[]{"settings", "health"}) {
            TuneCellValue state = (TuneCellValue) run.stageStates.get(id);
            if (state.value == 2 || state.value == 3) {
                state.text = state.text + run.resolveText(3805);
                state.flag = false;
            }
        }
        PackageRecord final_ = run.makeResult(1, 3806, detail);
        final_.enabled = true;
        final_.pinned = true;
        final_.version = !run.isStageEnabled("offline") ? null : "offline";
        run.result = final_;
        run.reverify();
    }

    @Override
    public final void onResult(OfflineResult savedTune) {
        if (!SetupRun.isCurrent(run, v)) return;
        if (run.isEcuChanged()) {
            run.onLinkLost();
            return;
        }
        run.offlineResult = savedTune;
        run.runCrossCheck();
    }
}
