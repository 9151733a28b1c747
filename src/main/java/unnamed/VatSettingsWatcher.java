/*
 * Rebuilds the exhaust delay preview each time run is called, for example after
 * TuneOptionSelectListener fills in a preset. It copies the saved model's settings field by field
 * into a fresh ExhaustDelayModel, lets AutoTuneTask.applyInputs overwrite that copy from the
 * dialog's inputs, and hands the copy to the chart through modelRef. It then writes a summary line
 * using the middle rpm and load ticks.
 */
package unnamed;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cc.mibevo.dashforge.VeAutoTuneActivity;

/**
 * The exhaust delay dialog's preview: after each edit the typed values go, with the same limits
 * as saving them (AutoTuneTask.applyInputs), into a copy of the model that the chart draws, and
 * the line under the fields shows the delay that copy gives in the middle of the table. The model
 * itself changes only when the dialog saves.
 */
public final class VatSettingsWatcher implements Runnable {
    public final VeAutoTuneActivity activity;
    public final ExhaustDelayModel model;
    public final float[] rpmTicks;
    public final float[] loadTicks;
    /**
     * A one-slot holder: run puts each new preview in slot 0.
     */
    public final ExhaustDelayModel[] modelRef;
    public final HeatmapView chart;
    public final EditText displacementInput;
    public final EditText pipeFactorInput;
    public final EditText pipeDiameterInput;
    public final CheckBox splitBankBox;
    public final CheckBox turboBox;
    public final EditText sensorDelayInput;
    public final EditText overrideDelayInput;
    public final TextView savedLine;

    public VatSettingsWatcher(VeAutoTuneActivity activity, ExhaustDelayModel model, float[] rpmTicks, float[] loadTicks,
                              ExhaustDelayModel[] modelRef, HeatmapView chart, EditText displacementInput,
                              EditText pipeFactorInput, EditText pipeDiameterInput, CheckBox splitBankBox, CheckBox turboBox,
                              EditText sensorDelayInput, EditText overrideDelayInput, TextView savedLine) {
        this.activity = activity;
        this.model = model;
        this.rpmTicks = rpmTicks;
        this.loadTicks = loadTicks;
        this.modelRef = modelRef;
        this.chart = chart;
        this.displacementInput = displacementInput;
        this.pipeFactorInput = pipeFactorInput;
        this.pipeDiameterInput = pipeDiameterInput;
        this.splitBankBox = splitBankBox;
        this.turboBox = turboBox;
        this.sensorDelayInput = sensorDelayInput;
        this.overrideDelayInput = overrideDelayInput;
        this.savedLine = savedLine;
    }

    @Override
    public final void run() {
        ExhaustDelayModel m = this.model;
        // Starting from the model's current values means the preview differs from it only where
        // applyInputs writes values from the fields.
        ExhaustDelayModel preview = new ExhaustDelayModel();
        preview.displacementLiters = m.displacementLiters;
        preview.cylinders = m.cylinders;
        preview.pipeFactor = m.pipeFactor;
        preview.pipeDiameterInches = m.pipeDiameterInches;
        preview.revsPerCycle = m.revsPerCycle;
        preview.lengthMultiplier = m.lengthMultiplier;
        preview.sensorDelayMs = m.sensorDelayMs;
        preview.otherDelayMs = m.otherDelayMs;
        preview.overrideDelayMs = m.overrideDelayMs;
        preview.splitBank = m.splitBank;
        preview.turbo = m.turbo;
        preview.delayTable = m.delayTable;
        preview.rpmAxis = m.rpmAxis;
        preview.loadAxis = m.loadAxis;
        // The task is given the preview rather than this.model, so editing the fields never
        // changes the saved model.
        new AutoTuneTask(this.activity, preview, this.displacementInput, this.pipeFactorInput, this.pipeDiameterInput,
                this.splitBankBox, this.turboBox, this.sensorDelayInput, this.overrideDelayInput).applyInputs();
        // Replacing slot 0 before invalidate makes the redraw that follows use this preview rather
        // than an older one.
        this.modelRef[0] = preview;
        this.chart.invalidate();
        // Index length / 2 picks the middle tick, or the upper of the two middle ones when the
        // count is even: 5 ticks give index 2 and 16 give index 8. An empty tick array would throw
        // here.
        double rpm = this.rpmTicks[this.rpmTicks.length / 2];
        double load = this.loadTicks[this.loadTicks.length / 2];
        // Text 556 is filled with rpm, load and the preview's delay at that point, each rounded to
        // whole numbers.
        this.savedLine.setText(TuneUtil.formatText(this.activity, 556, DashForgeUtils.formatFixed(rpm, 0),
                DashForgeUtils.formatFixed(load, 0), DashForgeUtils.formatFixed(preview.lookupDelay(rpm, load, Double.NaN), 0)));
    }
}
