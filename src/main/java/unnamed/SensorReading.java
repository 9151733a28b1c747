/*
 * Mutable holder for one reading's label, enabled flag and three doubles.
 */
package unnamed;

public final class SensorReading {
    public String label;
    public boolean enabled;
    public double scale;
    public double ratio;
    public double offset;
}
