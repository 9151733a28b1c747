/*
 * Pauses navigation guidance in NavActivity when the app goes to the background and resumes it
 * when the app returns to the front.
 */
package unnamed;

import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.NavActivity;

public final class NavLifecycleHandler {
    public final NavActivity navActivity;

    public NavLifecycleHandler(NavActivity navActivity) {
        this.navActivity = navActivity;
    }

    public final void onAppVisibilityChanged(boolean inForeground) {
        NavActivity activity = this.navActivity;
        // Acts only while a route exists, the HUD is inactive and the activity is not resumed; in
        // every other case visibility changes are ignored.
        if (activity.route == null || activity.hudActive || activity.resumed) {
            return;
        }
        if (!inForeground) {
            DiagnosticLog.log("NAV", "app in the background: guidance paused");
            activity.routeController.stop();
            activity.stopLocationUpdates();
            // routeLocked records that this handler paused guidance, so a later return to the
            // front restarts only what was stopped here.
            activity.routeLocked = true;
            return;
        }
        // Coming to the front without a prior pause by this handler changes nothing.
        if (activity.routeLocked) {
            activity.routeLocked = false;
            DiagnosticLog.log("NAV", "app back in front: guidance resumed");
            activity.routeController.start(InstallIds.getNavStyleIndex(activity));
            // Location updates restart with an interval argument of 500 after the route controller
            // has started.
            activity.requestLocationUpdates(500L);
        }
    }
}
