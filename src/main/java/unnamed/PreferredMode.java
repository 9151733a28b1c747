package unnamed;

import java.util.IdentityHashMap;

/**
 * One curve's read for the cranking settings check. The curve's values arrive first; its axis is
 * then taken from the fixed breakpoints, from the axes already read in this chain (values, keyed by
 * the axis table), or read next (TaggedCallback 9). The callback gets axis and values, or nulls
 * when a read fails.
 */
public final class PreferredMode implements ByteConsumer {
    public final int kind;
    public CrankingSettingsHolder callback;
    public int count;
    public CurveSpec curve;
    public boolean secondAxis;
    public IdentityHashMap values;

    public PreferredMode(int kind) {
        this.kind = kind;
    }

    @Override
    public void accept(byte[] bytes) {
        if (bytes == null) {
            callback.applyCurves(null, null);
            return;
        }
        double[] read = new double[count];
        for (int i = 0; i < count; i++) {
            read[i] = curve.setting.readNumber(i, bytes);
        }
        if (curve.curve == null) {
            callback.applyCurves(curve.breakpoints, read);
            return;
        }
        double[] axis = (double[]) values.get(curve.curve);
        if (axis != null) {
            callback.applyCurves(axis, read);
            return;
        }
        curve.curve.scanTable(new TaggedCallback(9, read, this));
    }
}
