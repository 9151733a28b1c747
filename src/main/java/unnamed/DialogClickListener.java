package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import cc.mibevo.dashforge.TableViewerActivity;
import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.util.Arrays;

/**
 * Dialog confirm handler: kind 0 edits a table-viewer cell, and every other kind sets an auto-tune
 * table cell.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final EditText input;
    public final int row;
    public final int column;

    public DialogClickListener(Object target, EditText input, int row, int column, int kind) {
        this.kind = kind;
        this.target = target;
        this.input = input;
        this.row = row;
        this.column = column;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                TableViewerActivity tableViewer = (TableViewerActivity) target;
                double displayValue;
                try {
                    // Input that parseFinite rejects shows a message and leaves the cell
                    // unchanged.
                    displayValue = SettingField.parseFinite(input.getText().toString().trim());
                } catch (Throwable ignored) {
                    tableViewer.showToast(TuneUtil.getStringOrFallback(tableViewer, 3566));
                    return;
                }
                int cellRow = row;
                int cellColumn = column;
                int mode = TableViewerActivity.DEFAULT_MODE;
                // No write happens while tuning is pending.
                if (tableViewer.isTuningPending()) {
                    return;
                }
                SettingField field = tableViewer.currentTable;
                if (field == null) {
                    return;
                }

                // The entered value is divided by the scale factor and converted to raw before
                // validation; a rejected value shows the field's description instead.
                boolean valid = TableViewerActivity.isValidValue(field,
                        CellMath.displayToRaw(tableViewer, field, displayValue / tableViewer.computeScaleFactor(), TableViewerActivity.hasConnection()));
                SettingField current = tableViewer.currentTable;
                if (!valid) {
                    tableViewer.showToast(tableViewer.describeInvalidValue(current));
                    return;
                }
                tableViewer.writeCellValue(cellRow, cellColumn, current.encodeWith(
                        CellMath.displayToRaw(tableViewer, current, displayValue / tableViewer.computeScaleFactor(), TableViewerActivity.hasConnection()),
                        tableViewer.scaleMin, tableViewer.scaleMax), null);
                return;
            default:
                // Input readNumber cannot read becomes NaN, which clears the cell.
                double nextInput = VeAutoTuneActivity.readNumber(input, Double.NaN);
                Algorithms session = ((VeAutoTuneActivity) ((Owner) target).activity).session;
                if (session != null) {
                    // Cell edits hold the session lock; a value other than NaN is clamped to 20
                    // through 2000.
                    synchronized (session.lock) {
                        TuneTable table = (TuneTable) ((Owner) target).table;
                        // A missing grid is created as 16 by 16 NaN cells, so row and column must
                        // then be below 16.
                        if (table.cells == null) {
                            table.cells = new double[16][16];
                            for (double[] rows : table.cells) Arrays.fill(rows, Double.NaN);
                        }
                        ((TuneTable) ((Owner) target).table).cells[row][column] = Double.isNaN(nextInput)
                                ? Double.NaN : VeAutoTuneActivity.clamp(nextInput, 20.0, 2000.0);
                    }
                    ((TuneTable[]) ((Owner) target).tables)[0].cells = ((TuneTable) ((Owner) target).table).cells;
                    ((TableView) ((Owner) target).view).invalidate();
                }
        }
    }
}
