/*
 * Holds shared firmware state and the static helpers for tune editing, dashboard text and ECU link
 * limits. setSignature and reset clear the volatile firmware fields and derive ecuType from the
 * signature text. applyPageInfo then fills page ids, sizes and RAM figures from a parsed
 * EcuConfig, and getters such as getLimit, maxCellCount, getMaxSize and getActiveIds read those
 * fields, using per-type defaults when they are unset. Text lookups load a bundled key/value table
 * once, prefer a LocaleManager string when one exists, and add direction marks for right-to-left
 * locales. Tune import runs applyMsq, which encodes each constant into cloned page bytes through
 * applyConstant; buildMsqXml turns page bytes back into tune XML, and compareExports round-trips
 * one through the other to report differences.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.icu.text.PluralRules;
import android.os.Build;
import android.os.Trace;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import cc.mibevo.dashforge.NavActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TuneUtil {
    public static Method unusedTraceMethod;
    /**
     * Page ids that getActiveIds returns when applyPageInfo left ids null and ecuType is neither 1
     * nor 3.
     */
    public static final int[] defaultIds = {4, 5, 8, 9, 10, 11, 12, 13, 18, 19, 21, 22, 23, 24, 25, 27, 28, 29, 30};
    /**
     * Page ids that getActiveIds returns for ecuType 1 when no configured page list exists.
     */
    public static final int[] altIds = {4, 5, 8, 9, 10, 11, 12};
    /**
     * Set by applyPageInfo only when the config's getCommand is non-empty; setSignature and reset
     * clear it to null.
     */
    public static volatile String firmwareVersion = null;
    /**
     * Mirrors the byte order of the last config given to applyPageInfo (true for little-endian).
     * getLimit, maxCellCount, isEfi and the unknown-firmware tests all branch on it.
     */
    public static volatile boolean hasConfig = false;
    /**
     * ids and sizes are parallel arrays: sizes[i] is the byte size of page id ids[i].
     * applyPageInfo replaces both together, and getSizeForId falls back to 0x400 when either is
     * null.
     */
    public static volatile int[] ids = null;
    public static volatile int[] sizes = null;
    /**
     * Zero until applyPageInfo sees a positive block size in the config; while it is nonzero,
     * getMaxSize returns it ahead of any per-type default.
     */
    public static volatile int blockSize = 0;
    public static volatile String pendingName = null;
    /**
     * Set by applyPageInfo from SyncUtil.isUserPrefixed on the config's profile name;
     * isUnknownAndUnflagged reads it.
     */
    public static volatile boolean hasFlag = false;
    /**
     * Firmware family code: 0 unless setSignature matches one of its tests, which give 1, 2 or 3;
     * applyPageInfo also sets 3 for a config that reports that family.
     */
    public static volatile int ecuType = 0;
    /**
     * maxRam and ramLimit are both copied from the config's blockingFactor by applyPageInfo for
     * type 3 configs. getLimit takes the smaller of the two.
     */
    public static volatile int maxRam = 0;
    public static volatile int ramLimit = 0;
    /**
     * When true, getLimit returns 0x78 for configured firmware other than type 3, whatever the RAM
     * figures say.
     */
    public static volatile boolean isLimited = false;
    public static volatile String firmwareName = null;
    public static volatile boolean isLocked = false;
    /**
     * The trimmed signature from setSignature, or "" after reset. isMs3 and isGeneric call
     * startsWith on it directly, so it is never set to null by the shown code.
     */
    public static volatile String signature = "";
    public static final MultiTask bibliography = new MultiTask(26);
    /**
     * keys and values are filled together by loadText: keys[i] names entry i, and values[i] holds
     * either its text or a map from plural category to text.
     */
    public static String[] keys = null;
    public static Object[] values = null;
    /**
     * Key-to-index map that indexOfKey builds lazily, under the class lock, on its first call.
     */
    public static HashMap keyIndex = null;
    /**
     * traceTagValue and isTagEnabledMethod are cached by isTraceTagEnabled on its first reflective
     * call below API 29.
     */
    public static long traceTagValue = 0;
    public static boolean initialized = false;
    public static Method isTagEnabledMethod = null;

    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte into 0..255, so each byte prints as exactly
            // two lowercase digits; for example, byte -1 prints as "ff".
            builder.append(String.format(Locale.US, "%02x", Integer.valueOf(b & 0xff)));
        }
        return builder.toString();
    }

    /**
     * For each constant that applyMsq wrote, lists the first place where the tune-applied page
     * bytes differ from the ECU pages in map, then appends every recorded error. A bit field is
     * compared as one raw option, and an array cell by cell, with only its first differing cell
     * reported. A missing ECU page, or a field running past the ECU page, gets its own line
     * instead.
     */
    public static ArrayList compareWithEcu(ChannelIndex currentChannelIndex, List packetFields, Map map) {
        ArrayList arrayList = new ArrayList();
        HashMap indexByName2 = indexByName(packetFields);
        Iterator it = currentChannelIndex.entries.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            PacketField pf = (PacketField) indexByName2.get(str);
            // bArr is the page after the tune was applied and bArr2 is the page read from the ECU;
            // both are keyed by the field's page number.
            byte[] bArr = (byte[]) currentChannelIndex.byKey.get(pf.unusedInt);
            byte[] bArr2 = (byte[]) map.get(pf.unusedInt);
            if (bArr2 == null) {
                arrayList.add(Utils.newBuilderPair(str, ": ECU page ").append(pf.unusedInt).append(" wasn't read").toString());
            } else {
                // Array fields cover clampedCount(category) cells and every other unit covers one
                // cell; for example, a 4-cell array of 2-byte cells at offset 10 needs 18 bytes of
                // page.
                int cellCount = "array".equals(pf.unit) ? ConfigValues.clampedCount(pf.category) : 1;
                if (pf.byteOffset + (ConfigValues.sizeOfDataType(pf.encoding) * cellCount) > bArr2.length) {
                    arrayList.add(str + ": runs past the ECU page");
                } else if ("bits".equals(pf.unit)) {
                    // Bit fields compare only the option bits that readRaw extracts, so other bits
                    // sharing the same byte can differ without a report.
                    if (pf.readRaw(bArr) != pf.readRaw(bArr2)) {
                        Locale locale = Locale.US;
                        arrayList.add(str + " p" + pf.unusedInt + "\u00b7" + pf.byteOffset + "  from MSQ=" + pf.readRaw(bArr) + "  ECU=" + pf.readRaw(bArr2));
                    }
                } else {
                    for (int i = 0; i < cellCount; i++) {
                        // Cell i sits at byteOffset plus i times the encoding size; both pages are
                        // read at the same address.
                        long readPackedValue = ConfigValues.readPackedValue(bArr, (ConfigValues.sizeOfDataType(pf.encoding) * i) + pf.byteOffset, pf.encoding);
                        long readPackedValue2 = ConfigValues.readPackedValue(bArr2, (ConfigValues.sizeOfDataType(pf.encoding) * i) + pf.byteOffset, pf.encoding);
                        if (readPackedValue != readPackedValue2) {
                            Locale locale2 = Locale.US;
                            arrayList.add(str + " p" + pf.unusedInt + "\u00b7" + pf.byteOffset + (cellCount > 1 ? Utils.concatIntStrStr(i, " [cell ", "]") : "") + "  from MSQ raw=" + readPackedValue + "  ECU raw=" + readPackedValue2);
                            // Stops at the first differing cell, so a table with many changes adds
                            // one line, not one per cell.
                            break;
                        }
                    }
                }
            }
        }
        // Errors recorded through recordError are stored in orderedNamed, so they come after the
        // value differences in the returned list.
        for (Map.Entry entry : (Set<Map.Entry>) currentChannelIndex.orderedNamed.entrySet()) {
            arrayList.add(((String) entry.getKey()) + ": " + ((String) entry.getValue()));
        }
        return arrayList;
    }

    /**
     * Reports whether app tracing is on. From API 29 the public Trace.isEnabled is used; below
     * that, the hidden isTagEnabled is reached by reflection, and the method and the TRACE_TAG_APP
     * value are cached on first use.
     */
    public static boolean isTraceTagEnabled() {
        if (Build.VERSION.SDK_INT >= 29) {
            return Trace.isEnabled();
        }
        try {
            // The tag value is read before the method is looked up, so a non-null cached method
            // means the tag value is already set.
            if (isTagEnabledMethod == null) {
                traceTagValue = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", Long.TYPE);
            }
            return ((Boolean) isTagEnabledMethod.invoke(null, Long.valueOf(traceTagValue))).booleanValue();
        } catch (Exception e) {
            // An exception thrown inside isTagEnabled is rethrown: unwrapped if it is a
            // RuntimeException, otherwise wrapped once. Any reflection failure only logs and
            // reports tracing as off.
            if (e instanceof InvocationTargetException) {
                Throwable cause = ((InvocationTargetException) e).getCause();
                if (cause instanceof RuntimeException) {
                    throw ((RuntimeException) cause);
                }
                throw new RuntimeException(cause);
            }
            Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
            return false;
        }
    }

    /**
     * Removes the arrow and ellipsis decorations, and the right-to-left and left-to-right marks
     * that wrapBidi inserts, then trims, leaving text fit for comparison or search.
     */
    public static String stripMarkers(String text) {
        return text.replace("▸", "").replace("◂", "").replace("…", "").replace(String.valueOf((char) 8207), "").replace(String.valueOf((char) 8206), "").trim();
    }

    /**
     * Returns the bundled default text for entry i: the string itself or, for a plural entry, its
     * "other" form. An index outside the table throws.
     */
    public static String getRawText(Context context, int i) {
        loadText(context);
        Object obj = values[i];
        if (obj instanceof String) {
            return (String) obj;
        }
        return pluralText(obj, "other");
    }

    /**
     * Converts each raw value through ConfigValues.asDouble with only the field's encoding; the
     * field's scale and offset are not applied here.
     */
    public static double[] toDoubles(PacketField pf, long[] value) {
        double[] out = new double[value.length];
        for (int i = 0; i < value.length; i++) {
            out[i] = ConfigValues.asDouble(pf.encoding, value[i]);
        }
        return out;
    }

    /**
     * Escapes the four characters that would break element text or a double-quoted attribute, and
     * writes '?' for any char above 255 so the output fits the ISO-8859-1 declaration that
     * buildMsqXml writes. Null becomes an empty string.
     */
    public static String xmlEscape(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c < 256 ? c : '?');
            }
        }
        return sb.toString();
    }

    // Modes: 1-4 temperature scales, 5-6 pressure units, 7 lambda via the stoich ratio.
    public static double convertUnits(int i, double d, double d2) {
        // Each mode turns a value as written in the tune into the unit the field's scale expects;
        // for example, mode 1 turns 100 into 212 and mode 3 turns 212 back into 100. Modes 2 and 4
        // scale differences only, without the 32 offset.
        switch (i) {
            case 1: return (d * 1.8d) + 32.0d;
            case 2: return d * 1.8d;
            case 3: return (d - 32.0d) / 1.8d;
            case 4: return d / 1.8d;
            case 5: return d * 0.1450377d;
            case 6: return d / 0.1450377d;
            case 7:
                // Mode 7 multiplies lambda by the stoich ratio, so 1.0 with a ratio of 14.7 gives
                // 14.7. A missing or non-positive ratio yields NaN, which encodeValues turns into
                // a failed encoding.
                return d2 > 0.0d ? d * d2 : Double.NaN;
            default: return d;
        }
    }

    /**
     * Formats entry i with args. The LocaleManager string is looked up only while
     * LocaleManager.ready is false; otherwise, or when that lookup finds nothing or the pattern
     * throws on these args, the bundled default is formatted. Unlike formatText, no direction
     * marks are added.
     */
    public static String formatLocalized(NavActivity activity, int i, Object... args) {
        String str = LocaleManager.ready ? null : getStringOrNull(activity, i);

        if (str != null) {
            try {
                return String.format(Locale.US, str, args);
            } catch (RuntimeException e) {
            }
        }

        return String.format(Locale.US, getRawText(activity, i), args);
    }

    /**
     * Picks the plural form for count i2 from the LocaleManager table when one is loaded, formats
     * it and adds direction marks. Otherwise, or when formatting throws, it falls back to the
     * bundled entry using only a "one"/"other" split.
     */
    public static String formatPlural(Context context, int i, int i2, Object... args) {
        Map pluralMap = LocaleManager.loadStrings(context);
        if (pluralMap != null) {
            loadText(context);
            Object obj = pluralMap.get(keys[i]);

            String category;
            // PluralRules needs API 24; before that, or if it throws, only a count of exactly 1
            // selects "one". A locale category such as "few" that the entry lacks falls back to
            // "other" inside pluralText.
            if (Build.VERSION.SDK_INT >= 24) {
                try {
                    category = PluralRules.forLocale(LocaleManager.currentLocale).select(i2);
                } catch (Throwable t) {
                    category = i2 == 1 ? "one" : "other";
                }
            } else {
                category = i2 == 1 ? "one" : "other";
            }

            String pluralString = pluralText(obj, category);
            if (pluralString != null) {
                try {
                    String formatted = String.format(Locale.US, pluralString, args);
                    return wrapBidi(pluralString, formatted);
                } catch (RuntimeException e) {
                }
            }
        }

        loadText(context);
        Object defaultObj = values[i];
        // The fallback chooses "one" only for exactly 1. When the entry has no usable form, an
        // empty pattern is formatted and the result is "".
        String defaultPluralString = pluralText(defaultObj, i2 == 1 ? "one" : "other");
        return String.format(Locale.US, defaultPluralString != null ? defaultPluralString : "", args);
    }

    /** The notice the dash shows for a newly seen firmware: why tuning writes are refused for it, or "" when they aren't. */
    public static String dashNotice(Context context) {
        // The status is checked for the signature from getSignatureForDisplay, which falls back to
        // the saved signature when no link is connected.
        CarVerificationStatus status = DashForgeUtils.checkLinkAccess(context, getSignatureForDisplay(context), TuneMode.TUNE);
        return status == CarVerificationStatus.NO_LINK ? "" : DashForgeUtils.getWriteBlockText(context, status, TuneMode.TUNE);
    }

    /**
     * Prefers the LocaleManager string, passed through wrapBidi, over the bundled text; the
     * bundled text is returned without direction marks.
     */
    public static String getStringOrFallback(Context context, int i) {
        String str = getStringOrNull(context, i);
        return str != null ? wrapBidi(str, str) : getRawText(context, i);
    }

    /**
     * get, text, getString, string and localized are interchangeable entry points that each
     * delegate to getStringOrFallback.
     */
    public static String get(Context context, int i) {
        return getStringOrFallback(context, i);
    }

    public static String text(Context context, int i) {
        return getStringOrFallback(context, i);
    }

    public static String getString(Context context, int i) {
        return getStringOrFallback(context, i);
    }

    public static String string(Context context, int i) {
        return getStringOrFallback(context, i);
    }

    public static String localized(Context context, int i) {
        return getStringOrFallback(context, i);
    }

    /**
     * localizedFormat and format both delegate to formatText, and plural delegates to
     * formatPlural, under names other callers use.
     */
    public static String localizedFormat(Context context, int i, Object... args) {
        return formatText(context, i, args);
    }

    public static String format(Context context, int i, Object... args) {
        return formatText(context, i, args);
    }

    public static String plural(Context context, int i, int i2, Object... args) {
        return formatPlural(context, i, i2, args);
    }

    /**
     * Returns the LocaleManager string for entry i, or null when no table is loaded, the key is
     * absent, or the entry is a plural map. loadText runs first so that keys[i] exists for the
     * lookup.
     */
    public static String getStringOrNull(Context context, int i) {
        Map pluralMap = LocaleManager.loadStrings(context);
        if (pluralMap != null) {
            loadText(context);
            Object obj = pluralMap.get(keys[i]);
            if (obj instanceof String) {
                return (String) obj;
            }
        }
        return null;
    }

    /**
     * Finds the entry index for a key through a map built on the first call. With duplicate keys
     * the later index wins, so every empty key padded by loadText maps to the last padded slot. An
     * unknown key gives -1.
     */
    public static int indexOfKey(Context context, String str) {
        loadText(context);
        // loadText is a static synchronized method, so this block and loading take the same
        // TuneUtil.class lock, and the map is built only once.
        synchronized (TuneUtil.class) {
            if (keyIndex == null) {
                HashMap tempMap = new HashMap();
                for (int j = 0; j < keys.length; j++) {
                    tempMap.put(keys[j], Integer.valueOf(j));
                }
                keyIndex = tempMap;
            }
            Integer num = (Integer) keyIndex.get(str);
            return num == null ? -1 : num.intValue();
        }
    }

    /**
     * Two definitions share an address when page, byte offset, encoding and cell count all match;
     * names and scaling are ignored, and null on either side gives false.
     */
    public static boolean sameAddress(PacketField def1, PacketField def2) {
        if (def1 == null || def2 == null || def1.unusedInt != def2.unusedInt || def1.byteOffset != def2.byteOffset || def1.encoding != def2.encoding || cellCount(def1) != cellCount(def2)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Formats entry i: the localized pattern is tried first, and any formatting exception, such as
     * a %d meeting a string argument, drops to the bundled pattern. Locale.US keeps decimal points
     * and digits fixed whatever the user's locale.
     */
    public static String formatText(Context context, int i, Object... args) {
        String str = getStringOrNull(context, i);

        if (str != null) {
            try {
                String formatted = String.format(Locale.US, str, args);
                return wrapBidi(str, formatted);
            } catch (RuntimeException e) {
            }
        }

        return String.format(Locale.US, getRawText(context, i), args);
    }

    /**
     * Loads text/en.txt into exactly 3899 slots. The method is synchronized and guarded by values
     * being null, so only the first call reads the asset and later calls return at once.
     */
    public static synchronized void loadText(Context context) {
        if (values == null) {
            String[] keyArr = new String[3899];
            Object[] dataArr = new Object[3899];
            try {
                // Each line holds a key, a type column and a value separated by tabs. Only the
                // type column's first char is read, and lines past slot 3899 are ignored.
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("text/en.txt"), "UTF-8"), 16384);
                int idx = 0;
                try {
                    while (idx < 3899) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        // A line without two tabs throws on the substring; the catch below then
                        // logs the error and keeps the entries read so far, and the finally block
                        // still closes the reader.
                        int tab1 = line.indexOf('\t');
                        int tab2 = line.indexOf('\t', tab1 + 1);
                        keyArr[idx] = line.substring(0, tab1);
                        String valStr = line.substring(tab2 + 1);
                        Object val;
                        // a 'p' in the type column marks a plural entry: category=text pairs split by \u001f
                        if (line.charAt(tab1 + 1) == 'p') {
                            HashMap<String, Object> pluralMap = new HashMap<>();
                            for (String pair : valStr.split("\u001f")) {
                                int eq = pair.indexOf('=');
                                // Each pair splits at its first '=', so the text itself may
                                // contain '='. A pair without any '=' throws and ends the load at
                                // that line.
                                pluralMap.put(pair.substring(0, eq), unescape(pair.substring(eq + 1)));
                            }
                            val = pluralMap;
                        } else {
                            val = unescape(valStr);
                        }
                        dataArr[idx] = val;
                        idx++;
                    }
                } finally {
                    reader.close();
                }
            } catch (Exception e) {
                DiagnosticLog.log("TEXT", "text/en.txt unreadable: " + e);
            }
            // Unread slots become empty text so getRawText never meets null. A key is padded only
            // where its value was missing, which covers every slot after a short or failed read.
            for (int i = 0; i < 3899; i++) {
                if (dataArr[i] == null) {
                    dataArr[i] = "";
                    if (keyArr[i] == null) {
                        keyArr[i] = "";
                    }
                }
            }
            // keys is published before values, and values being non-null is the condition later
            // calls test, so readers never see values without keys.
            keys = keyArr;
            values = dataArr;
        }
    }

    /**
     * Undoes backslash escapes: a backslash before n or t gives a newline or tab, a backslash
     * before any other char gives that char, and a lone trailing backslash is kept. A string with
     * no backslash is returned as the same instance.
     */
    public static String unescape(String s) {
        if (s.indexOf('\\') < 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(i + 1);
                sb.append(next == 'n' ? '\n' : (next == 't' ? '\t' : next));
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Later fields with the same name replace earlier ones in the map, so lookups see the last
     * definition of a name.
     */
    public static HashMap indexByName(List packetFields) {
        HashMap<String, PacketField> map = new HashMap<>();
        Iterator it = packetFields.iterator();

        while (it.hasNext()) {
            PacketField pf = (PacketField) it.next();
            map.put(pf.name, pf);
        }
        return map;
    }

    /**
     * Array fields hold clampedCount(category) cells; scalars and bit fields hold one.
     */
    public static int cellCount(PacketField def) {
        return "array".equals(def.unit) ? ConfigValues.clampedCount(def.category) : 1;
    }

    /**
     * Resolves pc variable str to a numeric choice index: the position of its current text among
     * the choices in optionMap2, else the number stored under "=" + str. The result is NaN when
     * there is no "=" entry, the number won't parse, or the number falls outside the choices.
     */
    public static double findOptionValue(String str, Map optionMap1, Map optionMap2) {
        if (optionMap2 == null) {
            return Double.NaN;
        } else {
            String[] optionValues = (String[]) optionMap2.get("=" + str);
            if (optionValues == null) {
                return Double.NaN;
            } else {
                String[] choices = (String[]) optionMap2.get(str);
                String currentOption = optionMap1 != null ? (String) optionMap1.get(str) : null;
                int originalCode;
                // For example, choices {"Off","On"} with current value "On" return 1 without
                // reading the stored number.
                if (currentOption != null && choices != null) {
                    for (int i = 0; i < choices.length; i++) {
                        if (currentOption.equals(choices[i])) {
                            return (double) i;
                        }
                    }
                }

                try {
                    // Only the first element of the "=" entry is parsed; an empty array makes the
                    // parse fail, which gives NaN.
                    originalCode = Integer.parseInt(optionValues.length > 0 ? optionValues[0] : "");
                } catch (NumberFormatException e) {
                    return Double.NaN;
                }

                // With no choices list, any parsed number is accepted, including a negative one.
                return choices != null && (originalCode < 0 || originalCode >= choices.length) ? Double.NaN : (double) originalCode;
            }
        }
    }

    /**
     * Keeps, in sorted key order, each pc variable whose value in map is one of its listed
     * choices. Unlisted variables and values not among the choices are dropped, and a null map
     * gives an empty result.
     */
    public static LinkedHashMap keepMatchingOptions(Map map, Map optionMap) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (map != null) {
            ArrayList optionKeys = sortedOptionKeys(optionMap);
            Iterator it = optionKeys.iterator();

            while (it.hasNext()) {
                String key = (String) it.next();
                String currentOption = (String) map.get(key);
                String[] choices = (String[]) optionMap.get(key);
                if (currentOption != null && choices != null) {
                    for (String choice : choices) {
                        if (currentOption.equals(choice)) {
                            result.put(key, currentOption);
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Three-way result: TRUE for a null or blank expression; null when there is no context, or the
     * expression fails to parse, throws, or evaluates to NaN; otherwise whether the value is
     * non-zero, so 0.5 counts as true.
     */
    public static Boolean evaluateCondition(String expression, ValueSource context) {
        if (expression != null && !expression.trim().isEmpty()) {
            if (context != null) {
                try {
                    Expression parsed = Expression.parse(expression);
                    if (parsed != null) {
                        double value = parsed.evalNumber(context);
                        if (!Double.isNaN(value)) {
                            return value != 0.0;
                        }
                    }
                } catch (Throwable e) {
                }
            }
            return null;
        }
        return Boolean.TRUE;
    }

    /**
     * A positive field tolerance is used directly as the ratio. Otherwise an optional field reads
     * the tune's stoich constant, unless that constant is itself saved in Lambda units; a
     * non-positive reading, and every other case, gives NaN.
     */
    public static double getStoich(PacketField def, SettingsProfile settings) {
        if (def.tolerance > 0.0d) {
            return def.tolerance;
        } else {
            if (def.optional && settings != null && settings.constants.containsKey("stoich")) {
                String units = (String) settings.constantUnits.get("stoich");
                if (units == null || !units.trim().equalsIgnoreCase("Lambda")) {
                    double stoich = settings.getDouble("stoich");
                    return stoich > 0 ? stoich : Double.NaN;
                }
            }
            return Double.NaN;
        }
    }

    /**
     * Converts each tune value to a raw field value. It returns null if any cell converts to NaN
     * or infinity or its raw form doesn't fit the encoding, so callers treat one bad cell as
     * failure of the whole set.
     */
    public static long[] encodeValues(PacketField def, double[] input, int flag, double factor1, double factor2, double stoich, boolean flag2) {
        long[] result = new long[input.length];
        for (int i = 0; i < input.length; i++) {
            double multVal;
            // In linear mode the field's own reservedY/reservedZ pair replaces scale and offset,
            // and no unit conversion runs.
            if (usesLinearScale(def, flag, flag2)) {
                multVal = input[i] / def.reservedY - def.reservedZ;
            } else {
                double val = convertUnits(flag, input[i], stoich);
                if (Double.isNaN(val) || Double.isInfinite(val)) return null;

                // offsetFirst selects the order of operations. With scale 0.1 and offset 40, a
                // value of 50 gives 50/0.1-40=460 when offsetFirst is 1 and (50-40)/0.1=100
                // otherwise.
                multVal = def.offsetFirst == 1 ? (val / factor1) - factor2 : (val - factor2) / factor1;

            }
            long encoded = def.toRaw(multVal);
            if (!ConfigValues.fitsDataType(def.encoding, encoded)) {
                return null;
            }
            result[i] = encoded;
        }
        return result;
    }

    /**
     * Linear scaling applies only to modes 1 and 2, only with a positive reservedY, and only when
     * flag2 is set; applyConstant passes the new-firmware test there, and buildMsqXml passes true.
     */
    public static boolean usesLinearScale(PacketField def, int flag, boolean flag2) {
        return flag2 && def.reservedY > 0.0d && (flag == 1 || flag == 2);
    }

    /**
     * True when an entry of the series shares page, offset, encoding and cell count with def; a
     * null def gives false.
     */
    public static boolean containsConstant(SeriesState state, PacketField def) {
        if (def != null) {
            Iterator it = state.series.iterator();
            while (it.hasNext()) {
                if (sameAddress((PacketField) it.next(), def)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a capacity of at least minCapacity: the old one when it suffices, else 1.5 times
     * plus one, or, if that is still short, the smallest power of two that reaches minCapacity.
     * For example, old 10 and min 30 give 16, which is short; highestOneBit(29) is 16, so the
     * result is 32.
     */
    public static int grownCapacity(int oldCapacity, int minCapacity) {
        if (minCapacity >= 0) {
            if (minCapacity <= oldCapacity) {
                return oldCapacity;
            }
            int newCapacity = oldCapacity + (oldCapacity >> 1) + 1;
            if (newCapacity < minCapacity) {
                int highestOneBit = Integer.highestOneBit(minCapacity - 1);
                newCapacity = highestOneBit + highestOneBit;
            }
            // A negative result means the growth overflowed int, so the capacity is capped at
            // Integer.MAX_VALUE.
            return newCapacity < 0 ? Integer.MAX_VALUE : newCapacity;
        }
        // A negative request is reported through DatabaseMapper.fail; the 0 after it is reached
        // only if that call returns.
        DatabaseMapper.fail("cannot store more than Integer.MAX_VALUE elements");
        return 0;
    }

    /**
     * Removes double quotes, then repeatedly drops a final dot and trims, so "Auto. . ." becomes
     * "Auto".
     */
    public static String stripTrailingDots(String str) {
        String trimmed = str.replace("\"", "").trim();
        while (trimmed.endsWith(".")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1).trim();
        }
        return trimmed;
    }

    // Returns the option index, -1 when unknown, -2 when the name isn't defined, -3 when it is ambiguous.
    public static int findOptionIndex(PacketField def, String str) {
        // Makes three passes, each looser than the last: an exact match after trimming, then a
        // case-insensitive match, then a case-insensitive match with quotes and trailing dots
        // stripped on both sides. Labels beginning with "$", null labels and indices above mask()
        // are never matched.
        if (str != null) {
            String trimmed = str.trim();
            int foundIdx;
            int matchCount;

            for (int i = 0; i < 3; i++) {
                String str2;
                if (i == 2) {
                    str2 = stripTrailingDots(trimmed);
                } else {
                    str2 = trimmed;
                }

                matchCount = -1;
                // foundIdx counts this pass's matches, and matchCount holds the first matching
                // index, or -1 when none matched.
                foundIdx = 0;
                int optionIdx = 0;

                while (def.enumLabels != null && optionIdx < def.enumLabels.length && optionIdx <= def.mask()) {
                    String opt = def.enumLabels[optionIdx];
                    if (opt != null && !opt.startsWith("$")) {
                        String optClean;
                        if (i == 2) {
                            optClean = stripTrailingDots(opt);
                        } else {
                            optClean = opt.trim();
                        }

                        if (i == 0 ? optClean.equals(str2) : optClean.equalsIgnoreCase(str2)) {
                            foundIdx++;
                            if (matchCount < 0) {
                                matchCount = optionIdx;
                            }
                        }
                    }
                    optionIdx++;
                }
                // Two labels matching in the same pass make the name ambiguous, so looser passes
                // are not tried; for example, "on" matching both "On" and "ON" in the second pass
                // gives -3.
                if (foundIdx > 1) return -3;
                if (matchCount >= 0) return matchCount;
            }

            // A name that matches no label may be a plain index of up to six digits, accepted only
            // within mask(); for example, "3" on a field whose mask is 7 returns 3, while "9"
            // falls through.
            boolean digitsOnly = false;
            if (trimmed != null && !trimmed.isEmpty() && trimmed.length() <= 6) {
                int i = 0;
                digitsOnly = true;
                while (i < trimmed.length()) {
                    if (!Character.isDigit(trimmed.charAt(i))) {
                        digitsOnly = false;
                        break;
                    }
                    i++;
                }
            }

            if (digitsOnly) {
                foundIdx = Integer.parseInt(trimmed);
                if (foundIdx >= 0 && foundIdx <= def.mask()) return foundIdx;
            }

            // reserved decides whether an unmatched name is reported as undefined (-2) or unknown
            // (-1); null input also gives -1.
            if (def.reserved) {
                return -2;
            }
        }
        return -1;
    }

    /**
     * True only when the field has a tolerance, the tune's settings mention LAMBDA as a key or a
     * value, and this constant's unit in the tune is Lambda.
     */
    public static boolean isLambdaConstant(PacketField def, SettingsProfile settings) {
        if (settings != null && def.hasTolerance() && hasLambdaUnits(settings.settings)) {
            String s1 = (String) settings.constantUnits.get(def.name);
            if (s1 != null && s1.trim().equalsIgnoreCase("Lambda")) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasLambdaUnits(Map settings) {
        return settings != null && (settings.containsKey("LAMBDA") || settings.containsValue("LAMBDA"));
    }

    /**
     * Reads a dotted version after one of two author prefixes and reports versions below 3.99.59
     * as old. Other authors, and versions with non-numeric parts, count as not old. Missing parts
     * count as 0, so "3.99" is read as 3.99.0 and is old.
     */
    public static boolean isOldFirmware(SettingsProfile settings) {
        if (settings == null || settings.author == null) return false;
        String author = settings.author.trim();
        String version = null;
        if (author.startsWith("DashForge ")) version = author.substring(10);
        else if (author.startsWith("MS3 Dash ")) version = author.substring(9);
        if (version == null) return false;

        String[] parts = version.trim().split("\\.");
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            int build = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
            return major < 3 || (major == 3 && (minor < 99 || (minor == 99 && build < 59)));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * On old firmware, a difference field with positive reservedY that was saved in mode 1 is
     * treated as mode 2, the scaling without offset; every other case keeps its code.
     */
    public static int adjustUnitMode(PacketField field, int originalCode, boolean newFirmware) {
        if (!newFirmware && field.reservedY > 0 && originalCode == 1 && field.isDifference()) {
            return 2;
        } else {
            return originalCode;
        }
    }

    public static boolean sameBytesAs(CellGrid grid, CellGrid other) {
        PacketField otherSource = other.source;
        if (other.tiled && other.rowMajor) {
            int count = grid.count();
            PacketField source = grid.source;
            if (count == 1) {
                int encoding = source.encoding;
                int otherEncoding = otherSource.encoding;
                if (encoding == otherEncoding) {
                    int length = grid.tiled && !grid.rowMajor ? grid.cols : grid.rows;
                    int otherRows = other.rows;
                    if (length == otherRows) {
                        int rowBytes = ConfigValues.sizeOfDataType(otherEncoding) * otherRows;
                        int distance = source.byteOffset - otherSource.byteOffset;
                        if (source.unusedInt == otherSource.unusedInt && distance >= 0 && distance % rowBytes == 0 && distance / rowBytes < other.cols) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static void addMatchingKey(RecordIndex recordIndex, SeriesState state, ArrayList candidates, HashSet seenAddresses, String label, String fieldName, int expectedCount) {
        PacketField field = recordIndex.find(fieldName);
        // Adds fieldName when it exists, has expectedCount cells, is not already in the series,
        // and has the primary axis's kind. seenAddresses.add both tests and records page:offset,
        // so a second name for the same address is not offered.
        if (field != null && cellCount(field) == expectedCount && !containsConstant(state, field) && field.kind == state.primaryAxis.kind && seenAddresses.add(field.unusedInt + ":" + field.byteOffset)) {
            candidates.add(new PendingMatch(fieldName, label));
        }
    }

    /**
     * Guesses the conversion mode from the field and its unit label: 7 for lambda, 1-4 for
     * temperature fields (kind 1), and 0 otherwise. A label of C or F, once degree signs and "deg"
     * are removed, overrides the tune's global CELSIUS setting.
     */
    public static int inferUnitCode(PacketField field, Map settings, String jumpLabel) {
        if (field.hasTolerance() && hasLambdaUnits(settings) && jumpLabel != null && jumpLabel.trim().equalsIgnoreCase("Lambda")) {
            return 7;
        } else if (field.kind == 1) {
            Boolean diff = null;
            if (jumpLabel != null) {
                String u = jumpLabel.replace("\u00b0", "").replace("deg", "").trim();
                if (u.equalsIgnoreCase("C")) {
                    diff = Boolean.TRUE;
                } else if (u.equalsIgnoreCase("F")) {
                    diff = Boolean.FALSE;
                }
            }

            boolean celsius = diff != null ? diff.booleanValue() : settings != null && (settings.containsKey("CELSIUS") || settings.containsValue("CELSIUS"));

            // reservedFlag2 marks a field whose stored unit is Celsius, so a mode is needed only
            // when the tune's unit differs. For example, a Celsius tune with a Fahrenheit field
            // gives 1, or 2 for a difference field without reservedY, while matching units give 0.
            if (celsius && !field.reservedFlag2) {
                return (field.isDifference() && !(field.reservedY > 0)) ? 2 : 1;
            } else if (!celsius && field.reservedFlag2) {
                return field.isDifference() ? 4 : 3;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Takes the text after the first space, with any bracket suffix removed, and splits it on
     * dots. It needs at least six parts, a non-empty second-to-last part, a last part of four or
     * more digits, and three parts of up to four digits before those two; the last two parts are
     * then returned. For example, "abc 1.2.3.4.name.12345" gives "name.12345".
     */
    public static String extractVersionTag(String str) {
        if (str == null) return null;
        String stripped = stripBracket(str);
        int space = stripped.indexOf(' ');
        if (space <= 0) return null;

        String[] parts = stripped.substring(space + 1).split("\\.");
        if (parts.length < 6) return null;

        String last = parts[parts.length - 1];
        String secondLast = parts[parts.length - 2];
        if (secondLast.isEmpty() || !last.matches("\\d{4,}")) return null;

        for (int i = parts.length - 5; i <= parts.length - 3; i++) {
            if (!parts[i].matches("\\d{1,4}")) return null;
        }

        return secondLast + "." + last;
    }

    public static String stripBracket(String s) {
        if (s == null) return "";
        // Cuts at the first '[' only when it is not the first char, then trims; null gives "".
        int bracket = s.indexOf('[');
        return (bracket > 0 ? s.substring(0, bracket) : s).trim();
    }

    public static boolean matchesSignature(String a, String b) { return sameSignature(a, b); }

    /**
     * The build's file name in a dated signature, such as "proteus_f7.3796875014" in
     * "rusEFI 2023.05.07.proteus_f7.3796875014"; null when the signature carries no date.
     */
    public static String findIniName(String signature) {
        // Only the first match counts, and the captured name runs up to the next whitespace.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d{4}\\.\\d{2}\\.\\d{2}\\.(\\S+)").matcher(signature);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Two signatures match when they are equal after removing bracket suffixes, or when both yield
     * the same non-null version tag from extractVersionTag, so signatures that differ only before
     * that tag still match.
     */
    public static boolean sameSignature(String a, String b) {
        if (a == null || b == null) return false;
        String strippedA = stripBracket(a);
        String strippedB = stripBracket(b);
        if (strippedA.equals(strippedB)) return true;
        String versionA = extractVersionTag(a);
        String versionB = extractVersionTag(b);
        return versionA != null && versionA.equals(versionB);
    }

    /**
     * True only for a non-empty array whose decoded values are all finite and strictly increasing;
     * an equal pair of neighbours such as 10, 10 fails.
     */
    public static boolean valuesInOrder(PacketField field, long[] values) {
        for (int i = 0; i < values.length; i++) {
            if (!isFinite(ConfigValues.asDouble(field.encoding, values[i]))) {
                return false;
            }
        }
        for (int i = 1; i < values.length; i++) {
            double current = ConfigValues.asDouble(field.encoding, values[i]);
            if (!(current > ConfigValues.asDouble(field.encoding, values[i - 1]))) {
                return false;
            }
        }
        return values.length > 0;
    }

    /**
     * Builds the write list for a series: one delta for each free top-level layer whose old and
     * new values differ, sorted by EntryComparator(12), then the primary axis delta last. Every
     * byte each delta touches is then recorded per page, and a byte claimed twice raises an
     * illegal-state error instead of returning the list.
     */
    public static ArrayList buildCellDeltas(SeriesState state, long[] lArr, long[] lArr2, ArrayList arrayList, List list) {
        ArrayList layers = state.layers;
        ArrayList deltasList = new ArrayList();
        for (int i = 0; i < layers.size(); i++) {
            CellGrid cell = (CellGrid) layers.get(i);
            // arrayList holds the old values and list the new values, indexed like layers; layers
            // that have a parent, or that miss either array, are skipped.
            if (cell.isFree() && cell.parent == null && arrayList.get(i) != null && list.get(i) != null) {
                CellDelta cellDelta = diffCells(cell.source, (long[]) arrayList.get(i), (long[]) list.get(i));
                if (cellDelta != null) {
                    deltasList.add(cellDelta);
                }
            }
        }
        Collections.sort(deltasList, new EntryComparator(12));
        CellDelta seriesCellDelta = diffCells(state.primaryAxis, lArr, lArr2);
        if (seriesCellDelta != null) {
            deltasList.add(seriesCellDelta);
        }
        HashMap byteIndicesMap = new HashMap();
        Iterator it = deltasList.iterator();
        while (it.hasNext()) {
            CellDelta delta = (CellDelta) it.next();
            PacketField cellDef = delta.field;
            Set<Integer> indicesSet = (Set<Integer>) byteIndicesMap.get(cellDef.unusedInt);
            if (indicesSet == null) {
                indicesSet = new HashSet<>();
                byteIndicesMap.put(cellDef.unusedInt, indicesSet);
            }
            int step = ConfigValues.sizeOfDataType(cellDef.encoding);
            for (int idx : delta.indices) {
                for (int b = 0; b < step; b++) {
                    // With a 2-byte encoding at offset 40, cell idx covers bytes 40+2*idx and
                    // 41+2*idx; add returning false means another delta already writes that byte.
                    if (!indicesSet.add(idx * step + cellDef.byteOffset + b)) {
                        DatabaseMapper.throwIllegalState(Utils.appendTwoTo(new StringBuilder(), cellDef.name, " writes a byte another step writes"));
                        return null;
                    }
                }
            }
        }
        return deltasList;
    }

    /**
     * Compares up to the shorter length and returns the indices and new values of the cells that
     * differ, or null when none differ; extra cells in either array are ignored.
     */
    public static CellDelta diffCells(PacketField pf, long[] lArr, long[] lArr2) {
        int min = Math.min(lArr.length, lArr2.length);
        int diffCount = 0;
        for (int i = 0; i < min; i++) {
            if (lArr[i] != lArr2[i]) {
                diffCount++;
            }
        }
        if (diffCount == 0) return null;
        int[] diffIndices = new int[diffCount];
        long[] diffValues = new long[diffCount];
        int k = 0;
        for (int i = 0; i < min; i++) {
            long oldVal = lArr[i];
            long newVal = lArr2[i];
            if (oldVal != newVal) {
                diffIndices[k] = i;
                diffValues[k] = newVal;
                k++;
            }
        }
        return new CellDelta(pf, diffIndices, diffValues);
    }

    /**
     * Writes one tune constant into its page in channelIndex.byKey and records the outcome. On
     * success the name goes to entries and its raw values to byUnit; skips go to namedEntries as
     * notes, and failures go through recordError. Bit fields splice the chosen option into the
     * packed word; numeric fields pick a unit conversion mode, encode, copy the bytes, and list
     * out-of-range values in pendingList.
     */
    public static void applyConstant(PacketField field, SettingsProfile settings, ChannelIndex channelIndex, Map savedModesMap, Map pages, BaselineTable callback) {
        HashMap byKey = channelIndex.byKey;
        ArrayList pendingList = channelIndex.pendingList;
        HashMap byUnit = channelIndex.byUnit;
        ArrayList entries = channelIndex.entries;
        Map namedEntries = channelIndex.namedEntries;

        byte[] pageData = (byte[]) byKey.get(field.unusedInt);
        int cellCount = "array".equals(field.unit) ? ConfigValues.clampedCount(field.category) : 1;

        // No page in byKey means a saved tune cannot hold this field, so it gets a note rather
        // than an error.
        if (pageData == null) {
            namedEntries.put(field.name, "on a page a saved tune doesn't hold (RAM-only)");
        } else if (field.byteOffset >= 0 && field.byteOffset + (ConfigValues.sizeOfDataType(field.encoding) * cellCount) <= pageData.length) {
            if ("bits".equals(field.unit)) {
                String jumpLabel = settings.getString(field.name);
                int bitIndex = findOptionIndex(field, jumpLabel);
                if (bitIndex == -2) {
                    namedEntries.put(field.name, "option \"" + jumpLabel + "\" isn't named in the firmware definition");
                    return;
                } else if (bitIndex == -3) {
                    namedEntries.put(field.name, "option name \"" + jumpLabel + "\" is used for more than one choice");
                    return;
                } else if (bitIndex >= 0 && bitIndex <= field.mask()) {
                    long encodedVal = ConfigValues.readPackedValue(pageData, field.byteOffset, field.encoding);
                    long mask = field.mask();
                    int shift = field.bitShift;
                    long option = bitIndex;
                    // Clears the field's bits, then ORs in the option. With mask 3, shift 4, an
                    // old byte of 0xFF and option 1, the result is (0xFF & ~0x30) | 0x10 = 0xDF.
                    long encoded = (encodedVal & ~(mask << shift)) | ((mask & option) << shift);
                    System.arraycopy(field.toBytes(encoded), 0, pageData, field.byteOffset, ConfigValues.sizeOfDataType(field.encoding));
                    entries.add(field.name);
                    byUnit.put(field.name, new long[]{option});
                    return;
                } else {
                    // An index that is neither a name error nor within the mask counts as an
                    // unknown option; the label the tune used travels with the error.
                    recordError(channelIndex, field.name, Utils.concat3Strings("unknown option \"", jumpLabel, "\""), 1516, jumpLabel);
                    return;
                }
            } else {
                double scale;
                double offset;
                double[] values;
                if ("array".equals(field.unit)) {
                    values = settings.getDoubles(field.name);
                    // An array must supply exactly cellCount values; the count found and the count
                    // expected travel with the error.
                    if (values == null || values.length != cellCount) {
                        recordError(channelIndex, field.name, new StringBuilder().append(values == null ? 0 : values.length).append(" values, expected ").append(cellCount).toString(), 1517, values == null ? 0 : values.length, cellCount);
                        return;
                    }
                } else {
                    double singleValue = settings.getDouble(field.name);
                    HashMap constants = settings.constants;
                    if (Double.isNaN(singleValue)) {
                        String rawStr = (String) constants.get(field.name);
                        String truncated = "";
                        if (rawStr != null) {
                            truncated = rawStr.trim();
                            // The raw text quoted in the error is cut to 24 chars plus an
                            // ellipsis.
                            if (truncated.length() > 24) {
                                truncated = truncated.substring(0, 24) + "…";
                            }
                        }
                        recordError(channelIndex, field.name, "not a number: " + truncated, 1518, truncated);
                        return;
                    }
                    values = new double[]{singleValue};
                }

                // With a callback, scale and offset come from formulas evaluated against the pages
                // and choices so far; without one, the field's fixed pair is used.
                scale = callback != null ? field.evaluateScale(callback) : field.scale;
                offset = callback != null ? field.evaluateOffset(callback) : field.offset;

                // A NaN scale or offset, or a zero scale, cannot be used for encoding, so the
                // field is skipped with a note.
                if (!Double.isNaN(scale) && !Double.isNaN(offset) && scale != 0.0d) {
                    double stoich = getStoich(field, settings);
                    boolean newFirmware = !isOldFirmware(settings);
                    int unitCode;
                    long[] chosenArr = null;

                    // Without saved modes but with plain pages, the mode is found by trying each
                    // candidate and keeping those whose encoding reproduces the bytes already on
                    // the plain page; this happens only for converted kinds and lambda fields.
                    if (savedModesMap == null && pages != null && (field.kind != 0 || isLambdaConstant(field, settings))) {
                        // find which unit conversion reproduces the values already stored on the page
                        long[] savedValues = null;
                        byte[] plainPageData = (byte[]) pages.get(field.unusedInt);

                        if (plainPageData != null && field.byteOffset + (ConfigValues.sizeOfDataType(field.encoding) * cellCount) <= plainPageData.length) {
                            savedValues = new long[cellCount];
                            for (int idx = 0; idx < cellCount; idx++) {
                                savedValues[idx] = ConfigValues.readPackedValue(plainPageData, (ConfigValues.sizeOfDataType(field.encoding) * idx) + field.byteOffset, field.encoding);
                            }
                        }

                        int inferredMode = inferUnitCode(field, settings.settings, (String) settings.constantUnits.get(field.name));
                        ArrayList candidateResults = new ArrayList();
                        boolean oldFwCheck = isOldFirmware(settings);
                        // adjustedInferred is the guessed mode after the old-firmware rewrite, and
                        // it is tried first.
                        int adjustedInferred = adjustUnitMode(field, inferUnitCode(field, settings.settings, (String) settings.constantUnits.get(field.name)), !oldFwCheck);

                        // Candidate sets: lambda fields try 7 and 0, temperature fields try 0-4,
                        // and kind 2 fields try 0, 5 and 6. Mode 2 is dropped when linear scaling
                        // applies, since it would encode exactly like mode 1 there.
                        int[] candidateModes = isLambdaConstant(field, settings) ? new int[]{7, 0} : (field.kind == 1 && field.reservedY > 0.0d && !oldFwCheck) ? new int[]{0, 1, 3, 4} : (field.kind == 1) ? new int[]{0, 1, 2, 3, 4} : (field.kind == 2) ? new int[]{0, 5, 6} : new int[]{0};

                        // The inferred mode takes the first slot, and the remaining candidates
                        // follow in their set order.
                        int[] orderedModes = new int[candidateModes.length];
                        orderedModes[0] = adjustedInferred;
                        int activeCount = 1;
                        for (int mode : candidateModes) {
                            if (mode != adjustedInferred) {
                                orderedModes[activeCount++] = mode;
                            }
                        }
                        int[] activeModes = Arrays.copyOf(orderedModes, activeCount);

                        for (int mode : activeModes) {
                            long[] encodedArr2 = encodeValues(field, values, mode, scale, offset, stoich, newFirmware);
                            // Only an exact match of every cell counts; a failed encoding, or a
                            // missing or too short plain page, matches nothing.
                            if (encodedArr2 != null && savedValues != null && Arrays.equals(encodedArr2, savedValues)) {
                                candidateResults.add(Integer.valueOf(mode));
                            }
                        }

                        // Several modes reproducing the same bytes leave the conversion
                        // undecidable; for example, a difference of 0 encodes the same under modes
                        // 0, 2 and 4.
                        if (candidateResults.size() > 1) {
                            namedEntries.put(field.name, "its unit conversion can't be told from its current value");
                            return;
                        }
                        // When no mode matches, the unadjusted inferred mode is used for the final
                        // encoding.
                        unitCode = candidateResults.size() == 1 ? ((Integer) candidateResults.get(0)).intValue() : inferredMode;
                        chosenArr = encodeValues(field, values, unitCode, scale, offset, stoich, newFirmware);
                    } else {
                        // With saved modes, the mode recorded at verification is reused, after the
                        // two lambda checks below.
                        Integer savedModeInt = savedModesMap != null ? (Integer) savedModesMap.get(field.name) : null;
                        boolean isLambdaField = isLambdaConstant(field, settings);

                        // A lambda field must have been verified in mode 7; any other saved mode,
                        // or none, stops the write with an error.
                        if (savedModesMap != null && isLambdaField && (savedModeInt == null || savedModeInt.intValue() != 7)) {
                            recordError(channelIndex, field.name, "saved in lambda, but this ECU was verified with a tune in AFR — run Check again with this tune", 1519);
                            return;
                        }

                        // A saved mode 7 for a field that is no longer held in lambda is treated
                        // as 0.
                        if (savedModesMap != null && !isLambdaField && savedModeInt != null && savedModeInt.intValue() == 7) {
                            savedModeInt = 0;
                        }

                        int savedModeIntValue = savedModeInt != null ? savedModeInt.intValue() : inferUnitCode(field, settings.settings, (String) settings.constantUnits.get(field.name));
                        unitCode = adjustUnitMode(field, savedModeIntValue, newFirmware);
                        chosenArr = encodeValues(field, values, unitCode, scale, offset, stoich, newFirmware);
                    }

                    // The only case that skips the write is a failed encoding in mode 7 with no
                    // stoich ratio, which gets its own error in the else branch.
                    if (chosenArr != null || unitCode != 7 || !Double.isNaN(stoich)) {
                        if (chosenArr == null) {
                            recordError(channelIndex, field.name, "value outside what the field can hold", 1521);
                            return;
                        } else {
                            for (int i = 0; i < cellCount; i++) {
                                byte[] encodedBytes = field.toBytes(chosenArr[i]);
                                System.arraycopy(encodedBytes, 0, pageData, field.byteOffset + (ConfigValues.sizeOfDataType(field.encoding) * i), ConfigValues.sizeOfDataType(field.encoding));
                            }
                            byUnit.put(field.name, chosenArr);
                            // Only converted kinds and lambda fields record their mode in byCode,
                            // which buildMsqXml and compareExports read back later.
                            if (field.kind != 0 || isLambdaConstant(field, settings)) {
                                channelIndex.byCode.put(field.name, unitCode);
                            }
                            boolean outOfRange = false;
                            // Range checks use the decoded raw value in linear mode and the
                            // converted tune value otherwise. Out-of-range values are still
                            // written, but their names are listed in pendingList.
                            if (usesLinearScale(field, unitCode, newFirmware)) {
                                for (long value : chosenArr) {
                                    if (!field.inRange(field.decode(value))) {
                                        outOfRange = true;
                                        break;
                                    }
                                }
                            } else {
                                for (double value : values) {
                                    if (!field.inRange(convertUnits(unitCode, value, stoich))) {
                                        outOfRange = true;
                                        break;
                                    }
                                }
                            }
                            if (outOfRange) pendingList.add(field.name);
                            entries.add(field.name);
                        }
                    } else {
                        recordError(channelIndex, field.name, "saved in lambda, but the tune has no stoich setting to convert it with", 1520);
                    }
                } else {
                    namedEntries.put(field.name, "scale depends on a setting that couldn't be read");
                }
            }
        } else {
            recordError(channelIndex, field.name, "runs past its page", 1514);
        }
    }

    /**
     * Compares half-open byte ranges on the same page: a at offset 10 with 4 bytes and b at 14 do
     * not overlap, while b at 13 does. Longs keep large cell counts from overflowing.
     */
    public static boolean overlaps(PacketField a, PacketField b) {
        if (a != null && b != null && a.unusedInt == b.unusedInt) {
            long aStart = a.byteOffset;
            long aEnd = aStart + (long) cellCount(a) * ConfigValues.sizeOfDataType(a.encoding);
            long bStart = b.byteOffset;
            long bEnd = bStart + (long) cellCount(b) * ConfigValues.sizeOfDataType(b.encoding);
            return aStart < bEnd && bStart < aEnd;
        } else {
            return false;
        }
    }

    /**
     * Gathers {title, enabled, visibility} from linked rules whose x or y channel is the field
     * (when flag is set) or whose z channel is (when flag2 is set). It then gathers {name,
     * labelOne, labelTwo} from profiles matching keyA or keyB the same way; findFirstValidText
     * reads these triples.
     */
    public static ArrayList collectRules(RecordIndex recordIndex, PacketField field, boolean flag, boolean flag2) {
        ArrayList rulesList = new ArrayList();
        for (LinkedRule linkedRule : (List<LinkedRule>) recordIndex.firstList) {
            if ((flag && (field.name.equals(linkedRule.xChannel) || field.name.equals(linkedRule.yChannel))) || (flag2 && field.name.equals(linkedRule.zChannel))) {
                rulesList.add(new String[]{linkedRule.title, linkedRule.enabled, linkedRule.visibility});
            }
        }
        for (Profile profile : (List<Profile>) recordIndex.secondList) {
            if ((flag && field.name.equals(profile.keyA)) || (flag2 && field.name.equals(profile.keyB))) {
                rulesList.add(new String[]{profile.name, profile.labelOne, profile.labelTwo});
            }
        }
        return rulesList;
    }

    /**
     * Returns the form for category str, or the "other" form when that one is missing. Non-map
     * input, or no string form at all, gives null.
     */
    public static String pluralText(Object obj, String str) {
        if (!(obj instanceof Map)) return null;
        Map map = (Map) obj;
        Object result = map.get(str);
        if (!(result instanceof String)) {
            result = map.get("other");
        }
        return result instanceof String ? (String) result : null;
    }

    /**
     * Adds marks only in a right-to-left locale, and only when the template has right-to-left
     * letters. The test uses the unformatted pattern, so the arguments do not decide whether marks
     * are added.
     */
    public static String wrapBidi(String template, String result) {
        if (!LocaleManager.rtl) {
            return result;
        } else if (!hasRtlChars(template)) {
            return result;
        } else {
            StringBuilder rebuilt = null;
            StringBuilder newlineMarkers = null;
            int newline;
            // a right-to-left mark goes before each non-empty line whose first strong character isn't right-to-left
            for (int lineCursor = 0; lineCursor <= result.length(); lineCursor = newline + 1) {
                // lineCursor may equal result.length(), so a trailing newline yields one last
                // empty line, which is copied without a mark.
                newline = result.indexOf('\n', lineCursor);
                if (newline < 0) newline = result.length();
                if (newline > lineCursor) {
                    boolean lineBidi = false;
                    // Scans to the first strong char: directionality 1 and 2 are the right-to-left
                    // classes and 0 is left-to-right. A line of only neutral chars ends the scan
                    // without a right-to-left char, so it also gets a mark.
                    for (int k = lineCursor; k < newline; k++) {
                        char c = result.charAt(k);
                        byte directionality = Character.getDirectionality(c);
                        if (directionality == 1 || directionality == 2) {
                            lineBidi = true;
                            break;
                        }
                        byte directionality2 = Character.getDirectionality(c);
                        if (directionality2 == 0) {
                            break;
                        }
                    }
                    if (!lineBidi) {
                        // The copy is started only when the first mark is needed, so text that
                        // needs no mark keeps the original string.
                        if (newlineMarkers == null) {
                            newlineMarkers = new StringBuilder(result.length() + 4);
                            newlineMarkers.append(result, 0, lineCursor);
                        }
                        newlineMarkers.append((char) 8207);
                    }
                }
                if (newlineMarkers != null) {
                    // Copies the line together with its newline, if it has one.
                    newlineMarkers.append(result, lineCursor, Math.min(newline + 1, result.length()));
                }
            }
            if (newlineMarkers != null) result = newlineMarkers.toString();
            // a left-to-right mark keeps a leading dot attached to the word after it
            for (int i = 0; i < result.length(); i++) {
                char c = result.charAt(i);
                if (c == '.' && i + 1 < result.length()) {
                    char next = result.charAt(i + 1);
                    if ((next >= 'a' && next <= 'z') || (next >= 'A' && next <= 'Z')) {
                        // For example, " .net" or "(.com" gets a mark before the dot, while "a.b"
                        // does not, because there the dot follows a letter.
                        if (i == 0 || Character.isWhitespace(result.charAt(i - 1)) || "(“\"'«/-".indexOf(result.charAt(i - 1)) >= 0) {
                            if (rebuilt == null) {
                                rebuilt = new StringBuilder(result.length() + 4);
                                rebuilt.append(result, 0, i);
                            }
                            rebuilt.append((char) 8206);
                        }
                    }
                }
                if (rebuilt != null) {
                    rebuilt.append(c);
                }
            }
            return rebuilt == null ? result : rebuilt.toString();
        }
    }

    public static boolean hasRtlChars(String str) {
        for (int i = 0; i < str.length(); i++) {
            byte directionality = Character.getDirectionality(str.charAt(i));
            if (directionality == 1 || directionality == 2) return true;
        }
        return false;
    }

    /**
     * Copies the page layout from a parsed config into the shared fields. A little-endian config
     * keeps pages in config order (type 3 configs dropping blank pages); other configs keep
     * non-blank pages sorted by id, with a later duplicate id replacing the earlier one. A missing
     * size entry defaults to 1024.
     */
    public static void applyPageInfo(EcuConfig ecuConfig) {
        if (ecuConfig != null && ecuConfig.blockSize > 0) {
            blockSize = ecuConfig.blockSize;
        }
        // hasFlag and firmwareName are assigned even for a null config, which clears them.
        hasFlag = ecuConfig != null && SyncUtil.isUserPrefixed(ecuConfig.profileName);
        firmwareName = ecuConfig != null ? ecuConfig.profileName : null;
        if (ecuConfig != null) {
            hasConfig = ecuConfig.isLittleEndian();
            String cmd = ecuConfig.getCommand;
            if (cmd != null && !cmd.isEmpty()) {
                firmwareVersion = ecuConfig.getCommand;
            }
            if (ecuConfig.isRusefi()) {
                ecuType = 3;
                maxRam = ecuConfig.blockingFactor;
                ramLimit = ecuConfig.blockingFactor;
            }
        }
        if (ecuConfig != null && ecuConfig.isLittleEndian() && ecuConfig.pageCount > 0) {
            int[] pageIds = new int[ecuConfig.pageCount];
            int[] pageSizes = new int[ecuConfig.pageCount];
            int count = 0;
            for (int pageNum = 1; pageNum <= ecuConfig.pageCount; pageNum++) {
                int configured = EcuConfig.pageCode(ecuConfig, pageNum);
                // Negative page codes are always skipped; blank pages are dropped here only for
                // type 3 configs.
                if (configured >= 0 && (!ecuConfig.isRusefi() || !BurnHelper.isPageBlank(ecuConfig, pageNum))) {
                    pageIds[count] = configured;
                    int currentSize = 1024;
                    int[] configuredSizes = ecuConfig.pageSizes;
                    if (configuredSizes != null && pageNum - 1 < configuredSizes.length) {
                        currentSize = ecuConfig.pageSizes[pageNum - 1];
                    }
                    pageSizes[count] = currentSize;
                    count++;
                }
            }
            // The arrays are trimmed to the kept count, which may be zero, leaving empty arrays
            // rather than null.
            ids = Arrays.copyOf(pageIds, count);
            sizes = Arrays.copyOf(pageSizes, count);
        } else if (ecuConfig != null && ecuConfig.pageCount > 0) {
            TreeMap sizeMap = new TreeMap();
            for (int px = 1; px <= ecuConfig.pageCount; px++) {
                int pageId = EcuConfig.pageCode(ecuConfig, px);
                if (pageId >= 0 && !BurnHelper.isPageBlank(ecuConfig, px)) {
                    int size = 1024;
                    int[] sizes2 = ecuConfig.pageSizes;
                    if (sizes2 != null && px - 1 < sizes2.length) {
                        size = ecuConfig.pageSizes[px - 1];
                    }
                    sizeMap.put(pageId, size);
                }
            }
            // With no usable page both fields become null, so getActiveIds and getSizeForId fall
            // back to their defaults.
            if (sizeMap.isEmpty()) {
                ids = null;
                sizes = null;
                return;
            }
            ids = new int[sizeMap.size()];
            sizes = new int[sizeMap.size()];
            int idx = 0;
            for (Map.Entry entry : (Set<Map.Entry>) sizeMap.entrySet()) {
                ids[idx] = (Integer) entry.getKey();
                sizes[idx] = (Integer) entry.getValue();
                idx++;
            }
        } else {
            ids = null;
            sizes = null;
        }
    }

    /**
     * Round-trips a tune: applies it to the pages, exports the result to XML, re-reads that XML,
     * and fills three lists. firstList holds differences between the applied tune and the ECU
     * pages, secondList holds per-field differences between exported and original values, and
     * thirdList holds differences after re-applying the export with the first pass's modes.
     */
    public static BaselineTable compareExports(SettingsProfile tune, List fields, EcuConfig config, Map optionMap, Map pages) {
        BaselineTable compareResult = new BaselineTable();
        // The pages serve as both the base and the plain pages, so unit modes are inferred against
        // the bytes already there.
        ChannelIndex step1State = applyMsq(tune, fields, optionMap, pages, null, pages, null);
        compareResult.target = step1State;
        ((ArrayList) compareResult.firstList).addAll(compareWithEcu(step1State, fields, pages));
        Bibliography exportedBibliography = new Bibliography();
        exportedBibliography.first = tune.rawSignature;
        exportedBibliography.second = tune.firmwareInfo;
        exportedBibliography.sixth = tune.settings;
        // The choices that applyMsq inferred become the exported pc variables.
        exportedBibliography.fifth = ((ChannelIndex) compareResult.target).ordered;
        ExportResult exportedResult = buildMsqXml(pages, fields, config, optionMap, ((ChannelIndex) compareResult.target).byCode, exportedBibliography);
        ArrayList exportDiffs = (ArrayList) compareResult.secondList;
        String exportedXml = (String) exportedResult.first;
        HashMap byCode = ((ChannelIndex) compareResult.target).byCode;
        ArrayList diffs = new ArrayList();
        SettingsProfile exportedTuneFile = SettingsProfile.parse(exportedXml);
        Map exportedChoices = inferChoices(exportedTuneFile, fields, optionMap);
        HashMap exportedFieldMap = indexByName(fields);
        // Each side gets its own formula callback with its own pc variable choices, so formula
        // scales are evaluated the way each file would load.
        BaselineTable exportedCallback = new BaselineTable(exportedFieldMap, exportedChoices, optionMap, pages, 3, false);
        Map originalChoices = inferChoices(tune, fields, optionMap);
        HashMap originalFieldMap = indexByName(fields);
        BaselineTable originalCallback = new BaselineTable(originalFieldMap, originalChoices, optionMap, pages, 3, false);

        for (PacketField field : (List<PacketField>) fields) {
            if (!field.reservedFlag && exportedTuneFile.constants.containsKey(field.name) && tune.constants.containsKey(field.name)) {
                if ("bits".equals(field.unit)) {
                    String exportedValue = exportedTuneFile.getString(field.name);
                    String originalValue = tune.getString(field.name);
                    int originalIdx = findOptionIndex(field, originalValue);
                    // A bit field differs only when the original name resolves and the exported
                    // name resolves to another index.
                    if (originalIdx >= 0 && findOptionIndex(field, exportedValue) != originalIdx) {
                        diffs.add(field.name + ": exported \"" + exportedValue + "\", your MSQ \"" + originalValue + "\"");
                    }
                } else {
                    boolean dynamic = field.dynamic || field.scaleFormula != null || field.offsetFormulaText != null;
                    double exportedScale = dynamic ? field.evaluateScale(exportedCallback) : field.scale;
                    double exportedOffset = dynamic ? field.evaluateOffset(exportedCallback) : field.offset;
                    double originalScale = dynamic ? field.evaluateScale(originalCallback) : field.scale;
                    double originalOffset = dynamic ? field.evaluateOffset(originalCallback) : field.offset;
                    if (!Double.isNaN(exportedScale) && !Double.isNaN(exportedOffset) && exportedScale != 0.0d && !Double.isNaN(originalScale) && !Double.isNaN(originalOffset) && originalScale != 0.0d) {
                        Integer savedMode = byCode != null ? (Integer) byCode.get(field.name) : null;
                        // The mode is the one the first pass recorded in byCode, else one inferred
                        // from the original tune.
                        int savedCode = savedMode != null ? savedMode.intValue() : inferUnitCode(field, tune.settings, (String) tune.constantUnits.get(field.name));
                        double[] exportedValues;
                        if ("array".equals(field.unit)) {
                            exportedValues = exportedTuneFile.getDoubles(field.name);
                        } else {
                            double singleValue = exportedTuneFile.getDouble(field.name);
                            exportedValues = new double[]{singleValue};
                        }
                        double[] originalValues;
                        if ("array".equals(field.unit)) {
                            originalValues = tune.getDoubles(field.name);
                        } else {
                            double singleValue2 = tune.getDouble(field.name);
                            originalValues = new double[]{singleValue2};
                        }
                        if (exportedValues == null || originalValues == null || exportedValues.length != originalValues.length) {
                            diffs.add(field.name + ": cell count differs");
                        } else {
                            boolean newFirmwareExported = !isOldFirmware(exportedTuneFile);
                            boolean newFirmwareOriginal = !isOldFirmware(tune);
                            // Values are compared after encoding to raw, so a value written as
                            // 14.70 in one file and 14.7 in the other doesn't count as a
                            // difference when both land on the same raw value.
                            long[] exportedRaws = encodeValues(field, exportedValues, adjustUnitMode(field, savedCode, newFirmwareExported), exportedScale, exportedOffset, getStoich(field, exportedTuneFile), newFirmwareExported);
                            long[] originalRaws = encodeValues(field, originalValues, adjustUnitMode(field, savedCode, newFirmwareOriginal), originalScale, originalOffset, getStoich(field, tune), newFirmwareOriginal);
                            for (int i = 0; i < exportedValues.length; i++) {
                                // A failed encoding on either side also counts as a difference,
                                // reported at the first cell.
                                if (exportedRaws == null || originalRaws == null || exportedRaws[i] != originalRaws[i]) {
                                    Locale locale = Locale.US;
                                    diffs.add(field.name + (exportedValues.length > 1 ? Utils.concatIntStrStr(i, " [cell ", "]") : "") + ": exported " + String.format(locale, "%.4f", exportedValues[i]) + ", your MSQ " + String.format(locale, "%.4f", originalValues[i]));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        exportDiffs.addAll(diffs);
        // The second apply passes saved modes and no plain pages, so applyConstant takes its
        // saved-mode branch instead of inferring again.
        ChannelIndex secondChannelIndex = applyMsq(SettingsProfile.parse((String) exportedResult.first), fields, optionMap, pages, ((ChannelIndex) compareResult.target).byCode, null, null);
        ((ArrayList) compareResult.thirdList).addAll(compareWithEcu(secondChannelIndex, fields, pages));
        return compareResult;
    }

    /**
     * Returns a new ChannelIndex whose pages are clones, so the input page arrays are not written.
     * Fixed-scale fields are applied first, then formula fields once pc choices are known. Unknown
     * constant names go to pending, clashing writes are turned into errors, and notes for fields
     * fully covered by other writes are dropped.
     */
    public static ChannelIndex applyMsq(SettingsProfile tune, List fields, Map optionMap, Map pages, HashMap savedModes, Map plainPages, Set provenNames) {
        ChannelIndex state = new ChannelIndex();
        for (Map.Entry entry : (Set<Map.Entry>) pages.entrySet()) {
            state.byKey.put((Integer) entry.getKey(), (byte[]) ((byte[]) entry.getValue()).clone());
        }
        HashSet seenNames = new HashSet();
        ArrayList deferredFields = new ArrayList();
        for (PacketField field : (List<PacketField>) fields) {
            seenNames.add(field.name);
            // Fields marked reservedFlag, or absent from the tune, keep the bytes the page already
            // has.
            if (!field.reservedFlag && tune.constants.containsKey(field.name)) {
                // With a proven set, any field outside it is skipped with a note.
                if (provenNames != null && !provenNames.contains(field.name)) {
                    state.namedEntries.put(field.name, "not proven by this ECU's verification");
                } else {
                    if (!field.dynamic && field.scaleFormula == null && field.offsetFormulaText == null) {
                        applyConstant(field, tune, state, savedModes, plainPages, null);
                    } else {
                        // Formula-scaled fields wait so that their callback sees pages that
                        // already hold the fixed fields.
                        deferredFields.add(field);
                    }
                }
            }
        }
        Map inferredChoices = inferChoices(tune, fields, optionMap);
        state.ordered.putAll(inferredChoices);
        HashMap fieldMap = indexByName(fields);
        BaselineTable callback = new BaselineTable(fieldMap, state.ordered, optionMap, state.byKey, 3, false);
        Iterator deferredIt = deferredFields.iterator();
        while (deferredIt.hasNext()) {
            PacketField field = (PacketField) deferredIt.next();
            // A field marked dynamic without any formula can't be evaluated, so it only gets a
            // note.
            if (field.scaleFormula != null || field.offsetFormulaText != null) {
                applyConstant(field, tune, state, savedModes, plainPages, callback);
            } else {
                state.namedEntries.put(field.name, "scale set by an INI expression the app can't evaluate");
            }
        }
        Iterator constantKeysIt = tune.constants.keySet().iterator();
        while (constantKeysIt.hasNext()) {
            String constantName = (String) constantKeysIt.next();
            // Tune constants that match no field definition are listed in pending.
            if (!seenNames.contains(constantName)) {
                state.pending.add(constantName);
            }
        }
        HashMap finalFieldMap = indexByName(fields);
        HashSet writtenByteIds = new HashSet();
        // A later field writing the same bytes can overwrite an earlier one; re-reading each
        // written field finds such clashes, removes the field whose bytes changed from entries,
        // and records an error.
        Iterator entriesIt = state.entries.iterator();
        while (entriesIt.hasNext()) {
            String name = (String) entriesIt.next();
            PacketField field = (PacketField) finalFieldMap.get(name);
            long[] values = (long[]) state.byUnit.get(name);
            byte[] body = (byte[]) state.byKey.get(field.unusedInt);
            if (values != null && body != null) {
                boolean consistent;
                if ("bits".equals(field.unit)) {
                    consistent = field.readRaw(body) == values[0];
                } else {
                    consistent = true;
                    for (int i = 0; i < values.length && consistent; i++) {
                        consistent = ConfigValues.readPackedValue(body, field.byteOffset + (ConfigValues.sizeOfDataType(field.encoding) * i), field.encoding) == values[i];
                    }
                }
                if (!consistent) {
                    entriesIt.remove();
                    recordError(state, name, "another setting in this MSQ that shares its bytes says something different", 1515);
                } else {
                    int cells = "array".equals(field.unit) ? ConfigValues.clampedCount(field.category) : 1;
                    int width = ConfigValues.sizeOfDataType(field.encoding) * cells;
                    // Bit fields share their bytes with neighbouring bits, so they never count as
                    // covering a byte.
                    if (!"bits".equals(field.unit)) {
                        for (int i = 0; i < width; i++) {
                            // Byte ids pack the page into the high 32 bits and the offset into the
                            // low ones; for example, page 2 offset 5 becomes 0x200000005.
                            long byteId = ((long) field.unusedInt << 32) | ((long) field.byteOffset + i);
                            writtenByteIds.add(byteId);
                        }
                    }
                }
            }
        }
        // a skip note is dropped when other settings wrote every byte of that field
        Iterator namedEntriesIt = state.namedEntries.entrySet().iterator();
        while (namedEntriesIt.hasNext()) {
            Map.Entry entry = (Map.Entry) namedEntriesIt.next();
            PacketField field = (PacketField) finalFieldMap.get(entry.getKey());
            if (field != null && !"bits".equals(field.unit)) {
                boolean fullyCovered;
                int cells = "array".equals(field.unit) ? ConfigValues.clampedCount(field.category) : 1;
                int width = ConfigValues.sizeOfDataType(field.encoding) * cells;
                fullyCovered = width > 0;
                for (int i = 0; i < width && fullyCovered; i++) {
                    fullyCovered = writtenByteIds.contains(((long) field.unusedInt << 32) | ((long) field.byteOffset + i));
                }
                if (fullyCovered) namedEntriesIt.remove();
            }
        }
        return state;
    }

    /**
     * Starts from the tune's own pc variables that hold valid choices. For each other pc variable,
     * it looks at fields whose offset formula mentions it as a whole word: if those fields' saved
     * unit labels name one choice (ignoring case), that choice is adopted, and disagreement leaves
     * it unset.
     */
    public static LinkedHashMap inferChoices(SettingsProfile tune, List fields, Map optionMap) {
        LinkedHashMap result = keepMatchingOptions(tune.pcVariables, optionMap);
        ArrayList optionKeys = sortedOptionKeys(optionMap);
        Iterator optionKeysIt = optionKeys.iterator();
        while (true) {
            while (optionKeysIt.hasNext()) {
                String optionKey = (String) optionKeysIt.next();
                if (!result.containsKey(optionKey) && !tune.pcVariables.containsKey(optionKey)) {
                    String[] optionValues = (String[]) optionMap.get(optionKey);
                    if (optionValues != null && fields != null) {
                        // Pattern.quote with word boundaries matches the variable only as a whole
                        // word, so a variable X does not match inside XX.
                        Pattern pattern = Pattern.compile("\\b" + Pattern.quote(optionKey) + "\\b");
                        String inferredValue = null;
                        boolean conflict = false;

                        Iterator fieldsIt = fields.iterator();
                        while (fieldsIt.hasNext()) {
                            PacketField def = (PacketField) fieldsIt.next();
                            if (def.offsetFormula != null && pattern.matcher(def.offsetFormula).find()) {
                                String originalValue = (String) tune.constantUnits.get(def.name);
                                if (originalValue != null) {
                                    String matchedOption = null;
                                    for (String optionValue : optionValues) {
                                        if (optionValue.trim().equalsIgnoreCase(originalValue.trim())) {
                                            matchedOption = optionValue;
                                            break;
                                        }
                                    }
                                    if (matchedOption != null) {
                                        if (inferredValue == null) {
                                            inferredValue = matchedOption;
                                        } else if (!inferredValue.equals(matchedOption)) {
                                            conflict = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (inferredValue != null && !conflict) {
                            result.put(optionKey, inferredValue);
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Adds label and link to the layer already at field's address when the shapes agree; a shape
     * clash records AxisEditError.SHAPE, keeping only the first offending label. A new layer is
     * classified by keywords in its label and field name, with earlier categories taking
     * precedence.
     */
    public static void addCell(SeriesState series, PacketField field, boolean tiled, boolean rowMajor, int cols, int rows, String label, String key, String value) {
        ArrayList layers = series.layers;
        for (int j = 0; j < layers.size(); j++) {
            CellGrid existing = (CellGrid) layers.get(j);
            if (sameAddress(existing.source, field)) {
                if (existing.tiled == tiled && existing.rowMajor == rowMajor && existing.cols == cols && existing.rows == rows) {
                    addIfAbsent(label, existing.children);
                    existing.links.add(new String[]{key, value});
                    return;
                }
                AxisEditError kind = AxisEditError.SHAPE;
                if (series.error == null) {
                    series.error = kind;
                    series.errorSubject = label;
                }
                return;
            }
        }
        CellGrid newGrid = new CellGrid(field, tiled, rowMajor, cols, rows);
        newGrid.children.add(label);
        newGrid.links.add(new String[]{key, value});
        String fieldName = field.name;
        String combined = (label == null ? "" : label) + " " + (fieldName == null ? "" : fieldName);
        String combinedLower = combined.toLowerCase(Locale.US);
        String nameLower = (fieldName == null ? "" : fieldName.toLowerCase(Locale.US));
        boolean isVe = nameLower.startsWith("vetable") || combinedLower.contains("ve table") || combinedLower.contains("fuel ve") || combinedLower.contains("vetable");
        // For example, "AFR target" is AFR, while "AFR diff" or "max AFR" is not and falls through
        // to the spark test.
        boolean isAfr = !isVe && (combinedLower.contains("afr") || combinedLower.contains("lambda")) && !combinedLower.contains("diff") && !combinedLower.contains("max");
        boolean isSpark = !isVe && !isAfr && (combinedLower.contains("spark") || combinedLower.contains("advance") || combinedLower.contains("timing") || combinedLower.contains("ign"));
        newGrid.owner = isVe ? TuneType.FUEL : (isAfr ? TuneType.AFR : (isSpark ? TuneType.SPARK : TuneType.OTHER));
        layers.add(newGrid);
    }

    public static void addUnique(String str, List list) {
        addIfAbsent(str, list);
    }

    public static void addIfAbsent(String str, List list) {
        // Null is never added, and duplicates are detected with equals through a linear search of
        // the list.
        if (str != null && !list.contains(str)) {
            list.add(str);
        }
    }

    /**
     * Pc variable names are the keys stored with a leading "="; the bare name holds the choice
     * list. The result is sorted and excludes a lone "=".
     */
    public static ArrayList sortedOptionKeys(Map optionMap1) {
        ArrayList keys = new ArrayList();
        if (optionMap1 != null) {
            for (String key : (Set<String>) optionMap1.keySet()) {
                if (key.startsWith("=") && key.length() > 1) {
                    keys.add(key.substring(1));
                }
            }
        }
        Collections.sort(keys);
        return keys;
    }

    /**
     * Returns, for each layer, the layer's values re-interpolated from old axis aLong1 onto new
     * axis aLong2, or a plain copy when the old axis isn't strictly increasing. Layers that are
     * not free, or have no values, give null entries. A failure aborts the whole call.
     */
    public static ArrayList rescaleChanges(SeriesState state, long[] aLong1, long[] aLong2, ArrayList layerValues) {
        PacketField lutDef = state.primaryAxis;
        ArrayList layers = state.layers;
        boolean proven = valuesInOrder(lutDef, aLong1);
        ArrayList results = new ArrayList();

        for (int i = 0; i < layers.size(); i++) {
            CellGrid layer = (CellGrid) layers.get(i);
            long[] values = (long[]) layerValues.get(i);
            long[] rescaled = null;

            if (layer.isFree() && values != null) {
                if (!proven) {
                    // When the old axis isn't proven increasing, the values are kept unchanged
                    // rather than interpolated.
                    rescaled = (long[]) values.clone();
                } else {
                    PacketField colDef = state.primaryAxis;

                    // mapLength is the number of cells along the axis: rows, unless the layer is
                    // tiled and not row-major.
                    int mapLength = !layer.tiled || layer.rowMajor ? layer.rows : layer.cols;
                    int cellCount = layer.count();

                    if (aLong1.length != mapLength || aLong2.length != mapLength || values.length < (layer.tiled ? layer.cols * layer.rows : mapLength)) {
                        DatabaseMapper.fail("sizes don't match");
                        return null;
                    }

                    if (!valuesInOrder(colDef, aLong1)) {
                        DatabaseMapper.fail("the old axis isn't in order: no map to keep");
                        return null;
                    }
                    if (!valuesInOrder(colDef, aLong2)) {
                        DatabaseMapper.fail("the new axis isn't in order");
                        return null;
                    }

                    double[] oldXs = toDoubles(colDef, aLong1);
                    double[] newXs = toDoubles(colDef, aLong2);
                    rescaled = (long[]) values.clone();
                    PacketField target = layer.source;
                    double[] lutValues = new double[mapLength];

                    // Each line is one run of cells along the axis, addressed through
                    // layer.index(line, k).
                    for (int line = 0; line < cellCount; line++) {
                        double low = Double.POSITIVE_INFINITY;
                        double high = Double.NEGATIVE_INFINITY;

                        for (int k = 0; k < mapLength; k++) {
                            long raw = values[layer.index(line, k)];
                            double lutValue = ConfigValues.asDouble(target.encoding, raw);
                            lutValues[k] = lutValue;

                            if (!isFinite(lutValue)) {
                                DatabaseMapper.fail(Utils.appendTwoTo(new StringBuilder(), target.name, " holds a value that isn't a number"));
                                return null;
                            }

                            // low and high bound the line's original values. Linear interpolation
                            // stays within them, so a result that leaves them after rounding
                            // aborts the rescale.
                            low = Math.min(low, lutValue);
                            high = Math.max(high, lutValue);
                        }

                        for (int k = 0; k < mapLength; k++) {
                            int valueIndex = layer.index(line, k);
                            // For example, an old axis of 1000 and 2000 with values 10 and 20
                            // gives 15 at a new point of 1500.
                            double newLutValue = interpolate(oldXs, lutValues, newXs[k]);
                            long newRaw;

                            if (target.isFloat()) {
                                newRaw = target.toRaw(newLutValue);
                            } else {
                                // Integer encodings round half away from zero: 2.5 gives 3 and
                                // -2.5 gives -3.
                                double sign = Math.signum(newLutValue);
                                double magnitude = Math.floor(Math.abs(newLutValue) + 0.5d);
                                newRaw = (long) (magnitude * sign);
                            }

                            double roundTrip = ConfigValues.asDouble(target.encoding, newRaw);

                            // !(x >= low) is also true for NaN, so a NaN result throws as well.
                            if (!(roundTrip >= low) || !(roundTrip <= high) || !ConfigValues.fitsDataType(target.encoding, newRaw)) {
                                throw new IllegalStateException(target.name + " line " + line + " point " + k + ": " + roundTrip + " outside " + low + "…" + high);
                            }

                            long originalVal = values[valueIndex];
                            double originalLutValue = ConfigValues.asDouble(target.encoding, originalVal);

                            // keep the stored raw value when it already decodes to the same number
                            if (roundTrip == originalLutValue) {
                                rescaled[valueIndex] = values[valueIndex];
                            } else {
                                rescaled[valueIndex] = newRaw;
                            }
                        }
                    }
                }
            }

            results.add(rescaled);
        }

        return results;
    }

    /**
     * Writes page bytes back as tune XML: a bibliography and versionInfo header, pc variables, one
     * page element for each page with at least one exported field, then settings. Each skipped
     * field and its reason go into result.second, and result.index counts the exported constants.
     */
    public static ExportResult buildMsqXml(Map pages, List packetFields, EcuConfig ecuConfig, Map pcVariableMap, Map portSettings, Bibliography bibliography) {
        ExportResult result = new ExportResult(2);
        Map skipped = (LinkedHashMap) result.second;
        StringBuilder sb = new StringBuilder(65536);
        sb.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<msq xmlns=\"http://www.msefi.com/:msq\">\n");
        // author and tuneComment come from the bibliography's third and fourth slots, and
        // writeDate is the current time.
        sb.append("<bibliography")
                .append(" author=\"").append(xmlEscape((String) bibliography.third))
                .append("\" tuneComment=\"").append(xmlEscape((String) bibliography.fourth))
                .append("\" writeDate=\"").append(xmlEscape(new Date().toString()))
                .append("\"/>\n");

        sb.append("<versionInfo")
                .append(" fileFormat=\"5.0\"")
                .append(" firmwareInfo=\"").append(xmlEscape((String) bibliography.second))
                .append("\" nPages=\"").append(ecuConfig.pageCount)
                .append("\" signature=\"").append(xmlEscape((String) bibliography.first))
                .append("\"/>\n");

        // Pc variables are first the valid choices in the bibliography's fifth slot; each variable
        // still missing then takes the choice named by its "=" number.
        LinkedHashMap fallback = keepMatchingOptions((LinkedHashMap) bibliography.fifth, pcVariableMap);
        Iterator movedPcIt = sortedOptionKeys(pcVariableMap).iterator();
        while (movedPcIt.hasNext()) {
            String key = (String) movedPcIt.next();
            if (!fallback.containsKey(key)) {
                double v = findOptionValue(key, null, pcVariableMap);
                String[] opts = pcVariableMap == null ? null : (String[]) pcVariableMap.get(key);
                String shown = !Double.isNaN(v) && opts != null && v >= 0 && v < opts.length ? opts[(int) v] : null;
                if (shown != null) {
                    fallback.put(key, shown);
                }
            }
        }

        if (!fallback.isEmpty()) {
            sb.append("<page>\n");
            for (Map.Entry var : (Set<Map.Entry>) fallback.entrySet()) {
                // Values are written wrapped in literal double quotes inside the element.
                sb.append("<pcVariable name=\"").append(xmlEscape((String) var.getKey()))
                        .append("\">\"").append(xmlEscape((String) var.getValue()))
                        .append("\"</pcVariable>\n");
            }
            sb.append("</page>\n");
        }

        HashMap index = indexByName(packetFields);
        BaselineTable callback = new BaselineTable(index, fallback, pcVariableMap, pages, 3, false);
        double stoich = Double.NaN;
        Iterator fieldIt = packetFields.iterator();
        // only the first non-dynamic scalar named "stoich" is read
        while (fieldIt.hasNext()) {
            PacketField f = (PacketField) fieldIt.next();
            if (!"stoich".equals(f.name) || !"scalar".equals(f.unit) || f.dynamic) {
                continue;
            }
            byte[] pg = (byte[]) pages.get(f.unusedInt);
            // The stoich read here serves lambda fields without a tolerance of their own; it stays
            // NaN if the field is missing, runs off its page, or decodes to zero or less.
            if (pg != null && f.byteOffset >= 0
                    && f.byteOffset + ConfigValues.sizeOfDataType(f.encoding) <= pg.length) {
                double sv = f.decode(ConfigValues.readPackedValue(pg, f.byteOffset, f.encoding));
                if (sv > 0) {
                    stoich = sv;
                }
            }
            break;
        }

        // Pages are numbered from 1 in the map but from 0 in the XML.
        for (int page = 1; page <= ecuConfig.pageCount; page++) {
            byte[] pageData = (byte[]) pages.get(page);
            StringBuilder pageText = new StringBuilder();
            Iterator pageFieldIt = packetFields.iterator();
            while (pageFieldIt.hasNext()) {
                PacketField f = (PacketField) pageFieldIt.next();
                if (f.unusedInt == page && !f.reservedFlag) {
                    String out = null;
                    if (pageData == null) {
                        skipped.put(f.name, "page " + page + " isn't in the tune");
                    } else {
                        Map settings = (LinkedHashMap) bibliography.sixth;
                        int cells = "array".equals(f.unit) ? ConfigValues.clampedCount(f.category) : 1;
                        if (f.byteOffset < 0
                                || f.byteOffset + ConfigValues.sizeOfDataType(f.encoding) * cells > pageData.length) {
                            skipped.put(f.name, "runs past its page");
                        } else if ("bits".equals(f.unit)) {
                            int raw = f.readRaw(pageData);
                            String label = f.enumLabels != null && raw >= 0 && raw < f.enumLabels.length
                                    && !f.enumLabels[raw].startsWith("$") ? f.enumLabels[raw] : null;
                            // A label is written only if it resolves back to exactly this raw
                            // option, so an ambiguous label isn't exported; an option with no
                            // label falls back to its number when that number resolves to it.
                            if (label != null && findOptionIndex(f, label) == raw) {
                                out = "<constant name=\"" + xmlEscape(f.name) + "\">\"" + xmlEscape(label) + "\"</constant>\n";
                            } else if (label == null && findOptionIndex(f, String.valueOf(raw)) == raw) {
                                out = "<constant name=\"" + xmlEscape(f.name) + "\">\"" + xmlEscape(String.valueOf(raw)) + "\"</constant>\n";
                            } else {
                                skipped.put(f.name, "option " + raw + " has no name that means only it");
                            }
                        } else {
                            boolean dynamic = f.dynamic || f.scaleFormula != null || f.offsetFormulaText != null;
                            double scale = dynamic ? f.evaluateScale(callback) : f.scale;
                            double offset = dynamic ? f.evaluateOffset(callback) : f.offset;
                            // A field marked dynamic without any formula has no scale to evaluate
                            // and is skipped.
                            if (dynamic && f.scaleFormula == null && f.offsetFormulaText == null) {
                                skipped.put(f.name, "scale set by an INI expression the app can't evaluate");
                            } else if (Double.isNaN(scale) || Double.isNaN(offset) || scale == 0) {
                                skipped.put(f.name, "scale depends on a setting that couldn't be read");
                            } else {
                                Integer stored = portSettings == null ? null : (Integer) portSettings.get(f.name);
                                int mode;
                                // Mode choice: a stored 7 wins for tolerance fields. A tolerance
                                // field with no stored mode goes to lambda if the tune mentions
                                // LAMBDA and any field was stored in mode 7; otherwise the stored
                                // non-lambda mode, or an inferred one, is used.
                                if (f.hasTolerance() && stored != null && stored == 7) {
                                    mode = 7;
                                } else {
                                    boolean exportedLambda = false;
                                    if (f.hasTolerance() && stored == null && hasLambdaUnits(settings) && portSettings != null) {
                                        Iterator it = portSettings.values().iterator();
                                        while (it.hasNext()) {
                                            Integer v = (Integer) it.next();
                                            if (v != null && v == 7) {
                                                exportedLambda = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (exportedLambda) {
                                        mode = 7;
                                    } else if (stored != null && stored != 7) {
                                        mode = stored;
                                    } else {
                                        mode = inferUnitCode(f, settings, null);
                                    }
                                }
                                // Lambda mode uses the field's tolerance as the ratio when it is
                                // positive, else the stoich read above.
                                double exportStoich = mode == 7 ? (f.tolerance > 0 ? f.tolerance : stoich) : Double.NaN;
                                if (mode == 7 && !(exportStoich > 0)) {
                                    skipped.put(f.name, "held in lambda, but the tune's stoich setting couldn't be read");
                                } else {

                                    String[] cellOut = new String[cells];
                                    for (int i = 0; i < cells; i++) {
                                        long raw = ConfigValues.readPackedValue(pageData, f.byteOffset + ConfigValues.sizeOfDataType(f.encoding) * i, f.encoding);
                                        boolean linearModeSelected = usesLinearScale(f, mode, true);
                                        // Each branch inverts convertUnits for its mode, turning
                                        // the stored unit back into the tune's; for example, mode
                                        // 1 maps 212 back to 100.
                                        double physical = f.decodeWith(scale, offset, raw);
                                        if (linearModeSelected) {
                                            physical = (ConfigValues.asDouble(f.encoding, raw) + f.reservedZ) * f.reservedY;
                                        } else if (mode == 1) {
                                            physical = (physical - 32.0) / 1.8;
                                        } else if (mode == 2) {
                                            physical /= 1.8;
                                        } else if (mode == 3) {
                                            physical = physical * 1.8 + 32.0;
                                        } else if (mode == 4) {
                                            physical *= 1.8;
                                        } else if (mode == 5) {
                                            physical /= 0.1450377;
                                        } else if (mode == 6) {
                                            physical *= 0.1450377;
                                        } else if (mode == 7) {
                                            if (!(exportStoich > 0)) {
                                                physical = Double.NaN;
                                            } else {
                                                physical /= exportStoich;
                                            }
                                        }
                                        // use the fewest decimals that still encode back to the same raw value
                                        int maxDigits = f.isFloat() ? 12 : 9;
                                        String formatted = null;
                                        boolean exact = false;
                                        // For example, a raw 147 with scale 0.1 tries "14.7"
                                        // first, and if toRaw of 14.7/0.1 gives 147 back, one
                                        // decimal is kept.
                                        for (int digits = 1; digits <= maxDigits; digits++) {
                                            formatted = String.format(Locale.US, Utils.concatIntStrStr(digits, "%.", "f"), physical);
                                            double typed = Double.parseDouble(formatted);
                                            if (linearModeSelected) typed = typed / f.reservedY - f.reservedZ;
                                            else {
                                                typed = convertUnits(mode, typed, exportStoich);
                                                typed = f.offsetFirst == 1
                                                        ? typed / scale - offset
                                                        : (typed - offset) / scale;
                                            }
                                            if (f.toRaw(typed) == raw) {
                                                exact = true;
                                                break;
                                            }
                                        }
                                        // If no digit count round-trips, a float field with scale
                                        // 1, offset 0 and no conversion tries Float.toString;
                                        // otherwise the last, longest attempt is kept.
                                        if (!exact && f.isFloat() && !linearModeSelected && mode == 0
                                                && scale == 1.0 && offset == 0.0) {
                                            String compact = Float.toString((float) physical);
                                            if (f.toRaw(Double.parseDouble(compact)) == raw) {
                                                formatted = compact;
                                            }
                                        }
                                        cellOut[i] = formatted;
                                    }
                                    // digits is 3 for lambda, otherwise the field's typeCode,
                                    // never below 0.
                                    int digits = mode == 7 ? 3 : Math.max(f.typeCode, 0);
                                    String unit = "";
                                    if (f.kind == 1) {
                                        // The temperature unit follows the mode: modes 1 and 2
                                        // wrote Celsius, and mode 0 wrote Celsius only for a field
                                        // stored in Celsius.
                                        boolean celsius = mode == 1 || mode == 2
                                                || (mode == 0 && f.reservedFlag2);
                                        unit = " units=\"" + (celsius ? "°C" : "°F") + "\"";
                                    } else if (mode == 7) {
                                        unit = " units=\"Lambda\"";
                                    }

                                    if (!"array".equals(f.unit)) {
                                        out = "<constant digits=\"" + digits + "\" name=\"" + xmlEscape(f.name)
                                                + "\"" + unit + ">" + cellOut[0] + "</constant>\n";
                                    } else {
                                        // Shape text such as "16x12" gives 16 cols and 12 rows;
                                        // shape text without an 'x', or with an unparsable col
                                        // count, falls back to one column of all cells.
                                        String shape = f.category == null ? "" : f.category.toLowerCase(Locale.US);
                                        int cols = 1;
                                        int rows = cells;
                                        int xAt = shape.indexOf('x');
                                        if (xAt > 0) {
                                            try {
                                                cols = Integer.parseInt(shape.substring(0, xAt).trim());
                                                try {
                                                    rows = Integer.parseInt(shape.substring(xAt + 1).trim());
                                                } catch (Throwable ignored) {
                                                    rows = cells;
                                                }
                                            } catch (Throwable ignored) {
                                                cols = 1;
                                                rows = cells;
                                            }
                                        }
                                        StringBuilder block = new StringBuilder("<constant cols=\"")
                                                .append(cols).append("\" digits=\"").append(digits)
                                                .append("\" name=\"").append(xmlEscape(f.name))
                                                .append("\" rows=\"").append(rows).append("\"")
                                                .append(unit).append(">\n");
                                        for (int row = 0; row < rows; row++) {
                                            block.append("         ");
                                            for (int col = 0; col < cols; col++) {
                                                int cell = row * cols + col;
                                                // A shape larger than the cell count leaves the last
                                                // rows short instead of failing.
                                                if (cell < cells) block.append(cellOut[cell]).append(' ');
                                            }
                                            block.append('\n');
                                        }
                                        out = block.append("      </constant>\n").toString();
                                    }
                                }
                            }
                        }
                    }
                    if (out != null) {
                        pageText.append(out);
                        result.index++;
                    }
                }
            }
            if (pageText.length() != 0) {
                // The page size comes from the config, else from the page's length, else 0.
                int size = ecuConfig.pageSizes != null && page - 1 < ecuConfig.pageSizes.length
                        ? ecuConfig.pageSizes[page - 1]
                        : pageData == null ? 0 : pageData.length;
                sb.append("<page number=\"").append(page - 1).append("\" size=\"")
                        .append(size).append("\">\n").append(pageText).append("</page>\n");
            }
        }
        sb.append("<settings Comment=\"These setting are only used if this msq is opened without a project.\">\n");
        Iterator settingIt = ((LinkedHashMap) bibliography.sixth).entrySet().iterator();
        while (settingIt.hasNext()) {
            Map.Entry setting = (Map.Entry) settingIt.next();
            sb.append("<setting name=\"").append(xmlEscape((String) setting.getKey()))
                    .append("\" value=\"").append(xmlEscape((String) setting.getValue()))
                    .append("\"/>\n");
        }
        result.first = sb.append("</settings>\n</msq>\n").toString();
        return result;
    }

    /**
     * Returns the first label whose flag pair isn't FALSE under compareFlags, so a null
     * (undecided) result counts as valid; no such label gives null.
     */
    public static String findFirstValidText(ArrayList profiles, CallbackHub callbackHub) {
        for (Object obj : profiles) {
            String[] arr = (String[]) obj;
            Boolean matched = callbackHub.compareFlags(arr[1], arr[2]);
            if (!Boolean.FALSE.equals(matched)) {
                return arr[0];
            }
        }
        return null;
    }

    /**
     * True only when there is at least one link and every link's pair compares FALSE; an empty
     * list gives false.
     */
    public static boolean allLinksDisabled(CellGrid grid, CallbackHub callbackHub) {
        ArrayList links = grid.links;
        for (Object obj : links) {
            String[] arr = (String[]) obj;
            if (!Boolean.FALSE.equals(callbackHub.compareFlags(arr[0], arr[1]))) {
                return false;
            }
        }
        return !links.isEmpty();
    }

    /**
     * Interpolates piecewise linearly over increasing xs, clamped to the end values outside the
     * range; xs must be non-empty and no longer than ys.
     */
    public static double interpolate(double[] xs, double[] ys, double x) {
        int n = xs.length;
        if (x <= xs[0]) return ys[0];
        if (x >= xs[n - 1]) return ys[n - 1];
        for (int i = 0; i < n - 1; i++) {
            if (x == xs[i]) return ys[i];
            if (x < xs[i + 1]) {
                return (ys[i + 1] - ys[i]) * (x - xs[i]) / (xs[i + 1] - xs[i]) + ys[i];
            }
        }
        return ys[n - 1];
    }

    public static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Type 3 uses getMaxRam and unconfigured firmware gets 0x100. Configured firmware takes the
     * smaller of ramLimit and maxRam, capped at 0xfb, or 0x78 when that minimum is under 16 or
     * isLimited is set.
     */
    public static int getLimit() {
        if (ecuType == 3) {
            return getMaxRam();
        }
        if (!hasConfig) {
            return 0x100;
        }
        int limit = Math.min(ramLimit, maxRam);
        if (limit < 16 || isLimited) {
            return 0x78;
        }
        return Math.min(limit, 0xfb);
    }

    /**
     * Stores the message in orderedNamed for display and the code with its arguments in byAlias,
     * both keyed by field name, so a later error for the same name replaces both; for example,
     * code 1517 with 3 and 4 is stored as [1517, 3, 4].
     */
    public static void recordError(ChannelIndex channelIndex, String name, String message, int errorCode, Object... extraArgs) {
        channelIndex.orderedNamed.put(name, message);
        Object[] entryData = new Object[extraArgs.length + 1];
        entryData[0] = errorCode;
        System.arraycopy(extraArgs, 0, entryData, 1, extraArgs.length);
        channelIndex.byAlias.put(name, entryData);
    }

    /**
     * Type 2 gets 0xff, type 3 gets getMaxRam minus 7, and unconfigured firmware gets 0x100.
     * Configured firmware takes maxRam minus 7, up to 120, when maxRam is at least 23, else 114;
     * for example, a maxRam of 64 gives 57.
     */
    public static int maxCellCount() {
        if (TuneUtil.isTypeTwo()) return 0xff;
        if (TuneUtil.ecuType == 3) return TuneUtil.getMaxRam() - 7;
        if (!TuneUtil.hasConfig) return 0x100;
        int largest = TuneUtil.maxRam;
        if (largest >= 23) return Math.min(largest - 7, 120);
        return 114;
    }

    public static boolean hasConfigNotRusefi() {
        return TuneUtil.hasConfig && TuneUtil.ecuType != 3;
    }

    /** A live link is streaming frames from the ECU. */
    public static boolean hasLiveLink() { return EcuConnection.isLinkUp(); }
    /** A link to the ECU is up or coming up. */
    public static boolean hasBridgeLink() { return EcuConnection.hasLink(); }
    /** The signature that names the connected ECU's channel map. */
    public static String getSignatureKey(Context context) { return getSignatureForDisplay(context); }

    public static boolean isTypeThree() {
        return TuneUtil.ecuType == 3;
    }

    /**
     * Uses the current signature or, when that is empty, the lastSignature preference, and removes
     * a bracket suffix after the first char. It returns null when neither exists.
     */
    public static String getSignatureFromPrefs(Context context) {
        String signature = TuneUtil.signature;
        if (signature == null || signature.length() == 0) {
            signature = DashPrefs.dashPrefs(context).getString("lastSignature", null);
        }
        if (signature != null && signature.indexOf('[') > 0) return stripBracket(signature);
        return signature;
    }

    /**
     * With a connected link it returns the live signature without its bracket suffix, or "" if
     * there is none; otherwise it returns the saved signature, which may be null.
     */
    public static String getSignatureForDisplay(Context context) {
        EcuConnection connection = EcuConnection.current;
        if (connection != null && connection.isConnected()) {
            String activeSig = signature;
            if (activeSig != null && activeSig.indexOf('[') > 0) {
                activeSig = stripBracket(activeSig);
            }
            return activeSig == null ? "" : activeSig;
        } else {
            return getSignatureFromPrefs(context);
        }
    }

    public static int dpToPixels(Resources resources, float dp) {
        // Scales by the display density and rounds; for example, 10dp at density 2.75 is 27.5,
        // which rounds to 28.
        return Math.round(dpToPixelsFloat(resources, dp));
    }

    public static float dpToPixelsFloat(Resources resources, float dp) {
        return dp * resources.getDisplayMetrics().density;
    }

    /**
     * A configured block size wins; otherwise per-type defaults apply, with 0x200 for types 0 and
     * 3.
     */
    public static int getMaxSize() {
        if (TuneUtil.blockSize > 0) return TuneUtil.blockSize;
        if (TuneUtil.ecuType == 1) return 0xd4;
        if (TuneUtil.ecuType == 2) return 0x27;
        return 0x200;
    }

    /**
     * A configured page list wins, and type 3 without one has no pages. The defaults are the
     * shared static arrays themselves, not copies.
     */
    public static int[] getActiveIds() {
        int[] activeIds = TuneUtil.ids;
        if (activeIds != null) return activeIds;
        if (TuneUtil.ecuType == 3) return new int[0];
        if (TuneUtil.ecuType == 1) return TuneUtil.altIds;
        return TuneUtil.defaultIds;
    }

    public static boolean isUnknownAndUnflagged() {
        return TuneUtil.ecuType == 0 && !TuneUtil.hasConfig && !TuneUtil.hasFlag;
    }

    public static int getMaxRam() {
        // A maxRam below 64, including the unset 0, gives 0x400; a larger one is capped at 0x400.
        int ram = TuneUtil.maxRam;
        if (ram >= 64) return Math.min(ram, 0x400);
        return 0x400;
    }

    public static boolean isUnknownFirmware() {
        return TuneUtil.ecuType == 0 && !TuneUtil.hasConfig;
    }

    public static boolean isTypeTwo() {
        return TuneUtil.ecuType == 2;
    }

    /** Page CRCs are polled on every ECU but an MS1, which keeps one page in RAM. */
    public static boolean pagePollingEnabled() {
        return !isTypeTwo();
    }

    /** Whether the phone's battery saver is on. */
    public static boolean isPowerSaving() {
        // With no app context yet, power saving reads as off.
        Context c = cc.mibevo.dashforge.InstallIds.appContext;
        android.os.PowerManager pm = c == null ? null : (android.os.PowerManager) c.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isPowerSaveMode();
    }

    /** Set while a settings import writes pages; RAM holds are not tracked meanwhile. */
    public static volatile boolean settingsImport;
    /** Output tests are being switched off, writing to RAM on purpose. */
    public static boolean isOutputTest() { return OutputTestController.running; }
    /** Offline tuning: writes go to the tune file, not the ECU's RAM. */
    public static boolean isTune() { return TuneController2.isActive(); }

    public static boolean isTypeOne() {
        return TuneUtil.ecuType == 1;
    }

    // The family tests under the names the dashboard uses.
    public static boolean isMs1() { return isTypeTwo(); }

    public static boolean isRusEfi() { return isTypeThree(); }

    /** Advanced table editing, which may also rewrite the ECU's own trim tables; off unless turned on. */
    public static volatile boolean advancedMode = false;

    public static boolean isAdvancedMode() { return advancedMode; }

    // Little-endian firmware (rusEFI, Speeduino) that describes its own layout.
    public static boolean isEfi() { return hasConfig || isTypeThree(); }

    // A big-endian firmware that is no MegaSquirt.
    public static boolean isGeneric() { return ecuType == 0 && !hasConfig && !signature.startsWith("MS"); }

    public static boolean isMs3() { return signature.startsWith("MS3"); }

    // An MS3 whose frames have the native layout (uptime first, fault bytes at 86 and 87).
    public static boolean isNativeMs3() { return isMs3() && ecuType == 0 && !hasConfig; }

    /**
     * Resets the per-firmware fields and derives ecuType from the text. Any of the three spellings
     * tested below, anywhere in the text, gives 1 before the prefix tests run. Unlike reset, it
     * leaves the caches in MemoryBlockReader, CacheState and PermissionHelper alone.
     */
    public static void setSignature(String sig) {
        if (sig == null) sig = "";
        TuneUtil.signature = sig.trim();
        int type = 0;
        TuneUtil.blockSize = 0;
        TuneUtil.hasConfig = false;
        TuneUtil.firmwareVersion = null;
        TuneUtil.ids = null;
        TuneUtil.sizes = null;
        TuneUtil.pendingName = null;
        TuneUtil.hasFlag = false;
        TuneUtil.maxRam = 0;
        TuneUtil.ramLimit = 0;
        TuneUtil.isLimited = false;
        TuneUtil.firmwareName = null;
        TuneUtil.isLocked = false;
        if (!sig.contains("MS2Extra") && !sig.contains("MS2/Extra") && !sig.contains("MS2extra")) {
            // The prefix tests use the trimmed text, so leading spaces don't hide a prefix.
            if (sig.trim().startsWith("MS1")) type = 2;
            else if (sig.trim().startsWith("rusEFI ")) type = 3;
        } else {
            type = 1;
        }
        TuneUtil.ecuType = type;
    }

    /**
     * Returns every firmware field to the unconnected state, with an empty signature and type 0,
     * and also clears the dependent caches, including the permission status.
     */
    public static void reset() {
        TuneUtil.blockSize = 0;
        TuneUtil.hasConfig = false;
        TuneUtil.firmwareVersion = null;
        TuneUtil.ids = null;
        TuneUtil.sizes = null;
        TuneUtil.pendingName = null;
        TuneUtil.hasFlag = false;
        TuneUtil.maxRam = 0;
        TuneUtil.ramLimit = 0;
        TuneUtil.isLimited = false;
        TuneUtil.firmwareName = null;
        TuneUtil.isLocked = false;
        TuneUtil.signature = "";
        TuneUtil.ecuType = 0;

        MemoryBlockReader.clearCache();
        ValueCache.current = null;
        CacheState.lastSignature = null;
        CacheState.lastStatusCode = -1;
        CacheState.flagReady = false;
        CacheState.pendingTicks = 0;
        CacheState.lastRefreshMs = 0L;
        PermissionHelper.lastRequest = null;
        PermissionHelper.status = -1;
        PermissionHelper.ready = false;
        PermissionHelper.count = 0;
        PermissionHelper.timestamp = 0L;
    }

    public static int getSizeForId(int id) {
        // Reads ids and sizes once each into locals, then returns the size paired with id, or
        // 0x400 when there is no list or no match.
        int[] activeIds = ids;
        int[] activeSizes = sizes;
        if (activeIds != null && activeSizes != null) {
            for (int i = 0; i < activeIds.length; i++) {
                if (activeIds[i] == id) return activeSizes[i];
            }
        }
        return 0x400;
    }

    /**
     * Runs only below API 28, keeping per-view tracking state in a view tag; it returns false on
     * newer versions or when nothing captured the key.
     */
    public static boolean handleUnhandledKeyEvent(View view, KeyEvent event) {
        int helperToken = ViewKeyHelper.token;
        if (Build.VERSION.SDK_INT < 28) {
            ArrayList trackedViews = KeyEventTracker.trackedViews;
            KeyEventTracker tracker = (KeyEventTracker) view.getTag(2131099698);
            Reference reference = null;
            if (tracker == null) {
                tracker = new KeyEventTracker();
                tracker.viewsWithListeners = null;
                tracker.capturedKeys = null;
                tracker.lastEvent = null;
                view.setTag(2131099698, tracker);
            }
            Reference lastEvent = tracker.lastEvent;
            // A weak reference to the last event lets the same event, arriving again for this
            // view, be ignored without holding the event in memory.
            if (lastEvent == null || lastEvent.get() != event) {
                tracker.lastEvent = new WeakReference<>(event);
                if (tracker.capturedKeys == null) {
                    tracker.capturedKeys = new SparseArray<>();
                }
                SparseArray capturedKeys = tracker.capturedKeys;
                // On key up (action 1) the captured entry is removed, so a later up of the same
                // key finds nothing unless it is captured again.
                if (event.getAction() == 1) {
                    int index = capturedKeys.indexOfKey(event.getKeyCode());
                    if (index >= 0) {
                        reference = (WeakReference) capturedKeys.valueAt(index);
                        capturedKeys.removeAt(index);
                    }
                }
                if (reference == null) {
                    reference = (WeakReference) capturedKeys.get(event.getKeyCode());
                }
                if (reference != null) {
                    View target = (View) reference.get();
                    if (target != null && target.isAttachedToWindow()) {
                        ArrayList listeners = (ArrayList) target.getTag(2131099699);
                        if (listeners != null) {
                            int last = listeners.size() - 1;
                            if (last >= 0) {
                                listeners.get(last).getClass();
                                throw new ClassCastException();
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares each current block with before and after: BEFORE when all match before, else AFTER
     * when all match after, else MIXED. MIXED also covers a null current list, unequal sizes,
     * empty lists and a missing or null block. If before equals after, BEFORE is reported.
     */
    public static PatchState classifyPatch(ArrayList before, ArrayList after, List current) {
        if (current != null && before.size() == after.size() && !before.isEmpty()) {
            boolean matchesBefore = true;
            boolean matchesAfter = true;
            for (int i = 0; i < before.size(); i++) {
                byte[] bytes;
                if (current.size() > i) {
                    bytes = (byte[]) current.get(i);
                } else {
                    bytes = null;
                }
                if (bytes == null) {
                    return PatchState.MIXED;
                }
                if (!Arrays.equals(bytes, (byte[]) before.get(i))) {
                    matchesBefore = false;
                }
                if (!Arrays.equals(bytes, (byte[]) after.get(i))) {
                    matchesAfter = false;
                }
            }
            if (matchesBefore) {
                return PatchState.BEFORE;
            }
            if (matchesAfter) {
                return PatchState.AFTER;
            }
            return PatchState.MIXED;
        }
        return PatchState.MIXED;
    }

    // classifyPatch under the names other callers use.
    public static PatchState classifyChange(ArrayList before, ArrayList after, List current) {
        return classifyPatch(before, after, current);
    }

    public static PatchState compareSnapshot(ArrayList before, ArrayList after, List current) {
        return classifyPatch(before, after, current);
    }

    public static byte[] fromHex(String hex) {
        // Parses pairs of hex digits in either case; null, an odd length or any non-hex char gives
        // null. For example, "0aFF" gives the bytes 0x0a and 0xff.
        if (hex != null && (hex.length() & 1) == 0) {
            int length = hex.length() / 2;
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                int pos = i * 2;
                int high = Character.digit(hex.charAt(pos), 16);
                int low = Character.digit(hex.charAt(pos + 1), 16);
                if (high < 0 || low < 0) {
                    return null;
                }
                bytes[i] = (byte) (low | high << 4);
            }
            return bytes;
        }
        return null;
    }

    /**
     * Parses a version 1 JSON patch: base is required, where defaults to "ecu" and the other texts
     * to "". Each arrays entry needs n, pg of at least 1, a non-negative o, and a w of 1-4
     * (default 1). Its b and a hex must be equal, non-zero lengths divisible by w. Any bad entry,
     * an empty arrays list, another version or any parse error gives null.
     */
    public static TuneStatusPanel parseArrayTemplate(String json) {
        try {
            JSONObject object = new JSONObject(json);
            int i = 0;
            if (object.optInt("v", 0) == 1) {
                TuneStatusPanel patch = new TuneStatusPanel();
                patch.expectedId = object.getString("base");
                patch.host = object.optString("where", "ecu");
                patch.root = object.optString("title", "");
                patch.container = object.optString("axis", "");
                patch.rows = object.optString("id", "");
                patch.ignoredViews = object.optString("car", "");
                JSONArray jsonArray = object.getJSONArray("arrays");
                if (jsonArray.length() != 0) {
                    for (; i < jsonArray.length(); i++) {
                        JSONObject entryObject = jsonArray.getJSONObject(i);
                        SegmentState entry = new SegmentState();
                        entry.name = entryObject.getString("n");
                        // pg is stored in offset, o in length and w in version; the checks below
                        // test those fields.
                        entry.offset = entryObject.getInt("pg");
                        entry.length = entryObject.getInt("o");
                        entry.version = entryObject.optInt("w", 1);
                        entry.keyBytes = fromHex(entryObject.getString("b"));
                        byte[] after = fromHex(entryObject.getString("a"));
                        entry.valueBytes = after;
                        byte[] before = entry.keyBytes;
                        if (before == null || after == null || before.length != after.length || before.length == 0) {
                            return null;
                        }
                        int width = entry.version;
                        if (width < 1 || width > 4 || before.length % width != 0 || entry.offset < 1 || entry.length < 0) {
                            return null;
                        }
                        ((ArrayList) patch.toast).add(entry);
                    }
                    return patch;
                }
            }
        } catch (Throwable e) {
        }
        return null;
    }
}
