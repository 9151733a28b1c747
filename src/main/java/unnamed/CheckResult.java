package unnamed;

/**
 * Outcome of one verification stage of a setup run ("settings", "health" or "offline"): whether
 * it passed, its code (0 passed, 1 not passed, 11..14 the failure kinds), the one-line summary,
 * the full report, the record kept with it, and whether it is stale.
 */
public final class CheckResult {
    public boolean passed;
    public int code;
    public Object summary;
    public Object detail;
    public Object payload;
    public boolean stale;
}
