package unnamed;

import java.util.concurrent.Executor;

/**
 * The event transport's executor (MultiTask kind 1): runs each task on the wrapped executor inside
 * GuardedRunnable mode 1, so a task that fails is logged instead of thrown.
 */
public final class ExecutorWrapper implements Executor {
    public final Executor executor;

    public ExecutorWrapper(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(new GuardedRunnable(1, command));
    }
}
