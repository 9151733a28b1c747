package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One template element, kept as its raw {@link JSONObject} plus a few parsed fields
 * (type, id, label, channel, rect). Other properties are read by name from {@link #json}.
 */
public final class TplElement {

    /**
     * The element JSON as given (an empty object if none was given).
     */
    public final JSONObject json;

    /**
     * Element kind (may be empty).
     */
    public final String type;

    /**
     * Element id; built from the index when absent or empty.
     */
    public final String id;

    /**
     * Human label (may be empty).
     */
    public final String label;

    /**
     * Channel name, or null when absent or empty.
     */
    public final String channel;

    /**
     * Four rect values, or null when absent, not four long, or not numeric.
     */
    public final float[] rect;

    /** {@link #json} and {@link #rect} under the names that the dashboard reads. */
    public final JSONObject props;
    public final float[] frame;

    public TplElement(JSONObject o, int indexFallback) {
        this.json = o != null ? o : new JSONObject();
        this.type = json.optString("type", "");
        String rawId = json.optString("id", "");
        this.id = rawId.isEmpty() ? Utils.concatIntAndString(indexFallback, "#") : rawId;
        this.label = json.optString("label", "");
        String ch = json.optString("channel", null);
        this.channel = (ch != null && !ch.isEmpty()) ? ch : null;
        this.rect = parseRect(json.optJSONArray("rect"));
        this.props = json;
        this.frame = rect;
    }

    private static float[] parseRect(JSONArray r) {
        // A missing key, a non-array value, or any length but four gives null.
        if (r == null || r.length() != 4) return null;
        float[] out = new float[4];
        for (int i = 0; i < 4; i++) {
            // The NaN default makes a missing or non-numeric entry reject the whole rect. A
            // numeric string such as "12" is accepted. Values are narrowed to float.
            double d = r.optDouble(i, Double.NaN);
            if (Double.isNaN(d)) return null;
            out[i] = (float) d;
        }
        return out;
    }

    /**
     * True if the element carries a non-null property.
     */
    public boolean hasValue(String key) {
        // has alone would be true for an explicit JSON null.
        return json.has(key) && !json.isNull(key);
    }

    /**
     * Non-empty string property, or the default.
     */
    public String getStringOr(String key, String dflt) {
        // isNull is checked first because optString turns a JSON null into the text "null".
        if (json.isNull(key)) return dflt;
        // Non-string values come back as text, so 5 gives "5".
        String s = json.optString(key, null);
        return (s == null || s.isEmpty()) ? dflt : s;
    }

    /**
     * String property, possibly empty, or the default.
     */
    public String getRawStringOr(String key, String dflt) {
        if (json.isNull(key)) return dflt;
        String s = json.optString(key, null);
        return s != null ? s : dflt;
    }

    /** The dashboard's names for hasValue, getRawStringOr and (colour keys) getStringOr. */
    public boolean has(String key) { return hasValue(key); }
    public String getString(String key, String dflt) { return getRawStringOr(key, dflt); }
    public String colorKey(String key, String dflt) { return getStringOr(key, dflt); }
    public String getColorKey(String key, String dflt) { return getStringOr(key, dflt); }

    @Override
    public String toString() {
        // The channel part is left out when channel is null.
        StringBuilder b = new StringBuilder("TplElement{").append(type).append(" #").append(id);
        String ch = channel;
        return Utils.appendTwoTo(b, ch != null ? Utils.concatStrings(" ch=", ch) : "", "}");
    }
}
