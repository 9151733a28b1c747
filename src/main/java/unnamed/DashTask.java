package unnamed;

import cc.mibevo.dashforge.DashActivity;

/** {@link DashActivity} work selected by {@link #mode}. */
public final class DashTask implements Runnable {
    public final int mode;
    public final DashActivity activity;
    public final String name;

    public DashTask(DashActivity activity, String name, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.name = name;
    }

    @Override public void run() {
        switch (mode) {
            // Modes 0 and 1 behave identically: the signature dialog shows only when
            // maybeOpenSetup returns false.
            case 0:
                if (!DashActivity.maybeOpenSetup(activity, name, null)) DashActivity.maybePromptTune(activity);
                break;
            case 1:
                if (!DashActivity.maybeOpenSetup(activity, name, null)) DashActivity.maybePromptTune(activity);
                break;
            default:
                // Every other mode passes name to onMessage.
                activity.onMessage(name);
                break;
        }
    }
}
