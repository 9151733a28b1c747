/*
 * Maps each enum constant's ordinal to a small case number, so a switch on ValueCheckResult or
 * TableKind can branch on an int. Ordinals without an entry stay 0. Each store sits in its own
 * try, so a constant missing at run time only leaves its slot at 0 instead of failing the class's
 * static setup.
 */
package unnamed;

/**
 * Case numbers for switches over {@link ValueCheckResult} and {@link TableKind}.
 */
public abstract class EnumSwitchMaps2 {
    public static final int[] $SwitchMap$unnamed$ValueCheckResult = new int[ValidationError.values().length];
    public static final int[] $SwitchMap$unnamed$TableKind;

    static {
        try {
            $SwitchMap$unnamed$ValueCheckResult[ValidationError.NOT_A_NUMBER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$ValueCheckResult[ValidationError.BELOW_MIN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$ValueCheckResult[ValidationError.ABOVE_MAX.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$ValueCheckResult[ValidationError.OUT_OF_TYPE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$ValueCheckResult[ValidationError.NOT_ASCENDING.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // Sized from TuneType.values() so every ordinal has a slot; FUEL, SPARK and AFR become 1,
        // 2 and 3.
        $SwitchMap$unnamed$TableKind = new int[TuneType.values().length];
        try {
            $SwitchMap$unnamed$TableKind[TuneType.FUEL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$TableKind[TuneType.SPARK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$TableKind[TuneType.AFR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
