/*
 * Pushes vehicle speed sensor readings into a VssCalActivity and refreshes its readout on each
 * speed event, data frame and stream end.
 */
package unnamed;

import cc.mibevo.dashforge.VssCalActivity;

public final class VssCalListener implements SpeedCallback, DataCallback2 {
    public final VssCalActivity activity;

    public VssCalListener(VssCalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSpeed() {
        int n = VssCalActivity.NONE;
        activity.updateReadout();
    }

    @Override
    public void onData(byte[] data, long ignored) {
        double raw = ChannelRegistry2.getValue("vss", data, false);
        double inScale = ChannelRegistry2.speedScale;
        // The raw reading is divided by the speed scale, so raw 120 with scale 2 gives 60. A NaN
        // reading or a scale of zero or below gives NaN.
        activity.vssSpeed = !Double.isNaN(raw) && !(inScale <= 0.0) ? raw / inScale : Double.NaN;
        activity.updateReadout();
    }

    @Override
    public void onEnd() {
        activity.vssSpeed = Double.NaN;
        activity.updateReadout();
    }

}
