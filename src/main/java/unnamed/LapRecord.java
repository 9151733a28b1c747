package unnamed;

/** One finished performance run as listed in the recent runs: when, which target, the result. */
public final class LapRecord {
    public final long timestampMs;
    public final String label;
    public final int type;
    public final double seconds;
    public final double speed;
    public final double altitude;

    public LapRecord(long timestampMs, String label, int type, double seconds, double speed, double altitude) {
        this.timestampMs = timestampMs;
        this.label = label;
        this.type = type;
        this.seconds = seconds;
        this.speed = speed;
        this.altitude = altitude;
    }
}
