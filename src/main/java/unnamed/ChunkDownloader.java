/*
 * Reads one chunk reply into a shared buffer and keeps the chunk chain going. A full reply has its
 * expected bytes copied at the current offset, and BlockReader is then asked to read the next
 * chunk from the advanced offset. The constructor captures the whole read state so that each
 * callback can continue or restart the chain. A short or missing reply, or an error, is retried
 * through a delayed BackgroundTask5 until the retry count reaches 3, and is then passed to
 * BlockReader.appendChunk.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ChunkDownloader implements BaseListener2 {
    public final byte[] buffer;
    public final int chunkSize;
    public final ArrayList chunks;
    public final CancelCheck chunkCallback;
    public final EcuConfig database;
    public final int endIndex;
    public final HashMap cache;
    public final ResultCallback2 resultCallback;
    public final int retries;
    public final int startIndex;
    public final ProgressListener source;
    public final List pageIds;
    public final int offset;
    public final int length;

    public ChunkDownloader(int length,
        byte[] buffer,
        int offset,
        ProgressListener source,
        EcuConfig database,
        List pageIds,
        int startIndex,
        int endIndex,
        int chunkSize,
        HashMap cache,
        ArrayList chunks,
        CancelCheck chunkCallback,
        ResultCallback2 resultCallback,
        int retries) {
        this.length = length;
        this.buffer = buffer;
        this.offset = offset;
        this.source = source;
        this.database = database;
        this.pageIds = pageIds;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.chunkSize = chunkSize;
        this.cache = cache;
        this.chunks = chunks;
        this.chunkCallback = chunkCallback;
        this.resultCallback = resultCallback;
        this.retries = retries;
    }

    public final void retry() {
        // Retry counts 0, 1 and 2 reschedule after 60 ms. At 3, the same state goes to appendChunk
        // and no further read is scheduled.
        if (retries < 3) {
            BlockReader.mainHandler.postDelayed(new BackgroundTask5(22, this), 60);
        } else {
            BlockReader.appendChunk(database, pageIds, startIndex, endIndex, buffer, offset, cache, chunks, source, chunkCallback, resultCallback);
        }
    }

    @Override
    public final void onError(String status) {
        // A status that RamHold reports as held goes straight to appendChunk without spending any
        // retries.
        if (RamHold.isHeldMessage(status)) {
            BlockReader.appendChunk(database, pageIds, startIndex, endIndex, buffer, offset, cache, chunks, source, chunkCallback, resultCallback);
        } else {
            retry();
        }
    }

    @Override
    public final void onData(byte[] response) {
        int expected = length;
        // A null or short reply counts as a failure. A longer reply is accepted and only its first
        // length bytes are used; for example, length 64 with a 70-byte reply copies 64 bytes.
        if (response == null || response.length < expected) {
            retry();
            return;
        }
        System.arraycopy(response, 0, buffer, offset, expected);
        ProgressListener listener = source;
        // When the progress source is a CellChangeListener whose index is still current in its
        // SetupRun, that run is restarted after each good chunk.
        if (listener instanceof CellChangeListener) {
            CellChangeListener cell = (CellChangeListener) listener;
            SetupRun setupRun = cell.host;
            if (SetupRun.isCurrent(setupRun, cell.index)) {
                SetupRun.restart(setupRun);
            }
        }
        // Example: offset 128 with length 64 makes the next read start at 192.
        int nextOffset = offset + expected;
        // Every other captured value is passed on unchanged, so the cache, chunk list and
        // callbacks carry through the whole chain.
        BlockReader.readChunk(database, pageIds, startIndex, endIndex, chunkSize, buffer, nextOffset, 0, cache, chunks, source, chunkCallback, resultCallback);
    }
}
