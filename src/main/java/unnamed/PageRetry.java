/*
 * Reads one chunk of an ECU page into a shared buffer and retries failed reads. Data at least
 * length bytes long is copied to buffer at offset, and reading continues through
 * MemoryBlockReader.readChunks from offset + length. Short or failed reads go to fail. fail
 * reports null to the listener at once for a held-page message. It reposts a retry after 60 ms
 * while attempts is below 3 and the same connection is still current and connected. Otherwise it
 * logs the failure and reports null.
 */
package unnamed;

public final class PageRetry implements BaseListener2 {

    public final byte[] buffer;

    public final int pageNumber, address, offset, length, attempts;
    public final BytesConsumer listener;
    public final EcuConnection connection;

    public PageRetry(int length, byte[] buffer, int offset,
                            int pageNumber, int address, BytesConsumer listener, int attempt,
                            EcuConnection target) {
        this.length = length;
        this.buffer = buffer;
        this.offset = offset;
        this.pageNumber = pageNumber;
        this.address = address;
        this.listener = listener;
        this.attempts = attempt;
        this.connection = target;
    }

    @Override
    public final void onError(String message) {
        fail(message);
    }

    /**
     * Retries transient failures while the connection is still current.
     */
    public final void fail(String why) {
        if (RamHold.isHeldMessage(why)) {
            listener.consume(null);
            return;
        }
        if (attempts < 3 && EcuConnection.current == connection && connection.isConnected()) {
            MemoryBlockReader.mainHandler.postDelayed(new BackgroundTask5(21, this), 60L);
            return;
        }
        // The page number is masked to 0..255, so -1 prints as ff.
        DiagnosticLog.log("PAGEIO", "read page 0x" + Integer.toHexString(pageNumber & 0xff) + " @" + (address + offset) + " failed: " + why);
        listener.consume(null);
    }

    @Override
    public final void onData(byte[] data) {
        if (data == null || data.length < length) {
            fail("short");
            return;
        }
        System.arraycopy(data, 0, buffer, offset, length);
        BytesConsumer tryListener = listener;
        MemoryBlockReader.readChunks(pageNumber, address, buffer, offset + length, 1, tryListener);
    }

}
