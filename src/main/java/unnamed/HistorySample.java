package unnamed;

/**
 * One moment of the engine in VeTableLearner's short history: the readings at that time and when
 * the last fault, steady, idle and overrun events and the warm-up began.
 */
public final class HistorySample {
    public double time;
    public double rpm;
    public double load;
    public double afr;
    public double tps;
    public double coolant;
    public double baro;
    public double iat;
    public boolean idleOn;
    public boolean warm;
    public double scalePct;
    public double targetLambda;
    public double targetAfr;
    public double weightA;
    public double weightB;
    public boolean cold;
    public boolean atLimit;
    public boolean blocked;
    public double lastFaultAt;
    public double lastSteadyAt;
    public double lastIdleAt;
    public double lastOverrunAt;
    public double warmupStart;
}
