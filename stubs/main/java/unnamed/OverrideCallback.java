/*
 * Stand-in for the Play Billing library's callback on the license tester's billing override
 * (the library is not on Maven Central): TaskRunnable2 kind 0 hands it the override once the
 * override future is done. The stand-in client k2 binds no override service and never makes one.
 */
package unnamed;

public final class OverrideCallback {
    /** The client (k2) that records the call's result. */
    public Object logger;
    /** The call the override applies to. */
    public int operation;
    /** The call's listener, a ResultDispatcher. */
    public Object listener;
    /** Runs the call itself when no override is set (a Runnable). */
    public Object onNoOverride;

    /** Without an override value the call runs as it would with none set. */
    public void onFailure(Throwable failure) {
        ((Runnable) onNoOverride).run();
    }
}
