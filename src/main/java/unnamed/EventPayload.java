package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Where logged events are uploaded: the endpoint's name and an optional suffix, which the
 * transport packs into its context's extras. Events go out encoded as proto or as JSON.
 */
public final class EventPayload {
    public static final Set ENCODINGS = Collections.unmodifiableSet(new HashSet(Arrays.asList(
            new NamedEncoding("proto"), new NamedEncoding("json"))));
    public static final EventPayload DEFAULT = new EventPayload("https://events.example/log/batch", null);

    public final String name;
    public final String suffix;

    public EventPayload(String name, String suffix) {
        this.name = name;
        this.suffix = suffix;
    }
}
