package unnamed;

import android.os.Looper;

/**
 * The lifecycle state of one owner. Changes come on the main thread only; a registry that was
 * destroyed stays destroyed.
 */
public final class LifecycleRegistry {
    public LifecycleState state = LifecycleState.INITIALIZED;

    /** Throws unless called on the main thread; method names the caller in the message. */
    public void c(String method) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Method " + method + " must be called on the main thread");
        }
    }

    /** Moves to the given state. */
    public void d(LifecycleState next) {
        if (state == next) {
            return;
        }
        if (state == LifecycleState.INITIALIZED && next == LifecycleState.DESTROYED) {
            throw new IllegalStateException("no event down from INITIALIZED");
        }
        if (state != LifecycleState.DESTROYED) {
            state = next;
        }
    }
}
