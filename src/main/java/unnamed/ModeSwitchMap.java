/*
 * Maps each Protobuf.IntEncoding ordinal to a case number from 1 to 3 for switch statements; a
 * constant missing at run time raises NoSuchFieldError, which is caught, leaving its slot at 0.
 */
package unnamed;

public abstract class ModeSwitchMap {

    public static final int[] $SwitchMap$unnamed$ValueFormat = new int[Protobuf.IntEncoding.values().length];

    static {
        try {
            $SwitchMap$unnamed$ValueFormat[Protobuf.IntEncoding.DEFAULT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$unnamed$ValueFormat[Protobuf.IntEncoding.SIGNED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$unnamed$ValueFormat[Protobuf.IntEncoding.FIXED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }

}
