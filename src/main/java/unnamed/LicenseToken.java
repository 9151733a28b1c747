package unnamed;

import org.json.JSONObject;

public final class LicenseToken {

    /**
     * token is null, so toJson leaves out the token member.
     */
    public static final LicenseToken EMPTY =
            new LicenseToken(null, 0L, "", "", "", "", "", 0L, "", false);

    /** The raw token (null for {@link #EMPTY}). */
    public final String token;
    public final long expiry;
    public final String status, source, plan, deviceId, label, note;
    public final long periodEnd;
    public final boolean ended;

    /** Normalizes nulls to empty strings for the string fields. */
    public LicenseToken(String raw, long expiry, String status, String source,
                        String plan, String deviceId, String label,
                        long periodEnd, String note, boolean ended) {
        // The constructor does not check the prefix. A raw without it is written by toJson but
        // dropped by the next fromJson.
        this.token = raw;
        this.expiry = expiry;
        this.status = status == null ? "" : status;
        this.source = source == null ? "" : source;
        this.plan = plan == null ? "" : plan;
        this.deviceId = deviceId == null ? "" : deviceId;
        this.label = label == null ? "" : label;
        this.periodEnd = periodEnd;
        this.note = note == null ? "" : note;
        this.ended = ended;
    }

    /**
     * Missing members become empty strings, 0 or false, so only token can come back null.
     */
    public static LicenseToken fromJson(JSONObject o) {
        // A missing token reads as an empty string, which fails the prefix check below and leaves
        // raw null.
        String raw = o.optString("token", "");
        // A token without the expected prefix is dropped.
        if (!raw.startsWith("DFT1.")) raw = null;
        return new LicenseToken(raw,
                o.optLong("exp", 0),
                o.optString("status", ""), o.optString("source", ""),
                o.optString("plan", ""), o.optString("deviceId", ""), o.optString("label", ""),
                o.optLong("periodEnd", 0), o.optString("note", ""), o.optBoolean("ended", false));
    }

    /** Serializes all fields; the {@code token} member only when present. */
    public final JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            if (token != null) o.put("token", token);
            o.put("exp", expiry);
            o.put("status", status);
            o.put("source", source);
            o.put("plan", plan);
            o.put("deviceId", deviceId);
            o.put("label", label);
            o.put("periodEnd", periodEnd);
            o.put("note", note);
            o.put("ended", ended);
        } catch (Exception ignored) {}
        return o;
    }
}
