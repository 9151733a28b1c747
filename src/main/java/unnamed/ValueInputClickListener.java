/*
 * Dialog button listener that parses a number from an EditText and applies it to the selected
 * cells of TableViewerActivity. Mode 0 passes 1 as the second PercentOrFixedValue argument; every
 * other mode passes 2. Any parse failure shows message 3566 and leaves the cells untouched.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import cc.mibevo.dashforge.TableViewerActivity;

public final class ValueInputClickListener implements DialogInterface.OnClickListener {
    public final TableViewerActivity activity;
    public final EditText input;
    public final int mode;

    public ValueInputClickListener(TableViewerActivity activity, EditText editText, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = editText;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        double parseFinite;
        switch (this.mode) {
            case 0:
                try {
                    // The text is trimmed first, so surrounding spaces are accepted; any Throwable
                    // from parseFinite counts as invalid input.
                    parseFinite = PacketField.parseFinite(this.input.getText().toString().trim());
                } catch (Throwable th) {
                    this.activity.showMessage(TuneUtil.getStringOrFallback(this.activity, 3566));
                    return;
                }
                this.activity.tuneSelectedCells(new PercentOrFixedValue(parseFinite, 1));
                return;
            default:
                try {
                    parseFinite = PacketField.parseFinite(this.input.getText().toString().trim());
                } catch (Throwable th2) {
                    this.activity.showMessage(TuneUtil.getStringOrFallback(this.activity, 3566));
                    return;
                }
                this.activity.tuneSelectedCells(new PercentOrFixedValue(parseFinite, 2));
                return;
        }
    }
}
