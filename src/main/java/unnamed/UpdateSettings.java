/*
 * A plain mutable holder of double values and boolean flags with no behaviour of its own. Every
 * boolean starts false, and time starts at 0.0.
 */
package unnamed;

/**
 * Holds settings values. Most doubles start as NaN, which compares false with everything, so
 * Double.isNaN must test them; scalePct starts at 100.
 */
public final class UpdateSettings {
    public boolean widebandFault;
    /**
     * Unlike the NaN fields, time starts at 0.0, so an unset time cannot be told apart from a real
     * zero by Double.isNaN.
     */
    public double time;
    public double rpm = Double.NaN;
    public double load = Double.NaN;
    public double afr = Double.NaN;
    public double tps = Double.NaN;
    public double coolant = Double.NaN;
    public double baro = Double.NaN;
    public double iat = Double.NaN;
    public double targetLambda = Double.NaN;
    public double targetAfr = Double.NaN;
    /**
     * 100 is used as the starting percentage, so an untouched scale means no scaling.
     */
    public double scalePct = 100.0;
    public double weightA = Double.NaN;
    public double weightB = Double.NaN;
    public double monitoredValue = Double.NaN;
    public boolean idleOn;
    public boolean warm;
    public boolean cold;
    public boolean atLimit;
    public boolean blockedPrimary;
    public boolean blockedSecondary;
    public boolean blockedTertiary;
    public boolean accelEnrich;
    public double widebandLambda = Double.NaN;
    public double o2Reading = Double.NaN;
    public boolean overrun;
    public boolean excludeEvent;
}
