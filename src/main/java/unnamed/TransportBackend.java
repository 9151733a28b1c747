package unnamed;

import java.util.List;

/**
 * A destination that events are uploaded to. Before an event is stored for upload, its backend
 * may add what it needs to it; the uploader sends it each stored batch with its context's extras.
 */
public interface TransportBackend {
    EventInternal decorate(EventInternal event);

    BackendResponse send(List<EventInternal> events, byte[] extras);
}
