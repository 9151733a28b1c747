/*
 * Builds, once at class initialisation, a table mapping a channel key to a seven-number gauge
 * description, and hands those arrays out by key. register packs its arguments into a new array
 * and puts it in the shared static map, replacing any earlier entry under the same key; lookup
 * reads that map and falls back to a fresh default array when the key is absent. NaN in a
 * threshold slot marks that band as not set, as in most entries here.
 */
package unnamed;

import java.util.HashMap;

// Static gauge range table keyed by channel name.
// Value layout: [0]=min, [1]=max, [2..5]=warning thresholds, [6]=kind.
// Unknown keys return {0, 100, NaN, NaN, NaN, NaN, 0}.
public final class GaugeRanges {
    public static final HashMap RANGES;
    public String channel;
    public String label;
    public String unit;
    public double min;
    public double max;
    public int decimals;
    public static final String[] placeholders = {"", "", "", "", "", ""};

    static {
        // The map must exist before the first register call below, because register writes
        // straight into it; the static block runs these lines in order.
        RANGES = new HashMap();
        register("", 0.0, 8000.0, Double.NaN, Double.NaN, 6500.0, 7200.0, 0);
        register("map", 0.0, 250.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0);
        // The range goes below zero here, and only the upper pair of thresholds is given.
        register("boost", -101.6, 137.9, Double.NaN, Double.NaN, 83.0, 110.0, 1);
        register("coolant", 0.0, 260.0, Double.NaN, Double.NaN, 220.0, 240.0, 0);
        register("", 0.0, 220.0, Double.NaN, Double.NaN, 180.0, 200.0, 0);
        register("", 0.0, 72.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0);
        register("gear", 0.0, 8.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0);
        register("", 0.0, 100.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0);
        // A full entry, stored as {8.0, 16.0, 11.0, 11.8, 14.8, 15.2, 1.0}, with both lower and
        // upper threshold pairs present.
        register("batteryVoltage", 8.0, 16.0, 11.0, 11.8, 14.8, 15.2, 1);
        register("", 10.0, 19.4, 11.5, 12.5, 15.5, 16.5, 1);
        register("advance", -10.0, 50.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0);
        register("pulseWidth1", 0.0, 25.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 1);
        register("dwell", 0.0, 8.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 1);
        register("veCurr1", 0.0, 150.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0);
        register("barometer", 50.0, 110.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0);
        register("oilpress", 0.0, 700.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0);
        register("fuelpress", 0.0, 700.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0);
        register("", 0.0, 1.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 2);
        register("accelEnrich", 0.0, 20.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 1);
        register("fuelload", 0.0, 250.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0);
        register("fuelflow", 0.0, 300.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0);
        register("", 0.0, 60.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0);
        register("fuellevel", 0.0, 12.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 1);
        register("gpsspeed", 0.0, 160.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0);
        register("devbatt", 0.0, 100.0, 10.0, 20.0, Double.NaN, Double.NaN, 0);
        register("clock", 0.0, 12.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0);
        register("", 0.0, 60.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0);
        // Only index 3 is set (40.0), so this channel has a single lower threshold and no upper
        // ones.
        register("fuelrange", 0.0, 800.0, Double.NaN, 40.0, Double.NaN, Double.NaN, 0);
        register("longg", -1.5, 1.5, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 2);
        register("latg", -1.5, 1.5, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 2);
        register("combg", 0.0, 2.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 2);
        register("laptime", 0.0, 180.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 2);
        register("lapdelta", -5.0, 5.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 2);
        register("lappred", 0.0, 180.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 2);
        register("laplast", 0.0, 180.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 2);
        register("lapbest", 0.0, 180.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 2);
        register("lapnum", 0.0, 50.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0);
    }

    // Returns the range entry for key, or a default 0..100 range.
    public static double[] lookup(String key) {
        // Returns the stored array itself, so a caller that writes into the result changes that
        // entry for every later lookup.
        double[] entry = (double[]) RANGES.get(key);
        if (entry != null) return entry;
        // A new array is built on every miss, so writing into the fallback does not affect later
        // calls.
        return new double[] { 0.0, 100.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0.0 };
    }

    public static void register(String key, double min, double max,
            double loRed, double loYellow, double hiYellow, double hiRed, int kind) {
        double[] entry = new double[7];
        entry[0] = min;
        entry[1] = max;
        entry[2] = loRed;
        entry[3] = loYellow;
        entry[4] = hiYellow;
        entry[5] = hiRed;
        // kind is widened to double to share the array; readers get 0.0, 1.0 or 2.0 for the values
        // registered here and must convert back to int.
        entry[6] = kind;
        RANGES.put(key, entry);
    }
}
