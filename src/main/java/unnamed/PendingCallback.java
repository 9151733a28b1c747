package unnamed;

import java.util.concurrent.Executor;

/** Node of a singly linked list of runnables and the executors to run them on. */
public final class PendingCallback {
    /** Shared empty node. */
    public static final PendingCallback EMPTY = new PendingCallback();
    /**
     * Null ends the list; it is the only mutable field.
     */
    public PendingCallback next;
    public final Runnable task;
    public final Executor executor;

    /**
     * Used for EMPTY; task and executor stay null.
     */
    public PendingCallback() { this.task = null; this.executor = null; }

    public PendingCallback(Runnable task, Executor executor) { this.task = task; this.executor = executor; }
}
