/*
 * Reads and writes lap, session, track, dyno-run and per-signature switch data as JSON files, and
 * drives the dialogs for importing and exporting tunes. Laps go through lapToJson or toJsonBytes
 * and come back through lapFromJson, using the same key names. Sessions and best laps are gzipped
 * under the "laps" directory and read back with gunzipToString. listSessionSummaries keeps small
 * summary files in step with the session files. The switch file for a signature is read and
 * written only under the class lock, by loadSwitchJson and saveSwitchState, and the switch
 * appliers re-read it at each step.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.TableViewerActivity;
import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Storage and helper routines for laps, sessions, dyno runs, tunes and switch settings. */
public abstract class LapStorage {
    /**
     * 512 * 1024 = 524288 bytes, passed as the size argument of the event log spec.
     */
    static final long LOG_MAX_BYTES = 512 * 1024;
    public static final RotatingLog eventLogSpec =
            new RotatingLog("events", "events.log", LOG_MAX_BYTES);

    /**
     * The separator depends on the builder already holding text, not on the item's position. An
     * empty first item therefore adds no separator: ["", "a"] gives "a". An empty list gives "".
     */
    public static String joinWithComma(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Returns the cached bytes when present. Otherwise it serialises the core object with
     * lapToJson, reopens it, appends a hand-built "log" member and closes it again. Building the
     * log by hand avoids creating a JSONArray for every sample.
     */
    public static byte[] toJsonBytes(SampleBuffer lap) throws UnsupportedEncodingException, JSONException {
        byte[] cached = lap.cachedBytes;
        if (cached != null) {
            return cached;
        }
        String core = lapToJson(lap).toString(); // "{...}"
        TableHandler log = lap.listener;
        // Sizes the builder ahead of time at about six characters per value, for every channel
        // plus the time column, plus 256 spare. For example, 1000 rows and 4 channels reserve 1000
        // * 5 * 6 + 256 = 30256 characters beyond the core.
        StringBuilder sb = new StringBuilder(core.length() + (log == null ? 0 : log.size * (((float[][]) log.holder).length + 1) * 6 + 256));
        sb.append(core, 0, core.length() - 1);
        // The "log" member is written only when there is at least one row. An empty or missing log
        // leaves the core object unchanged apart from the brace being restored.
        if (log != null && log.size > 0) {
            sb.append(",\"log\":{\"names\":[");
            for (int i = 0; i < ((String[]) log.contextRef).length; i++) {
                sb.append(i == 0 ? "" : ",").append(JSONObject.quote(((String[]) log.contextRef)[i]));
            }
            sb.append("],\"units\":[");
            for (int i = 0; i < ((String[]) log.dataRef).length; i++) {
                sb.append(i == 0 ? "" : ",").append(JSONObject.quote(((String[]) log.dataRef)[i]));
            }
            sb.append("],\"t\":[");
            for (int i = 0; i < log.size; i++) {
                // Log times are rounded to whole numbers; fractional time values are lost.
                sb.append(i == 0 ? "" : ",").append(Math.round(((float[]) log.values)[i]));
            }
            sb.append("],\"v\":[");
            for (int c = 0; c < ((float[][]) log.holder).length; c++) {
                sb.append(c == 0 ? "[" : ",[");
                for (int i = 0; i < log.size; i++) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    float val = ((float[][]) log.holder)[c][i];
                    // Non-finite samples are written as JSON null. lapFromJson reads null back as
                    // NaN, so gaps survive a round trip.
                    if (Float.isNaN(val) || Float.isInfinite(val)) {
                        sb.append("null");
                    } else {
                        // Keeps two decimals and drops the fraction when it is zero. For example,
                        // 3.14159 gives scaled 314 and prints 3.14, and 2.0 gives 200 and prints
                        // 2. The value -0.5 gives -50, whose remainder is not zero, so it prints
                        // -0.5.
                        long scaled = Math.round(val * 100.0);
                        if (scaled % 100 == 0) {
                            sb.append(scaled / 100);
                        } else {
                            sb.append(scaled / 100.0);
                        }
                    }
                }
                sb.append(']');
            }
            sb.append("]}");
        }
        sb.append('}');
        byte[] bytes = sb.toString().getBytes("UTF-8");
        // Only laps with a positive time keep the bytes in cachedBytes; a lap whose lastTime is 0
        // or less is rebuilt on every call.
        if (lap.lastTime > 0) {
            lap.cachedBytes = bytes;
        }
        return bytes;
    }

    /**
     * Rebuilds a lap from the object written by toJsonBytes or lapToJson, using the same
     * key-to-field mapping in reverse. A missing key takes a default instead of throwing: 0 for
     * counts and peaks, NaN for the min/max readings, and no trace or log.
     */
    public static SampleBuffer lapFromJson(JSONObject o) {
        SampleBuffer lap = new SampleBuffer();
        lap.count = o.optInt("n", 0);
        lap.lastTime = o.optLong("ms", 0);
        lap.lastValue = o.optDouble("distM", 0);
        lap.dirty = o.optBoolean("best", false);
        JSONArray splits = o.optJSONArray("splits");
        for (int i = 0; splits != null && i < splits.length(); i++) {
            lap.samples.add(splits.optLong(i));
        }
        JSONObject s = o.optJSONObject("stats");
        SessionStats stats = new SessionStats();
        // lap.owner is always set, even when "stats" is absent. In that case it is a fresh
        // SessionStats with its constructor defaults.
        if (s != null) {
            stats.distance = s.optDouble("peakBrakeG", 0);
            stats.fuelUsed = s.optDouble("peakAccelG", 0);
            stats.elapsedTime = s.optDouble("peakLatG", 0);
            stats.lastSampleTime = s.optLong("nearLimitMs", 0);
            stats.leanDuration = s.optLong("leanMs", 0);
            // The min/max readings default to NaN rather than 0, so a missing reading stays
            // distinct from a real zero.
            stats.minLean = s.optDouble("minAfr", Double.NaN);
            stats.maxLean = s.optDouble("maxAfr", Double.NaN);
            stats.maxCoolantTemp = s.optDouble("maxClt", Double.NaN);
            stats.maxIntakeTemp = s.optDouble("maxIat", Double.NaN);
            stats.maxOilTemp = s.optDouble("maxBoostKpa", Double.NaN);
            stats.minOilPressure = s.optDouble("minOilKpa", Double.NaN);
            JSONArray marks = s.optJSONArray("marks");
            // At most 500 marks are read. Each mark must be an array of at least four elements
            // [type, lat, lon, value], which is the shape lapToJson writes; shorter entries are
            // skipped.
            for (int i = 0; marks != null && i < marks.length() && i < 500; i++) {
                JSONArray m = marks.optJSONArray(i);
                if (m != null && m.length() >= 4) {
                    stats.events.add(new Event(m.optString(0),
                            m.optDouble(1), m.optDouble(2), (float) m.optDouble(3)));
                }
            }
        }
        lap.owner = stats;
        JSONObject tr = o.optJSONObject("trace");
        if (tr != null) {
            JSONArray tt = tr.optJSONArray("t");
            JSONArray dd = tr.optJSONArray("d");
            JSONArray la = tr.optJSONArray("lat");
            JSONArray lo = tr.optJSONArray("lon");
            JSONArray sp = tr.optJSONArray("spd");
            // There are five extra channels, keyed by LapTracker.OBD[0] to [4]. LapTracker.OBD
            // must hold at least five names.
            JSONArray[] ch = new JSONArray[5];
            for (int c = 0; c < ch.length; c++) {
                ch[c] = tr.optJSONArray(LapTracker.OBD[c]);
            }
            // The row count comes from "t". The "d", "lat" and "lon" arrays must exist and be at
            // least that long, or the whole trace is dropped. "spd" and the channel arrays are
            // optional, and a missing or short one reads as NaN because isNull is true past the
            // end of a JSONArray.
            int n = tt == null ? 0 : tt.length();
            if (dd == null || la == null || lo == null
                    || dd.length() < n || la.length() < n || lo.length() < n) {
                n = 0; // inconsistent arrays — no trace rather than garbage
            }
            // One vals array is reused for every row and is refilled before each append.
            float[] vals = new float[ch.length];
            for (int i = 0; i < n; i++) {
                for (int c = 0; c < ch.length; c++) {
                    vals[c] = ch[c] == null || ch[c].isNull(i) ? Float.NaN
                            : (float) ch[c].optDouble(i, Double.NaN);
                }
                lap.append((float) tt.optDouble(i), (float) dd.optDouble(i),
                        la.optDouble(i), lo.optDouble(i),
                        sp == null || sp.isNull(i) ? Float.NaN
                                : (float) sp.optDouble(i, Double.NaN), vals);
            }
        }
        JSONObject lg = o.optJSONObject("log");
        if (lg != null) {
            JSONArray names = lg.optJSONArray("names");
            JSONArray units = lg.optJSONArray("units");
            JSONArray t = lg.optJSONArray("t");
            JSONArray v = lg.optJSONArray("v");
            // The log is read only if "names", "t" and "v" exist, "v" has exactly one column per
            // name, and there are 1 to 400 channels. "units" is optional and missing units become
            // empty strings.
            if (names != null && t != null && v != null && v.length() == names.length() && names.length() != 0 && names.length() <= 400) {
                String[] ns = new String[names.length()];
                String[] us = new String[names.length()];
                for (int c = 0; c < ns.length; c++) {
                    // A missing name becomes "ch" followed by its column index, so channel 3
                    // becomes "ch3".
                    ns[c] = names.optString(c, "ch" + c);
                    us[c] = units == null ? "" : units.optString(c, "");
                }
                TableHandler t2 = new TableHandler(ns, us);
                int n = t.length();
                double[] row = new double[ns.length];
                JSONArray[] cols = new JSONArray[ns.length];
                for (int c = 0; c < cols.length; c++) {
                    cols[c] = v.optJSONArray(c);
                }
                // The row count comes from "t". A missing or short column gives NaN for those
                // rows, so every row still gets a value for every channel.
                for (int i = 0; i < n; i++) {
                    for (int c = 0; c < row.length; c++) {
                        row[c] = cols[c] == null || cols[c].isNull(i) ? Float.NaN
                                : cols[c].optDouble(i, Double.NaN);
                    }
                    t2.addRow((float) t.optDouble(i), row);
                }
                // The log is attached only if at least one row was accepted by addRow; otherwise
                // lap.listener stays null.
                lap.listener = t2.size > 0 ? t2 : null;
            }
        }
        return lap;
    }

    /**
     * Writes the lap summary, splits, optional stats and the full trace in the key layout that
     * lapFromJson reads. Values are rounded to fixed precisions to keep the text short.
     */
    public static JSONObject lapToJson(SampleBuffer lap) throws JSONException {
        // distM keeps one decimal: 1234.56 becomes round(12345.6) = 12346, which gives 1234.6.
        JSONObject o = new JSONObject()
                .put("n", lap.count)
                .put("ms", lap.lastTime)
                .put("distM", Math.round(lap.lastValue * 10) / 10.0)
                .put("best", lap.dirty);
        JSONArray splits = new JSONArray();
        for (long s : lap.samples) {
            splits.put(s);
        }
        o.put("splits", splits);
        SessionStats stats = lap.owner;
        // When owner is null, "stats" is left out, and lapFromJson then attaches a default
        // SessionStats.
        if (stats != null) {
            JSONObject s = new JSONObject();
            stats.putFinite(s, "peakBrakeG", stats.distance);
            stats.putFinite(s, "peakAccelG", stats.fuelUsed);
            stats.putFinite(s, "peakLatG", stats.elapsedTime);
            // The two millisecond counters are always written. The double readings go through
            // putFinite.
            s.put("nearLimitMs", stats.lastSampleTime).put("leanMs", stats.leanDuration);
            stats.putFinite(s, "minAfr", stats.minLean);
            stats.putFinite(s, "maxAfr", stats.maxLean);
            stats.putFinite(s, "maxClt", stats.maxCoolantTemp);
            stats.putFinite(s, "maxIat", stats.maxIntakeTemp);
            stats.putFinite(s, "maxBoostKpa", stats.maxOilTemp);
            stats.putFinite(s, "minOilKpa", stats.minOilPressure);
            JSONArray marks = new JSONArray();
            for (Event m : stats.events) {
                // Each mark becomes a four-element array in the order type, latitude, longitude,
                // value, which matches the length check in lapFromJson.
                marks.put(new JSONArray().put(m.type).put(m.latitude)
                        .put(m.longitude).put(m.value));
            }
            s.put("marks", marks);
            o.put("stats", s);
        }
        JSONObject tr = new JSONObject();
        JSONArray tt = new JSONArray();
        JSONArray dd = new JSONArray();
        JSONArray la = new JSONArray();
        JSONArray lo = new JSONArray();
        JSONArray sp = new JSONArray();
        JSONArray[] ch = new JSONArray[5];
        for (int c = 0; c < ch.length; c++) {
            ch[c] = new JSONArray();
        }
        // The trace object is always written, even for a lap with size 0. In that case all its
        // arrays are empty and lapFromJson reads zero rows.
        for (int i = 0; i < lap.size; i++) {
            tt.put(Math.round(lap.times[i]));
            dd.put(Math.round(lap.values[i] * 10) / 10.0);
            // Latitude and longitude come from doubleTimes and doubleValues and keep six decimals.
            la.put(Math.round(lap.doubleTimes[i] * 1e6) / 1e6);
            lo.put(Math.round(lap.doubleValues[i] * 1e6) / 1e6);
            sp.put(roundedOrNull(lap.extras[i], 100));
            for (int c = 0; c < ch.length; c++) {
                // Channels 0 and 1 keep two decimals, channel 2 is rounded to a whole number, and
                // channels 3 and 4 keep one decimal. For example, 87.6 on channel 2 is written as
                // 88.0.
                ch[c].put(roundedOrNull(lap.channels[c][i], c < 2 ? 100 : c == 2 ? 1 : 10));
            }
        }
        tr.put("t", tt).put("d", dd).put("lat", la).put("lon", lo).put("spd", sp);
        for (int c = 0; c < ch.length; c++) {
            tr.put(LapTracker.OBD[c], ch[c]);
        }
        o.put("trace", tr);
        return o;
    }

    /** A confirm dialog body as a bulleted, capped list. */
    public static String bulletList(Activity a, List<String> items, int max) {
        // Every item, including the first, starts on a new line with a bullet, so the result
        // begins with a newline.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size() && i < max; i++) {
            sb.append("\n• ").append(items.get(i));
        }
        // Items past max are counted, not listed. With 12 items and max 10, ten bullets are
        // followed by message 1459 formatted with 2.
        if (items.size() > max) {
            sb.append('\n').append(TuneUtil.formatText(a, 1459, items.size() - max));
        }
        return sb.toString();
    }

    /**
     * Parses every ".dyn" file in the dyno directory. Files that fail to read or parse, or that
     * lack an id or any cell ids, are skipped without notice. The result is sorted with
     * EntryComparator(7).
     */
    public static ArrayList loadDynoRuns(Context ctx) {
        ArrayList<DynoRun> out = new ArrayList<DynoRun>();
        File[] files = getDynoDir(ctx).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".dyn")) {
                    try {
                        DynoRun r = DynoRun.parse(FileUtil2.readFileText(f));
                        if (r.id != null && r.cellIds != null && r.cellIds.length > 0) {
                            out.add(r);
                        }
                    } catch (Throwable ignored) { }
                }
            }
        }
        Collections.sort(out, new EntryComparator(7));
        return out;
    }

    /**
     * Builds the id from "t", the current time in milliseconds in base 36, and a random number
     * from 0 to 1295 (36 squared minus 1) in base 36. Uniqueness rests on the timestamp plus this
     * random suffix.
     */
    public static String newId() {
        return "t" + Long.toString(System.currentTimeMillis(), 36)
                + Integer.toString((int) (Math.random() * 1296), 36);
    }

    /**
     * Returns JSONObject.NULL for non-finite values and a Double otherwise, so the result can go
     * straight into a JSONArray. For example, 3.14159 with factor 10 gives 31.4159, rounds to 31
     * and returns 3.1.
     */
    public static Object roundedOrNull(float v, int factor) {
        return Float.isNaN(v) || Float.isInfinite(v) ? JSONObject.NULL
                : (Object) (Math.round(v * (double) factor) / (double) factor);
    }

    public static EditText createEditText(Activity a, String text) {
        EditText et = new EditText(a);
        // The input accepts signed decimal numbers. select-all-on-focus means typing replaces the
        // current value instead of appending to it.
        et.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        et.setText(text);
        et.setTextColor(0xffe8eaed);
        et.setTextSize(15);
        et.setSingleLine(true);
        et.setSelectAllOnFocus(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                TuneUtil.dpToPixels(a.getResources(), 80), ViewGroup.LayoutParams.WRAP_CONTENT);
        et.setLayoutParams(lp);
        return et;
    }

    // True when the given setting is different from the current active value.
    public static boolean isDifferentFromActive(Context ctx, TableSetting ts) {
        // When a hold is not allowed, every setting is reported as not different, so callers such
        // as buildAutoTuneSwitches go on to offer it.
        if (!RamHold.isHoldAllowed()) {
            return false;
        }
        TableSetting[] active = TuneController.loadTableSettings(ctx);
        // Only the first active setting is compared, by index. A missing list, or a null first
        // entry, counts as different.
        return active == null || active[0] == null || active[0].index != ts.index;
    }

    public static void setOptionalText(TextView tv, String text, int color) {
        tv.setText(text);
        // A color of 0 keeps the view's current color, so callers can change the text without
        // changing its color.
        if (color != 0) {
            tv.setTextColor(color);
        }
        // The view is removed from layout (GONE) for null or empty text and shown otherwise.
        tv.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Applies every saved switch for sig one at a time. An empty or unreadable file completes at
     * once with a null result. Otherwise the keys are taken in the JSON object's iteration order
     * and handed to applySwitchChain starting at index 0.
     */
    public static void loadSwitchStates(Context ctx, String sig, ResultCallback3 callback) {
        JSONObject saved = loadSwitchJson(ctx, sig);
        if (saved.length() == 0) {
            callback.onResult(null);
        } else {
            ArrayList<String> settings = new ArrayList<String>();
            Iterator<String> it = saved.keys();
            while (it.hasNext()) {
                settings.add(it.next());
            }
            applySwitchChain(ctx, sig, settings, 0, callback);
        }
    }

    /**
     * Handles list[idx], then moves on. A key without a TableSetting or a saved entry is skipped
     * by recursing synchronously. Otherwise the list, the index and the callback go to
     * ChunkCallback, which is started through scanTable. Reaching the end of the list reports
     * null.
     */
    public static void applySwitchChain(Context ctx, String sig, ArrayList list, int idx, ResultCallback3 callback) {
        if (idx >= list.size()) {
            callback.onResult(null);
        } else {
            String key = (String) list.get(idx);
            TableSetting ts = TableSetting.forSetting(ctx, key);
            // The switch file is read again at each step, so the chain sees any change saved while
            // it runs.
            JSONObject entry = loadSwitchJson(ctx, sig).optJSONObject(key);
            if (ts == null || entry == null) {
                applySwitchChain(ctx, sig, list, idx + 1, callback);
            } else {
                int optValue;
                if (entry.has("opt")) {
                    optValue = entry.optInt("opt", -1);
                } else {
                    // fall back to the option encoded by the saved original bytes
                    byte[] orig = hexToBytes(entry.optString("orig", ""));
                    // The option comes from "opt" when present. Otherwise it is recovered from the
                    // "orig" hex bytes, but only when they decode and match the setting's byte
                    // size; in any other case it is -1. Here -1 is passed on to ChunkCallback
                    // rather than reported.
                    optValue = orig != null && orig.length == ts.byteSize() ? ts.optionFromBytes(orig) : -1;
                }
                ChunkCallback scanCallback = new ChunkCallback(ts, optValue, ctx,
                        sig, key, list, idx, callback);
                ts.scanTable(scanCallback);
            }
        }
    }

    public static void showInfoDialog(Activity a, String title, String message, boolean hasUnknown) {
        // The positive button has no listener and only dismisses the dialog. The neutral button,
        // with DialogClickHandler6, is added only when hasUnknown is true.
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(TuneUtil.getStringOrFallback(a, 10), null);
        if (hasUnknown) {
            b.setNeutralButton(TuneUtil.getStringOrFallback(a, 1458),
                    new DialogClickHandler6(a, 0));
        }
        b.show();
    }

    /**
     * Checks the saved entry for key before applying it, in this order. No entry reports null. A
     * missing setting, or an entry signature that differs from the current display signature,
     * reports message 242. No current car reports 243, a different car reports 244, and no usable
     * option reports 245. Only when all checks pass does TuneCallback start through scanTable.
     */
    public static void applySavedSwitch(Context ctx, String sig, String key, ResultCallback3 callback) {
        JSONObject entry = loadSwitchJson(ctx, sig).optJSONObject(key);
        if (entry == null) {
            callback.onResult(null);
        } else {
            TableSetting ts = TableSetting.forSetting(ctx, key);
            String activeCar = Flags.currentCar();
            // The entry's "sig" is compared with TuneUtil's display signature, not with the sig
            // argument. The argument only chooses which file is read.
            if (ts != null && TuneUtil.getSignatureForDisplay(ctx).equals(entry.optString("sig", ""))) {
                if (activeCar == null) {
                    callback.onResult(TuneUtil.getStringOrFallback(ctx, 243));
                } else if (!Flags.matchesCar(entry.optString("car", ""), activeCar)) {
                    callback.onResult(TuneUtil.formatText(ctx, 244,
                            entry.optString("label", key)));
                } else {
                    int optValue;
                    if (entry.has("opt")) {
                        optValue = entry.optInt("opt", -1);
                    } else {
                        // fall back to the option encoded by the saved original bytes
                        byte[] orig = hexToBytes(entry.optString("orig", ""));
                        optValue = orig != null && orig.length == ts.byteSize() ? ts.optionFromBytes(orig) : -1;
                    }
                    if (optValue < 0) {
                        callback.onResult(TuneUtil.getStringOrFallback(ctx, 245));
                    } else {
                        ts.scanTable(new TuneCallback(callback, ctx,
                                entry, key, ts, optValue, sig));
                    }
                }
            } else {
                callback.onResult(TuneUtil.formatText(ctx, 242,
                        entry.optString("label", key)));
            }
        }
    }

    /**
     * Picks the first key, in the JSON object's iteration order, whose entry passes
     * switchMatchesCar. That key is applied through applySavedSwitch, with VerificationCheck
     * wrapping the callback. No match reports null at once.
     */
    public static void applyFirstValidSwitch(Context ctx, String sig, ResultCallback3 callback) {
        JSONObject all = loadSwitchJson(ctx, sig);
        Iterator<String> it = all.keys();
        String found;
        while (true) {
            if (!it.hasNext()) {
                found = null;
                break;
            }
            String key = it.next();
            if (switchMatchesCar(all.optJSONObject(key))) {
                found = key;
                break;
            }
        }
        if (found == null) {
            callback.onResult(null);
        } else {
            applySavedSwitch(ctx, sig, found,
                    new VerificationCheck(4, callback, ctx, sig, false));
        }
    }

    public static File getLapsDir(Context ctx) {
        File f = new File(ctx.getFilesDir(), "laps");
        // mkdirs runs on every call and its result is ignored, so an existing directory is simply
        // returned.
        f.mkdirs();
        return f;
    }

    public static void saveDynoRun(Context ctx, DynoRun run) {
        try {
            // The run is written as "<id>.dyn" in the dyno directory. Failures are logged under
            // "DYNO" and never reach the caller.
            TuneUtils.writeFileAtomically(new File(getDynoDir(ctx), run.id + ".dyn"),
                    run.serialize().getBytes("UTF-8"));
        } catch (Throwable t) {
            Utils.logWithError("save failed: ", "DYNO", t);
        }
    }

    /** Deletes a saved run: the overlay drops it from its selection and list, and a baseline run is unset. */
    public static void deleteDynoRun(cc.mibevo.dashforge.DynoOverlayActivity a, String id) {
        // The file is deleted before the list is reloaded, so the new entries list no longer holds
        // the run. A matching baseline is cleared to "".
        new File(getDynoDir(a), id + ".dyn").delete();
        a.selectedNames.remove(id);
        if (id.equals(getVdBaseline(a))) saveVdBaseline(a, "");
        a.entries = loadDynoRuns(a);
    }

    /**
     * Checks for existing ".dyn" files before saving. The check has to come first because
     * afterwards the new file would always be found. An unreadable directory, where list returns
     * null, also counts as having no runs.
     */
    public static void saveDynoRunAndIndex(Context ctx, DynoRun run) {
        File dir = getDynoDir(ctx);
        boolean first = true;
        String[] names = dir.list();
        if (names != null) {
            for (String n : names) {
                if (n.endsWith(".dyn")) {
                    first = false;
                    break;
                }
            }
        }
        saveDynoRun(ctx, run);
        if (first) {
            // the first saved run becomes the baseline
            saveVdBaseline(ctx, run.id);
        }
    }

    /**
     * Writes tracks/<id>.json and returns true. Any failure is logged under "LAP" and returns
     * false instead of throwing.
     */
    public static boolean saveTrack(Context ctx, Track track) {
        try {
            InstallIds.writeFile(new File(getSubDir(ctx, "tracks"), track.id + ".json"),
                    track.toJson().toString().getBytes("UTF-8"));
            return true;
        } catch (Throwable t) {
            Utils.logThrowable(t, new StringBuilder("track save failed: "), "LAP");
            return false;
        }
    }

    /**
     * Shares the class lock with saveSwitchState, so a read never runs while this class is writing
     * the same file. A missing file, or any read or parse error, gives an empty object, which
     * callers treat as nothing saved.
     */
    public static synchronized JSONObject loadSwitchJson(Context ctx, String sig) {
        JSONObject json;
        try {
            File file = getSwitchFile(ctx, sig);
            json = !file.isFile()
                    ? new JSONObject()
                    : new JSONObject(new String(FileUtil2.readFileBytes(file), "UTF-8"));
        } catch (Throwable t) {
            json = new JSONObject();
        }
        return json;
    }

    /**
     * Returns null for a name outside 1 to 80 letters, digits, '_' or '-', for a missing file, or
     * on any read or parse error. The last case is logged. The pattern also keeps the name from
     * reaching outside the sessions directory.
     */
    public static RouteInfo loadSession(Context ctx, String name, boolean detail) {
        if (name != null && name.matches("[A-Za-z0-9_-]{1,80}")) {
            try {
                byte[] data = TileCache.readFileOrNull(
                        new File(getSubDir(ctx, "sessions"), name + ".json.gz"));
                if (data != null) {
                    JSONObject json = new JSONObject((String) gunzipToString(data));
                    RouteInfo result = new RouteInfo();
                    // title holds the session name, summary the track id, mode the track name
                    // ("Track" when absent) and durationMs the "startWall" value.
                    result.title = name;
                    Track track = Track.fromJson(json.optJSONObject("track"));
                    result.summary = track != null ? track.id : "";
                    result.mode = track != null ? track.name : "Track";
                    result.durationMs = json.optLong("startWall", 0);
                    JSONArray laps = json.optJSONArray("laps");
                    for (int i = 0; laps != null && i < laps.length(); i++) {
                        JSONObject lap = laps.optJSONObject(i);
                        if (lap != null) {
                            // Removing "trace" and "log" before lapFromJson gives laps with no
                            // trace rows and a null log, which keeps list views cheap.
                            if (!detail) {
                                // without detail, skip the trace and log arrays
                                lap.remove("trace");
                                lap.remove("log");
                            }
                            result.steps.add((Object) lapFromJson(lap));
                        }
                    }
                    return result;
                }
            } catch (Throwable t) {
                DiagnosticLog.log("LAP", "session unreadable: " + name);
            }
        }
        return null;
    }

    /**
     * Lists one entry per "*.json.gz" session. Each entry comes from its small summaries/<id>.json
     * file when that file is readable. Otherwise it comes from the session itself, read without
     * detail, and the summary is written for next time. Sessions that cannot be read either way
     * are left out. The result is sorted with EntryComparator(9).
     */
    public static ArrayList listSessionSummaries(Context ctx) {
        ArrayList result = new ArrayList<RouteInfo>();
        File[] files = getSubDir(ctx, "sessions").listFiles();
        if (files == null) {
            return result;
        }
        File[] sumFiles = files;
        int sumCount = sumFiles.length;
        for (int sumIdx = 0; sumIdx < sumCount; ++sumIdx) {
            File f = sumFiles[sumIdx];
            if (f.getName().endsWith(".json.gz")) {
                // Removes the 8-character ".json.gz" suffix to get the session id.
                String id = f.getName().substring(0, f.getName().length() - 8);
                RouteInfo s = null;
                try {
                    File sumDir = getSubDir(ctx, "summaries");
                    byte[] sdata = TileCache
                            .readFileOrNull(new File(sumDir, id + ".json"));
                    if (sdata != null) {
                        JSONObject sj = new JSONObject((String) new String((byte[]) sdata, "UTF-8"));
                        s = new RouteInfo();
                        s.title = id;
                        s.summary = sj.optString("trackId", "");
                        s.mode = sj.optString("trackName", "Track");
                        s.durationMs = sj.optLong("startWall", 0);
                        JSONArray laps = sj.optJSONArray("laps");
                        int i = 0;
                        while (laps != null && i < laps.length()) {
                            SampleBuffer lap = new SampleBuffer();
                            // Lap numbers start at 1 because i is incremented first; the time is
                            // read from index i - 1. For example, laps [95000, 93000] give lap 1 =
                            // 95000 and lap 2 = 93000.
                            lap.count = ++i;
                            lap.lastTime = laps.optLong(i - 1);
                            s.steps.add((Object) lap);
                        }
                    }
                } catch (Throwable sdata) {
                    // fall back to reading the session itself
                }
                if (s == null && (s = loadSession(ctx, id, false)) != null) {
                    try {
                        JSONArray laps = new JSONArray();
                        for (Object o : s.steps) {
                            long ms = ((SampleBuffer) o).lastTime;
                            // Laps whose time is zero or below are left out of the summary. When
                            // the list is later read from the summary, the remaining laps are
                            // numbered one after another from 1.
                            if (ms <= 0) continue;
                            laps.put(ms);
                        }
                        JSONObject sj = new JSONObject().put("id", s.title).put("trackId", s.summary)
                                .put("trackName", s.mode).put("startWall", s.durationMs)
                                .put("laps", laps);
                        File sumDir = getSubDir(ctx, "summaries");
                        InstallIds.writeFile(new File(sumDir, s.title + ".json"),
                                sj.toString().getBytes("UTF-8"));
                    } catch (Throwable sumWriteErr) {
                        // ignore write failure
                    }
                }
                if (s == null) continue;
                result.add((Object) s);
            }
        }
        Collections.sort(result, new EntryComparator(9));
        return result;
    }

    public static void saveVdBaseline(Context ctx, String dynoId) {
        // null is stored as "", the same value getVdBaseline returns when nothing is set.
        DashPrefs.dashPrefs(ctx).edit()
                .putString("vd_baseline", dynoId == null ? "" : dynoId).apply();
    }

    /** Maps the value through the stage's series axis, then through its curve. */
    public static double evaluateCurve(StageResult stage, long rpm) {
        // stage.extraL must hold a CurveFunction and stage.extraI a SeriesState, or these casts
        // throw ClassCastException.
        CurveFunction curve = (CurveFunction) stage.extraL;
        SeriesState st = (SeriesState) stage.extraI;
        // rpm is decoded against the series' min and max through its primary axis before the curve
        // maps the result for display.
        double rpmFrac = st.primaryAxis.decodeWith(st.minValue, st.maxValue, rpm);
        return curve.toDisplay(rpmFrac);
    }

    public static synchronized void saveSwitchState(Context ctx, String sig, JSONObject json) {
        try {
            File file = getSwitchFile(ctx, sig);
            // An empty object deletes the file instead of writing "{}". A later loadSwitchJson
            // then returns an empty object, so both states look the same to readers.
            if (json.length() == 0) {
                file.delete();
            } else {
                TuneUtils.writeFileAtomically(file, json.toString().getBytes("UTF-8"));
            }
        } catch (Throwable t) {
            // Save failures are logged under "AUTOTUNE" and swallowed, so callers cannot tell that
            // the write failed.
            DiagnosticLog.log("AUTOTUNE", "couldn't save the switch state: " + t.getMessage());
        }
    }

    /**
     * Imports a parsed .msq into a copy of t1. applyMsq first maps the file's constants onto
     * pages. Any entries it cannot resolve stop the import with a listed error. Otherwise each
     * page of t1 is copied, the newly built blocks replace the matching pages, and a summary
     * dialog is shown. Only its positive button, through DialogClickHandler, saves the result
     * under fileName and then runs onImported.
     */
    public static void importTuneFile(final Activity a, SettingsProfile msq, String expectedSig, String tuneName,
            ParsedRecord listener, OfflineResult t1, String targetMode, Runnable onImported) {
        LabeledValue lv = SignatureVerifier.resolveDescriptor(a, expectedSig);
        List tables = ConfigValues.getTableList(a, expectedSig);
        Map pageByTableCode = ConfigValues.getTableMap(a, expectedSig);
        boolean littleEndian;
        boolean prev;
        final ChannelIndex index;
        // A missing database or table list ends the import with message 1481 before anything is
        // changed.
        if (lv.database == null || tables == null) {
            showInfoDialog(a, TuneUtil.getStringOrFallback(a, 1476),
                    TuneUtil.formatText(a, 1481, expectedSig), false);
            return;
        }
        littleEndian = lv.database.isLittleEndian();
        prev = TuneUtil.hasConfig;
        // The static hasConfig flag is set to the database's endianness only while applyMsq runs,
        // and finally restores it even if applyMsq throws.
        TuneUtil.hasConfig = littleEndian;
        try {
            index = TuneUtil.applyMsq(msq, tables, pageByTableCode, buildParamMap(lv.database, t1),
                    listener.conversions, null, listener.hidden);
        } finally {
            TuneUtil.hasConfig = prev;
        }
        LinkedHashMap unknown = index.orderedNamed;
        ArrayList unmatched = index.pendingList;
        LinkedHashMap named = index.namedEntries;
        ArrayList unnamed = index.pending;
        // Unresolved entries block the import. Each is listed as "key — text", with at most ten
        // lines and a count for the rest.
        if (!unknown.isEmpty()) {
            ArrayList<String> lines = new ArrayList<String>();
            for (Map.Entry e : (Set<Map.Entry>) unknown.entrySet()) {
                // The default text is the map value. It is replaced by a formatted message when
                // byAlias holds arguments for the key.
                String value = (String) e.getValue();
                Object[] args = (Object[]) index.byAlias.get(e.getKey());
                if (args != null && args.length != 0) {
                    // first element is the message id, the rest its arguments
                    value = TuneUtil.formatText(a, (Integer) args[0], Arrays.copyOfRange(args, 1, args.length));
                }
                lines.add(e.getKey() + " — " + value);
            }
            showInfoDialog(a, TuneUtil.getStringOrFallback(a, 1463),
                    TuneUtil.formatPlural(a, 1482, unknown.size(), unknown.size(), bulletList(a, lines, 10)), false);
            return;
        }
        OfflineResult merged = new OfflineResult();
        // The id is the current time in milliseconds, written in decimal.
        merged.id = Long.toString(System.currentTimeMillis());
        merged.created = System.currentTimeMillis();
        String suggestion = tuneName == null ? "imported" : tuneName;
        if (suggestion.toLowerCase(Locale.US).endsWith(".msq")) {
            // strip the .msq extension
            suggestion = Utils.trimRange(4, 0, suggestion);
        }
        merged.label = suggestion;
        merged.signature = t1.signature;
        merged.source = "msq";
        merged.base = targetMode;
        merged.firmwareInfo = msq.firmwareInfo;
        ArrayList bases = new ArrayList<String>();
        for (UsbPacket p : t1.pages) {
            UsbPacket copy = new UsbPacket();
            copy.type = p.type;
            // The payload is cloned so the merged tune never shares a byte array with t1.
            copy.payload = (byte[]) p.payload.clone();
            // Every block is checked against every page. A block whose page number gives this
            // page's code replaces the payload, and if more than one matches, the last match wins.
            for (Map.Entry e : (Set<Map.Entry>) index.byKey.entrySet()) {
                if (EcuConfig.pageCode(lv.database, ((Integer) e.getKey()).intValue()) == p.type) {
                    copy.payload = (byte[]) ((byte[]) e.getValue()).clone();
                }
            }
            // timestamp stores the new payload's checksum. A page whose checksum differs from the
            // original is listed by its type in hex, for example "0x3".
            copy.timestamp = OfflineResult.checksum(copy.payload);
            if (copy.timestamp != OfflineResult.checksum(p.payload)) {
                bases.add("0x" + Integer.toHexString(copy.type));
            }
            merged.pages.add(copy);
        }
        StringBuilder summary = new StringBuilder();
        if (targetMode.equals("live")) {
            summary.append(TuneUtil.formatText(a, 1483, index.entries.size(), tuneName));
        } else {
            summary.append(TuneUtil.formatText(a, 1484, index.entries.size(), tuneName, t1.label));
        }
        summary.append('\n');
        if (!(targetMode.equals("live") ? true : !t1.edited)) {
            summary.append(TuneUtil.getStringOrFallback(a, 1485)).append('\n');
        }
        summary.append(
                bases.isEmpty() ? TuneUtil.getStringOrFallback(a, targetMode.equals("live") ? 1486 : 1487)
                        : TuneUtil.formatPlural(a, targetMode.equals("live") ? 1488 : 1489,
                        bases.size(), bases.size(), joinWithComma(bases))).append('\n');
        if (!named.isEmpty()) {
            ArrayList<String> names = new ArrayList<String>(named.keySet());
            summary.append('\n').append(TuneUtil.formatPlural(a, targetMode.equals("live") ? 1490 : 1491,
                    names.size(), names.size(), bulletList(a, names, 6))).append('\n');
        }
        if (!unmatched.isEmpty()) {
            summary.append('\n').append(
                    TuneUtil.formatText(a, 1492, bulletList(a, unmatched, 6))).append('\n');
        }
        if (!unnamed.isEmpty()) {
            summary.append('\n').append(
                    TuneUtil.formatPlural(a, 1493, unnamed.size(), unnamed.size())).append('\n');
        }
        // The save name comes from TuneStore.uniqueName, so an existing tune with the same label
        // is not overwritten.
        final String fileName = TuneStore.uniqueName(a, merged.label);
        summary.append('\n').append(TuneUtil.formatText(a, 1494, fileName));
        new AlertDialog.Builder(a)
                .setTitle(TuneUtil.formatText(a, 1495, tuneName))
                .setMessage(summary.toString())
                .setPositiveButton(TuneUtil.getStringOrFallback(a, 1496),
                        new DialogClickHandler(a, merged, fileName, onImported, 1))
                .setNegativeButton(TuneUtil.getStringOrFallback(a, 11), null)
                .show();
    }

    // A label that starts hidden when it has no text.
    public static TextView createValueLabel(Activity a, String text, int color, int sp) {
        TextView tv = new TextView(a);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(sp);
        // Adds 6 dp of top padding and no other padding.
        tv.setPadding(0, TuneUtil.dpToPixels(a.getResources(), 6), 0, 0);
        // text must be non-null, because isEmpty is called on it.
        if (text.isEmpty()) {
            tv.setVisibility(View.GONE);
        }
        return tv;
    }

    // Shows the status line and enables the positive button only when applying is allowed.
    public static void updateImportButton(AlertDialog dlg, StageResult editor, TuneStatusPanel errorArea,
            Object[] activeCell, TextView diag, Activity activity) {
        // errorArea.toast must hold the TableViewerActivity whose scaleFactor drives both the
        // status line and the button.
        TableViewerActivity gridEditor = (TableViewerActivity) errorArea.toast;
        double scale = gridEditor.scaleFactor;
        // The first matching case sets the status. An active controller gives 3704, a NaN scale
        // 3703, a positive scale 3702, and zero or a negative scale 3701.
        if (TuneController2.isActive()) {
            setOptionalText(diag, TuneUtil.getStringOrFallback(
                    activity, 3704), 0xFF9AA0A6);
        } else if (Double.isNaN(scale)) {
            setOptionalText(diag, TuneUtil.getStringOrFallback(activity, 3703), 0xFFE8C65A);
        } else if (scale > 0) {
            setOptionalText(diag, TuneUtil.getStringOrFallback(activity, 3702), 0xFFE8C65A);
        } else {
            setOptionalText(diag, TuneUtil.getStringOrFallback(activity, 3701), 0xFF54D081);
        }
        // getButton can return null when the dialog has not been shown yet, in which case only the
        // status line is updated.
        View b = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        if (b != null) {
            // Enabled only when there is no hint, activeCell[0] is set, and either the controller
            // is active or scaleFactor is exactly 0. A negative scale shows status 3701 but leaves
            // the button disabled.
            boolean ok = editor.hint == null && activeCell[0] != null
                    && (TuneController2.isActive() || gridEditor.scaleFactor == 0);
            b.setEnabled(ok);
            // A disabled button is drawn at 40 percent opacity.
            b.setAlpha(ok ? 1f : 0.4f);
        }
    }

    public static Track loadTrack(Context ctx, String id) {
        // Ids are limited to 1 to 64 letters, digits, '_' or '-'. Any other id, a missing file or
        // a parse error gives null.
        if (id != null && id.matches("[A-Za-z0-9_-]{1,64}")) {
            File f = new File(getSubDir(ctx, "tracks"), id + ".json");
            try {
                byte[] data = TileCache.readFileOrNull(f);
                if (data != null) {
                    return Track.fromJson(new JSONObject(new String(data, "UTF-8")));
                }
            } catch (Throwable ignored) { }
        }
        return null;
    }

    public static OfflineResult loadCompleteTune(Context ctx, TuneEntry t) {
        OfflineResult tune = TuneStore.readTune(ctx, t);
        // A tune is treated as missing when it cannot be read or when any of its pages failed to
        // load.
        return tune == null || !tune.failedPages.isEmpty() ? null : tune;
    }

    /**
     * Parses every ".json" file in the tracks directory and keeps the ones Track.fromJson accepts.
     * Unreadable files are logged one at a time and skipped. The result is sorted with
     * EntryComparator(8).
     */
    public static ArrayList<Track> listTracks(Context ctx) {
        ArrayList<Track> out = new ArrayList<Track>();
        File[] files = getSubDir(ctx, "tracks").listFiles();
        if (files == null) {
            return out;
        }
        for (File f : files) {
            if (f.getName().endsWith(".json")) {
                try {
                    byte[] b = TileCache.readFileOrNull(f);
                    Track t = b == null ? null : Track.fromJson(new JSONObject(new String(b, "UTF-8")));
                    if (t != null) {
                        out.add(t);
                    }
                } catch (Throwable t) {
                    DiagnosticLog.log("LAP", "track file unreadable: " + f.getName());
                }
            }
        }
        Collections.sort(out, new EntryComparator(8));
        return out;
    }

    /**
     * Maps page numbers 1 to pageCount, inclusive, to clones of the tune's page payloads, found by
     * each page's code. Pages the tune lacks, or whose payload is null, are left out of the map.
     */
    public static HashMap buildParamMap(EcuConfig ecu, OfflineResult tune) {
        HashMap t2 = new HashMap();
        int p = 1;
        while (p <= ecu.pageCount) {
            UsbPacket packet = tune.findPage(EcuConfig.pageCode(ecu, p));
            if (packet != null && packet.payload != null) {
                t2.put(Integer.valueOf(p), (byte[]) packet.payload.clone());
            }
            p++;
        }
        return t2;
    }

    /**
     * Decodes two hex digits per byte: "0aff" gives {10, -1}. null, an odd length, or any pair
     * that does not parse gives null.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        int i = 0;
        while (i < out.length) {
            try {
                out[i] = (byte) Integer.parseInt(
                        (String) hex.substring(i * 2, i * 2 + 2), (int) 16);
                ++i;
                continue;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return out;
    }

    // Writes the tune out as an .msq once its health check comes back clean.
    public static void exportTune(Activity a, TuneEntry entry, OfflineResult t1, String sig, boolean critiqueOnly) {
        String[] arr = VerifyRecords.probeKinds;
        String baseName = SignatureVerifier.getBaseName(a, TuneUtil.stripBracket(sig));
        JSONObject ob = baseName == null ? null
                : VerifyRecords.loadRecord(a, baseName);
        ParsedRecord listener = ob == null ? null : VerifyRecords.parseRecord(sig, ob);
        LabeledValue lv = SignatureVerifier.resolveDescriptor(a, sig);
        List tables = ConfigValues.getTableList(a, sig);
        List tableSettingsList = ResourceCache.getList(a, sig);
        Map pageByTableCode = ConfigValues.getTableMap(a, sig);
        boolean littleEndian;
        boolean prev;
        if (listener == null || lv.database == null || tables == null) {
            showInfoDialog(a, TuneUtil.getStringOrFallback(a, 1499),
                    TuneUtil.formatText(a, 1506, sig), false);
            return;
        }
        final String appVer = DashForgeUtils.getAppVersionName(a);

        Bibliography ownerOb = new Bibliography();
        // The spec's raw signature is used when it equals sig once trimmed; otherwise sig itself
        // is used.
        ownerOb.first = listener.signatureRaw.trim().equals(sig) ? listener.signatureRaw : sig;
        String firmwareInfo = t1.firmwareInfo;
        // Firmware text is URL-encoded as ISO-8859-1 only when the tune has no source. Empty
        // firmware text falls back to the spec's value. t1.firmwareInfo must be non-null.
        if (!firmwareInfo.isEmpty() && t1.source.isEmpty()) {
            try {
                firmwareInfo = URLEncoder.encode((String) firmwareInfo, "ISO-8859-1");
            } catch (Throwable t) {
                // keep the raw value
            }
        }
        ownerOb.second = firmwareInfo.isEmpty() ? listener.firmwareInfo : firmwareInfo;
        ownerOb.fifth = listener.options;
        ownerOb.sixth = listener.settings;
        ownerOb.third = Utils.concatStrings("DashForge ", appVer);
        String stamp = new SimpleDateFormat("d MMM yyyy HH:mm", Locale.US).format(new Date());
        // In a critique-only export the header comment starts with a do-not-burn warning and ends
        // with a review note.
        ownerOb.fourth = (critiqueOnly ? "CRITIQUE ONLY - DO NOT BURN. " : "")
                + "Exported by DashForge " + appVer + " from '" + entry.name + "' on " + stamp + "."
                + (critiqueOnly ? " Open with Open Tune (view-only) to review; regenerate the tune in DashForge to burn." : "");

        // These one-element arrays carry the report and the export result out of the try block.
        final AnalysisReport[] health = new AnalysisReport[1];
        final ExportResult[] result = new ExportResult[1];
        littleEndian = lv.database.isLittleEndian();
        prev = TuneUtil.hasConfig;
        // hasConfig is swapped to the database's endianness for the read and the build, and
        // restored in finally.
        TuneUtil.hasConfig = littleEndian;
        try {
            final ArrayList validIds = BlockReader.validIds(lv.database, tables);
            final ArrayList unreadable = new ArrayList();
            HashMap blocks = BlockReader.loadBlocks(lv.database, validIds, t1, unreadable);
            health[0] = TuneHealthProbe.buildReport(sig, lv.database, tables,
                    tableSettingsList, pageByTableCode, validIds, blocks, unreadable, t1, null);
            // The .msq is built only when the report is clean and also has no notes. Otherwise
            // result[0] stays null.
            if (health[0].isClean() && health[0].notes.isEmpty()) {
                HashMap params = buildParamMap(lv.database, t1);
                result[0] = TuneUtil.buildMsqXml(params, tables, lv.database, pageByTableCode,
                        listener.conversions, (Bibliography) ownerOb);
            }
        } finally {
            TuneUtil.hasConfig = prev;
        }
        if (result[0] == null) {
            // With no notes the dialog shows the report's issues; otherwise it shows how many
            // notes there are.
            showInfoDialog(a, TuneUtil.getStringOrFallback(a, 1501),
                    TuneUtil.formatText(a, 1507, health[0].notes.isEmpty()
                            ? health[0].describeIssues() : TuneUtil.formatPlural(a, 1508,
                            health[0].notes.size(), health[0].notes.size())), false);
            return;
        }
        // Critique-only exports get " (review)" added before the ".msq" extension.
        String fileName = TuneStore.sanitizeName(entry.name + (critiqueOnly ? " (review)" : ""))
        .concat(".msq");
        byte[] bytes;
        try {
            // ISO-8859-1 gives one byte per character. If it is not available, the platform
            // default charset is used.
            bytes = ((String) result[0].first).getBytes("ISO-8859-1");
        } catch (Throwable t1x) {
            bytes = ((String) result[0].first).getBytes();
        }
        String saved = TuneStore.saveTuneGetPath(a, fileName, "application/octet-stream", "Tunes", bytes);
        // A null path means the save failed, and the export stops with message 1510.
        if (saved == null) {
            showInfoDialog(a, TuneUtil.getStringOrFallback(a, 1509),
                    TuneUtil.getStringOrFallback(a, 1510), false);
            return;
        }
        LinkedHashMap warnings = (LinkedHashMap) result[0].second;
        StringBuilder sb = new StringBuilder();
        sb.append(TuneUtil.formatText(a, 1511, result[0].index, saved)).append('\n');
        // Up to six warning keys are listed, and any further keys are only counted.
        if (!warnings.isEmpty()) {
            sb.append('\n').append(TuneUtil.formatPlural(a, 1512, warnings.size(),
                    warnings.size(), bulletList(a, new ArrayList<String>(warnings.keySet()), 6))).append('\n');
        }
        new AlertDialog.Builder(a)
                .setTitle(TuneUtil.getStringOrFallback(a, 1513))
                .setMessage(sb.toString())
                .setPositiveButton(TuneUtil.getStringOrFallback(a, 10), null)
                .show();
    }

    /** The switched-setting markers saved for sig: key to {orig, page, label, sig, car, opt}. */
    public static JSONObject loadMarkers(Context ctx, String sig) { return loadSwitchJson(ctx, sig); }
    /** A marker holds its page while it belongs to the current car. */
    public static boolean isMarkerOn(JSONObject marker) { return switchMatchesCar(marker); }

    public static boolean hasValidSwitchForCar(Context ctx, String sig) {
        // A null sig gives false without touching the file system.
        if (sig == null) {
            return false;
        }
        JSONObject all = loadSwitchJson(ctx, sig);
        Iterator<String> it = all.keys();
        while (it.hasNext()) {
            // With no current car, switchMatchesCar accepts every entry, so any saved switch
            // counts.
            if (!switchMatchesCar(all.optJSONObject(it.next()))) continue;
            return true;
        }
        return false;
    }

    /**
     * Offers at most two switches: egoAlgorithm set to "No correction" and ltt_opt_on set to
     * "Off". Each is offered only if its setting exists, isDifferentFromActive reports false for
     * it, and the target option exists. The current value shown comes from lookupTuneSetting, with
     * the key as fallback.
     */
    public static ArrayList buildAutoTuneSwitches(VeAutoTuneActivity activity) {
        ArrayList out = new ArrayList();
        TableSetting egoSetting = TableSetting.forSetting(activity, "egoAlgorithm");
        if (egoSetting != null && !isDifferentFromActive(activity, egoSetting)) {
            int egoOpt = egoSetting.indexOfOption("No correction");
            if (egoOpt >= 0) {
                out.add((Object) new SwitchOption("egoAlgorithm",
                        TuneUtil.getStringOrFallback(activity, 220), lookupTuneSetting(activity, "egoAlgorithm", "egoAlgorithm"),
                        "No correction", egoSetting, egoOpt));
            }
        }
        TableSetting boostSetting = TableSetting.forSetting(activity, "ltt_opt_on");
        if (boostSetting != null && !isDifferentFromActive(activity, boostSetting)) {
            int boostOpt = boostSetting.indexOfOption("Off");
            if (boostOpt >= 0) {
                out.add((Object) new SwitchOption("ltt_opt_on",
                        TuneUtil.getStringOrFallback(activity, 221), lookupTuneSetting(activity, "ltt_opt_on", "ltt_opt_on"),
                        "Off", boostSetting, boostOpt));
            }
        }
        return out;
    }

    public static String getVdBaseline(Context ctx) {
        // Returns "" when no baseline has been saved.
        return ctx.getSharedPreferences("dashforge", Context.MODE_PRIVATE)
                .getString("vd_baseline", "");
    }

    public static SampleBuffer loadBestLap(Context ctx, String id) {
        // Ids must be 1 to 64 letters, digits, '_' or '-'. Unlike a session without detail, the
        // best lap is read with its trace and log intact.
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,64}")) {
            return null;
        }
        try {
            byte[] data = TileCache.readFileOrNull(
                    new File(getSubDir(ctx, "best"), id + ".json.gz"));
            return data == null ? null : lapFromJson(new JSONObject((String) gunzipToString(data)));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns null when the tune signature can be used, or else a message. Checks run in this
     * order: empty signature (1453), no base name (1454), not verified (1455), and, while a
     * connection is up, a device signature that differs (1456 or 1457). sig must be non-null.
     */
    public static String validateTuneForCar(Context ctx, String sig) {
        if (sig.isEmpty()) {
            return TuneUtil.getStringOrFallback(ctx, 1453);
        }
        String[] arr = VerifyRecords.probeKinds;
        String baseName = SignatureVerifier.getBaseName(ctx, sig);
        if (baseName == null) {
            return TuneUtil.formatText(ctx, 1454, sig);
        }
        if (!VerifyRecords.isVerified(ctx, sig)) {
            return TuneUtil.formatText(ctx, 1455, sig);
        }
        if (EcuConnection.isConnected()) {

            // The device signature comes from the active controller's payload, or else from the
            // display signature, with the bracket removed in both cases.
            String message = TuneController2.isActive()
                    ? (String) TuneController2.instance.payload
                    : TuneUtil.getSignatureForDisplay(ctx);
            String deviceSig = TuneUtil.stripBracket(message);
            if (!deviceSig.equals(sig)) {
                return TuneUtil.formatText(ctx, TuneController2.isActive()
                        ? 1456 : 1457, deviceSig, sig);
            }
        }
        return null;
    }

    public static InAppUpdateHelper getDataStore(Context ctx) {
        ProviderFactory p;
        // The store is created once under the LocationState class lock, using the application context
        // when there is one. provide() is called after the lock is released.
        synchronized (LocationState.class) {
            if (LocationState.store == null) {
                Context app = ctx.getApplicationContext();
                ToastMessenger cfg = new ToastMessenger(app != null ? app : ctx, 4);
                LocationState.store = new ProviderFactory(cfg);
            }
            p = LocationState.store;
        }
        // The provider's result is cast to InAppUpdateHelper, so it must supply that type.
        return (InAppUpdateHelper) p.provider.provide();
    }

    public static void deleteBestLap(Context ctx, String trackId) {
        if (trackId != null && trackId.matches("[A-Za-z0-9_-]{1,64}")) {
            // Ids that fail the pattern are ignored without notice.
            new File(getSubDir(ctx, "best"), trackId + ".json.gz").delete();
        }
    }

    public static void deleteSession(Context ctx, String name) {
        if (name != null && name.matches("[A-Za-z0-9_-]{1,80}")) {
            // The cached summary is removed together with the session, so a later listing cannot
            // rebuild the entry from it.
            new File(getSubDir(ctx, "sessions"), name + ".json.gz").delete();
            new File(getSubDir(ctx, "summaries"), name + ".json").delete();
        }
    }

    public static void deleteTrack(Context ctx, String id) {
        if (id != null && id.matches("[A-Za-z0-9_-]{1,64}")) {
            try {
                // Instead of removing the file, a small tombstone {"v":1,"id":...,"deleted":true}
                // is written. listDeletedTrackIds can then find the id, and syncNearbyTracks will
                // not download the track again. The file is deleted only if this write fails.
                InstallIds.writeFile(new File(getSubDir(ctx, "tracks"), id + ".json"),
                        new JSONObject().put("v", 1).put("id", id).put("deleted", true)
                                .toString().getBytes("UTF-8"));
            } catch (Throwable t) {
                new File(getSubDir(ctx, "tracks"), id + ".json").delete();
            }
            // The track's best lap is deleted, and the saved lap-track preference is cleared when
            // it points at this id.
            deleteBestLap(ctx, id);
            if (id.equals(DashPrefs.dashPrefs(ctx).getString("lapTrack", ""))) {
                DashPrefs.setLapTrack(ctx, "");
            }
        }
    }

    public static HashSet listDeletedTrackIds(Context ctx) {
        HashSet<String> deleted = new HashSet<String>();
        File[] files = getSubDir(ctx, "tracks").listFiles();
        for (int i = 0; files != null && i < files.length; ++i) {
            File f = files[i];
            // Only files of 200 bytes or less are read, since tombstones are that small. Larger
            // track files are skipped without being parsed.
            if (!f.getName().endsWith(".json") || f.length() > 200) continue;
            try {
                byte[] b = TileCache.readFileOrNull(f);
                JSONObject j = new JSONObject(new String(b, "UTF-8"));
                if (!j.optBoolean("deleted", false)) continue;
                // The 5-character ".json" suffix is removed to recover the id.
                deleted.add(f.getName().substring(0, f.getName().length() - 5));
            } catch (Throwable throwable) {
                // ignore malformed
            }
        }
        return deleted;
    }

    public static File getDynoDir(Context ctx) {
        // Dyno runs are kept in app-specific external storage; the lap data lives under the
        // internal files directory.
        File f = new File(ctx.getExternalFilesDir(null), "dyno");
        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }

    public static File getSubDir(Context ctx, String name) {
        // Both the laps directory and the named subdirectory are created on each call.
        File f = new File(getLapsDir(ctx), name);
        f.mkdirs();
        return f;
    }

    /**
     * Returns -1 when the list request does not return 200 or its body has no readable tracks
     * list. Otherwise it returns the number of tracks saved. Nearby tracks are asked for within
     * 50 km.
     */
    public static int syncNearbyTracks(Context ctx, double lat, double lon) {
        ServiceResponse r = SyncUtil.request(ctx, "GET",
                String.format(Locale.US, "/v1/tracks?lat=%.5f&lon=%.5f&km=%d",
                        lat, lon, 50), null, null);
        if (r.code != 200) {
            DiagnosticLog.log("LAP", "track list: " + r.getErrorMessage());
            return -1;
        }
        byte[] data = (byte[]) r.payload;
        ArrayList<Track> remote = new ArrayList<Track>();
        try {
            JSONArray tarr = new JSONObject(new String((byte[]) data, "UTF-8")).optJSONArray("tracks");
            if (tarr == null) {
                throw new JSONException("no tracks list");
            }
            int i = 0;
            while (tarr != null && i < tarr.length()) {
                JSONObject to = tarr.optJSONObject(i++);
                if (to == null) continue;
                // Tracks whose status is "pending" are tagged "submitted" and all others "list".
                // The pruning step below recognises server tracks by these tags.
                to.put("source", "pending".equals(to.optString("status")) ? "submitted" : "list");
                // A JSON null "finish" is removed before parsing, so Track.fromJson sees the key
                // as absent.
                if (to.isNull("finish")) {
                    to.remove("finish");
                }
                Track t = Track.fromJson(to);
                if (t == null) continue;
                remote.add(t);
            }
        } catch (Throwable t) {
            DiagnosticLog.log("LAP", "track list unreadable");
            return -1;
        }
        HashSet<String> local = new HashSet<String>(), remoteIds = new HashSet<String>();
        ArrayList<Track> localAll = listTracks(ctx);
        for (Track t : localAll) {
            // Local tracks that have a listId mark those server ids as already copied.
            if (t.listId.isEmpty()) continue;
            local.add(t.listId);
        }
        HashSet deleted = listDeletedTrackIds(ctx);
        int added = 0;
        for (Track t : remote) {
            remoteIds.add(t.id);
            // A server track is skipped when a local track already carries its id as listId, or
            // when a tombstone exists for it.
            if (local.contains(t.id) || deleted.contains(t.id)) continue;
            Track existing = loadTrack(ctx, t.id);
            try {
                // An unchanged track is not rewritten and does not count as added; the two are
                // compared by their serialised JSON text.
                if (existing != null
                        && existing.toJson().toString().equals(t.toJson().toString())) continue;
            } catch (Throwable toStringErr) {
                // ignore
            }
            if (!saveTrack(ctx, t)) continue;
            ++added;
        }
        for (Track t : localAll) {
            // A local track tagged "list" or "submitted" is deleted when the server no longer
            // returns it and its start is within 45000 m. The list was requested for 50 km, so a
            // missing track 47 km away is kept. A NaN distance also keeps the track, because of
            // the negated <= test.
            if (!"list".equals(t.source) && !"submitted".equals(t.source)
                    || remoteIds.contains(t.id) || !(LapTracker.haversineDistance(lat, lon,
                            t.start.centerLat(), t.start.centerLng()) <= 45000.0)) continue;
            LapStorage.deleteTrack(ctx, t.id);
        }
        return added;
    }

    public static File getSwitchFile(Context ctx, String sig) {
        // Characters other than letters, digits, '.', '_' and '-' become '_'. For example, "abc
        // 1.2/x" maps to the directory "abc_1.2_x", and signatures that differ only in such
        // characters share one file.
        File dir = new File(ctx.getFilesDir(), "autotune/" + sig.replaceAll("[^A-Za-z0-9._-]", "_"));
        dir.mkdirs();
        return new File(dir, "switches.json");
    }

    public static String formatDecimal(double n, int digits) {
        if (Double.isNaN(n)) {
            return "";
        }
        // Negative digit counts are treated as 0, and formatting always uses Locale.US.
        String s = String.format(Locale.US, "%." + Math.max((int) 0, (int) digits) + "f", n);
        // Only the exact string "-0" is replaced: -0.3 with 0 digits gives "0", while -0.001 with
        // 2 digits stays "-0.00".
        return "-0".equals(s) ? "0" : s;
    }

    public static String gunzipToString(byte[] data) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            long total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                // 67,108,864 bytes is 64 MiB. Once the running total passes it, decompression
                // stops with "too large". The loop also ends on a read of 0 bytes.
                if ((total += n) <= 67_108_864L) {
                    out.write(buf, 0, n);
                    continue;
                }
                throw new IOException("too large");
            }
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    public static byte[] gzipString(String s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(out);
        try {
            gz.write(s.getBytes("UTF-8"));
        } finally {
            // Closing the GZIP stream writes its trailer, so the bytes are read only after the
            // finally block.
            gz.close();
        }
        return out.toByteArray();
    }

    public static boolean switchMatchesCar(JSONObject entry) {
        String car = Flags.currentCar();
        // With no current car, every entry matches, null included.
        if (car == null) {
            return true;
        }
        String saved = entry == null ? "" : entry.optString("car", "");
        // Otherwise the entry needs a non-empty "car" value that Flags.matchesCar accepts.
        return !saved.isEmpty() && Flags.matchesCar(saved, car);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // OR-ing with 0x100 always gives three hex digits, and the first one is dropped. Byte
            // 0x0a gives "10a" and then "0a"; byte -1 gives "1ff" and then "ff". The output is
            // what hexToBytes reads back.
            sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1));
        }
        return sb.toString();
    }

    /**
     * Runs a series of checks, each ending the import with its own dialog: the feature lock, the
     * file size, empty constants, validateTuneForCar, a missing spec record, option mismatches and
     * missing hidden constants. If the firmware strings differ, the import waits for confirmation.
     * Only then does TaskRunner3 run.
     */
    public static void startTuneImport(final Activity a, final SettingsProfile msq, final String tuneName, final Runnable onApplied) {
        HashMap constants = msq.constants;
        cc.mibevo.dashforge.DashFeature f = cc.mibevo.dashforge.DashFeature.TUNE_IMPORT;
        if (!InstallIds.isFeatureAvailable(a, f)) {
            InstallIds.showFeatureLock(a, f, null);
        } else if (msq.sizeExceeded) {
            showInfoDialog(a, TuneUtil.getStringOrFallback(a, 1460),
                    TuneUtil.getStringOrFallback(a, 1461), false);
        } else {
            LinkedHashMap settings = msq.settings;
            String specPath;
            if (constants.isEmpty()) {
                showInfoDialog(a, TuneUtil.getStringOrFallback(a, 1460),
                        TuneUtil.getStringOrFallback(a, 1462), false);
            } else {
                ParsedRecord listener;
                String sig = TuneUtil.stripBracket(msq.signature);
                String reject = validateTuneForCar(a, sig);
                if (reject != null) {
                    showInfoDialog(a, TuneUtil.getStringOrFallback(a, 1463),
                            reject, reject.equals(TuneUtil.formatText(a, 1455, sig)));
                } else {
                    String[] arr = VerifyRecords.probeKinds;
                    specPath = SignatureVerifier.getBaseName(a, TuneUtil.stripBracket(sig));
                    JSONObject ob = specPath == null ? null
                            : VerifyRecords.loadRecord(a, specPath);
                    listener = ob == null ? null : VerifyRecords.parseRecord(sig, ob);
                    if (listener == null) {
                        showInfoDialog(a, TuneUtil.getStringOrFallback(a, 1463),
                                TuneUtil.getStringOrFallback(a, 1464), true);
                    } else {
                        LinkedHashMap specOptions = new LinkedHashMap();
                        // Spec options whose value is absent from, or different in, the file's
                        // settings are collected first, so they can be reported as key, expected
                        // value and found value.
                        for (Map.Entry e : (Set<Map.Entry>) listener.options.entrySet()) {
                            if (((String) e.getValue()).equals(settings.get(e.getKey()))) continue;
                            specOptions.put(e.getKey(), e.getValue());
                        }
                        ArrayList mismatched = new ArrayList();
                        for (Map.Entry e : (Set<Map.Entry>) specOptions.entrySet()) {
                            mismatched.add(TuneUtil.formatText(a, 1465,
                                    e.getKey(), e.getValue(), settings.get(e.getKey())));
                        }
                        // Settings in the file that the spec does not define are reported too,
                        // with message 1466.
                        for (String key : (Set<String>) settings.keySet()) {
                            if (listener.options.containsKey(key)) continue;
                            mismatched.add(TuneUtil.formatText(a, 1466, key));
                        }
                        if (!mismatched.isEmpty()) {
                            showInfoDialog(a, TuneUtil.getStringOrFallback(a, 1467),
                                    TuneUtil.formatText(a, 1468, bulletList(a, mismatched, 8)), true);
                        } else {
                            ArrayList missing = new ArrayList();
                            // Hidden spec names missing from the file's constants are sorted so
                            // the list always appears in the same order.
                            for (String hidden : (HashSet<String>) listener.hidden) {
                                if (constants.containsKey(hidden)) continue;
                                missing.add(hidden);
                            }
                            Collections.sort(missing);
                            if (!missing.isEmpty()) {
                                showInfoDialog(a, TuneUtil.getStringOrFallback(a, 1469),
                                        TuneUtil.formatPlural(a, 1470, missing.size(), missing.size(), bulletList(a, missing, 10)), false);
                            } else {
                                final ParsedRecord base = listener;
                                final String spec = sig;
                                final Runnable importTask = new TaskRunner3(a, msq, spec, tuneName, base, onApplied);
                                // The prompt appears only when both firmware strings are non-empty
                                // and differ in their raw form. The decoding below, which removes
                                // trailing '*' characters, only tidies the text shown.
                                if (!listener.firmwareInfo.isEmpty() && !msq.firmwareInfo.isEmpty()
                                        && !listener.firmwareInfo.equals(msq.firmwareInfo)) {
                                    String title = TuneUtil.getStringOrFallback(a, 1471);
                                    String msqVer = msq.firmwareInfo;
                                    try {
                                        msqVer = URLDecoder.decode((String) msqVer, "ISO-8859-1").replaceAll("\\*+$", "").trim();
                                    } catch (Throwable t) {
                                        // keep
                                    }
                                    String specVer = listener.firmwareInfo;
                                    try {
                                        specVer = URLDecoder.decode((String) specVer, "ISO-8859-1").replaceAll("\\*+$", "").trim();
                                    } catch (Throwable t) {
                                        // keep
                                    }
                                    String message = TuneUtil.formatText(a, 1472, msqVer, specVer);
                                    String importText = TuneUtil.getStringOrFallback(a, 1473);
                                    new AlertDialog.Builder(a).setTitle(title)
                                            .setMessage(message)
                                            .setPositiveButton(importText, new DialogActionListener(3, importTask))
                                            .setNegativeButton(TuneUtil.getStringOrFallback(a, 11), null)
                                            .show();
                                } else {
                                    // With matching or missing firmware information, the import
                                    // runs at once without a dialog.
                                    importTask.run();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the trimmed display value of the setting for the signature saved in preferences. A
     * null or blank value, or any exception, gives fallback.
     */
    public static String lookupTuneSetting(Context ctx, String settingKey, String fallback) {
        try {
            String sig = TuneUtil.getSignatureFromPrefs(ctx);
            List settings = SettingsValueFormatter.loadSettings(ctx, sig);
            ValueCache active = ValueCache.activeFor(sig);
            String value = SettingsValueFormatter.resolveDisplayValue(settings, settingKey, null, active);
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        } catch (Throwable t) {
            // fall through to the fallback
        }
        return fallback;
    }

    /**
     * These abstract members get no body in this class, and no method here calls them.
     */
    public abstract PendingCallback createRootNode(FutureState future);

    public abstract WaiterNode createLeafNode(FutureState future);

    public abstract void linkNodes(WaiterNode node, WaiterNode next);

    public abstract void setNodeOwner(WaiterNode node, Thread thread);

    public abstract boolean replaceChild(FutureState future, PendingCallback expected, PendingCallback update);

    public abstract boolean compareAndSetValue(FutureState map, Object expected, Object update);

    public abstract boolean compareAndSetNode(FutureState map, WaiterNode expected, WaiterNode update);
}
