package unnamed;

/** Hears that a step finished: a null error on success, else the reason it failed. */
public interface CompletionCallback {
    void onComplete(String error);
}
