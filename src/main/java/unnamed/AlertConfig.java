package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cc.mibevo.dashforge.InstallIds;

/** Parsed image element config: a pool of images, ordered states with up to
 *  four conditions each, and the hold/clear timings.
 *
 *  Images must be base64 data URIs of a raster encoding (gif, webp, png,
 *  jpeg); anything else is dropped at parse. Image keys are limited to
 *  1-40 letters, digits, '_' or '-'. */
public final class AlertConfig {
    public static final Pattern dataUriPattern = Pattern.compile("^data:image/(gif|webp|png|jpeg);base64,");
    public static final Pattern imageKeyPattern = Pattern.compile("^[A-Za-z0-9_-]{1,40}$");

    public final LinkedHashMap images = new LinkedHashMap();  // key -> data URI, at most 16
    public final ArrayList states = new ArrayList();          // parsed states, at most 16
    public final String defaultImageKey; // "" = none
    public final String fit;             // contain | cover | stretch (bounded set)
    public final double holdSecs;        // 0.5–30
    public final double clearSecs;       // 0.3–30

    public AlertConfig(String defaultImageKey, String fit, double holdSecs, double clearSecs) {
        this.defaultImageKey = defaultImageKey;
        this.fit = fit;
        this.holdSecs = holdSecs;
        this.clearSecs = clearSecs;
    }

    /** Returns v limited to [lo, hi], or fb when v is NaN or infinite. */
    public static double clamp(double v, double lo, double hi, double fb) {
        // v != v is true only for NaN.
        if (v != v || v == Double.POSITIVE_INFINITY || v == Double.NEGATIVE_INFINITY) return fb;
        if (v < lo) return lo;
        return v > hi ? hi : v;
    }

    /** Validated parse of one element. */
    public static AlertConfig parse(TplElement e) {
        org.json.JSONObject m = e.json;
        String fit = m.optString("fit", "contain");
        if (!"contain".equals(fit) && !"cover".equals(fit) && !"stretch".equals(fit)) fit = "contain";
        org.json.JSONObject imgs = m.optJSONObject("images");
        String def = m.optString("defaultImage", "");
        java.util.LinkedHashMap pool = new java.util.LinkedHashMap();
        if (imgs != null) for (java.util.Iterator<String> k = imgs.keys(); k.hasNext(); ) {
            // Checked before next(), so parsing stops once 16 images are kept; keys rejected below
            // don't count toward the cap.
            if (pool.size() >= 16) break;
            String key = k.next();
            org.json.JSONObject v = imgs.optJSONObject(key);
            String src = v != null ? v.optString("src", null) : null;
            if (imageKeyPattern.matcher(key).matches() && isValidImageData(src)) pool.put(key, src);
        }
        // Checked after filtering, so a default that points at a rejected image also becomes "".
        if (!pool.containsKey(def)) def = ""; // dangling default → none
        double hold = clamp(m.optDouble("holdSecs", 2.0), 0.5, 30.0, 2.0);
        double clear = clamp(m.optDouble("clearSecs", 1.0), 0.3, 30.0, 1.0);
        AlertConfig out = new AlertConfig(def, fit, hold, clear);
        out.images.putAll(pool);
        org.json.JSONArray states = m.optJSONArray("states");
        if (states != null) for (int s = 0; s < states.length(); s++) {
            // Null entries are skipped and don't count toward the 16-state cap.
            if (out.states.size() >= 16) break; // cap states
            org.json.JSONObject st = states.optJSONObject(s);
            if (st == null) continue;
            org.json.JSONArray when = st.optJSONArray("when");
            ArrayList conds = new ArrayList();
            // At most 4 conditions per state; null entries are skipped without using a slot.
            if (when != null) for (int c = 0; c < when.length() && conds.size() < 4; c++) {
                org.json.JSONObject cd = when.optJSONObject(c);
                if (cd == null) continue;
                int op = opToCode(cd.optString("op", ""));
                Object rv = cd.opt("value");
                // Only JSON numbers count; a string such as "5" becomes NaN.
                double v = rv instanceof Number
                        ? ((Number) rv).doubleValue() : Double.NaN;
                // above/below need a finite compare value, else the condition voids
                if ((op == 0 || op == 1)
                        && (v != v || v == Double.POSITIVE_INFINITY
                            || v == Double.NEGATIVE_INFINITY)) {
                    op = -1;
                }
                String ch = cd.optString("channel", "");
                if (ch.isEmpty()) op = -1; // no channel → condition voids
                // key namespaced by state + condition index
                String cid = e.id != null ? e.id : "";
                // out.states.size() is this state's future index, e.g. element "g1", state 2,
                // condition 0 gives "g1~s2c0".
                conds.add(new AlertCondition(ch, op, v,
                    cid + "~s" + out.states.size() + "c" + conds.size()));
            }
            out.states.add(new AlertState(
                st.optString("name", ""),
                st.optString("image", ""),
                "any".equals(st.optString("match", "all")),
                (AlertCondition[]) conds.toArray(new AlertCondition[0]),
                clamp(st.optDouble("forSecs", 0.0), 0.0, 600.0, 0.0)));
        }
        return out;
    }

    /** String op → numeric code: above 0, below 1, warn 2, danger 3, nodata 4;
     *  anything else → -1 (condition voids). */
    public static int opToCode(String o) {
        if ("above".equals(o)) return 0;
        if ("below".equals(o)) return 1;
        if ("warn".equals(o)) return 2;
        if ("danger".equals(o)) return 3;
        if ("nodata".equals(o)) return 4;
        return -1;
    }

    /** Formats a string resource; without a context it uses the app context,
     *  and without either it returns a plain fallback text. */
    public static String localizedText(Context ctx, int resId, Object... args) {
        if (ctx == null) ctx = InstallIds.appContext;
        if (ctx != null) return TuneUtil.formatText(ctx, resId, args);
        // Used only when there is neither a given context nor an app context.
        return "msdash text " + resId + " " + java.util.Arrays.toString(args);
    }

    /** Raster only: base64 data URI of PNG/JPEG/GIF/WebP. */
    public static boolean isValidImageData(String src) {
        return src != null && dataUriPattern.matcher(src).find();
    }

    /** Empties the images of every `mood` element in the array. Sets
     *  changed[0] when it edited anything. */
    public static void stripMoodImages(JSONArray elements, boolean[] changed) throws JSONException {
        if (elements == null) return;
        for (int i = 0; i < elements.length(); i++) {
            JSONObject el = elements.optJSONObject(i);
            if (el != null && "mood".equals(el.optString("type", ""))) {
                // The whole images object is replaced, so changed is set even when it was already
                // empty.
                el.put("images", new JSONObject());
                changed[0] = true;
            }
        }
    }

    /** Empties the images of `mood` elements in the global elements, every
     *  layout's elements and the landscape/portrait overrides. Returns the
     *  input unchanged when nothing was edited or it fails to parse. */
    public static String sanitizeLayoutJson(String json) {
        // A quick substring test skips JSON parsing when no mood element can be present.
        if (!json.contains("\"mood\"")) return json;
        try {
            JSONObject root = new JSONObject(json);
            boolean[] changed = {false};
            stripMoodImages(root.optJSONArray("elements"), changed);
            JSONArray lays = root.optJSONArray("layouts");
            if (lays != null) for (int li = 0; li < lays.length(); li++) {
                JSONObject lay = lays.optJSONObject(li);
                if (lay != null) stripMoodImages(lay.optJSONArray("elements"), changed);
            }
            String[] segs = {"landscape", "portrait"};
            for (String seg : segs) {
                JSONObject override = root.optJSONObject(seg);
                if (override != null) stripMoodImages(override.optJSONArray("elements"), changed);
            }
            // Returns the original text when nothing changed, so it isn't re-serialized.
            return changed[0] ? root.toString() : json;
        } catch (Throwable ignored) {
            return json;
        }
    }
}
