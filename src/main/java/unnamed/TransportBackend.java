package unnamed;

/**
 * A destination that events are uploaded to. Before an event is stored for upload, its backend
 * may add what it needs to it.
 */
public interface TransportBackend {
    EventInternal decorate(EventInternal event);
}
