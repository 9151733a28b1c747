package unnamed;

/**
 * The settings of a VE auto-tune run as its dialogs edit them, and whether a run is going.
 * Temperatures are kept in Celsius. TuneController.loadState and saveState keep them in the
 * preferences.
 */
public final class AutoTuneState {
    public boolean running;
    public boolean enabled;
    public boolean celsius = true;

    // conditions a sample must meet
    public double coldTemp = 60.0;
    public double warmTemp = 70.0;
    public double rpmLimit = 7000.0;
    public double loadLimit = 250.0;
    public double steadySeconds = 1.0;
    public double coastSeconds = 2.0;
    public double stepSize = 5.0;
    public double tolerance = 2.0;
    public double maxSteps = 10.0;
    public double minLambda = 0.7;
    public double maxLambda = 1.3;
    public double timeoutSeconds = 30.0;
    public boolean warmupCoast;

    // AFR targets and corrections
    public double afrLow = 10.0;
    public double afrHigh = 18.0;
    public double afrTarget = 14.7;
    public double minCorr = -20.0;
    public double maxCorr = 20.0;
    public double deadband = 1.0;
    public double dwell = 1.0;
    public double smoothing = 0.5;
    public boolean useExtra;
    public int modeIndex;

    // learning response
    public double gain = 1.0;
    public double ramp = 10.0;
    public double limit = 10.0;
    public double offset;
    public int count = 16;
    public int size = 20;
    public double delay = Double.NaN;
    public double scale = 1.0;
    public int mode;

    // a test frame entered by hand
    public double ambientTemp = 20.0;
    public double coolantTemp = 85.0;
    public double mapValue = 100.0;
    public double rpm = Double.NaN;
    public double tps = Double.NaN;
    public double iat = Double.NaN;
    public double lambda = 1.0;
    public double targetLambda = 1.0;
    public double cell = 1.0;
    public double steps = 1.0;
}
