/*
 * Wraps one API response: keeps the HTTP code, JSON body and fetch time, and takes request id,
 * error kind and a message from the body. When the body is missing or lacks a field, it falls back
 * to values based on the code. isSuccess needs both a 200 code and a non-null body.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

/** Ergebnis eines API-Aufrufs: HTTP-Code, JSON-Antwort, Fehlerart und Meldung. */
public final class ApiResult {

    public final int code;
    public final JSONObject body;
    public final long timestamp;
    public final String requestId;
    public final String errorType;
    public final String message;

    public ApiResult(Context context, int httpCode, JSONObject json, long fetchedAtMs) {
        code = httpCode;
        body = json;
        timestamp = fetchedAtMs;
        requestId = json == null ? "" : json.optString("requestId", "");
        // With no body, code 0 gives "offline" and any other code gives "http". With a body, the
        // "error" field is used, or an empty string if it is absent.
        errorType = json == null ? (httpCode == 0 ? "offline" : "http") : json.optString("error", "");
        String msg = json != null ? json.optString("message", "") : "";
        // A missing or empty message falls back to a localized text. For a nonzero code, the code
        // is formatted into that text.
        if (msg.length() <= 0) {
            msg = httpCode == 0 ? TuneUtil.getStringOrFallback(context, 2521) : TuneUtil.formatText(context, 2522, httpCode);
        }
        message = msg;
    }

    public ApiResult(Context context, int code, JSONObject body) {
        // timestamp is 0 when no time is given.
        this(context, code, body, 0L);
    }

    public final boolean isSuccess() {
        return code == 200 && body != null;
    }

}
