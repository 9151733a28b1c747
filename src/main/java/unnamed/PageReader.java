/*
 * Completes one page read for MemoryBlockReader. Under the readCache lock it retires the matching
 * pending entry, copies its waiters and caches the data. Outside the lock it flags a locked tune,
 * then hands slices to the requester and to every waiter. pendingReads, the cache, activeLink and
 * generation are read and changed here only while holding that map's lock.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import cc.mibevo.dashforge.InstallIds;

// One successful page read (or a miss): decide whether a zero page means
// "password-locked", cache the payload, notify the code that asked, and drain
// every request piggy-backed onto this read.
public final class PageReader implements BytesConsumer {
    public final int pageId;
    public final PendingRead pending;
    public final EcuConnection connection;
    public final int session;
    public final BytesConsumer next;
    public final int offset;
    public final int length;

    public PageReader(int page, PendingRead pending, EcuConnection connection, int session, BytesConsumer next, int offset, int length) {
        this.pageId = page;
        this.pending = pending;
        this.connection = connection;
        this.session = session;
        this.next = next;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public void consume(byte[] data) {
        boolean allZero = false;
        // Only page 0 with at least 64 bytes is tested. A null or shorter read, or any other page,
        // is never treated as locked.
        if (data != null && this.pageId == 0 && data.length >= 64) {
            allZero = true;
            for (byte b : data) {
                if (b != 0) {
                    allZero = false;
                    break;
                }
            }
        }
        ArrayList piggyBacks;
        HashMap map = MemoryBlockReader.readCache;
        synchronized (map) {
            // Removes the entry only if it is still this read's PendingRead, so a newer read
            // registered for the same page survives.
            if (MemoryBlockReader.pendingReads.get(pageId) == pending) {
                MemoryBlockReader.pendingReads.remove(Integer.valueOf(pageId));
            }
            // Waiters are copied inside the lock, so the callbacks below run outside it on a fixed
            // list.
            piggyBacks = new ArrayList(pending.waiters);
            // Data from a link that is no longer active or from an older generation is still
            // passed on, but never cached.
            if (data != null && !allZero && MemoryBlockReader.activeLink == connection && MemoryBlockReader.generation == session) {
                map.put(pageId, new DataChunk(data, OfflineResult.checksum(data), SystemClock.elapsedRealtime()));
            }
        }
        if (allZero) {
            TuneUtil.isLocked = true;
            DiagnosticLog.log("PAGEIO", "rusEFI settings page reads all zeros: the tune is password-locked");
            // The cacheReset flag lets the toast show only while it is unset, but isLocked and the
            // log line repeat on every all-zero read.
            if (!MemoryBlockReader.cacheReset) {
                MemoryBlockReader.cacheReset = true;
                Context c = InstallIds.appContext;
                if (c != null) {
                    Toast.makeText(c, TuneUtil.getStringOrFallback(c, 1522), Toast.LENGTH_LONG).show();
                }
            }
        }
        boolean failed = data == null || allZero;
        try {
            BytesConsumer bytesConsumer = next;
            // The slice runs from offset to offset+length-1; for example, offset 4 and length 8
            // give bytes 4 to 11. A range past the end is padded with zeros.
            byte[] slice = failed ? null : Arrays.copyOfRange(data, offset, length + offset);
            bytesConsumer.consume(slice);
        } finally {
            // Waiters are served in finally, so they still get their bytes, or null, when the main
            // consumer throws.
            int index = 0;
            int size = piggyBacks.size();
            while (index < size) {
                // each entry is {start offset, byte count, callback}
                Object[] request = (Object[]) piggyBacks.get(index);
                index++;
                int start = (Integer) request[0];
                int count = (Integer) request[1];
                BytesConsumer callback = (BytesConsumer) request[2];
                // A null or all-zero read gives every waiter null as well.
                callback.consume(failed ? null : Arrays.copyOfRange(data, start, count + start));
            }
        }
    }
}
