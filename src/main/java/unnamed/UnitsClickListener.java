/*
 * Switches one unit type between metric and non-metric when clicked, then redraws the unit rows.
 * Mode 0 turns metric off for the type in unit, and every other mode turns it on.
 */
package unnamed;

import android.view.View;

import cc.mibevo.dashforge.UnitsActivity;

public final class UnitsClickListener implements View.OnClickListener {
    public final int mode;
    public final UnitsActivity activity;
    public final int unit;

    public UnitsClickListener(UnitsActivity activity, int unit, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.unit = unit;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        int unit = this.unit;
        UnitsActivity activity = this.activity;
        switch (mode) {
            case 0:
                UnitConverter.setMetricForType(activity, unit, false);
                // The rows are refreshed after the setting is stored, so they show the new choice.
                activity.refreshUnitRows();
                return;
            default:
                UnitConverter.setMetricForType(activity, unit, true);
                activity.refreshUnitRows();
                return;
        }
    }
}
