/*
 * A threshold alert on one channel, with display, sound, debounce, dismiss and run-only settings.
 * fromJson and toJson handle the stored form, which loadAll and saveAll keep as a JSON array under
 * the "warnings" preference; fromUserJson instead reads a user rule object, normalising the
 * channel, clamping ranges and turning words such as "below" or "critical" into codes. fromUser
 * and the color-name fields are not written by toJson, so they do not survive a save and load.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single warning rule: fires when a channel crosses a threshold.
 */
public final class WarningRule {
    static final int OP_ABOVE = 0;
    static final int OP_BELOW = 1;

    public String name = "";        // user label
    public String channel = "";     // channel ref
    public String message = "";     // alert text
    public String sound = "";       // sound id

    public int op = OP_ABOVE;
    public double threshold = 0;

    public int backgroundColor = 0xffb71c1c;
    public int foregroundColor = 0xffffffff;
    public boolean flash = true;
    public boolean logEvent = true;
    public boolean enabled = true;

    public boolean audible = true;        // play `sound` when fired
    public int severity = 1;              // 0 info, 1 warn, 2 critical
    public float debounce = 0.5f;
    public String backgroundColorName, foregroundColorName;
    // 0 = clear, 1 = snooze
    public int dismissMode = 0;
    public int snoozeSecs = 30;           // when dismissMode == 1
    public boolean fromUser;              // built by fromUserJson
    public boolean runOnly;               // only while running, see runRpm
    public int runRpm = 400;

    // ── stored form ─────────────────────────────────────────────────────────
    public static WarningRule fromJson(JSONObject j) {
        WarningRule r = new WarningRule();
        r.name = j.optString("name", "");
        r.channel = j.optString("channel", "");
        r.message = j.optString("message", "");
        r.sound = j.optString("sound", "");
        // op is read as stored with no range check, so values other than 0 or 1 pass through.
        r.op = j.optInt("op", OP_ABOVE);
        r.threshold = j.optDouble("threshold", 0);
        r.backgroundColor = j.optInt("bg", 0xffb71c1c);
        r.foregroundColor = j.optInt("fg", 0xffffffff);
        r.flash = j.optBoolean("flash", true);
        r.logEvent = j.optBoolean("logEvent", true);
        r.enabled = j.optBoolean("enabled", true);
        r.audible = j.optBoolean("audible", true);
        r.severity = j.optInt("severity", 1);
        r.debounce = (float) j.optDouble("debounce", 0.5);
        r.dismissMode = j.optInt("dismissMode", 0);
        r.snoozeSecs = j.optInt("snoozeSecs", 30);
        r.runOnly = j.optBoolean("runOnly", false);
        // runRpm is clamped to 100..3000, so 50 becomes 100 and 5000 becomes 3000; the other
        // numeric fields are taken as stored.
        r.runRpm = Math.max(100, Math.min(3000, j.optInt("runRpm", 400)));
        return r;
    }

    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("name", name);
            j.put("channel", channel);
            j.put("message", message);
            j.put("sound", sound);
            j.put("op", op);
            // JSONObject.put rejects NaN and infinite doubles; the catch then returns the object
            // with only the keys written before the failure.
            j.put("threshold", threshold);
            j.put("bg", backgroundColor);
            j.put("fg", foregroundColor);
            j.put("flash", flash);
            j.put("logEvent", logEvent);
            j.put("enabled", enabled);
            j.put("audible", audible);
            j.put("severity", severity);
            j.put("debounce", debounce);
            j.put("dismissMode", dismissMode);
            j.put("snoozeSecs", snoozeSecs);
            j.put("runOnly", runOnly);
            j.put("runRpm", runRpm);
        } catch (Throwable ignored) {}
        return j;
    }

    // ── rule JSON ───────────────────────────────────────────────────────────
    /** Build a rule from one user rule object. The channel is normalised to the ref form. */
    public static WarningRule fromUserJson(JSONObject j) {
        WarningRule r = new WarningRule();
        r.fromUser = true;
        r.name = j.optString("name", "");
        // A JSON null message becomes empty; control characters become spaces, and the text is
        // then trimmed.
        r.message = (j.isNull("message") ? "" : j.optString("message", "")).replaceAll("\\p{Cntrl}", " ").trim();
        // An empty message falls back to the upper-cased name, or to "WARNING" when the name is
        // empty too, and is then cut to 60 characters.
        if (r.message.isEmpty()) r.message = r.name.isEmpty() ? "WARNING" : r.name.toUpperCase(Locale.US);
        if (r.message.length() > 60) r.message = r.message.substring(0, 60);

        String ch = j.optString("channel", "");
        // "ch:rpm" becomes "rpm" and "rpm" becomes "k:rpm"; an empty channel stays empty and later
        // disables the rule.
        if (ch.startsWith("ch:")) ch = ch.substring(3);
        else if (!ch.isEmpty()) ch = "k:" + ch;
        r.channel = ch;

        // Any op text other than "below" means above.
        r.op = "below".equals(j.optString("op", "above")) ? OP_BELOW : OP_ABOVE;
        // A missing threshold is NaN, which also disables the rule.
        r.threshold = j.optDouble("threshold", Double.NaN);

        String sev = j.optString("severity", "warn");
        // "critical" maps to 2, "info" to 0, and any other text to 1.
        r.severity = "critical".equals(sev) ? 2 : ("info".equals(sev) ? 0 : 1);
        // bg/fg are kept as color names.
        r.backgroundColorName = j.isNull("bg") ? "danger" : j.optString("bg", "danger");
        r.foregroundColorName = j.isNull("fg") ? "text" : j.optString("fg", "text");
        r.flash = j.optBoolean("flash", true);

        String sound = j.optString("sound", "beep");
        // "none" turns the sound off, but sound is still set to "tone:none".
        r.audible = j.optBoolean("audible", true) && !"none".equals(sound);
        r.sound = Utils.concatStrings("tone:", sound);

        // debounce is clamped to 0.3..30, and snoozeSecs to 30..3600 with a default of 60, unlike
        // the stored form's default of 30.
        r.debounce = (float) Math.max(0.3, Math.min(30.0, j.optDouble("debounce", 0.5)));
        r.dismissMode = "snooze".equals(j.optString("dismiss", "clear")) ? 1 : 0;
        r.snoozeSecs = Math.max(30, Math.min(3600, j.optInt("snoozeSecs", 60)));
        r.runOnly = j.optBoolean("whileRunning", false);
        r.runRpm = Math.max(100, Math.min(3000, j.optInt("runRpm", 400)));
        // The enabled flag is kept only when a channel is set and the threshold is not NaN; an
        // infinite threshold still passes.
        r.enabled = j.optBoolean("enabled", true) && !r.channel.isEmpty() && !Double.isNaN(r.threshold);
        r.logEvent = true;
        return r;
    }

    // ── persistence ─────────────────────────────────────────────────────────
    public static ArrayList loadAll(Activity ctx) {
        ArrayList out = new ArrayList();
        try {
            // The whole list lives as one JSON string in the private "dashforge" preferences,
            // defaulting to an empty array.
            JSONArray a = new JSONArray(ctx.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getString("warnings", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(fromJson(a.getJSONObject(i)));
        } catch (Throwable ignored) {}
        return out;
    }

    public static void saveAll(Context ctx, ArrayList warnings) {
        JSONArray a = new JSONArray();
        // Each element must be a WarningRule; the stored string is replaced whole, and apply
        // writes it asynchronously.
        for (Object o : warnings) a.put(((WarningRule) o).toJson());
        ctx.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit()
           .putString("warnings", a.toString()).apply();
    }
}
