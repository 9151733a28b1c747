/*
 * Builds two static int tables, indexed by the ordinal of a CalcStep or EcuType constant, that
 * give each listed constant a case number from 1 upward. A switch reads the table at a constant's
 * ordinal and branches on that number. Both tables are filled once in the static initializer, and
 * any slot left unset reads 0, which matches no case.
 */
package unnamed;

/* Ordinal-to-case tables for switches over CalcStep and EcuType. */
public abstract class EnumSwitchMaps3 {
    /**
     * Sized from CalcStep.values() so every ordinal of the loaded enum indexes in range; for
     * example, BASE maps to 1 and FLAG maps to 13.
     */
    public static final int[] CALC_STEP_CASES = new int[CalcStep.values().length];
    /**
     * Assigned in the static block after the CalcStep entries, with MS3 at 1 through RUSEFI at 5.
     */
    public static final int[] ECU_FAMILY_CASES;

    static {
        // Each assignment has its own try, so a constant missing from the loaded enum throws
        // NoSuchFieldError only for its own entry. That slot stays 0 while the others are still
        // filled.
        try {
            CALC_STEP_CASES[CalcStep.BASE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            CALC_STEP_CASES[CalcStep.VALUE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            CALC_STEP_CASES[CalcStep.SUBTOTAL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            CALC_STEP_CASES[CalcStep.ADD.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            CALC_STEP_CASES[CalcStep.SUB.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            CALC_STEP_CASES[CalcStep.FIXED.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            CALC_STEP_CASES[CalcStep.MUL.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            CALC_STEP_CASES[CalcStep.MUL_RATIO.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            CALC_STEP_CASES[CalcStep.ADD_PCT.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            CALC_STEP_CASES[CalcStep.ADD_FUEL.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            CALC_STEP_CASES[CalcStep.PART.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            CALC_STEP_CASES[CalcStep.CODE.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            CALC_STEP_CASES[CalcStep.FLAG.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        // Sized from the EcuType constants present at class setup, so every ordinal indexes in
        // range.
        ECU_FAMILY_CASES = new int[EcuType.values().length];
        try {
            ECU_FAMILY_CASES[EcuType.MS3.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ECU_FAMILY_CASES[EcuType.MS2.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ECU_FAMILY_CASES[EcuType.SPEEDUINO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ECU_FAMILY_CASES[EcuType.MS1.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ECU_FAMILY_CASES[EcuType.RUSEFI.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
