package unnamed;

import java.io.IOException;

/**
 * The built-in JSON value encoders of AdapterRegistry: kind 0 writes a String, any other kind a
 * Boolean, each as the one value of the writer it is given.
 */
public final class PrimitiveAdapter implements Transport {
    public final int kind;

    public PrimitiveAdapter(int kind) {
        this.kind = kind;
    }

    @Override
    public void accept(Object value, Object writer) throws IOException {
        if (kind == 0) ((PrimitiveWriter) writer).addString((String) value);
        else ((PrimitiveWriter) writer).addBoolean((Boolean) value);
    }
}
