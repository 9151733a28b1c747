package unnamed;

/**
 * Receives the outcome of one ECU request: the reply bytes, or an error text.
 */
public interface BaseListener2 {
    void onData(byte[] data);

    void onError(String message);
}
