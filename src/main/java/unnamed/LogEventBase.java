package unnamed;

/** One logged event of a request; LogEvent is the value type. */
public abstract class LogEventBase {
}
