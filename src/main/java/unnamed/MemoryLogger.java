/*
 * Logs each system memory-pressure callback under the "MEM" tag together with the current heap
 * usage text; configuration changes are ignored.
 */
package unnamed;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

public final class MemoryLogger implements ComponentCallbacks2 {

    @Override
    public void onTrimMemory(int level) {
        String name;
        // Maps each known trim level to its name, with any other value falling to the default
        // label; the numeric level is always appended in parentheses, so
        // TRIM_MEMORY_RUNNING_CRITICAL (15) logs "RUNNING_CRITICAL (15)".
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:  name = "RUNNING_MODERATE"; break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:       name = "RUNNING_LOW"; break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:  name = "RUNNING_CRITICAL"; break;
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:         name = "UI_HIDDEN"; break;
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:        name = "BACKGROUND"; break;
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:          name = "MODERATE"; break;
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:          name = "COMPLETE"; break;
            default:                                                name = "level"; break;
        }
        AppHealthLog.logMessage("MEM", "onTrimMemory " + name + " (" + level + ")"
                + AppHealthLog.heapUsage());
    }

    @Override public void onLowMemory() {
        // concat joins the heap usage text straight after "onLowMemory" with no separator.
        AppHealthLog.logMessage("MEM", "onLowMemory".concat(AppHealthLog.heapUsage()));
    }
    @Override public void onConfigurationChanged(Configuration newConfig) {}
}
