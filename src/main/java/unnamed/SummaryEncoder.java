/*
 * Encodes a Summary for the protobuf writer. accept casts its two arguments to Summary and
 * ValueWriter and writes four objects under field descriptors built once in static fields.
 */
package unnamed;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

/**
 * Writes a Summary of the client's upload health: its time window, the per-source counts, the
 * storage figures and the app's namespace, as proto fields 1 to 4.
 */
public final class SummaryEncoder implements DataSource {
    public static final SummaryEncoder INSTANCE = new SummaryEncoder();
    public static final FieldDescriptor2 WINDOW = field("window", 1);
    public static final FieldDescriptor2 LOG_SOURCE_METRICS = field("logSourceMetrics", 2);
    public static final FieldDescriptor2 GLOBAL_METRICS = field("globalMetrics", 3);
    public static final FieldDescriptor2 APP_NAMESPACE = field("appNamespace", 4);

    /**
     * Each descriptor carries a Protobuf annotation with its tag number and default integer
     * encoding, kept in an unmodifiable map keyed by the annotation class.
     */
    public static FieldDescriptor2 field(String name, int tag) {
        HashMap annotations = new HashMap();
        annotations.put(Protobuf.class, new ProtobufAnnotation(tag, Protobuf.IntEncoding.DEFAULT));
        return new FieldDescriptor2(name, Collections.unmodifiableMap(annotations));
    }

    @Override
    public void accept(Object obj, Object obj2) throws IOException {
        Summary summary = (Summary) obj;
        ValueWriter writer = (ValueWriter) obj2;
        // Fields are written in tag order 1 to 4: settings, items, owner and label hold the
        // window, the per-source metrics, the global metrics and the namespace.
        writer.writeObject(WINDOW, summary.settings);
        writer.writeObject(LOG_SOURCE_METRICS, summary.items);
        writer.writeObject(GLOBAL_METRICS, summary.owner);
        writer.writeObject(APP_NAMESPACE, summary.label);
    }
}
