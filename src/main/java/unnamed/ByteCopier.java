package unnamed;

public final class ByteCopier implements BytesConsumer {
    public final ByteSink target;
    public final byte[] buffer;

    public ByteCopier(ByteSink target, byte[] buffer) {
        this.target = target;
        this.buffer = buffer;
    }

    @Override
    public final void onBytes(byte[] buf) {
        if (buf == null) {
            target.onResult(null);
            return;
        }
        // buffer must be at least buf.length long. Every call passes the same buffer to target, so
        // the next copy overwrites it.
        System.arraycopy(buf, 0, buffer, 0, buf.length);
        target.onResult(buffer);
    }
}
