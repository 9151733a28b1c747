/*
 * Three outcomes in ordinal order: VERIFIED, MAYBE and FAILED.
 */
package unnamed;

public enum VerifyStatus {
    VERIFIED,
    MAYBE,
    FAILED
}
