/*
 * Downloads ECU pages one at a time as a chain of asynchronous calls. startRead begins at index 0,
 * readFrom picks the page at the current index, and readChunk requests it in pieces until its
 * buffer is full, then moves on to the next index. The same blocks map and done list are passed
 * along the whole chain. onDone receives both once the index passes the end. loadBlocks fills the
 * same kind of map from an offline tune instead of from the link.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public abstract class BlockReader {

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Used when the link is lost partway through a page. The first filled bytes are kept, and
     * nothing is stored if filled is 0. The page goes into done either way, and the read moves on
     * to the next page.
     */
    public static void appendChunk(EcuConfig ecu, List<Integer> names, int index, int pageNo, byte[] data2, int filled, HashMap<Integer, byte[]> blocks, ArrayList<Integer> done, ProgressListener onProgress, CancelCheck cancel, ResultCallback2 onDone) {
        if (filled > 0)
            blocks.put(pageNo, Arrays.copyOf(data2, filled));
        done.add(pageNo);
        readFrom(ecu, names, index + 1, blocks, done, onProgress, cancel, onDone);
    }

    /**
     * A page missing from the tune is only listed in incomplete. A short payload is stored and
     * also listed. Example: pageSize 0 means an expected 1024 bytes, so an 800-byte payload is
     * both in the map and incomplete.
     */
    public static HashMap<Integer, byte[]> loadBlocks(EcuConfig ecu, ArrayList<Integer> pages, OfflineResult tune, ArrayList<Integer> incomplete) {
        HashMap<Integer, byte[]> blocks = new HashMap<>();
        for (int pageNo : pages) {
            UsbPacket block = tune.findPage(EcuConfig.pageCode(ecu, pageNo));
            if (block == null || block.payload == null) {
                incomplete.add(pageNo);
                continue;
            }
            blocks.put(pageNo, block.payload);
            int size = EcuConfig.pageSize(ecu, pageNo);
            if (block.payload.length < (size > 0 ? size : 1024))
                incomplete.add(pageNo);
        }
        return blocks;
    }

    public static void startRead(EcuConfig ecu, ArrayList<Integer> pages, ProgressListener onProgress, CancelCheck cancel, ResultCallback2 onDone) {
        readFrom(ecu, pages, 0, new HashMap<>(), new ArrayList<>(), onProgress, cancel, onDone);
    }

    /**
     * Keeps the first occurrence of each id in the range 1..pageCount, in field order. Example:
     * ids 2, 2, 0, 5 with pageCount 4 give [2].
     */
    public static ArrayList<Integer> validIds(EcuConfig ecu, List<PacketField> fields) {
        ArrayList<Integer> IDs = new ArrayList<>();
        for (PacketField f : fields) {
            int id = f.unusedInt;
            if (!IDs.contains(id) && id >= 1 && id <= ecu.pageCount)
                IDs.add(id);
        }
        return IDs;
    }

    public static void readChunk(EcuConfig ecu, List<Integer> names, int index, int pageNo, int pageIdx, byte[] buf, int offset, int retries, HashMap<Integer, byte[]> blocks, ArrayList<Integer> done, ProgressListener onProgress, CancelCheck cancel, ResultCallback2 onDone) {
        // On cancel the chain just stops, and onDone is never called.
        if (cancel != null && cancel.isCancelled())
            return;
        if (offset >= buf.length) {
            blocks.put(pageNo, buf);
            readFrom(ecu, names, index + 1, blocks, done, onProgress, cancel, onDone);
            return;
        }
        EcuConnection conn = EcuConnection.current;
        // A missing or dropped link ends this page with the bytes read so far, and the read
        // continues.
        if (conn == null || !conn.isConnected()) {
            appendChunk(ecu, names, index, pageNo, buf, offset, blocks, done, onProgress, cancel, onDone);
            return;
        }
        // Each request is capped by the limit. Example: limit 256, buffer 1024, offset 896 gives
        // 128 bytes.
        int size = Math.min(TuneUtil.getLimit(), buf.length - offset);
        conn.send(EcuConnection.readRequest(pageIdx, offset, size), null,
                new ChunkDownloader(size, buf, offset, onProgress, ecu, names, index, pageNo, pageIdx, blocks, done, cancel, onDone, retries));
    }

    /**
     * Pages skipped without I/O recurse straight into the next index, so the stack grows by one
     * frame for each consecutive skip.
     */
    public static void readFrom(EcuConfig ecu, List<Integer> ids, int index, HashMap<Integer, byte[]> blocks, ArrayList<Integer> done, ProgressListener onProgress, CancelCheck cancel, ResultCallback2 onDone) {
        if (cancel != null && cancel.isCancelled())
            return;
        if (index >= ids.size()) {
            onDone.onResult(done, blocks);
            return;
        }
        int pageNo = ids.get(index);
        int pageCode = EcuConfig.pageCode(ecu, pageNo);
        // Progress is reported before the skip check, so skipped pages are counted too.
        onProgress.report(index, ids.size(), pageCode);
        // A negative page code counts the page as done, with no bytes stored.
        if (pageCode < 0) {
            done.add(pageNo);
            readFrom(ecu, ids, index + 1, blocks, done, onProgress, cancel, onDone);
            return;
        }
        int size = EcuConfig.pageSize(ecu, pageNo);
        // A page with no positive size is read as 1024 bytes.
        if (size <= 0) size = 1024;
        readChunk(ecu, ids, index, pageNo, pageCode, new byte[size], 0, 0, blocks, done, onProgress, cancel, onDone);
    }

}
