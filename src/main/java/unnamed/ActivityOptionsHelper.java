/*
 * Sets the pending-intent background activity start mode on caller-supplied ActivityOptions.
 */
package unnamed;

import android.app.ActivityOptions;

public abstract class ActivityOptionsHelper {

	public static void setBackgroundStartMode(ActivityOptions opts, int mode) {
		opts.setPendingIntentBackgroundActivityStartMode(mode);
	}
}
