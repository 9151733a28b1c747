/*
 * Lazily builds one shared TaskRunner with double-checked locking on the class; instance is
 * volatile, so other threads only ever see it fully constructed.
 */
package unnamed;

import java.util.concurrent.Executors;

public final class TaskRunner extends CacheState {
    public static volatile TaskRunner instance;
    public final Object lock;

    public TaskRunner(int mode) {
        super();
        switch (mode) {
            case 1:
                this.lock = new Object();
                Executors.newFixedThreadPool(4,
                        new WorkerThreadFactory(0));
                break;

            default:
                // Any mode other than 1 builds a nested mode-1 runner and uses it as the lock
                // object, so the constructor recurses exactly one level.
                this.lock = new TaskRunner(1);
        }
    }

    public static TaskRunner getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (TaskRunner.class) {
                if (instance == null) {
                    instance = new TaskRunner(0);
                }
            }
            return instance;
        }
    }
}
