package unnamed;

/**
 * A listener of a view that may ignore every event; EmptyListener is the one that does.
 */
public interface ViewListener {
}
