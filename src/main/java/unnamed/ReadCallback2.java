/*
 * Handles two kinds of read result, chosen by the constructor used. With a LogFile source,
 * onResult either marks the listed cells NaN in both grids and passes them on, when the chunk is
 * compressed, or passes a name with no cells. With a SensorCheckTask source, onError and onData
 * handle a status-byte read. Such a read is ignored unless EcuConnection.current and
 * CacheState.lastSignature still match the task.
 */
package unnamed;

import android.os.SystemClock;

public final class ReadCallback2 implements BaseListener2, ReadCallback3 {

    /** Cell indices affected by this read. */
    public final int[] table;
    public final boolean useFallback;
    public final int shift, mask;
    /** A LogFile or a SensorCheckTask, depending on the constructor used. */
    public final Object source;

    public ReadCallback2(LogFile source, int shift, int[] table, int mask,
                               boolean useFallback) {
        this.source = source;
        this.shift = shift;
        this.table = table;
        this.mask = mask;
        this.useFallback = useFallback;
    }

    public ReadCallback2(SensorCheckTask source, int shift, int mask,
                               int[] table, boolean useFallback) {
        this.source = source;
        this.shift = shift;
        this.mask = mask;
        this.table = table;
        this.useFallback = useFallback;
    }

    @Override
    public void onResult(ChunkedMessage chunks) {
        if (chunks.compressed) {
            synchronized (((LogFile) source).displayNames) {
                // Index i maps to row i / mask and column i % mask; for example, mask 16 and index
                // 37 give row 2, column 5.
                for (int i : table) {
                    ((double[][]) ((LogFile) source).columnUnits)[i / mask][i % mask] = Double.NaN;
                    ((double[][]) ((LogFile) source).columnData)[i / mask][i % mask]  = Double.NaN;
                }
            }
            ((ResultListener3) ((LogFile) source).callback).onResult(null, useFallback, table, shift, true);
        } else {
            String name = chunks.name != null ? chunks.name :
                    TuneUtil.getStringOrFallback(((TuneController) ((LogFile) source).codec).context, 3061);
            ((ResultListener3) ((LogFile) source).callback).onResult(name, false, TuneController.NO_CELLS, shift, chunks.isFinal);
        }
    }

    @Override
    public void onError(String message) {
        if (EcuConnection.current != ((SensorCheckTask) source).target
                || !((SensorCheckTask) source).key.equals(CacheState.lastSignature)) {
            return;
        }
        // While the incremented pendingTicks stays below 3, the signature is dropped and the next
        // refresh is pushed 5 s ahead; later errors leave the signature set.
        if (++CacheState.pendingTicks < 3) {
            /*
            retry
             */
            CacheState.lastSignature = null;
            CacheState.lastRefreshMs = SystemClock.elapsedRealtime() + 5000L;
        }
        CacheState.flagReady = false;
    }

    @Override
    public void onData(byte[] data) {
        if (EcuConnection.current != ((SensorCheckTask) source).target
                || !((SensorCheckTask) source).key.equals(CacheState.lastSignature)) {
            return;
        }
        try {
            if (data != null && data.length >= 1) {
                long byteValue = data[0] & 255L;
                // extract the status field from the first byte
                int group = (int) (byteValue >> shift & mask);
                int index = -1;
                if (group >= 1 && group <= 15) {
                    if (table[group] >= 0) {
                        index = table[group];
                    } else if (useFallback) {
                        // Fallback numbers the groups from 104 in steps of 2: group 1 gives 104
                        // and group 3 gives 108.
                        index = 104 + 2 * (group - 1);
                    }
                }
                // Group 0, a group above 15, or a missing entry without fallback stores -1. An
                // empty array, or a table too short for the group (whose exception is swallowed),
                // leaves the code unchanged.
                CacheState.lastStatusCode = index;
            }
        } catch (Throwable ignored) {
        }
        CacheState.flagReady = false;
    }
}
