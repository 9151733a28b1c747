package unnamed;

/**
 * One performance target and its latest measurement. kind 0 times from standstill to the
 * threshold speed, 1 over the threshold distance (trap speed kept too), 2 from the threshold speed
 * to endSpeed, 3 brakes from the threshold speed to a stop (distance kept). peak is the stored
 * best; a NaN value means not measured.
 */
public final class Sample {
    public final String name;
    public final int kind;
    public final double threshold;
    public final double endSpeed;
    public double resultTime = Double.NaN;
    public double trap = Double.NaN;
    public double brakeDistance = Double.NaN;
    public double peak = Double.NaN;
    public boolean active;
    public long startMillis;
    public double startDistance = Double.NaN;

    public Sample(String name, int kind, double threshold, double endSpeed) {
        this.name = name;
        this.kind = kind;
        this.threshold = threshold;
        this.endSpeed = endSpeed;
    }
}
