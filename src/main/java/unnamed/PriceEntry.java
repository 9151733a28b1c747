/*
 * Keeps only the formatted price string from a JSON SKU object. The other fields are read with opt
 * getters, but their values are not kept.
 */
package unnamed;

import org.json.JSONObject;

public final class PriceEntry {
    public final String formattedPrice;

    public PriceEntry(JSONObject skuJson) {
        skuJson.optString("billingPeriod");
        skuJson.optString("priceCurrencyCode");
        this.formattedPrice = skuJson.optString("formattedPrice");
        skuJson.optLong("priceAmountMicros");
        skuJson.optInt("recurrenceMode");
        skuJson.optInt("billingCycleCount");
    }
}
