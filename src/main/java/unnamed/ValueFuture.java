package unnamed;

public final class ValueFuture extends BaseFuture {

    /**
     * Completes this future with the null sentinel; the argument is not stored.
     */
    public final boolean setValue(Object value) {
        // Succeeds only from the unset state, so a second completion returns false.
        if (BaseFuture.ATOMIC_HELPER.casValue(this, null, BaseFuture.NULL_SENTINEL)) {
            BaseFuture.complete(this);
            return true;
        }
        return false;
    }
}
