/*
 * Reads one linked-device record from a JSON object. An absent id becomes empty, an absent label
 * becomes "Device", absent times become 0 and an absent thisDevice becomes false.
 */
package unnamed;

import org.json.JSONObject;

public final class LinkedDevice {
    public final String deviceId;
    public final String label;
    public final long linkedAt;
    public final long lastSeen;
    public final boolean thisDevice;

    public LinkedDevice(JSONObject j) {
        deviceId = j.optString("id", "");
        label = j.optString("label", "Device");
        linkedAt = j.optLong("linkedAt", 0L);
        lastSeen = j.optLong("lastSeen", 0L);
        thisDevice = j.optBoolean("thisDevice", false);
    }
}
