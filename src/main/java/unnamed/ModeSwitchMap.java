package unnamed;

public abstract class ModeSwitchMap {

    /**
     * Indexed by ValueFormat ordinal: 1 to 3 for the listed constants, 0 for any other. Catching
     * NoSuchFieldError keeps the class loadable when a listed constant no longer exists.
     */
    public static final int[] $SwitchMap$unnamed$ValueFormat = new int[ValueFormat.values().length];

    static {
        try {
            $SwitchMap$unnamed$ValueFormat[ValueFormat.DEFAULT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$unnamed$ValueFormat[ValueFormat.SIGNED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$unnamed$ValueFormat[ValueFormat.FIXED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }

}
