package unnamed;

/**
 * Holds one Dashboard reference, fixed at construction.
 */
public final class ConnectionHolder {
    public final Dashboard connection;

    public ConnectionHolder(Dashboard connection) {
        this.connection = connection;
    }
}
