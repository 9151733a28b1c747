/*
 * Handles the dialog's confirm button for one gear. It parses the typed number, divides it by
 * DashPrefs.defaultMaxSpeed for the chosen unit and stores the result as that gear's ratio. It
 * then refreshes the activity's labels and display.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import cc.mibevo.dashforge.GearCalActivity;

public final class GearInputClickListener implements DialogInterface.OnClickListener {
    public final GearCalActivity activity;
    public final EditText input;
    public final boolean useMetric;
    public final int index;

    public GearInputClickListener(GearCalActivity activity, EditText input, boolean useMetric,
                                  int index) {
        this.activity = activity;
        this.input = input;
        this.useMetric = useMetric;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final GearCalActivity s = activity;
        // Empty or non-numeric text makes parseDouble throw, and the catch swallows it, so nothing
        // changes.
        try {
            double mph = Double.parseDouble(input.getText().toString().trim());
            float kph = (float) (mph / DashPrefs.defaultMaxSpeed(useMetric));
            // Only values strictly between 0 and 100,000 are saved; a typed "NaN" fails both tests
            // and is dropped too.
            if (kph > 0 && kph < 100_000) {
                DashPrefs.setGearRatio(s, index, kph);
                s.updateGearLabels();
                s.updateDisplay();
            }
        } catch (Throwable ignored) {
        }
    }

}
