package cc.mibevo.dashforge;

/**
 * The features that a licence unlocks. The constant's name is what entitlement codes list and
 * what the "feature" extra of UpsellActivity carries.
 */
public enum DashFeature {
    TUNING("Tuning"),
    OFFLINE_TUNING("Offline tuning"),
    NAVIGATION("Navigation"),
    DASH_IMPORT("Dash import"),
    PERF_METER("Performance meter"),
    DYNO("Dyno"),
    DASH_MAP("Dash map"),
    VE_AUTOTUNE("VE auto-tune"),
    LAP_TIMER("Lap timer"),
    TUNE_IMPORT("Tune import"),
    QUICK_TUNE("Quick tune"),
    OUTPUT_TESTS("Output tests"),
    HUD("HUD");

    public final String label;
    public final FeatureTier tier = FeatureTier.ONE_TIME;

    DashFeature(String label) {
        this.label = label;
    }
}
