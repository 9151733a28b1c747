/*
 * Implements LapStorage's atomic field operations on FutureState and WaiterNode objects through
 * five AtomicReferenceFieldUpdater instances given to the constructor. Waiter and listener lists
 * are taken with getAndSet, and node links and owner threads are stored with lazySet. The three
 * compare-and-set methods pass their updater to TuneUtils.compareAndSetLoop and return its result.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class UpdaterHelper extends LapStorage {
    public final AtomicReferenceFieldUpdater threadUpdater;
    public final AtomicReferenceFieldUpdater nextUpdater;
    public final AtomicReferenceFieldUpdater itemUpdater;
    public final AtomicReferenceFieldUpdater listenerUpdater;
    public final AtomicReferenceFieldUpdater valueUpdater;

    /**
     * Stored without checks, so an updater for the wrong field fails only when the method using it
     * runs.
     */
    public UpdaterHelper(AtomicReferenceFieldUpdater threadUpdater, AtomicReferenceFieldUpdater nextUpdater, AtomicReferenceFieldUpdater itemUpdater, AtomicReferenceFieldUpdater listenerUpdater, AtomicReferenceFieldUpdater valueUpdater) {
        this.threadUpdater = threadUpdater;
        this.nextUpdater = nextUpdater;
        this.itemUpdater = itemUpdater;
        this.listenerUpdater = listenerUpdater;
        this.valueUpdater = valueUpdater;
    }

    /** Takes the listeners out of the future, leaving EMPTY; returns what was there. */
    @Override
    public final PendingCallback createRootNode(FutureState future) {
        return (PendingCallback) this.listenerUpdater.getAndSet(future, PendingCallback.EMPTY);
    }

    /** Takes the waiters out of the future, leaving SENTINEL; returns what was there. */
    @Override
    public final WaiterNode createLeafNode(FutureState future) {
        return (WaiterNode) this.itemUpdater.getAndSet(future, WaiterNode.SENTINEL);
    }

    @Override
    public final void linkNodes(WaiterNode waitNode, WaiterNode next) {
        // lazySet keeps this write ordered after earlier ones, but other threads may see it later
        // than they would a volatile write.
        this.nextUpdater.lazySet(waitNode, next);
    }

    @Override
    public final void setNodeOwner(WaiterNode waitNode, Thread thread) {
        this.threadUpdater.lazySet(waitNode, thread);
    }

    @Override
    public final boolean replaceChild(FutureState futureState, PendingCallback expectation, PendingCallback update) {
        // Same pattern for listeners, value and waiters: the boolean from compareAndSetLoop is
        // returned unchanged.
        return TuneUtils.compareAndSetLoop(this.listenerUpdater, futureState, expectation, update);
    }

    @Override
    public final boolean compareAndSetValue(FutureState futureState, Object expectation, Object update) {
        return TuneUtils.compareAndSetLoop(this.valueUpdater, futureState, expectation, update);
    }

    @Override
    public final boolean compareAndSetNode(FutureState futureState, WaiterNode expectation, WaiterNode update) {
        return TuneUtils.compareAndSetLoop(this.itemUpdater, futureState, expectation, update);
    }
}
