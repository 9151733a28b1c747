/*
 * Four table kinds: fuel, AFR, spark and other.
 */
package unnamed;

public enum TuneType {
    FUEL,
    AFR,
    SPARK,
    OTHER;

    TuneType() {
    }
}
