package unnamed;

/** Takes per-class adapters for an encoder; returns itself so calls chain. */
public interface ActivityHelper {
    ActivityHelper registerAdapter(Class forClass, DataSource adapter);
}
