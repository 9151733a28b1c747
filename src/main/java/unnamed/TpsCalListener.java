/*
 * Feeds throttle calibration values into a TpsCalActivity. accept handles a stored settings read:
 * it decodes the lower limit when data is present, then scans the max setting with a
 * MultiCallback3 carrying the same data. onData updates the live ADC reading and percentage. onEnd
 * resets them to -1 and NaN, refreshing only if a value was still set.
 */
package unnamed;

import cc.mibevo.dashforge.TpsCalActivity;

public final class TpsCalListener implements DataCallback2, ByteConsumer {
    public final TpsCalActivity activity;

    public TpsCalListener(TpsCalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(byte[] data) {
        TpsCalActivity activity = this.activity;
        // Null data skips the lower-limit decode but still chains the max-setting scan.
        if (data == null) {
            activity.tpsMaxSetting.scanTable(new MultiCallback3(9, this, data));
            return;
        }
        activity.lowerLimit = (int) activity.tpsMinSetting.readBits(0, data);
        activity.refreshDisplay();
        activity.tpsMaxSetting.scanTable(new MultiCallback3(9, this, data));
    }

    @Override
    public void onEnd() {
        TpsCalActivity activity = this.activity;
        if (activity.currentTps >= 0 || !Double.isNaN(activity.currentTpsPercent)) {
            activity.currentTps = -1;
            activity.currentTpsPercent = Double.NaN;
            activity.refreshDisplay();
        }
    }

    @Override
    public void onData(byte[] shortBytes, long timestampMs) {
        TpsCalActivity activity = this.activity;
        double tps = activity.tpsAdcChannel == null ? Double.NaN : ChannelRegistry.evaluateChannel(activity.tpsAdcChannel, shortBytes, false);
        // Without a channel or with a NaN reading, the last displayed values stay.
        if (Double.isNaN(tps)) return;
        activity.currentTps = (int) Math.round(tps);
        activity.currentTpsPercent = ChannelRegistry2.getValue("tps", shortBytes, false);
        activity.refreshDisplay();
    }
}
