/*
 * Runs one of two deferred tune operations, with mode set by whichever constructor built the task.
 * Mode 0 checks the burn gate, the status panel's record and the selected segments, saves the
 * record, and then passes the chunks to TornRespace.verifyChunksFrom with a ThresholdTracker. Mode
 * 1 builds a plan from the chosen pages of a library file, shows a non-cancelable progress dialog
 * and starts a restore or a RAM write reporting to a PurchaseCallback. The untyped fields hold
 * different types in each mode, and run casts them back accordingly.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;

import cc.mibevo.dashforge.TuneLibraryActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Mode 0 checks and writes a tune; mode 1 restores or writes selected pages of a library tune. */
public final class TuneTask2 implements Runnable {

    public final int mode;
    /**
     * In mode 0 target is the chunk list, activity the Activity, database the EcuConfig, callback
     * the ResultHandler and items the TuneStatusPanel. In mode 1 they hold the library activity,
     * entry, file, selected ids and source name.
     */
    public final Object target;
    public final Object activity;
    public final Object database;
    public final Object callback;
    /**
     * Holds the safety flag in mode 0 and the restore flag in mode 1.
     */
    public final boolean options;
    public final Object items;

    public TuneTask2(boolean options, Activity activity, EcuConfig database, ResultHandler callback,
                     TuneStatusPanel items, List file) {
        mode = 0;
        this.options = options;
        this.activity = activity;
        this.database = database;
        this.callback = callback;
        this.items = items;
        this.target = file;
    }

    @Override
    public final void run() {
        switch (mode) {
            // Reached for mode 1, the only other value either constructor sets.
            default: {
                TuneLibraryActivity activity = (TuneLibraryActivity) target;
                TuneEntry entry = (TuneEntry) this.activity;
                OfflineResult file = (OfflineResult) database;
                ArrayList selectedIds = (ArrayList) callback;
                boolean restore = options;
                String sourceName = (String) items;
                String romMismatch = sourceName != null ? TuneUtil.formatText(activity, 3449, sourceName) : "";
                // plan keeps the file's signature and label but only the selected pages
                OfflineResult plan = new OfflineResult();
                ArrayList<UsbPacket> planChunks = plan.pages;
                plan.signature = file.signature;
                plan.label = file.label;
                for (Object id : selectedIds) {
                    // Ids with no matching page are skipped, so 5 selected ids with one unknown
                    // give a 4-page plan, and the dialog reports 4.
                    UsbPacket ch = file.findPage((Integer) id);
                    if (ch != null) planChunks.add(ch);
                }
                ProgressDialog progress = new ProgressDialog(activity);
                progress.setTitle(restore
                        ? TuneUtil.formatText(activity, 3450, entry.name)
                        : TuneUtil.formatText(activity, 3451, entry.name));
                progress.setCancelable(false);
                progress.setMessage(TuneUtil.formatPlural(activity, 3452, planChunks.size(), planChunks.size()));
                progress.show();
                PurchaseCallback stage = new PurchaseCallback(activity, progress, restore, plan, romMismatch, sourceName);
                if (restore) TuneTransfer.restore(activity, plan, stage);
                else TuneTransfer.writeRam(activity, plan, TuneMode.TUNE, stage);
                return;
            }
            case 0: {
                TuneStatusPanel panel = (TuneStatusPanel) this.items;
                EcuConfig ecu = (EcuConfig) this.database;
                ResultHandler output = (ResultHandler) this.callback;
                Activity owner = (Activity) activity;
                // Here the flag selects SAFETY mode and lets the write bypass the burn gate.
                boolean isSafety = options;
                // Safety writes skip the burn gate.
                if (!isSafety) {
                    TuneMode gateMode = TuneMode.TUNE;
                    if (!BurnHelper.isBurnAllowed(owner, ecu, gateMode)) {
                        output.showError(BurnHelper.burnStatusText(owner, ecu, gateMode));
                        return;
                    }
                }
                // The checks run in order: burn gate, record validity, segment gate, then saving.
                // The first failure shows its message and returns before verifyChunksFrom is
                // called.
                if (!TornRespace.isRecordValid(panel)) {
                    output.showError(TuneUtil.getStringOrFallback(owner, 3749));
                    return;
                }
                // The LinkedHashSet keeps panel order and drops repeated segment names before the
                // gate check.
                LinkedHashSet selectedSegmentNames = new LinkedHashSet<>();
                for (Object o : (ArrayList) panel.toast) {
                    SegmentState segment = (SegmentState) o;
                    selectedSegmentNames.add(segment.name);
                }
                String gateError = TuneController.checkSegments(owner, ecu, selectedSegmentNames);
                if (gateError != null) {
                    output.showError(gateError);
                    return;
                }
                try {
                    TornRespace.saveTornRecord(owner, panel);
                } catch (Throwable t) {
                    output.showError(TuneUtil.getStringOrFallback(owner, 3741));
                    return;
                }
                TuneMode tuneMode = isSafety ? TuneMode.SAFETY : TuneMode.TUNE;
                List chunks = (List) target;
                // The tracker receives the value of BurnHelper.lastReadMillis at the moment the
                // task runs.
                long burstStartedAtMillis = BurnHelper.lastReadMillis;
                ThresholdTracker handler = new ThresholdTracker(output, owner, panel, ecu, false, null, burstStartedAtMillis);
                // Verification starts at index 0 of chunks, using the same tune mode that selected
                // the gate.
                TornRespace.verifyChunksFrom(owner, ecu, tuneMode, panel, chunks, false, 0, handler);
                return;
            }
        }
    }

    /**
     * Sets up mode 1; the argument order differs from the first constructor, and each value lands
     * in the field that the default branch of run reads it from.
     */
    public TuneTask2(TuneLibraryActivity library, TuneEntry entry, OfflineResult file, ArrayList selectedIds,
                     boolean restore, String sourceName) {
        mode = 1;
        this.target = library;
        this.activity = entry;
        this.database = file;
        this.callback = selectedIds;
        this.options = restore;
        this.items = sourceName;
    }
}
