/*
 * Serializes a `NamedList` as two fields: its name as "logSource" and its items as
 * "logEventDropped". Each field descriptor carries a `Protobuf` annotation built with code 1 and
 * code 2, and the static block creates both before the shared `INSTANCE` is used. `accept` writes
 * the fields through a `ValueWriter`, source first.
 */
package unnamed;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class LogEventEncoder implements DataSource {
    public static final FieldDescriptor2 logSourceKey;
    public static final FieldDescriptor2 logEventDroppedKey;
    public static final LogEventEncoder INSTANCE = new LogEventEncoder();

    static {
        ServiceResponse sourceBuilder = ServiceResponse.defaultInstance();
        sourceBuilder.code = 1;
        ProtobufAnnotation sourceProto = sourceBuilder.buildResult();
        Map sourceAnnotations = new HashMap();
        sourceAnnotations.put(Protobuf.class, sourceProto);
        // The annotation map is copied into an unmodifiable map, so the descriptor's annotations
        // cannot change after creation.
        FieldDescriptor2 sourceDescriptor = new FieldDescriptor2("logSource", Collections.unmodifiableMap(new HashMap(sourceAnnotations)));
        logSourceKey = sourceDescriptor;

        ServiceResponse eventDroppedBuilder = ServiceResponse.defaultInstance();
        eventDroppedBuilder.code = 2;
        ProtobufAnnotation eventDroppedProto = eventDroppedBuilder.buildResult();
        Map eventDroppedAnnotations = new HashMap();
        eventDroppedAnnotations.put(Protobuf.class, eventDroppedProto);
        FieldDescriptor2 eventDroppedDescriptor = new FieldDescriptor2("logEventDropped", Collections.unmodifiableMap(new HashMap(eventDroppedAnnotations)));
        logEventDroppedKey = eventDroppedDescriptor;
    }

    @Override
    public final void accept(Object value, Object dataSource) throws IOException {
        NamedList logEvent = (NamedList) value;
        ValueWriter sink = (ValueWriter) dataSource;
        sink.writeObject(logSourceKey, logEvent.name);
        sink.writeObject(logEventDroppedKey, logEvent.items);
    }
}
