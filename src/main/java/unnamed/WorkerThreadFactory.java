/*
 * Creates threads in one of two styles chosen by kind: plain threads named with a counter from 0,
 * or daemon threads named with a counter from 1 that run the task wrapped in a GuardedRunnable.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class WorkerThreadFactory implements ThreadFactory {
    public final int kind;
    public final AtomicInteger counter;

    public WorkerThreadFactory(int kind) {
        this.kind = kind;
        // Both branches start the counter at 0; the two naming schemes differ only in how
        // newThread advances it.
        switch (kind) {
            case 1:
                this.counter = new AtomicInteger();
                break;
            default:
                this.counter = new AtomicInteger(0);
                break;
        }
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        int kind = this.kind;
        AtomicInteger counter = this.counter;
        switch (kind) {
            case 0:
                Thread thread = new Thread(runnable);
                // getAndIncrement makes the names arch_disk_io_0, arch_disk_io_1 and so on.
                thread.setName("arch_disk_io_" + counter.getAndIncrement());
                return thread;
            default:
                // incrementAndGet makes the names tiles-1, tiles-2 and so on; as daemons, these
                // threads do not keep the JVM alive.
                Thread daemonThread = new Thread(new GuardedRunnable(2, runnable), "tiles-" + counter.incrementAndGet());
                daemonThread.setDaemon(true);
                return daemonThread;
        }
    }
}
