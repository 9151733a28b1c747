/*
 * Groups an executor, a backend cache, a cranking-settings holder and two dispatchers as fixed
 * public references for other code to read; nothing here runs or links them.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public final class TaskDependencies {
    /**
     * Records go under CctTransport's logger name, shared with that class.
     */
    public static final Logger logger = Logger.getLogger(CctTransport.class.getName());
    public final Executor executor;
    public final BackendCache store;
    /**
     * Filled from the constructor's workScheduler argument, and d from primaryTask.
     */
    public final CrankingSettingsHolder a;
    public final Dispatcher d;
    public final Dispatcher secondaryTask;

    /**
     * Only stores the five arguments unchanged. Nothing is started here.
     */
    public TaskDependencies(
            Executor executor,
            BackendCache dataStore,
            CrankingSettingsHolder workScheduler,
            Dispatcher primaryTask,
            Dispatcher secondaryTask) {
        this.executor = executor;
        this.store = dataStore;
        this.a = workScheduler;
        this.d = primaryTask;
        this.secondaryTask = secondaryTask;
    }
}
