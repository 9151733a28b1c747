package unnamed;

/** Hears that an option was switched off: a null error on success. */
public interface DoneCallback {
    void onDone(String error);
}
