package unnamed;

import java.util.concurrent.LinkedBlockingDeque;

// Deque that drops its oldest entry when full instead of rejecting new ones
public final class BoundedRunnableQueue extends LinkedBlockingDeque {
    public BoundedRunnableQueue(int capacity) {
        super(capacity);
    }

    /**
     * New tasks go to the head and evictions come from the tail. This offer never rejects and
     * always returns true.
     */
    @Override public final boolean offer(Object e) {
        Runnable loadTask = (Runnable) e;
        while (!offerFirst(loadTask)) {
            // Queue full: remove the oldest entry from the tail, drop it from
            // the cache, decrement the cache size and mark the cache as trimmed
            Runnable rejected = (Runnable) pollLast();
            // An evicted tile task is also removed from its cache, so that tile is not counted as
            // loaded.
            if (rejected instanceof TileLoadTask) {
                TileLoadTask task = (TileLoadTask) rejected;
                TileCache cache = task.cache;
                cache.inFlight.remove(task.key);
                cache.activeCount.decrementAndGet();
                cache.exhausted = true;
            }
        }
        return true;
    }
}
