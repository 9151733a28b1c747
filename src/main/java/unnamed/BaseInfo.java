package unnamed;

/**
 * Details of the client that sends a log request, for one kind of client.
 */
public abstract class BaseInfo {
}
