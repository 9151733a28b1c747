/*
 * Copies each incoming array into one reused buffer, then passes that buffer on; null is forwarded
 * as is.
 */
package unnamed;

public final class ByteCopier implements BytesConsumer {
    public final BytesConsumer target;
    public final byte[] buffer;

    public ByteCopier(BytesConsumer target, byte[] buffer) {
        this.target = target;
        this.buffer = buffer;
    }

    @Override
    public final void consume(byte[] buf) {
        if (buf == null) {
            target.consume(null);
            return;
        }
        // Buffer must be at least buf.length long.
        System.arraycopy(buf, 0, buffer, 0, buf.length);
        target.consume(buffer);
    }
}
