package unnamed;

/** One accepted GPS fix as LocationState took it: position, speed, the fix's own bearing, time. */
public final class FixSnapshot {
    public final double latitude, longitude, speed, bearing;
    public final long time;

    public FixSnapshot(double latitude, double longitude, double speed, double bearing, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.bearing = bearing;
        this.time = time;
    }
}
