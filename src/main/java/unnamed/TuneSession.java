package unnamed;

import android.content.Context;

import java.util.concurrent.Executor;

/**
 * The event runtime's uploader and what it works with: the backends, the event store, the work
 * scheduler that plans each upload, the executor, the store's guard, the wall and uptime clocks,
 * and the store of client metrics.
 */
public final class TuneSession {
    public final Context context;
    public final BackendCache backends;
    public final Dispatcher dispatcher;
    public final CrankingSettingsHolder uploader;
    public final Executor executor;
    public final Dispatcher guard;
    public final MultiTask clock;
    public final MultiTask uptimeClock;
    public final Dispatcher metrics;

    public TuneSession(Context context, BackendCache backends, Dispatcher dispatcher, CrankingSettingsHolder uploader,
                       Executor executor, Dispatcher guard, MultiTask clock, MultiTask uptimeClock, Dispatcher metrics) {
        this.context = context;
        this.backends = backends;
        this.dispatcher = dispatcher;
        this.uploader = uploader;
        this.executor = executor;
        this.guard = guard;
        this.clock = clock;
        this.uptimeClock = uptimeClock;
        this.metrics = metrics;
    }
}
