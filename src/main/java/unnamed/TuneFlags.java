package unnamed;

/**
 * Flags the tuning screens share. autoTuneActive is set when a VE auto-tune run is opened.
 */
public final class TuneFlags {
    public static volatile boolean autoTuneActive;
}
