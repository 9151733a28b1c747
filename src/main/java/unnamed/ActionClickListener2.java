/*
 * Handles one button of the speed-sensor calibration screen, with the action code fixed at
 * construction picking the behaviour. Capture derives a correction factor by dividing a fresh GPS
 * speed by the activity's vssSpeed. Manual opens a numeric dialog prefilled with the current mCal,
 * and reset sets the factor back to 1.0. Any other code copies mCal into the activity's calibrator
 * and saves it. Each branch reports through a toast or the activity's infoView.
 */
package unnamed;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import cc.mibevo.dashforge.VssCalActivity;

import java.util.Locale;

public final class ActionClickListener2 implements View.OnClickListener {
    private static final int ACTION_CAPTURE = 0;
    private static final int ACTION_MANUAL = 1;
    private static final int ACTION_RESET = 2;
    private static final int COLOR_OK = 0xFF80CBC4;

    public final int action;
    public final VssCalActivity activity;

    public ActionClickListener2(VssCalActivity activity, int action) {
        super();
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case ACTION_CAPTURE: {
                if (!EcuConnection.isConnected()) {
                    activity.showToast(TuneUtil.getStringOrFallback(activity, 1216));
                    return;
                }
                // Rejecting NaN and speeds under 0.3 keeps the division below away from a zero or
                // near-zero divisor.
                if (Double.isNaN(activity.vssSpeed) || activity.vssSpeed < 0.3) {
                    activity.showToast(TuneUtil.getStringOrFallback(activity, 1217));
                    return;
                }

                // Needs a fresh GPS reading at a minimum speed.
                FreshValue gps = activity.gpsTracker;
                double gpsSpeed = gps.value;
                // A stale reading, or one under 4.0, is refused, and the toast shows that
                // threshold formatted as a speed readout.
                if (!gps.isFresh() || gpsSpeed < 4.0) {
                    activity.showToast(TuneUtil.formatText(activity, 1218,
                            UnitConverter.formatValue(activity, "readout.speed", 4.0, 0)));
                    return;
                }

                // For example, GPS 50.0 over sensor 48.0 gives about 1.0417, the factor passed to
                // setCalibration.
                double apparentCorr = gpsSpeed / activity.vssSpeed;
                // Ratios outside 0.02 to 100 are treated as implausible, and nothing is stored.
                if (apparentCorr < 0.02 || apparentCorr > 100) {
                    activity.showToast(TuneUtil.getStringOrFallback(activity, 1219));
                    return;
                }

                activity.setCalibration(apparentCorr);
                activity.infoView.setTextColor(COLOR_OK);
                activity.infoView.setText(TuneUtil.formatText(activity, 1220,
                        UnitConverter.formatValue(activity, "readout.speed", activity.vssSpeed, 1),
                        UnitConverter.formatValue(activity, "readout.speed", gpsSpeed, 1),
                        apparentCorr));
                return;
            }
            case ACTION_MANUAL: {
                EditText edit = new EditText(activity);
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // Locale.US keeps a dot as the decimal mark so the text fits the decimal input
                // type; 1.04167 shows as 1.042.
                edit.setText(String.format(Locale.US, "%.3f", activity.mCal));
                // Only the positive button acts, handing the EditText to DialogClickHandler2; the
                // negative button has no listener and just dismisses the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle(TuneUtil.getStringOrFallback(activity, 1221))
                        .setView(edit)
                        .setPositiveButton(TuneUtil.getStringOrFallback(activity, 10),
                                new DialogClickHandler2(6, activity, edit))
                        .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null)
                        .show();
                return;
            }
            case ACTION_RESET: {
                activity.setCalibration(1.0);
                activity.showToast(TuneUtil.getStringOrFallback(activity, 1214));
                return;
            }
            // Reached by every action code other than 0, 1 and 2.
            default: {
                // Persist the current calibration.
                VehicleParams cal = activity.calibrator;
                // The value must be copied into the calibrator before save, or save would write
                // the previous vssCal.
                cal.vssCal = activity.mCal;
                cal.save(activity);
                activity.infoView.setTextColor(COLOR_OK);
                activity.infoView.setText(TuneUtil.formatText(activity, 1222,
                        activity.mCal));
                activity.showToast(TuneUtil.getStringOrFallback(activity, 1223));
            }
        }
    }
}
