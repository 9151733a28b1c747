/*
 * Holds a JSON alert object as received, exposed unchanged through raw.
 */
package unnamed;

import org.json.JSONObject;

public final class AlertMessage {
    public final JSONObject raw;

    public AlertMessage(JSONObject json) {
        this.raw = json;
        json.optString("type", "warning");
    }
}
