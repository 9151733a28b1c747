/*
 * Click handler for the lap compare screen. Action 0 selects tab index, restyles the tabs, sets
 * the chart's tileCacheDirty flag and redraws the chart. Any other action stores index as state,
 * clears sessionId and redraws the gauge.
 */
package unnamed;

import android.view.View;

import cc.mibevo.dashforge.LapCompareActivity;

public final class LapClickListener implements View.OnClickListener {
        public final int action;
        public final LapCompareActivity activity;

        public final int index;

        public LapClickListener(LapCompareActivity activity, int index, int action) {
            this.action = action;
            this.activity = activity;
            this.index = index;
        }
        @Override
        public final void onClick(View view) {
            switch (action) {
                case 0:
                    activity.selectedTab = index;
                    activity.updateTabStyles();
                    activity.chartView.tileCacheDirty = true;
                    activity.chartView.invalidate();
                    return;
                default:
                    activity.state = index; activity.sessionId = null; activity.gaugeView.invalidate();
                    return;
            }
        }
    }
