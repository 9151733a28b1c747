/*
 * Switches all unit settings at once: action 0 turns metric off, and any other action turns it on.
 * Afterwards the activity redraws its unit rows and shows toast 142 or 144.
 */
package unnamed;

import android.view.View;

import cc.mibevo.dashforge.UnitsActivity;

public final class UnitModeClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final UnitsActivity activity;

    public UnitModeClickListener(UnitsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
                UnitConverter.setAllMetric(activity, false);
                // Rows are refreshed only after the setting changes, so they show the new units.
                activity.refreshUnitRows();
                activity.showToast(TuneUtil.getStringOrFallback(activity, 142));
                break;
            default:
                UnitConverter.setAllMetric(activity, true);
                activity.refreshUnitRows();
                activity.showToast(TuneUtil.getStringOrFallback(activity, 144));
                break;
        }
    }
}
