/*
 * Wraps a CompleterStringAdapter future and links it to a FutureOwner held through a weak
 * reference. Reads, listener registration and completion all go to the delegate. A successful
 * cancel also clears the owner's input future, timeout task and timeout future, if the owner has
 * not been collected.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class FutureWrapper implements ExecutableFuture {
  public final CompleterStringAdapter delegate;
  public final WeakReference ownerRef;
  public FutureWrapper(FutureOwner owner) {
    delegate = new CompleterStringAdapter(this);
    ownerRef = new WeakReference(owner);
  }
    @Override public final void execute(Runnable runnable, Executor executor) {
        delegate.execute(runnable, executor);
    }
    public final void setException(Throwable throwable) {
        FailedFutureHolder failed = new FailedFutureHolder(throwable);
        // Only the first completion counts: the compare-and-set succeeds only while the value is
        // still null, and only then are waiters released.
        if (FutureState.helper.compareAndSetValue(delegate, null, failed)) {
            FutureState.complete(delegate);
        }
    }
    @Override public final boolean cancel(boolean bl) {
      // The owner is read before cancelling; once it has been collected, only the delegate is
      // cancelled.
      FutureOwner owner = (FutureOwner)ownerRef.get();
      boolean cancelled = delegate.cancel(bl);
      if (cancelled && owner != null) {
        owner.inputFuture = null;
        owner.timeoutTask = null;
        owner.timeoutFuture.set(null);
      }
      return cancelled;
    }
    @Override public final Object get() throws InterruptedException, java.util.concurrent.ExecutionException {
        return delegate.get();
    }
    @Override public final boolean isCancelled() {
        // Cancelled means the stored value is a CancellationHolder; a failure stored by
        // setException does not count.
        return delegate.value instanceof CancellationHolder;
    }
    @Override public final boolean isDone() {
        return delegate.isDone();
    }
    @Override public final String toString() {
        return delegate.toString();
    }
    @Override public final Object get(long l, TimeUnit timeUnit) throws InterruptedException, java.util.concurrent.ExecutionException, TimeoutException {
        return delegate.get(l, timeUnit);
    }
}
