/*
 * Fetches up to eight recorded exit reasons for any process of the given package.
 */
package unnamed;

import android.app.ActivityManager;

import java.util.List;

public abstract class ProcessExitReasons {
    public static List getExitReasons(ActivityManager manager, String packageName) {
        return manager.getHistoricalProcessExitReasons(packageName, 0, 8);
    }
}
