package unnamed;

import cc.mibevo.dashforge.CrankActivity;

/**
 * Reads one of the crank screen's curves from the ECU for whoever is queued on it: the cranking
 * curve starts the chained read of all three curves, the afterstart curve continues it.
 */
public final class CrankHandler {
    public final CrankActivity activity;
    public final TableSetting curve;

    public CrankHandler(CrankActivity activity, TableSetting curve) {
        this.activity = activity;
        this.curve = curve;
    }

    /** The curve's bytes go to {@code consumer}; null when the read failed. */
    public void enqueue(ByteConsumer consumer) {
        curve.scanTable(consumer);
    }
}
