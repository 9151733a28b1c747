/*
 * Creates threads from the default factory and names them "PlayBillingLibrary-1", "-2" and so on.
 * The atomic counter gives concurrent calls distinct numbers.
 */
package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class PlayBillingThreadFactory implements ThreadFactory {
    public final ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();
    public final AtomicInteger threadCount = new AtomicInteger(1);

    /**
     * The billing client argument is not kept.
     */
    public PlayBillingThreadFactory(k2 billingClient) {
    }

    public final Thread newThread(Runnable runnable) {
        Thread thread = this.defaultThreadFactory.newThread(runnable);
        StringBuilder sb = new StringBuilder("PlayBillingLibrary-");
        sb.append(this.threadCount.getAndIncrement());
        thread.setName(sb.toString());
        return thread;
    }
}
