/*
 * Mutable record of a time in milliseconds and four bounding coordinates.
 */
package unnamed;

public final class GpsSample {
    public long timeMillis;
    public double south;
    public double north;
    public double west;
    public double east;
}
