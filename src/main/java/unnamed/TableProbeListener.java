/*
 * Shows a scan's page progress on the probe screen's hint view and, when the scan ends, stores the
 * returned rows on the activity and builds an AnalysisReport from the activity's fields plus the
 * tune held by TuneController2's instance, if any. The report's label fills the output view, and
 * the status view shows either a totals line or counts of problems, each in its own color.
 */
package unnamed;

import cc.mibevo.dashforge.TableProbeActivity;

import java.util.ArrayList;
import java.util.HashMap;

// Bridges a TuneHealthProbe run back to the probe screen: scan progress goes out, the result
// comes back.
public final class TableProbeListener implements ProgressListener, ResultCallback2 {

    public final TableProbeActivity activity;

    public TableProbeListener(TableProbeActivity activity) { this.activity = activity; }

    @Override
    public void report(int page, int pages, int pageId) {
        TableProbeActivity owner = activity;
        // Page is shown one-based and pageId is cut to its low byte, so page 0 of 5 with id 0x1A3
        // reads as 1 of 5 with a3.
        owner.hintView.setText(TuneUtil.formatText(owner, 3848, page + 1, pages, Integer.toHexString(pageId & 0xff)));
    }

    @Override
    public void onResult(ArrayList populated, HashMap rows) {
        TableProbeActivity owner = activity;
        // Both fields must be set before buildReport, which reads them back from the activity.
        owner.rowCache = rows;
        owner.selectedRows = populated;
        owner.refreshButton.setEnabled(true);
        TuneController2 controller = TuneController2.instance;
        // With no controller instance tune stays null, which later selects hint text 3863.
        OfflineResult tune = (controller != null) ? (OfflineResult) controller.host : null;
        AnalysisReport report = TuneHealthProbe.buildReport(owner.selectedPath,
                owner.database, owner.tables, owner.columns, owner.metadata,
                owner.rows, owner.rowCache, owner.selectedRows, tune, null);
        owner.query = report.label;
        owner.outputView.setText(owner.query);
        boolean clean = report.isClean();
        // With no warnings the clean status gets an empty warning part.
        String warn = report.warnings.isEmpty()
                ? ""
                : TuneUtil.formatPlural(owner,
                3860, report.warnings.size(), report.warnings.size());
        owner.statusView.setTextColor(clean
                ? -11218815
                : -1522086);
        owner.statusView.setText(clean
                ? TuneUtil.formatText(owner, 3861, report.tableCount, report.settingCount, warn)
                : TuneUtil.formatText(owner, 3862, report.incompleteTables,
                report.undecodableSettings.size(), report.tempFlags.size(), report.missingPages.size()));
        owner.hintView.setTextColor(-6643546);
        // 3863 when no tune was available, else 3864 if there were warnings, else 3865.
        owner.hintView.setText(TuneUtil.getStringOrFallback(owner,
                (tune == null)
                        ? 3863
                        : ((!report.warnings.isEmpty()) ? 3864 : 3865)));
    }
}
