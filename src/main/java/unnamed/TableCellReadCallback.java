/*
 * Handles the reply to reading back one written table cell. Final-chunk bookkeeping runs first,
 * and results from an older generation or another table are then dropped. A null payload runs
 * onEmpty and shows the message name in red. Otherwise the raw value is decoded, scaled,
 * formatted, stored in the grid and logged under TBLWRITE, and comparing it with expectedValue
 * picks a green or red status.
 */
package unnamed;

import android.view.View;

import cc.mibevo.dashforge.TableViewerActivity;

import java.util.Locale;

/** Read-back of a written table cell: shows the value read and whether it matches what was written. */
public final class TableCellReadCallback implements ReadCallback3
{
    public final TableViewerActivity activity;
    public final int sheetId;
    public final int expectedGen;
    public final PacketField cell;
    public final Runnable onEmpty;
    public final long expectedValue;
    public final int rowIndex;
    public final int colIndex;
    public final String intended;
    public final int offset;

    public TableCellReadCallback(TableViewerActivity activity, int sheetId, int expectedGen, PacketField cell, Runnable onEmpty, long expectedValue, int rowIndex, int colIndex, String intended, int offset)
    {
        this.activity = activity;
        this.sheetId = sheetId;
        this.expectedGen = expectedGen;
        this.cell = cell;
        this.onEmpty = onEmpty;
        this.expectedValue = expectedValue;
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
        this.intended = intended;
        this.offset = offset;
    }

    @Override
    public final void onResult(ChunkedMessage msg)
    {
        // addSelectedRow runs before the staleness check, so it happens even for a result that is
        // then ignored.
        if (msg.isFinal) TableViewerActivity.addSelectedRow(activity, sheetId);
        // The table check is by reference: a result for any other PacketField is dropped.
        if (expectedGen != activity.generation || activity.currentTable != cell) return;
        byte[] got = msg.join();
        if (got == null)
        {
            if (onEmpty != null) onEmpty.run();
            activity.statusText.setTextColor(0xFFFF7A72);
            activity.statusText.setText(TableViewerActivity.capitalizeFirst(activity, msg.name));
            activity.clearButton.setVisibility(activity.hasSelection() ? View.VISIBLE : View.GONE);
            return;
        }
        // The match is judged on the raw packed value, not the scaled double, so display rounding
        // cannot turn a correct write into a mismatch.
        long got_raw = ConfigValues.readPackedValue(got, 0, cell.encoding);
        double disp = activity.toDisplayValue(activity.currentTable,
            cell.decodeWith(activity.scaleMin, activity.scaleMax, got_raw));
        double shown = activity.computeScaleFactor() * disp;
        String shownStr = String.format(Locale.US,
            Utils.appendIntAndTextTo(new StringBuilder("%."), activity.interpolationMode, "f"), Double.valueOf(shown));
        // A reply shorter than the encoding's size never counts as a match.
        boolean exact = got.length >= ConfigValues.sizeOfDataType(cell.encoding)
            && ConfigValues.readPackedValue(got, 0, cell.encoding) == expectedValue;
        // The grid gets the value read back, not the intended one, and the cell is marked edited
        // when that array exists.
        activity.cellValues[rowIndex][colIndex] = (float) shown;
        if (activity.cellEdited != null) activity.cellEdited[rowIndex][colIndex] = true;
        activity.refreshView();
        // A match shows green with text 3658 and the sheet status; a mismatch shows red with text
        // 3659 and the intended value.
        activity.statusText.setTextColor(exact ? 0xFF54D081 : 0xFFFF7A72);
        activity.statusText.setText(exact
            ? TuneUtil.formatText(activity, 3658, shownStr,
                TableViewerActivity.getStatusText(activity, sheetId))
            : TuneUtil.formatText(activity, 3659, shownStr, intended));
        activity.clearButton.setVisibility(activity.hasSelection() ? View.VISIBLE : View.GONE);
        DiagnosticLog.log("TBLWRITE",
            cell.name + " off=" + offset + " intended=" + intended + " readback=" + shownStr + " ok=" + exact);
    }

}
