package unnamed;

import cc.mibevo.dashforge.TrackActivity;

/**
 * The Track screen's button and posted actions. Kind 1 picks the DashForge Track maps, 2 the
 * user's own map key; every kind, 0 included, then redraws the screen.
 */
public final class TrackActionRunnable implements Runnable {
    public final TrackActivity activity;
    public final int kind;

    public TrackActionRunnable(TrackActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) DashPrefs.setMapSource(activity, "track");
        else if (kind == 2) DashPrefs.setMapSource(activity, "own");
        activity.rebuildViews();
    }
}
