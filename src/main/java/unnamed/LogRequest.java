package unnamed;

/** A batch of event-log requests as the transport sends them; BatchedLogRequest is the value type. */
public abstract class LogRequest {
}
