/*
 * Null checks go through DatabaseMapper.throwNullPointer. Equality and hashing look at the byte
 * contents, not the array object, so two payloads built from separate arrays holding the same
 * bytes in the same encoding are equal and hash alike.
 */
package unnamed;

import java.util.Arrays;

/**
 * An event's payload: its bytes and the encoding they are in. Equal when both are.
 */
public final class EncodedPayload {
    public final NamedEncoding encoding;
    public final byte[] bytes;

    public EncodedPayload(NamedEncoding encoding, byte[] bytes) {
        if (encoding == null) {
            DatabaseMapper.throwNullPointer("encoding is null");
        }
        if (bytes == null) {
            DatabaseMapper.throwNullPointer("bytes is null");
        }
        this.encoding = encoding;
        this.bytes = bytes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EncodedPayload)) {
            return false;
        }
        EncodedPayload other = (EncodedPayload) o;
        // Arrays.equals compares element by element; plain equals on the arrays would compare only
        // their identity.
        return encoding.equals(other.encoding) && Arrays.equals(bytes, other.bytes);
    }

    @Override
    public int hashCode() {
        // Both parts come from what equals compares (the encoding and the array contents), so
        // equal payloads always get equal hashes.
        return (encoding.hashCode() ^ 1000003) * 1000003 ^ Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        // Only the encoding's name is shown; the bytes are left out of the text.
        return "EncodedPayload{encoding=" + encoding.name + ", bytes=[...]}";
    }
}
