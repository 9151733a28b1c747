/*
 * Turns a gauge channel name into a display-ready GaugeReading holding the converted value, text,
 * unit label, fill fraction and alert level. build resolves min, max and decimals from parsed
 * values or GaugeRanges defaults. It then dispatches by channel: clock, gear, snapshot-backed keys
 * (readValue, convertUnit, formatUnit), boost against the barometer (readRaw), custom "ch:"
 * channels, and finally registry channels read from the data bytes. Fraction and level use the
 * unconverted value, while numericValue and text follow the user's unit choice. Formatted numbers
 * and the clock text are kept in static caches shared across threads.
 */
package unnamed;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.Locale;

public final class GaugeReading {

    // Small lossy cache of formatted numbers, indexed by a hash of the value's bits
    public static final long[] CACHE_KEYS = new long[512];
    /**
     * Slot i holds the text for the value whose bits are in CACHE_KEYS[i]; a slot is used only
     * when its key matches, and both arrays are guarded by locking CACHE_KEYS.
     */
    public static final String[] CACHE_VALS = new String[512];
    /**
     * Powers of ten indexed by decimal count; formatFixed caps decimals at 6, so the index stays
     * in range.
     */
    public static final double[] PR10 = {1, 10, 100, 1000, 10000, 100000, 1000000};

    /**
     * Speed, device battery and g-forces have fixed labels, and lap readings and lap number have
     * none. Other channels get a label from their unit category and the user's metric setting, or
     * an empty string when they have no category.
     */
    public static String formatUnit(Context ctx, String ch) {
        if ("gpsspeed".equals(ch))
            return UnitConverter.unitLabel(2, UnitConverter.isMetric(ctx, "readout.speed"));
        if ("devbatt".equals(ch)) return "%";
        if ("longg".equals(ch) || "latg".equals(ch) || "combg".equals(ch)) return "g";

        if (isLapKey(ch) || "lapnum".equals(ch)) return "";
        int cat = UnitConverter.getUnitIndex(ch);
        String key = UnitConverter.toUnitKey(ch);
        if (cat >= 0 && key != null)
            return UnitConverter.unitLabel(cat, UnitConverter.isMetric(ctx, key));
        return "";
    }

    /**
     * These keys are read from the ReadoutSnapshot rather than from the raw data bytes, and build
     * uses this check to choose that path.
     */
    public static boolean isNumericKey(String ch) {
        return "mpg".equals(ch) || "fuellevel".equals(ch) || "gpsspeed".equals(ch) || "devbatt".equals(ch) || "mpgavg".equals(ch)
                || "fuelrange".equals(ch) || "longg".equals(ch) || "latg".equals(ch) || "combg".equals(ch)
                || isLapKey(ch) || "lapnum".equals(ch);
    }

    public static boolean isLapKey(String ch) {
        return "laptime".equals(ch) || "lapdelta".equals(ch)
                || "lappred".equals(ch) || "laplast".equals(ch)
                || "lapbest".equals(ch);
    }

    /**
     * Each update replaces the whole object, so a reader sees a second and a text that belong
     * together; volatile makes the new object visible to other threads.
     */
    public static volatile CachedTime TIME_CACHE;

    /**
     * Formats at most once per wall-clock second: calls at 1000.2 s and 1000.9 s share second 1000
     * and reuse the cached text.
     */
    public static String currentTimeText(Context ctx) {
        long now = System.currentTimeMillis() / 1000L;
        CachedTime cached = TIME_CACHE;
        if (cached != null && cached.second == now) return (String) cached.text;
        String text = DateFormat.getTimeFormat(ctx).format(new Date(now * 1000L));
        TIME_CACHE = new CachedTime(now, text);
        return text;
    }

    /**
     * Lap times arrive in milliseconds and are returned in seconds. For lap number, elapsed, last
     * and best time a negative value yields NaN; delta and prediction pass through unchecked, so
     * they may be negative.
     */
    public static double readValue(String ch, ReadoutSnapshot snap) {
        if (snap == null || ch == null) return Double.NaN;
        switch (ch) {
            case "lapnum": {
                EcuSnapshot s = snap.lapSnapshot;
                return (s != null && s.lapNumber >= 0) ? (double) s.lapNumber : Double.NaN;
            }
            case "laptime": {
                EcuSnapshot s = snap.lapSnapshot;
                return (s != null && s.lapElapsed >= 0) ? s.lapElapsed / 1000.0 : Double.NaN;
            }
            case "lapdelta": {
                EcuSnapshot s = snap.lapSnapshot;
                return s == null ? Double.NaN : s.delta / 1000.0;
            }
            case "lappred": {
                EcuSnapshot s = snap.lapSnapshot;
                return s == null ? Double.NaN : s.predictedLapTime / 1000.0;
            }
            case "laplast": {
                EcuSnapshot s = snap.lapSnapshot;
                return (s == null || s.lastLapTime < 0) ? Double.NaN : s.lastLapTime / 1000.0;
            }
            case "lapbest": {
                EcuSnapshot s = snap.lapSnapshot;
                return (s == null || s.pendingLapTime < 0) ? Double.NaN : s.pendingLapTime / 1000.0;
            }
            case "latg": {
                EcuSnapshot s = snap.lapSnapshot;
                return s == null ? Double.NaN : s.lateralG;
            }
            case "longg": {
                EcuSnapshot s = snap.lapSnapshot;
                return s == null ? Double.NaN : s.forwardG;
            }
            // Combined g is the vector length, e.g. forward 0.3 and lateral 0.4 give 0.5.
            case "combg": {
                EcuSnapshot s = snap.lapSnapshot;
                return s == null || Double.isNaN(s.forwardG)
                        ? Double.NaN : Math.hypot(s.forwardG, s.lateralG);
            }
            case "mpg":
                return snap.instantMpg;
            case "mpgavg":
                return snap.avgMpg;
            // Fuel goes from gallons to liters and range from miles to kilometres, with negatives
            // clamped to 0; speed goes from m/s to mph, e.g. 10 m/s gives 22.37.
            case "fuellevel":
                return Double.isNaN(snap.fuelGallons)
                        ? Double.NaN : Math.max(0, snap.fuelGallons) * 3.78541;
            case "fuelrange":
                return Double.isNaN(snap.rangeMiles)
                        ? Double.NaN : Math.max(0, snap.rangeMiles) * 1.609344;
            case "gpsspeed":
                return Double.isNaN(snap.gpsSpeedMs)
                        ? Double.NaN : Math.max(0, snap.gpsSpeedMs) * 2.2369363;
            case "devbatt":
                return snap.batteryLevel < 0 ? Double.NaN : (double) snap.batteryLevel;
        }
        return Double.NaN;
    }

    public static double convertUnit(Context ctx, String value, double fVal, boolean fMetric) {
        // Boost is treated as kPa relative to atmosphere. Metric divides by 100 for bar; imperial
        // uses inHg for vacuum and psi for pressure, e.g. 100 gives 1.00 bar or 14.5 psi, and -20
        // gives -5.9 inHg.
        if ("boost".equals(value)) {
            boolean bar = UnitConverter.isMetric(ctx, "gauge.boost");
            return bar ? fVal / 100.0 : (fVal < 0 ? 0.2953 * fVal : 0.1450377 * fVal);
        }
        // readValue already returns speed in mph, so metric only needs the mph-to-km/h factor.
        if ("gpsspeed".equals(value)) {
            if (UnitConverter.isMetric(ctx, "readout.speed")) return fVal * 1.609344;
            return fVal;
        }

        int cat = UnitConverter.getUnitIndex(value);
        String key = UnitConverter.toUnitKey(value);
        if (cat < 0 || key == null) return fVal;

        // Temperature (category 1) is first normalised by fahrenheitToCelsius before the category
        // conversion.
        double c = fVal;
        if (cat == 1) c = UnitConverter.fahrenheitToCelsius(fVal, fMetric);
        return UnitConverter.convertUnit(cat, UnitConverter.isMetric(ctx, key), c);
    }

    public static String formatNumber(double d) {
        if (Double.isNaN(d)) return "--";
        // The bit pattern is folded into a 9-bit slot, and values sharing a slot overwrite each
        // other, so the key check keeps a wrong entry from being returned. Formatting runs outside
        // the lock, so two threads may format the same value; both write identical text.
        long bits = Double.doubleToLongBits(d);
        int index = (int) ((bits ^ (bits >>> 29) ^ (bits >>> 47)) & 511);
        String cached;
        synchronized (CACHE_KEYS) {
            cached = CACHE_VALS[index];
            if (cached != null && CACHE_KEYS[index] == bits) return cached;
        }
        String text;
        // Values of 1000 or more become thousands with one decimal and any trailing .0 dropped:
        // 1500 gives 1.5k, 2000 gives 2k, 12345 gives 12.3k. Smaller values round to an integer,
        // so 12.6 gives 13.
        if (Math.abs(d) >= 1000) {
            double v = d / 1000.0;
            String body;
            if (Math.abs(v - Math.round(v)) < 1e-9) body = String.valueOf(Math.round(v));
            else body = String.format(Locale.US, "%.1f", v).replaceAll("\\.0$", "");
            text = body + "k";
        } else {
            text = String.valueOf(Math.round(d));
        }
        synchronized (CACHE_KEYS) {
            CACHE_KEYS[index] = bits;
            CACHE_VALS[index] = text;
        }
        return text;
    }

    public static double readRaw(String ch, byte[] data, boolean fMetric) {
        if (ch == null || data == null) return Double.NaN;
        if ("boost".equals(ch)) {
            double v = ChannelRegistry2.getValue("boost", data, fMetric);
            if (Double.isNaN(v)) return v;
            double b = ChannelRegistry2.getValue("barometer", data, fMetric);
            // A barometer reading that is missing or outside 50 to 110 is replaced by 101.325;
            // boost 150 with barometer 98 gives 52, and with barometer 0 it gives 48.675.
            double floor = (Double.isNaN(b) || b < 50.0 || b > 110.0) ? 101.325 : b;
            return v - floor;
        }
        return ChannelRegistry2.getValue(ch, data, fMetric);
    }

    /**
     * Builds a reading for the live channel value at a moment in time.
     *
     * @param snap the current readout snapshot, or {@code null}
     */
    public static GaugeReading build(Context ctx, String channel, byte[] data, boolean fMetric,
                                     double parsedMin, double parsedMax, int parsedDecimals,
                                     ReadoutSnapshot snap) {
        // Every early return below hands back this object with its defaults, so a channel that
        // cannot be read still shows the placeholder text.
        GaugeReading res = new GaugeReading();
        if (channel == null) return res;

        // defs as used here: [0] min, [1] max, [2] low critical, [3] low warning, [4] high
        // warning, [5] high critical, [6] default decimals; a NaN threshold is disabled.
        double[] defs = GaugeRanges.lookup(channel);
        // Without a positive tank size in the snapshot, 12 gallons is assumed, and the fuel
        // gauge's default max is that tank in liters, e.g. 45.42 L.
        double tankGal = (snap != null && snap.tankGallons > 0) ? snap.tankGallons : 12.0;
        double tankLiters = tankGal * 3.78541;

        double min = Double.isNaN(parsedMin) ? defs[0] : parsedMin;
        double max = Double.isNaN(parsedMax) ? (
                "fuellevel".equals(channel) ? tankLiters : defs[1]
        ) : parsedMax;
        int decimals = parsedDecimals >= 0 ? parsedDecimals : (int) defs[6];

        res.min = min;
        res.max = max;

        if ("clock".equals(channel)) {
            res.text = currentTimeText(ctx);
            res.unit = "";
            res.numericValue = Double.NaN;
            return res;
        }

        // The gear text is shown as-is; only text that parses as an integer gets a numeric value
        // and a fraction, so "N" leaves the fraction at 0.
        if ("gear".equals(channel) && snap != null && snap.gear != null) {
            res.text = snap.gear;
            res.unit = "";
            try {
                res.numericValue = Integer.parseInt(snap.gear.trim());
            } catch (NumberFormatException e) {
                res.numericValue = Double.NaN;
            }
            if (!Double.isNaN(res.numericValue))
                res.fraction = fractionOf(res.numericValue, min, max);
            return res;
        }

        if (isNumericKey(channel)) {
            double rawC = readValue(channel, snap);
            if (Double.isNaN(rawC)) {
                res.unit = formatUnit(ctx, channel);
                return res;
            }
            // Fraction and level use the value in readValue's units, before convertUnit applies
            // the user's unit choice, so min, max and thresholds must be in those units.
            res.fraction = fractionOf(rawC, min, max);
            double conv = convertUnit(ctx, channel, rawC, fMetric);
            res.numericValue = conv;
            res.unit = formatUnit(ctx, channel);
            if (isLapKey(channel)) {
                boolean delta = "lapdelta".equals(channel);
                // readValue returned seconds, so LapTracker is given milliseconds again.
                double ms = rawC * 1000.0;
                res.text = delta
                        ? LapTracker.formatDelta(ms) : LapTracker.formatLapTime(ms);
            } else {
                res.text = formatFixed(conv, decimals);
            }
            if ("fuellevel".equals(channel)) {
                // Level depends on the share of the tank left: at most 6% gives 2 and at most 15%
                // gives 1; e.g. 5 L of a 45.42 L tank is 11%, giving 1.
                double frac = rawC / Math.max(1e-6, tankLiters);
                res.level = frac <= 0.06 ? 2 : (frac <= 0.15 ? 1 : 0);
            } else {
                res.level = levelFor(rawC, defs, channel, fMetric);
            }
            return res;
        }

        if ("boost".equals(channel)) {
            // The unit is set before reading, so a failed read still carries a label; once the
            // sign is known, a vacuum reading switches the imperial label to inHg.
            boolean bar = UnitConverter.isMetric(ctx, "gauge.boost");
            res.unit = bar ? "bar" : "psi";
            double raw = readRaw("boost", data, fMetric);
            if (Double.isNaN(raw)) return res;
            res.fraction = fractionOf(raw, min, max);
            double conv = bar ? raw / 100.0 : (raw < 0 ? 0.2953 * raw : 0.1450377 * raw);
            res.numericValue = conv;
            res.unit = bar ? "bar" : (raw < 0 ? "inHg" : "psi");
            // Boost uses fixed decimals, 2 for bar and 1 otherwise, and ignores parsedDecimals.
            // Its thresholds are checked on the raw value directly, not through levelFor.
            res.text = formatFixed(conv, bar ? 2 : 1);

            double crit = defs[2];
            double warn = defs[3];
            double warnHi = defs[4];
            double critHi = defs[5];
            res.level = (!Double.isNaN(critHi) && raw >= critHi)
                    || (!Double.isNaN(crit) && raw <= crit) ? 2
                            : ((!Double.isNaN(warnHi) && raw >= warnHi)
                                    || (!Double.isNaN(warn) && raw <= warn) ? 1 : 0);
            return res;
        }

        int catId = UnitConverter.getUnitIndex(channel);
        String uKey = UnitConverter.toUnitKey(channel);
        boolean isMetVal = catId >= 0 && uKey != null
                && UnitConverter.isMetric(ctx, uKey);

        if (catId >= 0 && uKey != null)
            res.unit = UnitConverter.unitLabel(catId, isMetVal);
        else {
            // Channels without a unit category fall back to the registry entry's unit, with a
            // degree sign for temperature channels.
            GaugeInfo ch = ChannelRegistry2.channelsByName.get(channel);
            res.unit = ch == null ? "" : (ch.isTemperature ? "°" : ch.unit);
        }
        if (res.unit == null) res.unit = "";

        // Custom channel: look up its definition by name and evaluate it on the raw data
        if (channel.startsWith("ch:")) {
            byte[] sigData = data;
            if (sigData == null) return res;

            String name = channel.substring(3);
            String signature = TuneUtil.getSignatureFromPrefs(ctx);
            DataChannel def = (DataChannel) ChannelRegistry.getChannelMap(ctx,
                    signature != null ? signature : "").get(name);
            double raw = def == null ? Double.NaN
                    : ChannelRegistry.evaluateChannel(def, sigData, fMetric);
            if (Double.isNaN(raw)) return res;
            res.fraction = fractionOf(raw, min, max);
            res.numericValue = raw;
            // Custom channels default to 1 decimal, get no unit conversion, and leave level at 0.
            int dec = parsedDecimals >= 0 ? parsedDecimals : 1;
            res.text = formatFixed(raw, dec);
            return res;
        }

        if (data == null) return res;
        double raw = ChannelRegistry2.getValue(channel, data, fMetric);
        if (Double.isNaN(raw)) return res;
        res.fraction = fractionOf(raw, min, max);
        // numericValue and text follow the user's unit choice, while level is judged on the
        // unconverted raw value.
        res.numericValue = (catId >= 0 && uKey != null) ? UnitConverter.convertUnit(catId, isMetVal,
                (catId == 1) ? UnitConverter.fahrenheitToCelsius(raw, fMetric) : raw) : raw;
        res.text = formatFixed(res.numericValue, decimals);
        res.level = levelFor(raw, defs, channel, fMetric);
        return res;
    }

    /**
     * A zero-width range is treated as width 1 to avoid dividing by zero; e.g. min 0, max 200 and
     * v 50 give 0.25 before clamp01.
     */
    public static float fractionOf(double v, double min, double max) {
        double range = max - min;
        if (range == 0) range = 1;
        return SyncUtil.clamp01((float) ((v - min) / range));
    }

    public static int levelFor(double raw, double[] defs, String ch, boolean fMetric) {
        double checkVal = raw;

        GaugeInfo info = ChannelRegistry2.channelsByName.get(ch);
        // Temperature channels are normalised by fahrenheitToCelsius and then turned into
        // Fahrenheit, so their thresholds are compared in Fahrenheit.
        if (info != null && info.isTemperature) {
            double c = UnitConverter.fahrenheitToCelsius(raw, fMetric);
            checkVal = c * 9.0 / 5.0 + 32.0;
        }

        double crit = defs[2];
        double warn = defs[3];
        double warnHi = defs[4];
        double critHi = defs[5];

        // Critical is checked first, so a value past both limits reports 2; e.g. with high warning
        // 220 and high critical 240, 230 gives 1 and 245 gives 2. A NaN value fails every
        // comparison and gives 0.
        if ((!Double.isNaN(crit) && checkVal <= crit) ||
                (!Double.isNaN(critHi) && checkVal >= critHi)) {
            return 2;
        }
        if ((!Double.isNaN(warn) && checkVal <= warn) ||
                (!Double.isNaN(warnHi) && checkVal >= warnHi)) {
            return 1;
        }
        return 0;
    }

    public static String formatFixed(double v, int decimals) {
        if (Double.isNaN(v)) return "--";
        // Decimals are capped at 6, and zero or negative counts round to a whole number.
        if (decimals > 6) decimals = 6;
        if (decimals <= 0) return String.valueOf(Math.round(v));

        // Fast path: build the digits by hand, falling back to String.format near rounding ties
        String fast = null;
        if (decimals >= 1 && decimals <= 6 && !Double.isNaN(v) && !Double.isInfinite(v)) {
            double scaled = Math.abs(v) * PR10[decimals];
            // Values whose scaled size reaches 1e9 skip the fast path, and a fraction within 1e-6
            // of one half counts as a tie.
            if (scaled < 1e9) {
                double floor = Math.floor(scaled);
                double frac = scaled - floor;
                if (Math.abs(frac - 0.5) >= 1e-6) {
                    long intPart = (long) floor + (frac > 0.5 ? 1 : 0);
                    char[] buf = new char[24];
                    int pos = 24;
                    // Digits are written right to left: e.g. -3.14159 with 2 decimals scales to
                    // 314.159 and rounds to 314, which yields "14", ".", "3" and then "-", giving
                    // -3.14.
                    for (int i = 0; i < decimals; i++) {
                        buf[--pos] = (char) ('0' + intPart % 10);
                        intPart /= 10;
                    }
                    buf[--pos] = '.';
                    do {
                        buf[--pos] = (char) ('0' + intPart % 10);
                        intPart /= 10;
                    } while (intPart > 0);
                    // The sign test uses v rather than the rounded digits, so negative zero and
                    // small negatives print with a minus sign, e.g. -0.001 with 2 decimals gives
                    // -0.00.
                    if (v < 0 || (v == 0 && 1.0 / v < 0))
                        buf[--pos] = '-';
                    fast = new String(buf, pos, 24 - pos);
                }
            }
        }
        if (fast != null) return fast;
        // Infinite values, large magnitudes and near ties are formatted with String.format in
        // Locale.US, so the decimal separator stays a dot.
        return String.format(Locale.US, Utils.concatIntStrStr(decimals, "%.", "f"), v);
    }

    /**
     * The defaults mark a reading with no value: NaN number, "--" text, empty unit, zero fraction
     * and level 0.
     */
    public double numericValue = Double.NaN;
    public String text = "--";

    public String unit = "";

    public float fraction = 0;

    /**
     * 0 is normal, 1 means a warning threshold was reached, and 2 means a critical one was reached
     * or fuel is very low.
     */
    public int level = 0;

    /**
     * The resolved range used for the fraction, taken from the parsed limits or the GaugeRanges
     * defaults.
     */
    public double min = 0, max = 0;
}
