/*
 * Carries a cancelled flag and an optional Throwable cause, with two shared instances for the
 * plain cancelled and not-cancelled cases. When FutureState.skipSharedInstances is set, both
 * shared fields stay null and callers must build their own.
 */
package unnamed;

// Holds a cancellation flag and an optional cause
public final class CancellableResult {
    public static CancellableResult notCancelledResult;
    public static CancellableResult cancelledResult;

    public final Throwable value;

    public final boolean cancelled;

    public CancellableResult(boolean cancelled, Throwable value) {
        this.cancelled = cancelled;
        this.value = value;
    }

    static {
        if (!FutureState.skipSharedInstances) {
            notCancelledResult = new CancellableResult(false, null);
            cancelledResult = new CancellableResult(true, null);
        } else {
            notCancelledResult = null;
            cancelledResult = null;
        }
    }
}
