package unnamed;

/**
 * What the cranking and after-start tuner suggests for one bin: kind 0 keeps the value, 1 is a
 * change inside the safe band and 2 one outside it; the value; the line the screen shows; whether
 * the bin has settled; and whether it already meets the target time. The auto-tune controller
 * reads the same values as type, newValue, label, converged and good.
 */
public final class TuneResult {
    public final int kind;
    public final int value;
    public final String summary;
    public final boolean settled;
    public final boolean atTarget;
    public final int type;
    public final int newValue;
    public final String label;
    public final boolean converged;
    public final boolean good;

    public TuneResult(int kind, int value, String summary, boolean settled, boolean atTarget) {
        this.kind = this.type = kind;
        this.value = this.newValue = value;
        this.summary = this.label = summary;
        this.settled = this.converged = settled;
        this.atTarget = this.good = atTarget;
    }

    public TuneResult(int kind, int value, String summary) {
        this(kind, value, summary, false, false);
    }
}
