/*
 * Five controller types; ordinals follow declaration order, MS3 first.
 */
package unnamed;

public enum EcuType {
    MS3,
    MS2,
    SPEEDUINO,
    MS1,
    RUSEFI;

    EcuType() {
    }
}
