package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import cc.mibevo.dashforge.TableViewerActivity;

/**
 * The positive button of the table cell edit dialog (GradientTableView, kind 0): the typed value
 * replaces the cell at column and row; text that is not a number changes nothing.
 */
public final class CellEditClickListener implements DialogInterface.OnClickListener {
    public final TableViewerActivity activity;
    public final EditText input;
    public final int column;
    public final int row;
    public final int kind;

    public CellEditClickListener(TableViewerActivity activity, EditText input, int column, int row, int kind) {
        this.activity = activity;
        this.input = input;
        this.column = column;
        this.row = row;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        float value;
        try {
            value = Float.parseFloat(input.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return;
        }
        activity.updateCellInPlace(row, column, value);
        activity.refreshView();
    }
}
