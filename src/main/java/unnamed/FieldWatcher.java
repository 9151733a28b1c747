/*
 * Refreshes a dialog each time the watched text changes. afterTextChanged first runs the
 * BinEncodeTask, then hands the dialog, state, settings, args, field and activity to
 * LapStorage.updateImportButton. The other two TextWatcher callbacks do nothing, so each edit,
 * including clearing the field, triggers the pair once.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public final class FieldWatcher implements TextWatcher {
    public final BinEncodeTask onChange;
    public final AlertDialog dialog;
    public final StageResult state;
    public final TuneStatusPanel settings;
    public final Object[] args;
    public final TextView field;
    public final Activity activity;

    public FieldWatcher(BinEncodeTask onChange, AlertDialog alertDialog, StageResult state, TuneStatusPanel settings, Object[] args, TextView textView, Activity activity) {
        this.onChange = onChange;
        this.dialog = alertDialog;
        this.state = state;
        this.settings = settings;
        this.args = args;
        this.field = textView;
        this.activity = activity;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        // Runs before updateImportButton on every edit, so the button update comes after whatever
        // onChange does.
        this.onChange.run();
        TextView textView = this.field;
        Activity activity = this.activity;
        LapStorage.updateImportButton(this.dialog, this.state, this.settings, this.args, textView, activity);
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
