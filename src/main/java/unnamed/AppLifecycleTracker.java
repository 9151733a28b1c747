/*
 * Counts started activities in the shared AppForeground state. The first start after a background
 * period marks the app resumed, logs it, runs the new-run check and notifies listeners with true.
 * When the count drops to zero, the notifier is posted with a delay, and any start inside that
 * window removes it.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import cc.mibevo.dashforge.InstallIds;

// Tracks whether the app is in the foreground by counting started activities.
// Going to the background is reported only after a 1 s delay, so switching
// between activities does not count as leaving the app.
public final class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    @Override
    public final void onActivityStarted(Activity activity) {
        AppForeground.startedCount++;
        // Removing the pending notifier here means a quick switch from one activity to the next
        // never reports the app as gone.
        AppForeground.mainHandler.removeCallbacks(AppForeground.notifier);
        if (!AppForeground.resumed) {
            AppForeground.resumed = true;
            // Time spent away is measured from lastChange. A negative lastChange means no time is
            // known, so -1 is passed on. lastChange is then reset to -1.
            long awayMs = AppForeground.lastChange < 0L ? -1L : SystemClock.elapsedRealtime() - AppForeground.lastChange;
            AppForeground.lastChange = -1L;
            DiagnosticLog.log("APP", "back in front");
            // A failing new-run check is only logged, so listeners are still told the app is back.
            try {
                InstallIds.checkNewRun(activity, awayMs);
            } catch (Throwable e2) {
                Utils.logWithError("new-run check: ", "APP", e2);
            }
            AppForeground.notifyListeners(true);
        }
    }


    @Override
    public final void onActivityStopped(Activity activity) {
        int i = AppForeground.startedCount;
        // The count never goes below zero, even for a stop without a matching start.
        if (i > 0) {
            i--;
            AppForeground.startedCount = i;
        }
        if (AppForeground.startedCount == 0) {
            AppForeground.mainHandler.removeCallbacks(AppForeground.notifier);
            // The remove before the post leaves at most one pending notifier. Repeated stops at
            // zero restart the delay instead of stacking it.
            AppForeground.mainHandler.postDelayed(AppForeground.notifier, 1000L);
        }
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }


    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

}
