/*
 * Maps TuneType ordinals to case numbers for switch statements: FUEL gives 1, AFR 2, SPARK 3, and
 * every other constant 0. A constant absent at run time leaves its slot at 0.
 */
package unnamed;

public abstract class TableTypeSwitchMap {
    public static final int[] $SwitchMap$unnamed$TableType = new int[TuneType.values().length];

    static {
        try {
            $SwitchMap$unnamed$TableType[TuneType.FUEL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$unnamed$TableType[TuneType.AFR.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$unnamed$TableType[TuneType.SPARK.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
