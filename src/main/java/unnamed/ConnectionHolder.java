package unnamed;

/**
 * Holds one RenderContext reference, fixed at construction.
 */
public final class ConnectionHolder {
    public final RenderContext connection;

    public ConnectionHolder(RenderContext connection) {
        this.connection = connection;
    }
}
