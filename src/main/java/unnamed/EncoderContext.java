/*
 * Single-use value sink that forwards at most one string or boolean to the ProtoWriter, using the
 * current output descriptor and inline flag. A second put throws AppException. The constructor
 * leaves output null, so the caller must set output and inline before the first put.
 */
package unnamed;

import java.io.IOException;

public final class EncoderContext implements ValueSink {
    public final ProtoWriter encoder;
    public boolean encoded = false;
    public FieldDescriptor2 output;
    public boolean inline = false;

    public EncoderContext(ProtoWriter delegate) {
        encoder = delegate;
    }

    @Override
    public final ValueSink putString(String value) throws IOException {
        // The flag is set before encoding, so even a failed first write blocks any later one.
        if (!encoded) {
            encoded = true;
            encoder.encodeValue(output, value, inline);
            return this;
        } else {
            throw new AppException("Cannot encode a second value in the ValueEncoderContext");
        }
    }

    @Override
    public final ValueSink putBoolean(boolean value) throws IOException {
        if (!encoded) {
            encoded = true;
            encoder.encodeInt(output, value ? 1 : 0, inline);
            return this;
        } else {
            throw new AppException("Cannot encode a second value in the ValueEncoderContext");
        }
    }
}
