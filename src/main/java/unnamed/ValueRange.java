/*
 * Holds layout, color and value-range settings for one displayed value, and maps a value onto its
 * min-max range.
 */
package unnamed;

public final class ValueRange {
    public float x;
    public float y;
    public int first;
    public int second;
    public int third;
    public int columnSpan;
    public int rowSpan;
    public boolean enabled;
    public int depth;
    public GaugeReading axis;
    public String title;
    public float offset;
    public float scale;
    public double minValue;
    public double maxValue;
    public int valueColor;
    public int labelColor;
    public String unit;

    public ValueRange() {}

    public final float normalize(double value) {
        final double R = this.maxValue - this.minValue;
        // The value's position in the range goes to SyncUtil.clamp01; for example, min 0, max 200
        // and value 50 give 0.25. A zero range divides by 1 instead, which avoids division by
        // zero.
        return SyncUtil.clamp01((float)((value - this.minValue) / (R == 0.0 ? 1.0 : R)));
    }
}
