package unnamed;

/**
 * What VeTableLearner learns from and how fast: the window a sample must lie in, the delays after
 * start, idle exit and overrun, and the limits on each correction. A NaN upper or lower load or
 * rpm limit means the table's own axis end; a NaN maxATime means no limit.
 */
public final class LearnerConfig {
    /** The share of the remaining error applied per pass, by gainLevel 0 to 4. */
    public static final double[] GAIN_FACTORS = {0.1, 0.25, 0.5, 0.75, 1.0};

    public int gainLevel = 2;
    public double minRpm = 600.0;
    public double maxRpmUpper = Double.NaN;
    public double minLoadUpper = Double.NaN;
    public double maxLoadUpper = Double.NaN;
    public double minTps = 0.0;
    public double maxTps = 100.0;
    /** Throttle change per second above which a sample isn't steady. */
    public double maxTpsRate = 50.0;
    public double minCoolant = 70.0;
    public double maxCoolant = 110.0;
    public boolean coldGate = true;
    /** Seconds after a start, after an enrichment event and after overrun before samples count. */
    public double afterStartDelay = 30.0;
    public double afterExitDelay = 1.0;
    public double overrunGrace = 2.0;
    public double idleRpmLimit = 1000.0;
    /** Load-axis index below which a cell is an idle cell. */
    public int idleLoadLimit = 3;
    public boolean idleAdjust;
    public int minSamples = 8;
    public double maxATime = Double.NaN;
    /** Error, in percent, within which a cell counts as on target. */
    public double wideband = 2.0;
    public boolean autoLock;
    public double maxStepPct = 5.0;
    public double maxChangePct = 20.0;
    public int maxChangedCells = 64;
    /** Cells above this load, or above this share of the top rpm, may lean by at most warmNegPct. */
    public double warmLoad = 80.0;
    public double warmRpm = 0.8;
    public double warmNegPct = 5.0;
}
