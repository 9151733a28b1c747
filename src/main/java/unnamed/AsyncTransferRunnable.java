/*
 * Copies a source future's resolved value into an owning future. The value is written only while
 * the owner still holds this runnable as its placeholder, so a later result or a cancellation is
 * left alone.
 */
package unnamed;

public final class AsyncTransferRunnable implements Runnable {
    public final FutureState owner;
    public final ExecutableFuture task;

    public AsyncTransferRunnable(FutureState completableFuture, ExecutableFuture executableFuture) {
        this.owner = completableFuture;
        this.task = executableFuture;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.owner.value != this) {
            return;
        }
        ExecutableFuture executableFuture = this.task;
        FutureState completableFuture = this.owner;
        Object obj = FutureState.resolveValue(executableFuture);
        LapStorage casHelper = FutureState.helper;
        // The compare-and-set lets only one writer replace the placeholder, so complete runs at
        // most once per transfer.
        if (casHelper.compareAndSetValue(completableFuture, this, obj)) {
            FutureState.complete(this.owner);
        }
    }
}
