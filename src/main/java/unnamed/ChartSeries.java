package unnamed;

/**
 * One line on a ChartView4: values (the time, across) drawn against axisValues (rpm or AFR, up), in
 * color, dashed or solid.
 * afrScale marks a series on the AFR scale, which leaves the rpm range alone; afrClip breaks the
 * line wherever the point falls outside 9..21.
 */
public final class ChartSeries {
    public final float[] axisValues;
    public final float[] values;
    public final boolean dashed;
    public final int color;
    public final boolean afrScale;
    public final boolean afrClip;

    public ChartSeries(float[] values, float[] axisValues, boolean afrScale, int color, boolean dashed, boolean afrClip) {
        this.axisValues = axisValues;
        this.values = values;
        this.dashed = dashed;
        this.color = color;
        this.afrScale = afrScale;
        this.afrClip = afrClip;
    }
}
