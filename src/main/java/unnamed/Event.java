package unnamed;

/** A mark on a lap: what happened ("lean", "oil"), where, and the value that set it off. */
public final class Event {
    public final String type;
    public final double latitude;
    public final double longitude;
    public final float value;

    public Event(String type, double lat, double lon, float value) {
        this.type = type;
        this.latitude = lat;
        this.longitude = lon;
        this.value = value;
    }
}
