package unnamed;

/** Told when a fresh GPS speed sample has been stored in its FreshValue. */
public interface SpeedCallback {
    void onSpeed();
}
