package unnamed;

/** Told once when a queued table write ends: null on success, else the text to show. */
public interface Receiver {
    void onResult(String message);
}
