package unnamed;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The first two checks of a setup run, each as the work done off the UI thread (kinds 1 and 3)
 * and the handling of its result (kinds 2 and 0).
 * Kind 1, the settings probe: the MSQ the user picked against the pages just read from the ECU.
 * Kind 3, the tune check: the health of the pages just read (blank or missing pages, tables and
 * settings that don't decode, implausible temperatures).
 */
public final class SetupCheckStep implements JsonTask, ResultCallback {
    public final SetupRun run;
    public final int kind;

    public SetupCheckStep(SetupRun run, int kind) {
        this.run = run;
        this.kind = kind;
    }

    @Override
    public CheckResult run() {
        return kind == 1 ? checkSettings() : checkHealth();
    }

    private CheckResult checkSettings() {
        SetupRun c = run;
        CheckResult r = new CheckResult();
        StringBuilder sb = new StringBuilder("DashForge \u2014 ECU verification \u2460 Settings probe\n").append(c.ecuId).append('\n');
        ArrayList issues = new ArrayList();
        try {
            RetryingSink cmp = TuneUtils.buildComparisonReport(c.settingsProfile, c.tuneEntries, c.sessionCache, null);
            ArrayList messages = (ArrayList) cmp.downstream;
            sb.append(String.format(Locale.US, "vs %s: checked %d \u00b7 mismatch %d \u00b7 tables %d",
                    c.settingsName, cmp.attempts, cmp.getRemaining(), cmp.length)).append('\n');
            // Detail lines are capped at 40; the counts line still gives the totals.
            for (int i = 0; i < messages.size() && i < 40; i++) {
                sb.append("  ").append((String) messages.get(i)).append('\n');
            }
            // The encode/decode self-test runs only when every compared setting matched.
            BaselineTable selfTest = cmp.getRemaining() != 0 || cmp.attempts <= 0 ? null
                    : TuneUtil.compareExports(c.settingsProfile, c.tuneEntries, c.tuneFile, c.tuneMap, c.sessionCache);
            if (selfTest != null) {
                selfTest.appendSelfTestReport(sb);
            }
            issues = VerifyRecords.collectIssues(c.ecuId, c.settingsProfile, cmp, c.pendingItems, selfTest);
            r.passed = issues.isEmpty();
            r.summary = r.passed ? cmp.attempts + " settings of " + c.settingsName + " decode the same on the ECU"
                    : (String) issues.get(0);
        } catch (Throwable t) {
            Utils.logWithError("settings check failed: ", "SETUP", t);
            r.passed = false;
            r.summary = "the settings check couldn't run: " + t.getMessage();
            issues.add(r.summary);
        }
        r.detail = appendResult(sb, r.passed, issues);
        r.code = r.passed ? 0 : 11;
        return r;
    }

    private CheckResult checkHealth() {
        SetupRun c = run;
        CheckResult r = new CheckResult();
        ArrayList issues = new ArrayList();
        StringBuilder sb = new StringBuilder();
        try {
            ArrayList missing = c.pendingItems != null ? new ArrayList(c.pendingItems) : new ArrayList();
            AnalysisReport rep = TuneHealthProbe.buildReport(c.ecuId, c.tuneFile, c.tuneEntries, c.tuneRecords,
                    c.tuneMap, c.constantPageIds, c.sessionCache, missing, null, null);
            sb.append(rep.label).append('\n');
            r.passed = rep.isClean();
            r.summary = rep.describeIssues();
            if (!r.passed) {
                issues.add(r.summary);
            }
        } catch (Throwable t) {
            Utils.logWithError("tune check failed: ", "SETUP", t);
            r.passed = false;
            r.summary = "the tune check couldn't run: " + t.getMessage();
            issues.add(r.summary);
        }
        r.detail = appendResult(sb, r.passed, issues);
        r.code = r.passed ? 0 : 12;
        return r;
    }

    private static String appendResult(StringBuilder sb, boolean passed, ArrayList issues) {
        sb.append('\n').append("RESULT \u2014 ").append(passed ? "\u2713 passed" : "\u2717 not passed").append('\n');
        for (Object issue : issues) {
            sb.append("  \u00b7 ").append((String) issue).append('\n');
        }
        return sb.toString();
    }

    /** Records the check's outcome on its stage and goes on: settings to the tune check, that to the saved-tune check. */
    @Override
    public void onResult(CheckResult res) {
        SetupRun c = run;
        SetupRun.restart(c);
        String stage = kind == 2 ? "settings" : "health";
        if (kind == 2) {
            c.cachedCheck = res;
        } else {
            c.pendingCheck = res;
        }
        if (res != null) {
            c.extraStates.put(stage, (String) res.detail);
            c.setStageState(res.passed ? 2 : 3, stage, (String) res.summary);
        }
        if (kind == 2) {
            c.runHealthCheck();
        } else {
            c.runOfflineCheck();
        }
    }
}
