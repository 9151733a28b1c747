/*
 * Handles the crank screen's buttons. Mode 0 steps the value by +stepSize and any mode other than
 * 0 or 1 by -stepSize, with increase passed along as the direction. Mode 1 instead uses increase
 * to choose which field takes the curve-fitted optimum for the selected bin, then refreshes the
 * screen and reports the new value.
 */
package unnamed;

import android.view.View;

import cc.mibevo.dashforge.CrankActivity;

import java.util.ArrayList;

public final class CrankClickListener implements View.OnClickListener {
    public final int mode;
    public final CrankActivity activity;
    public final boolean increase;

    public CrankClickListener(CrankActivity activity, boolean incr, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.increase = incr;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        int mode = this.mode;
        boolean z = this.increase;
        CrankActivity activity = this.activity;
        switch (mode) {
            case 0:
                CrankActivity.stepValue(activity, z, activity.stepSize);
                return;
            case 1:
                // Takes the fitted value for the selected entry and applies it to the first or second field.
                int rawLoadSteps = z ? 1 : 0;
                // The inverse flag (0 for the first field, 1 for the second) is what fitCurve
                // receives.
                int rawDirection = rawLoadSteps ^ 1;

                ArrayList samples = activity.samples;
                // There is no fit when samples are absent or nothing is selected; otherwise the
                // fit uses the selected entry's bin.
                CurveSettings fit = (samples != null && activity.selectedIndex >= 0)
                        ? CacheState.fitCurve(samples, rawDirection, activity.bins[activity.selectedIndex])
                        : null;
                if (fit != null && fit.fitted) {
                    // The optimum is rounded, decoded through the chosen field's setting, and
                    // rounded to int. It is then clamped to 1..10000 for the first field or 0..400
                    // for the second.
                    int nextValue = (int) Math.round((rawLoadSteps != 0 ? activity.firstInput : activity.secondInput).setting.decode(Math.round(fit.optimum)));
                    if (rawLoadSteps != 0) {
                        activity.firstValue = CrankActivity.clamp(nextValue, 1, 10000);
                    } else {
                        activity.secondValue = CrankActivity.clamp(nextValue, 0, 400);
                    }
                    activity.refresh();
                    activity.statusText.setText(TuneUtil.formatText(activity, 3282, rawLoadSteps != 0 ? activity.firstLabel : activity.secondLabel, Integer.valueOf(nextValue)));
                    return;
                }
                // A click with no successful fit changes nothing and shows nothing.
                return;
            default:
                CrankActivity.stepValue(activity, z, -activity.stepSize);
                return;
        }
    }
}
