/*
 * Dispatches clicks on the performance screen's buttons by action code, mostly acting on the
 * activity's shared PerfTracker state. Code 0 clears refreshPending, code 1 resets the timing run
 * and code 2 resets the peak g values. Code 3 aligns the axes to the current acceleration, and
 * code 4 toggles the speed unit. Code 5 and the default show confirmation dialogs whose confirm
 * action runs a BackgroundTask5 built from this listener with code 24 or 25. Every branch except 4
 * ends with a toast, while 4 relabels the clicked button.
 */
package unnamed;

import android.view.View;
import android.widget.Button;

import cc.mibevo.dashforge.PerfActivity;

public final class PerfClickListener implements View.OnClickListener {
    public final int action;
    public final PerfActivity activity;

    public PerfClickListener(PerfActivity perfActivity, int i) {
        this.action = i;
        this.activity = perfActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PerfActivity perf = this.activity;
        switch (action) {
            case 0:
                perf.refreshPending = false;
                perf.showToast(TuneUtil.getStringOrFallback(perf, 1958));
                return;
            case 1:
                PerfTracker state = perf.state;
                state.autoAlign = false;
                // NaN marks the reaction time as not yet measured. Each target also gets NaN times
                // and done set to false, so every target can be timed again.
                state.reactionTime = Double.NaN;
                state.lastForwardG = 0.0d;
                state.aligned = false;
                for (Sample target : state.targets) {
                    target.brakeDistance = Double.NaN;
                    target.trap = Double.NaN;
                    target.resultTime = Double.NaN;
                    target.active = false;
                }
                perf.showToast(TuneUtil.getStringOrFallback(perf, 1942));
                return;
            case 2:
                PerfTracker state2 = perf.state;
                state2.maxLateralG = 0.0d;
                state2.maxBrakeG = 0.0d;
                state2.maxForwardG = 0.0d;
                perf.showToast(TuneUtil.getStringOrFallback(perf, 1944));
                return;
            case 3:
                PerfTracker state3 = perf.state;
                float[] aligned = state3.linearAccel;
                // The vector length in m/s² divided by standard gravity gives g, and anything
                // under 0.06 g (about 0.59 m/s²) is refused. Example: (0.3, 0.3, 0.3) has length
                // about 0.52, which is 0.053 g, so it is refused with a toast.
                if (aligned == null || Math.sqrt(PerfTracker.dot(aligned, aligned)) / 9.80665d < 0.06d) {
                    perf.showToast(TuneUtil.getStringOrFallback(perf, 1947));
                    return;
                }
                // Alignment uses the live linear acceleration vector that just passed the
                // threshold check.
                state3.calibrateForward(state3.linearAccel);
                perf.showToast(TuneUtil.getStringOrFallback(perf, 1946));
                return;
            case 4:
                String key = "perf.speed";
                // Flips the stored metric choice for the "perf.speed" key.
                UnitConverter.setMetric(perf, key, !UnitConverter.isMetric(perf, key));
                // If no unit setting is registered for the key, the button shows an empty unit
                // label.
                UnitDef setting = UnitConverter.getUnit(key);
                ((Button) view).setText(TuneUtil.formatText(perf, 1986, setting == null ? "" : UnitConverter.unitLabel(setting.unitType, UnitConverter.isMetric(perf, key))));
                return;
            case 5:
                // Both confirmation dialogs use string 1951 as their confirm button label.
                perf.showConfirmWithCancel(TuneUtil.getStringOrFallback(perf, 1949), TuneUtil.getStringOrFallback(perf, 1950), TuneUtil.getStringOrFallback(perf, 1951), new BackgroundTask5(24, this));
                return;
            default:
                perf.showConfirmWithCancel(TuneUtil.getStringOrFallback(perf, 1954), TuneUtil.getStringOrFallback(perf, 1955), TuneUtil.getStringOrFallback(perf, 1951), new BackgroundTask5(25, this));
                return;
        }
    }
}
