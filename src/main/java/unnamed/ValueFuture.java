package unnamed;

public final class ValueFuture extends FutureState {

    /**
     * Completes this future with the null sentinel; the argument is not stored.
     */
    public final boolean setValue(Object value) {
        // Succeeds only from the unset state, so a second completion returns false.
        if (FutureState.helper.compareAndSetValue(this, null, FutureState.NULL)) {
            FutureState.complete(this);
            return true;
        }
        return false;
    }
}
