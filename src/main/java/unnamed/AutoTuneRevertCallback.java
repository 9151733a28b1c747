/*
 * Finishes an autotune revert once the idle VE table step reports back, using the VE 1 outcome
 * (savedCount of changedCount cells put back) stored when the callback was built. When the idle
 * table is in use, the put-back idle cells are first copied from the source into the table model
 * and its learner. On success, it marks the target page and any separate idle page for reflash or
 * as unburned, stores counts and a refresh flag on the TuneController, logs a summary, and passes
 * itself to LapStorage.applyFirstValidSwitch. On failure, it resets the pages that were written
 * and reports the error through the CompletionCallback held in target.first.
 */
package unnamed;

import android.content.Context;

public final class AutoTuneRevertCallback implements ResultListener3 {
    public final ExportResult target;
    public final boolean useIdleTable;
    public final TableModel table;
    public final int savedCount;
    public final int changedCount;
    public final boolean keepCells;

    public AutoTuneRevertCallback(final ExportResult target, final boolean useIdleTable, final TableModel table, final int savedCount, final int changedCount, final boolean keepCells) {
        this.target = target;
        this.useIdleTable = useIdleTable;
        this.table = table;
        this.savedCount = savedCount;
        this.changedCount = changedCount;
        this.keepCells = keepCells;
    }

    @Override
    public final void onResult(final String error, final boolean idleUnchanged, final int[] idleCells, final int idleTotal, final boolean resetIdle) {
        final boolean useIdle = this.useIdleTable;
        // Without an idle table, idlePage is -1, and every later comparison with target.index is
        // guarded by useIdleTable first.
        final int idlePage = useIdle ? this.table.source.setting.unusedInt : -1;
        final int length = idleCells.length;
        if (useIdle && length > 0) {
            // The table values and the learner are updated under the learner's monitor, which is
            // the same lock taken below when clearing active, so the two stay in step for other
            // code that locks it.
            synchronized (this.table.learner) {
                for (final int cell : idleCells) {
                    final int cols = this.table.cols;
                    // Each cell is a row-major flat index: with cols 16, cell 35 gives row 2 and
                    // col 3, and row * cols + col gives back 35 for the source lookup.
                    final int col = cell % cols;
                    final int row = cell / cols;
                    final double value = this.table.source.valueAt(row * cols + col, this.table.offset);
                    final int cols1 = this.table.cols;
                    this.table.values[cell / cols1][cell % cols1] = value;
                    this.table.learner.setCurrentVe(cell % cols1, cell / cols1, value);
                }
            }
        }
        // Success needs no error and, when the idle table is used, a non-negative idleTotal; any
        // other result goes to the failure path below.
        if (error == null && (!this.useIdleTable || idleTotal >= 0)) {
            final TuneController controller = (TuneController) this.target.second;
            final boolean fromCurrentRun = controller.fromCurrentRun;
            final boolean restoring = controller.restoring;
            // The main page goes back to the flash's contents only for a session from the current
            // run, not while restoring, and only when keepCells is set.
            final boolean reflash = fromCurrentRun && !restoring && this.keepCells;
            final boolean idleReflash;
            if (this.useIdleTable) {
                // Without an idle table, idleReflash is true, so it cannot block pageReflash.
                idleReflash = fromCurrentRun && !this.table.locked && idleUnchanged;
            } else {
                idleReflash = true;
            }
            // When the idle table lives on the same page as VE 1, that shared page is reflashed
            // only if the idle table also qualifies for reflash.
            final boolean pageReflash = reflash && (!this.useIdleTable || idlePage != this.target.index || idleReflash);
            final boolean pageUnburned;
            // The page counts as burned (false) only when no VE 1 cell was put back, keepCells is
            // set, and the idle table is absent, on another page, or put back nothing and is
            // unchanged; every other case leaves it unburned.
            if (this.savedCount <= 0 && this.keepCells && (!this.useIdleTable || idlePage != this.target.index || length <= 0 && idleUnchanged)) {
                pageUnburned = false;
            }
            else {
                pageUnburned = true;
            }
            final boolean idleUnburned;
            // The flag applies only to a separate idle page, and it is set when that page had
            // cells put back or was reported as changed.
            if (this.useIdleTable && idlePage != this.target.index && (length > 0 || !idleUnchanged)) {
                idleUnburned = true;
            }
            else {
                idleUnburned = false;
            }
            TuneController.markPage(controller, this.target.index, pageReflash, pageUnburned);
            if (this.useIdleTable && idlePage != this.target.index) {
                TuneController.markPage((TuneController) this.target.second, idlePage, idleReflash, idleUnburned);
            }
            ((TuneController) this.target.second).restoredCount = this.savedCount + length;
            ((TuneController) this.target.second).needsRefresh = (pageUnburned && !pageReflash) || (idleUnburned && !idleReflash);
            // Marks the idle table inactive under the learner lock once the revert has been
            // applied.
            if (this.useIdleTable) {
                synchronized (this.table.learner) {
                    this.table.active = false;
                }
            }
            Utils.logAppend(new StringBuilder("revert on ").append(((TuneController) this.target.second).label).append(": VE 1 put back ")
                    .append(this.savedCount).append(" of ").append(this.changedCount).append(" cells that differed from the start (")
                    .append(this.changedCount - this.savedCount).append(" changed since, kept)")
                    .append(this.useIdleTable ? "; idle VE put back " + length + " of " + idleTotal : "").append("; page ")
                    .append(this.target.index).append(pageReflash ? " back to the flash's" : pageUnburned ? " left unburned" : " unchanged"),
                    ((TuneController) this.target.second).fromCurrentRun ? "" : " (a session picked up after a restart)", "AUTOTUNE");
            final TuneController current = (TuneController) this.target.second;
            // The current controller's context and label are read after the log line; the
            // CallbackHub with code 29 wraps this callback for the next step.
            LapStorage.applyFirstValidSwitch(current.context, current.label, new CallbackHub(29, this));
            return;
        }
        // On failure, the VE 1 page is reset only if some of its cells had already been written
        // back.
        if (this.savedCount > 0) {
            ((TuneController) this.target.second).resetPage(this.target.index);
        }
        if (resetIdle) {
            ((TuneController) this.target.second).resetPage(idlePage);
        }
        Utils.logAppendIntText(new StringBuilder("revert on ").append(((TuneController) this.target.second).label).append(": VE 1 put back ").append(this.savedCount).append(" of "), this.changedCount, " changed cells; the idle VE table failed", "AUTOTUNE");
        final CompletionCallback ready = (CompletionCallback) this.target.first;
        final Context context = ((TuneController) this.target.second).context;
        // The shown message embeds the given error or, when there is none (for example, a negative
        // idleTotal), a fallback string.
        ready.onComplete(TuneUtil.formatText(context, 3079, (error != null) ? error : TuneUtil.getStringOrFallback(context, 3069)));
    }
}
