/*
 * Stores a license token in the JSON file track.json under the install data directory and caches
 * it in a volatile static. loadToken reads the file lazily under lock, and saveToken replaces both
 * the cache and the file. isActive and refreshIfNeeded judge freshness by elapsed time when a
 * response arrived in this process and by wall-clock expiry otherwise. refreshIfNeeded starts
 * renewToken on a background thread when renewal is due. fetchToken posts to /v1/token and hands
 * the result to applyResponse, which rewrites or clears the stored token only if it still matches
 * the token used for the request.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import cc.mibevo.dashforge.InstallIds;

/**
 * Keeps the linked-device token and talks to the account API.
 *
 * <p>The {@link ResponseCallback} interface callback fires on the <b>main thread</b>.
 */
public abstract class SubscriptionManager {

    /**
     * Null until the first load. After that every reader gets this instance until saveToken
     * replaces it.
     */
    public static volatile LicenseToken cachedToken;

    /**
     * lastFetchTime and ttlMillis come from the last successful response in this process. A value
     * of 0 means none has arrived yet, and freshness then falls back to wall-clock expiry.
     */
    public static volatile long lastFetchTime;
    public static volatile long ttlMillis;
    /** SystemClock.elapsedRealtime() before which an automatic renewToken() is skipped. */
    public static volatile long nextRefresh = -2305843009213693952L;
    /**
     * nextRenew limits retries of an ended token. Its large negative starting value lets the first
     * retry run.
     */
    public static volatile long nextRenew = -2305843009213693952L;
    /**
     * lock guards the lazy load, the throttle check in renewToken, and the match-then-save in
     * applyResponse.
     */
    public static final Object lock = new Object();

    /**
     * Returns {@code true} if a link is saved and not known-expired.
     */
    public static boolean isActive(Context context) {
        // The check may start a background renewal, but the result always reflects the token
        // loaded here.
        LicenseToken t = loadToken(context);
        if (t.token == null)
            return false;
        refreshIfNeeded(context);

        long expiresAtMs = t.expiry;
        boolean bootTrusted = SyncUtil.isExpired();
        long nowMs = System.currentTimeMillis();
        long nowElapsed = SystemClock.elapsedRealtime();
        long fetchedAtElapsed = lastFetchTime;
        long ttl = ttlMillis;

        boolean pastExpiry;
        // After a fetch in this process, the time since it is compared with ttl plus a 300000 ms
        // (5 min) grace, which ignores wall-clock changes. For example, a ttl of 86400000 keeps
        // the token active until 24 h 5 min after the fetch. Without a fetch, wall-clock expiry is
        // applied only when SyncUtil.isExpired() returns true; otherwise the token counts as
        // active.
        if (fetchedAtElapsed != 0 && ttl > 0) {
            pastExpiry = (nowElapsed - fetchedAtElapsed) > (ttl + 300_000L);
        } else {
            pastExpiry = bootTrusted && nowMs > expiresAtMs + 300_000L;
        }
        return !pastExpiry;
    }

    public static boolean hasToken(Context context) {
        return loadToken(context).token != null;
    }

    /**
     * The best human-readable status string for the current state.
     */
    public static String getStatusMessage(Context context) {
        LicenseToken t = loadToken(context);
        String token = t.token;
        String note = t.note;
        // Without a token, a saved note such as the message stored when the link ended takes
        // precedence over the default string. With a token, the note is shown only if the token is
        // marked ended.
        if (token == null) {
            return note.isEmpty() ? TuneUtil.getStringOrFallback(context, 2519) : note;
        }
        if (t.ended && !note.isEmpty())
            return note;
        return TuneUtil.getStringOrFallback(context, 2520);
    }

    public static void applyResponse(Context context, ApiResult r, String forToken) {
        // The server time offset is saved before the token check, so even a stale response updates
        // it.
        if (r.timestamp > 0)
            InstallIds.saveOffset(context, r.timestamp);
        synchronized (lock) {
            // Don't apply results from a token we've already rotated past.
            LicenseToken current = loadToken(context);
            // Doing the comparison and the save under one lock means concurrent appliers cannot
            // interleave between them.
            if (current.token == null || !current.token.equals(forToken))
                return;
            // Any failure code other than 401 or 403 leaves the stored token unchanged.
            if (r.isSuccess()) {
                // On success, each field keeps its current value when the response lacks it,
                // except periodEnd, which becomes 0 if a subscription object is present without
                // it. The note is cleared and ended is reset to false.
                JSONObject sub = r.body.optJSONObject("subscription");
                saveToken(context, new LicenseToken(r.body.optString("token", current.token),
                        r.body.optLong("exp", current.expiry),
                        sub != null ? sub.optString("status", current.status) : current.status,
                        sub != null ? sub.optString("source", current.source) : current.source,
                        sub != null ? sub.optString("plan", current.plan) : current.plan,
                        current.deviceId, current.label,
                        sub != null ? sub.optLong("periodEnd", 0) : current.periodEnd, "", false));
                updateFromResponse(context, r.body);
            } else if (r.code == 401) {
                // Link is gone — clear the token.
                saveToken(context, new LicenseToken(null, 0,
                        current.status, current.source, current.plan,
                        "", "", current.periodEnd, r.message, false));
                DiagnosticLog.log("TRACK", "link ended: " + r.errorType);
            } else if (r.code == 403) {
                // Renewal refused — keep the token but mark it ended.
                saveToken(context, new LicenseToken(current.token, current.expiry,
                        current.status, current.source, current.plan,
                        current.deviceId, current.label, current.periodEnd, r.message, true));
                DiagnosticLog.log("TRACK", "renewal refused: " + r.errorType);
            }
        }
    }

    public static String getDeviceName() {
        String manufacturer = "", model = "";
        try {
            manufacturer = Build.MANUFACTURER;
            model = Build.MODEL;
        } catch (Throwable ignored) {
            manufacturer = "";
        }
        String m = manufacturer == null ? "" : manufacturer.trim();
        String mo = model == null ? "" : model.trim();
        Locale en = Locale.US;
        String name;
        // The comparison ignores case. Manufacturer "acme" with model "Acme X1" yields "Acme X1",
        // while model "X1" yields "acme X1", then "Acme X1". An empty manufacturer is a prefix of
        // every model, so the model alone is used.
        if (mo.toLowerCase(en).startsWith(m.toLowerCase(en))) {
            name = mo;
        } else {
            name = (m + " " + mo).trim();
        }
        if (name.isEmpty())
            name = "Device";
        if (name.length() > 0)
            name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        // The name is capped at 40 characters, and "Device" is used when both parts are empty.
        if (name.length() > 40)
            name = name.substring(0, 40);
        return name;
    }

    public static ArrayList parseDevices(JSONObject body) {
        ArrayList out = new ArrayList();
        // A null body, or a missing or non-array "devices" entry, gives an empty list. Entries
        // that are not JSON objects are skipped.
        JSONArray arr = body == null ? null : body.optJSONArray("devices");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null)
                out.add(new LinkedDevice(o));
        }
        return out;
    }

    public static ApiResult request(Context context, String method, String path,
            JSONObject jsonBody, boolean needsAuth) {
        HttpURLConnection connection = null;
        // No exception escapes this method. Any failure, including an 8000 ms connect or read
        // timeout, is logged and returned as code 0 with no body, and the connection is
        // disconnected in every case.
        try {
            URL url = new URL(InstallIds.vendorApi(context).concat(path));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", TileCache.buildUserAgent(context));

            // The bearer header is added only when auth is requested and a token is stored. The
            // install id header goes on every request.
            if (needsAuth) {
                LicenseToken t = loadToken(context);
                String auth = t.token;
                if (auth != null)
                    connection.setRequestProperty("Authorization", "Bearer ".concat(auth));
            }
            connection.setRequestProperty("X-Install-Id", InstallIds.getInstallId(context));

            if (jsonBody != null) {
                byte[] outBytes = jsonBody.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream os2 = connection.getOutputStream();
                try {
                    os2.write(outBytes);
                } finally {
                    os2.close();
                }
            }

            int status = connection.getResponseCode();
            InputStream errStream;
            // Statuses of 400 and above read the error stream, which may be null. A body that is
            // not valid JSON leaves body null while the status is kept.
            if (status >= 400) {
                errStream = connection.getErrorStream();
            } else {
                errStream = connection.getInputStream();
            }
            JSONObject body = null;
            if (errStream != null) {
                byte[] bytes = TileCache.readAll(errStream);
                try {
                    body = new JSONObject(new String(bytes, "UTF-8"));
                } catch (Exception ignored) {
                }
            }
            return new ApiResult(context, status, body, connection.getDate());
        } catch (Throwable t) {
            DiagnosticLog.log("TRACK", method + " " + path + " failed: " + t.getClass().getSimpleName());
            return new ApiResult(context, 0, null);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    public static void startLinkRequest(Context context, String s1, String s2, ResponseCallback res) {
        // The background thread receives the application context when one exists, rather than the
        // caller's context.
        Context app = context.getApplicationContext();
        final Context ctx = app != null ? app : context;
        String deviceName = getDeviceName();
        new Thread(new BackgroundTask2(s1, ctx, deviceName, s2, res, 10), "track-link").start();
    }

    // ========================================================================
    //  Token lifecycle — refresh / renew / fetch
    // ========================================================================

    public static void updateFromResponse(Context context, JSONObject body) {
        lastFetchTime = SystemClock.elapsedRealtime();
        long ttlMs = body.optLong("ttl", 0);
        // A ttl outside 1 to 604800000 ms (7 days) falls back to 86400000 ms (1 day), so both 0
        // and 900000000 yield one day.
        ttlMillis = ttlMs > 0 && ttlMs <= 604_800_000L ? ttlMs : 86_400_000L;
        // The token just rotated, so the old token's floor is obsolete.
        nextRefresh = -2305843009213693952L;
        long exp = body.optLong("exp", 0);
        // exp minus ttl is saved as the clock offset only when both are positive.
        if (exp > 0 && ttlMs > 0)
            InstallIds.saveOffset(context, exp - ttlMs);
    }

    /** Post a result to the main thread, if a callback was provided. */
    public static void postResult(ResponseCallback res, ApiResult r) {
        if (res == null)
            return;
        DispatchTask2 task = new DispatchTask2(20, res, r, false);
        mainHandler.post(task);
    }

    public static void renewToken(Context context, ResponseCallback callback) {
        Context app = context.getApplicationContext();
        if (app != null)
            context = app;
        // Manual renewals, which pass a non-null callback, always proceed but still move the
        // throttle window forward by 120000 ms.
        synchronized (lock) {
            long nowElapsed = SystemClock.elapsedRealtime();
            // Automatic renewals are throttled to one per two minutes.
            if (callback == null && nowElapsed < nextRefresh)
                return;
            nextRefresh = nowElapsed + 120_000L;
        }
        String token = loadToken(context).token;
        // Without a token, a synthetic 401 with error "no_token" is posted instead of calling the
        // server, and applyResponse is not involved.
        if (token == null) {
            String message = TuneUtil.getStringOrFallback(context, 2523);
            JSONObject body = new JSONObject();
            try {
                body.put("error", "no_token");
                body.put("message", message);
            } catch (Exception ignored) {
            }
            postResult(callback, new ApiResult(context, 401, body));
            return;
        }
        // An install id of "unknown" posts a code 0 result, the same shape request returns when
        // the network call fails.
        if ("unknown".equals(InstallIds.getInstallId(context))) {
            postResult(callback, new ApiResult(context, 0, null));
            return;
        }
        BackgroundTask task = new BackgroundTask(context, token, callback, 2);
        new Thread(task, "track-renew").start();
    }

    public static void refreshIfNeeded(Context context) {
        LicenseToken t = loadToken(context);
        if (t.token != null) {
            if (t.ended) {
                // Ended tokens are retried at most every six hours.
                if (SystemClock.elapsedRealtime() >= nextRenew) {
                    nextRenew = SystemClock.elapsedRealtime() + 21_600_000L;
                    renewToken(context, null);
                    return;
                }
            } else {
                long expiresAtMs = t.expiry;
                boolean bootTrusted = SyncUtil.isExpired();
                long nowMs = System.currentTimeMillis();
                long nowElapsed = SystemClock.elapsedRealtime();
                long fetchedAtElapsed = lastFetchTime;
                long ttl = ttlMillis;
                boolean dueSoon;
                if (fetchedAtElapsed != 0 && ttl > 0) {
                    // After a fetch in this process, renewal is due once less than 21600000 ms (6
                    // h) of the ttl remains, for example after 18 h of a 24 h ttl; a ttl of 6 h or
                    // less makes it due almost at once. Without a fetch, renewal is due when the
                    // SyncUtil check is false or the wall-clock expiry is less than 6 h away.
                    dueSoon = nowElapsed - fetchedAtElapsed > ttl - 21_600_000L;
                } else {
                    dueSoon = !bootTrusted || expiresAtMs - nowMs < 21_600_000L;
                }
                if (dueSoon) {
                    renewToken(context, null);
                }
            }
        }
    }

    public static void fetchToken(Context context) {
        Context app = context.getApplicationContext();
        if (app != null)
            context = app;
        String token = loadToken(context).token;
        if (token == null)
            return;
        // The request runs synchronously on the calling thread, so this must not be called on the
        // main thread, where Android blocks network access. Passing the token read beforehand lets
        // applyResponse drop the result if the token changed in the meantime.
        applyResponse(context, request(context, "POST", "/v1/token", new JSONObject(), true), token);
    }

    public static void saveToken(Context context, LicenseToken t) {
        // The cache is updated before the write, so the new token applies in memory even if the
        // file write fails, in which case the failure is only logged.
        cachedToken = t;
        InstallIds.offsetMarker = -2305843009213693952L;
        try {
            File sidecar = new File(InstallIds.dataDir(context), "track.json");
            InstallIds.writeBytes(sidecar, t.toJson().toString().getBytes("UTF-8"));
        } catch (Throwable e) {
            Utils.logThrowable(e, new StringBuilder("save failed: "), "TRACK");
        }
    }

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static LicenseToken loadToken(Context context) {
        // The fast path skips the lock, and the second check inside it lets only one thread read
        // the file. A missing, unreadable or malformed file yields EMPTY, which is cached, so the
        // file is not read again until saveToken replaces the cache.
        LicenseToken t = cachedToken;
        if (t != null)
            return t;
        synchronized (lock) {
            if (cachedToken != null)
                return cachedToken;
            LicenseToken loaded;
            try {
                File sidecar = new File(InstallIds.dataDir(context), "track.json");
                if (!sidecar.isFile()) {
                    loaded = LicenseToken.EMPTY;
                } else {
                    byte[] bytes = TileCache.readFileOrNull(sidecar);
                    if (bytes == null)
                        loaded = LicenseToken.EMPTY;
                    else
                        loaded = LicenseToken.fromJson(new JSONObject(new String(bytes, "UTF-8")));
                }
            } catch (Throwable e) {
                loaded = LicenseToken.EMPTY;
            }
            cachedToken = loaded;
            return cachedToken;
        }
    }
}
