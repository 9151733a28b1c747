package unnamed;

import android.content.Context;

/**
 * What a transport backend is made with: the app's context, the wall and uptime clocks, and the
 * backend's name.
 */
public final class BackendContext {
    public final Context context;
    public final MultiTask wallClock;
    public final MultiTask monotonicClock;
    public final String backendName;

    public BackendContext(Context context, MultiTask wallClock, MultiTask monotonicClock, String backendName) {
        this.context = context;
        this.wallClock = wallClock;
        this.monotonicClock = monotonicClock;
        this.backendName = backendName;
    }
}
