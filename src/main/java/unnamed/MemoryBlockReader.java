/*
 * Reads and writes ECU memory pages over the current EcuConnection. Reads go through readBlock,
 * either as a chunked direct read or through readCached, which keeps whole pages in readCache and
 * lets later requests share one read that is still in flight. readCache, pendingReads, activeLink
 * and generation are shared static state, guarded by the lock on readCache. Writes are split into
 * blocks and validated first; each block is then written and read back through the verifier.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cc.mibevo.dashforge.TableViewerActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public abstract class MemoryBlockReader {

    public static final Handler mainHandler =
            new Handler(
                    Looper.getMainLooper());

    /**
     * Whole pages by page id. Every access here holds this map's lock, which also guards
     * pendingReads, activeLink and generation.
     */
    public static final HashMap<Integer, DataChunk> readCache =
            new HashMap<>();

    /**
     * Page reads still in flight, by page id; later requests for the same page are queued as
     * waiters instead of sending another read.
     */
    public static final HashMap<Integer, PendingRead> pendingReads =
            new HashMap<>();
    /**
     * Entries older than this, in elapsed-realtime milliseconds, are rechecked with a CRC request
     * before they are used.
     */
    public static final long cacheTimeoutMs = 5000L;

    /**
     * The link the cache was filled over; when readCached sees a different current link, it clears
     * the cache.
     */
    public static EcuConnection activeLink;

    /**
     * Incremented on every clear; readCached captures it when a page read starts.
     */
    public static int generation;

    public static boolean cacheReset;

    public static boolean suspended;

    /** The main-looper handler that page reads report on. */
    public static final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());

    /** Whether the last realtime frame carried the ECU's page-refresh flag. */
    public static boolean refreshFlagSeen;

    /** Forgets every cached page; reads in flight no longer fill the cache. */
    public static void dropPages() {
        synchronized (readCache) {
            readCache.clear();
            pendingReads.clear();
            generation++;
        }
    }

    /**
     * Removes the page only while it still maps to the given entry, so an entry that a newer read
     * has replaced survives.
     */
    public static void removeCacheEntry(int page, DataChunk expectedState) {
        HashMap<Integer, DataChunk> map = readCache;
        synchronized (map) {
            if (map.get(page) == expectedState) {
                map.remove(page);
            }
        }
    }

    /**
     * Has the same effect as dropPages.
     */
    public static void clearCache() {
        HashMap<Integer, DataChunk> map = readCache;
        synchronized (map) {
            readCache.clear();
            pendingReads.clear();
            generation++;
        }
    }

    /**
     * Fills the buffer from startPos with read requests at address offset+startPos, each at most
     * TuneUtil.getLimit() bytes long; PageRetry receives the position, chunk size and retry count.
     * For example, a 300-byte buffer with a limit of 128 starts with a 128-byte request. Without a
     * connected link the callback gets null.
     */
    public static void readChunks(int id, int offset, byte[] buffer, int startPos, int retries, BytesConsumer callback) {
        // An empty buffer, or one already filled, goes straight to the callback without touching
        // the link.
        if (startPos >= buffer.length) {
            callback.consume(buffer);
            return;
        }

        EcuConnection link = EcuConnection.current;
        if (link != null && link.isConnected()) {
            int remaining = buffer.length - startPos;
            int chunkSize = Math.min(TuneUtil.getLimit(), remaining);
            link.send(EcuConnection.readRequest(id, offset + startPos, chunkSize),
                    null, new PageRetry(chunkSize, buffer, startPos, id, offset, callback, retries, link));
        } else {
            callback.consume(null);
        }
    }

    /**
     * Groups cells into contiguous write blocks. Cell positions are sorted with IndexedComparator
     * over indices. Runs of consecutive indices are joined, each run holding at most
     * maxValue/itemSize cells (at least one), and each run becomes a blob at baseAddress +
     * runStart*itemSize. For example, with itemSize 2, maxValue 4 and indices 5, 6 and 7 in order,
     * the blobs are base+10 (cells 5 and 6) and base+14 (cell 7).
     */
    public static ArrayList<IndexedBlob> buildBlocks(int baseAddress, int itemSize, int[] indices, byte[][] data, int maxValue) {
        ByteArrayOutputStream runBuffer = null;
        if (itemSize <= 0) {
            // A non-positive cell size is rejected here, because itemSize 0 would divide by zero
            // when maxRun is computed.
            DatabaseMapper.throwIllegalArgument(Utils.concatIntAndString(itemSize, "cell size "));
            return null;
        } else {
            int count = indices.length;
            Integer[] order = new Integer[count];

            for (int i = 0; i < count; i++) {
                order[i] = i;
            }

            Arrays.sort(order, new IndexedComparator(0, indices));
            int maxRun = Math.max(1, maxValue / itemSize);
            ArrayList<IndexedBlob> runs = new ArrayList<>();
            int prevIndex = Integer.MIN_VALUE;
            int runStart = 0;
            int runCount = 0;

            for (Integer key : order) {
                int idx = indices[key];
                byte[] cellData = data[key];
                // Every cell must hold exactly itemSize bytes; a null or wrong-length cell aborts
                // the whole build, and the message names its index.
                if (cellData == null || cellData.length != itemSize) {
                    String info;
                    if (cellData == null) {
                        info = "no";
                    } else {
                        info = String.valueOf(cellData.length);
                    }

                    throw new IllegalArgumentException("cell " + idx + ": " + info + " bytes, not " + itemSize);
                }

                // A repeated index is skipped, so only the first cell reached for that index is
                // kept.
                if (idx != prevIndex) {
                    // The current run grows only when this index directly follows the previous one
                    // and the run is still below maxRun; otherwise the run is flushed and a new
                    // one starts at this index.
                    if (runBuffer != null && idx == prevIndex + 1 && runCount < maxRun) {
                        runBuffer.write(cellData, 0, cellData.length);
                        runCount++;
                        prevIndex = idx;
                    } else {
                        if (runBuffer != null) {
                            runs.add(new IndexedBlob(runStart * itemSize + baseAddress, runBuffer.toByteArray()));
                        }

                        runBuffer = new ByteArrayOutputStream();
                        runBuffer.write(cellData, 0, cellData.length);
                        prevIndex = idx;
                        runCount = 1;
                        runStart = idx;
                    }
                }
            }

            // Flushes the last run; with no cells, the list comes back empty.
            if (runBuffer != null) {
                runs.add(new IndexedBlob(runStart * itemSize + baseAddress, runBuffer.toByteArray()));
            }

            return runs;
        }
    }

    /**
     * A size of zero or less gives an empty array at once. When TuneUtil.isTypeThree holds, the
     * read goes through the page cache; otherwise it reads directly with a retry count of 1.
     */
    public static void readBlock(int id, int offset, int expectedSize, BytesConsumer callback) {
        if (expectedSize <= 0) {
            callback.consume(new byte[0]);
        } else if (TuneUtil.isTypeThree()) {
            readCached(id, offset, expectedSize, callback);
        } else {
            byte[] buffer = new byte[expectedSize];
            readChunks(id, offset, buffer, 0, 1, callback);
        }
    }

    /**
     * Writes blocks[blockIndex] after rechecking the link and access for that block; past the last
     * block it reports success along with the record counts. Any error becomes a record through
     * records.createRecord, is reported, and ends the run. On success the block is written and
     * then read back at the same page and index. PageWriteVerifier gets every argument, plus the
     * flags that the write's handler fills in.
     */
    public static void writeBlocks(Context ctx, EcuConfig config, TuneMode mode, int profileIndex, int pageId, ArrayList<IndexedBlob> blocks, int blockIndex, RecordFactory records, ExportResult paint, ReadCallback3 callback) {
        if (blockIndex >= blocks.size()) {
            callback.onResult(new ChunkedMessage(true, false, records.enabled, blocks.size(), records.count, null, (ArrayList) records.items));
        } else {
            IndexedBlob block = blocks.get(blockIndex);
            String err = null;
            EcuConnection link = EcuConnection.current;
            if (link != null && link.isConnected()) {
                // SAFETY mode only requires the link to reach the same ECU as config, and it skips
                // the recent-activity check and the access check that other modes get.
                if (mode == TuneMode.SAFETY) {
                    if (!DashForgeUtils.isSameEcu(ctx, config)) {
                        err = DashForgeUtils.getWriteBlockText(ctx, CarVerificationStatus.OTHER_ECU, TuneMode.TUNE);
                    }
                } else if (VerifyRecords.isRecentlyActive()) {
                    err = TuneUtil.getStringOrFallback(ctx, 1549);
                } else {
                    CarVerificationStatus ecu = DashForgeUtils.checkAccess(ctx, config, mode);
                    if (ecu != CarVerificationStatus.OK) {
                        err = DashForgeUtils.getWriteBlockText(ctx, ecu, TuneMode.TUNE);
                    }
                }
            } else {
                err = DashForgeUtils.getWriteBlockText(ctx, CarVerificationStatus.NO_LINK, TuneMode.TUNE);
            }

            if (err == null) {
                // A negative page id, an empty block or negative index, a block over maxBlockSize,
                // or a block running past a known page size each give a formatted message. For
                // example, with a page size of 256, a 16-byte block at index 248 ends at 264,
                // which is over 256, so it is refused; a page size of 0 or less skips this bound.
                if (pageId < 0) {
                    err = TuneUtil.formatText(ctx, 1550,
                            profileIndex);
                } else if (block.payload != null && block.payload.length != 0 && block.index >= 0) {
                    if (block.payload.length > maxBlockSize()) {
                        err = TuneUtil.formatText(ctx, 1552, block.payload.length, maxBlockSize());
                    } else {
                        int pageSize = EcuConfig.pageSize(config, profileIndex);
                        if (pageSize > 0 && block.index + block.payload.length > pageSize) {
                            err = TuneUtil.formatText(ctx, 1553, block.index, block.payload.length, profileIndex, pageSize);
                        }
                    }
                } else {
                    err = TuneUtil.getStringOrFallback(ctx, 1551);
                }
            }

            if (err != null) {
                callback.onResult(records.createRecord(blocks.size(), err, false));
            } else {
                // The progress text changes only while the viewer still shows the table being
                // written and there is more than one block.
                if (paint != null) {
                    int rowsTotal = blocks.size();
                    ArrayList<int[]> rows =
                            (ArrayList<int[]>)
                                    paint.rows;
                    int tableIndex = paint.tableIndex;
                    TableViewerActivity viewer =
                            (TableViewerActivity) paint.viewer;
                    if (tableIndex == viewer.currentIndex && rowsTotal > 1) {
                        viewer.statusText.setText(TuneUtil.formatPlural(viewer, 3652,
                                rows.size(), rows.size(), blockIndex + 1, rowsTotal));
                    }
                }

                // These one-element arrays let the write's TaggedPair report acceptance and a
                // reason to the verifier of the read sent right after the write.
                boolean[] wasAccepted = {false};
                String[] failureReason = {null};
                EcuConnection.current.send(
                        EcuConnection.writeRequest(block.payload, pageId, block.index),
                        mode,
                        new TaggedPair(
                                24,
                                wasAccepted,
                                failureReason));
                EcuConnection.current.send(EcuConnection.readRequest(pageId, block.index, block.payload.length),
                        null,
                        new PageWriteVerifier(wasAccepted,
                                records,
                                blocks,
                                ctx,
                                block,
                                blockIndex,
                                failureReason,
                                pageId,
                                callback,
                                config,
                                mode,
                                profileIndex,
                                paint));
            }
        }
    }

    /**
     * At least 1, and no more than either the cell-count cap or the link's request limit; caps of
     * 64 and 128 give 64.
     */
    public static int maxBlockSize() {
        return Math.max(1,
                Math.min(TuneUtil.maxCellCount(),
                        TuneUtil.getLimit()));
    }

    /**
     * Serves a slice from the whole-page cache only when a link exists, the page id is active, the
     * page size is known and the slice fits inside it; anything else falls back to a direct read
     * of just the slice.
     */
    public static void readCached(int id, int offset, int expectedSize, BytesConsumer callback) {
        EcuConnection link = EcuConnection.current;
        int pageSize = TuneUtil.getSizeForId(id);
        boolean activeId = false;
        if (link != null) {
            for (int candidate : TuneUtil.getActiveIds()) {
                if (candidate == id) {
                    activeId = true;
                    break;
                }
            }
        }
        if (activeId
                && pageSize > 0
                && offset >= 0
                && offset + expectedSize <= pageSize) {
            // Page 0 is refused while TuneUtil.isLocked is set, even when it is cached.
            if (id == 0 && TuneUtil.isLocked) {
                callback.consume(null);
                return;
            }

            EcuConnection pageLink = link;
            HashMap<Integer, DataChunk> map = readCache;
            DataChunk cached;
            PendingRead loadTask;
            synchronized (map) {
                // A new connection invalidates everything read over the old one and advances the
                // generation.
                if (activeLink != pageLink) {
                    readCache.clear();
                    pendingReads.clear();
                    activeLink = pageLink;
                    generation++;
                    cacheReset = false;
                }

                cached = readCache.get(id);
                loadTask = null;
                if (cached == null) {
                    PendingRead pending = pendingReads.get(id);
                    // A read for this page is already running, so this request waits as its
                    // offset, size and callback, and nothing is sent.
                    if (pending != null) {
                        pending.waiters.add(new Object[]{offset, expectedSize, callback});
                        return;
                    }

                    loadTask = new PendingRead();
                    pendingReads.put(id, loadTask);
                }
            }

            // The cached page is used outside the lock. An entry stored at 10000 ms and read at
            // 15001 ms is 5001 ms old, which is over the 5000 ms timeout, so it is rechecked with
            // a CRC request; a fresher one is copied out as a slice.
            if (cached != null) {
                if (SystemClock.elapsedRealtime() - cached.position > cacheTimeoutMs) {
                    pageLink.send(EcuConnection.crcRequest(id), null, new TimestampedDataListener(cached, pageLink, callback, offset, expectedSize, id));
                } else {
                    callback.consume(Arrays.copyOfRange(cached.data, offset, offset + expectedSize));
                }

                return;
            }

            // The generation taken here goes to PageReader, together with the task and link; any
            // clear during the read moves generation past it.
            int startGeneration;
            synchronized (map) {
                startGeneration = generation;
            }

            // The whole page is read from offset 0, not just the requested slice, so that later
            // slices can come from the cache.
            byte[] buffer = new byte[pageSize];
            readChunks(id, 0, buffer, 0, 1, new PageReader(id, loadTask, pageLink, startGeneration, callback, offset, expectedSize));
        } else {
            byte[] buffer = new byte[expectedSize];
            readChunks(id, offset, buffer, 0, 1, callback);
        }
    }

    /**
     * Cuts data into consecutive blobs of blockSize bytes, treating any size below 1 as 1, with
     * the last blob shorter; each blob sits at baseIndex plus its position. For example, 10 bytes
     * at base 100 with size 4 give blobs at 100 (4 bytes), 104 (4) and 108 (2). Empty data gives
     * an empty list.
     */
    public static ArrayList<IndexedBlob> splitIntoBlocks(byte[] data, int baseIndex, int blockSize) {
        ArrayList<IndexedBlob> result = new ArrayList<>();

        for (int pos = 0; pos < data.length; pos += Math.max(1, blockSize)) {
            int end = Math.min(data.length, pos + Math.max(1, blockSize));
            result.add(new IndexedBlob(baseIndex + pos, Arrays.copyOfRange(data, pos, end)));
        }

        return result;
    }

    /**
     * An empty block list succeeds at once. When the live TuneController is not suppressed or
     * ignored and matches config's profile name, a profileIndex equal to its setting's unusedInt,
     * or to that of an active pending switch, is reported with a message and nothing is written.
     * Otherwise the mode defaults to TUNE and writeBlocks starts at block 0 with fresh records.
     */
    public static void validateAndWrite(Context ctx, EcuConfig config, TuneMode mode, int profileIndex, int pageId, ArrayList<IndexedBlob> blocks, ExportResult paint, ReadCallback3 callback) {
        if (blocks.isEmpty()) {
            callback.onResult(new ChunkedMessage(true, false, false, 0, 0, null, new ArrayList<>()));
        } else {
            TuneController live = TuneController.current;
            String pre;
            if (!TuneController.suppressed && live != null && !live.ignored && config != null && live.ecuSignature.equals(config.profileName)) {
                if (profileIndex == live.taskQueue.setting.unusedInt) {
                    pre = TuneUtil.getStringOrFallback(live.appContext, 3075);
                } else {
                    TableModel pendingSwitch = live.pendingSwitch;
                    if (pendingSwitch != null && pendingSwitch.active && profileIndex == pendingSwitch.tune.setting.unusedInt) {
                        pre = TuneUtil.getStringOrFallback(live.appContext, 3076);
                    } else {
                        pre = null;
                    }
                }
            } else {
                pre = null;
            }

            if (pre != null) {
                callback.onResult(new ChunkedMessage(false, false, false, blocks.size(), 0, pre, new ArrayList<>()));
            } else {
                if (mode == null) {
                    mode = TuneMode.TUNE;
                }

                RecordFactory records = new RecordFactory();
                records.items = new ArrayList<>();
                writeBlocks(ctx, config, mode, profileIndex, pageId, blocks, 0, records, paint, callback);
            }
        }
    }

    /**
     * Splits the bytes from offset into blocks of maxBlockSize and writes them without a progress
     * display.
     */
    public static void writeBytes(Context ctx,
                                  EcuConfig config,
                                  TuneMode mode,
                                  int profileIndex, int pageId,
                                  int offset, byte[] data,
                                  ReadCallback3 callback) {
        validateAndWrite(ctx, config, mode, profileIndex, pageId,
                splitIntoBlocks(data, offset, maxBlockSize()),
                null, callback);
    }
}
