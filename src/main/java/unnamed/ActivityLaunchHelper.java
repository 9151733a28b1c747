package unnamed;

import android.app.ActivityOptions;

// Sets whether a PendingIntent sent with these options may start an activity
// from the background.
public abstract class ActivityLaunchHelper {
    public static void allowBackgroundLaunch(ActivityOptions opts, boolean allowed) {
        // This ActivityOptions method exists only from API level 34.
        opts.setPendingIntentBackgroundActivityLaunchAllowed(allowed);
    }
}
