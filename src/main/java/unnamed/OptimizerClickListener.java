/*
 * Stores a fixed value into the activity's selection when a view is clicked: mode 0 sets the
 * family and resets the bin to 0 before a full refresh, while any other mode sets only the bin and
 * redraws the chart.
 */
package unnamed;

import android.view.View;

import cc.mibevo.dashforge.OptimizerActivity;

public final class OptimizerClickListener implements View.OnClickListener {
    public final int mode; // 0 = family select, otherwise bin select
    public final OptimizerActivity activity;
    public final int value;

    public OptimizerClickListener(OptimizerActivity activity, int value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                activity.selectedFamily = value;
                activity.selectedBin = 0;
                activity.refresh();
                return;
            default:
                activity.selectedBin = value;
                activity.updateChart();
                return;
        }
    }
}
