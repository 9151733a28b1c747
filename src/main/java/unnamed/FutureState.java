/*
 * Holds a one-shot outcome that any thread may set, fail or cancel, while other threads block in
 * get or register listeners. Each transition is a compare-and-set of value to a terminal object;
 * the thread that wins calls complete, which unparks queued waiters and then runs the queued
 * listeners. Readers go through report, which turns the stored holder back into a result or a
 * thrown exception. Subclasses may override pendingToString for status text and afterDone for work
 * at completion.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.concurrent.locks.LockSupport;

/**
 * A future completed from outside, once: value is null while pending, an AsyncTransferRunnable
 * while it waits for another future, then the result, a FailureHolder or a CancellableResult.
 * Waiting threads queue in waiters, listeners in listeners; both are swapped out and served
 * when the future completes. All field changes go through the shared helper.
 */
public abstract class FutureState implements ExecutableFuture {
    /** Whether each cancellation records its own cause; if so the shared results are not made. */
    public static final boolean skipSharedInstances = Boolean.getBoolean("dashforge.futures.cancellation_cause");
    /**
     * Chosen once at class load and shared by every instance; each compare-and-set on value,
     * listeners and waiters goes through it.
     */
    public static final LapStorage helper = newHelper();
    /**
     * Stands in for a null result, so that a null value can keep meaning pending; report maps it
     * back to null.
     */
    public static final Object NULL = new Object();

    /**
     * Each method reads this once into a local, so its checks and its use see the same object.
     */
    public volatile Object value;
    /**
     * Newest listener first. execute treats PendingCallback.EMPTY as a closed list and runs new
     * listeners at once.
     */
    public volatile PendingCallback listeners;
    public volatile WaiterNode waiters;
    /** For a future with a timeout (TaskDispatcher kind 17): the input future and its timer. */
    public ExecutableFuture future;
    public java.util.concurrent.Delayed timeout;

    /** Field updaters where the runtime allows them, else updates under the future's lock. */
    public static LapStorage newHelper() {
        // If building the field updaters throws at runtime, the lock-based helper is used instead.
        try {
            return new UpdaterHelper(
                    AtomicReferenceFieldUpdater.newUpdater(WaiterNode.class, Thread.class, "waiter"),
                    AtomicReferenceFieldUpdater.newUpdater(WaiterNode.class, WaiterNode.class, "next"),
                    AtomicReferenceFieldUpdater.newUpdater(FutureState.class, WaiterNode.class, "waiters"),
                    AtomicReferenceFieldUpdater.newUpdater(FutureState.class, PendingCallback.class, "listeners"),
                    AtomicReferenceFieldUpdater.newUpdater(FutureState.class, Object.class, "value"));
        } catch (RuntimeException | Error e) {
            return new SynchronizedAtomicHelper();
        }
    }

    /** What the future is waiting for, for toString; null when there is nothing to add. */
    public String pendingToString() {
        return null;
    }

    /** Runs once, after the future completed and its waiters were released. */
    public void afterDone() {
    }

    /**
     * Only the first completion wins, because the CAS expects null. For example, set(null) stores
     * NULL, and a later set(5) finds NULL and returns false.
     */
    public boolean set(Object result) {
        if (helper.compareAndSetValue(this, null, result == null ? NULL : result)) {
            complete(this);
            return true;
        }
        return false;
    }

    /**
     * The cause is wrapped so that report can rethrow it as an ExecutionException; the same
     * once-only rule applies as for set.
     */
    public boolean setException(Throwable failure) {
        if (helper.compareAndSetValue(this, null, new FailureHolder(failure))) {
            complete(this);
            return true;
        }
        return false;
    }

    /** The failure this future ended with, read without waiting; null if none (yet). */
    public final Throwable failureOrNull() {
        // One volatile read with no blocking; a successful, cancelled or pending future gives
        // null.
        Object local = value;
        return local instanceof FailureHolder ? ((FailureHolder) local).cause : null;
    }

    @Override
    public boolean isDone() {
        Object local = value;
        // An AsyncTransferRunnable means the future is bound to another future but has no outcome
        // yet, so it counts as not done.
        return local != null && !(local instanceof AsyncTransferRunnable);
    }

    @Override
    public boolean isCancelled() {
        Object local = value;
        return local instanceof CancellableResult || local instanceof CancellationHolder;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        Object local = value;
        // The future already has an outcome, so cancel returns false.
        if (local != null && !(local instanceof AsyncTransferRunnable)) {
            return false;
        }
        // When the system property is set, each call gets a fresh CancellationException with its
        // own stack; otherwise one of two shared results is reused, chosen by
        // mayInterruptIfRunning.
        CancellableResult cancelled = skipSharedInstances
                ? new CancellableResult(mayInterruptIfRunning, new CancellationException("Future.cancel() was called."))
                : (mayInterruptIfRunning ? CancellableResult.cancelledResult : CancellableResult.notCancelledResult);
        // Retries while other threads change value in between. A value that became an outcome
        // makes cancel return false; a null or transferring value is overwritten.
        while (!helper.compareAndSetValue(this, local, cancelled)) {
            local = value;
            if (local != null && !(local instanceof AsyncTransferRunnable)) {
                return false;
            }
        }
        complete(this);
        // local is the value the winning CAS replaced. If it was a transfer, the future it waited
        // on is cancelled too, after this one's waiters and listeners were served.
        if (local instanceof AsyncTransferRunnable) {
            ((AsyncTransferRunnable) local).task.cancel(mayInterruptIfRunning);
        }
        return true;
    }

    @Override
    public void execute(Runnable listener, Executor executor) {
        if (!isDone()) {
            PendingCallback previous = listeners;
            // EMPTY means complete already drained the list, so the listener skips the queue and
            // runs below.
            if (previous != PendingCallback.EMPTY) {
                // The node is pushed on the head with a CAS. After a lost race, next is re-pointed
                // at the new head and the push is retried until it succeeds or the list closes.
                PendingCallback node = new PendingCallback(listener, executor);
                do {
                    node.next = previous;
                    if (helper.replaceChild(this, previous, node)) {
                        return;
                    }
                    previous = listeners;
                } while (previous != PendingCallback.EMPTY);
            }
        }
        // Reached when the future is done or the list is closed: the listener is handed to its
        // executor immediately.
        runListener(listener, executor);
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        // The interrupt status is checked and cleared before any waiting.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        Object local = value;
        if (local != null && !(local instanceof AsyncTransferRunnable)) {
            return report(local);
        }
        WaiterNode oldHead = waiters;
        // SENTINEL means complete has already released the queue, so the value is read directly.
        if (oldHead != WaiterNode.SENTINEL) {
            WaiterNode node = new WaiterNode();
            do {
                // next is linked to the current head before the CAS, so a CAS that succeeds
                // publishes a complete list.
                helper.linkNodes(node, oldHead);
                if (helper.compareAndSetNode(this, oldHead, node)) {
                    while (true) {
                        // park may return spuriously or because complete unparked it; the loop
                        // rechecks value each time.
                        LockSupport.park(this);
                        if (Thread.interrupted()) {
                            // An interrupted waiter unlinks itself before throwing, so the queue
                            // keeps only live waiters.
                            removeWaiter(node);
                            throw new InterruptedException();
                        }
                        local = value;
                        if (local != null && !(local instanceof AsyncTransferRunnable)) {
                            return report(local);
                        }
                    }
                }
                oldHead = waiters;
            } while (oldHead != WaiterNode.SENTINEL);
        }
        return report(value);
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The deadline is fixed once at the start, so retries do not extend the wait. For example,
        // a 3-second timeout gives a deadline of now plus 3,000,000,000 ns.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (true) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            Object local = value;
            if (local != null && !(local instanceof AsyncTransferRunnable)) {
                return report(local);
            }
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                throw new TimeoutException("Waited " + timeout + " " + unit.toString().toLowerCase() + " for " + this);
            }
            // Each round enqueues a fresh node, parks for at most one second (the smaller of
            // remaining and 1e9 ns), then rechecks the interrupt, value and deadline. A lost CAS
            // loops without parking.
            WaiterNode node = new WaiterNode();
            WaiterNode oldHead = waiters;
            if (oldHead == WaiterNode.SENTINEL) {
                return report(value);
            }
            helper.linkNodes(node, oldHead);
            if (helper.compareAndSetNode(this, oldHead, node)) {
                LockSupport.parkNanos(this, Math.min(remaining, 1_000_000_000L));
                // The node is removed whether the thread was woken, timed out or returned
                // spuriously; the next round enqueues again.
                removeWaiter(node);
            }
        }
    }

    /** Unlinks a waiter that stopped waiting; the others stay queued. */
    public final void removeWaiter(WaiterNode node) {
        // Clearing the thread marks the node dead. The scan below drops every node whose waiter is
        // null, not only this one.
        helper.setNodeOwner(node, null);
        while (true) {
            WaiterNode previous = null;
            WaiterNode current = waiters;
            if (current == WaiterNode.SENTINEL) {
                return;
            }
            boolean retry = false;
            while (current != null) {
                WaiterNode next = current.next;
                if (current.waiter != null) {
                    previous = current;
                } else if (previous != null) {
                    // Splices out a dead node. If previous died meanwhile, the splice may be lost,
                    // so the scan restarts from the head.
                    previous.next = next;
                    if (previous.waiter == null) {
                        retry = true;
                        break;
                    }
                } else if (!helper.compareAndSetNode(this, current, next)) {
                    retry = true;
                    break;
                }
                current = next;
            }
            if (!retry) {
                return;
            }
        }
    }

    /** The stored value as get() gives it: the result, or the failure or cancellation thrown. */
    public static Object report(Object stored) throws ExecutionException {
        // Checked in this order. The cancellation's stored value or cause becomes the cause of the
        // thrown CancellationException.
        if (stored instanceof CancellableResult) {
            CancellationException e = new CancellationException("Task was cancelled.");
            e.initCause(((CancellableResult) stored).value);
            throw e;
        }
        if (stored instanceof CancellationHolder) {
            CancellationException e = new CancellationException("Task was cancelled.");
            e.initCause(((CancellationHolder) stored).cause);
            throw e;
        }
        if (stored instanceof FailureHolder) {
            throw new ExecutionException(((FailureHolder) stored).cause);
        }
        if (stored instanceof FailedFutureHolder) {
            throw new ExecutionException(((FailedFutureHolder) stored).cause);
        }
        return stored == NULL ? null : stored;
    }

    /** The value to store for a future that is done: its result, failure or cancellation. */
    public static Object resolveValue(ExecutableFuture future) {
        if (future instanceof FutureState) {
            Object stored = ((FutureState) future).value;
            // A CancellableResult with its cancelled flag set is replaced by the shared
            // notCancelledResult or, if that is null, by a new result with the flag false and the
            // same cause.
            if (stored instanceof CancellableResult && ((CancellableResult) stored).cancelled) {
                return CancellableResult.notCancelledResult != null ? CancellableResult.notCancelledResult
                        : new CancellableResult(false, ((CancellableResult) stored).value);
            }
            return stored;
        }
        // Any other future type is waited on and its outcome converted.
        return resolvedValue(future);
    }

    /** Waits for a done future without giving up on interrupts, and keeps what it ended with. */
    public static Object resolvedValue(java.util.concurrent.Future future) {
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    // An interrupt makes the loop call get again instead of returning, and the
                    // finally block re-asserts the interrupt. A null result becomes NULL.
                    Object result = future.get();
                    return result == null ? NULL : result;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } catch (ExecutionException e) {
            // Outcomes map onto the holders this class stores: an execution failure's cause goes
            // into a FailureHolder, a cancellation into a CancellableResult with the flag false,
            // and anything else thrown into a FailureHolder.
            return new FailureHolder(e.getCause());
        } catch (CancellationException e) {
            return new CancellableResult(false, e);
        } catch (Throwable t) {
            return new FailureHolder(t);
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Wakes every waiting thread, then runs the listeners in the order they were added. */
    public static void complete(FutureState future) {
        // Waiters are released first, so blocked get calls can return before any listener runs.
        for (WaiterNode node = helper.createLeafNode(future); node != null; node = node.next) {
            Thread thread = node.waiter;
            if (thread != null) {
                // Nulling waiter before unpark marks the node as served, so a later removeWaiter
                // treats it as dead.
                node.waiter = null;
                LockSupport.unpark(thread);
            }
        }
        future.afterDone();
        PendingCallback reversed = null;
        PendingCallback head = helper.createRootNode(future);
        // The list is held newest first, and reversing it in place runs listeners in the order
        // they were added. For example, adding A, B, C gives the stack C, B, A, which runs as A,
        // B, C.
        while (head != null) {
            PendingCallback next = head.next;
            head.next = reversed;
            reversed = head;
            head = next;
        }
        for (PendingCallback node = reversed; node != null; node = node.next) {
            if (node.task != null) {
                runListener(node.task, node.executor);
            }
        }
    }

    /**
     * A RuntimeException from the executor is logged rather than thrown, so one failing listener
     * does not stop complete from serving the rest.
     */
    public static void runListener(Runnable task, Executor executor) {
        try {
            executor.execute(task);
        } catch (RuntimeException e) {
            FileScanHelper.logError("FutureState", "RuntimeException while executing runnable " + task + " with executor " + executor, e);
        }
    }

    @Override
    public String toString() {
        // The status is CANCELLED, FAILURE, SUCCESS or PENDING; a pending future adds info from
        // pendingToString when it is non-empty.
        StringBuilder builder = new StringBuilder(super.toString()).append("[status=");
        if (isCancelled()) {
            builder.append("CANCELLED");
        } else if (isDone()) {
            Object local = value;
            // Either failure holder reports FAILURE; any other done value reports SUCCESS.
            builder.append(local instanceof FailureHolder || local instanceof FailedFutureHolder ? "FAILURE" : "SUCCESS");
        } else {
            String pending = pendingToString();
            builder.append("PENDING");
            if (pending != null && !pending.isEmpty()) {
                builder.append(", info=[").append(pending).append(']');
            }
        }
        return builder.append(']').toString();
    }
}
