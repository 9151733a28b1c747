package unnamed;

/**
 * Receives a calibration that found a fit.
 */
public interface CalibrationCallback {
    void onCalibrated(CalibrationResult result);
}
