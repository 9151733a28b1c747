package unnamed;

/**
 * The completing side of a future handed out for a callback: set completes it once. The tag
 * names the operation while it is pending; after completion the references are dropped.
 */
public final class FutureOwner {
    public Object tag;
    public Object inputFuture;
    public FutureWrapper timeoutTask;
    public ValueFuture timeoutFuture = new ValueFuture();

    /** Completes the future with value; false if it was already done or given up. */
    public boolean set(Object value) {
        FutureWrapper future = timeoutTask;
        boolean done = future != null && future.delegate.set(value);
        if (done) {
            tag = null;
            inputFuture = null;
            timeoutTask = null;
            timeoutFuture = null;
        }
        return done;
    }
}
