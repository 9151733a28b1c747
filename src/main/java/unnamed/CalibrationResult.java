package unnamed;

/**
 * The outcome of a coast-down calibration from a datalog: the fitted drag area and rolling
 * resistance, how many points the fit used and the speeds (m/s) the run spans; or, when no run
 * fitted, the message id and arguments that say why.
 */
public final class CalibrationResult {
    public boolean found;
    public double cdA;
    public double crr;
    public int pointCount;
    public double startSpeed;
    public double endSpeed;
    public int messageId;
    public Object[] messageArgs;

    /** Whether a channel has at least one value among the log's rows. */
    public static boolean hasValues(int rowCount, float[] series) {
        if (series == null) {
            return false;
        }
        for (int i = 0; i < rowCount && i < series.length; i++) {
            if (!Float.isNaN(series[i])) {
                return true;
            }
        }
        return false;
    }
}
