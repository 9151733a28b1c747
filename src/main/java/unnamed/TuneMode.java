/*
 * Five tuning modes; their declaration order fixes each ordinal.
 */
package unnamed;

public enum TuneMode {
    TUNE,
    QUICK_TUNE,
    CALIBRATION,
    DIAGNOSTIC,
    SAFETY;

    private TuneMode() {
    }
}
