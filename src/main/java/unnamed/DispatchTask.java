package unnamed;

/**
 * Run at start-up through the event store's critical section (PostingTask): each upload context
 * that still holds events gets its first upload attempt scheduled. The holder is the kind-14
 * BaselineTable: firstList the event store, secondList the upload scheduler.
 */
public final class DispatchTask implements DbTask {
    public final int kind;
    public final BaselineTable holder;

    public DispatchTask(int kind, BaselineTable holder) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public Object execute() {
        Iterable contexts = (Iterable) ((Dispatcher) holder.firstList).inTransaction(new DatabaseMapper(3));
        for (Object context : contexts) {
            ((CrankingSettingsHolder) holder.secondList).scheduleUpload((TransportContext) context, 1, false);
        }
        return null;
    }
}
