package unnamed;

import android.app.ActivityOptions;

/**
 * Sets the pending-intent background activity start mode on ActivityOptions.
 */
public abstract class BackgroundStartOptions {

    /**
     * Sets start mode 3.
     *
     * @return the same ActivityOptions instance for chaining.
     */
    public static ActivityOptions allowBackgroundStart(ActivityOptions opts) {
        // Platforms that lack this setter throw NoSuchMethodError, so callers need an SDK check.
        return opts.setPendingIntentBackgroundActivityStartMode(3);
    }

    /**
     * Sets start mode 1.
     *
     * @return the same ActivityOptions instance for chaining.
     */
    public static ActivityOptions restrictBackgroundStart(ActivityOptions opts) {
        return opts.setPendingIntentBackgroundActivityStartMode(1);
    }
}
