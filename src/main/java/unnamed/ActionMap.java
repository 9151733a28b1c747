package unnamed;

import cc.mibevo.dashforge.Feature;
import cc.mibevo.dashforge.LicenseType;

// ordinal lookup tables for switches over Feature and LicenseType
public abstract class ActionMap {
    /**
     * Indexed by ordinal. Each value is a switch case label starting at 1, so 0 means no case and
     * the switch takes its default path.
     */
    public static final int[] $SwitchMap$cc$mibevo$dashforge$Feature = new int[Feature.values().length];
    public static final int[] $SwitchMap$cc$mibevo$dashforge$LicenseType;

    static {
        // Each assignment has its own try, so a constant missing from Feature at run time leaves
        // its slot 0 instead of failing class initialisation.
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[Feature.TUNING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[Feature.QUICK_TUNE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[Feature.OUTPUT_TESTS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[Feature.OFFLINE_TUNING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[Feature.DASH_IMPORT.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[Feature.HUD.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[Feature.NAVIGATION.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[Feature.DASH_MAP.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[Feature.VE_AUTOTUNE.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[Feature.PERF_METER.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[Feature.LAP_TIMER.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$Feature[Feature.TUNE_IMPORT.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        // Sized from LicenseType.values(). Only FREE and ONE_TIME are mapped, and any other
        // constant stays 0.
        $SwitchMap$cc$mibevo$dashforge$LicenseType = new int[LicenseType.values().length];
        try {
            $SwitchMap$cc$mibevo$dashforge$LicenseType[LicenseType.FREE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cc$mibevo$dashforge$LicenseType[LicenseType.ONE_TIME.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
