/*
 * Handles the per-gear buttons of the gear calibration screen; one instance is bound to a gear
 * index and an action code. Action 0 asks for confirmation for a gear that already has a stored
 * ratio. Action 1 captures the ratio from the current rpm and speed and stores it. Any other code
 * opens a dialog where the user enters a speed value, prefilled from the stored ratio.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import cc.mibevo.dashforge.GearCalActivity;

import java.util.Locale;

public final class GearCalClickListener implements View.OnClickListener {

    public final int index;

    public final GearCalActivity activity;

    public final int action;

    public GearCalClickListener(GearCalActivity activity, int index, int action) {
        this.action = action;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        int gearIndex = this.index;
        GearCalActivity activity = this.activity;
        switch (action) {
            case 0:
                // Only acts when this gear already has a stored ratio.
                if (!(DashPrefs.getGearRatio(activity, gearIndex) <= 0.0F)) {
                    // TaskRunnable3 receives this listener, so the confirmed task can reach the
                    // same activity and gear index.
                    activity.showConfirmWithCancel(TuneUtil.format(activity, 1157, gearIndex),
                            TuneUtil.format(activity, 1158, gearIndex),
                            TuneUtil.get(activity, 1156), new TaskRunnable3(24, this));
                }
                return;
            case 1: {
                double speed = activity.currentSpeed();
                // safeRatio returns NaN when no usable ratio can be formed; that case only shows a
                // toast and stores nothing.
                double ratio = DashPrefs.safeRatio(activity.rpm, speed);
                if (Double.isNaN(ratio)) {
                    activity.showToast(TuneUtil.format(activity, 1161, gearIndex));
                } else {
                    // The ratio is saved before updateGearLabels and updateDisplay run, so both
                    // read the new value.
                    DashPrefs.setGearRatio(activity, gearIndex, (float) ratio);
                    activity.updateGearLabels();
                    activity.updateDisplay();
                    activity.statusView.setTextColor(-8336444);
                    // The status line reports the rpm and formatted speed used, plus
                    // defaultMaxSpeed times the new ratio in the current speed unit.
                    activity.statusView.setText(TuneUtil.format(activity, 1162, gearIndex, activity.rpm,
                            UnitConverter.formatValue(activity, "readout.speed", speed, 1),
                            DashPrefs.defaultMaxSpeed(UnitConverter.isMetric(activity, "readout.speed")) * ratio,
                            activity.speedUnit()));
                }
                return;
            }
            default: {
                EditText input = new EditText(activity);
                // Numeric input with decimals.
                input.setInputType(8194);
                float stored = DashPrefs.getGearRatio(activity, gearIndex);
                // Only a positive stored ratio prefills the field, with defaultMaxSpeed times the
                // ratio rounded to a whole number.
                if (stored > 0.0F) {
                    input.setText(String.format(Locale.US, "%.0f",
                            DashPrefs.defaultMaxSpeed(UnitConverter.isMetric(activity, "readout.speed")) * stored));
                }
                // The metric flag is taken when the dialog opens and passed to
                // GearInputClickListener, which handles the OK button.
                boolean metric = UnitConverter.isMetric(activity, "readout.speed");
                new AlertDialog.Builder(activity)
                        .setTitle(TuneUtil.format(activity, 1163, gearIndex, activity.speedUnit()))
                        .setMessage(TuneUtil.format(activity, 1164, activity.speedUnit())).setView(input)
                        .setPositiveButton(TuneUtil.get(activity, 10),
                                new GearInputClickListener(activity, input, metric, gearIndex))
                        .setNegativeButton(TuneUtil.get(activity, 11), null).show();
                return;
            }
        }

    }
}
