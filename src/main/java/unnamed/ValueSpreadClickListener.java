/*
 * Click handler with two behaviours, fixed by the constructor that built it. Mode 0 reads two
 * numbers and fills count EditText fields with an even linear spread between them. Mode 1 shows a
 * list of PendingMatch entries in a dialog, or reports in the status view that there are none.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public final class ValueSpreadClickListener implements View.OnClickListener {
    public final int mode;
    public final Object source;
    public final Object target;
    public final TextView statusView;
    public final Activity activity;
    public final int count;
    public final EditText[] fields;
    public final int decimals;

    /**
     * Mode 0: source and target are the EditTexts holding the first and last values, and fields
     * must hold at least count entries.
     */
    public ValueSpreadClickListener(EditText source, EditText target, TextView statusView, Activity activity, int count, EditText[] fields, int decimals) {
        this.mode = 0;
        this.source = source;
        this.target = target;
        this.statusView = statusView;
        this.activity = activity;
        this.count = count;
        this.fields = fields;
        this.decimals = decimals;
    }

    /**
     * Mode 1: source is a list of PendingMatch entries, and target holds a TuneStatusPanel.
     */
    public ValueSpreadClickListener(ArrayList source, TextView statusView, Activity activity, int count, TuneStatusPanel target, EditText[] fields, int decimals) {
        this.mode = 1;
        this.source = source;
        this.statusView = statusView;
        this.activity = activity;
        this.count = count;
        this.target = target;
        this.fields = fields;
        this.decimals = decimals;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        int count = this.count;
        TextView statusView = this.statusView;
        Object source = this.source;
        Activity activity = this.activity;
        int index = 0;
        switch (mode) {
            case 0: {
                double spread;
                double start;
                try {
                    // Both inputs are parsed after trimming. If parseFinite throws for either one,
                    // an error string goes to the status view and no field changes.
                    spread = PacketField.parseFinite(((EditText) source).getText().toString().trim());
                    start = PacketField.parseFinite(((EditText) target).getText().toString().trim());
                } catch (Throwable parseError) {
                    LapStorage.setOptionalText(statusView, TuneUtil.getStringOrFallback(activity, 3566), -34190);
                    return;
                }
                // interpolate linearly from the first value to the second across all fields
                double[] values = new double[count];
                // A single field gets the first value, and count 0 leaves nothing to fill.
                if (count == 1) {
                    values[0] = spread;
                } else {
                    for (int i = 0; i < count; i++) {
                        // Field i gets first + (last - first) * i / (count - 1). For example,
                        // count 5 from 10 to 20 gives 10, 12.5, 15, 17.5 and 20. The last field
                        // takes the second value directly rather than through the formula.
                        values[i] = i == count - 1
                                ? start
                                : spread + (start - spread) * i / (count - 1);
                    }
                }
                for (; index < count; index++) {
                    // Each value is formatted with the given number of decimals.
                    fields[index].setText(LapStorage.formatDecimal(values[index], decimals));
                }
                return;
            }
            default: {
                ArrayList list = (ArrayList) source;
                // An empty list only sets a message in the status view, formatted with count.
                if (list.isEmpty()) {
                    LapStorage.setOptionalText(statusView, TuneUtil.formatText(activity, 3682, count), -6643546);
                } else {
                    int size = list.size();
                    String[] ss = new String[size];
                    for (; index < size; index++) {
                        // Each dialog item is the entry's name, then two spaces, then its detail
                        // in parentheses.
                        ss[index] = Utils.appendTwoTo(new StringBuilder().append(((PendingMatch) list.get(index)).name).append("  ("), ((PendingMatch) list.get(index)).detail, ")");
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle(TuneUtil.getStringOrFallback(activity, 3681))
                            .setItems(ss, new DialogActionListener(7, this))
                            .show();
                }
                return;
            }
        }
    }
}
