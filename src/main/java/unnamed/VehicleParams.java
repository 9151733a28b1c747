/*
 * Holds vehicle and calibration settings kept as "vd_"-prefixed strings in the dash preferences.
 * load reads each value, clamps it to a plausible range and publishes vssCal to
 * ChannelRegistry2.speedScale; save clamps the values, writes them all back and publishes vssCal
 * again. saveLastK writes only the lastK entry.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public final class VehicleParams {
    public double massKg;
    public double tireDiaM;
    public double cdA;
    public double crr;
    public double driveEff;
    public double rotFactor;
    public boolean crankEnabled;
    public int correction;
    public double vssCal;
    public double lastK;

    public static double readDouble(SharedPreferences p, String key, double def) {
        try {
            // The default is passed as its string form so a missing key parses back to def; an
            // unparsable string or any other failure also yields def.
            return Double.parseDouble(p.getString("vd_".concat(key), "" + def));
        } catch (Throwable t) {
            return def;
        }
    }

    public final void load(Context ctx) {
        SharedPreferences p = DashPrefs.dashPrefs(ctx);
        massKg = readDouble(p, "massKg", 1150.0);
        tireDiaM = readDouble(p, "tireDiaM", 0.58);
        cdA = readDouble(p, "cdA", 0.62);
        crr = readDouble(p, "crr", 0.013);
        driveEff = readDouble(p, "driveEff", 0.85);
        rotFactor = readDouble(p, "rotFactor", 1.08);
        crankEnabled = p.getBoolean("vd_crank", false);
        // The value is stored as a decimal string, so it is parsed as a double and truncated
        // toward zero.
        correction = (int) readDouble(p, "correction", 0);
        vssCal = readDouble(p, "vssCal", 1.0);
        lastK = readDouble(p, "lastK", 0.0);
        sanitize();
        // This is set after sanitize so the shared scale is always the clamped value.
        ChannelRegistry2.speedScale = vssCal;
    }

    public final void saveLastK(Context ctx, double k) {
        // The NaN test is needed because k <= 0 is false for NaN.
        if (k <= 0 || Double.isNaN(k) || Double.isInfinite(k)) return;
        lastK = k;
        // apply() writes asynchronously and only this single key is updated.
        DashPrefs.dashPrefs(ctx).edit().putString("vd_lastK", "" + k).apply();
    }

    // Resets any out-of-range value to its default.
    public final void sanitize() {
        if (massKg < 300 || massKg > 5000) massKg = 1150.0;
        if (tireDiaM < 0.30 || tireDiaM > 1.20) tireDiaM = 0.58;
        if (cdA < 0.20 || cdA > 3.00) cdA = 0.62;
        if (crr < 0.003 || crr > 0.050) crr = 0.013;
        if (driveEff < 0.5 || driveEff > 1.0) driveEff = 0.85;
        if (rotFactor < 1.0 || rotFactor > 1.3) rotFactor = 1.08;
        if (correction < 0 || correction > 2) correction = 0;
        // NaN is rejected explicitly because both range comparisons are false for NaN.
        if (vssCal < 0.02 || vssCal > 100.0 || Double.isNaN(vssCal)) vssCal = 1.0;
    }

    public final void save(Context ctx) {
        // Values are clamped before writing, so the stored strings stay in range; lastK is not
        // clamped.
        sanitize();
        DashPrefs.dashPrefs(ctx).edit()
                .putString("vd_massKg", "" + massKg)
                .putString("vd_tireDiaM", "" + tireDiaM)
                .putString("vd_cdA", "" + cdA)
                .putString("vd_crr", "" + crr)
                .putString("vd_driveEff", "" + driveEff)
                .putString("vd_rotFactor", "" + rotFactor)
                .putBoolean("vd_crank", crankEnabled)
                .putString("vd_correction", "" + correction)
                .putString("vd_vssCal", "" + vssCal)
                .putString("vd_lastK", "" + lastK)
                .apply();
        ChannelRegistry2.speedScale = vssCal;
    }

}
