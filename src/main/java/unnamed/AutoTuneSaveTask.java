/*
 * Copies the values typed into an auto-tune form into an AutoTuneState, then saves that state
 * through TuneController.saveAutoTune. The form's fields and checkboxes are captured when the task
 * is built. run does the copy in applyInputs, holding the activity session's lock when a session
 * exists, and saves after the lock is released. Each numeric field is read with the value already
 * in the state as its fallback. Temperatures are kept in Celsius in the state, whatever unit the
 * form shows.
 */
package unnamed;

import android.widget.CheckBox;
import android.widget.EditText;

import cc.mibevo.dashforge.VeAutoTuneActivity;

public final class AutoTuneSaveTask implements Runnable {
    public final VeAutoTuneActivity activity;
    public final AutoTuneState state;
    public final EditText ambientInput;
    /**
     * Unit the temperature fields are shown in, fixed when the task is built. applyInputs converts
     * with this flag, not with unitsCheck, even though state.celsius is later set from that
     * checkbox.
     */
    public final boolean celsius;
    public final EditText coolantInput;
    public final EditText mapInput;
    public final EditText rpmInput;
    public final EditText tpsInput;
    public final EditText iatInput;
    public final EditText lambdaInput;
    public final EditText targetInput;
    public final EditText cellInput;
    public final EditText dwellInput;
    public final EditText limitInput;
    public final EditText steps;
    public final CheckBox unitsCheck;
    public final CheckBox enableCheck;

    public AutoTuneSaveTask(VeAutoTuneActivity activity,
                     AutoTuneState state,
                     EditText ambientInput,
                     boolean celsius,
                     EditText coolantInput,
                     EditText mapInput,
                     EditText rpmInput,
                     EditText tpsInput,
                     EditText iatInput,
                     EditText lambdaInput,
                     EditText targetInput,
                     EditText cellInput,
                     EditText dwellInput,
                     EditText limitInput,
                     EditText steps,
                     CheckBox unitsCheck,
                     CheckBox enableCheck) {
        this.activity = activity;
        this.state = state;
        this.ambientInput = ambientInput;
        this.celsius = celsius;
        this.coolantInput = coolantInput;
        this.mapInput = mapInput;
        this.rpmInput = rpmInput;
        this.tpsInput = tpsInput;
        this.iatInput = iatInput;
        this.lambdaInput = lambdaInput;
        this.targetInput = targetInput;
        this.cellInput = cellInput;
        this.dwellInput = dwellInput;
        this.limitInput = limitInput;
        this.steps = steps;
        this.unitsCheck = unitsCheck;
        this.enableCheck = enableCheck;
    }

    public final void applyInputs() {
        // Temperatures are stored in Celsius; input shown in Fahrenheit is converted back.
        double fallbackDisplay = VeAutoTuneActivity.celsiusToDisplay(state.ambientTemp, celsius);
        double ambientDisplay = VeAutoTuneActivity.readNumber(ambientInput, fallbackDisplay);
        double prevAmbient = state.ambientTemp;
        state.ambientTemp = !Double.isNaN(ambientDisplay)
                ? (celsius ? ambientDisplay
                : (ambientDisplay - 32.0) * 5.0 / 9.0)
                : prevAmbient;

        // Coolant follows the same steps as ambient: fallback in display units, a NaN result keeps
        // the old value, and Fahrenheit input is converted back to Celsius.
        double coolantDisplay = VeAutoTuneActivity.celsiusToDisplay(state.coolantTemp, celsius);
        double coolantRead = VeAutoTuneActivity.readNumber(coolantInput, coolantDisplay);
        double prevCoolant = state.coolantTemp;
        state.coolantTemp = !Double.isNaN(coolantRead)
                ? (celsius ? coolantRead
                : (coolantRead - 32.0) * 5.0 / 9.0)
                : prevCoolant;

        // Each field passes its current state value as readNumber's fallback. These fields also go
        // through orDefault with that same value, while rpm, tps and iat store readNumber's result
        // without it.
        state.mapValue = VeAutoTuneActivity.orDefault(VeAutoTuneActivity.readNumber(mapInput, state.mapValue), state.mapValue);
        state.rpm = VeAutoTuneActivity.readNumber(rpmInput, state.rpm);
        state.tps = VeAutoTuneActivity.readNumber(tpsInput, state.tps);
        state.iat = VeAutoTuneActivity.readNumber(iatInput, state.iat);
        state.lambda = VeAutoTuneActivity.orDefault(VeAutoTuneActivity.readNumber(lambdaInput, state.lambda), state.lambda);
        state.targetLambda = VeAutoTuneActivity.orDefault(VeAutoTuneActivity.readNumber(targetInput, state.targetLambda), state.targetLambda);
        state.cell = VeAutoTuneActivity.orDefault(VeAutoTuneActivity.readNumber(cellInput, state.cell), state.cell);
        state.dwell = VeAutoTuneActivity.orDefault(VeAutoTuneActivity.readNumber(dwellInput, state.dwell), state.dwell);
        state.limit = VeAutoTuneActivity.orDefault(VeAutoTuneActivity.readNumber(limitInput, state.limit), state.limit);
        state.steps = VeAutoTuneActivity.orDefault(VeAutoTuneActivity.readNumber(steps, state.steps), state.steps);
        // Checkbox states are read last, so changing unitsCheck has no effect on how this call
        // converted the temperatures above.
        state.celsius = unitsCheck.isChecked();
        state.enabled = enableCheck.isChecked();
    }

    @Override
    public final void run() {
        // The session is read once into a local, so the null check and the synchronized block use
        // the same object.
        TuneController session = activity.session;
        if (session != null) {
            // Holding session.lock keeps this state update from interleaving with other code that
            // locks the same object; the save below runs after the lock is released.
            synchronized (session.lock) {
                applyInputs();
            }
        } else {
            applyInputs();
        }
        // Saving happens on both paths, after the inputs have been applied.
        TuneController.saveAutoTune(activity, state);
    }
}
