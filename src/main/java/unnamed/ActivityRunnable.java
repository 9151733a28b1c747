package unnamed;

import cc.mibevo.dashforge.NotificationsActivity;

/** Posted action on the notifications screen: 0 recreates it, anything else clears the pending item and rebuilds. */
public final class ActivityRunnable implements Runnable {

    public final int disambiguator;
    public final NotificationsActivity activity;

    public ActivityRunnable(NotificationsActivity activity, int disambiguator) {
        this.disambiguator = disambiguator;
        this.activity = activity;
    }

    @Override public final void run() {
        NotificationsActivity owner = activity;
        // Kind 0 only recreates the activity. Every other value clears and rebuilds.
        switch (disambiguator) {
            default:
                // Cleared before rebuildViews so the rebuild no longer shows the pending item.
                owner.pendingItem = null;
                owner.rebuildViews();
                return;
            case 0:
                owner.recreate();
        }
    }
}
