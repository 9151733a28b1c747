package unnamed;

/**
 * What the cranking and after-start tuner suggests for one bin: kind 0 keeps the value, 1 is a
 * change inside the safe band and 2 one outside it; the value; the line the screen shows; whether
 * the bin has settled; and whether it already meets the target time.
 */
public final class TuneResult {
    public final int kind;
    public final int value;
    public final String summary;
    public final boolean settled;
    public final boolean atTarget;

    public TuneResult(int kind, int value, String summary, boolean settled, boolean atTarget) {
        this.kind = kind;
        this.value = value;
        this.summary = summary;
        this.settled = settled;
        this.atTarget = atTarget;
    }

    public TuneResult(int kind, int value, String summary) {
        this(kind, value, summary, false, false);
    }
}
