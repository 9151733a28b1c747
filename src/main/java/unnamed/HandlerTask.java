package unnamed;

import cc.mibevo.dashforge.NavActivity;

/**
 * Timed jobs of the navigation screen on its handler. Kind 0 asks for local-network access once
 * the screen has settled; 1 refreshes the status line and the info panel once a second while the
 * screen is in front; any other kind hides the map controls.
 */
public final class HandlerTask implements Runnable {
    public final NavActivity activity;
    public final int kind;

    public HandlerTask(NavActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        NavActivity a = activity;
        switch (kind) {
            case 0:
                if (!a.isFinishing() && PermissionHelper.canShowPrompt(a)) PermissionHelper.requestLocalNetwork(a);
                return;
            case 1:
                a.updateStatus();
                a.updateInfoPanel();
                a.handler.postDelayed(this, 1000L);
                return;
            default:
                a.setControlsVisible(false);
        }
    }
}
