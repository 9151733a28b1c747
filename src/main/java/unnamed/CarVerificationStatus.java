package unnamed;

/** Result of a car verification check. */
public enum CarVerificationStatus {
    /**
     * Declaration order fixes each ordinal, so OK has ordinal 0.
     */
    OK,

    NO_LINK,

    NOT_VERIFIED,

    OTHER_ECU,

    NOT_ENTITLED,

    NOT_SUPPORTED,

    OTHER_CAR,

    CAR_PENDING,

    NO_CAR_ID,

    NOT_ENABLED,

    ENGINE_RUNNING,

    READ_ONLY_FW
}
