package unnamed;

/**
 * The header values of one start capture that cranking auto-tune steps on
 * (AutoTuneController.onCaptureFinished): temperature bin, coolant, the Crank% and ASE% values in
 * use, crank duration in seconds, and 1 when the start caught.
 */
public final class CaptureMeta {
    public double binTemp;
    public double coolant;
    public double crankVal;
    public double aseVal;
    public double crank;
    public int caught;
}
