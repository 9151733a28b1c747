/*
 * Maps each LayoutIssue constant's ordinal to a fixed case number from 1 to 9, so a switch over
 * LayoutIssue can branch on stable ints.
 */
package unnamed;

public abstract class LayoutIssueSwitchMap {
    /**
     * Sized to the current number of constants, and slots that are never assigned keep 0, which no
     * case number uses.
     */
    public static final int[] $SwitchMap$unnamed$LayoutIssue = new int[LayoutIssue.values().length];

    static {
        // Each assignment sits in its own try block. A constant missing at run time raises
        // NoSuchFieldError, which is swallowed, and the remaining entries are still filled.
        try {
            $SwitchMap$unnamed$LayoutIssue[LayoutIssue.MISSING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$LayoutIssue[LayoutIssue.AXIS_SCALE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$LayoutIssue[LayoutIssue.VIEW_SCALE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$LayoutIssue[LayoutIssue.SCALE_SIGN.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$LayoutIssue[LayoutIssue.LIMITS_UNKNOWN.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$LayoutIssue[LayoutIssue.ECU_OWNED.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$LayoutIssue[LayoutIssue.ONE_PAGE.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$LayoutIssue[LayoutIssue.LAYOUT.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$LayoutIssue[LayoutIssue.SETTING_OVERLAP.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
    }
}
