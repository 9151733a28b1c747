/*
 * Static helpers for a dashboard app: a per-sensor binding map stored as JSON in shared
 * preferences and cached in memory, head-unit detection with a one-minute cache, export and share
 * dialogs with an authenticated upload, a length/id/payload/CRC32 framing for a realtime byte
 * link, size-capped stream readers, and a plain-text device report. Bindings flow from getBindings
 * through putBinding to saveBindings, and each write replaces the cache and persists the whole
 * map. readFrame drives readFully under one shared deadline, and formatFrame prints a frame in the
 * same byte order. buildDeviceReport builds its rows with appendRow, describeModes, describeSensor
 * and formatMemory, and a failed probe only degrades its own row.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

import org.json.JSONObject;

import cc.mibevo.dashforge.InstallIds;

public abstract class FileUtil2 {
    /**
     * In-memory copy of the bindings map, filled lazily by getBindings and replaced by
     * saveBindings; both methods are synchronized on the class, so they never load and store it at
     * the same time.
     */
    public static JSONObject bindingsCache;
    /**
     * String ids for the export choices, matched by index to shareDays; both arrays hold five
     * entries, and showExportDialog reads labelIds[i] for each i of shareDays.
     */
    public static final int[] labelIds = new int[]{2543, 2544, 2545, 2546, 2547};
    /**
     * Lowercase substrings matched against the lowercased Build fields in isHeadUnit; any hit
     * counts as a head-unit ROM.
     */
    public static final String[] headUnitRomKeywords = new String[]{"fyt", "microntek", "syu", "atoto", "txz"};
    /**
     * Last isHeadUnit verdict. It is volatile so that other threads see it without locking, and it
     * is null until the first check.
     */
    public static volatile Boolean headUnitCache;
    /**
     * elapsedRealtime at which headUnitCache was computed; being monotonic, it is not affected by
     * changes to the wall clock.
     */
    public static volatile long headUnitCheckedAt;
    /**
     * Last verdict text, kept so that the detection is logged only when the text changes, not on
     * every recheck.
     */
    public static volatile String deviceDescription;
    public static final int[] shareDays = new int[]{7, 30, 90, 365, 0};

    // MurmurHash3 key mixing step
    public static int mixHash(int k) {
        // Integer overflow wraps the multiplications modulo 2^32, which this mixing relies on; the
        // rotate spreads the high bits into the low ones before the second multiply.
        k *= -862048943;
        k = Integer.rotateLeft(k, 15);
        return k * 461845907;
    }

    public static synchronized void saveBindings(Context ctx, JSONObject map) {
        // The cache is replaced before the write, so later getBindings calls return this object
        // without reparsing; apply() persists in the background and does not block the caller.
        bindingsCache = map;
        ctx.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putString("qtBindings", map.toString()).apply();
    }

    public static void copyToClipboard(Activity a, String url) {
        // Any failure, including a missing clipboard service or a failed toast, is swallowed, so
        // the user simply gets no confirmation.
        try {
            ((ClipboardManager)a.getSystemService("clipboard")).setPrimaryClip(
                    ClipData.newPlainText("DashForge link", url));
            Toast.makeText(a, TuneUtil.getStringOrFallback(a, 2559), Toast.LENGTH_SHORT).show();
        }
        catch (Throwable r) {}
    }

    public static synchronized JSONObject getBindings(Context ctx) {
        // The map is parsed only once, on first use; after that every caller gets the same shared
        // object.
        if (bindingsCache == null) {
            try {
                // A missing key defaults to "{}", so a fresh install yields an empty map rather
                // than a parse error.
                String raw = DashPrefs.dashPrefs(ctx).getString("qtBindings", "{}");
                bindingsCache = new JSONObject(raw);
            }
            catch (Throwable t) {
                // Corrupt stored JSON falls back to an empty map, so callers never receive null.
                bindingsCache = new JSONObject();
            }
        }
        return bindingsCache;
    }

    public static String getBindingText(Context ctx, String sensor) {
        JSONObject b2 = FileUtil2.getBindings(ctx);
        // Each entry is an object with "t" (text), "c" (confirm flag as 1 or 0) and "s" (scale),
        // as written by putBinding; an unknown sensor yields "".
        JSONObject e2 = b2.optJSONObject(sensor);
        if (e2 == null) {
            return "";
        }
        return e2.optString("t", "");
    }

    public static void putBinding(Context ctx, String sensor, String text, boolean confirm, String scale) {
        JSONObject b2 = FileUtil2.getBindings(ctx);
        try {
            // The whole entry is rebuilt, so earlier fields for this sensor are replaced rather
            // than merged; null text or scale is stored as "".
            JSONObject e2 = new JSONObject();
            e2.put("t", (text != null ? text : ""));
            e2.put("c", (confirm ? 1 : 0));
            e2.put("s", (scale != null ? scale : ""));
            b2.put(sensor, e2);
        }
        catch (Throwable r) {}
        // This runs even if building the entry failed, so the unchanged map is still saved.
        FileUtil2.saveBindings(ctx, b2);
    }

    public static String describeSensor(Sensor s2) {
        int t2 = s2.getType();
        String type;
        switch (t2) {
            case 1: {
                type = "ACCEL";
                break;
            }
            case 2: {
                type = "MAG";
                break;
            }
            case 4: {
                type = "GYRO";
                break;
            }
            case 9: {
                type = "GRAVITY";
                break;
            }
            case 10: {
                type = "LINEAR_ACCEL";
                break;
            }
            case 11: {
                type = "ROTATION";
                break;
            }
            default: {
                // Unlisted types fall back to a label built from the numeric type.
                type = Utils.concatIntAndString(t2, "type");
            }
        }
        // Produces two lines, the name, then the indented type, rate, range to one decimal,
        // resolution to four decimals and vendor. Locale.US keeps '.' as the decimal separator.
        return s2.getName() + "\n   type=" + type + "  " + FileUtil2.describeRate(s2) + "  range=" + String.format(Locale.US, "%.1f", Float.valueOf(s2.getMaximumRange())) + "  res=" + String.format(Locale.US, "%.4f", Float.valueOf(s2.getResolution())) + "  vendor=" + s2.getVendor();
    }

    public static boolean isHeadUnit(Context c) {
        Boolean cached = headUnitCache;
        long now = SystemClock.elapsedRealtime();
        // A verdict younger than 60 s is reused. For example, with a check at 10,000 ms, any call
        // before 70,000 ms returns it without probing again.
        if (cached != null && now - headUnitCheckedAt < 60000L) {
            return cached;
        }
        // The application context is used so that the probes do not hold on to an activity.
        Context ctx = c.getApplicationContext();
        boolean carMode = false;
        try {
            // Only whether the setting exists matters here, not its value.
            carMode = Settings.System.getString(ctx.getContentResolver(), "car_mode") != null;
        }
        catch (Throwable throwable) {}
        PackageManager pm = null;
        try {
            pm = ctx.getPackageManager();
        }
        catch (Throwable throwable) {}
        boolean autoFeature = false;
        if (pm != null) {
            try {
                autoFeature = pm.hasSystemFeature("android.hardware.type.automotive");
            }
            catch (Throwable throwable) {}
        }
        boolean carUiMode = false;
        try {
            UiModeManager u2 = (UiModeManager)ctx.getSystemService("uimode");
            // UI mode type 3 is Configuration.UI_MODE_TYPE_CAR.
            carUiMode = u2 != null && u2.getCurrentModeType() == 3;
        }
        catch (Throwable throwable) {}
        String rom = null;
        try {
            String[] fields;
            // Fields are checked in this order, and the first field containing any keyword is kept
            // as the reason shown in the description.
            for (String field : fields = new String[]{Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.PRODUCT, Build.DEVICE, Build.HARDWARE, Build.BOARD}) {
                if (field == null) continue;
                String lower = field.toLowerCase(Locale.US);
                for (String kw : headUnitRomKeywords) {
                    if (!lower.contains(kw)) continue;
                    rom = field;
                    break;
                }
                if (rom != null) break;
            }
        }
        catch (Throwable throwable) {}
        boolean noAccel = false;
        try {
            // probed records whether either source could be asked at all; without it, a device
            // whose services both failed would be marked as having no accelerometer.
            boolean probed = false;
            boolean accelSensor = false;
            SensorManager sm = (SensorManager)ctx.getSystemService("sensor");
            if (sm != null) {
                probed = true;
                accelSensor = sm.getDefaultSensor(1) != null;
            }
            boolean accelFeature = false;
            if (pm != null) {
                accelFeature = pm.hasSystemFeature("android.hardware.sensor.accelerometer");
                probed = true;
            }
            // A device is flagged only when some probe ran and neither the sensor list nor the
            // feature flag reports an accelerometer.
            if (probed && !accelSensor && !accelFeature) {
                noAccel = true;
            }
        }
        catch (Throwable throwable) {}
        // Any single signal is enough to classify the device as a head unit.
        boolean result = carMode || autoFeature || carUiMode || rom != null || noAccel;
        headUnitCache = result;
        headUnitCheckedAt = now;
        StringBuilder sb = new StringBuilder();
        if (result) {
            sb.append("head unit (");
            StringBuilder why = new StringBuilder();
            if (carMode) {
                CacheState.appendSeparated(why, "car_mode setting");
            }
            if (autoFeature) {
                CacheState.appendSeparated(why, "automotive feature");
            }
            if (carUiMode) {
                CacheState.appendSeparated(why, "car UI mode");
            }
            if (rom != null) {
                CacheState.appendSeparated(why, "head-unit ROM (" + rom + ")");
            }
            if (noAccel) {
                CacheState.appendSeparated(why, "no accelerometer");
            }
            sb.append(why.toString()).append(")");
        } else {
            sb.append("phone or tablet");
        }
        String verdict = sb.toString();
        // The log line is written only when the verdict text changes, so the once-a-minute
        // rechecks do not repeat it.
        if (!verdict.equals(deviceDescription)) {
            deviceDescription = verdict;
            DiagnosticLog.log("DEV", "this device, detected: " + verdict);
        }
        return result;
    }

    public static boolean isHeadUnitPreferred(Context c) {
        // With no context to check, the head-unit path is assumed.
        if (c == null) {
            return true;
        }
        // The stored deviceKind overrides detection: 1 forces head unit, 2 forces phone or tablet,
        // and any other value, including the default 0, falls through to isHeadUnit.
        int dk = DashPrefs.dashPrefs(c).getInt("deviceKind", 0);
        if (dk == 1) {
            return true;
        }
        return dk != 2 && FileUtil2.isHeadUnit(c);
    }

    public static void dispatchLifecycleEvent(Activity activity, LifecycleEvent event) {
        // getClass() dereferences event, so a null event throws here before anything is
        // dispatched.
        event.getClass();
        if (activity instanceof androidx.activity.a) {
            LifecycleRegistry registry = ((androidx.activity.a) activity).lifecycleRegistry;
            if (registry != null) {
                registry.c("handleLifecycleEvent");
                // The registry receives the state that the event leads to.
                registry.d(event.targetState());
            }
        }
    }

    public static void registerLifecycleDispatcher(androidx.activity.a activity) {
        // On API 29 and later, lifecycle events also arrive through activity callbacks, in
        // addition to the fragment added below.
        if (Build.VERSION.SDK_INT >= 29) {
            LifecycleCallbacks.Companion.getClass();
            activity.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        // The tag lookup keeps a second fragment from being added when this is called more than
        // once for the same activity.
        if (fragmentManager.findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
            fragmentManager.beginTransaction().add(new LifecycleFragment(0), "androidx.lifecycle.LifecycleDispatcher.report_fragment_tag").commit();
            // The pending transaction is executed at once, so the fragment is attached before this
            // method returns.
            fragmentManager.executePendingTransactions();
        }
    }

    public static void showExportDialog(Activity a, String path, String what, FileTransform after) {
        // Without a stored token, only an informational dialog is shown and no export choice is
        // offered.
        if (!SubscriptionManager.hasToken(a)) {
            new AlertDialog.Builder(a).setTitle(TuneUtil.getStringOrFallback(a, 2541)).setMessage(TuneUtil.getStringOrFallback(a, 2548)).setPositiveButton(TuneUtil.getStringOrFallback(a, 10), null).show();
            return;
        }
        String[] labels = new String[shareDays.length];
        for (int i2 = 0; i2 < labels.length; ++i2) {
            labels[i2] = TuneUtil.getStringOrFallback(a, labelIds[i2]);
        }
        // Item 2 is preselected, which is the third entry, shareDays[2] = 90. The chosen index is
        // not read here; the positive handler receives the activity, path, kind and callback.
        new AlertDialog.Builder(a).setTitle(TuneUtil.getStringOrFallback(a, 2549)).setSingleChoiceItems(labels, 2, null).setPositiveButton(TuneUtil.getStringOrFallback(a, 2550), new DialogClickHandler(a, path, what, after, 4)).setNegativeButton(TuneUtil.getStringOrFallback(a, 11), null).show();
    }

    public static void showShareDialog(Activity a, String what, String path) {
        // The message is built from the path; the neutral button copies the path to the clipboard
        // instead of using the share handler.
        new AlertDialog.Builder(a).setTitle(TuneUtil.getStringOrFallback(a, 2554)).setMessage(TuneUtil.formatText(a, 2555, path)).setPositiveButton(TuneUtil.getStringOrFallback(a, 2556), new DialogButtonListener(a, what, path)).setNeutralButton(TuneUtil.getStringOrFallback(a, 2558), (d, w) -> copyToClipboard(a, path)).setNegativeButton(TuneUtil.getStringOrFallback(a, 2359), null).show();
    }

    public static ServiceResponse uploadShare(int days, Context ctx, File body, String what, String path) {
        // When the subscription is not active, a token fetch runs before the request so that
        // loadToken below may find one.
        if (!SubscriptionManager.isActive(ctx)) {
            SubscriptionManager.fetchToken(ctx);
        }
        // Only the title is URL-encoded; kind and days are inserted as they are. For example, days
        // 30 with kind "log" gives "/v1/share?kind=log&days=30&title=" followed by the encoded
        // title.
        String sub = "/v1/share?kind=" + what + "&days=" + days + "&title=" + SyncUtil.urlEncode(path);
        ServiceResponse serviceResponse = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection)new URL("https://api.example" + sub).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            String jwt = SubscriptionManager.loadToken(ctx).token;
            // Without a token the request is still sent, just without an Authorization header.
            if (jwt != null) {
                conn.setRequestProperty("Authorization", "Bearer " + jwt);
            }
            conn.setRequestProperty("X-Install-Id", InstallIds.installId(ctx));
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // The SHA-256 of the file is read once here for the header, and the file is read again
            // below for the body.
            conn.setRequestProperty("X-Content-SHA256", SyncUtil.sha256File(body));
            conn.setDoOutput(true);
            // Fixed-length streaming sends the body without buffering it in memory; the number of
            // bytes written must equal body.length(), so the file must not change during the
            // upload.
            conn.setFixedLengthStreamingMode(body.length());
            OutputStream os = conn.getOutputStream();
            FileInputStream fis = new FileInputStream(body);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = fis.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
            }
            finally {
                fis.close();
                os.close();
            }
            int code = conn.getResponseCode();
            // Error responses (status 400 and above) are read from the error stream so their body
            // is still captured; either body is capped at 1 MiB.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            serviceResponse = new ServiceResponse(code, in == null ? null : SyncUtil.readAllLimited(in, 1048576L));
        }
        catch (Throwable t) {
            DiagnosticLog.log("SHARE", "post: " + t.getClass().getSimpleName());
            // Any failure, network or file, is reported as status 0 with no body, so callers can
            // tell it apart from a real HTTP status.
            serviceResponse = new ServiceResponse(0, null);
        }
        finally {
            if (conn != null) {
                // Runs on success and on failure, releasing the connection whenever one was
                // opened.
                conn.disconnect();
            }
        }
        return serviceResponse;
    }

    public static String describeModes(Display d3) {
        try {
            Display.Mode[] modes = d3.getSupportedModes();
            if (modes != null && modes.length != 0) {
                StringBuilder sb = new StringBuilder();
                for (Display.Mode m2 : modes) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(m2.getPhysicalWidth());
                    sb.append('x');
                    sb.append(m2.getPhysicalHeight());
                    sb.append('@');
                    // Refresh rates are rounded to whole Hz. For example, a 1920x1080 mode at
                    // 59.94 Hz prints as "1920x1080@60", and modes are joined with ", ".
                    sb.append(String.format(Locale.US, "%.0f", Float.valueOf(m2.getRefreshRate())));
                }
                return sb.toString();
            }
        }
        catch (Throwable throwable) {}
        // Returned when no modes are reported or the query throws.
        return "?";
    }

    public static Typeface[] fonts(String key) {
        // Only "condensed", "mono" and "serif" map to a family; any other key, including null,
        // falls back to the default faces.
        String family = "condensed".equals(key) ? "sans-serif-condensed" : ("mono".equals(key) ? "monospace" : ("serif".equals(key) ? "serif" : null));
        if (family == null) {
            return new Typeface[]{Typeface.DEFAULT, Typeface.DEFAULT_BOLD};
        }
        // Style 0 is Typeface.NORMAL and 1 is Typeface.BOLD, so the pair is always regular first,
        // then bold.
        return new Typeface[]{Typeface.create(family, 0), Typeface.create(family, 1)};
    }

    public static String describeRate(Sensor s2) {
        int min = s2.getMinDelay();
        if (min > 0) {
            // getMinDelay is in microseconds, so the rate is 1,000,000 divided by it. For example,
            // 5000 µs gives "200 Hz".
            return String.format(Locale.US, "%.0f Hz", Double.valueOf(1000000.0 / (double)min));
        }
        // A minimum delay of 0 means the sensor reports only on change, and a negative one means a
        // single reading.
        return min == 0 ? "on-change" : "one-shot";
    }

    public static String formatFrame(RealtimeFrame frame) {
        byte[] payload = frame.payload;
        long ts = frame.crc;
        // The length field counts the id byte plus the payload, matching what readFrame expects.
        // For example, a 3-byte payload gives length 4, printed as "00 04".
        int length = payload.length + 1;
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.US, "%02x %02x %02x", length >> 8 & 0xFF, length & 0xFF, frame.id & 0xFF));
        for (byte b : payload) {
            sb.append(String.format(Locale.US, " %02x", b & 0xFF));
        }
        // The four bytes of the crc field are appended big-endian only when the value is not
        // negative.
        if (ts >= 0L) {
            sb.append(String.format(Locale.US, " %02x %02x %02x %02x", ts >> 24 & 0xFF, ts >> 16 & 0xFF, ts >> 8 & 0xFF, ts & 0xFF));
        }
        return sb.toString();
    }

    public static String formatMemory(long b2) {
        if (b2 <= 0L) {
            return "?";
        }
        // Integer division truncates to whole MiB. For example, 1,572,864 bytes prints as "1 MB",
        // and zero or negative values print "?".
        return b2 / 1048576L + " MB";
    }

    // 2-byte length, payload, 4-byte CRC32 of the payload
    public static byte[] withCrcFrame(byte[] inputFrame) {
        CRC32 crc = new CRC32();
        crc.update(inputFrame);
        int length = inputFrame.length;
        // Six extra bytes hold the 2-byte length and the 4-byte CRC. For example, a 3-byte input
        // yields 9 bytes: length, the three input bytes, then the CRC.
        byte[] out = new byte[length + 6];
        // The length field has 16 bits, so only inputs shorter than 65,536 bytes are encoded
        // exactly.
        out[0] = (byte)(length >> 8);
        out[1] = (byte)length;
        System.arraycopy(inputFrame, 0, out, 2, length);
        System.arraycopy(TuneUtils.writeBigEndianUInt32(crc.getValue()), 0, out, length + 2, 4);
        return out;
    }

    public static byte[] readAllBytes(InputStream inputStream, long maxSize) throws IOException {
        if (inputStream != null) {
            try {
                long total = 0L;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] bArr = new byte[16384];
                do {
                    int m = inputStream.read(bArr);
                    // A read returning 0 or -1 ends the loop, and the bytes gathered so far are
                    // returned.
                    if (m <= 0) {
                        return out.toByteArray();
                    }
                    total += (long)m;
                    // The limit is checked before the chunk is stored, so at most maxSize bytes
                    // are buffered before the error is thrown.
                    if (total > maxSize) {
                        throw new IOException("longer than " + maxSize + " bytes");
                    }
                    out.write(bArr, 0, m);
                } while (true);
            }
            finally {
                try {
                    // The stream is closed on every exit, including the size error, and a failing
                    // close is ignored.
                    inputStream.close();
                }
                catch (Throwable thrown) {}
            }
        }
        // A null stream is routed to DatabaseMapper.throwIOException with the message "no stream".
        DatabaseMapper.throwIOException("no stream");
        return null;
    }

    public static byte[] readFileBytes(File file) throws IOException {
        // Long.MAX_VALUE disables the size cap, so the whole file is held in memory.
        return FileUtil2.readAllBytes(new FileInputStream(file), Long.MAX_VALUE);
    }

    public static String readFileText(File f2) throws IOException {
        // The bytes are decoded strictly as UTF-8, whatever the platform default is.
        return new String(FileUtil2.readFileBytes(f2), "UTF-8");
    }

    public static RealtimeFrame readFrame(DataInputStream in, long timeoutMs) {
        // One deadline covers all four reads below, so the whole frame must arrive within
        // timeoutMs, not each part separately.
        long deadline = SystemClock.elapsedRealtime() + timeoutMs;
        // The buffer is reused: bytes 0–1 hold the length, byte 2 the id, and later bytes 0–3 hold
        // the received CRC.
        byte[] len2 = new byte[4];
        FileUtil2.readFully(in, len2, 0, 2, deadline);
        int length = (len2[0] & 0xFF) << 8 | len2[1] & 0xFF;
        // The length covers the id byte plus the payload, so it must be between 1 and 8192. For
        // example, the bytes 00 03 07 AA BB give length 3, id 7 and a 2-byte payload.
        if (length < 1 || length > 8192) {
            DatabaseMapper.throwIOException(Utils.concatIntAndString(length, "bad frame size "));
            return null;
        }
        FileUtil2.readFully(in, len2, 2, 1, deadline);
        int id = len2[2] & 0xFF;
        byte[] payload = new byte[length - 1];
        FileUtil2.readFully(in, payload, 0, payload.length, deadline);
        CRC32 crc = new CRC32();
        crc.update(id);
        // The CRC covers the id byte followed by the payload, not the length bytes.
        crc.update(payload, 0, payload.length);
        FileUtil2.readFully(in, len2, 0, 4, deadline);
        long got = TuneUtils.readBigEndianUInt32(len2);
        // A CRC mismatch does not throw; the frame carries a match flag and the received value,
        // and the caller decides what to do.
        return new RealtimeFrame(id, payload, crc.getValue() == got, got);
    }

    public static void readFully(DataInputStream in, byte[] buffer, int off, int need, long deadline) {
        try {
            int got = 0;
            while (got < need) {
                // Only bytes already available are read, so the call never blocks past the
                // deadline; this polling is what makes the timeout work.
                int av = in.available();
                if (av > 0) {
                    // The read never asks for more than is still missing, so bytes of the next
                    // frame stay in the stream.
                    int r2 = in.read(buffer, off + got, Math.min(av, need - got));
                    if (r2 < 0) {
                        throw new EOFException("link closed");
                    }
                    got += r2;
                    continue;
                }
                if (SystemClock.elapsedRealtime() > deadline) {
                    // The message reports progress. For example, "no reply (1 of 4 bytes)" means
                    // the link stalled partway through.
                    throw new StreamException("no reply (" + got + " of " + need + " bytes)");
                }
                try {
                    // A 2 ms pause between polls keeps the loop from spinning the CPU while
                    // waiting for data.
                    Thread.sleep(2L);
                }
                catch (InterruptedException e2) {
                    throw new InterruptedIOException("interrupted");
                }
            }
        }
        catch (Throwable thrown) {
            // Checked exceptions such as EOFException are rethrown unchanged, even though this
            // method declares none.
            throw sneakyThrow(thrown);
        }
    }

    public static String buildDeviceReport(Context context, String hwAccel) {
        StringBuilder sb = new StringBuilder();
        int sdk = Build.VERSION.SDK_INT;
        sb.append("=== DEVICE ===\n");
        FileUtil2.appendRow(sb, "model", Build.MANUFACTURER + " " + Build.MODEL);
        FileUtil2.appendRow(sb, "product", Build.PRODUCT);
        FileUtil2.appendRow(sb, "device/board", Build.DEVICE + " / " + Build.BOARD);
        FileUtil2.appendRow(sb, "hardware", Build.HARDWARE);
        try {
            FileUtil2.appendRow(sb, "abis", Arrays.toString(Build.SUPPORTED_ABIS));
        }
        catch (Throwable t) {}
        if (Build.VERSION.SDK_INT >= 31) {
            // SoC fields exist only on API 31 and later, so the row is skipped on older systems.
            FileUtil2.appendRow(sb, "soc", Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL);
        }
        sb.append("\n=== OS ===\n");
        FileUtil2.appendRow(sb, "android", Build.VERSION.RELEASE + "  (API " + sdk + ")");
        FileUtil2.appendRow(sb, "build.id", Build.DISPLAY);
        int targetSdk = -1;
        try {
            targetSdk = context.getApplicationInfo().targetSdkVersion;
        }
        catch (Throwable throwable) {}
        FileUtil2.appendRow(sb, "app target sdk", String.valueOf(targetSdk));
        // isExternalStorageLegacy exists from API 29, so older systems show "n/a (<29)", and a
        // failed call leaves "?".
        String scopedStorage = sdk >= 29 ? "?" : "n/a (<29)";
        if (sdk >= 29) {
            try {
                scopedStorage = String.valueOf(Environment.isExternalStorageLegacy());
            }
            catch (Throwable throwable) {}
        }
        FileUtil2.appendRow(sb, "legacy storage", scopedStorage);
        sb.append("\n=== CPU / RAM ===\n");
        FileUtil2.appendRow(sb, "cpu cores", String.valueOf(Runtime.getRuntime().availableProcessors()));
        String freq = "?";
        try {
            BufferedReader r2 = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
            String s2 = r2.readLine();
            r2.close();
            if (s2 != null) {
                // The sysfs value is in kHz, so dividing by 1000 gives MHz. For example, 1800000
                // prints as "1800 MHz".
                freq = Long.parseLong(s2.trim()) / 1000L + " MHz";
            }
        }
        catch (Throwable throwable) {}
        FileUtil2.appendRow(sb, "cpu0 maxMHz", freq);
        try {
            ActivityManager am = (ActivityManager)context.getSystemService("activity");
            ActivityManager.MemoryInfo mi2 = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi2);
            FileUtil2.appendRow(sb, "ram total", FileUtil2.formatMemory(mi2.totalMem));
            FileUtil2.appendRow(sb, "ram avail", FileUtil2.formatMemory(mi2.availMem) + (mi2.lowMemory ? "  (LOW)" : ""));
            FileUtil2.appendRow(sb, "app heap limit", am.getMemoryClass() + " MB  (large " + am.getLargeMemoryClass() + " MB)");
        }
        catch (Throwable throwable) {}
        FileUtil2.appendRow(sb, "jvm maxMem", FileUtil2.formatMemory(Runtime.getRuntime().maxMemory()));
        sb.append("\n=== DISPLAY ===\n");
        try {
            Display d3 = ((WindowManager)context.getSystemService("window")).getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            try {
                d3.getRealMetrics(dm);
            }
            catch (Throwable t) {
                // If the real metrics cannot be read, the resource metrics are used instead.
                dm = context.getResources().getDisplayMetrics();
            }
            FileUtil2.appendRow(sb, "panel px", dm.widthPixels + " x " + dm.heightPixels);
            // Density-independent size is pixels divided by density. For example, 1920 px at
            // density 2.0 gives 960 dp.
            FileUtil2.appendRow(sb, "panel dp", Math.round((float)dm.widthPixels / dm.density) + " x " + Math.round((float)dm.heightPixels / dm.density));
            FileUtil2.appendRow(sb, "density", String.format(Locale.US, "%.2f  (%d dpi)", Float.valueOf(dm.density), dm.densityDpi));
            FileUtil2.appendRow(sb, "physical dpi", String.format(Locale.US, "%.0f x %.0f", Float.valueOf(dm.xdpi), Float.valueOf(dm.ydpi)));
            FileUtil2.appendRow(sb, "refresh rate", String.format(Locale.US, "%.1f Hz", Float.valueOf(d3.getRefreshRate())));
            FileUtil2.appendRow(sb, "supported modes", FileUtil2.describeModes(d3));
        }
        catch (Throwable t) {
            // A display failure still adds one row showing the exception.
            FileUtil2.appendRow(sb, "display", "? (" + t + ")");
        }
        FileUtil2.appendRow(sb, "hw accelerated", hwAccel == null ? "? (read on the Device info screen)" : hwAccel);
        sb.append("\n=== CONNECTIVITY ===\n");
        try {
            PackageManager pm = context.getPackageManager();
            FileUtil2.appendRow(sb, "usb host", String.valueOf(pm.hasSystemFeature("android.hardware.usb.host")));
            UsbManager um = (UsbManager)context.getSystemService("usb");
            StringBuilder devs = new StringBuilder();
            if (um != null) {
                for (UsbDevice d4 : um.getDeviceList().values()) {
                    if (devs.length() > 0) {
                        devs.append(", ");
                    }
                    devs.append(String.format(Locale.US, "%04X:%04X", d4.getVendorId(), d4.getProductId()));
                    // Vendor id 1027 is labelled FTDI; other devices are labelled serial when
                    // UsbSerialConnection.hasBulkPair accepts them.
                    devs.append(d4.getVendorId() == 1027 ? " FTDI" : (UsbSerialConnection.hasBulkPair(d4) ? " serial" : ""));
                }
            }
            FileUtil2.appendRow(sb, "usb devices", devs.length() == 0 ? "none" : devs.toString());
        }
        catch (Throwable t) {
            FileUtil2.appendRow(sb, "usb", "?");
        }
        try {
            BluetoothAdapter a2 = BluetoothAdapter.getDefaultAdapter();
            if (a2 == null) {
                FileUtil2.appendRow(sb, "bluetooth", "absent");
            } else {
                // -1 means the count is unknown, either because permission is missing or the query
                // failed, and it prints as "?".
                int bonded = -1;
                try {
                    if (PermissionHelper.hasBluetooth(context)) {
                        bonded = a2.getBondedDevices().size();
                    }
                }
                catch (Throwable throwable) {}
                FileUtil2.appendRow(sb, "bluetooth", (a2.isEnabled() ? "on" : "off") + " \u00b7 " + (!PermissionHelper.hasBluetooth(context) ? "no Nearby devices permission" : (bonded < 0 ? "?" : bonded + " paired")));
            }
        }
        catch (Throwable t) {
            FileUtil2.appendRow(sb, "bluetooth", "?");
        }
        try {
            LocationManager lm = (LocationManager)context.getSystemService("location");
            boolean present = lm != null && lm.getAllProviders().contains("gps");
            boolean on = present && lm.isProviderEnabled("gps");
            // 0 is PackageManager.PERMISSION_GRANTED.
            boolean precise = context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0;
            String last = "none";
            // The last fix is read only when GPS exists and precise permission is granted;
            // otherwise it stays "none".
            if (present && precise) {
                Location l2 = lm.getLastKnownLocation("gps");
                if (l2 != null) {
                    // The age is in whole seconds. For example, a fix taken 90,500 ms ago prints
                    // "90 s old", with the accuracy added when the fix has one.
                    last = (System.currentTimeMillis() - l2.getTime()) / 1000L + " s old" + (l2.hasAccuracy() ? String.format(Locale.US, ", \u00b1%.0f m", Float.valueOf(l2.getAccuracy())) : "");
                }
            }
            FileUtil2.appendRow(sb, "gps", (present ? "present" : "absent") + " \u00b7 " + (on ? "enabled" : "off") + " \u00b7 permission " + (precise ? "precise" : (PermissionHelper.hasCoarseLocationOnly(context) ? "approximate only" : "no")) + " \u00b7 last fix " + last);
        }
        catch (Throwable t) {
            FileUtil2.appendRow(sb, "gps", "?");
        }
        sb.append("\n=== SENSORS ===\n");
        try {
            SensorManager sm = (SensorManager)context.getSystemService("sensor");
            // Type -1 is Sensor.TYPE_ALL, so every sensor is listed.
            List<Sensor> l3 = sm == null ? null : sm.getSensorList(-1);
            if (l3 == null || l3.isEmpty()) {
                sb.append("none reported\n");
            } else {
                for (Sensor s2 : l3) {
                    sb.append(FileUtil2.describeSensor(s2));
                    sb.append('\n');
                }
            }
        }
        catch (Throwable t) {
            sb.append("? (").append(t).append(")\n");
        }
        sb.append("\n=== STORAGE / APPS ===\n");
        try {
            FileUtil2.appendRow(sb, "free (app)", FileUtil2.formatMemory(context.getFilesDir().getUsableSpace()));
        }
        catch (Throwable throwable) {}
        try {
            FileUtil2.appendRow(sb, "free (Download)", FileUtil2.formatMemory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getUsableSpace()));
        }
        catch (Throwable throwable) {}
        boolean picker = false;
        Intent probe = new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("*/*");
        try {
            // OPEN_DOCUMENT is tried first; GET_CONTENT is checked only when no activity handles
            // it.
            if (probe.resolveActivity(context.getPackageManager()) != null) {
                picker = true;
            }
        }
        catch (Throwable t2) {}
        if (!picker) {
            Intent gc2 = new Intent("android.intent.action.GET_CONTENT").addCategory("android.intent.category.OPENABLE").setType("*/*");
            try {
                if (gc2.resolveActivity(context.getPackageManager()) != null) {
                    picker = true;
                }
            }
            catch (Throwable t3) {}
        }
        FileUtil2.appendRow(sb, "document picker", String.valueOf(picker));
        boolean email = false;
        try {
            // Whether an app can receive a zip attachment is used as the email check.
            email = new Intent("android.intent.action.SEND").setType("application/zip").resolveActivity(context.getPackageManager()) != null;
        }
        catch (Throwable t4) {}
        FileUtil2.appendRow(sb, "email app", String.valueOf(email));
        long now = System.currentTimeMillis();
        long installed = 0L;
        try {
            // installed stays 0 if the lookup fails, which skips the install-time part of the
            // clock check.
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        }
        catch (Throwable throwable) {}
        String sane = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(now));
        // clock is plausible if it is past 2026-01-01 and not before the install time
        boolean okClock = now >= 1767225600000L && (installed == 0L || now >= installed);
        String tail = okClock ? " (looks right)" : " (WRONG \u2014 before " + (now < 1767225600000L ? "2026" : "the app was installed") + ")";
        FileUtil2.appendRow(sb, "clock", sane + tail);
        sb.append("\n=== APP ===\n");
        String[] pk = VerifyRecords.probeKinds;
        FileUtil2.appendRow(sb, "app version", DashForgeUtils.getAppVersionName(context));
        try {
            FileUtil2.appendRow(sb, "dashboard", DashPrefs.resolveHudDash(context));
        }
        catch (Throwable throwable) {}
        return sb.toString();
    }

    public static void appendRow(StringBuilder sb, String k, String v) {
        StringBuilder t = new StringBuilder(k);
        // Keys are padded to 20 characters so that values line up. For example, "model" gets 15
        // spaces, and longer keys are not cut, so their value follows directly.
        while (t.length() < 20) {
            t.append(' ');
        }
        sb.append(t);
        // A null value leaves the row with the key only.
        sb.append(v != null ? v : "");
        sb.append('\n');
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates unchanged; the
        // RuntimeException return type lets callers write "throw sneakyThrow(t)" so the compiler
        // treats the path as ending.
        throw (T) thrown;
    }
}
