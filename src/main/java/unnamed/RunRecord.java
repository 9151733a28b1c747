package unnamed;

/**
 * One caught start read back from a starts file header (CacheState.parseRun): the bins it fell
 * in, the crank and after-start values in use, and how it went.
 */
public final class RunRecord {
    public double binTemp;      // coolant bin of the cranking table
    public double aseBin;       // bin of the after-start table
    public double crankTime;    // seconds from crank to run
    public double crankValue;
    public double aseValue;
    public double stumbles;
    public double died;
    public double flare;
    public double iat;
    public long epoch;
    public int runIndex;
    public String fileName;

    /** The bin the run counts in: table 0 is the cranking table, any other the after-start one. */
    public final double binFor(int table) {
        return table == 0 ? this.binTemp : this.aseBin;
    }
}
