package unnamed;

/** Hears that an option was restored: a null error on success. */
public interface RestoreCallback {
    void onDone(String error);
}
