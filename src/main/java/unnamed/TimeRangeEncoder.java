/*
 * Serializes a TimeRange into a ValueWriter as two long fields, startMs then endMs, through the
 * shared INSTANCE. Each field descriptor carries its name plus a read-only property map whose
 * single Protobuf.class entry holds the annotation built for that field's tag.
 */
package unnamed;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

public final class TimeRangeEncoder implements DataSource {
    public static final TimeRangeEncoder INSTANCE = new TimeRangeEncoder();
    public static final FieldDescriptor2 START_MS_DESCRIPTOR;
    public static final FieldDescriptor2 END_MS_DESCRIPTOR;

    static {
        ServiceResponse startTag = ServiceResponse.defaultInstance();
        // Tag 1 is for startMs and tag 2 is for endMs; the tags must stay distinct so the two
        // fields can be told apart.
        startTag.code = 1;
        ProtobufAnnotation startProperty = startTag.buildResult();
        HashMap startProperties = new HashMap<>();
        startProperties.put(Protobuf.class, startProperty);
        START_MS_DESCRIPTOR = new FieldDescriptor2("startMs", Collections.unmodifiableMap(new HashMap<>(startProperties)));
        ServiceResponse endTag = ServiceResponse.defaultInstance();
        endTag.code = 2;
        ProtobufAnnotation endProperty = endTag.buildResult();
        HashMap endProperties = new HashMap<>();
        endProperties.put(Protobuf.class, endProperty);
        END_MS_DESCRIPTOR = new FieldDescriptor2("endMs", Collections.unmodifiableMap(new HashMap<>(endProperties)));
    }

    @Override
    public final void accept(Object obj, Object obj2) throws IOException {
        TimeRange timeRange = (TimeRange) obj;
        ValueWriter writer = (ValueWriter) obj2;
        // Fields are written in tag order, start before end.
        writer.writeLong(START_MS_DESCRIPTOR, timeRange.startMs);
        writer.writeLong(END_MS_DESCRIPTOR, timeRange.endMs);
    }
}
