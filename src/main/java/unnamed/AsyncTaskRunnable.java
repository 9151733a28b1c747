/*
 * Runs one of several billing and setup callbacks chosen by kind, casting owner and payload to
 * whatever types that branch expects. Kinds 0 to 7 each end in their own return, so only other
 * values reach the shared tail that passes a task's result to a dispatcher's listener. The timeout
 * branches record a timeout outcome on the connection before answering their callback with the
 * shared async-timeout response. The failure and result paths both call the listener while holding
 * the dispatcher's lock.
 */
package unnamed;

import java.util.concurrent.Future;

/**
 * Runnable dispatcher; {@code kind} selects what runs:
 * 0 = deliver a check result to the current setup run,
 * 1, 3, 5 = report an async billing timeout,
 * 2 = notify the registered listener,
 * 4 = cancel a future that takes too long,
 * 6 = notify the billing setup listener,
 * 7 = deliver a task failure, any other value = deliver a task result.
 */
public final class AsyncTaskRunnable implements Runnable {
    /** Discriminator for which dispatch path to take. */
    public final int kind;
    /** First payload. */
    public final Object owner;
    /** Second payload. */
    public final Object payload;

    /**
     * Stores the arguments in declared order; the four-argument constructor below crosses owner
     * and payload.
     */
    public AsyncTaskRunnable(int kind, Object owner, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {

                BackgroundTask3 h = (BackgroundTask3) this.owner;
                SetupRun setupRun = (SetupRun) h.extra;
                // Drops the result when the run it belongs to, identified by h.code, is no longer
                // the current one.
                if (!SetupRun.isCurrent(setupRun, h.code)) return;
                // A changed ECU turns the result into a lost-link notice instead of handing it to
                // the callback.
                if (setupRun.isEcuChanged()) setupRun.onLinkLost();
                else {
                    ((ResultCallback) h.host).onResult((CheckResult) this.payload);
                }
                return; }
            case 1: {

                k2 conn = (k2) this.payload;
                CallbackHub cb = (CallbackHub) this.owner;
                UpdateStatus x = UpdateStatus.EXECUTE_ASYNC_TIMEOUT;
                ApiResponse r = BillingResults.asyncTimeout;
                // Records the timeout with code 9 before the callback gets the empty result; case
                // 3 uses 3 and case 5 uses 7 in the same way.
                conn.recordResult(9, r, x);
                ReadOnlyListIterator arg = ImmutableList.EMPTY;
                cb.startRun(r, ImmutableList.EMPTY_LIST);
                return; }
            case 2: {

                k2 conn = (k2) this.payload;
                ApiResponse br = (ApiResponse) this.owner;
                MultiTask cl = (MultiTask) conn.listeners.listener;
                // Without a listener the response is only logged as a warning; with one, a
                // follow-up task carrying the response is posted to the main thread.
                if (cl != null) {
                    ((MultiTask) conn.listeners.listener).getClass();
                    BillingHelper.runOnMain(new BackgroundTask7(20, br, null, false));
                } else {
                    BillingCodes.warn("BillingClient", "No valid listener is set in BroadcastManager");
                }
                return; }
            case 3: {

                k2 conn = (k2) this.payload;
                CallbackHub cb = (CallbackHub) this.owner;
                UpdateStatus x = UpdateStatus.EXECUTE_ASYNC_TIMEOUT;
                ApiResponse r = BillingResults.asyncTimeout;
                conn.recordResult(3, r, x);
                cb.enqueue(r);
                return; }
            case 4: {

                Future<?> sub = (Future<?>) this.payload;
                // A task that has already finished or been cancelled needs nothing, so the
                // callback is not run either.
                if (sub.isDone() || sub.isCancelled()) return;
                Runnable cbRun = (Runnable) this.owner;
                // Passing true lets the running task be interrupted; the optional callback runs
                // only after the cancel and the warning.
                sub.cancel(true);
                BillingCodes.warn("BillingClient", "Async task is taking too long, cancel it!");
                if (cbRun != null) cbRun.run();
                return; }
            case 5: {

                k2 conn = (k2) this.payload;
                MultiCallback cb = (MultiCallback) this.owner;
                UpdateStatus x = UpdateStatus.EXECUTE_ASYNC_TIMEOUT;
                ApiResponse r = BillingResults.asyncTimeout;
                conn.recordResult(7, r, x);
                ReadOnlyListIterator arg = ImmutableList.EMPTY;
                cb.dispatch(r, new CallbackHub(3, ImmutableList.EMPTY_LIST));
                return; }
            case 6: {

                BillingEventLogger nv = (BillingEventLogger) this.payload;
                ApiResponse r = (ApiResponse) this.owner;
                // Any throwable from the listener is logged here so it does not escape run().
                try {
                    ((k2) nv.delegate).pendingListener.onBillingSetupFinished(r);
                } catch (Throwable t) {
                    BillingCodes.error("BillingClient", "Exception calling onBillingSetupFinished.", t);
                }
                return; }
            case 7: {

                deliverFailure(); return; }
        }
        // Kinds outside 0 to 7 land here and pass the task's result to the listener under the
        // dispatcher's lock.
        synchronized (((CallbackDispatcher) this.owner).lock) {
            ((Callback2) ((CallbackDispatcher) this.owner).listener).accept(((Task2) this.payload).getResult());
        }
    }


    /**
     * The flag is not stored, and the second argument becomes payload while the third becomes
     * owner.
     */
    public AsyncTaskRunnable(int kind, Object owner, Object payload, boolean flag) {
        this.kind = kind;
        this.payload = owner;
        this.owner = payload;
    }

    private final void deliverFailure() {
        synchronized (((CallbackDispatcher) this.owner).lock) {
            ErrorCallback onFailureListener = (ErrorCallback) ((CallbackDispatcher) this.owner).listener;
            Exception exception = ((Task2) this.payload).getException();
            // A failed task without an exception raises NullPointerException inside the lock;
            // leaving the synchronized block still releases it.
            if (exception == null) {
                throw new NullPointerException("null reference");
            } else {
                onFailureListener.onError(exception);
            }
        }
    }
}
