/*
 * Wraps a non-null failure cause. The shared fallback instance carries a StacklessException with a
 * fixed message.
 */
package unnamed;

public final class FailureHolder {
    public static final FailureHolder fallback = new FailureHolder(new StacklessException("Failure occurred while trying to finish a future."));
    public final Throwable cause;

    public FailureHolder(Throwable throwable) {
        if (throwable == null) {
            throw new NullPointerException();
        }
        this.cause = throwable;
    }
}
