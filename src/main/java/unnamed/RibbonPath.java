package unnamed;

/**
 * A bar element's path resampled at 201 evenly spaced arc-length positions: the points, the unit
 * direction at each, and their bounding box. sampleAt interpolates between the samples.
 */
public final class RibbonPath {
    public final float[] xs = new float[201];
    public final float[] ys = new float[201];
    public final float[] dirX = new float[201];
    public final float[] dirY = new float[201];
    public float minX;
    public float maxX;
    public float minY;
    public float maxY;

    /**
     * The point and direction at fraction t (0..1, clamped) of the path's length, as
     * {x, y, dirX, dirY}; the direction is the one of the sample at or before t.
     */
    public final float[] sampleAt(float t) {
        float pos = Math.max(0.0f, Math.min(1.0f, Float.isNaN(t) ? 0.0f : t)) * 200.0f;
        int i = Math.min(199, (int) pos);
        float f = pos - i;
        return new float[] {
                xs[i] + (xs[i + 1] - xs[i]) * f,
                ys[i] + (ys[i + 1] - ys[i]) * f,
                f >= 1.0f ? dirX[i + 1] : dirX[i],
                f >= 1.0f ? dirY[i + 1] : dirY[i]};
    }
}
