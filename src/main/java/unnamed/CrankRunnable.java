/*
 * Runnable whose action depends on index. Index 0 turns the values held by a CrankDelayTask into a
 * cranking-settings request queued on the activity's ecu; any other index just runs that task.
 */
package unnamed;

import cc.mibevo.dashforge.CrankActivity;

public final class CrankRunnable implements Runnable {
    public final int index;
    public final CrankDelayTask state;

    public CrankRunnable(CrankDelayTask task, int index) {
        this.index = index;
        this.state = task;
    }

    @Override
    public final void run() {
        switch (index) {
            case 0: {
                final CrankActivity activity = this.state.activity;
                final int param1 = this.state.min;
                final int param2 = this.state.step;
                final int param3 = this.state.max;
                final Runnable param4 = this.state.onDone;

                // The status text is set before the request is queued. ProfileCallback receives
                // min, step, max and onDone along with the activity.
                activity.statusText.setText(TuneUtil.getStringOrFallback(activity, 3286));
                final ProfileCallback profileCallback = new ProfileCallback(activity, param1, param2, param3, param4);
                final CrankActionRunnable actionRunnable = new CrankActionRunnable(activity, 0);
                activity.ecu.enqueue(new CrankingSettingsHolder(5, activity, actionRunnable, profileCallback, false));

                return;
            }
            default:
                this.state.run();
                return;
        }
    }
}
