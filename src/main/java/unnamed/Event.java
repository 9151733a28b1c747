package unnamed;

/** A mark on a lap: what happened ("lean", "oil"), where, and the value that set it off. */
public final class Event {
    public final String type;
    public final double lat;
    public final double lon;
    public final float value;

    public Event(String type, double lat, double lon, float value) {
        this.type = type;
        this.lat = lat;
        this.lon = lon;
        this.value = value;
    }
}
