package unnamed;

import android.view.View;

import cc.mibevo.dashforge.DashActivity;

/**
 * Runs when a quick tune that the dashboard asked for ends: the dash is drawn again, so the
 * tune elements show which tune is active, and the tune badge is brought up to date. Kind 1 comes
 * from the quick-tune hint, kind 0 from a tune element; both refresh the same way.
 */
public final class QuickTuneRefresh implements Runnable {
    public final CallbackHub hub;
    public final int kind;

    public QuickTuneRefresh(CallbackHub hub, int kind) {
        this.hub = hub;
        this.kind = kind;
    }

    @Override
    public void run() {
        TuneController2 controller = (TuneController2) hub.owner;
        View dashView = ((DashActivity) controller.host).dashView;
        if (dashView != null) {
            dashView.invalidate();
        }
        controller.updateBadge();
    }
}
