package unnamed;

/**
 * Callbacks for a OfflineResult operation: debug and error messages plus the final result.
 */
public interface StatusListener {
    void debug(String message);

    void error(String message);

    void onResult(OfflineResult result);
}
