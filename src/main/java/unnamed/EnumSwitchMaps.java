/*
 * Maps enum ordinals to small case numbers so a switch over TrimPhase or WarningType can index an
 * int array instead of the enum. Each entry is set in its own try block, so a missing constant
 * raises NoSuchFieldError, which is ignored and leaves that slot at 0.
 */
package unnamed;

/** Ordinal lookup tables for switches over {@link TrimPhase} and {@link WarningType}. */
public abstract class EnumSwitchMaps {
    /**
     * Ordinals not assigned below, here HOLD, DONE and FAILED, keep 0, which matches no case
     * number.
     */
    public static final int[] $SwitchMap$unnamed$TrimPhase = new int[TrimPhase.values().length];
    public static final int[] $SwitchMap$unnamed$WarningType;

    static {
        try {
            $SwitchMap$unnamed$TrimPhase[TrimPhase.BLIP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$TrimPhase[TrimPhase.WAIT_AFR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$TrimPhase[TrimPhase.SETTLE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Sized after the TrimPhase table is filled; receives case numbers 1 to 7.
        $SwitchMap$unnamed$WarningType = new int[WarningType.values().length];
        try {
            $SwitchMap$unnamed$WarningType[WarningType.HOT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$WarningType[WarningType.RPM_LOW.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$WarningType[WarningType.RPM_HIGH.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$WarningType[WarningType.LOAD_LOW.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$WarningType[WarningType.LOAD_HIGH.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$WarningType[WarningType.TPS_LOW.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$WarningType[WarningType.TPS_HIGH.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
    }
}
