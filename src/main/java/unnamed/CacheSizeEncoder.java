/*
 * Serializes a LongRange as two long fields: its start goes under currentCacheSizeBytes and its
 * end under maxCacheSizeBytes. The static block builds both field keys once, each with a Protobuf
 * annotation whose code is 1 or 2. accept then writes both fields through the supplied
 * ValueWriter.
 */
package unnamed;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

public final class CacheSizeEncoder implements DataSource {
    public static final CacheSizeEncoder INSTANCE = new CacheSizeEncoder();
    public static final FieldDescriptor2 currentCacheSizeKey;
    public static final FieldDescriptor2 maxCacheSizeKey;

    static {
        ServiceResponse response = ServiceResponse.defaultInstance();
        response.code = 1;
        ProtobufAnnotation annotation = response.buildResult();
        HashMap map = new HashMap<>();
        map.put(Protobuf.class, annotation);
        // The annotation map is copied into an unmodifiable map, so later changes to the local map
        // can't reach the key.
        currentCacheSizeKey =
                new FieldDescriptor2(
                        "currentCacheSizeBytes",
                        Collections.unmodifiableMap(new HashMap<>(map)));
        ServiceResponse response1 = ServiceResponse.defaultInstance();
        response1.code = 2;
        ProtobufAnnotation annotation1 = response1.buildResult();
        HashMap map1 = new HashMap<>();
        map1.put(Protobuf.class, annotation1);
        maxCacheSizeKey =
                new FieldDescriptor2(
                        "maxCacheSizeBytes",
                        Collections.unmodifiableMap(new HashMap<>(map1)));
    }

    @Override
    public final void accept(Object o, Object o1) throws IOException {
        // The arguments arrive untyped; anything other than a LongRange and a ValueWriter fails
        // with ClassCastException.
        LongRange range = (LongRange) o;
        ValueWriter writer = (ValueWriter) o1;
        writer.writeLong(currentCacheSizeKey, range.start);
        writer.writeLong(maxCacheSizeKey, range.end);
    }
}
