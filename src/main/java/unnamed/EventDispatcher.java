package unnamed;

/**
 * Stores one decorated event for its upload context, then schedules the context's first
 * upload attempt. Runs inside the event store's transaction.
 */
public final class EventDispatcher implements DbTask {
    public final TaskDependencies scheduler;
    public final TransportContext context;
    public final EventInternal event;
    public final int kind;

    public EventDispatcher(TaskDependencies scheduler, TransportContext context, EventInternal event, int kind) {
        this.scheduler = scheduler;
        this.context = context;
        this.event = event;
        this.kind = kind;
    }

    @Override
    public Object execute() {
        scheduler.d.persist(context, event);
        scheduler.a.scheduleUpload(context, 1, false);
        return null;
    }
}
