package unnamed;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import cc.mibevo.dashforge.VeAutoTuneActivity;

/**
 * The exhaust delay dialog's preset spinner: a preset fills in the pipe factor, the pipe diameter
 * and the split-bank and turbo boxes, shows its note, and then lets the watcher redraw.
 */
public final class TuneOptionSelectListener implements AdapterView.OnItemSelectedListener {
    public final VeAutoTuneActivity activity;
    public final EditText factorField;
    public final EditText pipeField;
    public final CheckBox splitBox;
    public final CheckBox turboBox;
    public final ExhaustDelayModel model;
    public final VatSettingsWatcher watcher;
    // The spinner reports its initial selection once; that first call is ignored.
    public boolean skipFirst;

    public TuneOptionSelectListener(VeAutoTuneActivity activity, EditText factorField, EditText pipeField, CheckBox splitBox, CheckBox turboBox, ExhaustDelayModel model, VatSettingsWatcher watcher) {
        this.activity = activity;
        this.factorField = factorField;
        this.pipeField = pipeField;
        this.splitBox = splitBox;
        this.turboBox = turboBox;
        this.model = model;
        this.watcher = watcher;
        this.skipFirst = true;
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int i, long j) {
        if (this.skipFirst) {
            this.skipFirst = false;
            return;
        }
        // The spinner position indexes ExhaustDelayModel.presets directly.
        TuneSnapshot preset = ExhaustDelayModel.presets[i];
        this.factorField.setText(DashForgeUtils.formatFixed(preset.minValue, 2));
        this.pipeField.setText(DashForgeUtils.formatFixed(preset.maxValue, 2));
        this.splitBox.setChecked(preset.enabled);
        this.turboBox.setChecked(preset.visible);
        // A negative text id means the literal name or note is shown.
        String name = preset.count < 0 ? preset.label : TuneUtil.getStringOrFallback(this.activity, preset.count);
        String note = preset.steps < 0 ? preset.units : TuneUtil.getStringOrFallback(this.activity, preset.steps);
        this.activity.showToast(name + ": " + note);
        this.watcher.run();
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
