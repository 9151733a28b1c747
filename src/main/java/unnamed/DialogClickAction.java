package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import cc.mibevo.dashforge.TableViewerActivity;

/**
 * The positive button of the curve point edit dialog (LineChartView, kind 1). The typed value is
 * committed to the point the same way a drag commits it; text that is not a number changes
 * nothing.
 */
public final class DialogClickAction implements DialogInterface.OnClickListener {
    public final TableViewerActivity activity;
    public final EditText input;
    public final int index;
    public final int kind;

    public DialogClickAction(TableViewerActivity activity, EditText input, int index, int kind) {
        this.activity = activity;
        this.input = input;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind != 1 || activity.editValues == null || index < 0 || index >= activity.editValues.length) return;
        float value;
        try {
            value = Float.parseFloat(input.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return;
        }
        activity.pendingRow = index;
        activity.lastValue = activity.editValues[index];
        TableViewerActivity.commitCellValue(activity, index, value);
    }
}
