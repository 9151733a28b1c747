/*
 * Holds a cancellation cause. Two shared instances are built once at class load, unless
 * FutureState.skipSharedInstances is set, in which case both stay null.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class CancellationHolder {
    public final Throwable cause;
    public static CancellationHolder CANCELLED;
    public static CancellationHolder CANCELLED_FALLBACK;

    static {
        if (FutureState.skipSharedInstances) {
            CANCELLED = null;
            CANCELLED_FALLBACK = null;
        } else {
            // These are two separate objects, so code can tell them apart by reference even though
            // both carry a null cause.
            CANCELLED = new CancellationHolder(null);
            CANCELLED_FALLBACK = new CancellationHolder(null);
        }
    }

    public CancellationHolder(CancellationException exception) {
        this.cause = exception;
    }
}
