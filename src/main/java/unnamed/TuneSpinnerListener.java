/*
 * Reacts to a choice in the VE auto-tune delay spinner. It writes the chosen preset's default
 * value into the value field and toasts the preset's name and description as "name: description".
 * It then runs the settings watcher. The field, the toast and the watcher all work on the same
 * preset entry.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import cc.mibevo.dashforge.VeAutoTuneActivity;

public final class TuneSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final VeAutoTuneActivity activity;
    public final EditText valueField;
    public final VatSettingsWatcher watcher;
    // The spinner reports its initial selection once; that first call is ignored.
    public boolean skipFirst;

    public TuneSpinnerListener(VeAutoTuneActivity activity, EditText valueField, VatSettingsWatcher watcher) {
        this.activity = activity;
        this.valueField = valueField;
        this.watcher = watcher;
        this.skipFirst = true;
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int i, long j) {
        if (this.skipFirst) {
            this.skipFirst = false;
            return;
        }
        // The spinner position indexes ExhaustDelayModel.sensorDelays directly, so the spinner entries must
        // follow that array's order.
        TuneOption[] tuneOptionArr = ExhaustDelayModel.sensorDelays;
        TuneOption preset = tuneOptionArr[i];
        // The default is formatted with 0 decimal places before it goes into the field.
        String format = DashForgeUtils.formatFixed(preset.defaultValue, 0);

        this.valueField.setText(format);

        StringBuilder label = new StringBuilder();
        TuneOption preset2 = tuneOptionArr[i];

        // A negative resource id means the preset carries literal text; otherwise the string
        // resource is looked up, with a fallback.
        String name1 = preset2.nameRes < 0 ? preset2.name : TuneUtil.getStringOrFallback(this.activity, preset2.nameRes);
        String name2 = preset2.descriptionRes < 0 ? preset2.description : TuneUtil.getStringOrFallback(this.activity, preset2.descriptionRes);
        label.append(name1).append(": ").append(name2);

        this.activity.showToast(label.toString());
        // The watcher runs after the field is set, so it sees the new value.
        this.watcher.run();
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
