/*
 * Turns a raw table read into display values for TableViewerActivity. A null read is logged and
 * reported to the ValueCallback as null. Otherwise scale and offset are evaluated against the
 * project's active ValueCache, and each column is decoded from the packed bytes and converted for
 * display. The resulting array goes to the callback.
 */
package unnamed;

import cc.mibevo.dashforge.TableViewerActivity;

// BytesConsumer that scales raw table bytes into display values per column.
public final class TableReadCallback implements BytesConsumer {
    public final PacketField source;
    public final ValueCallback callback;
    public final int columns;
    public final TableViewerActivity viewer;

    public TableReadCallback(TableViewerActivity viewer, PacketField source, ValueCallback callback, int columns) {
        this.viewer = viewer;
        this.source = source;
        this.callback = callback;
        this.columns = columns;
    }

    @Override
    public final void consume(byte[] bytes) {
        ValueCallback callback = this.callback;
        PacketField source = this.source;
        if (bytes == null) {
            Utils.logAppendTwo(new StringBuilder(), source.name, ": read failed", "TBLVIEW");
            callback.onValues(null);
            return;
        }
        TableViewerActivity viewer = this.viewer;
        ValueCache cache = ValueCache.activeFor(viewer.projectName);
        double scale = source.evaluateScale(cache);
        double val = source.evaluateOffset(cache);

        // A dynamic field with no scale or offset formula and a zero scale falls back to scale 1
        // and offset 0, and marks the viewer as having pending changes.
        if (source.dynamic && source.scaleFormula == null && source.offsetFormulaText == null && source.scale == 0.0) {
            viewer.hasPendingChanges = true;
            scale = 1.0;
            val = 0.0;
        } else if ((source.scaleFormula != null && source.scaleFormula.contains("ByOffset"))
                || (source.offsetFormulaText != null && source.offsetFormulaText.contains("ByOffset"))) {
            // Formulas mentioning ByOffset that evaluate to NaN, infinity or a zero scale take the
            // same identity fallback and pending-changes mark.
            if (Double.isNaN(scale) || Double.isNaN(val) || Double.isInfinite(scale) || Double.isInfinite(val) || scale == 0.0) {
                viewer.hasPendingChanges = true;
                scale = 1.0;
                val = 0.0;
            }
        }
        // Any NaN still left after those fallbacks reports null instead of values.
        if (Double.isNaN(scale) || Double.isNaN(val)) {
            callback.onValues(null);
            return;
        }
        int columns = this.columns;
        double[] values = new double[columns];
        for (int i = 0; i < columns; i++) {
            // Column i starts at i times the encoding's element size. For example, with a 2-byte
            // type, column 3 is read from byte 6, so bytes must hold at least columns times that
            // size.
            values[i] = source.decodeWith(scale, val, ConfigValues.readPackedValue(bytes, i * ConfigValues.sizeOfDataType(source.encoding), source.encoding));
        }
        for (int i = 0; i < columns; i++) {
            values[i] = viewer.toDisplayValue(source, values[i]);
        }
        callback.onValues(values);
    }
}
