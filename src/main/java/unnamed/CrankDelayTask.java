/*
 * Runs one of two paths on the activity. When animate is set, it runs the sweep over min..max
 * toward the activity's sweep target and hands it an AnimationRunnable. Otherwise it sets the
 * status text and enqueues a CrankingSettingsHolder on the activity's ecu, carrying a
 * CrankActionRunnable and a ProfileCallback built from min, step, max and onDone.
 */
package unnamed;

import cc.mibevo.dashforge.CrankActivity;

/** Either runs the animated sweep or shows the cranking status and queues the cranking settings. */
public final class CrankDelayTask implements Runnable {
    public final CrankActivity activity;
    public final boolean animate;
    public final int min;
    public final int max;
    public final int step;
    public final Runnable onDone;

    public CrankDelayTask(CrankActivity activity, boolean animate, int min, int max, int step, Runnable onDone) {
        this.activity = activity; this.animate = animate;
        this.min = min; this.max = max; this.step = step; this.onDone = onDone;
    }

    @Override public void run() {
        final int max = this.max;
        final int min = this.min;
        final boolean animate = this.animate;
        final CrankActivity self = this.activity;
        if (animate) {
            self.runSweep(self.sweepTarget, min, max, new AnimationRunnable(this, 0));
        } else {
            self.statusText.setText(TuneUtil.getStringOrFallback(self, 3286));
            // step and onDone are used only on this non-animated path, and they reach the work
            // only through this callback.
            ProfileCallback callback = new ProfileCallback(self, min, step, max, onDone);
            CrankActionRunnable runnable = new CrankActionRunnable(self, 0);
            self.ecu.enqueue(new CrankingSettingsHolder(5, self, runnable, callback, false));
        }

    }
}
