/*
 * Handles the answer to one chunk of a multi-chunk read. All readers of one request share the
 * finished flag, the pending counter and the buffer through one-element arrays. The first reader
 * to fail reports the only error. The reader whose copy brings the counter to zero passes the
 * filled buffer to FatIniExtractor.readIniInChunks.
 */
package unnamed;

public final class ChunkReader implements BaseListener2 {
    public final int expectedLength;
    public final int offset;
    public final byte[] buffer;
    public final int[] pendingCount;
    public final EcuConnection resultTarget;
    public final int index;
    public final String path;
    public final MultiCallback3 listener;
    public final BaselineTable errorSink;
    public final boolean[] finished;
    public final FlagHolder state;

    public ChunkReader(boolean[] finished, FlagHolder state, int expectedLength, BaselineTable errorSink,
                       int offset, byte[] buffer, int[] pendingCount, EcuConnection resultTarget,
                       int index, String path, MultiCallback3 listener) {
        this.finished = finished;
        this.state = state;
        this.expectedLength = expectedLength;
        this.errorSink = errorSink;
        this.offset = offset;
        this.buffer = buffer;
        this.pendingCount = pendingCount;
        this.resultTarget = resultTarget;
        this.index = index;
        this.path = path;
        this.listener = listener;
    }

    @Override
    public void onError(String message) {
        // Once any reader has finished the request, or state.flag is set, later errors are
        // dropped, so at most one error reaches errorSink.
        if (!finished[0] && !state.flag) {
            finished[0] = true;
            errorSink.error(message);
        }
    }

    // Copies one chunk into the shared buffer; the last chunk to arrive hands the whole buffer on.
    @Override
    public void onData(byte[] resp) {
        if (finished[0] || state.flag) return;
        // A null or wrong-length chunk fails the whole read and marks it finished, so chunks still
        // arriving are ignored.
        if (resp == null || resp.length != expectedLength) {
            finished[0] = true;
            errorSink.error("short read at " + offset);
            return;
        }

        // Each chunk lands at its own offset; for example, offset 512 with expectedLength 256
        // fills bytes 512 to 767.
        System.arraycopy(resp, 0, buffer, offset, expectedLength);
        pendingCount[0]--;
        // The count is decremented only after a full copy, so the reader that reaches zero has
        // stored its chunk before handing the buffer on.
        if (pendingCount[0] == 0) {
            FatIniExtractor.readIniInChunks(resultTarget, buffer, index, path, listener, errorSink, state);
        }
    }
}
