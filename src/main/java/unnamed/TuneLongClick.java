/*
 * Handles a long press with one of three actions, chosen by action. Action 0, on a NavActivity,
 * either toasts when the track map is the source or opens a dialog to edit the stored vectorUrl
 * pref, seeded with the saved value or a built-in default. Action 1 flips the nav.temp unit
 * setting, refreshes the info panel and toasts the change. Any other value snoozes a
 * WarningOverlay. Every branch returns true, which consumes the long press.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.NavActivity;

public final class TuneLongClick implements View.OnLongClickListener {

    public final int action;
    public final Object target;

    public TuneLongClick(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (action) {
        case 0:
            NavActivity activity = (NavActivity) target;
            if (DashForgeUtils.isTrackMapSource(activity)) {
                Toast.makeText(activity, TuneUtil.getStringOrFallback(activity, 0x2fa), Toast.LENGTH_SHORT).show();
            } else {
                /*
                 edit dialog
                  */
                TextView input = new EditText(activity);
                // Input type 1 is InputType.TYPE_CLASS_TEXT, a plain text field.
                input.setInputType(1);
                input.setText(DashPrefs.dashPrefs(activity).getString("vectorUrl",
                        "https://maps.geoapify.com/v1/tile/vector/{z}/{x}/{y}.pbf?apiKey={key}"));
                new AlertDialog.Builder(activity)
                        .setTitle(TuneUtil.getStringOrFallback(activity, 763))
                        .setMessage(TuneUtil.getStringOrFallback(activity, 764))
                        .setView(input)
                        .setPositiveButton(TuneUtil.getStringOrFallback(activity, 605), new DialogClickListener2(14, activity, input))
                        .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null).show();
            }
            return true;
        case 1:
            NavActivity activity1 = (NavActivity) target;
            // The toast string is chosen from the setting as it was before the flip.
            boolean metric = UnitConverter.isMetric(activity1, "nav.temp");
            UnitConverter.setMetric(activity1, "nav.temp", !metric);
            activity1.updateInfoPanel();
            Toast.makeText(activity1, TuneUtil.getStringOrFallback(activity1, metric ? 0x2c3 : 0x2c4), Toast.LENGTH_SHORT).show();
            return true;
        default:
            WarningOverlay.snooze((WarningOverlay) target);
            return true;
        }
    }

}
