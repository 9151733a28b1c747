/*
 * Estimates, in milliseconds, how long gas from the engine takes to reach the exhaust sensor and
 * be read. The estimate adds pipe transport time, one engine cycle, the sensor's response and
 * fixed extras. lookupDelay is the entry point: it prefers a delayTable cell, then
 * overrideDelayMs, and only then the model in sensorDelay, which calls gasVelocity. The static
 * presets and sensorDelays hold selectable geometry and sensor choices, each with a note on its
 * numbers.
 */
package unnamed;

import cc.mibevo.dashforge.R;

public final class ExhaustDelayModel {
    public static final TuneSnapshot[] presets = {new TuneSnapshot("NA, typical downpipe position", R.id.delay_stock, 1.0d, 2.0d, false, false, false, "Tech Edge: a good initial guess", 3091), new TuneSnapshot("NA, near the collector", R.id.delay_close, 0.45d, 2.0d, false, false, false, "makers' 12–36\" range; 18\" below a manifold or shorty header", 3092), new TuneSnapshot("Single runner / motorcycle", R.id.delay_single, 0.3d, 1.5d, false, false, false, "Tech Edge (0.5–0.6 m under a bonnet)", 3093), new TuneSnapshot("V engine, one bank before the Y", R.id.delay_vee_bank, 0.6d, 2.5d, true, false, false, "estimate within the 12–36\" range", 3094), new TuneSnapshot("V engine, both banks after the Y", R.id.delay_vee_y, 1.5d, 2.5d, false, false, false, "Tech Edge", -1), new TuneSnapshot("Turbo, after the turbine", R.id.delay_turbo, 1.0d, 3.0d, false, true, false, "Tech Edge (other makers: 24\" / 0.6 m)", 3095), new TuneSnapshot("Rotary", R.id.delay_rotary, 0.6d, 2.5d, false, false, true, "estimate: no published source found", 3096)};
    public static final TuneOption[] sensorDelays = {new TuneOption("AEM X-Series", -1, 25.0d, "fastest in AEM's cited test (18 controllers, ~20–130 ms)", 3098), new TuneOption("Haltech WB1", -1, 60.0d, "DSPORT: 30–40 ms behind the X-Series", 3099), new TuneOption("Innovate LC-2", -1, 90.0d, "DSPORT: 60–70 ms behind the X-Series", 3100), new TuneOption("14Point7 Spartan 3 / 3 Lite", -1, 25.0d, "claims 7–10 ms without saying what's measured; level with the X-Series", 3101), new TuneOption("Unknown / other", R.id.delay_unknown, 80.0d, "the middle of the 20–130 ms range", 3102)};
    public boolean splitBank;
    public boolean turbo;
    public double[][] delayTable;
    public float[] rpmAxis;
    public float[] loadAxis;
    public double[][] delayTableCopy;
    public long lastUpdate;
    public double displacementLiters = 1.8d;
    public int cylinders = 4;
    public double pipeFactor = 1.0d;
    public double pipeDiameterInches = 2.0d;
    public double revsPerCycle = 2.0d;
    public double lengthMultiplier = 1.0d;
    public double sensorDelayMs = 80.0d;
    public double otherDelayMs = 50.0d;
    /**
     * NaN means no override; any other value replaces the model whenever the table yields no cell.
     */
    public double overrideDelayMs = Double.NaN;

    /**
     * Worked example with the defaults at 3000 rpm and load 100: air flow is 0.0018 × 3000 / 120 ×
     * 0.85 = 0.03825, and the temperature term is 300 + 240 + 600 = 1140. That gives 1140 ×
     * 0.03825 / 305 ≈ 0.143, which through a 2 inch pipe of area ≈ 0.002027 m² comes to about
     * 70.5. NaN or low rpm and load are first raised to 300 and 15.
     */
    public final double gasVelocity(double rpm, double rawLoad) {
        if (java.lang.Double.isNaN(rpm) || rpm < 300.0d) {
            rpm = 300.0d;
        }
        if (java.lang.Double.isNaN(rawLoad) || rawLoad < 15.0d) {
            rawLoad = 15.0d;
        }
        double airFlow = this.displacementLiters / 1000.0d * rpm / 120.0d * 0.85d * rawLoad / 100.0d * this.lengthMultiplier;
        // Exhaust gas temperature estimate, kept within 700..1300
        double exhaustFlow = Math.max(700.0d, Math.min(1300.0d, rawLoad * 3.0d + (rpm * 0.08d + 600.0d))) * airFlow / 305.0d;
        // A split bank carries half the flow, which halves the resulting velocity.
        double pipeFlow = this.splitBank ? exhaustFlow / 2.0d : exhaustFlow;
        double pipeDiameter = this.pipeDiameterInches * 0.0254d;
        return pipeFlow / (3.141592653589793d * pipeDiameter * pipeDiameter / 4.0d);
    }

    public final double sensorDelay(double rpm, double rawLoad) {
        double clampedRpm = !java.lang.Double.isNaN(rpm) && !(rpm < 300.0d) ? rpm : 300.0d;
        double cycleMs = this.revsPerCycle * 60000.0d / clampedRpm;
        double velocity = gasVelocity(rpm, rawLoad);
        double factor = this.pipeFactor;
        boolean isTurbo = this.turbo;
        // With the 70.5 example, transport is 1.0 / 70.5 × 1000 ≈ 14.2 ms, plus a cycle of 2 ×
        // 60000 / 3000 = 40, sensor 80, a flat 15 and other 50: about 199 ms. Turbo adds 0.3 to
        // the factor and a flat 30 ms. Velocity at or below 0.05 gives 2000, which the 1500 cap
        // then limits, so transport never exceeds 1500.
        return Math.min(1500.0d, velocity > 0.05d ? (factor + (isTurbo ? 0.3d : 0.0d)) / velocity * 1000.0d : 2000.0d) + (this.turbo ? 30.0d : 0.0d) + cycleMs + this.sensorDelayMs + 15.0d + this.otherDelayMs;
    }

    public final double lookupDelay(double rpm, double rawLoad, double rawTps) {
        double d;
        if (this.delayTable != null && this.rpmAxis != null && this.loadAxis != null && !java.lang.Double.isNaN(rpm) && !java.lang.Double.isNaN(rawLoad)) {
            // The table is indexed [load][rpm] at the nearest axis entry; a negative index is
            // pulled up to 0, and a row or column past the end yields NaN.
            int rpmIndex = Math.max(0, SyncUtil.nearestIndexF(this.rpmAxis, (float) rpm));
            int loadIndex = Math.max(0, SyncUtil.nearestIndexF(this.loadAxis, (float) rawLoad));
            double[][] dArr = this.delayTable;
            if (loadIndex < dArr.length) {
                double[] dArr2 = dArr[loadIndex];
                d = rpmIndex < dArr2.length ? dArr2[rpmIndex] : Double.NaN;
            } else {
                d = Double.NaN;
            }
        } else {
            d = Double.NaN;
        }
        if (java.lang.Double.isNaN(d)) {
            if (!java.lang.Double.isNaN(this.overrideDelayMs)) {
                d = this.overrideDelayMs;
            } else {
                // When throttle position is known, it stands in for load in the model.
                d = sensorDelay(rpm, !java.lang.Double.isNaN(rawTps) ? rawTps : rawLoad);
            }
        }
        // Whatever the source, the result lands in 0..2600 ms.
        return Math.max(0.0d, Math.min(2600.0d, d));
    }
}
