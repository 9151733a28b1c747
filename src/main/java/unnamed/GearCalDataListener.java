/*
 * Feeds live ECU readings to GearCalActivity. Each data frame looks up the rpm, vss and gear
 * channels. onEnd sets all three to NaN. Every callback ends by redrawing the activity.
 */
package unnamed;

import cc.mibevo.dashforge.GearCalActivity;

public final class GearCalDataListener implements SpeedCallback, DataCallback2 {
    public final GearCalActivity activity;

    public GearCalDataListener(GearCalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSpeed() {
        String[] keys = GearCalActivity.gearPrefKeys;
        activity.updateDisplay();
    }

    @Override
    public void onData(byte[] data, long timestamp) {
        // Connection state is read once per frame and passed to all three lookups.
        boolean isConnected = EcuConnection.current != null && EcuConnection.current.isConnected();
        activity.rpm = ChannelRegistry2.getValue("rpm", data, isConnected);
        activity.vehicleSpeed = ChannelRegistry2.getValue("vss", data, isConnected);
        activity.gearRatio = ChannelRegistry2.getValue("gear", data, isConnected);
        activity.updateDisplay();
    }

    @Override
    public void onEnd() {
        activity.rpm = activity.vehicleSpeed = activity.gearRatio = Double.NaN;
        activity.updateDisplay();
    }
}
