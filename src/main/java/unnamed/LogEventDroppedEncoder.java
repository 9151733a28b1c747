/*
 * Writes a dropped-events record as two fields, a long count and a reason object, each described
 * by a FieldDescriptor2 carrying a Protobuf annotation with its tag.
 */
package unnamed;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

/**
 * Encoder for LogEventDropped: {eventsDroppedCount, reason}.
 */
public final class LogEventDroppedEncoder implements DataSource {
    public static final LogEventDroppedEncoder INSTANCE = new LogEventDroppedEncoder();
    public static final FieldDescriptor2 EVENTS_DROPPED_COUNT;
    public static final FieldDescriptor2 REASON;

    static {
        // The count field gets tag 1 and reason gets tag 3; each annotation map is copied and
        // wrapped as unmodifiable.
        ServiceResponse builder1 = ServiceResponse.defaultInstance();
        builder1.code = 1;
        ProtobufAnnotation annotation1 = builder1.buildResult();
        HashMap map1 = new HashMap();
        map1.put(Protobuf.class, annotation1);
        EVENTS_DROPPED_COUNT = new FieldDescriptor2("eventsDroppedCount", Collections.unmodifiableMap(new HashMap(map1)));
        ServiceResponse builder2 = ServiceResponse.defaultInstance();
        builder2.code = 3;
        ProtobufAnnotation annotation2 = builder2.buildResult();
        HashMap map2 = new HashMap();
        map2.put(Protobuf.class, annotation2);
        REASON = new FieldDescriptor2("reason", Collections.unmodifiableMap(new HashMap(map2)));
    }

    @Override
    public final void accept(Object o, Object o2) throws IOException {
        TimedEntry event = (TimedEntry) o;
        ValueWriter writer = (ValueWriter) o2;
        // The count written is the event's time field, and the reason is its value field.
        writer.writeLong(EVENTS_DROPPED_COUNT, event.time);
        writer.writeObject(REASON, event.value);
    }
}
