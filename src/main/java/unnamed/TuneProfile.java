package unnamed;

/**
 * Plain mutable holder. Nothing here ties the array lengths to rows or columns, so users must
 * check them.
 */
public final class TuneProfile {
    public int rows;
    public int precision;
    public float[] columns;
    public float[] cells;
    public boolean[] checked;
    public float[] xAxis;
    public float[] yAxis;
    public String name;
    public String description;
    public float defaultValue;
    public float minValue;
    public float maxValue;
    public float padding;
    public boolean enabled;
    public float[] xValues;
    public float[] yValues;
    public float step;
    public String tag;
    public float offsetX;
    public float offsetY;
    public float scale;
    public float angle;
    public float zoom;
    public String unit;
    public TuneProfile parent;
    // Per-pixel line buffers of the visible window: a gap after each column, the segment end
    // points and how many of them are used.
    public boolean[] gaps;
    public float[] linePoints;
    public int lineCount;
}
