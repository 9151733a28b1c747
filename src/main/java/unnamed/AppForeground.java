/*
 * Keeps process-wide app visibility state in static fields and passes visibility changes to the
 * registered listeners, through a handler bound to the main looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public abstract class AppForeground {
    public static boolean foreground;

    public static int startedCount;
    public static long lastChange = -1L;
    public static final ArrayList listeners = new ArrayList();

    public static final BackgroundTask6 notifier = new BackgroundTask6(0);

    public static boolean resumed = true;

    // Set once the lifecycle tracker is registered with the application.
    public static boolean callbacksRegistered;

    public static void notifyListeners(boolean val) {
        // The loop runs over a snapshot array, so a listener that adds or removes listeners during
        // its callback does not disturb it. Each entry must be a NavLifecycleHandler, and a
        // listener that throws is logged so the others still run.
        Object[] listeners = AppForeground.listeners.toArray();
        for (Object obj : listeners) {
            try {
                ((NavLifecycleHandler) obj).onAppVisibilityChanged(val);
            } catch (Throwable e) {
                Utils.logWithError("front listener: ", "APP", e);
            }
        }
    }

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
