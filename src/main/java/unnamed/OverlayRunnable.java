/*
 * Runnable that passes a DynoRun and its OfflineResult to DynoOverlayActivity.backupThenRun. Both
 * branches make the same call, so kind does not change the outcome; the activity, run and result
 * are fixed at construction.
 */
package unnamed;

import cc.mibevo.dashforge.DynoOverlayActivity;

public final class OverlayRunnable implements Runnable {
    public final int kind;
    public final DynoOverlayActivity activity;
    public final DynoRun panel;
    public final OfflineResult data;

    public OverlayRunnable(DynoOverlayActivity activity, DynoRun panel, OfflineResult data, int loopindex) {
        this.kind = loopindex;
        this.activity = activity;
        this.panel = panel;
        this.data = data;
    }

    @Override
    public final void run() {
        int k = kind;
        OfflineResult d = data;
        DynoRun p = panel;
        DynoOverlayActivity a = activity;
        switch (k) {
            case 1 -> DynoOverlayActivity.backupThenRun(a, p, d);
            default -> DynoOverlayActivity.backupThenRun(a, p, d);
        }
    }
}
