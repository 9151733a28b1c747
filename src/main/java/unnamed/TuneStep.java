package unnamed;

import cc.mibevo.dashforge.TableViewerActivity;

/**
 * The two ways on from TuneTask once any RAM hold is settled. Step 0 reads the cells' arrays back
 * from the ECU; CallbackHub checks them against what the edit started from, records the change
 * and writes it. Step 1, when the user declines, ends the pending tune and writes nothing.
 */
public final class TuneStep implements Runnable {
    public final TuneTask task;
    public final int step;

    public TuneStep(TuneTask task, int step) {
        this.task = task;
        this.step = step;
    }

    @Override
    public final void run() {
        if (this.step == 0) {
            TornRespace.readChunksAt(this.task.request, this.task.items, 0, new java.util.ArrayList(),
                    new CallbackHub(0, new TaskRunner2(0, this)));
        } else if (this.task.activity instanceof TableViewerActivity) {
            ((TableViewerActivity) this.task.activity).isTuningPending = false;
        }
    }
}
