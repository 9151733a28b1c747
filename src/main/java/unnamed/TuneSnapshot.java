/*
 * Holds a fixed set of display properties for one tuning value: label, count, a min and max range,
 * enabled, visible and read-only flags, units and a steps count. All fields are final and set only
 * by the constructor, so a snapshot never changes after creation.
 */
package unnamed;

public final class TuneSnapshot {
    public final String label;
    public final int count;
    public final double minValue;
    public final double maxValue;
    public final boolean enabled;
    public final boolean visible;
    public final boolean readOnly;
    public final String units;
    public final int steps;

    public TuneSnapshot(String label,
                 int count,
                 double minValue,
                 double maxValue,
                 boolean enabled,
                 boolean visible,
                 boolean readOnly,
                 String units,
                 int steps) {
        this.label = label;
        this.count = count;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.enabled = enabled;
        this.visible = visible;
        this.readOnly = readOnly;
        this.units = units;
        this.steps = steps;
    }
}
