package unnamed;

/**
 * A resource that the event runtime owns and releases when its component closes: the event
 * store's database.
 */
public interface ClosableResource {
    void close();
}
