package unnamed;

import org.json.JSONObject;

/**
 * One product's details as the billing service describes them, kept as the JSON it sent
 * (productId, type, packageName, offers, ...).
 */
public final class ValueData {
    public final JSONObject tag;

    public ValueData(JSONObject tag) {
        this.tag = tag;
    }
}
