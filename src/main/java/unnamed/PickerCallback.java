package unnamed;

import cc.mibevo.dashforge.SetupActivity;

/**
 * Runs once the system file picker has opened for the setup screen. As when a folder is picked,
 * the screen looks through storage again when it comes back, so files that the picker fetched are
 * found.
 */
public final class PickerCallback implements Runnable {
    public final int kind;
    public final SetupActivity activity;

    public PickerCallback(int kind, SetupActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.needsRefresh = true;
    }
}
