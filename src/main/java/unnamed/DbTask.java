package unnamed;

/**
 * Work run against the event database, inside one transaction; returns its result.
 */
public interface DbTask {
    Object execute();
}
