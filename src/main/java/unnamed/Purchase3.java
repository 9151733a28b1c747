/*
 * Wraps one purchase record. The constructor parses the JSON at once, so malformed JSON makes
 * construction throw JSONException and every instance holds a parsed jsonObject.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase kept as its original JSON string and signature. Equality
 * compares the exact JSON and signature strings.
 */
public final class Purchase3 {
    public final String json;

    public final String signature;

    public final JSONObject jsonObject;          // parsed view of `json`

    public Purchase3(String str, String str2) throws JSONException {
        this.json = str;
        this.signature = str2;
        this.jsonObject = new JSONObject(this.json);
    }

    @Override
    public final int hashCode() {
        // The hash uses only the JSON. Two purchases with the same JSON but different signatures
        // share a hash but are not equal, which still fits equals.
        return this.json.hashCode();
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Purchase3)) {
            return false;
        }
        Purchase3 other3 = (Purchase3) other;
        // TextUtils.equals counts two nulls as equal.
        return TextUtils.equals(this.json, other3.json) && TextUtils.equals(this.signature, other3.signature);
    }

    @Override // java.lang.Object
    public final String toString() {
        // The string form shows the JSON but never the signature.
        String jsonString = this.json;
        StringBuilder sb = new StringBuilder("Purchase. Json: ");
        sb.append(jsonString);
        return sb.toString();
    }
}
