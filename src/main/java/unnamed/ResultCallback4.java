package unnamed;

/**
 * Single-method callback that takes a CallbackResult, so a lambda fits.
 */
public interface ResultCallback4 {
    void onResult(CallbackResult result);
}
