package unnamed;

/** Phases of a sequence that ends in DONE or FAILED. */
public enum TrimPhase {
    /**
     * Only BLIP, WAIT_AFR and SETTLE have entries in EnumSwitchMaps.
     */
    HOLD,
    BLIP,
    WAIT_AFR,
    SETTLE,
    DONE,
    FAILED
}
