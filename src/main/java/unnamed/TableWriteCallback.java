package unnamed;

import cc.mibevo.dashforge.TableViewerActivity;

import java.util.ArrayList;

/**
 * Re-read of a table block after a refused write (TableBlockCallback): the grid takes the values
 * the device holds, its edit marks clear, and the pending write ends. A result for an older
 * revision or another table changes nothing but the pending flag.
 */
public final class TableWriteCallback implements BytesConsumer {
    public final TableViewerActivity activity;
    public final int revision;
    public final PacketField block;
    public final String refuseReason;
    public final ArrayList values;
    public final long[] offsets;

    public TableWriteCallback(TableViewerActivity activity, int revision, PacketField block, String refuseReason, ArrayList values, long[] offsets) {
        this.activity = activity;
        this.revision = revision;
        this.block = block;
        this.refuseReason = refuseReason;
        this.values = values;
        this.offsets = offsets;
    }

    @Override
    public final void consume(byte[] raw) {
        activity.runOnUiThread(() -> {
            TableViewerActivity a = activity;
            a.isTuningPending = false;
            DiagnosticLog.log("TBLBLOCK", block.name + ": write of " + values.size() + " cells refused (" + refuseReason + "), "
                    + (raw == null ? "re-read failed" : "re-read " + raw.length + " bytes"));
            if (raw == null || revision != a.currentRevision || a.currentTable != block || a.cellValues == null) return;
            int size = ConfigValues.sizeOfDataType(block.encoding);
            for (int r = 0; r < a.rowCount; r++) {
                for (int c = 0; c < a.columnCount; c++) {
                    int at = (r * a.columnCount + c) * size;
                    if (at + size > raw.length) continue;
                    double v = a.toDisplayValue(block, block.decode(ConfigValues.readPackedValue(raw, at, block.encoding)));
                    a.tableValues[r][c] = v;
                    a.cellValues[r][c] = (float) v;
                    a.cellEdited[r][c] = false;
                }
            }
            a.refreshView();
        });
    }
}
