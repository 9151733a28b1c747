/*
 * Holds helpers for typed configuration values. Codes U08, S08, U16, S16, U32, S32 and F32 map to
 * 0..6. The other helpers use these codes to give byte sizes, check value ranges, decode packed
 * bytes and turn raw bits into doubles. The class also parses "AxB" dimension specs and reads list
 * or map tables through one shared loader.
 */
package unnamed;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class ConfigValues {
    /**
     * This single loader is shared by getTableList and getTableMap.
     */
    public static final FirmwareLoader2 LOADER = new FirmwareLoader2(new MultiTask(2), false);

    /**
     * Caps the product at 65537, so "300x300" (90000) yields 65537.
     */
    public static int clampedCount(String spec) {
        return (int) Math.min(parseDimensionProduct(spec), 65537L);
    }

    /**
     * Splits case-insensitively on 'x', so "4X8" gives 32. Null or empty input gives 1, and so
     * does any part that fails to parse, such as the empty first part of "x4". A running product
     * outside the int range returns 0x7fffffff at once. A final product of zero or below becomes
     * 1, so "0x5" gives 1.
     */
    public static long parseDimensionProduct(String raw) {
        if (raw == null || raw.isEmpty()) return 1L;
        long prod = 1L;
        for (String part : raw.toLowerCase(Locale.US).split("x")) {
            try {
                prod *= Integer.parseInt(part.trim());
                if (prod > 0x7fffffffL || prod < -0x7fffffffL) return 0x7fffffffL;
            } catch (Throwable ignored) {
                return 1L;
            }
        }
        return Math.max(1L, prod);
    }

    /**
     * Codes 0 and 1 take one byte and codes 4 to 6 take four. Every other value, including 2, 3
     * and the unknown code -1, falls to two bytes.
     */
    public static int sizeOfDataType(int dt) {
        switch (dt) {
            case 0: case 1: return 1;
            case 4: case 5: case 6: return 4;
            default: return 2;
        }
    }

    /**
     * F32 (6) accepts any low 32-bit pattern that is neither NaN nor infinite. Unknown codes never
     * fit.
     */
    public static boolean fitsDataType(int dt, long v) {
        switch (dt) {
            case 0: return v >= 0 && v <= 0xFFL;
            case 1: return v >= -0x80L && v <= 0x7FL;
            case 2: return v >= 0 && v <= 0xFFFFL;
            case 3: return v >= -0x8000L && v <= 0x7FFFL;
            case 4: return v >= 0 && v <= 0xFFFFFFFFL;
            case 5: return v >= -0x80000000L && v <= 0x7FFFFFFFL;
            case 6: {
                float f = Float.intBitsToFloat((int) v);
                return !Float.isNaN(f) && !Float.isInfinite(f);
            }
            default: return false;
        }
    }

    /**
     * Returns null when the loader yields nothing, while getTableMap returns an empty map in the
     * same case.
     */
    public static List getTableList(Context ctx, String name) {
        ListMapPair p = (ListMapPair) LOADER.loadFirmware(ctx, name);
        return p != null ? p.list : null;
    }

    public static Map getTableMap(Context ctx, String name) {
        ListMapPair p = (ListMapPair) LOADER.loadFirmware(ctx, name);
        return p != null ? p.map : Collections.EMPTY_MAP;
    }

    /**
     * Case-sensitive; any other string, including null, gives -1.
     */
    public static int parseDataTypeCode(String s) {
        if ("U08".equals(s)) return 0;
        if ("S08".equals(s)) return 1;
        if ("U16".equals(s)) return 2;
        if ("S16".equals(s)) return 3;
        if ("U32".equals(s)) return 4;
        if ("S32".equals(s)) return 5;
        if ("F32".equals(s)) return 6;
        return -1;
    }

    /**
     * For F32 the raw value holds float bits, so 0x3F800000 gives 1.0.
     */
    public static double asDouble(int dt, long raw) {
        return dt == 6 ? Float.intBitsToFloat((int) raw) : (double) raw;
    }

    /**
     * Byte order follows TuneUtil.hasConfig: little-endian when set, big-endian otherwise. Bytes 01
     * 02 read as U16 give 513 or 258. Signed types are sign-extended, unknown codes read 0, and
     * buf must hold o plus the type size.
     */
    public static long readPackedValue(byte[] buf, int o, int dt) {
        if (TuneUtil.hasConfig) {
            switch (dt) {
                case 0: return buf[o] & 0xFFL;
                case 1: return buf[o];
                case 2: return (buf[o] & 0xFFL) | ((buf[o + 1] & 0xFFL) << 8);
                // The short cast sign-extends, so bytes FF FF give -1.
                case 3: return (short) ((buf[o] & 0xFF) | ((buf[o + 1] & 0xFF) << 8));
                // U32 and F32 read the same four unsigned bytes. F32 stays as raw bits until
                // asDouble converts them.
                case 4: case 6: return (buf[o] & 0xFFL) | ((buf[o + 1] & 0xFFL) << 8) | ((buf[o + 2] & 0xFFL) << 16) | ((buf[o + 3] & 0xFFL) << 24);
                // The int cast sign-extends S32, so FF FF FF FF gives -1.
                case 5: return (int) ((buf[o] & 0xFFL) | ((buf[o + 1] & 0xFFL) << 8) | ((buf[o + 2] & 0xFFL) << 16) | ((buf[o + 3] & 0xFFL) << 24));
                default: return 0L;
            }
        }
        switch (dt) {
            case 0: return buf[o] & 0xFFL;
            case 1: return buf[o];
            case 2: return ((buf[o] & 0xFFL) << 8) | (buf[o + 1] & 0xFFL);
            case 3: return (short) (((buf[o] & 0xFF) << 8) | (buf[o + 1] & 0xFF));
            case 4: case 6: return ((buf[o] & 0xFFL) << 24) | ((buf[o + 1] & 0xFFL) << 16) | ((buf[o + 2] & 0xFFL) << 8) | (buf[o + 3] & 0xFFL);
            case 5: return (int) (((buf[o] & 0xFFL) << 24) | ((buf[o + 1] & 0xFFL) << 16) | ((buf[o + 2] & 0xFFL) << 8) | (buf[o + 3] & 0xFFL));
            default: return 0L;
        }
    }
}
