package cc.mibevo.dashforge;

/**
 * Why the VE learner used or skipped a sample (VeTableLearner counts each). USED is a sample that
 * went into a cell.
 */
public enum SkipReason {
    WIDEBAND,
    WB_FAULT,
    WB_RAILED,
    NO_HISTORY,
    NO_TARGET,
    PAUSED,
    AFTER_START,
    WINDOW,
    COLD,
    BLOCKED,
    TABLE2,
    AT_LIMIT,
    AE,
    OVERRUN,
    NOT_STEADY,
    IDLE_VE,
    IDLE_OFF,
    LOCKED,
    SETTLING,
    USED
}
