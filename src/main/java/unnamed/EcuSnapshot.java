package unnamed;

/**
 * Lap-timer state for the dash gauges and the HUD link: lap fields are -1 (delta and predicted
 * NaN) while no lap runs or the value is not known yet.
 */
public final class EcuSnapshot {
    public boolean active;
    public int lapNumber = -1;
    public int sampleCount = -1;
    public long lapElapsed = -1;
    public long lastLapTime = -1;
    public long pendingLapTime = -1;
    public double delta = Double.NaN;
    public double predictedLapTime = Double.NaN;
    public double forwardG = Double.NaN;
    public double lateralG = Double.NaN;
}
