package unnamed;

import cc.mibevo.dashforge.VeAutoTuneActivity;

/**
 * Taps on the exhaust delay chart: a tap or a long press on a cell shows the delay that the model
 * being edited (modelRef[0], else the saved one) gives at that cell's rpm and load.
 */
public final class DelayCellListener implements RangeListener {
    public VeAutoTuneActivity activity;
    public ExhaustDelayModel model;
    public float[] rpmAxis;
    public float[] loadAxis;
    public ExhaustDelayModel[] modelRef;
    public HeatmapView chart;

    public DelayCellListener(int unused) {
    }

    @Override
    public final void onRangeRemoved(int column, int row) {
        showDelay(column, row);
    }

    @Override
    public final void onRangeInserted(int column, int row) {
        showDelay(column, row);
    }

    private void showDelay(int column, int row) {
        if (column < 0 || row < 0 || column >= this.rpmAxis.length || row >= this.loadAxis.length) {
            return;
        }
        ExhaustDelayModel m = this.modelRef != null && this.modelRef[0] != null ? this.modelRef[0] : this.model;
        double rpm = this.rpmAxis[column];
        double load = this.loadAxis[row];
        this.activity.showToast(TuneUtil.formatText(this.activity, 556, DashForgeUtils.formatFixed(rpm, 0),
                DashForgeUtils.formatFixed(load, 0), DashForgeUtils.formatFixed(m.lookupDelay(rpm, load, Double.NaN), 0)));
    }
}
