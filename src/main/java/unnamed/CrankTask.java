/*
 * Wraps one of two CrankActivity static actions as a Runnable so it can be posted or scheduled
 * later, passing the stored activity and follow-up Runnable through unchanged.
 */
package unnamed;

import cc.mibevo.dashforge.CrankActivity;

public final class CrankTask implements Runnable {
    public final int mode;
    public final CrankActivity activity;
    public final Runnable action;

    public CrankTask(CrankActivity crankActivity, Runnable runnable, int i) {
        this.mode = i;
        this.activity = crankActivity;
        this.action = runnable;
    }

    private void run0() {
        CrankActivity.runCrankAction(this.activity, this.action);
    }

    private void run1() {
        CrankActivity.runCrankFollowUp(this.activity, this.action);
    }

    @Override
    public final void run() {
        // Mode 0 runs runCrankAction; any other value runs runCrankFollowUp.
        switch (this.mode) {
            case 0:
                this.run0();
                break;
            default:
                this.run1();
        }
    }
}
