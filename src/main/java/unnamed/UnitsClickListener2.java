/*
 * Handles a tap on a unit row by saving, through UnitConverter, the metric choice for that entry's
 * key and then redrawing the activity's unit rows.
 */
package unnamed;

import android.view.View;

import cc.mibevo.dashforge.UnitsActivity;

// Mode 0 clears the metric setting for the entry, any other mode sets it
public final class UnitsClickListener2 implements View.OnClickListener {
    public final int mode;
    public final UnitsActivity activity;
    public final UnitDef unitEntry;

    public UnitsClickListener2(UnitsActivity unitsActivity, UnitDef entry, int mode) {
        this.mode = mode;
        this.activity = unitsActivity;
        this.unitEntry = entry;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Any mode other than 0, including a negative one, takes the default branch and stores
        // true.
        switch (this.mode) {
            case 0:
                UnitConverter.setMetric(this.activity, this.unitEntry.key, false);
                // The rows are redrawn only after the setting is saved, so they show the new
                // choice.
                this.activity.refreshUnitRows();
                return;
            default:
                UnitConverter.setMetric(this.activity, this.unitEntry.key, true);
                this.activity.refreshUnitRows();
                return;
        }
    }
}
