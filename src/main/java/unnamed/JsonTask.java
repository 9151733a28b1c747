/*
 * Work that yields a `CheckResult` and may throw `JSONException`.
 */
package unnamed;

import org.json.JSONException;

public interface JsonTask {
    public abstract CheckResult run() throws JSONException;
}
