package unnamed;

/** The network an event was logged on; NetworkRecordImpl is the value type. */
public abstract class NetworkRecord {
}
