/*
 * Encodes a StorageMetrics value by writing it under one shared field descriptor,
 * "storageMetrics", which carries a Protobuf annotation built with code 1.
 */
package unnamed;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

public final class StorageMetricsEncoder implements DataSource {
    public static final StorageMetricsEncoder INSTANCE = new StorageMetricsEncoder();
    public static final FieldDescriptor2 storageMetrics;

    static {
        ServiceResponse builder = ServiceResponse.defaultInstance();
        builder.code = 1;
        ProtobufAnnotation protobufAnnotation = builder.buildResult();
        HashMap map = new HashMap();
        map.put(Protobuf.class, protobufAnnotation);
        // The annotation map is copied into an unmodifiable map, so the shared descriptor cannot
        // be changed afterwards.
        storageMetrics = new FieldDescriptor2("storageMetrics", Collections.unmodifiableMap(new HashMap(map)));
    }

    @Override
    public final void accept(Object obj, Object obj2) throws IOException {
        ((ValueWriter) obj2).writeObject(storageMetrics, ((StorageMetrics) obj).value);
    }

}
