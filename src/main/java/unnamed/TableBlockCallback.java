/*
 * Handles the result of writing one table block from TableViewerActivity. It logs the outcome and
 * ignores results for an older revision or a table no longer shown. On success it refreshes the
 * grid and status; on failure it shows the reason and reads the block back from the device,
 * passing the same revision, block, values and offsets to TableWriteCallback.
 */
package unnamed;

import android.os.SystemClock;

import cc.mibevo.dashforge.TableViewerActivity;

import java.util.ArrayList;

public final class TableBlockCallback implements ReadCallback3 {
    public final TableViewerActivity activity;
    public final int tableIndex;
    public final PacketField block;
    public final ArrayList values;
    public final long startTime;
    public final int revision;
    public final long[] offsets;
    public TableBlockCallback(TableViewerActivity activity, int tableIndex, PacketField block, ArrayList values, long startTime, int revision, long[] offsets) { this.activity = activity; this.tableIndex = tableIndex; this.block = block; this.values = values; this.startTime = startTime; this.revision = revision; this.offsets = offsets; }
    @Override
    public final void onResult(ChunkedMessage result) {
        final boolean ok = result.compressed;
        final TableBlockCallback callback = this;
        final String error = result.name;
        final int index = callback.tableIndex;
        final TableViewerActivity activity = callback.activity;
        boolean remember = result.isFinal;
        // isFinal adds this table index to the activity's selected rows, even when the result
        // turns out stale below.
        if(remember) {
            TableViewerActivity.addSelectedRow(activity, index);
        }
        boolean exercised = false;
        // Every result is logged, stale ones included, with cell count, writes, verified count,
        // outcome and milliseconds since startTime.
        Utils.logAppend(new StringBuilder().append(callback.block.name).append(" cells=").append(callback.values.size()).append(" writes=")
                .append(result.count).append(" verified=").append(result.trailerIndex)
                .append(" ok=").append(ok).append(" ")
                .append(SystemClock.elapsedRealtime() - callback.startTime).append(" ms")
                , error != null ? " — ".concat(error) : "", "TBLBLOCK");
        // A result for another revision or table must not touch the current view; it only resets
        // the pending flag.
        if(callback.revision != activity.currentRevision || activity.currentTable != callback.block) {
            activity.isTuningPending = exercised;
            return;
        }
        if(ok) {
            activity.isTuningPending = exercised;
            activity.refreshView();
            // 0 and 8 are View.VISIBLE and View.GONE, so the clear button shows only while a
            // selection exists.
            activity.clearButton.setVisibility(activity.hasSelection() ? 0 : 8);
            activity.statusText.setTextColor(-11218815);
            activity.statusText.setText(TuneUtil.formatPlural(
                    activity, 3653, callback.values.size(), callback.values.size(), TableViewerActivity.getStatusText(activity, index)));
            return;
        }
        activity.statusText.setTextColor(-34190);
        activity.statusText.setText(TuneUtil.formatText(
                activity, 3654, result.name));
        // The write failed: re-read this table's block so the grid shows the
        // device's values.
        String refuseReason = result.name;
        int pageNum = callback.block.unusedInt;
        int byteOffset = callback.block.byteOffset;
        int elemBytes = ConfigValues.sizeOfDataType(callback.block.encoding);
        // The read covers the whole grid; e.g. 2-byte elements in a 16 by 16 table give 512 bytes
        // from byteOffset on the page taken from the block's unusedInt.
        int length = elemBytes * activity.columnCount * activity.rowCount;
        MemoryBlockReader.readBlock(EcuConfig.pageCode(activity.ecuProfile, pageNum), byteOffset, length, new TableWriteCallback(activity, callback.revision, callback.block, refuseReason, callback.values, callback.offsets));
    }
}
