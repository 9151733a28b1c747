package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class UpdaterHelper extends i30 {
    public final AtomicReferenceFieldUpdater threadUpdater;
    public final AtomicReferenceFieldUpdater nextUpdater;
    public final AtomicReferenceFieldUpdater itemUpdater;
    public final AtomicReferenceFieldUpdater listenerUpdater;
    public final AtomicReferenceFieldUpdater valueUpdater;

    public UpdaterHelper(AtomicReferenceFieldUpdater threadUpdater, AtomicReferenceFieldUpdater nextUpdater, AtomicReferenceFieldUpdater itemUpdater, AtomicReferenceFieldUpdater listenerUpdater, AtomicReferenceFieldUpdater valueUpdater) {
        this.threadUpdater = threadUpdater;
        this.nextUpdater = nextUpdater;
        this.itemUpdater = itemUpdater;
        this.listenerUpdater = listenerUpdater;
        this.valueUpdater = valueUpdater;
    }

    @Override
    public final void B(WaitNode waitNode, WaitNode next) {
        this.nextUpdater.lazySet(waitNode, next);
    }

    @Override
    public final void C(WaitNode waitNode, Thread thread) {
        this.threadUpdater.lazySet(waitNode, thread);
    }

    @Override
    public final boolean D(FutureState futureState, CallbackNode expectation, CallbackNode update) {
        return DashPrefs.compareAndSetOrRetry(this.listenerUpdater, futureState, expectation, update);
    }

    @Override
    public final boolean E(FutureState futureState, Object expectation, Object update) {
        return DashPrefs.compareAndSetOrRetry(this.valueUpdater, futureState, expectation, update);
    }

    @Override
    public final boolean F(FutureState futureState, WaitNode expectation, WaitNode update) {
        return DashPrefs.compareAndSetOrRetry(this.itemUpdater, futureState, expectation, update);
    }
}
