/*
 * Builds two int tables at class initialisation, each indexed by an enum constant's ordinal, so an
 * int switch can branch on a DashFeature or FeatureTier value by looking up its ordinal here. The
 * feature table gives twelve listed constants the numbers 1 to 12. The tier table gives FREE 1 and
 * ONE_TIME 2. A slot left at 0 has no case number.
 */
package unnamed;

import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.FeatureTier;

// ordinal lookup tables for switches over DashFeature and FeatureTier
public abstract class ActionMap {
    /**
     * Sized from DashFeature.values() at run time, so every ordinal indexes in range. Slots for
     * constants not assigned below keep the default 0.
     */
    public static final int[] $SwitchMap$cc$mibevo$dashforge$Feature = new int[DashFeature.values().length];
    /**
     * Blank final, assigned in the static block only after the feature table is filled, and
     * indexed by FeatureTier ordinal.
     */
    public static final int[] $SwitchMap$cc$mibevo$dashforge$LicenseType;

    static {
        // Each assignment has its own try, so a constant missing from DashFeature at run time leaves
        // its slot 0 instead of failing class initialisation.
        try {
            // Case numbers follow the order of these assignments, not the enum's declaration
            // order. For example, TUNING gets 1 whatever its ordinal is, and TUNE_IMPORT gets 12.
            $SwitchMap$cc$mibevo$dashforge$Feature[DashFeature.TUNING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[DashFeature.QUICK_TUNE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[DashFeature.OUTPUT_TESTS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[DashFeature.OFFLINE_TUNING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[DashFeature.DASH_IMPORT.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[DashFeature.HUD.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[DashFeature.NAVIGATION.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[DashFeature.DASH_MAP.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[DashFeature.VE_AUTOTUNE.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[DashFeature.PERF_METER.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[DashFeature.LAP_TIMER.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[DashFeature.TUNE_IMPORT.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        // Sized from FeatureTier.values(). Only FREE and ONE_TIME are mapped, and any other
        // constant stays 0.
        $SwitchMap$cc$mibevo$dashforge$LicenseType = new int[FeatureTier.values().length];
        try {
            // A switch reading this table sees 1 for FREE, 2 for ONE_TIME and 0 for any other
            // tier.
            $SwitchMap$cc$mibevo$dashforge$LicenseType[FeatureTier.FREE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$LicenseType[FeatureTier.ONE_TIME.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
