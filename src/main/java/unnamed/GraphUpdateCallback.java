/*
 * Completes a table read for a TuneController: it clears the controller's in-flight flag, then
 * either reports an abort or copies the returned chunks into a 16 by 16 grid. It then reconciles
 * the written cells against the read-back, restores cells the read missed, time-stamps the written
 * cells, refreshes the controller and forwards a result string to the Receiver. onResult relies on
 * the constructor that takes a TuneController: names holds the requested IndexedBlob ranges, cells
 * the written cell coordinates, values their new numbers.
 */
package unnamed;

import android.app.Activity;
import android.os.SystemClock;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

public final class GraphUpdateCallback implements ReadCallback3 {
    public final Object pending;
    public final Serializable names;
    public final Object cells;
    public final Serializable values;
    public int sampleSize;
    public final Object target;

    public GraphUpdateCallback() {
        pending = new HashSet<>();
        names = new ArrayList<>();
        cells = new ArrayList<>();
        values = new ArrayList<>();
        target = new ArrayList<>();
    }

    @Override
    public void onResult(ChunkedMessage msg) {
        TuneController owner = (TuneController) target;
        // Cleared before anything else, so it is reset on both the abort and the normal path.
        owner.inFlight = false;
        SystemClock.elapsedRealtime();

        // On abort the Receiver only gets a fallback message; with no Receiver nothing else
        // happens and the grid is left untouched.
        if (owner.aborted) {
            Receiver abortCallback = (Receiver) pending;
            if (abortCallback != null) {
                abortCallback.onResult(TuneUtil.getStringOrFallback(owner.context, 3060));
                return;
            }
        } else {
            boolean[] filledCells;
            TuneController cbTarget;

            // A final message whose page is not blank adds the page number held in the setting to
            // this tune's pending set.
            if (msg.isFinal && !BurnHelper.isPageBlank(owner.pageSource, owner.taskQueue.setting.unusedInt)) {
                BurnHelper.pendingPagesFor(owner.tuneName)
                        .add(owner.taskQueue.setting.unusedInt);
            }

            // Fill the 16×16 grid from the read chunks.
            filledCells = new boolean[256];
            // All grid edits happen under the table's lock, so code synchronising on the same
            // table never sees a half-applied update.
            synchronized (owner.table) {
                // Chunks and requested blobs are paired by position; surplus items on either side
                // are ignored.
                for (int bi = 0; bi < msg.chunks.size() && bi < ((ArrayList) names).size(); bi++) {
                    IndexedBlob blob = (IndexedBlob) ((ArrayList) names).get(bi);
                    byte[] blobData = (byte[]) msg.chunks.get(bi);
                    int offset = 0;
                    // Only whole samples are decoded: with sampleSize 2, a 5-byte chunk decodes
                    // offsets 0 and 2 and drops the last byte.
                    while (offset + sampleSize <= blobData.length) {
                        int globalOffset = blob.index + offset;
                        PacketField sf = owner.taskQueue.setting;
                        // Turns the absolute byte position into a cell index from the setting's
                        // start: blob.index 0x40, offset 4, byteOffset 0x40, sampleSize 2 gives
                        // element 2, that is column 2, row 0. Indices outside 0..255 are skipped.
                        int elemIdx = (globalOffset - sf.byteOffset) / sampleSize;
                        if (elemIdx >= 0 && elemIdx < 256) {
                            long rawVal = ConfigValues.readPackedValue(blobData, offset, sf.encoding);
                            double val = sf.decode(rawVal);
                            owner.table.setCellValue(elemIdx % 16, elemIdx / 16, val);
                            owner.cellValues[elemIdx / 16][elemIdx % 16] = val;
                            filledCells[elemIdx] = true;
                        }
                        offset += sampleSize;
                    }
                }

                // Second pass — pair changed cells with their written values.
                for (int i = 0; i < ((ArrayList) cells).size(); i++) {
                    int[] cell = (int[]) ((ArrayList) cells).get(i);
                    double[][] base = owner.baseline;
                    double[][] pending = owner.pendingValues;
                    int col = cell[0];
                    int row = cell[1];
                    int flatIdx = row * 16 + col;
                    boolean filled = filledCells[flatIdx];
                    double livePrevious = owner.cellValues[row][col];
                    // values[i] belongs to cells.get(i), so both must be in the same order and
                    // values at least as long.
                    double liveUpdated = ((double[]) values)[i];
                    boolean isFinal = msg.isFinal;
                    // cellValues now holds the read-back value, so a covered cell that
                    // isSignificant accepts takes the written value as baseline and clears its
                    // pending entry with NaN; otherwise a final message keeps the written value
                    // pending and a non-final one leaves it as it was.
                    if (filled && TuneController.isSignificant(livePrevious, liveUpdated)) {
                        base[row][col] = liveUpdated;
                        pending[row][col] = Double.NaN;
                    } else if (isFinal) {
                        pending[row][col] = liveUpdated;
                    }
                }

                // Cells missing from the read keep their stored value.
                cbTarget = owner;
                for (int[] cell : (ArrayList<int[]>) this.cells) {
                    int r = cell[1], c = cell[0];
                    if (!filledCells[r * 16 + c]) {
                        cbTarget.table.setCellValue(c, r, cbTarget.cellValues[r][c]);
                    }
                }

                // Stamp changed cells with the current time in seconds.
                double now = SystemClock.elapsedRealtime() / 1000.0;
                for (int[] cell : (ArrayList<int[]>) this.cells) {
                    cbTarget.table.setCellTime(cell[0], cell[1], now);
                }
            }

            // For an uncompressed message its name, or a fallback when null, becomes lastError, is
            // posted as status, and a MultiCallback3 built with 21 is queued.
            if (!msg.compressed) {
                owner.lastError = (msg.name != null) ? msg.name
                        : TuneUtil.getStringOrFallback(owner.context, 3061);
                owner.postStatus(TuneUtil.formatText(owner.context, 3062, owner.lastError));
                MultiTask batt2 = new MultiTask(21);
                owner.taskQueue.enqueue(new MultiCallback3(21, owner, batt2));
            }

            owner.refreshTable();
            owner.finishUpdate();

            // Forward the result to the caller's callback.
            Receiver pc = (Receiver) pending;
            // The Receiver gets null for a compressed message and lastError otherwise.
            String resultName = (pc != null)
                    ? (msg.compressed ? null : owner.lastError)
                    : owner.lastError;
            if (pc != null) {
                pc.onResult(resultName);
            }
        }
    }

    public GraphUpdateCallback(DashEntry item, String reason, ArrayList cells, String colNames, int sampleSize, ArrayList baseline) {
        this.pending = item;
        this.names = reason;
        this.cells = cells;
        this.values = colNames;
        this.sampleSize = sampleSize;
        this.target = baseline;
    }

    public GraphUpdateCallback(Activity activity, int itemCount, String type, String[] colNames, File[] data, FileCallback callback) {
        this.pending = activity.getClass();
        this.sampleSize = itemCount;
        this.names = type;
        this.cells = colNames;
        this.values = data;
        this.target = callback;
    }

    public GraphUpdateCallback(TuneController owner, Receiver pendingCallback, ArrayList cells, int sampleSize, ArrayList updateCells, double[] data) {
        this.target = owner;
        this.pending = pendingCallback;
        this.names = cells;
        this.sampleSize = sampleSize;
        this.cells = updateCells;
        this.values = data;
    }
}
