/*
 * Gathers static helpers for five jobs: rebuilding definition files from CRC-checked deltas,
 * packing and unpacking big-endian binary records for curves and sensor headers, formatting
 * calculated values with operator symbols, units and decimal places, and running Android dialogs,
 * clipboard and share intents. applyDelta reads its header through parseDeltaHeader, which relies
 * on parseNumber, parseCrc and isConfigFileName. It then replays copy and insert operations,
 * checking lengths and CRC32 values at both ends. encodeCurves and parseCurves mirror each other
 * through writeInt and readInt, and thinCurve reduces a route's points while keeping its labels
 * anchored. Static fields carry state across calls: lockoutUntil gates the unlock prompt and
 * disclaimerShowing keeps at most one disclaimer on screen.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

public abstract class AtomicHelper {

    /**
     * Order matters: findFileType returns the first type whose ".type.json" ending matches, and
     * isConfigFileName accepts only names ending in one of these.
     */
    public static final String[] dataFileTypes = {
            "cons", "tables", "curves", "groups", "och", "menu", "dlog"
    };
    public static int bytesWritten;
    /**
     * Raised while the tuning disclaimer is up so a second call does not stack another dialog;
     * lowered on dismiss or when showing fails.
     */
    public static boolean disclaimerShowing;
    /**
     * Compared with SystemClock.elapsedRealtime, so it is in milliseconds since boot; while it
     * lies in the future the unlock prompt is refused with a countdown.
     */
    public static long lockoutUntil;

    /**
     * Any failure path yields false: a null argument, an expression that does not parse, a NaN
     * result, zero, or any throwable during parse or evaluation.
     */
    public static boolean isNonZeroFormula(String expr, ValueCache cache) {
        if (expr == null || cache == null) return false;
        try {
            Expression e = Expression.parseCached(expr);
            if (e == null) return false;
            double v = e.evalNumber(cache);
            return !Double.isNaN(v) && v != 0;
        } catch (Throwable t) { return false; }
    }

    public static String formatFixed(double v, int digits) {
        // Negative digit counts are clamped to 0, so formatFixed(2.6, -1) prints "3".
        String s = String.format(Locale.US, "%." + Math.max(0, digits) + "f", v);
        // Rounding can leave a negative zero, as -0.001 at 2 digits gives "-0.00"; the regex
        // matches only all-zero text, so the sign is dropped to give "0.00" while "-0.01" keeps
        // it.
        if (s.startsWith("-") && s.matches("-0(\\.0+)?")) s = s.substring(1);
        return s;
    }

    // applies a delta to the base file and returns the rebuilt file. the base and result crcs
    // are checked so a delta made for another base fails loudly instead of rebuilding junk
    public static byte[] applyDelta(byte[] base, byte[] delta) throws IOException {
        // The header gives the offset where operations start in d.flags, and the expected sizes
        // and checksums in d.rpm, d.startNanos, d.load and d.endNanos.
        Segment d = parseDeltaHeader(delta);
        CRC32 c = new CRC32();
        // Both the length and the CRC32 of the base must match the header before any byte is
        // rebuilt; the message prints actual and wanted values, with the checksums in eight-digit
        // hex.
        c.update(base, 0, base.length);
        if (base.length != d.rpm || c.getValue() != d.startNanos) throw new IOException("delta base " + d.name +
                " isn't the one it was made from (" + base.length + " bytes, crc " +
                String.format(Locale.US, "%08x", c.getValue() & 0xffffffffL) + "; want " + d.rpm + ", " +
                String.format(Locale.US, "%08x", d.startNanos & 0xffffffffL) + ")");
        // The output is sized from the header's result length, and every operation is checked
        // against it so a copy or insert can never run past the array.
        byte[] out = new byte[d.load];
        int op = d.flags, outLen = 0;
        // Copy offsets are relative: srcPos is where the previous copy ended, starting at 0.
        long srcPos = 0;
        while (op < delta.length) {
            byte code = delta[op++];
            // A copy reads as "c", an offset, a comma, a length and a newline; with srcPos at 15,
            // "c-15,3" moves back to base byte 0, copies 3 bytes and leaves srcPos at 3.
            if (code == 'c') {
                int comma = -1, semi = -1;
                for (int i = op; i < delta.length; i++) {
                    if (delta[i] == ',') { comma = i; break; }
                }
                for (int i = op; i < delta.length; i++) {
                    if (delta[i] == '\n') { semi = i; break; }
                }
                long off, len;
                // The comma search is not bounded by the newline, so a comma found only after it
                // fails this check as malformed.
                if (comma < 0 || semi < 0 || comma > semi) throw new IOException(
                        "malformed copy at byte " + (op - 1));
                boolean neg = false;
                String offID = new String(delta, op, comma - op, "ISO-8859-1");
                // Only a leading minus is allowed; parseNumber accepts digits only, so the sign is
                // split off here and reapplied after parsing.
                if (offID.startsWith("-")) {
                    neg = true;
                    offID = offID.substring(1);
                }
                off = parseNumber(offID);
                len = parseNumber(new String(delta, comma + 1, semi - comma - 1, "ISO-8859-1"));
                if (neg) off = 0 - off;
                srcPos += off;
                // A zero or negative length, or a range reaching outside the base, is rejected
                // before arraycopy runs.
                if (len <= 0 || srcPos < 0 || srcPos + len > base.length) throw new IOException(
                        "copy outside the base at byte " + (op - 1));
                if (outLen + len > d.load) throw new IOException("delta makes more than its " +
                        d.load + " bytes");
                System.arraycopy(base, (int) srcPos, out, outLen, (int) len);
                outLen += (int) len;
                srcPos += len;
                op = semi + 1;
            } else if (code == 'i') {
                int semi = -1;
                for (int i = op; i < delta.length; i++) {
                    if (delta[i] == '\n') { semi = i; break; }
                }
                // A missing newline sets n to -1, which the check below turns into a
                // malformed-insert error.
                long n = (semi >= 0) ? parseNumber(new String(delta, op, semi - op, "ISO-8859-1")) : -1;
                if (n <= 0 || semi + 1 + n + 1 > delta.length || delta[(int) (semi + 1 + n)] != '\n')
                    throw new IOException("malformed insert at byte " + (op - 1));
                if (outLen + n > d.load) throw new IOException("delta makes more than its " +
                        d.load + " bytes");
                System.arraycopy(delta, semi + 1, out, outLen, (int) n);
                outLen += (int) n;
                op = semi + 1 + (int) n + 1;
            } else throw new IOException("unknown delta operation '" + (char) (code & 0xff) +
                    "' at byte " + (op - 1));
        }
        // Operations that stop short of the declared length fail here, and the final CRC32 catches
        // content damage that lengths alone cannot.
        if (outLen != d.load) throw new IOException("delta made " + outLen + " bytes, not " + d.load);
        CRC32 oc = new CRC32();
        oc.update(out, 0, out.length);
        if (oc.getValue() != d.endNanos) throw new IOException("the file rebuilt from " + d.name +
                " doesn't match its crc");
        return out;
    }

    /**
     * Accepts 1 to 10 ASCII digits with no sign or spaces; ten digits cannot overflow a long, and
     * anything above 0x400000 (4194304) throws instead of reaching an array size or offset.
     */
    public static long parseNumber(String s) throws IOException {
        long n = 0;
        if (s.isEmpty() || s.length() > 10) throw new IOException("bad number in delta: '" + s + "'");
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch < '0' || ch > '9') throw new IOException("bad number in delta: '" + s + "'");
            n = n * 10 + (ch - '0');
        }
        if (n > 0x400000) throw new IOException("number out of range in delta: " + s);
        return n;
    }

    // the header is one line within the first 256 bytes: "DFDELTA 1 " then the base name,
    // base length, base crc, result length and result crc
    public static Segment parseDeltaHeader(byte[] delta) throws IOException {
        // Only the first 256 bytes are searched for the newline, so a longer header line is
        // reported as having no header.
        int eol = -1;
        for (int i = 0; i < delta.length && i < 256; i++) {
            if (delta[i] == '\n') { eol = i; break; }
        }
        if (eol < 0) throw new IOException("not a definition delta (no header)");
        String header = new String(delta, 0, eol, "ISO-8859-1");
        if (!header.startsWith("DFDELTA 1 ")) throw new IOException("not a definition delta (" +
                header.substring(0, Math.min(header.length(), 12)) + ")");
        // Splitting with limit -1 keeps empty fields, so a doubled or trailing space changes the
        // count from 5 or leaves an empty field that parseNumber or parseCrc rejects.
        String[] parts = header.substring(10).split(" ", -1);
        if (parts.length != 5) throw new IOException("delta header has " + parts.length + " fields, not 5");
        // The Segment's fields serve as holders here: name for the base file, rpm and startNanos
        // for the base length and CRC, load and endNanos for the result length and CRC, and flags
        // for the offset just past the header newline.
        Segment d = new Segment(null, 0, 0L);
        d.name = parts[0];
        if (!isConfigFileName(d.name)) throw new IOException("delta base isn't a definition file: " + d.name);
        d.rpm = (int) parseNumber(parts[1]);
        d.startNanos = parseCrc(parts[2]);
        d.load = (int) parseNumber(parts[3]);
        d.endNanos = parseCrc(parts[4]);
        d.flags = eol + 1;
        return d;
    }

    // only definition json files are valid base filenames
    public static boolean isConfigFileName(String name) {
        if (name == null || !name.endsWith(".json")) return false;
        String dfType = findFileType(name);
        if (dfType == null) return false;
        // Strips the type plus its leading dot and the ".json" suffix, 6 characters beyond the
        // type; "engine.tables.json" leaves base "engine".
        String base = name.substring(0, name.length() - dfType.length() - 6);
        // The base must be 1 to 80 ASCII letters, digits or underscores and must not start with
        // "user_"; a dot inside it, as in "a.b.cons.json", fails the loop below.
        if (base.isEmpty() || base.length() > 80 || base.startsWith("user_")) return false;
        for (int i = 0; i < base.length(); i++) {
            char ch = base.charAt(i);
            if (!((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') ||
                    (ch >= '0' && ch <= '9') || ch == '_')) return false;
        }
        return true;
    }

    public static boolean matchesCondition(IntStringPair b, Map<String, DataChannel> channels, byte[] data) {
        // A condition whose channel name is unknown, or whose value is NaN, counts as false.
        DataChannel ch = channels.get(b.text);
        if (ch == null) return false;
        double v = ChannelRegistry.evaluateChannel(ch, data, false);
        if (Double.isNaN(v)) return false;
        // code 0 is simple truth (non-zero), any other code keeps its bitfield meaning
        return (b.code == 0) ? v != 0 : ((long) v & b.code) != 0L;
    }

    /**
     * Reads four bytes big-endian from offset o, the inverse of writeInt; if o+3 lies outside d it
     * throws.
     */
    public static int readInt(int o, byte[] d) {
        return ((d[o] & 0xff) << 24) | ((d[o + 1] & 0xff) << 16) |
                ((d[o + 2] & 0xff) << 8) | (d[o + 3] & 0xff);
    }

    public static String appendUnit(String value, String unit) {
        // An empty unit returns the value unchanged; a null unit throws.
        if (unit.isEmpty()) return value;
        // a degree sign sits flush against the digits, any other unit reads
        // better with a space between the number and it
        return "\u00b0".equals(unit) ? value + unit : value + " " + unit;
    }

    public static long parseCrc(String hex8) throws IOException {
        // an 8 digit lowercase hex crc32. Character.digit accepts upper case,
        // so that is rejected by hand
        if (hex8.length() != 8) throw new IOException("bad crc in delta: '" + hex8 + "'");
        long n = 0;
        for (int i = 0; i < 8; i++) {
            int v = Character.digit(hex8.charAt(i), 16);
            if (v < 0 || Character.isUpperCase(hex8.charAt(i)))
                throw new IOException("bad crc in delta: '" + hex8 + "'");
            // Each digit shifts four bits in, so "0000001f" gives 31; the result fits in 32 bits
            // and compares directly with CRC32.getValue().
            n = (n << 4) | v;
        }
        return n;
    }

    public static void requireExperimentalUnlock(Activity activity, String title, String hint, Runnable onUnlocked) {
        SharedPreferences sp = DashPrefs.securePrefs(activity);
        // Once the unlock flag is stored in the secure preferences, onUnlocked runs at once with
        // no dialog.
        if (sp.getBoolean("experimentalUnlocked", false)) { onUnlocked.run(); return; }
        long wait = lockoutUntil - SystemClock.elapsedRealtime();
        if (wait > 0) {
            // The remaining wait rounds up to whole seconds, so 1500 ms shows as 2.
            Toast.makeText(activity, TuneUtil.formatText(activity, 1326, (wait + 999) / 1000), Toast.LENGTH_LONG).show();
            return;
        }
        final EditText in = new EditText(activity);
        // Numeric password input hides the digits as they are typed.
        in.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        in.setHint(TuneUtil.getStringOrFallback(activity, 1327));
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(hint)
                .setView(in)
                .setCancelable(true)
                .setPositiveButton(TuneUtil.getStringOrFallback(activity, 1328), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // onUnlocked runs only after the passphrase check passes, and the flag is
                        // saved first so later calls skip the dialog; a wrong entry only shows a
                        // short message as the dialog closes.
                        if (SignatureVerifier.checkPassphrase(activity, in.getText().toString())) {
                            DashPrefs.securePrefs(activity).edit()
                                    .putBoolean("experimentalUnlocked", true).apply();
                            onUnlocked.run();
                        } else {
                            Toast.makeText(activity, TuneUtil.getStringOrFallback(activity, 1329),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { d.dismiss(); }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling does nothing, so onUnlocked is not run.
                    public void onCancel(DialogInterface d) { }
                })
                .show();
    }

    public static DataChannel findFirstEntry(Map<String, DataChannel> channels, String[] names) {
        if (channels == null || names == null) return null;
        // Names are tried in array order, so the earliest name with a channel wins; null is
        // returned when none match or either argument is null.
        for (String n : names) { DataChannel ch = channels.get(n); if (ch != null) return ch; }
        return null;
    }

    public static byte[] encodeCurves(NavStep r, int maxLeg) {
        try {
            // The point count is capped at 0xFFFF to fit its two-byte field and the label count at
            // maxLeg; a null route encodes as a 12-byte record of zeros.
            int n = (r == null) ? 0 : Math.min(r.lengths.length, 0xFFFF);
            int lc = (r == null) ? 0 : Math.min(r.codes.length, maxLeg);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] hdr = new byte[10];
            // Header layout: total distance and total duration, each scaled by 1e7 into a
            // big-endian int, then the point count; 1.5 becomes 15000000, so values must stay
            // within about ±214.7 to fit 32 bits.
            int p = writeInt(hdr, writeInt(hdr, 0, (r == null) ? 0 : (int) Math.round(r.totalDistance * 1e7)),
                    (r == null) ? 0 : (int) Math.round(r.totalDuration * 1e7));
            hdr[p] = (byte) (n >> 8 & 0xFF); hdr[p + 1] = (byte) (n & 0xFF);
            bos.write(hdr, 0, 10);
            for (int i = 0; i < n; i++) {
                // Each point takes 8 bytes, its length then its time, scaled by 1e7 like the
                // header; r.times must be at least as long as the point count.
                byte[] row = new byte[8];
                writeInt(row, writeInt(row, 0,
                        (int) Math.round(r.lengths[i] * 1e7)), (int) Math.round(r.times[i] * 1e7));
                bos.write(row, 0, 8);
            }
            bos.write(lc >> 8 & 0xFF); bos.write(lc & 0xFF);
            for (int i = 0; i < lc; i++) {
                // Each label is a two-byte code, one byte of flags, one byte of text length and
                // the UTF-8 text, so the length byte never exceeds 64.
                byte[] name = (r.texts[i] == null) ? new byte[0] : r.texts[i].getBytes("UTF-8");
                if (name.length > 64) {             // one byte length; cap hard
                    byte[] cut = new byte[64];
                    System.arraycopy(name, 0, cut, 0, 64);
                    name = cut;
                }
                // Codes above 0xFFFF are clamped to 0xFFFF to fit two bytes.
                int pin = (r.codes[i] > 0xFFFF) ? 0xFFFF : r.codes[i];
                bos.write(pin >> 8 & 0xFF); bos.write(pin & 0xFF);
                bos.write(r.flags[i] & 0xFF);
                bos.write(name.length & 0xFF);
                bos.write(name, 0, name.length);
            }
            return bos.toByteArray();
        } catch (Throwable t) {
            return null;
        }
    }
    public static SensorSnapshot parseHeader(byte[] d) {
        try {
            // The 23-byte fixed part holds distances at 0 and 4 scaled by 1e7, boost min and max
            // as float bits at 8 and 12, a count at 16, a flag byte at 20, the lap count at 21 and
            // the label length at 22.
            if (d.length < 23) return null;
            SensorSnapshot s = new SensorSnapshot();
            s.label = "";
            // These fields stay NaN when their trailing blocks are absent.
            s.slip = s.throttle = s.speedMin = s.speedMax = Float.NaN;
            s.distanceTotal = readInt(0, d) / 1e7;
            s.distanceTrip = readInt(4, d) / 1e7;
            s.boostMin = Float.intBitsToFloat(readInt(8, d));
            s.boostMax = Float.intBitsToFloat(readInt(12, d));
            s.rpmCount = readInt(16, d);
            // Only the bit with value 2 in the flag byte sets valid; other bits are ignored.
            s.valid = (d[20] & 2) != 0;
            s.lapCount = d[21] & 0xFF;
            int ln = d[22] & 0xFF;
            int p = 23;
            // A label running past the end is left empty, but p still advances by ln, so the
            // trailing checks below fail and those fields stay NaN.
            if (ln > 0 && p + ln <= d.length) {
                s.label = new String(d, p, ln, "UTF-8");
            }
            p += ln;
            // the optional trailing blocks, each checked before it's read
            if (p + 4 <= d.length) { s.slip = Float.intBitsToFloat(readInt(p, d)); p += 4; }
            if (p + 4 <= d.length) { s.throttle = Float.intBitsToFloat(readInt(p, d)); p += 4; }
            if (p + 4 <= d.length) { s.speedMin = Float.intBitsToFloat(readInt(p, d)); p += 4; }
            if (p + 4 <= d.length) { s.speedMax = Float.intBitsToFloat(readInt(p, d)); }
            return s;
        } catch (Throwable t) {
            // Malformed input, including a null array, yields null.
            return null;
        }
    }
    public static String operatorSymbol(CalcStep mode, double sign) {
        switch (mode) {
            case MUL:
            case MUL_RATIO:
                return "\u00D7";
            case SUB:
                // Subtracting a negative amount reads as adding, so a negative sign flips the
                // symbol to plus; the minus here is the typographic U+2212, not a hyphen.
                return sign < 0 ? "+" : "\u2212";
            case ADD:
            case ADD_PCT:
            case ADD_FUEL:
            case PART:
                // The additive modes flip the other way, showing minus for a negative sign.
                return sign < 0 ? "\u2212" : "+";
            case FIXED:
                return "\u2192";
            case CODE:
                return "!";
            case SUBTOTAL:
                return "=";
            default:
                return "";
        }
    }

    /**
     * Writes v big-endian at o and returns o+4, so calls nest to lay out consecutive ints, as
     * encodeCurves does for its header and rows.
     */
    public static int writeInt(byte[] b, int o, int v) {
        b[o] = (byte) (v >> 24); b[o + 1] = (byte) (v >> 16);
        b[o + 2] = (byte) (v >> 8); b[o + 3] = (byte) v;
        return o + 4;
    }
    public static NavStep parseCurves(byte[] d) {
        try {
            if (d == null || d.length < 10) return null;
            double td = readInt(0, d) / 1e7;
            double tt = readInt(4, d) / 1e7;
            // Mirrors the encodeCurves layout: two scaled ints, a two-byte point count, 8 bytes
            // per point, a two-byte label count, then the labels; an encoded null or empty route
            // therefore decodes to null.
            int n = (d[8] & 0xFF) << 8 | (d[9] & 0xFF);
            if (n == 0) return null;              // no curve: nothing to map
            double[] L = new double[n], T = new double[n];
            int p = 10;
            for (int i = 0; i < n; i++) {
                L[i] = readInt(p, d) / 1e7;
                T[i] = readInt(p + 4, d) / 1e7;
                p += 8;
            }
            // Reading past the end of a truncated record throws an index exception, caught below
            // to return null.
            int lc = (d[p] & 0xFF) << 8 | (d[p + 1] & 0xFF);
            p += 2;
            int[] codes = new int[lc];
            String[] texts = new String[lc];
            int[] flags = new int[lc];
            for (int i = 0; i < lc; i++) {
                // Codes come back as unsigned 16-bit values, so a code clamped to 0xFFFF on encode
                // reads back as 65535.
                codes[i] = (d[p] & 0xFF) << 8 | (d[p + 1] & 0xFF); flags[i] = d[p + 2] & 0xFF;
                int ln = d[p + 3] & 0xFF; p += 4;
                texts[i] = new String(d, p, ln, "UTF-8"); p += ln;
            }
            NavStep r = new NavStep(L, T, codes, texts, flags);
            r.totalDistance = td;
            r.totalDuration = tt;
            return r;
        } catch (Throwable t) {
            return null;
        }
    }

    public static NavStep thinCurve(NavStep full, int maxPts) {
        if (full == null) return null;
        double[] L = full.lengths;
        int[] codes = full.codes;
        // When the route already fits or maxPts is below 2, no thinning happens and the same
        // object is returned.
        if (L.length <= maxPts || maxPts < 2) return full;

        // points that must live: the route ends and every tag anchor, so a
        // label still sits at the right place after the cut
        boolean[] keep = new boolean[L.length];
        keep[0] = keep[L.length - 1] = true;
        // Codes are point indices here; out-of-range ones mark nothing.
        for (int c : codes) if (c >= 0 && c < L.length) keep[c] = true;
        int kept = 0;
        for (boolean b : keep) if (b) kept++;

        // spend the remaining budget evenly over the gaps that are left
        int toPick = maxPts - kept;
        int free = L.length - kept;
        if (toPick > 0 && free > 0) {
            // With 10 points, maxPts 5 and one anchor at 4, kept is 3, toPick 2, free 7 and step
            // 3.5, so the free points at 1 and 6 are picked, giving indices 0, 1, 4, 6 and 9.
            double step = free / (double) toPick, acc = 0;
            for (int i = 0, seen = 0; i < L.length && toPick > 0; i++) {
                if (keep[i]) continue;
                if (seen++ >= acc) { keep[i] = true; toPick--; acc += step; }
            }
        }

        int m = 0;
        for (boolean b : keep) if (b) m++;
        double[] l2 = new double[m], t2 = new double[m];
        // remap sends each old index to the last kept index at or before it; in the example above
        // both old 4 and old 5 map to 2.
        int[] remap = new int[L.length];
        for (int i = 0, j = 0; i < L.length; i++) {
            if (keep[i]) { l2[j] = full.lengths[i]; t2[j] = full.times[i]; j++; }
            remap[i] = Math.max(0, j - 1);
        }
        int[] c2 = new int[codes.length];
        for (int i = 0; i < codes.length; i++) {
            // Anchors below zero pin to the first point and those past the end to the last, so
            // every label keeps a valid index into the thinned arrays.
            c2[i] = codes[i] < 0 ? 0 : codes[i] >= L.length ? m - 1 : remap[codes[i]];
        }
        NavStep r = new NavStep(l2, t2, c2, full.texts, full.flags);
        r.totalDistance = full.totalDistance;
        r.totalDuration = full.totalDuration;
        return r;
    }
    /**
     * Returns false instead of throwing when any step fails, for example when no clipboard service
     * is returned.
     */
    public static boolean copyToClipboard(Context ctx, String label, String text) {
        try {
            ClipboardManager cb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            cb.setPrimaryClip(ClipData.newPlainText(label, text));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
    public static double scaleForType(double value, CalcStep mode, DataChannel ch) {
        // Ratio multipliers, and subtotals on a channel whose length is 6, are multiplied by 100,
        // so 0.25 becomes 25.
        if (mode == CalcStep.MUL_RATIO || (mode == CalcStep.SUBTOTAL && ch.length == 6))
            return value * 100;
        return value;
    }
    public static int decimalPlaces(double x, CalcStep op, DataChannel ch) {
        // A channel length of 6 is treated as integer and keeps the default of 2; signed channels
        // start at 1.
        boolean isInteger = (ch.length == 6);
        int guess = 2;
        if (isInteger) {
            // integer channels keep the default
        } else if (ch.signed) {
            guess = 1;
        } else {
            // Otherwise the guess follows the magnitude of x times the channel value: 0.05 gives
            // ceil(1.301) = 2, 250 gives 0, and the result is clamped to 0 through 3; the epsilon
            // keeps float error on exact powers of ten from adding a place.
            double mag = Math.abs(x * ch.getValue());
            if (!Double.isNaN(mag) && mag != 0)
                guess = Math.max(0, Math.min(3, (int) Math.ceil(-Math.log10(mag) - 1e-9)));
        }
        // The mode then caps the guess: most modes allow at most 1 place and give integer channels
        // exactly 1, CODE gets 0, and only unlisted modes return the raw guess.
        switch (op) {
            case SUBTOTAL:
                return isInteger ? 1 : Math.min(guess, 1);
            case MUL:
                if (isInteger) return 1;
                return Math.min(guess, 1);
            case MUL_RATIO:
                return 1;
            case ADD_PCT:
            case SUB:
            case ADD:
            case PART:
            case FIXED:
                return isInteger ? 1 : Math.min(guess, 1);
            case CODE:
                return 0;
            default:
                return guess;
        }
    }
    public static String unitLabel(DataChannel ch) {
        String g = ch.group;
        // A channel with no group has no unit.
        if (g == null) return "";
        g = g.trim();
        // {...} selectors and raw bit counts are not units
        if (g.startsWith("{") || "bit".equals(g) || "bits".equals(g)) return "";
        // "deg" in any case becomes the degree sign, which appendUnit joins without a space; any
        // other text is returned trimmed.
        if ("deg".equalsIgnoreCase(g)) return "\u00B0";
        return g;
    }
    public static void showTuningDisclaimer(final Activity activity, String pdAlias) {
        // Returns silently when the activity is closing, a disclaimer is already up, it was
        // accepted before, or the alias is empty or fails signature verification.
        if (activity.isFinishing() || disclaimerShowing) return;
        if (activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("tuningDisclaimer", false))
            return;
        if (pdAlias == null || pdAlias.isEmpty() || !SignatureVerifier.isVerified(activity, pdAlias))
            return;
        // The flag is raised before show so a second call in the meantime returns early; onDismiss
        // and the catch both lower it so a closed or failed dialog cannot block later ones.
        disclaimerShowing = true;
        try {
            new AlertDialog.Builder(activity)
                    .setTitle(TuneUtil.getStringOrFallback(activity, 119))
                    .setMessage(TuneUtil.getStringOrFallback(activity, 120))
                    .setCancelable(false)
                    .setPositiveButton(TuneUtil.getStringOrFallback(activity, 121), new DialogInterface.OnClickListener() {
                        // Acceptance is stored only from this button; the dialog is not
                        // cancelable, so back presses and outside taps cannot close it.
                        public void onClick(DialogInterface dialog, int which) {
                            activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE)
                                    .edit().putBoolean("tuningDisclaimer", true).apply();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            disclaimerShowing = false;
                        }
                    })
                    .show();
        } catch (Throwable t) {
            disclaimerShowing = false;
        }
    }
    public static boolean shareText(Activity act, String subject, String body, String chooserTitle) {
        try {
            Intent it = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, body);
            // When no app can take a plain-text send, returns false without starting the chooser.
            if (it.resolveActivity(act.getPackageManager()) == null) return false;
            act.startActivity(Intent.createChooser(it, chooserTitle));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
    public static boolean shareFiles(Activity act, EmailDraft d) {
        ArrayList<Uri> uris = d.attachments;
        // An empty attachment list returns false; one uri goes out as a single send, several as a
        // multiple send with an array list.
        if (uris.isEmpty()) return false;
        try {
            Intent it = new Intent(uris.size() > 1
                    ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND).setType(d.mimeType);
            if (uris.size() > 1) it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            else                 it.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            if (d.recipients != null) it.putExtra(Intent.EXTRA_EMAIL, d.recipients);
            if (d.subject    != null) it.putExtra(Intent.EXTRA_SUBJECT, d.subject);
            if (d.body       != null) it.putExtra(Intent.EXTRA_TEXT, d.body);
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // the clip data carries every uri along with the read grant
            String stamp = uris.get(0).getLastPathSegment();
            // The clip label is the first uri's last segment when it has a dot after its first
            // character, as in "log.csv"; otherwise it is the subject, or "files" when there is
            // none.
            if (stamp == null || stamp.indexOf('.') < 1) stamp = (d.subject != null) ? d.subject : "files";
            ClipData cd = ClipData.newRawUri(stamp, uris.get(0));
            for (int i = 1; i < uris.size(); i++) cd.addItem(new ClipData.Item(uris.get(i)));
            it.setClipData(cd);
            // The resolvable check runs only when the draft asks for it; otherwise the chooser is
            // started without it.
            if (d.requireResolvable && it.resolveActivity(act.getPackageManager()) == null) return false;
            act.startActivity(Intent.createChooser(it, d.chooserTitle));
            return true;
        } catch (Throwable t) { return false; }
    }
    public static String findFileType(String fn) {
        if (fn == null) return null;
        for (int i = 0; i < dataFileTypes.length; i++) {
            // The whole ".type.json" ending must match, so "x.cons.json" gives "cons" but
            // "xcons.json" gives null.
            if (fn.endsWith("." + dataFileTypes[i] + ".json")) return dataFileTypes[i];
        }
        return null;
    }

    /**
     * Subclasses supply these updates: linking one waiter to the next, recording a waiter's
     * thread, and compare-and-set swaps of a future's listeners, value and waiters, each reporting
     * through its boolean result.
     */
    public abstract void setNext(WaiterNode waiter, WaiterNode next);

    public abstract void setThread(WaiterNode waiter, Thread thread);

    public abstract boolean compareAndSetListeners(FutureState future, PendingCallback expect, PendingCallback update);

    public abstract boolean compareAndSetValue(FutureState future, Object expect, Object update);

    public abstract boolean compareAndSetWaiters(FutureState future, WaiterNode expect, WaiterNode update);
}
