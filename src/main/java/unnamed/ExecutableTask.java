package unnamed;

/**
 * A step run against the event store; returns its result or null.
 */
public interface ExecutableTask {
    Object execute2();
}
