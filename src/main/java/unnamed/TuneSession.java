package unnamed;

import android.content.Context;

import java.util.ArrayList;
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

    /** Uploads the context's stored events on the executor, then runs done. */
    public void upload(TransportContext context, int attemptNumber, Runnable done) {
        executor.execute(() -> {
            try {
                logAndUpdateState(context, attemptNumber);
            } finally {
                done.run();
            }
        });
    }

    /**
     * Sends the context's stored events to its backend batch by batch. A sent batch, and one the
     * backend refuses for good, leaves the store; on a transient error the batch's attempts are
     * counted and the upload is scheduled again with the next attempt number. The next upload is
     * due when the longest wait the server asked for has passed.
     */
    public BackendResponse logAndUpdateState(TransportContext context, int attemptNumber) {
        TransportBackend backend = backends.getBackend(context.backendName);
        BackendResponse response = new BackendResponse(InstallStatus.OK, 0);
        long wait = 0;
        while ((Boolean) guard.submit(new DatabaseQuery(this, context, 0))) {
            ArrayList<Long> ids = new ArrayList<>();
            ArrayList<EventInternal> events = new ArrayList<>();
            for (Object o : (Iterable) guard.submit(new DatabaseQuery(this, context, 1))) {
                ids.add(((PersistedEvent) o).eventId);
                events.add(((PersistedEvent) o).event);
            }
            response = backend == null ? new BackendResponse(InstallStatus.FATAL_ERROR, -1) : backend.send(events, context.extras);
            DiagnosticLog.log("EVENTS", "upload of " + ids.size() + " events to " + context.backendName + ": " + response.status);
            if (response.status == InstallStatus.TRANSIENT_ERROR) {
                guard.submit(new EventRetryTask(this, ids, context, wait)::execute2);
                guard.submit(new DelayedRequest(this, context, attemptNumber));
                return response;
            }
            guard.submit(() -> {
                for (Long id : ids) {
                    dispatcher.openDatabase().delete("events", "_id = ?", new String[]{String.valueOf(id)});
                }
                return null;
            });
            wait = Math.max(wait, response.nextRequestWaitMillis);
        }
        long next = clock.now() + wait;
        guard.submit(() -> {
            dispatcher.recordNextCallTime(context, next);
            return null;
        });
        return response;
    }
}
