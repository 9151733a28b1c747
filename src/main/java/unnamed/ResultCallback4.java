package unnamed;

/**
 * Single-method callback that takes a Response, so a lambda fits.
 */
public interface ResultCallback4 {
    void onResult(Response result);
}
