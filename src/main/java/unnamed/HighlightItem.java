package unnamed;

/**
 * One stretch of a log where a fault or status flag was set: from start to end (log seconds).
 * fault is the definition that found it, or null for a plain status bit, named by code.
 */
public final class HighlightItem {
    public final int code;
    public final FaultDef fault;
    public final float start;
    public final float end;

    public HighlightItem(int code, FaultDef fault, float start, float end) {
        this.code = code;
        this.fault = fault;
        this.start = start;
        this.end = end;
    }
}
