/*
 * Builds a lookup table, filled once when the class is first loaded, that turns a WarningType
 * constant's ordinal into a fixed number from 1 to 7 so that a switch can branch on it.
 */
package unnamed;

// Maps each condition's ordinal to its switch case number
public abstract class FilterConditionSwitchMap {
    /**
     * The array is sized to the enum's constant count, so every ordinal has a slot; any slot not
     * assigned below keeps the default 0, which matches no case.
     */
    public static final int[] $SwitchMap$unnamed$FilterCondition = new int[WarningType.values().length];

    static {
        // Each assignment has its own try, so a NoSuchFieldError for one constant leaves only that
        // slot at 0 and the rest are still filled.
        try {
            $SwitchMap$unnamed$FilterCondition[WarningType.HOT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$FilterCondition[WarningType.RPM_LOW.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$FilterCondition[WarningType.RPM_HIGH.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$FilterCondition[WarningType.LOAD_LOW.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$FilterCondition[WarningType.LOAD_HIGH.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$FilterCondition[WarningType.TPS_LOW.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$FilterCondition[WarningType.TPS_HIGH.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
    }
}
