/*
 * Keeps a static table of dashboard gauge channels and turns a raw data block into a numeric
 * reading for a channel key. The static initializer registers each channel into an ordered list
 * and a name map, then fills four key-renaming tables. loadValues picks one table according to
 * TuneUtil's flags, resolves each gauge to a DataChannel from the profile's channel map, and
 * publishes the result through volatile fields. getValue then reads either through those resolved
 * channels or directly from fixed byte offsets, depending on the same flags, and returns NaN
 * whenever no reading can be made; getLabel caches localized labels per saved language.
 */
package unnamed;

import android.content.Context;

import cc.mibevo.dashforge.DashActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public abstract class ChannelRegistry2 {

    /**
     * Registration order, which loadValues follows when walking the gauges.
     */
    public static final ArrayList<GaugeInfo> channels = new ArrayList<GaugeInfo>();
    /**
     * Lookup by key for getValue; as a LinkedHashMap it keeps the same order as channels.
     */
    public static final LinkedHashMap<String, GaugeInfo> channelsByName = new LinkedHashMap<String, GaugeInfo>();
    /**
     * Per-language label cache, dropped and rebuilt whenever the saved language differs from
     * cachedLanguage; getLabel touches both only under the class lock.
     */
    public static HashMap labelCache;
    public static String cachedLanguage;
    public static final HashMap standardAliases;
    public static final HashMap legacyFieldNames;
    public static final HashMap altFieldNames;
    public static final HashMap ecuFieldNames;
    /**
     * Multiplier applied to each non-NaN vss reading getValue returns; at 1.0 readings pass
     * through unchanged.
     */
    public static volatile double speedScale = 1.0;
    /**
     * valuesByName, rawValues and lastProfile are written together by loadValues under the class
     * lock and read without it by getValue and readRawByte; volatile makes each newly assigned map
     * visible to those readers.
     */
    public static volatile HashMap valuesByName;
    public static volatile Map rawValues;
    public static volatile String lastProfile;

    static {
        // Arguments are key, default label, unit, byte offset, read type (0 one unsigned byte, 1
        // and 2 two-byte reads per readRawValue), scale and temperature flag. getValue returns NaN
        // for an offset -1 channel unless it is fuelpress or oilpress.
        register("rpm", "RPM", "RPM", 6, 2, 1.0, false);
        register("map", "MAP", "kPa", 18, 1, 0.1, false);
        // Temperature channels keep scale 0.0 and an empty unit, because their value comes from
        // decodeTemperature, not from scale.
        register("coolant", "Coolant", "", 22, 1, 0.0, true);
        register("mat", "IAT", "", 20, 1, 0.0, true);
        register("tps", "TPS", "%", 24, 1, 0.1, false);
        register("batteryVoltage", "Battery", "V", 26, 1, 0.1, false);
        register("afr1", "AFR", "AFR", 252, 0, 0.1, false);
        register("advance", "Timing", "deg", 8, 1, 0.1, false);
        register("pulseWidth1", "PW", "ms", 2, 2, 0.001, false);
        register("dwell", "Dwell", "ms", 62, 2, 0.1, false);
        register("veCurr1", "VE", "%", 50, 1, 0.1, false);
        register("barometer", "Baro", "kPa", 16, 1, 0.1, false);
        register("egoV", "O2 (V)", "V", 74, 1, 0.01, false);
        register("accelEnrich", "Accel", "ms", 42, 1, 0.1, false);
        register("fuelload", "Fuel load", "", 66, 1, 0.1, false);
        register("afrtgt1", "AFR target", "AFR", 12, 0, 0.1, false);
        register("gammaEnrich", "Enrich", "%", 48, 1, 1.0, false);
        register("fuelflow", "Fuel flow", "cc/min", 220, 2, 1.0, false);
        register("vss", "Speed (VSS)", "m/s", 336, 2, 0.1, false);
        register("gear", "Gear", "", 232, 0, 1.0, false);
        // boost shares offset 18 with map, and all four alias tables point it at the MAP field, so
        // both channels read the same source.
        register("boost", "Vac/Boost", "psi", 18, 1, 0.1, false);
        register("fuelpress", "Fuel Pressure", "kPa", -1, 1, 0.1, false);
        register("oilpress", "Oil Pressure", "kPa", -1, 1, 0.1, false);
        register("mpg", "MPG", "mpg", -1, 0, 0.0, false);
        register("fuellevel", "Fuel", "gal", -1, 0, 0.0, false);
        register("gpsspeed", "GPS Speed", "mph", -1, 0, 0.0, false);
        register("devbatt", "Device batt", "%", -1, 0, 0.0, false);
        register("clock", "Clock", "", -1, 0, 0.0, false);
        register("mpgavg", "Avg MPG", "mpg", -1, 0, 0.0, false);
        register("fuelrange", "Range", "km", -1, 0, 0.0, false);
        register("longg", "Long g", "g", -1, 0, 0.0, false);
        register("latg", "Lateral g", "g", -1, 0, 0.0, false);
        register("combg", "Combined g", "g", -1, 0, 0.0, false);
        register("laptime", "Lap time", "", -1, 0, 0.0, false);
        register("lapdelta", "Lap delta", "", -1, 0, 0.0, false);
        register("lappred", "Predicted lap", "", -1, 0, 0.0, false);
        register("laplast", "Last lap", "", -1, 0, 0.0, false);
        register("lapbest", "Best lap", "", -1, 0, 0.0, false);
        register("lapnum", "Lap", "", -1, 0, 0.0, false);
        // Used when TuneUtil.hasConfig is set; a key missing from this table is looked up under
        // its own name.
        standardAliases = new HashMap();
        standardAliases.put("mat", "iat");
        standardAliases.put("afr1", "afr");
        standardAliases.put("afrtgt1", "afrTarget");
        standardAliases.put("barometer", "baro");
        standardAliases.put("veCurr1", "veCurr");
        standardAliases.put("pulseWidth1", "pulseWidth");
        standardAliases.put("boost", "map");
        standardAliases.put("fuelpress", "fuelPressure_kpa");
        standardAliases.put("oilpress", "oilPressure_kpa");
        // Fallback table when neither hasConfig nor isTypeTwo applies.
        legacyFieldNames = new HashMap();
        legacyFieldNames.put("vss", "vss1_ms_1");
        legacyFieldNames.put("boost", "map");
        legacyFieldNames.put("fuelpress", "fuel_press1");
        // Used when isTypeTwo applies without hasConfig.
        altFieldNames = new HashMap();
        altFieldNames.put("tps", "throttle");
        altFieldNames.put("advance", "advSpark");
        altFieldNames.put("egoV", "egoVoltage");
        altFieldNames.put("boost", "map");
        altFieldNames.put("afr1", "afr");
        altFieldNames.put("fuelpress", "-");
        // The only table used on the type-three path, where a gauge absent here is never mapped,
        // unlike the other tables, which fall back to the key itself.
        ecuFieldNames = new HashMap();
        ecuFieldNames.put("rpm", "RPMValue");
        ecuFieldNames.put("map", "MAPValue");
        ecuFieldNames.put("boost", "MAPValue");
        ecuFieldNames.put("barometer", "baroPressure");
        ecuFieldNames.put("coolant", "coolant");
        ecuFieldNames.put("mat", "intake");
        ecuFieldNames.put("tps", "TPSValue");
        ecuFieldNames.put("batteryVoltage", "VBatt");
        ecuFieldNames.put("afr1", "AFRValue");
        ecuFieldNames.put("afrtgt1", "targetAFR");
        ecuFieldNames.put("advance", "correctedIgnitionAdvance");
        ecuFieldNames.put("pulseWidth1", "actualLastInjection");
        ecuFieldNames.put("dwell", "sparkDwell");
        ecuFieldNames.put("veCurr1", "veValue");
        ecuFieldNames.put("vss", "vehicleSpeedKph");
        ecuFieldNames.put("gear", "detectedGear");
        ecuFieldNames.put("oilpress", "oilPressure");
        ecuFieldNames.put("fuelpress", "lowFuelPressure");
    }

    /**
     * Appends to the list and puts by key; a repeated key would add a second list entry, while the
     * map keeps only the later one.
     */
    public static void register(String key, String label, String unit, int offset, int type, double scale, boolean tempFlag) {
        GaugeInfo info = new GaugeInfo(key, label, unit, offset, type, scale, tempFlag);
        channels.add(info);
        channelsByName.put(key, info);
    }

    /**
     * Returns at once when the same profile is loaded and values exist; a null or empty profile
     * clears all three fields. The shared fields are replaced with new maps, not edited, so a
     * reader holding an old map never sees a half-built one.
     */
    public static void loadValues(DashActivity activity, String profile) {
        synchronized (ChannelRegistry2.class) {
            if (profile == null || profile.isEmpty()) {
                clearCache();
                return;
            }
            if (profile.equals(lastProfile) && valuesByName != null) {
                return;
            }
            Map tuneMap = ChannelRegistry.getChannelMap(activity, profile);
            HashMap<String, DataChannel> mapped = new HashMap<String, DataChannel>();
            // Type-three tunes resolve gauges, including offset -1 ones, strictly through
            // ecuFieldNames.
            if (TuneUtil.isTypeThree()) {
                for (Object entry : channels) {
                    GaugeInfo gauge = (GaugeInfo) entry;
                    String tuneKey = (String)ecuFieldNames.get((Object)gauge.key);
                    DataChannel channel = tuneKey == null ? null : (DataChannel)tuneMap.get((Object)tuneKey);
                    if (channel == null) continue;
                    mapped.put(gauge.key, channel);
                }
                valuesByName = mapped;
                rawValues = tuneMap;
                lastProfile = profile;
                return;
            }
            HashMap nameMap = TuneUtil.hasConfig ? standardAliases : (TuneUtil.isTypeTwo() ? altFieldNames : legacyFieldNames);
            for (Object entry : channels) {
                GaugeInfo gauge = (GaugeInfo) entry;
                // Offset -1 gauges get no DataChannel on this path, except the two pressure
                // channels.
                if (gauge.offset < 0 && !isPressureChannel(gauge.key)) continue;
                // Example: with hasConfig, afr1 is looked up as afr, while rpm is absent from
                // standardAliases and is looked up as rpm.
                String candidate = nameMap.containsKey((Object)gauge.key) ? (String)nameMap.get((Object)gauge.key) : gauge.key;
                DataChannel channel = (DataChannel)tuneMap.get((Object)candidate);
                if (channel == null) continue;
                mapped.put(gauge.key, channel);
            }
            valuesByName = mapped;
            rawValues = tuneMap;
            lastProfile = profile;
        }
    }

    /**
     * Locks the same class monitor as the block in loadValues, so a clear can't interleave with a
     * load; loadValues calls it while holding that lock, which works because Java monitors are
     * reentrant.
     */
    public static synchronized void clearCache() {
        valuesByName = null;
        rawValues = null;
        lastProfile = null;
    }

    public static boolean isPressureChannel(String channelKey) {
        return "fuelpress".equals(channelKey) || "oilpress".equals(channelKey);
    }

    /**
     * Looks the name up directly in the loaded profile's raw channel map, with no alias table, and
     * returns that byte unsigned (0 to 255). -1 means no map is loaded, the name is unknown, or
     * the address falls outside data.
     */
    public static int readRawByte(String fieldName, byte[] data) {
        Map tuneMap = rawValues;
        DataChannel channel = tuneMap == null ? null : (DataChannel)tuneMap.get((Object)fieldName);
        if (channel == null || channel.address < 0 || channel.address >= data.length) {
            return -1;
        }
        return data[channel.address] & 255;
    }

    /**
     * Example: raw 2120 gives (2120 - 320) * 0.05555 = 99.99 when isCelsius, and 212.0 otherwise.
     */
    public static double decodeTemperature(long raw, boolean isCelsius) {
        double value = raw;
        if (isCelsius) {
            return (value - 320.0) * 0.05555;
        }
        return value * 0.1;
    }

    /**
     * No bounds check: callers must ensure offset plus the width (1 byte for type 0, 2 for types 1
     * and 2) fits in data. Unknown types read as 0.
     */
    public static long readRawValue(byte[] data, int offset, int type) {
        switch (type) {
            case 0: {
                return data[offset] & 255;
            }
            case 1: {
                return TuneUtils.readSignedBigEndianShort(offset, data);
            }
            case 2: {
                return TuneUtils.readUnsignedBigEndianShort(offset, data);
            }
        }
        return 0L;
    }

    /**
     * With no context, the built-in label is returned and the cache is not touched. Otherwise the
     * resolved text is cached per key until the saved language changes, whether it comes from the
     * ch_-prefixed resource or falls back to the built-in label. Lowercasing with Locale.US keeps
     * the resource name independent of the device locale, e.g. veCurr1 becomes ch_vecurr1.
     */
    public static String getLabel(Context ctx, GaugeInfo gauge) {
        if (ctx == null) {
            return gauge.label;
        }
        String lang = LocaleManager.getSavedLanguage(ctx);
        synchronized (ChannelRegistry2.class) {
            if (labelCache == null || !lang.equals(cachedLanguage)) {
                labelCache = new HashMap();
                cachedLanguage = lang;
            }
            String cached = (String)labelCache.get(gauge.key);
            if (cached == null) {
                int resId = TuneUtil.indexOfKey(ctx, "ch_" + gauge.key.toLowerCase(Locale.US));
                cached = resId >= 0 ? TuneUtil.getStringOrFallback(ctx, resId) : gauge.label;
                labelCache.put(gauge.key, cached);
            }
            return cached;
        }
    }

    /**
     * Returns NaN for an unknown key, for null data and for any channel it can't read. The
     * branches are tested in order, so a tune that matches an earlier flag test never reaches the
     * fixed-offset reads at the end.
     */
    public static double getValue(String channelKey, byte[] data, boolean useCelsius) {
        GaugeInfo gauge = channelsByName.get(channelKey);
        if (gauge == null || data == null) {
            return (double)Float.NaN;
        }
        // Channel-map path: every reading except oilpress goes through the DataChannel resolved by
        // loadValues, and vss is multiplied by speedScale without dividing by 3.6.
        if (TuneUtil.hasFlag && !TuneUtil.hasConfig || TuneUtil.isTypeTwo()) {
            int base;
            double scale;
            if ("oilpress".equals(gauge.key)) {
                // Oil pressure is read at the offset held in CacheState.lastStatusCode as a type-1
                // two-byte value times 0.1; a negative offset, or one whose two bytes run past
                // data, gives NaN. Example: base 100 needs at least 102 bytes.
                base = CacheState.lastStatusCode;
                if (base < 0 || base + 2 > data.length) {
                    return Float.NaN;
                }
                return readRawValue(data, base, 1) * 0.1;
            }
            if (gauge.offset < 0 && !isPressureChannel(gauge.key)) {
                return Float.NaN;
            }
            HashMap values = valuesByName;
            DataChannel channel = values == null ? null : (DataChannel)values.get((Object)gauge.key);
            if (channel == null) {
                return Float.NaN;
            }
            scale = ChannelRegistry.evaluateChannel(channel, data, useCelsius);
            if (!"vss".equals(gauge.key) || Double.isNaN(scale)) return scale;
            return scale * speedScale;
        }
        // With hasConfig, pressure channels use their resolved DataChannel and skip the MS3 offset
        // reads below.
        if (isPressureChannel(gauge.key) && TuneUtil.hasConfig) {
            HashMap values = valuesByName;
            DataChannel channel = values == null ? null : (DataChannel)values.get((Object)gauge.key);
            if (channel == null) {
                return Float.NaN;
            }
            return ChannelRegistry.evaluateChannel(channel, data, useCelsius);
        }
        if ("fuelpress".equals(gauge.key)) {
            // Fuel pressure is read at fixed offset 430, and only on MS3; the two-byte read needs
            // at least 432 bytes. Example: raw 3000 gives 300.0.
            if (!TuneUtil.isMs3() || 432 > data.length) {
                return Float.NaN;
            }
            return readRawValue(data, 430, 1) * 0.1;
        }
        if ("oilpress".equals(gauge.key)) {
            if (!TuneUtil.isMs3()) {
                return Float.NaN;
            }
            int base = CacheState.lastStatusCode;
            if (base < 0 || base + 2 > data.length) {
                return Float.NaN;
            }
            return readRawValue(data, base, 1) * 0.1;
        }
        if (gauge.offset < 0) {
            return Float.NaN;
        }
        // Here vss is divided by 3.6 before speedScale, unlike the earlier channel-map path: a
        // reading of 90 becomes 25.0 before scaling.
        if (TuneUtil.hasConfig || TuneUtil.isTypeThree()) {
            HashMap values = valuesByName;
            DataChannel channel = values == null ? null : (DataChannel)values.get((Object)gauge.key);
            if (channel == null) {
                return Float.NaN;
            }
            double value = ChannelRegistry.evaluateChannel(channel, data, useCelsius);
            if (!"vss".equals(gauge.key) || Double.isNaN(value)) return value;
            // Speed arrives in km/h here; convert to m/s before scaling
            value /= 3.6;
            return value * speedScale;
        }
        // Type-one tunes read AFR at offset 28 instead of the registered 252 and report vss,
        // fuelflow and gear as NaN.
        if (TuneUtil.isTypeOne()) {
            if ("afr1".equals(gauge.key)) {
                if (30 > data.length) {
                    return Float.NaN;
                }
                return readRawValue(data, 28, 1) * 0.1;
            }
            if ("vss".equals(gauge.key)) return Float.NaN;
            if ("fuelflow".equals(gauge.key)) return Float.NaN;
            if ("gear".equals(gauge.key)) {
                return Float.NaN;
            }
        }
        // Width matches readRawValue, so rpm at offset 6 with type 2 needs at least 8 bytes.
        int bytes = gauge.type == 0 ? 1 : 2;
        if (gauge.offset + bytes > data.length) {
            return Float.NaN;
        }
        long raw = readRawValue(data, gauge.offset, gauge.type);
        if (gauge.isTemperature) {
            return decodeTemperature(raw, useCelsius);
        }
        double scale = gauge.scale;
        // Type-one tunes override the registered scales of pulseWidth1 and dwell: raw 1500 gives
        // 0.999 instead of 1.5 under the default 0.001.
        if (TuneUtil.isTypeOne()) {
            if ("pulseWidth1".equals(gauge.key)) {
                scale = 0.000666;
            } else if ("dwell".equals(gauge.key)) {
                scale = 0.0666;
            }
        }
        double value = (double)raw * scale + 0.0;
        if (!"vss".equals(gauge.key)) return value;
        return value * speedScale;
    }
}
