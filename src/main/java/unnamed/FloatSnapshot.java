/*
 * Plain mutable holder for float samples plus min, max and mean values.
 */
package unnamed;

public final class FloatSnapshot {
    public float[] samples;
    public float min;
    public float max;
    public float mean;
}
