/*
 * Encodes objects by kind. Kind 1 writes a map entry's key and value to a ValueWriter, and every
 * other kind throws AppException naming the entity's class.
 */
package unnamed;

import java.io.IOException;
import java.util.Map;

public final class EncoderDispatch implements DataSource {
    public final int kind;

    public EncoderDispatch(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object entity, Object context) throws IOException {
        switch (kind) {
            case 0: {
                throw new AppException("Couldn't find encoder for type " + entity.getClass().getCanonicalName());
            }
            case 1: {
                // The entity must be a Map.Entry and the context a ValueWriter, or the casts throw
                // ClassCastException; the key is written before the value.
                final Map.Entry entry = (Map.Entry) entity;
                final ValueWriter writer = (ValueWriter) context;
                writer.writeObject(ProtoWriter.KEY_CONFIG, entry.getKey());
                writer.writeObject(ProtoWriter.VALUE_CONFIG, entry.getValue());
                return;
            }
            default: {
                throw new AppException("Couldn't find encoder for type " + entity.getClass().getCanonicalName());
            }
        }
    }
}
