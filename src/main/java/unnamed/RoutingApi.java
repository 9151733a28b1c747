package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Routing over HTTP: JSON fetch, GeoJSON route parsing and user-facing error messages. */
public abstract class RoutingApi {
    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile, so a change made on one thread is seen by network threads.
     */
    public static volatile boolean debugEnabled = false;

    /** Parse a routing response into a route; null if there is no route or parsing fails. */
    public static NavStep parseRoute(JSONObject obj) {
        try { // GeoJSON FeatureCollection; 'features' may be absent
            JSONArray features = obj.optJSONArray("features");
            // A missing or empty feature list means no route.
            if (features == null || features.length() == 0) return null;
            JSONObject feature = features.getJSONObject(0);
            JSONObject geom = feature.getJSONObject("geometry");
            String gType = geom.optString("type", "");
            JSONArray allCoords = geom.getJSONArray("coordinates");
            // a single "LineString", otherwise a "MultiLineString" with one piece per leg - the pieces are joined
            JSONArray[] legCoords = "LineString".equals(gType) ? new JSONArray[] { allCoords } : new JSONArray[allCoords.length()];
            if (!"LineString".equals(gType)) for (int li = 0; li < allCoords.length(); li++) legCoords[li] = allCoords.getJSONArray(li);
            ArrayList<double[]> poly = new ArrayList<>(); // [lat, lon]; leg coords are GeoJSON [lon, lat]
            int[] legStart = new int[legCoords.length];   // each leg's first polyline vertex, so step from_index stays per-leg
            for (int li = 0; li < legCoords.length; li++) {
                legStart[li] = poly.size();
                JSONArray c = legCoords[li];
                // GeoJSON points are [lon, lat], so they are swapped here.
                for (int k = 0; k < c.length(); k++) { JSONArray p = c.getJSONArray(k); poly.add(new double[] { p.getDouble(1), p.getDouble(0) }); }
            }
            // maneuvers from feature.properties.legs[].steps[] - walk every leg in order and offset each
            // step's index by its leg's polyline start
            ArrayList<Integer> si = new ArrayList<>(); ArrayList<String> st = new ArrayList<>(); ArrayList<Integer> stType = new ArrayList<>();
            JSONObject props = feature.optJSONObject("properties");
            JSONArray legs = props == null ? null : props.optJSONArray("legs");
            // Legs beyond the number of geometry pieces are ignored, because they have no legStart
            // entry.
            if (legs != null)
                for (int li = 0; li < legs.length() && li < legCoords.length; li++) {
                    JSONArray steps = legs.getJSONObject(li).optJSONArray("steps");
                    if (steps == null) continue;
                    for (int s = 0; s < steps.length(); s++) {
                        JSONObject step = steps.getJSONObject(s);
                        // A missing from_index points at the leg's first vertex.
                        int from = step.optInt("from_index", 0);
                        JSONObject instruction = step.optJSONObject("instruction");
                        String text = instruction == null ? "" : instruction.optString("text", "");
                        String itype = instruction == null ? "" : instruction.optString("type", "");
                        if (text.isEmpty()) continue;   // drop empty-instruction steps
                        // For example, a leg starting at vertex 40 with from_index 5 gives
                        // polyline index 45.
                        si.add(legStart[li] + from); st.add(text); stType.add(NavStep.classifyTurn(itype, text));
                    }
                }
            double[] lats = new double[poly.size()], lons = new double[poly.size()];
            for (int i = 0; i < lats.length; i++) { lats[i] = poly.get(i)[0]; lons[i] = poly.get(i)[1]; }
            int[] stepIdx = new int[si.size()]; String[] stepTxt = new String[si.size()]; int[] stepKind = new int[si.size()];
            for (int i = 0; i < stepIdx.length; i++) { stepIdx[i] = si.get(i); stepTxt[i] = st.get(i); stepKind[i] = stType.get(i); }
            return new NavStep(lats, lons, stepIdx, stepTxt, stepKind);
        } catch (Throwable e) {
            // Any failure, including a missing key or wrong type, is logged and gives no route.
            Utils.logThrowable(e, new StringBuilder("route parse failed: "), "NAV");
            return null;
        }
    }
    /** Plain-language reason a routing call failed: the server's message if it sent one, otherwise a
        message picked by HTTP status or exception type. */
    public static String errorMessage(Context ctx, Throwable e) {
        Utils.logWithError("lookup failed: ", "NAV", e);
        if (e instanceof HttpException) {
            HttpException he = (HttpException) e; int code = he.statusCode; String body = he.body;
            // A non-empty server message takes priority over the status code. body must be
            // non-null; fetchJson passes "" when there is none.
            if (body.length() > 0) return body;           // server-supplied message
            if (code == 401 || code == 403) return TuneUtil.getStringOrFallback(ctx, 2573);
            if (code == 429) return TuneUtil.getStringOrFallback(ctx, 2574);
            // Any status of 500 or above counts as a server error.
            if (code >= 500) return TuneUtil.getStringOrFallback(ctx, 2575);
            // Any other status is shown with its number.
            return TuneUtil.formatText(ctx, 2576, code);
        }
        // Every network-reach failure shares one message.
        if (e instanceof UnknownHostException || e instanceof ConnectException
                || e instanceof SocketTimeoutException || e instanceof NoRouteToHostException)
            return TuneUtil.getStringOrFallback(ctx, 2577);
        if (e instanceof JSONException) return TuneUtil.getStringOrFallback(ctx, 2578);
        return TuneUtil.getStringOrFallback(ctx, 2579);
    }
    /** GET a URL and parse its JSON body. A non-200 status throws HttpException, carrying the server's
        message when the hook asks for the error body. */
    public static JSONObject fetchJson(String url, RequestHook hooks) throws IOException, JSONException, HttpException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading each give up after 8 seconds.
        c.setConnectTimeout(8000); c.setReadTimeout(8000);
        // The User-Agent header is sent only once one is set.
        String ua = TileCache.userAgent; if (ua != null) c.setRequestProperty("User-Agent", ua);
        if (hooks != null) hooks.applyHeaders(c);   // optional per-request connection setup
        try {
            int status = c.getResponseCode();
            if (status != 200) {
                String errorMsg = "";
                // Any failure reading or parsing the error body is swallowed. The message stays
                // "", so errorMessage falls back to the status text.
                if (hooks != null && hooks.isDebug()) {   // read the server's {error,message} only when the hook asks for it
                    String errorCode = "";
                    try {
                        InputStream es = c.getErrorStream();
                        if (es != null) {
                            JSONObject errObj = new JSONObject(new String(TileCache.readAll(es), "UTF-8"));
                            errorCode = errObj.optString("error", ""); errorMsg = errObj.optString("message", "");
                        }
                    } catch (Throwable _ignored) {}
                    // Logged only for 401, even when errorCode is empty.
                    if (status == 401) hooks.logMessage(errorCode);
                }
                throw new HttpException(status, errorMsg);
            }
            // Uses the platform default charset. Joining lines without separators is harmless for
            // JSON, where line breaks only appear as whitespace between tokens.
            BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
            StringBuilder sb = new StringBuilder(); String line; while ((line = r.readLine()) != null) sb.append(line); r.close();
            return new JSONObject(sb.toString());
        } finally { c.disconnect(); }
    }
    /**
     * Null and empty entries are skipped. Returns "" when none are left.
     */
    public static String firstNonEmpty(String... vals) { for (String v : vals) if (v != null && v.length() > 0) return v; return ""; }
}
