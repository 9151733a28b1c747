/*
 * Copies the auto-tune form on a VeAutoTuneActivity into its AutoTuneState and then applies the
 * result. run reads every input into the settings, holding the lock of the activity's current
 * TuneController session when there is one. That keeps the update from interleaving with other
 * code holding that lock. applySettings is called afterwards, outside the lock. readInputs parses
 * each numeric field, falls back to the current value and clamps, then copies the check box and
 * spinner position.
 */
package unnamed;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import cc.mibevo.dashforge.VeAutoTuneActivity;

public final class TuneInputApplier implements Runnable {
    public final VeAutoTuneActivity activity;
    public final AutoTuneState settings;
    public final EditText gainField;
    public final EditText rampField;
    public final EditText limitField;
    public final EditText offsetField;
    public final EditText countField;
    public final EditText sizeField;
    public final EditText delayField;
    public final EditText scaleField;
    public final CheckBox enabledBox;
    public final Spinner modeSpinner;

    public TuneInputApplier(VeAutoTuneActivity activity, AutoTuneState settings, EditText gainField, EditText rampField, EditText limitField, EditText offsetField, EditText countField, EditText sizeField, EditText delayField, EditText scaleField, CheckBox enabledBox, Spinner modeSpinner) {
        this.activity = activity;
        this.settings = settings;
        this.gainField = gainField;
        this.rampField = rampField;
        this.limitField = limitField;
        this.offsetField = offsetField;
        this.countField = countField;
        this.sizeField = sizeField;
        this.delayField = delayField;
        this.scaleField = scaleField;
        this.enabledBox = enabledBox;
        this.modeSpinner = modeSpinner;
    }

    @Override
    public final void run() {
        // Read once so the null test and the lock use the same session object even if the
        // activity's field changes meanwhile.
        TuneController session = this.activity.session;
        // Read the inputs under the session's lock while one is running
        if (session != null) {
            synchronized (session.lock) {
                readInputs();
            }
        } else {
            readInputs();
        }
        // Runs whether or not a session exists, and only after any lock is released.
        TuneController.applySettings(this.activity, this.settings);
    }

    /**
     * A blank or unreadable field keeps the current value, because that value is passed as the
     * fallback to readNumber and orDefault. Ranges: gain 0.5–10, ramp 1–40, limit 0–20, count
     * 1–256, size 3–200, scale 0.2–5. Min correction and dwell have no range.
     */
    public final void readInputs() {
        EditText editText = this.gainField;
        AutoTuneState autoTuneState = this.settings;
        double d = autoTuneState.gain;
        // Example: 15 typed into gain clamps to 10, and 0.2 clamps to 0.5.
        autoTuneState.gain = VeAutoTuneActivity.clamp(VeAutoTuneActivity.orDefault(VeAutoTuneActivity.readNumber(editText, d), autoTuneState.gain), 0.5d, 10.0d);
        AutoTuneState autoTuneState2 = this.settings;
        double d2 = autoTuneState2.ramp;
        autoTuneState2.ramp = VeAutoTuneActivity.clamp(VeAutoTuneActivity.orDefault(VeAutoTuneActivity.readNumber(this.rampField, d2), autoTuneState2.ramp), 1.0d, 40.0d);
        AutoTuneState autoTuneState3 = this.settings;
        double d3 = autoTuneState3.limit;
        autoTuneState3.limit = VeAutoTuneActivity.clamp(VeAutoTuneActivity.orDefault(VeAutoTuneActivity.readNumber(this.limitField, d3), autoTuneState3.limit), 0.0d, 20.0d);
        AutoTuneState autoTuneState4 = this.settings;
        double d4 = autoTuneState4.minCorr;
        // Min correction goes in with no range, so negative or very large values are kept.
        autoTuneState4.minCorr = VeAutoTuneActivity.orDefault(VeAutoTuneActivity.readNumber(this.offsetField, d4), autoTuneState4.minCorr);
        AutoTuneState autoTuneState5 = this.settings;
        double d5 = autoTuneState5.count;
        // The clamp happens in double and then the cast truncates toward zero, so 12.7 becomes 12;
        // the lower bound of 1 keeps count from reaching 0.
        autoTuneState5.count = (int) VeAutoTuneActivity.clamp(VeAutoTuneActivity.orDefault(VeAutoTuneActivity.readNumber(this.countField, d5), autoTuneState5.count), 1.0d, 256.0d);
        AutoTuneState autoTuneState6 = this.settings;
        double d6 = autoTuneState6.size;
        // Same truncation as count; a size of 2.9 clamps to 3 before the cast.
        autoTuneState6.size = (int) VeAutoTuneActivity.clamp(VeAutoTuneActivity.orDefault(VeAutoTuneActivity.readNumber(this.sizeField, d6), autoTuneState6.size), 3.0d, 200.0d);
        AutoTuneState autoTuneState7 = this.settings;
        double d7 = autoTuneState7.dwell;
        // Dwell, like min correction, is stored unclamped.
        autoTuneState7.dwell = VeAutoTuneActivity.orDefault(VeAutoTuneActivity.readNumber(this.delayField, d7), autoTuneState7.dwell);
        AutoTuneState autoTuneState8 = this.settings;
        double d8 = autoTuneState8.scale;
        autoTuneState8.scale = VeAutoTuneActivity.clamp(VeAutoTuneActivity.orDefault(VeAutoTuneActivity.readNumber(this.scaleField, d8), autoTuneState8.scale), 0.2d, 5.0d);
        this.settings.useExtra = this.enabledBox.isChecked();
        // Stores the spinner's position rather than its item, so it follows the adapter's order;
        // with nothing selected Android returns -1 (INVALID_POSITION).
        this.settings.modeIndex = this.modeSpinner.getSelectedItemPosition();
    }
}
