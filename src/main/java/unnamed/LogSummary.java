package unnamed;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * One VE analysis of picked datalogs for the auto-tune screen: the logs and the filter it ran
 * with, and what it found for the session that owns it. Per cell of the 16 x 16 table: the
 * suggested values, the samples (weight, average, sum of squares, count), the VE the logs were
 * analysed against and the cells it masks out. keys are the logs' keys, blocked those that may
 * not be applied, and signature the "vatSettings|vatDelay" settings it was built with.
 */
public final class LogSummary {
    public final ArrayList entries;
    public final Object filter;
    public TuneController owner;
    public String[] keys = new String[0];
    public HashSet blocked;
    public String signature = "";
    public double[][] values;
    public double[][][] samples;
    public double[][] expected;
    public boolean[][] mask;

    public LogSummary(ArrayList entries, Object filter) {
        this.entries = entries;
        this.filter = filter;
    }
}
