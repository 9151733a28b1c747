package unnamed;

/** One event-log request of a batch; LogRequest2 is the value type. */
public abstract class LogRequestBase {
}
