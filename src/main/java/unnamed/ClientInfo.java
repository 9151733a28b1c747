package unnamed;

/**
 * Who sends a log request: the kind of client and its details.
 */
public abstract class ClientInfo {
}
