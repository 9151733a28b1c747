/*
 * Turns a settings probe's output into a report shown on the activity. accept loads the chosen
 * file into a SettingsProfile and stores it on the activity, report shows read progress in the
 * hint view, and onResult stores the page snapshot and builds the report. onResult compares the
 * snapshot against whatever profile accept last stored. It may also run a self-test and a
 * verification check, then picks status colours and hint text by outcome. The activity's fields
 * hold all shared state; the handler keeps none of its own.
 */
package unnamed;

import cc.mibevo.dashforge.SettingsProbeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

// Receives the probe's file choice, read progress and final page data,
// and renders the comparison report on the SettingsProbeActivity.
public final class ProbeResultHandler implements FileCallback, ProgressListener, ResultCallback2 {
    /**
     * Every method here reads and writes this activity's views and fields.
     */
    public final SettingsProbeActivity activity;
    public ProbeResultHandler(SettingsProbeActivity activity) {
        this.activity = activity;
    }
    // ProgressListener: reports which page is being read.
    @Override
    public void report(int completedPages, int totalPages, int id) {
        // Adding one shows the page now in progress, so 2 of 5 completed displays page 3. Masking
        // keeps the id's low byte, so 0x1A3 prints as "a3".
        activity.hintView.setText(TuneUtil.formatText(activity, 3848, completedPages + 1, totalPages, Integer.toHexString(id & 0xFF)));
    }
    @Override
    public void accept(File f) {
        // Load the MSQ
        SettingsProfile tf = SettingsProfile.fromFile(f.getAbsolutePath());
        // onResult compares the page data against this profile, so it must be stored before
        // results arrive.
        activity.probeResult = tf;
        activity.fileName = f.getName();
        activity.statusView.setText(activity.buildStatusText());
    }
    @Override
    public void onResult(ArrayList signature, HashMap pageItems) {
        /* Snapshot the values from the read just done. */
        HashMap<Integer, byte[]> valueMap = new HashMap<>(pageItems);
        activity.valueMap = valueMap;
        activity.pendingItems = signature;
        // This count is the "pages read" figure below, and zero selects the no-pages message.
        activity.state = pageItems.size(); // pages genuinely read
        activity.runButton.setEnabled(true);
        /*
         * Compare the loaded MSQ against the snapshot the probe captured.
         */
        RetryingSink result = TuneUtils.buildComparisonReport(activity.probeResult, activity.constraints, activity.valueMap, null);
        int checked = result.attempts;
        int matched = result.passed;
        int mismatched = result.offset;
        int strayMismatch = result.length;
        ArrayList<String> mismatches = (ArrayList<String>) result.downstream;
        int total = result.getRemaining();
        // Guarded to avoid dividing by zero; with remaining 3 and 60 attempts this gives 0.05,
        // which the drift hint shows as 5.
        double matchRate = result.attempts > 0 ? result.getRemaining() / (double) result.attempts : 0;
        boolean likelyDrift = result.isDegraded();
        int pagesTotal = activity.pages.size();
        // Both the self-test and the verification section need a connected ECU and an idle
        // controller.
        boolean canSelfTest = EcuConnection.isConnected() && !TuneController2.isBusy();
        BaselineTable tr = null;
        // SELF-TEST: only when the comparison came out clean; a crash here
        // is logged and leaves no self-test report.
        try { 
	        // tr stays null unless something was checked and the mismatch total is zero.
	        if(canSelfTest && total==0 && checked>0) tr= TuneUtil.compareExports(activity.probeResult, activity.constraints, activity.database, ConfigValues.getTableMap(activity, activity.signature), activity.valueMap); 
		} catch(Throwable t) { 
			// Catching Throwable lets the report still render; tr stays null, so the verification
			// check below cannot pass.
			Utils.logWithError("self-test crashed: ", "PROBE", t); 
		}
        StringBuilder sb = new StringBuilder();
        sb.append("DashForge — settings probe\n");
        // The "vs" suffix is left out when no file name is set.
        sb.append(activity.signature).append(activity.fileName.isEmpty() ? "" : "  vs  " + activity.fileName).append("\n");
        sb.append(String.format(Locale.US, "pages read %d/%d · checked %d · match %d · mismatch %d · tables %d/%d\n", activity.state, pagesTotal, checked, matched, total, strayMismatch, mismatched));
        if (!activity.pendingItems.isEmpty())
            sb.append(activity.pendingItems.size()).append(" page(s) short/partial\n");
        DiagnosticLog.log("PROBE", "done: pages " + activity.state + "/" + pagesTotal + " checked " + checked + " match " + matched + " mismatch " + total);
        activity.statusView.setText(TuneUtil.formatText(activity, 3881, activity.state, pagesTotal, checked, matched, total, strayMismatch, mismatched));
        // There are four outcomes: nothing checked, no mismatches, mismatches not flagged as drift
        // (up to 200 listed), and likely drift (up to 20 listed).
        if(checked == 0) {
			activity.statusView.setTextColor(0xFFFF7A72); 
			// Zero pages read and pages read with no overlap get different hints and report lines.
			activity.hintView.setText(activity.state == 0 ? TuneUtil.getStringOrFallback(activity, 3882) :
				TuneUtil.formatText(activity, 3883, activity.state, pagesTotal));
				sb.append(activity.state == 0 
					? "\nNO PAGES READ — read command likely unsupported on this firmware.\n" :
					"\nPages read but no MSQ/descriptor name overlap — nothing to compare.\n");
			activity.outputView.setTextColor(0xFFFF7A72);
		} else if(total == 0) {
			activity.statusView.setTextColor(0xFF54D081);
			activity.hintView.setText(TuneUtil.formatText(activity, 3884, checked));
			activity.outputView.setTextColor(0xFFCED4DA);
		} else if(!likelyDrift) { 
			activity.statusView.setTextColor(0xFFFF7A72); 
            activity.hintView.setText(TuneUtil.formatPlural(activity, 3886, total, total));
			sb.append("\n"); 
			activity.outputView.setTextColor(0xFFFF7A72); 
            SettingsProbeActivity.appendLines(sb, mismatches, 200); 
		} else { 
			activity.statusView.setTextColor(0xFFE8C65A); 
            activity.hintView.setText(TuneUtil.formatText(activity, 3885, total, (int) (matchRate * 100)));
			sb.append("(likely tune drift — MSQ != current flash)\n\n");
			activity.outputView.setTextColor(0xFFE8C65A);
            SettingsProbeActivity.appendLines(sb, mismatches, 20);
		}
		// The self-test section appears only when compareExports returned a result.
		if(tr != null) tr.appendSelfTestReport(sb);
		if(canSelfTest) {
			ArrayList<String> issues = VerifyRecords.collectIssues(TuneUtil.getSignatureForDisplay(activity), activity.probeResult,
					result, activity.pendingItems, tr);
			// Passing needs an empty issue list and a self-test result, so a skipped or crashed
			// self-test reads as "wouldn't pass".
			boolean pass = issues.isEmpty() && tr != null;
			sb.append("\nAS A VERIFICATION CHECK — ").append(pass ? "✓ would pass" : "✗ wouldn't pass").append(" (not recorded — use Set up this ECU)\n");
			for(String issue: issues) {
				sb.append("  · ").append(issue).append('\n');
			}
		}
        // The text is kept on the activity as summary as well as displayed.
        activity.summary = sb.toString();
        activity.outputView.setText(activity.summary);
    }
}
