/*
 * Immutable segment between two latitude/longitude points plus a bearing, converting to and from
 * JSON. fromJson checks every coordinate and the bearing before building a segment, and the
 * constructor normalizes the bearing. toJson writes each point as a two-element array and the
 * bearing under dir.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Geographic line segment with a direction. */
public final class GeoSegment {
    public final double lat1, lng1, lat2, lng2;
    public final double bearing; // normalized to [0, 360)

    public GeoSegment(double lat1, double lng1, double lat2, double lng2, double bearing) {
        this.lat1 = lat1;
        this.lng1 = lng1;
        this.lat2 = lat2;
        this.lng2 = lng2;
        // Java's % keeps the sign, so negative results get 360 added: -90 becomes 270, 725 becomes
        // 5, and 360 becomes 0.
        double normalized = bearing % 360.0;
        this.bearing = normalized < 0 ? normalized + 360.0 : normalized;
    }

    /** Parses from a JSON object; returns null when it is missing or invalid. */
    public static GeoSegment fromJson(JSONObject json) {
        if (json == null) return null;
        JSONArray first = json.optJSONArray("");
        JSONArray second = json.optJSONArray("");
        // Each point needs at least two entries; any extra entries are ignored.
        if (first == null || second == null || first.length() < 2 || second.length() < 2) return null;
        double la1 = first.optDouble(0), lo1 = first.optDouble(1);
        double la2 = second.optDouble(0), lo2 = second.optDouble(1);
        // A missing dir defaults to NaN and so rejects the segment, as does any non-numeric
        // coordinate, which optDouble returns as NaN.
        double dir = json.optDouble("dir", Double.NaN);
        if (Double.isNaN(la1) || Double.isNaN(lo1) || Double.isNaN(la2) || Double.isNaN(lo2) || Double.isNaN(dir)) return null;
        if (Double.isInfinite(la1) || Double.isInfinite(lo1) || Double.isInfinite(la2) || Double.isInfinite(lo2) || Double.isInfinite(dir)) return null;
        // Latitudes must lie within ±90 and longitudes within ±180, with the bounds included.
        if (Math.abs(la1) > 90 || Math.abs(la2) > 90 || Math.abs(lo1) > 180 || Math.abs(lo2) > 180) return null;
        return new GeoSegment(la1, lo1, la2, lo2, dir);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject s = new JSONObject();
        s.put("", new JSONArray().put(lat1).put(lng1));
        s.put("", new JSONArray().put(lat2).put(lng2));
        s.put("dir", bearing);
        return s;
    }

    /**
     * Plain arithmetic midpoint of the endpoints; for example, latitudes 10 and 20 give 15.
     */
    public double centerLat() { return (lat1 + lat2) / 2.0; }
    public double centerLng() { return (lng1 + lng2) / 2.0; }
}
