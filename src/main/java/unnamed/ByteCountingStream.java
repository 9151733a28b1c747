/*
 * Tallies the bytes that each write call reports into a public long that callers read afterwards.
 * The array form checks the range first.
 */
package unnamed;

import java.io.OutputStream;

// Discards the data and only counts the bytes written.
public final class ByteCountingStream extends OutputStream {
    public long byteCount;

    @Override
    public final void write(int b) {
        byteCount++;
    }

    @Override
    public final void write(byte[] buffer, int offset, int length) {
        // The last test catches int overflow. For example, offset 1 with length Integer.MAX_VALUE
        // wraps negative.
        if (offset < 0 || offset > buffer.length || length < 0 || offset + length > buffer.length || offset + length < 0) {
            throw new IndexOutOfBoundsException();
        }
        byteCount = byteCount + length;
    }

    @Override
    public final void write(byte[] buffer) {
        // No range check is needed for the whole array, and a null buffer throws
        // NullPointerException.
        byteCount += buffer.length;
    }
}
